/*
 * Gates the laps package: if it is already enabled the activity ends at once. Otherwise a
 * UserDialog offers buying and, when Preferences allows it, a time-limited trial. Cancel, trial
 * and purchase each end by finishing the activity; the purchase waits for BillingService to report
 * success or an error first.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.os.Bundle;

import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.BillingService;
import org.ralverex.sportygo.wear.general.LogService;
import org.ralverex.sportygo.wear.general.Preferences;

public class LapsPackageCheck extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Preferences.packageEnabled("org.ralverex.sportygo.wear.laps_package")) {
            LogService.log(getApplicationContext(), "Laps Package already purchased");
            finish();
        } else {
            UserDialog dialog = new UserDialog(this);
            dialog.setIconId(R.drawable.sportygo_icon_round);
            dialog.setDismissIconId(R.drawable.icon_buy, 8);
            dialog.setDismissBgId(R.drawable.ic_button_orange);
            dialog.setOnCancelListener((dlg) -> {
                finish();
            });
            // Dismissing the dialog is the buy action, since the dismiss button carries the buy
            // icon. Finishing waits for the purchase callback instead of happening here.
            dialog.setOnDismissListener((dlg) -> {
                LogService.log(getApplicationContext(), "Laps Package - Start Purchase");
                Preferences.purchaseItem("org.ralverex.sportygo.wear.laps_package", new BillingService.OnPurchasingListener() {
                    @Override
                    public void onPurchase() {
                        LapsPackageCheck.this.finish();
                    }
                    @Override
                    public void onError() {
                        LapsPackageCheck.this.finish();
                    }
                });
            });

            // The third button appears only when a trial is possible, and the trial length in
            // minutes fills the text's format string. The activity finishes whether or not
            // packageStartTrial succeeds.
            if (Preferences.packageTrialPossible("org.ralverex.sportygo.wear.laps_package", this)) {
                dialog.setThirdIconId(R.drawable.icon_try, 8);
                dialog.setThirdBgId(R.drawable.ic_button_blue);
                dialog.setOnThirdListener((dlg) -> {
                    if (Preferences.packageStartTrial("org.ralverex.sportygo.wear.laps_package", this)) {
                        LogService.log(getApplicationContext(), "Laps Package - Trial Started");
                    }
                    finish();
                });
                dialog.setText(String.format(Locale.ENGLISH, getString(R.string.try_laps_package), Preferences.packageTrialMinutes("org.ralverex.sportygo.wear.laps_package")));
            } else {
                dialog.setThirdIconId(0, 0);
                dialog.setText(getString(R.string.buy_laps_package));
            }

            dialog.show();
        }
    }

}
