/*
 * Connects the phone to a paired watch through the Samsung Accessory SDK and routes the JSON
 * messages the watch sends to the data display, the log view and text-to-speech. init asks the SDK
 * for an agent, and the callback later keeps it in a static field, marks the home screen as having
 * a device and starts a peer search whose response stores the peer. done releases that agent and
 * clears the field, so it does nothing unless init has delivered an agent first. Each received
 * message is parsed once and may carry several keys at the same time.
 */
package org.ralverex.sportygo.samsung;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.ralverex.sportygo.log.LogFragment;
import org.ralverex.sportygo.service.Speaker;
import org.ralverex.sportygo.ui.DataFragment;
import org.ralverex.sportygo.ui.HomeFragment;

public class MessageConsumer extends SAAgentV2 {
    private static final String TAG = "MessageConsumer";

    /**
     * Set only by the agent callback and cleared by done; it is the single instance the static
     * methods act on.
     */
    private static MessageConsumer mInstance = null;

    /**
     * Shared by every init call; because init requests this class by name, the agent passed in can
     * be cast to MessageConsumer.
     */
    private static SAAgentV2.RequestAgentCallback mAgentCallback = new SAAgentV2.RequestAgentCallback() {
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            MessageConsumer instance = (MessageConsumer) agent;
            mInstance = instance;
            Log.e(TAG, "Agent available - Samsung Watch found!");
            HomeFragment.mSamsungDevices = true;
            HomeFragment.updateDeviceInfo();
            // Starting the search here means peers are looked up only once the agent exists; the
            // result arrives in onFindPeerAgentsResponse.
            instance.findPeerAgents();
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "Agent initialization error: " + errorCode + ". ErrorMsg: " + message);
        }
    };

    Handler mHandler = new Handler();

    private SAMessage mMessage = null;
    private SAPeerAgent mSAPeerAgent = null;
    private Context mContext;


    /**
     * Returns at once; the agent arrives later through mAgentCallback, so mInstance stays null
     * until then.
     */
    public static void init(Context context) {
        SAAgentV2.requestAgent(context, MessageConsumer.class.getName(), mAgentCallback);

    }

    /**
     * Does nothing when no agent has been delivered yet; clearing the field makes a second call a
     * no-op.
     */
    public static void done() {
        if (mInstance != null) {
            mInstance.releaseAgent();
            mInstance = null;
        }
    }

    /**
     * Checks that the accessory framework can run before building the message handler. An
     * unsupported vendor or device and a missing library mark the home screen as having no device,
     * but only the unsupported vendor or device and unexpected exceptions also release the agent.
     * The update-required and update-recommended cases only log. Whatever happens, the constructor
     * still goes on to create mMessage.
     */
    public MessageConsumer(Context context) {
        super(TAG, context);
        mContext = context;
        SA accessory = new SA();
        try {
            accessory.initialize(mContext);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (e.getType() == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                    || e.getType() == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                HomeFragment.mSamsungDevices = false;
                HomeFragment.updateDeviceInfo();
                releaseAgent();
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                HomeFragment.mSamsungDevices = false;
                HomeFragment.updateDeviceInfo();
                Log.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
                Log.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
                Log.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Agent error - Samsung Watch not found!");
            e.printStackTrace();
            /*
             * Your application can not use Samsung Accessory SDK. Your application should work smoothly without using this SDK, or you may want to notify user and close your application gracefully (release resources, stop Service threads, close UI threads, etc.)
             */
            releaseAgent();
        }

        // Receives the raw byte payloads from the peer; mContext is captured here for logging and
        // speech.
        mMessage = new SAMessage(this) {
            @Override
            protected void onError(SAPeerAgent peerAgent, int channelId, int errorCode) {
                Log.d(TAG, "onError(), id: " + channelId + ", ToAgent: " + peerAgent.getPeerId() + ", errorCode: " + errorCode);
            }

            @Override
            protected void onSent(SAPeerAgent peerAgent, int id) {

            }

            @Override
            protected void onReceive(SAPeerAgent peerAgent, byte[] message) {
                // Decoded with the platform default charset; a payload that is not valid JSON is
                // printed and dropped.
                String strMessage = new String(message);
                try {
                    JSONObject jsonObject = new JSONObject(strMessage);
                    // The keys are checked independently, so one message such as
                    // {"type":"data","hr":"120","speak":"go"} both updates the data view and is
                    // spoken.
                    if (jsonObject.has("type") && jsonObject.get("type").equals("data"))
                        DataFragment.setJsonObject(jsonObject);
                    if (jsonObject.has("log")) {
                        LogFragment.log(mContext, jsonObject.get("log").toString());
                    }
                    if (jsonObject.has("speak")) {
                        // Speaker.init builds the engine on another thread and sets its flag only
                        // in a later callback, so text spoken right after the first init may be
                        // skipped by speak.
                        if (!Speaker.isInitialized())
                            Speaker.init(mContext);
                        Speaker.speak(jsonObject.get("speak").toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }



    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // With several peers the loop leaves mSAPeerAgent holding the last one in the array.
        if ((result == SAAgentV2.PEER_AGENT_FOUND) && (peerAgents != null)) {
            HomeFragment.mSamsungDevices = true;
            HomeFragment.updateDeviceInfo();
            for (SAPeerAgent peerAgent : peerAgents)
                mSAPeerAgent = peerAgent;
        } else if (result == 1793) {
            Log.e(TAG, "peer no connected! ");
        } else if (result == 1794) {
            Log.e(TAG, "Peer Agent not found - Sporty Go is missing");
        } else {
            Log.e(TAG, "peer not there! ");
        }
    }


    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(TAG, "onError: " + errorMessage);
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        // Only logs the change; the stored peer and the home screen state are not updated here.
        if (result == SAAgentV2.PEER_AGENT_AVAILABLE || result == SAAgentV2.PEER_AGENT_FOUND)
            Log.e(TAG, "Peer Agent available - Sporty Go is installed");
        else if (result == SAAgentV2.PEER_AGENT_UNAVAILABLE)
            Log.e(TAG, "Peer Agent unavailable - Sporty Go is missing");
    }

}
