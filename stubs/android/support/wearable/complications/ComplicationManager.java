// Stand-in for the Wearable Support Library's ComplicationManager (com.google.android.support:wearable),
// which no registry serves: the watch face's side, keeping the latest data per complication id.
package android.support.wearable.complications;

import java.util.HashMap;
import java.util.Map;

public class ComplicationManager {
    private final Map<Integer, ComplicationData> mData = new HashMap<>();

    public void updateComplicationData(int complicationId, ComplicationData data) {
        mData.put(complicationId, data);
    }

    public void noUpdateRequired(int complicationId) {
    }

    public ComplicationData getComplicationData(int complicationId) {
        return mData.get(complicationId);
    }
}
