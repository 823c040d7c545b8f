/*
 * Builds a custom dialog with an optional icon and text and up to three image buttons: cancel,
 * dismiss, and an optional third action. The setters only store values, and onCreate applies them
 * when the dialog is first created, so they must be called before it is shown. The cancel, dismiss
 * and third listeners are kept in this class's own fields, and each one fires only from its
 * button's click, receiving null as the dialog.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import org.ralverex.sportygo.R;

public class UserDialog extends Dialog {

    /**
     * Called after the third button cancels the dialog; the argument is null.
     */
    public interface OnThirdListener {
        void onThird(DialogInterface dialog);
    }

    private String mText = null;
    private int mIcon = 0;
    private int mDismissIcon = 0;
    private int mDismissBg = 0;
    /**
     * Paddings are in dp, default 16, and are converted to pixels in onCreate.
     */
    private int mDismissPadding = 16;
    private int mThirdIcon = 0;
    private int mThirdBg = 0;
    private int mThirdPadding = 16;
    private DialogInterface.OnCancelListener cancelListener = null;
    private DialogInterface.OnDismissListener dismissListener = null;
    private OnThirdListener thirdListener = null;

    public UserDialog(final Activity activity) {
        super(activity);
    }

    /**
     * Only this setter returns the dialog, which allows chaining.
     */
    public UserDialog setText(final String text) {
        mText = text;
        return this;
    }

    public void setIconId(final int id) {
        mIcon = id;
    }

    public void setDismissIconId(final int id, final int padding) {
        mDismissIcon = id;
        mDismissPadding = padding;
    }

    public void setDismissBgId(final int id) {
        mDismissBg = id;
    }

    public void setThirdIconId(final int id, final int padding) {
        mThirdIcon = id;
        mThirdPadding = padding;
    }

    public void setThirdBgId(final int id) {
        mThirdBg = id;
    }

    /**
     * Stored without calling super, so the base Dialog never calls it; only the cancel button
     * does.
     */
    @Override
    public void setOnCancelListener(final OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Also kept out of the base Dialog, so only the dismiss button calls it.
     */
    @Override
    public void setOnDismissListener(final OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnThirdListener(final OnThirdListener listener) {
        thirdListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_dialog);
        // Back presses and touches outside do not close the dialog, so the buttons are the only
        // way out.
        setCancelable(false);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        final ImageButton cancelButton = findViewById(R.id.cancel);
        final ImageButton dismissButton = findViewById(R.id.dismiss);
        final ImageButton thirdButton = findViewById(R.id.third);
        final TextView textView = findViewById(R.id.text);
        final ImageView iconView = findViewById(R.id.icon);
        if (iconView != null) {
            if (mIcon != 0) {
                iconView.setImageResource(mIcon);
            }
        }
        if (textView != null) {
            if (mText != null) {
                textView.setText(mText);
            }
        }
        if (cancelButton != null) {
            // The dialog is cancelled first, and the stored listener is then called with null.
            cancelButton.setOnClickListener(v -> {
                cancel();
                if (cancelListener != null) {
                    cancelListener.onCancel(null);
                }
            });
        }
        if (dismissButton != null) {
            if (mDismissIcon != 0) {
                dismissButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), mDismissIcon));
                // Converts dp to pixels with rounding: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
                final int padding = (int) (mDismissPadding * scale + 0.5f);
                dismissButton.setPadding(padding, padding, padding, padding);
            }
            // Applied separately from the icon, so a background can be set without a custom icon.
            if (mDismissBg != 0) {
                dismissButton.setBackground(AppCompatResources.getDrawable(getContext(), mDismissBg));
            }
            dismissButton.setOnClickListener(v -> {
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            });
        }
        // The third button is shown only when an icon id is set; otherwise it is GONE and its
        // background and listener are ignored. Clicking it cancels the dialog, like the cancel
        // button, and then calls the third listener.
        if (thirdButton != null) {
            if (mThirdIcon != 0) {
                thirdButton.setVisibility(View.VISIBLE);
                thirdButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), mThirdIcon));
                final int padding = (int) (mThirdPadding * scale + 0.5f);
                thirdButton.setPadding(padding, padding, padding, padding);
                if (mThirdBg != 0) {
                    thirdButton.setBackground(AppCompatResources.getDrawable(getContext(), mThirdBg));
                }
                thirdButton.setOnClickListener(v -> {
                    cancel();
                    if (thirdListener != null) {
                        thirdListener.onThird(null);
                    }
                });
            } else {
                thirdButton.setVisibility(View.GONE);
            }
        }
    }
}
