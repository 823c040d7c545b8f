// Stand-in for the Samsung Accessory SDK's SAAgentV2, which no registry serves. The Samsung accessory
// service is a host that can't be had here: an agent request is answered with an error, and no peer
// agent is ever found or delivered.
package com.samsung.android.sdk.accessory;

import android.content.Context;

public abstract class SAAgentV2 {
    public static final int PEER_AGENT_FOUND = 0;
    public static final int PEER_AGENT_AVAILABLE = 1;
    public static final int PEER_AGENT_UNAVAILABLE = 2;
    private static final int ERROR_FATAL = 2048;

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context) {
    }

    public static void requestAgent(Context context, String className, RequestAgentCallback callback) {
        callback.onError(ERROR_FATAL, "Samsung accessory service is not available");
    }

    public void releaseAgent() {
    }

    public void findPeerAgents() {
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }
}
