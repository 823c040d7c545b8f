/*
 * Asks the user to confirm a permission step and reports the choice to the caller as result code 1
 * for grant and 0 for cancel. Back is ignored, so one of the two buttons must be pressed.
 */
package org.ralverex.sportygo.wear.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.ralverex.sportygo.R;

public class PermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        findViewById(R.id.button_cancel).setOnClickListener((view) -> {
            // 0 equals RESULT_CANCELED, and 1 equals RESULT_FIRST_USER rather than RESULT_OK (-1),
            // so callers must test for 1.
            setResult(0);
            finish();
        });
        findViewById(R.id.button_grant).setOnClickListener((view) -> {
            setResult(1);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // disable back button
    }

}
