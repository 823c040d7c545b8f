/*
 * Starts the watch app through WatchHost, then checks the texts drawn on the landing screen and
 * the names of the drawer's screens, read from the activity's mScreens.
 */
package org.ralverex.sportygo.wear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralverex.sportygo.WatchHost;
import org.robolectric.RobolectricTestRunner;

/** The watch app's start: WearMainActivity with the Workout service, as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class WatchStartTest {
    @Test
    public void watchAppStartsOnTheLandingScreen() {
        WatchHost host = new WatchHost();
        WearMainActivity activity = host.start();

        List<String> drawn = host.screenTexts();
        List<String> items = new ArrayList<>();
        for (Screen screen : activity.mScreens) {
            items.add(screen.mName);
        }
        // Printed before the assertions, so a failing run still shows both lists.
        System.out.println("Landing screen draws: " + drawn);
        System.out.println("Navigation drawer: " + items);

        assertTrue(drawn.contains("Running"));
        // List.equals needs exactly these three names, in this order.
        assertEquals(List.of("Start", "Main Data", "Six Data"), items);
    }
}
