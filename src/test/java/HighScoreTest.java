/*
 * Checks the high-score table by calling MainCanvas directly on a booted MIDlet: ranking a new row
 * and shifting the rows below it, rejecting a score too low to place, reloading the stored table,
 * and naming a row by the local date and time when no name is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot();
    }

    @Test
    public void insertScoreRanksTheNewRowAndStoresTheTable() {
        MainCanvas.initScores(0);
        // Defaults are 5,000,000 down to 500,000 in steps of 500,000
        assertEquals(2, MainCanvas.insertScore(0, "Bob", 4200000, 0, 0, null));
        assertEquals("Bob", MainCanvas.highScoreNames[2]);
        assertEquals(3, MainCanvas.highScoreValues[12]);
        assertEquals(4000000, MainCanvas.highScoreValues[3]);
        assertEquals(4, MainCanvas.highScoreValues[13]);
        // Row 8's default of 1,000,000 moved down one place, so the old last row of 500,000 fell
        // off the end.
        assertEquals(1000000, MainCanvas.highScoreValues[9]);
        // A score below the last row does not place
        assertEquals(-1, MainCanvas.insertScore(0, "Low", 10, 0, 0, null));
        // The table was written to record "4200" and reads back
        MainCanvas.highScoreValues[2] = 0;
        MainCanvas.loadScores(0);
        assertEquals(4200000, MainCanvas.highScoreValues[2]);
        assertEquals("Bob", MainCanvas.highScoreNames[2]);
    }

    @Test
    public void aScoreWithNoNameIsNamedByTheLocalDateAndTime() {
        // The zone is set before formatting, and the name may match either the minute before or
        // the minute after the insert, so a minute boundary between the two format calls does not
        // fail the test.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String before = format.format(new Date());
        MainCanvas.initScores(0);
        assertEquals(0, MainCanvas.insertScore(0, null, 6000000, 0, 0, null));
        String name = MainCanvas.highScoreNames[0];
        assertTrue(name, name.equals(before) || name.equals(format.format(new Date())));
    }
}
