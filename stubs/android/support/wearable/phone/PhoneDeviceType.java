// Stand-in for the Wearable Support Library's PhoneDeviceType (com.google.android.support:wearable),
// which no registry serves: the watch is paired with an Android phone, this app's companion.
package android.support.wearable.phone;

import android.content.Context;

public class PhoneDeviceType {
    public static final int DEVICE_TYPE_ANDROID = 1;

    public static int getPhoneDeviceType(Context context) {
        return DEVICE_TYPE_ANDROID;
    }
}
