/*
 * Checks TimeStamp's two forms: a file name in the given zone's local time, and ISO-8601 text
 * always in UTC.
 */
package org.ralverex.sportygo.wear.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Times in file names and in TCX files. */
public class TimeStampTest {
    private static final long NOON = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

    @Test
    public void fileNameIsTheZonesTimeAndSortsInTimeOrder() {
        assertEquals("20231114_221320", new TimeStamp(NOON, "GMT").getFileName());
        // Tokyo is UTC+9, so 22:13:20 becomes 07:13:20 on the next day.
        assertEquals("20231115_071320", new TimeStamp(NOON, "Asia/Tokyo").getFileName());
        assertTrue(new TimeStamp(NOON, "GMT").getFileName().compareTo(new TimeStamp(NOON + 1000, "GMT").getFileName()) < 0);
        // The fields are zero-padded, so 09 s sorts before 10 s and text order matches time order.
        assertTrue(new TimeStamp(NOON + 9_000, "GMT").getFileName().compareTo(new TimeStamp(NOON + 10_000, "GMT").getFileName()) < 0);
    }

    @Test
    public void isoTextIsUtcWhateverTheZone() {
        assertEquals("2023-11-14T22:13:20Z", new TimeStamp(NOON, "Asia/Tokyo").getISO());
        // The one-argument constructor gives the Unix epoch for 0.
        assertEquals("1970-01-01T00:00:00Z", new TimeStamp(0).getISO());
    }
}
