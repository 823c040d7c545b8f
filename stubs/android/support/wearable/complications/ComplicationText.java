// Stand-in for the Wearable Support Library's ComplicationText (com.google.android.support:wearable),
// which no registry serves: it keeps the plain text it is given.
package android.support.wearable.complications;

import android.content.Context;

public class ComplicationText {
    private final CharSequence mText;

    private ComplicationText(CharSequence text) {
        mText = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    public CharSequence getText(Context context, long dateTimeMillis) {
        return mText;
    }
}
