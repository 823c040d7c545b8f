/*
 * Builds MainActivity, clicks the Data and Log buttons in turn and checks which screen is visible
 * after each by the visible fragments' class names, then logs two lines from another thread and
 * reads the Log screen's text. The printed lines only echo the state into the test output; the
 * asserts decide the result.
 */
package org.ralverex.sportygo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.R;
import org.ralverex.sportygo.log.LogFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone companion's start: the Home, Data and Log screens, switched by their buttons. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {
    /**
     * Joins the simple names of all visible fragments: empty when none is visible, two names run
     * together when two are, so an equality check also fails if a previous screen stays shown.
     */
    static String shownScreen(MainActivity activity) {
        String shown = "";
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown += fragment.getClass().getSimpleName();
            }
        }
        return shown;
    }

    @Test
    public void phoneAppShowsHomeThenDataThenLog() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during startup before the Home screen's text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView info = activity.findViewById(R.id.information_text_view);
        System.out.println("Home screen: " + info.getText() + " (open button visible: "
                + activity.findViewById(R.id.remote_open_button).isShown() + ")");
        System.out.println("Shown: " + shownScreen(activity));
        assertEquals("HomeFragment", shownScreen(activity));
        assertEquals("No watch found.", info.getText().toString());

        activity.findViewById(R.id.button_data).performClick();
        System.out.println("After Data: " + shownScreen(activity));
        assertEquals("DataFragment", shownScreen(activity));

        activity.findViewById(R.id.button_log).performClick();
        System.out.println("After Log: " + shownScreen(activity));
        assertEquals("LogFragment", shownScreen(activity));

        // Logged from another thread, which is joined before the main looper is idled, so any
        // update posted to it has run before the text is read.
        Thread watch = new Thread(() -> LogFragment.log(activity, "line one\nline two"));
        watch.start();
        watch.join();
        shadowOf(Looper.getMainLooper()).idle();
        TextView log = (TextView) ((android.view.ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag("screen2").getView()).getChildAt(0);
        System.out.println("Log screen:\n" + log.getText());
        // Two lines in one call end up as those two lines, each ended by a newline.
        assertEquals("line one\nline two\n", log.getText().toString());
    }
}
