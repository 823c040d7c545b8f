/*
 * Shows one saved workout summary, loaded with SummaryFile.Read from the path in the ARG_PATH
 * extra that Diary fills with the summary's trackPath. The trash and upload buttons act on that
 * summary and then close the screen; Diary's onResume then drops the row if its files were
 * deleted.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.cloud.SummaryFile;
import org.ralverex.sportygo.wear.general.Feedback;

public class DiaryDetail extends Activity {

    /**
     * Extra key that Diary sets to SummaryFile.trackPath; the value is passed straight to Read.
     */
    public static final String ARG_PATH = "path";

    /**
     * Filled in onCreate; both button handlers act on this same instance.
     */
    SummaryFile mSummary = new SummaryFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.diary_detail_view);

        Intent i = getIntent();
        String path = i.getStringExtra(ARG_PATH);
        mSummary.Read(path);

        ImageView icon = findViewById(R.id.icon);
        if (icon != null) {
            icon.setImageDrawable(mSummary.getIcon(this));
        }
        TextView title = findViewById(R.id.title);
        if (title != null) {
            title.setText(mSummary.getStartText(this));
        }
        TextView desc = findViewById(R.id.desc);
        if (desc != null) {
            desc.setText(mSummary.getDesc(this));
        }

        ImageButton trash = findViewById( R.id.trash );
        if (trash != null) {
            trash.setOnClickListener((view) -> {
                // Each action finishes the screen right after it is started, returning to the
                // diary list.
                Feedback.vibrate(this, 50, 100);
                mSummary.DeleteAll();
                finish();
            });
        }
        ImageButton upload = findViewById( R.id.upload );
        if (upload != null) {
            upload.setOnClickListener((view) -> {
                Feedback.vibrate(this, 50, 100);
                mSummary.Upload(this);
                finish();
            });
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
