// Stand-in for the Wearable Support Library's WearableButtons (com.google.android.support:wearable),
// which no registry serves. It describes a watch with two buttons on its side: KEYCODE_STEM_1 in the
// upper part and KEYCODE_STEM_2 in the lower part of the screen.
package android.support.wearable.input;

import android.content.Context;
import android.view.KeyEvent;

public class WearableButtons {
    public static class ButtonInfo {
        private final float mY;

        ButtonInfo(float y) {
            mY = y;
        }

        public float getY() {
            return mY;
        }
    }

    public static ButtonInfo getButtonInfo(Context context, int keyCode) {
        float height = context.getResources().getDisplayMetrics().heightPixels;
        switch (keyCode) {
            case KeyEvent.KEYCODE_STEM_1:
                return new ButtonInfo(height * 0.25f);
            case KeyEvent.KEYCODE_STEM_2:
                return new ButtonInfo(height * 0.75f);
            default:
                return null;
        }
    }

    public static int getButtonCount(Context context) {
        return 2;
    }
}
