/*
 * Forwards log lines, spoken messages and file uploads from the watch to every connected Wear OS
 * node, as messages on one path. Each public method packs its fields into a DataMap, serializes it
 * and hands the bytes to a new SendThread, so callers return at once. The thread blocks to get the
 * node list, then on each send in turn. A SuccessListener can show a toast after each successful
 * delivery.
 */
package org.ralverex.sportygo.wear.general;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class LogService {
    private static final String PATH = "/sportygo/log";
    private static final String ARG_LOG_MESSAGE="log";
    private static final String ARG_LOG_FILE="file";
    private static final String ARG_SPEAK_OUT = "speakout";

    public static void log(Context ctx, String message) {
        Log.i("Sporty Go! Wear App", message);
        DataMap dataMap = new DataMap();
        dataMap.putString(ARG_LOG_MESSAGE, message);
        // The speakout flag is the only difference from speak, which sets it to true.
        dataMap.putBoolean(ARG_SPEAK_OUT, false);
        new SendThread(ctx, dataMap.toByteArray(), null, null).start();
    }

    public static void upload(Context ctx, String message, byte [] data, String successMessage, String failMessage) {
        DataMap dataMap = new DataMap();
        dataMap.putString(ARG_LOG_MESSAGE, message);
        // Uploads carry no speakout flag, and only uploads pass a message to show as a toast on
        // success.
        dataMap.putByteArray(ARG_LOG_FILE, data);
        new SendThread(ctx, dataMap.toByteArray(), successMessage, failMessage).start();
    }

    public static void speak(Context ctx, String message) {
        Log.i("Sporty Go! Wear App", message);
        DataMap dataMap = new DataMap();
        dataMap.putString(ARG_LOG_MESSAGE, message);
        dataMap.putBoolean(ARG_SPEAK_OUT, true);
        new SendThread(ctx, dataMap.toByteArray(), null, null).start();
    }

    public static class SuccessListener implements OnSuccessListener<Integer> {
        Context mCtx;
        String mMessage;

        SuccessListener(Context context, String message) {
            mCtx = context;
            mMessage = message;
        }

        @Override
        public void onSuccess(Integer integer) {
            Log.w("LOG", "success :" + integer);
            // Posting to the main looper's handler shows the Toast on the UI thread. With several
            // nodes, the toast appears once for each node that succeeds.
            if (mMessage != null)
                new Handler(Looper.getMainLooper()).
                        post(() -> Toast.makeText(mCtx, mMessage, Toast.LENGTH_SHORT).show());
        }
    }

    static class SendThread extends Thread {
        String mSuccessToast, mFailToast;

        Context mCtx;
        byte[] mData;

        SendThread(Context ctx, byte[] data, String successMessage, String failMessage) {
            mCtx = ctx;
            mData = data;
            mSuccessToast=successMessage;
            mFailToast=failMessage;
        }

        /**
         * Tasks.await blocks and must not run on the main thread, which is why sending happens on
         * its own thread.
         */
        public void run() {
            try {
                List<Node> nodes = Tasks.await(Wearable.getNodeClient(mCtx).getConnectedNodes());
                Log.w("LOG", "found nodes:" + nodes.size());

                // Send the message to every connected node, one after another
                for (Node node : nodes) {
                    // A failure for one node is printed and the loop goes on to the next node. A
                    // failure to get the node list ends the thread without any output.
                    try {
                        Task<Integer> sendMessageTask =
                                Wearable.getMessageClient(mCtx).sendMessage(node.getId(), PATH, mData)
                                        .addOnSuccessListener(new SuccessListener(mCtx, mSuccessToast));
                        Tasks.await(sendMessageTask);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
