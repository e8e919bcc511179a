import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Pausing, resuming and ending a game, and continuing it after a restart, in order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseContinueTest {
    /**
     * The methods run in name order; each goes on with the game, pause menu or record the one
     * before left.
     */
    @Test
    public void a_pauseStopsTheGameAndResumeGoesOnWhereItStopped() throws Exception {
        Emulator.newGame(2);
        Emulator.placeBall(80, 100, 0, 0);
        // The ball is held while paused; its x must be the same after the resume.
        MainCanvas.ballHold[0] = 1000000;
        int x = MainCanvas.balls[0];
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(MainCanvas.inGame);
        assertEquals(10, MainCanvas.currentMenu);
        // Pausing leaves no player sound set: -1.
        assertEquals(-1, MainCanvas.currentPlayerSound);
        MainCanvas.ballHold[0] = -1;
        // Options and help are there too, and lead back to the pause menu
        Emulator.select(2);
        assertEquals(3, MainCanvas.currentMenu);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(10, MainCanvas.currentMenu);
        Emulator.select(0);
        Emulator.waitFor(() -> MainCanvas.inGame, 2000);
        assertEquals(4, MainCanvas.gameState);
        Emulator.waitFor(() -> MainCanvas.queueCount > 0, 2000);
        assertEquals(MainCanvas.texts[114], MainCanvas.queueTexts[0]);
        assertEquals(x, MainCanvas.balls[0]);
        Emulator.press('7');
        assertEquals(2, MainCanvas.gameState);
        // The host hiding the program pauses it the same way
        MIDletBridge.getMIDletAccess(MainCanvas.midlet).pauseApp();
        Emulator.waitFor(() -> MainCanvas.currentMenu == 10, 2000);
        assertFalse(MainCanvas.inGame);
    }

    @Test
    public void b_endGameAsksThenKeepsTheSavedGame() throws Exception {
        // The first player's second ball ends with a score and table progress; the turn passes on
        Emulator.select(0);
        Emulator.waitFor(() -> MainCanvas.inGame, 2000);
        Emulator.press(Emulator.FIRE);
        MainCanvas.ballsLeft = 2;
        MainCanvas.score = 1234;
        MainCanvas.setLampOn(31);
        MainCanvas.ballSaveUsed = true;
        Emulator.placeBall(30, 320, 0, 2000);
        Emulator.waitFor(() -> MainCanvas.gameState == 1 && MainCanvas.currentPlayer == 1, 15000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.select(3);
        assertTrue(MainCanvas.confirmPending);
        // No keeps the game paused; yes ends it
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(10, MainCanvas.currentMenu);
        Emulator.select(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> !MainCanvas.inGame && MainCanvas.currentMenu == 8, 5000);
        // With a saved game, item 8 heads the main menu.
        assertEquals(8, MainCanvas.menuItems[0]);
        assertNotNull(MainCanvas.readRecord("flicontinue"));
    }

    @Test
    public void c_continueAfterARestartRestoresTheGame() throws Exception {
        // A restart starts with nothing in memory but the record, and a new game's player and balls
        MainCanvas.currentPlayer = 0;
        MainCanvas.ballsLeft = 3;
        MainCanvas.playerScores = new int[8];
        MainCanvas.playerNames = null;
        MainCanvas.saveData = new byte[108];
        MainCanvas.playerCount = 0;
        MainCanvas.dataShorts[321] = 2;
        MainCanvas.loadGame();
        assertEquals(0, MainCanvas.dataShorts[321]);
        assertEquals(2, MainCanvas.playerCount);
        // Restored from the record: the turn had passed to the second player.
        assertEquals(1, MainCanvas.currentPlayer);
        assertEquals(2, MainCanvas.ballsLeft);
        assertEquals(1234, MainCanvas.playerScores[0]);
        assertEquals("Player 2", MainCanvas.playerNames[1]);
        Emulator.select(0);
        Emulator.waitFor(() -> MainCanvas.inGame && MainCanvas.gameState == 1, 5000);
        assertTrue(MainCanvas.continued);
        assertEquals(1, MainCanvas.currentPlayer);
        // The second player's ball ends; the first player's score and lamps come back
        Emulator.press(Emulator.FIRE);
        MainCanvas.ballSaveUsed = true;
        Emulator.placeBall(30, 320, 0, 2000);
        // The first player's 1234 comes back from the saved state, and lamp 31 with it.
        Emulator.waitFor(() -> MainCanvas.gameState == 1 && MainCanvas.currentPlayer == 0 && MainCanvas.score == 1234, 15000);
        assertEquals(1234, MainCanvas.score);
        assertEquals(1, MainCanvas.ballsLeft);
        assertEquals(1, MainCanvas.countOnes(31, 3));
    }

    @Test
    public void d_theSaveRecordsLayoutAndItsErrorPaths() throws Exception {
        // Above 127, so byte 3 holds a negative value: (byte) 200 is -56.
        MainCanvas.extraBalls = 200;
        MainCanvas.saveGame();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("flicontinue")));
        // Layout: an int 108, 108 head bytes, then the first player's UTF name and int score.
        assertEquals(108, in.readInt());
        byte[] head = new byte[108];
        in.readFully(head);
        assertEquals(2, head[0]);
        assertEquals(0, head[1]);
        assertEquals(1, head[2]);
        assertEquals((byte) 200, head[3]);
        assertEquals("Player 1", in.readUTF());
        assertEquals(1234, in.readInt());
        // Counts above 127 read back whole
        MainCanvas.extraBalls = 0;
        MainCanvas.loadGame();
        // The negative byte reads back as 200, not -56.
        assertEquals(200, MainCanvas.extraBalls);
        // A short record is ignored: Continue stays as it was
        MainCanvas.writeRecord("flicontinue", new byte[] {0, 0, 0, 108, 2, 1});
        MainCanvas.dataShorts[321] = 2;
        MainCanvas.loadGame();
        assertEquals(2, MainCanvas.dataShorts[321]);
        // No record hides Continue
        MainCanvas.deleteSave();
        MainCanvas.dataShorts[321] = 0;
        // With no record, loadGame moves the value from 0 to 2.
        MainCanvas.loadGame();
        assertEquals(2, MainCanvas.dataShorts[321]);
    }
}
