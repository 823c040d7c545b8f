// Stand-in for the Samsung Accessory SDK's SA, which no registry serves. This machine has no Samsung
// accessory framework, so initializing it always fails as "library not installed".
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung accessory framework is not installed",
                SsdkUnsupportedException.LIBRARY_NOT_INSTALLED);
    }
}
