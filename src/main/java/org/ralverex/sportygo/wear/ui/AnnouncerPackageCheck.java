/*
 * Shows a purchase offer for the announcer package, or closes at once when that package is already
 * enabled. The offer is a UserDialog whose outcomes each end the activity: cancelling closes it,
 * dismissing starts a purchase whose success and error callbacks both close it, and a third
 * option, present only when a trial is possible, tries to start the trial before closing.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.general.BillingService;
import org.ralverex.sportygo.wear.general.LogService;
import org.ralverex.sportygo.wear.general.Preferences;

public class AnnouncerPackageCheck extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Preferences.packageEnabled("org.ralverex.sportygo.wear.announcer_package")) {
			LogService.log(getApplicationContext(),"Announcer Package already purchased");
			finish();
		} else {
			// The listeners below are anonymous classes and lambdas, so this captured reference
			// lets them log and finish against the activity.
			final AnnouncerPackageCheck me = this;
			UserDialog dialog = new UserDialog(this);
			dialog.setIconId(R.drawable.sportygo_icon_round);
			dialog.setDismissIconId(R.drawable.icon_buy, View.GONE);
			dialog.setDismissBgId(R.drawable.ic_button_orange);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					me.finish();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					LogService.log(me,"Announcer Package - Start Purchase");
					// The purchase result is not checked here, because both the success and the
					// error callback simply close the activity.
					Preferences.purchaseItem("org.ralverex.sportygo.wear.announcer_package", new BillingService.OnPurchasingListener() {
						@Override
						public void onPurchase() {
							me.finish();
						}
						@Override
						public void onError() {
							me.finish();
						}
					});
				}
			});

			if (Preferences.packageTrialPossible("org.ralverex.sportygo.wear.announcer_package", this)) {
				dialog.setThirdIconId(R.drawable.icon_try, View.GONE);
				dialog.setThirdBgId(R.drawable.ic_button_blue);
				dialog.setOnThirdListener((dlg) -> {
						if (Preferences.packageStartTrial("org.ralverex.sportygo.wear.announcer_package", me)) {
							LogService.log(me, "Announcer Package - Trial Started");
						}
						// The activity finishes whether or not the trial actually started.
						me.finish();
				});

				// The English locale fixes how the trial minutes are formatted into the resource
				// string, whatever the device locale is.
				dialog.setText(String.format(Locale.ENGLISH, getString(R.string.try_announcer_package),
						Preferences.packageTrialMinutes("org.ralverex.sportygo.wear.announcer_package")));
			} else {
				// With no trial on offer, zero is passed for both the icon and its second
				// argument, and the plain buy text is used instead of the trial text.
				dialog.setThirdIconId(0, 0);
				dialog.setText(getString(R.string.buy_announcer_package));
			}

			dialog.show();
		}
	}
}
