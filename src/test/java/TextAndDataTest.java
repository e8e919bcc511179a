/*
 * Boots the emulated MIDlet to its main menu once, then checks MainCanvas's text layout through
 * its static fields. wrapText lays a string out into lineTexts, lineValues, pageLineCount,
 * pageLines, widestLine and textMaxScroll, and queueMessage splits a message into queueTexts and
 * queueCount. The same static fields are reused by each call, so each test reads them straight
 * after the call that set them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the front end: text layout for pages and the message bar
public class TextAndDataTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.toMainMenu();
    }

    @Test
    public void pageTextWrapsToTheWidthAndPagesByTheHeight() {
        int line = MainCanvas.fontHeight(0);
        String word = "wrapping ";
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append(word);
        }
        // Forty repeats of "wrapping " cannot fit in 172 pixels, so they span several lines; the
        // page is five font-0 lines tall, and "\nend" forces a last line of its own.
        MainCanvas.wrapText(0, text.toString() + "\nend", 172, line * 5, false);
        assertEquals(5, MainCanvas.pageLines);
        assertTrue(MainCanvas.pageLineCount > 5);
        for (int i = 0; i < MainCanvas.pageLineCount; i++) {
            assertTrue(MainCanvas.textWidth(0, MainCanvas.lineTexts[i].trim()) <= 172);
        }
        assertEquals("end", MainCanvas.lineTexts[MainCanvas.pageLineCount - 1]);
        // Max scroll is the line count beyond one page: 12 lines on a 5-line page give 7.
        assertEquals(MainCanvas.pageLineCount - 5, MainCanvas.textMaxScroll);
        // A label and a value on one row
        MainCanvas.wrapText(0, "\u0014Name\u00151000", 172, line * 5, false);
        assertEquals(1, MainCanvas.pageLineCount);
        assertEquals("Name", MainCanvas.lineTexts[0]);
        assertEquals("1000", MainCanvas.lineValues[0]);
        // The widest line is this text's, not the wider one laid out before
        assertEquals(MainCanvas.textWidth(0, "Name"), MainCanvas.widestLine);
    }

    @Test
    public void messageBarQueuesLinesSplitAtNewLinesAndWidth() {
        // The new line gives "first" its own entry, and the long second line must break at the
        // bar's width into at least two more.
        MainCanvas.queueMessage("first\nsecond line that is far too long to fit across the bar at once", 0);
        assertTrue(MainCanvas.queueCount >= 3);
        assertEquals("first", MainCanvas.queueTexts[0]);
        for (int i = 0; i < MainCanvas.queueCount; i++) {
            assertTrue(MainCanvas.textWidth(8192, MainCanvas.queueTexts[i]) <= 172);
        }
        MainCanvas.clearQueue();
        assertTrue(MainCanvas.isQueueEmpty());
    }
}
