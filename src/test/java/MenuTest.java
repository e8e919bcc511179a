/*
 * Drives the main menu and its submenus with emulated keys and checks MainCanvas fields after each
 * press. Each test starts at the main menu with no saved game, and covers the options, help and
 * about pages, the high-score table with its reset, or the new-game player count. The last test
 * leaves the game it starts, so the shared MIDlet is back at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void mainMenu() throws Exception {
        Emulator.toMainMenu();
        MainCanvas.deleteSave();
        // Opening row 2 and backing out enters the main menu again after the save is deleted; the
        // first test below expects that menu to list 6 rows with item 0 first.
        Emulator.select(2);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void mainMenuMovesSelectsGoesBackAndHidesContinueWithoutASave() throws Exception {
        assertEquals(6, MainCanvas.menuCount);
        assertEquals(0, MainCanvas.menuItems[0]);
        // Up from row 0 wraps to the last of the 6 rows; the two Downs then go 5, 0, 1.
        Emulator.press(Emulator.UP);
        assertEquals(5, MainCanvas.selectedIndex);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, MainCanvas.selectedIndex);
        Emulator.select(2);
        assertEquals(0, MainCanvas.currentMenu);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(8, MainCanvas.currentMenu);
    }

    @Test
    public void optionsAreSavedAndSetAgainAfterARestart() throws Exception {
        Emulator.select(2);
        int sound = MainCanvas.options[0];
        // Fire flips option 0 between 0 and 1 and writes it straight into the ropt record.
        Emulator.press(Emulator.FIRE);
        assertEquals(1 - sound, MainCanvas.options[0]);
        assertEquals(1 - sound, MainCanvas.readRecord("ropt")[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(32, MainCanvas.options[1]);
        assertEquals(32, MainCanvas.readRecord("ropt")[1]);
        // A restart reads the record again and keeps the volume for the start-up question's answer
        MainCanvas.loadOptions();
        assertEquals(1 - sound, MainCanvas.options[0]);
        assertEquals(32, MainCanvas.savedVolume);
    }

    @Test
    public void helpAndAboutAreTextPagesThatScroll() throws Exception {
        Emulator.select(3);
        assertEquals(1, MainCanvas.menuType);
        assertTrue(MainCanvas.textMaxScroll > 0);
        // Up at the top stays at 0, and Down past the end stops at textMaxScroll, hence the two
        // extra presses.
        Emulator.press(Emulator.UP);
        assertEquals(0, MainCanvas.subScrollTop);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, MainCanvas.subScrollTop);
        Emulator.press(Emulator.UP);
        assertEquals(1, MainCanvas.subScrollTop);
        for (int i = 0; i < MainCanvas.textMaxScroll + 2; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(MainCanvas.textMaxScroll, MainCanvas.subScrollTop);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.select(4);
        assertEquals(6, MainCanvas.currentMenu);
        assertTrue(MainCanvas.pageLineCount > 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(8, MainCanvas.currentMenu);
    }

    @Test
    public void highScoresShowTheTableAndResetIt() throws Exception {
        MainCanvas.insertScore(0, "Zed", 4200000, 0, 0, null);
        Emulator.select(1);
        assertEquals(2, MainCanvas.menuType);
        assertEquals(10, MainCanvas.pageLineCount);
        // Zed sits at index 2, shown one-based as row 3, with a separator character before the
        // score.
        assertTrue(MainCanvas.messageText.indexOf("3 Zed\u00154200000") >= 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        // Options, Reset high scores, which asks first
        Emulator.select(2);
        Emulator.select(2);
        assertTrue(MainCanvas.confirmPending);
        // Fire answers yes; the reset puts the default name Ace back in row 2 and stores it, as
        // the reload shows.
        Emulator.press(Emulator.FIRE);
        assertFalse(MainCanvas.confirmPending);
        assertEquals("Ace", MainCanvas.highScoreNames[2]);
        MainCanvas.highScoreNames[2] = null;
        MainCanvas.loadScores(0);
        assertEquals("Ace", MainCanvas.highScoreNames[2]);
    }

    @Test
    public void newGameTakesThePlayerCountAndStarts() throws Exception {
        Emulator.select(0);
        assertEquals(4, MainCanvas.currentMenu);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        assertEquals(1, MainCanvas.subSelectedIndex);
        // The digit key starts the game with that many players, whichever row is highlighted.
        Emulator.press('3');
        Emulator.waitFor(() -> MainCanvas.inGame && MainCanvas.gameState == 1500, 5000);
        assertEquals(3, MainCanvas.playerCount);
        assertEquals(3, MainCanvas.ballsLeft);
        // The attract show draws the table but not the waiting ball; drawing a ball would build
        // the lens tables
        Thread.sleep(300);
        // Leave the game for the next test
        MainCanvas.finishGame();
        Emulator.waitFor(() -> !MainCanvas.inGame && MainCanvas.currentMenu == 8, 5000);
        // The lens tables stay unbuilt because no ball was drawn during the attract show.
        assertFalse(MainCanvas.lensReady);
    }
}
