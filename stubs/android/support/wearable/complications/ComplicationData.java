// Stand-in for the Wearable Support Library's ComplicationData (com.google.android.support:wearable),
// which no registry serves: the data a provider hands to the watch face, kept as it was built.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_RANGED_VALUE = 5;

    private final int mType;
    private float mMinValue;
    private float mMaxValue;
    private float mValue;
    private Icon mIcon;
    private ComplicationText mShortText;
    private PendingIntent mTapAction;

    private ComplicationData(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public float getMinValue() {
        return mMinValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public float getValue() {
        return mValue;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public ComplicationText getShortText() {
        return mShortText;
    }

    public PendingIntent getTapAction() {
        return mTapAction;
    }

    public static final class Builder {
        private final ComplicationData mData;

        public Builder(int type) {
            mData = new ComplicationData(type);
        }

        public Builder setMinValue(float value) {
            mData.mMinValue = value;
            return this;
        }

        public Builder setMaxValue(float value) {
            mData.mMaxValue = value;
            return this;
        }

        public Builder setValue(float value) {
            mData.mValue = value;
            return this;
        }

        public Builder setIcon(Icon icon) {
            mData.mIcon = icon;
            return this;
        }

        public Builder setShortText(ComplicationText text) {
            mData.mShortText = text;
            return this;
        }

        public Builder setTapAction(PendingIntent action) {
            mData.mTapAction = action;
            return this;
        }

        /**
         * Returns the filled object with no check, whereas the library's build throws
         * IllegalStateException when a field the type requires was not set, such as the short text
         * of TYPE_SHORT_TEXT.
         */
        public ComplicationData build() {
            return mData;
        }
    }
}
