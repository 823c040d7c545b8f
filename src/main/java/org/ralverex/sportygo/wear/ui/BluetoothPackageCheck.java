/*
 * Gates the Bluetooth sensor screen behind location permissions and the Bluetooth sensor package.
 * When onCreate finds the permissions already granted, it goes straight to
 * StartOrRequestBluetoothPackage. Otherwise it requests only the missing permissions, and
 * onRequestPermissionsResult either continues to that method or closes the activity. That method
 * opens BluetoothSelection when the package is enabled, and otherwise shows a UserDialog offering
 * a purchase and, when allowed, a trial. A successful purchase or a trial that starts opens
 * BluetoothSelection, and every path ends by finishing this activity.
 */
package org.ralverex.sportygo.wear.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.ArraySet;
import android.view.View;

import java.util.Locale;
import java.util.Set;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.BillingService;
import org.ralverex.sportygo.wear.general.LogService;
import org.ralverex.sportygo.wear.general.Preferences;

public class BluetoothPackageCheck extends WearableActivity {
    /**
     * Request code that onRequestPermissionsResult matches so that it ignores results from any
     * other request.
     */
    final int PERMISSION_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Preferences.packageBluetoothPermissionsGranted(this)) {
            StartOrRequestBluetoothPackage();
        }
        else {
            // Only permissions not yet granted are collected; when the set stays empty, no request
            // is made.
            Set<String> permissions = new ArraySet<>();
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if(permissions.size()>0) {
                requestPermissions(permissions.toArray(new String[0]),PERMISSION_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == PERMISSION_REQUEST){
            // The first grant result alone decides between continuing and closing, and an empty
            // result array closes the activity.
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                StartOrRequestBluetoothPackage();
            } else {
                finish();
            }
        }
    }

    /**
     * Shared by both entry paths, from onCreate and from the permission result, so the package
     * check happens only once permissions have been handled.
     */
    private void StartOrRequestBluetoothPackage() {
        if (Preferences.packageEnabled("org.ralverex.sportygo.wear.bluetooth_sensor_package")) {
            startActivity(new Intent(this, BluetoothSelection.class));
            finish();
        } else {
            UserDialog dialog = new UserDialog(this);
            dialog.setIconId(R.drawable.sportygo_icon_round);
            dialog.setDismissIconId(R.drawable.icon_buy, View.GONE);
            dialog.setDismissBgId(R.drawable.ic_button_orange);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogService.log(getApplicationContext(), "Bluetooth Sensor Package - Start Purchase");
                    Preferences.purchaseItem("org.ralverex.sportygo.wear.bluetooth_sensor_package", new BillingService.OnPurchasingListener() {
                        @Override
                        public void onPurchase() {
                            // BluetoothPackageCheck.this is needed because plain this inside the
                            // anonymous listener refers to the listener, not the activity.
                            startActivity(new Intent(BluetoothPackageCheck.this, BluetoothSelection.class));
                            finish();
                        }

                        @Override
                        public void onError() {
                            finish();
                        }
                    });
                }
            });

            // Permissions are checked again because this method is also reached after a permission
            // result that the Preferences check may still not accept; without a confirmed grant,
            // only buying is offered.
            if (Preferences.packageBluetoothPermissionsGranted(this)
                    && Preferences.packageTrialPossible("org.ralverex.sportygo.wear.bluetooth_sensor_package", this)) {
                dialog.setThirdIconId(R.drawable.icon_try, View.GONE);
                dialog.setThirdBgId(R.drawable.ic_button_blue);
                dialog.setOnThirdListener((dlg) -> {
                        if (Preferences.packageStartTrial("org.ralverex.sportygo.wear.bluetooth_sensor_package", BluetoothPackageCheck.this)) {
                            LogService.log(getApplicationContext(), "Bluetooth Sensor Package - Trial Started");
                            // The selection screen opens only when the trial start reports
                            // success; otherwise the activity just finishes.
                            startActivity(new Intent(BluetoothPackageCheck.this, BluetoothSelection.class));
                        }
                        finish();
                });
                dialog.setText(String.format(Locale.ENGLISH, getString(R.string.try_bluetooth_sensor_package),
                        Preferences.packageTrialMinutes("org.ralverex.sportygo.wear.bluetooth_sensor_package")));
            } else {
                dialog.setThirdIconId(0, 0);
                dialog.setText(getString(R.string.buy_bluetooth_sensor_package));
            }

            dialog.show();
        }
    }
}
