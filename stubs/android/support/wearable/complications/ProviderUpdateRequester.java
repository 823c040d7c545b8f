// Stand-in for the Wearable Support Library's ProviderUpdateRequester (com.google.android.support:wearable),
// which no registry serves: it asks the provider service for an update of the given complications.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ProviderUpdateRequester {
    private final Context mContext;
    private final ComponentName mProvider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        mContext = context;
        mProvider = provider;
    }

    public void requestUpdate(int... complicationIds) {
        mContext.startService(new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST)
                .setComponent(mProvider)
                .putExtra(ComplicationProviderService.EXTRA_COMPLICATION_IDS, complicationIds));
    }
}
