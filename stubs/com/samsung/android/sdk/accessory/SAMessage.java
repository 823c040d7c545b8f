// Stand-in for the Samsung Accessory SDK's SAMessage, which no registry serves. Without the accessory
// service no message is ever sent or received.
package com.samsung.android.sdk.accessory;

public abstract class SAMessage {
    protected SAMessage(SAAgentV2 agent) {
    }

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] message);
}
