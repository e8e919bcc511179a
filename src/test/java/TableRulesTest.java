import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The physics and rules under a game, run on the real table while the MIDlet waits in its menu
public class TableRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        // One boot serves every test; the MIDlet and its state are static and shared.
        Emulator.toMainMenu();
    }

    /**
     * State is static and carries over, so every field an earlier test may have changed is set
     * again here.
     */
    @Before
    public void freshTable() {
        MainCanvas.currentPlayer = 0;
        MainCanvas.playerCount = 2;
        MainCanvas.ballsLeft = 3;
        MainCanvas.extraBalls = 0;
        MainCanvas.gameClock = 100000;
        MainCanvas.loadState(true);
        MainCanvas.clearQueue();
        MainCanvas.tilted = false;
        MainCanvas.nudgeCounter = -1;
    }

    /**
     * Positions are fixed point: 65536 maps to 176 table units, so balls[0] of 32768 gives 88.
     */
    static double x() {
        return MainCanvas.balls[0] * 176 / 65536.0;
    }

    @Test
    public void wallsStopTheBallAndBounceItWithLoss() {
        // An edge is crossed only from its normal side, (-dy, dx)
        assertTrue(MainCanvas.segmentsCross(100, 100, 0, 0, 0, 100, 100, 0));
        // The same edge crossed from its back side does not count.
        assertFalse(MainCanvas.segmentsCross(0, 0, 100, 100, 0, 100, 100, 0));
        // This segment stops at (60, 60), short of the crossing at (50, 50).
        assertFalse(MainCanvas.segmentsCross(100, 100, 60, 60, 0, 100, 100, 0));
        // Towards the right-hand wall (x 151.5)
        Emulator.setBall(140, 100, 6000, 0);
        for (int i = 0; i < 5; i++) {
            MainCanvas.moveBall(0, 64);
        }
        assertTrue(x() < 151.5);
        // After the bounce vx is reversed and below 2000 in size, down from the 6000 it came in
        // with.
        assertTrue(MainCanvas.balls[2] < 0 && MainCanvas.balls[2] > -2000);
        // A sensor reports without stopping the ball: a catapult rollover (0, tag 3) lights 54
        Emulator.setBall(62, 146, 0, 3000);
        MainCanvas.moveBall(0, 64);
        // The ball went on past the rollover, from y 146 to beyond 152.
        assertTrue(MainCanvas.balls[1] * 176 / 65536 > 152);
        assertTrue(MainCanvas.lampStates[54] != 0);
        // A kicker edge (pop bumper 5) sends the ball off faster than it came
        Emulator.setBall(68, 80, 0, 2000);
        for (int i = 0; i < 3; i++) {
            MainCanvas.moveBall(0, 32);
        }
        // The ball came in at 2000 and must leave reversed and faster.
        assertTrue(MainCanvas.balls[3] < -2000);
    }

    @Test
    public void aFlipperZonePushesOnlyTheBallsInsideIt() {
        Emulator.setBall(120, 150, 0, 0);
        // A ball at (120, 150) is outside zone 0, so nothing is pushed and vy stays 0.
        assertFalse(MainCanvas.activateZone(0));
        assertEquals(0, MainCanvas.balls[3]);
        // Raised now: a second press does nothing until the zone is refreshed
        assertFalse(MainCanvas.activateZone(0));
        MainCanvas.refreshZone(0);
        Emulator.setBall(60, 280, 0, 0);
        // A ball at (60, 280) lies inside zone 0.
        assertTrue(MainCanvas.activateZone(0));
        assertTrue(MainCanvas.balls[3] < -3000);
        assertEquals(1, MainCanvas.zoneStates[0]);
        assertEquals(0, MainCanvas.lampStates[6]);
        assertEquals(1, MainCanvas.lampStates[7]);
        // Released with a ball still inside, the zone waits; once it is out, it drops
        Emulator.setBall(60, 280, 0, 0);
        MainCanvas.refreshZone(0);
        assertEquals(2, MainCanvas.zoneStates[0]);
        Emulator.setBall(120, 150, 0, 0);
        MainCanvas.refreshZone(0);
        assertEquals(0, MainCanvas.zoneStates[0]);
        assertEquals(1, MainCanvas.lampStates[6]);
    }

    @Test
    public void lampPatternsBlinkThenSettle() {
        MainCanvas.animateLamp(100, 5, 500, true);
        MainCanvas.animateLamp(101, 8, 4194303);
        int lit = 0;
        for (int t = 0; t < 400; t += 50) {
            MainCanvas.updateLamps(50);
            // Sets bit 0 or bit 1 of lit by the lamp's low bit, so lit 3 means it was seen both
            // off and on.
            lit |= 1 << (MainCanvas.lampStates[100] & 1);
            assertTrue((MainCanvas.lampStates[100] & 2) == 2);
        }
        assertEquals(3, lit);
        for (int t = 0; t < 400; t += 50) {
            MainCanvas.updateLamps(50);
        }
        // After 800 ms the pattern has ended and the lamp stays on.
        assertEquals(1, MainCanvas.lampStates[100]);
        // The second pattern still runs at 800 ms.
        assertTrue((MainCanvas.lampStates[101] & 2) == 2);
        MainCanvas.setLampOff(101);
        MainCanvas.updateLamps(50);
        assertEquals(0, MainCanvas.lampStates[101]);
    }

    @Test
    public void hitsScoreByTheRules() {
        // A pop bumper: 100 points, 100 ball bonus, its lamp toggles
        MainCanvas.handleHit(0, 5, 1);
        assertEquals(100, MainCanvas.score);
        assertEquals(100, MainCanvas.ballBonus);
        assertTrue(MainCanvas.lampStates[106] != 0);
        // Skill shot: the lit lane within 5 s of entering play, 5000 more
        MainCanvas.handleHit(0, 26, 3);
        int before = MainCanvas.score;
        // The hit on 26 opens the 5 s window first; the 5500 includes the 5000 skill-shot award.
        MainCanvas.handleHit(0, 15, 1 + MainCanvas.skillShotLane);
        assertEquals(before + 5500, MainCanvas.score);
        // Four drop targets light the lock; three locked balls start multiball
        for (int d = 0; d < 4; d++) {
            MainCanvas.handleHit(0, 19 + d, 1);
            assertFalse(MainCanvas.polygonEnabled[19 + d]);
        }
        assertTrue(MainCanvas.allNonZero(67, 4));
        for (int lock = 1; lock <= 3; lock++) {
            // ballCount is set back to 1 before each lock, so only the third lock's multiball
            // raises it to 3.
            MainCanvas.ballCount = 1;
            assertFalse(MainCanvas.handleHit(0, 23, lock));
        }
        assertEquals(3, MainCanvas.ballCount);
        assertTrue(MainCanvas.multiballActive);
        // Extra ball at 2,000,000, once
        MainCanvas.score = 1999900;
        MainCanvas.addPoints(200);
        assertEquals(1, MainCanvas.extraBalls);
        MainCanvas.addPoints(200);
        assertEquals(1, MainCanvas.extraBalls);
        // The jackpot pays only while lit
        assertEquals(-1, MainCanvas.collectJackpot());
        MainCanvas.animateLamp(80, 6, 4194303);
        before = MainCanvas.score;
        assertTrue(MainCanvas.collectJackpot() > 0);
        assertEquals(before + 500000, MainCanvas.score);
        assertEquals(1, MainCanvas.lampStates[80]);
    }

    @Test
    public void nudgesWarnThenTiltAndATiltStopsScoring() {
        Emulator.setBall(80, 100, 0, 0);
        // A nudge moves the ball: vx drops below -700.
        MainCanvas.nudge(0);
        assertTrue(MainCanvas.balls[2] < -700);
        MainCanvas.nudge(1);
        // The second nudge only warns.
        assertEquals("DANGER", MainCanvas.queueTexts[0].toUpperCase());
        assertFalse(MainCanvas.tilted);
        MainCanvas.nudge(1);
        assertTrue(MainCanvas.tilted);
        MainCanvas.handleHit(0, 5, 1);
        MainCanvas.addPoints(5000);
        // Neither the bumper nor addPoints scores while tilted, so the score stays at its reset 0.
        assertEquals(0, MainCanvas.score);
    }

    @Test
    public void aDrainEndsTheBallOnlyWhenNoOtherBallIsLeft() {
        // A drain of the last of several balls ends the ball; of one of them, only removes it
        MainCanvas.ballCount = 2;
        // Draining ball 1 while two are in play only removes it.
        MainCanvas.handleHit(1, 4, 4);
        assertEquals(1, MainCanvas.ballCount);
        assertFalse(MainCanvas.ballOver);
        MainCanvas.handleHit(0, 4, 4);
        assertTrue(MainCanvas.ballOver);
        // ballOver is static; cleared so later tests start in play.
        MainCanvas.ballOver = false;
    }
}
