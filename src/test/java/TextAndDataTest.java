import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the front end: text layout, key bindings, the data and record loaders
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
        MainCanvas.layoutText(0, text.toString() + "\nend", 172, line * 5, false);
        assertEquals(5, MainCanvas.cellIndex);
        assertTrue(MainCanvas.cellCount > 5);
        for (int i = 0; i < MainCanvas.cellCount; i++) {
            assertTrue(MainCanvas.textWidth(0, MainCanvas.bulletNames[i].trim()) <= 172);
        }
        assertEquals("end", MainCanvas.bulletNames[MainCanvas.cellCount - 1]);
        assertEquals(MainCanvas.cellCount - 5, MainCanvas.textMaxScroll);
        // A label and a value on one row
        MainCanvas.layoutText(0, "\u0014Name\u00151000", 172, line * 5, false);
        assertEquals(1, MainCanvas.cellCount);
        assertEquals("Name", MainCanvas.bulletNames[0]);
        assertEquals("1000", MainCanvas.messages[0]);
    }

    @Test
    public void messageBarQueuesLinesSplitAtNewLinesAndWidth() {
        MainCanvas.layoutText("first\nsecond line that is far too long to fit across the bar at once", 0);
        assertTrue(MainCanvas.queueCount >= 3);
        assertEquals("first", MainCanvas.queueTexts[0]);
        assertTrue(MainCanvas.dialogDirty);
        for (int i = 0; i < MainCanvas.queueCount; i++) {
            assertTrue(MainCanvas.textWidth(8192, MainCanvas.queueTexts[i]) <= 172);
        }
        MainCanvas.clearQueue();
        assertTrue(MainCanvas.isQueueEmpty());
    }

    @Test
    public void keyBindingsMatchSingleKeysAndKeyLists() {
        assertTrue(MainCanvas.matchesKey(99, 99));
        assertFalse(MainCanvas.matchesKey(101, 99));
        // The select list holds the left soft key, fire and 5
        assertTrue(MainCanvas.matchesKey(44, 327690));
        assertTrue(MainCanvas.matchesKey(103, 327690));
        assertFalse(MainCanvas.matchesKey(43, 327690));
        assertEquals(7, MainCanvas.digitForKey('7' + 50));
        assertEquals(-1, MainCanvas.digitForKey(45));
    }

    @Test
    public void missingOrShortDataGivesZerosOrTheDefaults() {
        // A bank that does not exist reads as zeros; a short one keeps what it could read
        short[] none = MainCanvas.loadShorts(7, 0, 8, null);
        assertEquals(4, none.length);
        assertEquals(0, none[3]);
        int[] part = MainCanvas.loadInts(2, 32, 16, null);
        assertEquals(4500, part[0]);
        assertEquals(-1800, part[1]);
        assertEquals(0, part[2]);
        // An options record of the wrong length falls back to sound on, volume 0
        MainCanvas.writeRecord("ropt", new byte[] {0, 40});
        MainCanvas.loadOptions();
        assertEquals(1, MainCanvas.options[0]);
        assertEquals(0, MainCanvas.savedOption);
        // High scores with no record are the defaults
        MainCanvas.deleteRecord("4201");
        assertFalse(MainCanvas.loadScores(1));
        assertEquals(5000000, MainCanvas.cellValues[0]);
    }
}
