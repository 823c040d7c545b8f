/*
 * Looks up the watches connected through the Wearable node client when the fragment is attached,
 * and offers a button that opens this app's store listing on them. The node query is asynchronous.
 * Its completion stores the node list, sets mWearOSDevices and calls updateDeviceInfo. That method
 * posts the message and button changes to the main thread through a static handler. Because the
 * handler, views and flags are static, updateDeviceInfo can be called without an instance, but it
 * only has an effect between onAttach and onDetach.
 */
package org.ralverex.sportygo.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.Executors;

import org.ralverex.sportygo.R;

public class HomeFragment extends Fragment {
    /**
     * The market scheme URI is sent to each watch so that the store app there opens this package's
     * listing.
     */
    private static final String PLAY_STORE_APP_URI =
        "market://details?id=org.ralverex.sportygo";

    /**
     * updateDeviceInfo reads these flags to pick its message. mWearOSDevices is set from the node
     * list, while this class only reads mSamsungDevices.
     */
    public static boolean mWearOSDevices = false;
    public static boolean mSamsungDevices = false;

    /**
     * Stays null until a node query succeeds, and a failed query leaves the previous value in
     * place.
     */
    List<Node> mAllConnectedNodes;
    private static TextView mInformationTextView;
    private static Button mRemoteOpenButton;
    /**
     * Static so that the static updateDeviceInfo can reach it. It is null outside attach–detach,
     * which turns update calls into no-ops.
     */
    private static Handler mHandler;



    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View newView = inflater.inflate(R.layout.fragment_home, container, false);
       
        mInformationTextView = newView.findViewById(R.id.information_text_view);
        mRemoteOpenButton = newView.findViewById(R.id.remote_open_button);
        mRemoteOpenButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPlayStoreOnWearDevicesWithoutApp();
                }
            });


        return newView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The handler must exist before the query starts so that the completion can post its UI
        // update.
        mHandler = new Handler(Looper.getMainLooper());
        findAllWearDevices();
    }

    @Override
    public void onDetach() {
        mHandler = null;
        super.onDetach();
    }

    /**
     * The completion listener is registered without an executor, so Play Services runs it on the
     * main thread.
     */
    private void findAllWearDevices() {
        Task<List<Node>> nodeListTask =
            Wearable.getNodeClient(requireContext()).getConnectedNodes();
        nodeListTask.addOnCompleteListener(
            new OnCompleteListener<List<Node>>() {
                @Override
                public void onComplete(Task<List<Node>> task) {
                    // On failure the list is not touched, and verifyNodeAndUpdateUI does nothing
                    // if it is still null.
                    if (task.isSuccessful()) {
                        mAllConnectedNodes = task.getResult();
                    }
                    verifyNodeAndUpdateUI();
                }
            });




    }

   
    /**
     * Posting lets callers on any thread use this. With neither flag set the message is "not
     * found". With only Wear OS it is the wear message, with only Samsung the Samsung message, and
     * with both the combined one.
     */
    public static void updateDeviceInfo() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(mSamsungDevices || mWearOSDevices))
                        mInformationTextView.setText(R.string.res_no_found_wear_devices);
                    else
                        mInformationTextView.setText(
                                !mSamsungDevices ? R.string.res_found_wear_devices :
                                        !mWearOSDevices ? R.string.res_found_samsung_devices :
                                                R.string.res_found_wear_samsung_devices
                        );
                    // Show the Open on Play Store button if wear devices are found.
                    mRemoteOpenButton.setVisibility(mWearOSDevices ? View.VISIBLE : View.INVISIBLE
                    );

                }
            });
        }
    }

    /**
     * Sets the Wear OS device flag from the connected nodes and refreshes the device info.
     */
    private void verifyNodeAndUpdateUI() {
        // A null list means no query has succeeded yet, so the text keeps its layout default. An
        // empty list clears the Wear OS flag.
        if (mAllConnectedNodes != null) {
            mWearOSDevices = !mAllConnectedNodes.isEmpty();
            updateDeviceInfo();
        }
    }



    private void openPlayStoreOnWearDevicesWithoutApp() {
        FragmentActivity activity =  getActivity();
        // There is nothing to send with no watches, or once the fragment has left its activity.
        if (mAllConnectedNodes.isEmpty() || activity== null) {
            return;
        }
        Intent intent =
                new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(PLAY_STORE_APP_URI));
        // The helper runs its remote calls on a new cached thread pool.
        RemoteActivityHelper remoteActivityHelper =
                new RemoteActivityHelper(activity, Executors.newCachedThreadPool());

        // Sends one request per connected node. The futures that startRemoteActivity returns are
        // not awaited.
        for (Node node : mAllConnectedNodes) {
            remoteActivityHelper.startRemoteActivity(intent, node.getId());
        }
    }

}
