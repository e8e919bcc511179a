import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The MIDlet's life from start-up to exit, in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startAsksForSoundThenPlaysTheIntroUntilItsTimeout() throws Exception {
        Emulator.boot();
        Emulator.waitFor(() -> MainCanvas.introMode && MainCanvas.confirmPending, 10000);
        assertEquals("Enable sound?", MainCanvas.confirmText);
        Emulator.press(Emulator.FIRE);
        // Yes switches sound on, with the full volume on a first start, and is remembered
        assertEquals(1, MainCanvas.options[0]);
        assertEquals(64, MainCanvas.options[1]);
        byte[] record = MainCanvas.readRecord("ropt");
        assertEquals(1, record[0]);
        assertEquals(64, record[1]);
        // The intro plays its first cue, then its second, then ends by itself at 13 s
        Emulator.waitFor(() -> MainCanvas.phaseOneStarted && MainCanvas.pendingEffect == -1, 5000);
        assertTrue(MainCanvas.introMode);
        // Moving introStart 6.1 s back ages the intro at once, so its second cue starts without
        // waiting in real time.
        MainCanvas.introStart -= 6100;
        Emulator.waitFor(() -> MainCanvas.phaseTwoStarted, 5000);
        // Another 7.1 s makes 13.2 s in all, past the 13 s end.
        MainCanvas.introStart -= 7100;
        Emulator.waitFor(() -> !MainCanvas.introMode, 5000);
        Emulator.waitFor(() -> MainCanvas.currentMenu == 8, 5000);
    }

    /**
     * Needs the booted MIDlet and the menu left by the first test; NAME_ASCENDING keeps that
     * order.
     */
    @Test
    public void b_exitAsksThenEndsTheMidlet() throws Exception {
        // The last entry is exit, which must ask before ending.
        Emulator.select(MainCanvas.menuCount - 1);
        assertTrue(MainCanvas.confirmPending);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameMidlet.mainScreen == null, 5000);
        assertNull(MainCanvas.thread);
    }
}
