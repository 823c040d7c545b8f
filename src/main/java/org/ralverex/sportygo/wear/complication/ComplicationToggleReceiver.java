/*
 * Turns a tap on these complications into a launch of the main wear activity. getIntent builds the
 * immutable broadcast PendingIntent that each provider attaches as its tap action, carrying an
 * argument string such as "hr" or "spm". onReceive forwards that argument to WearMainActivity.
 */
package org.ralverex.sportygo.wear.complication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ComplicationToggleReceiver extends BroadcastReceiver {
    private static final String EXTRA_PROVIDER_COMPONENT = "PROVIDER_COMPONENT";
    private static final String EXTRA_COMPLICATION_ID = "COMPLICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get extras from intent.
        Bundle extras = intent.getExtras();
        // To find the complicationId you check the EXTRA_COMPLICATION_ID extra
        String arg = null;
        // Without extras the activity is still started, with a null argument.
        if (extras != null) {
            arg = extras.getString("SPORTYGO_WEAR_COMPLICATION_ARG");
        }

        try {
            Intent i = new Intent(context, org.ralverex.sportygo.wear.ui.WearMainActivity.class);
            i.putExtra("SPORTYGO_WEAR_COMPLICATION_ARG", arg);
            // Needed because the activity is started from a receiver context rather than from an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (android.util.AndroidRuntimeException e) {
            e.printStackTrace();
        }
    }

    static PendingIntent getIntent(
            Context context,
            ComponentName provider,
            int complicationId,
            String arg) {

        Intent intent = new Intent(context, ComplicationToggleReceiver.class);
        intent.putExtra(EXTRA_PROVIDER_COMPONENT, provider);
        intent.putExtra(EXTRA_COMPLICATION_ID, complicationId);
        intent.putExtra("SPORTYGO_WEAR_COMPLICATION_ARG", arg);

        // The complication id is the request code because PendingIntent matching ignores extras,
        // so each complication id gets its own intent.
        return PendingIntent.getBroadcast(
                context,
                complicationId, /* request code */
                intent,
                PendingIntent.FLAG_IMMUTABLE);
    }
}
