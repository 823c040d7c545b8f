/*
 * Keeps every logged message in one static buffer for the whole process and shows it in a
 * scrolling text view while the fragment has a view. log posts each append to the main looper, so
 * the buffer and the view are only touched on the main thread. onCreateView replays the whole
 * buffer, and onDestroyView drops the view so that later messages only grow the buffer.
 */
package org.ralverex.sportygo.log;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the messages logged by the watch.
 */
public class LogFragment extends Fragment {
    /**
     * Shared by all instances and only ever appended to in the shown code, so it grows for the
     * life of the process.
     */
    private static final StringBuilder mLines = new StringBuilder();
    private static TextView mLogTextView;

    public LogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView view = new ScrollView(inflater.getContext());
        mLogTextView = new TextView(inflater.getContext());
        mLogTextView.setText(mLines);
        view.addView(mLogTextView);
        return view;
    }

    @Override
    public void onDestroyView() {
        mLogTextView = null;
        super.onDestroyView();
    }

    /**
     * Appends a message; callable from any thread.
     */
    public static void log(Context context, String message) {
        try {
            // A failure to post, such as a null context, is printed and the message is dropped.
            new Handler(context.getMainLooper()).post(() -> {
                mLines.append(message).append('\n');
                if (mLogTextView != null) {
                    mLogTextView.setText(mLines);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
