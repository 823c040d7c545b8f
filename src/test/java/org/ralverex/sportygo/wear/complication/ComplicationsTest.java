/*
 * Each test builds a complication provider service, activates one of its slots on a
 * ComplicationManager through the provider's binder, hands it an /export data item and runs the
 * service starts addressed to it, then reads the data the manager holds for that slot. The tap
 * test also sends the tap action and checks the activity it starts.
 */
package org.ralverex.sportygo.wear.complication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

import com.google.android.gms.wearable.DataMap;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.DataLayer;
import org.ralverex.sportygo.wear.ui.WearMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The complications on a watch face (the stand-in's): their data, fed by the /export data item, and their tap. */
@RunWith(RobolectricTestRunner.class)
public class ComplicationsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Activates the provider's complication on the watch face, feeds it the data item, and returns what the face shows. */
    private ComplicationData show(ComplicationProviderService provider, int type, DataMap values) {
        // A new manager for each call, so the data read back comes only from this call.
        ComplicationManager face = new ComplicationManager();
        ((ComplicationProviderService.WatchFaceBinder) provider.onBind(null)).activate(7, type, face);
        ((com.google.android.gms.wearable.DataClient.OnDataChangedListener) provider).onDataChanged(DataLayer.changed("/export", values));
        // Empties the app's queue of started services, running onStartCommand for those naming
        // this provider, on this thread, so its answer is in the manager before the read.
        Intent request;
        while ((request = shadowOf(mApp).getNextStartedService()) != null) {
            if (request.getComponent().getClassName().equals(provider.getClass().getName())) {
                provider.onStartCommand(request, 0, 0);
            }
        }
        return face.getComplicationData(7);
    }

    @Test
    public void eachComplicationAnswersItsTypeWithItsLatestValue() {
        DataMap values = new DataMap();
        values.putInt("hr", 152);
        values.putInt("spm", 172);
        values.putInt("secs", 3725);

        ComplicationData hr = show(Robolectric.buildService(ComplicationHR.class).create().get(), ComplicationData.TYPE_RANGED_VALUE, values);
        assertEquals(ComplicationData.TYPE_RANGED_VALUE, hr.getType());
        assertEquals(152, hr.getValue(), 0);
        // Heart rate is shown as a range with a maximum of 200.
        assertEquals(200, hr.getMaxValue(), 0);
        assertEquals("152", hr.getShortText().getText(mApp, 0).toString());

        ComplicationData cadence = show(Robolectric.buildService(ComplicationRunCadence.class).create().get(), ComplicationData.TYPE_RANGED_VALUE, values);
        // The cadence complication shows the "spm" value.
        assertEquals(172, cadence.getValue(), 0);

        ComplicationData time = show(Robolectric.buildService(ComplicationTime.class).create().get(), ComplicationData.TYPE_SHORT_TEXT, values);
        assertEquals(ComplicationData.TYPE_SHORT_TEXT, time.getType());
        // 3725 s is 1 h 2 min 5 s, shown as 1h02m without seconds; the next test shows 125 s as
        // 2m05s.
        assertEquals("1h02m", time.getShortText().getText(mApp, 0).toString());
    }

    @Test
    public void timeComplicationMovedToAnotherSlotIsUpdatedThere() {
        ComplicationTime time = Robolectric.buildService(ComplicationTime.class).create().get();
        ComplicationProviderService.WatchFaceBinder face = (ComplicationProviderService.WatchFaceBinder) time.onBind(null);
        // Slot 3 is activated and deactivated first; show then uses slot 7, where the text must
        // still arrive.
        face.activate(3, ComplicationData.TYPE_SHORT_TEXT, new ComplicationManager());
        face.deactivate(3);
        DataMap values = new DataMap();
        values.putInt("secs", 125);
        assertEquals("2m05s", show(time, ComplicationData.TYPE_SHORT_TEXT, values).getShortText().getText(mApp, 0).toString());
    }

    @Test
    public void tapOpensTheWatchApp() throws Exception {
        DataMap values = new DataMap();
        values.putInt("hr", 120);
        show(Robolectric.buildService(ComplicationHR.class).create().get(), ComplicationData.TYPE_RANGED_VALUE, values)
                .getTapAction().send();
        // The tap action is sent; idling runs the activity start it leads to.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WearMainActivity.class.getName(), started.getComponent().getClassName());
        // The extra names the complication the tap came from.
        assertEquals("hr", started.getStringExtra(WearMainActivity.EXTRA_COMPLICATION_ARG));
    }
}
