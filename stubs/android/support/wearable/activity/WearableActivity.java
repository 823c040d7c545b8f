// Stand-in for the Wearable Support Library's WearableActivity (com.google.android.support:wearable),
// which no registry serves: a plain Activity. The watch's ambient mode is not emulated here.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
    public void setAmbientEnabled() {
    }
}
