// Stand-in for the Wearable Support Library's ComplicationProviderService (com.google.android.support:wearable),
// which no registry serves. A watch face binds to the service and activates complications through the
// binder; an update request (ProviderUpdateRequester) started on the service asks the provider for new
// data of each activated complication.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_COMPLICATION_UPDATE_REQUEST =
            "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";
    static final String EXTRA_COMPLICATION_IDS = "complication_ids";

    private final Map<Integer, Integer> mTypes = new HashMap<>();
    private final Map<Integer, ComplicationManager> mManagers = new HashMap<>();

    /** What a watch face calls on the bound provider. */
    public class WatchFaceBinder extends Binder {
        public void activate(int complicationId, int type, ComplicationManager manager) {
            mTypes.put(complicationId, type);
            mManagers.put(complicationId, manager);
            onComplicationActivated(complicationId, type, manager);
            onComplicationUpdate(complicationId, type, manager);
        }

        public void deactivate(int complicationId) {
            mTypes.remove(complicationId);
            mManagers.remove(complicationId);
            onComplicationDeactivated(complicationId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WatchFaceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_COMPLICATION_UPDATE_REQUEST.equals(intent.getAction())) {
            int[] ids = intent.getIntArrayExtra(EXTRA_COMPLICATION_IDS);
            for (int id : ids != null ? ids : new int[0]) {
                if (mTypes.containsKey(id)) {
                    onComplicationUpdate(id, mTypes.get(id), mManagers.get(id));
                }
            }
        }
        return START_NOT_STICKY;
    }

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    public void onComplicationDeactivated(int complicationId) {
    }
}
