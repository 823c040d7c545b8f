/*
 * Lists Bluetooth sensors known to the Bluetooth object held by the Workout service, and connects
 * to one when it is tapped. onResume sends the service an init command and binds to it.
 * onServiceConnected takes its Bluetooth object, registers this activity as listener, starts a
 * scan and fills the list. Each later onBluetoothUpdated callback refreshes the rows through a
 * main-thread Handler. onPause drops the listener and unbinds, and onDestroy stops the scan. The
 * list is shared with the adapter and always holds a null header slot at index 0, so devices start
 * at index 1.
 */
package org.ralverex.sportygo.wear.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.wearable.activity.WearableActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.core.Bluetooth;
import org.ralverex.sportygo.wear.core.Workout;
import org.ralverex.sportygo.wear.general.Preferences;

public class BluetoothSelection extends WearableActivity implements ServiceConnection, Bluetooth.Listener {
    /**
     * Bound to the main looper so that list changes made from Bluetooth callbacks on any thread
     * reach the adapter on the UI thread.
     */
    private Handler mHandler = null;
    private Bluetooth mBluetooth = null;

    /**
     * The same list instance is handed to the adapter, so updates here are what the ListView
     * shows; index 0 is the null header entry.
     */
    private ArrayList<Bluetooth.Device> mDeviceList;
    private BluetoothDeviceAdapter adapter;

    /**
     * Invoked by Bluetooth while this activity is its listener, which holds from
     * onServiceConnected until onPause or disconnection.
     */
    @Override
    public void onBluetoothUpdated() { updateDeviceList(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only schedules closing, so the layout setup below still runs in this case.
        if(!Preferences.packageBluetoothPermissionsGranted(this)
                || !Preferences.packageEnabled("org.ralverex.sportygo.wear.bluetooth_sensor_package")) {
            finish();
        }

        setContentView(R.layout.bluetooth_selection);
        setAmbientEnabled();

        ListView listView = findViewById(R.id.device_list);

        mHandler = new Handler(Looper.getMainLooper());
        mDeviceList = new ArrayList<>();

        adapter = new BluetoothDeviceAdapter(this, mDeviceList);
        adapter.setNotifyOnChange(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the header row, and mBluetooth is null while unbound, so taps in
            // either case are ignored.
            if(position>0 && mBluetooth!=null) {
                // The adapter position is used directly as the list index, since the header
                // occupies slot 0 in both.
                Bluetooth.Device device = mDeviceList.get(position);
                mBluetooth.Connect(device.id);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mBluetooth != null) {
            mBluetooth.StopScan();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bluetooth is set up by the Workout's init, which has not run if the package was enabled just now
        Intent intent = new Intent(this, Workout.class);
        intent.putExtra("command", "init");
        startService(intent);
        // Binding triggers onServiceConnected; the unbindService call in onPause balances this
        // bind.
        bindService(new Intent(this, Workout.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The listener is cleared before unbinding so the Bluetooth object stops calling back into
        // a paused activity.
        if (mBluetooth != null) {
            mBluetooth.setListener(null);
            mBluetooth = null;
        }
        unbindService(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Workout service = ((Workout.ServiceBinder) binder).getService();
        if(service!=null) {
            mBluetooth = service.getBluetooth();
            if (mBluetooth != null) {
                mBluetooth.setListener(this);
                if (mBluetooth != null) {
                    mBluetooth.StartScan(false);
                }
                updateDeviceList();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mBluetooth != null) {
            mBluetooth.setListener(null);
            mBluetooth = null;
        }
    }

    public void updateDeviceList()
    {
        try {
            if (mBluetooth != null && mHandler!=null) {
                // The device list is fetched on the calling thread; only the copy into the shared
                // list happens on the main thread.
                List<Bluetooth.Device> deviceList = mBluetooth.getDeviceList();
                mHandler.post(() -> {
                    mDeviceList.clear();
                    // A null placeholder keeps index 0 for the header row, as the adapter and the
                    // click handler expect.
                    mDeviceList.add(null);
                    mDeviceList.addAll(deviceList);
                    adapter.notifyDataSetChanged();
                });
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The header row comes from a separate layout at HEADER_POS, and device rows are coloured by
     * connection state.
     */
    static class BluetoothDeviceAdapter extends ArrayAdapter<Bluetooth.Device> {
        private static final int HEADER_POS = 0;
        private final Context mContext;
        private final List<Bluetooth.Device> mDeviceList;
        private final int mPadding;
        BluetoothDeviceAdapter(Context context, ArrayList<Bluetooth.Device> deviceList) {
            super(context, 0, deviceList);
            mContext = context;
            mDeviceList = deviceList;
            Resources res = context.getResources();
            // On round screens the padding is 10 percent of the screen width, for example 40 px on
            // a 400 px wide display, and it is 0 elsewhere.
            mPadding = (res.getConfiguration().isScreenRound() ?
                    (int)(res.getDisplayMetrics().widthPixels*0.1) : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call rather than reusing convertView, since the
            // header and device rows use different layouts.
            View rowView = inflater.inflate((position == HEADER_POS ? R.layout.bluetooth_item_header : R.layout.bluetooth_item_device), parent, false);
            if(position != HEADER_POS) {
                Bluetooth.Device device = mDeviceList.get(position);
                if(device!=null) {
                    TextView nameView = rowView.findViewById(R.id.text1);
                    if (nameView != null) { nameView.setText(device.name); }
                    TextView idView = rowView.findViewById(R.id.text2);
                    if (idView != null) { idView.setText(device.id + " " + device.battery); }
                    TextView infoView = rowView.findViewById(R.id.text3);
                    if (infoView != null) {
                        if (device.connected) { infoView.setText(mContext.getText(R.string.info_bluetooth_connected)); }
                        else if (device.discovering || device.connecting) {
                            infoView.setText(mContext.getText(R.string.info_bluetooth_connecting));
                        } else { infoView.setText(""); }
                        infoView.setText(device.info);}
                    // The background is the connected colour, or else the connecting colour while
                    // discovering or when info is set; otherwise 0.
                    rowView.setBackgroundColor(device.connected ?mContext.getColor(R.color.bluetoothConnected) :
                            (device.discovering || device.info!=null ? mContext.getColor(R.color.bluetoothConnecting) : 0));
                }
            }
            if(mPadding>0) {
                // Only the last row gets bottom padding in addition to the side padding.
                boolean last = (position + 1 == mDeviceList.size());
                rowView.setPadding(mPadding, 0, mPadding, (last ? mPadding : 0));
            }
            return rowView;
        }
    }
}
