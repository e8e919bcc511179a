import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A whole game through the MIDlet's keys, in order: launch, flippers, nudge and tilt, the end of a
// ball, the turn order and the end of the game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * The methods run in name order, and each goes on with the game the one before left; run
     * alone, b and c fail.
     */
    @Test
    public void a_theBallLaunchesTheFlippersHitAndNudgesTilt() throws Exception {
        Emulator.newGame(2);
        assertEquals(2, MainCanvas.playerCount);
        // The ball waits on the plunger; 5 pulls it, releasing it launches the ball up the lane
        assertTrue(MainCanvas.balls[0] * 176 / 65536 > 160);
        Emulator.hold('5', 1200);
        Emulator.waitFor(() -> MainCanvas.ballInPlay, 3000);
        assertTrue(Emulator.ballY() < 60);

        // The left flipper (1) sends a ball lying on it up the table
        Emulator.placeBall(60, 279, 0, 0);
        Emulator.hold('1', 200);
        Emulator.waitFor(() -> Emulator.ballY() < 200, 2000);
        // and the right one (3)
        Emulator.placeBall(101, 279, 0, 0);
        Emulator.hold('3', 200);
        Emulator.waitFor(() -> Emulator.ballY() < 200, 2000);

        // A nudge shakes the table; three quick ones tilt it: no flippers until the next ball
        Emulator.placeBall(80, 100, 0, 0);
        Emulator.press(Emulator.LEFT);
        assertTrue(MainCanvas.nudgeShake > 0);
        // Sent straight, without settling, so the three nudges come faster than press allows.
        Emulator.display().keyPressed(Emulator.RIGHT);
        Emulator.display().keyPressed(Emulator.RIGHT);
        Emulator.display().keyPressed(Emulator.RIGHT);
        Emulator.waitFor(() -> MainCanvas.tilted, 2000);
        Emulator.settle();
        Emulator.placeBall(60, 279, 0, 0);
        Emulator.hold('1', 200);
        assertEquals(0, MainCanvas.lampStates[7]);
        assertTrue(Emulator.ballY() > 250);
    }

    @Test
    public void b_theEndOfABallAddsTheBonusAndPassesTheTurn() throws Exception {
        // The ball drains: the bonus tally adds to the score, then the second player's first ball,
        // untilted
        MainCanvas.score = 1000;
        MainCanvas.ballBonus = 500;
        // With no ones counted the multiplier is 1, giving 500; with 3 it is 6, giving 3000.
        int bonus = 500 * Math.max(1, 2 * MainCanvas.countOnes(21, 5));
        // Below the table with a downward speed, so the ball drains.
        Emulator.placeBall(30, 320, 0, 2000);
        Emulator.waitFor(() -> MainCanvas.gameState == 3, 3000);
        Emulator.waitFor(() -> MainCanvas.gameState == 1 && MainCanvas.currentPlayer == 1 && !MainCanvas.tilted, 15000);
        assertEquals(1000 + bonus, MainCanvas.playerScores[0]);
        assertEquals(1, MainCanvas.currentPlayer);
        // The second player starts with a full three balls.
        assertEquals(3, MainCanvas.ballsLeft);
        assertFalse(MainCanvas.tilted);

        // An extra ball gives the same player another
        Emulator.press(Emulator.FIRE);
        MainCanvas.extraBalls = 1;
        Emulator.placeBall(30, 320, 0, 2000);
        Emulator.waitFor(() -> MainCanvas.gameState == 1 && MainCanvas.extraBalls == 0, 15000);
        assertEquals(1, MainCanvas.currentPlayer);
        assertEquals(0, MainCanvas.extraBalls);
    }

    @Test
    public void c_theLastBallEndsTheGameWithTheRankingAndHighScores() throws Exception {
        // The last ball of the last player ends the game: ranking, then high scores, then the menu
        MainCanvas.score = 4321000;
        MainCanvas.ballsLeft = 1;
        Emulator.press(Emulator.FIRE);
        Emulator.placeBall(30, 320, 0, 2000);
        Emulator.waitFor(() -> MainCanvas.gameState == 5, 15000);
        assertTrue(MainCanvas.pendingMessage.indexOf("1. Player 2\u00154321000") >= 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, MainCanvas.gameState);
        // 4,321,000 falls between the defaults 4,500,000 and 4,000,000, so it takes row 2.
        assertEquals("Player 2", MainCanvas.highScoreNames[2]);
        assertEquals(4321000, MainCanvas.highScoreValues[2]);
        // A game played to its end leaves no saved game behind.
        assertNull(MainCanvas.readRecord("flicontinue"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> !MainCanvas.inGame && MainCanvas.currentMenu == 8, 5000);
        // This is the value loadGame leaves when no saved game exists; see PauseContinueTest.
        assertEquals(2, MainCanvas.dataShorts[321]);
    }
}
