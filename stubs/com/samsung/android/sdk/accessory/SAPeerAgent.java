// Stand-in for the Samsung Accessory SDK's SAPeerAgent, which no registry serves: a peer agent on
// the Samsung watch.
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
    private final String mPeerId;

    SAPeerAgent(String peerId) {
        mPeerId = peerId;
    }

    public String getPeerId() {
        return mPeerId;
    }
}
