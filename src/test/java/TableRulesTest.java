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
        Emulator.toMainMenu();
    }

    @Before
    public void freshTable() {
        MainCanvas.bossPartIndex = 0;
        MainCanvas.bossPartTimer = 2;
        MainCanvas.attempts = 3;
        MainCanvas.delayTimer = 0;
        MainCanvas.currentTime2 = 100000;
        MainCanvas.loadState(true);
        MainCanvas.clearQueue();
        MainCanvas.bossActive = false;
        MainCanvas.windCounter = -1;
    }

    static double x() {
        return MainCanvas.ballPositions[0] * 176 / 65536.0;
    }

    @Test
    public void wallsStopTheBallAndBounceItWithLoss() {
        // An edge is crossed only from its normal side, (-dy, dx)
        assertTrue(MainCanvas.segmentsCross(100, 100, 0, 0, 0, 100, 100, 0));
        assertFalse(MainCanvas.segmentsCross(0, 0, 100, 100, 0, 100, 100, 0));
        assertFalse(MainCanvas.segmentsCross(100, 100, 60, 60, 0, 100, 100, 0));
        // Towards the right-hand wall (x 151.5)
        Emulator.setBall(140, 100, 6000, 0);
        for (int i = 0; i < 5; i++) {
            MainCanvas.moveActor(0, 64);
        }
        assertTrue(x() < 151.5);
        assertTrue(MainCanvas.ballPositions[2] < 0 && MainCanvas.ballPositions[2] > -2000);
        // A sensor reports without stopping the ball: a catapult rollover (0, tag 3) lights 54
        Emulator.setBall(62, 146, 0, 3000);
        MainCanvas.moveActor(0, 64);
        assertTrue(MainCanvas.ballPositions[1] * 176 / 65536 > 152);
        assertTrue(MainCanvas.dataBytesA[54] != 0);
        // A kicker edge (pop bumper 5) sends the ball off faster than it came
        Emulator.setBall(68, 80, 0, 2000);
        for (int i = 0; i < 3; i++) {
            MainCanvas.moveActor(0, 32);
        }
        assertTrue(MainCanvas.ballPositions[3] < -2000);
    }

    @Test
    public void aFlipperZonePushesOnlyTheBallsInsideIt() {
        Emulator.setBall(120, 150, 0, 0);
        assertFalse(MainCanvas.activateZone(0));
        assertEquals(0, MainCanvas.ballPositions[3]);
        // Raised now: a second press does nothing until the zone is refreshed
        assertFalse(MainCanvas.activateZone(0));
        MainCanvas.refreshZone(0);
        Emulator.setBall(60, 280, 0, 0);
        assertTrue(MainCanvas.activateZone(0));
        assertTrue(MainCanvas.ballPositions[3] < -3000);
        assertEquals(1, MainCanvas.zoneStates[0]);
        assertEquals(0, MainCanvas.dataBytesA[6]);
        assertEquals(1, MainCanvas.dataBytesA[7]);
        // Released with a ball still inside, the zone waits; once it is out, it drops
        Emulator.setBall(60, 280, 0, 0);
        MainCanvas.refreshZone(0);
        assertEquals(2, MainCanvas.zoneStates[0]);
        Emulator.setBall(120, 150, 0, 0);
        MainCanvas.refreshZone(0);
        assertEquals(0, MainCanvas.zoneStates[0]);
        assertEquals(1, MainCanvas.dataBytesA[6]);
    }

    @Test
    public void lampPatternsBlinkThenSettle() {
        MainCanvas.queueAnimation(100, 5, 500, true);
        MainCanvas.startAnimation(101, 8, 4194303);
        int lit = 0;
        for (int t = 0; t < 400; t += 50) {
            MainCanvas.updateProjectiles(50);
            lit |= 1 << (MainCanvas.dataBytesA[100] & 1);
            assertTrue((MainCanvas.dataBytesA[100] & 2) == 2);
        }
        assertEquals(3, lit);
        for (int t = 0; t < 400; t += 50) {
            MainCanvas.updateProjectiles(50);
        }
        assertEquals(1, MainCanvas.dataBytesA[100]);
        assertTrue((MainCanvas.dataBytesA[101] & 2) == 2);
        MainCanvas.setObjectOff(101);
        MainCanvas.updateProjectiles(50);
        assertEquals(0, MainCanvas.dataBytesA[101]);
    }

    @Test
    public void hitsScoreByTheRules() {
        // A pop bumper: 100 points, 100 ball bonus, its lamp toggles
        MainCanvas.handleMenuAction(0, 5, 1);
        assertEquals(100, MainCanvas.lapIndex);
        assertEquals(100, MainCanvas.bonusPoints);
        assertTrue(MainCanvas.dataBytesA[106] != 0);
        // Skill shot: the lit lane within 5 s of entering play, 5000 more
        MainCanvas.handleMenuAction(0, 26, 3);
        int before = MainCanvas.lapIndex;
        MainCanvas.handleMenuAction(0, 15, 1 + MainCanvas.expectedIndex);
        assertEquals(before + 5500, MainCanvas.lapIndex);
        // Four drop targets light the lock; three locked balls start multiball
        for (int d = 0; d < 4; d++) {
            MainCanvas.handleMenuAction(0, 19 + d, 1);
            assertFalse(MainCanvas.unlockFlags[19 + d]);
        }
        assertTrue(MainCanvas.allNonZero(67, 4));
        for (int lock = 1; lock <= 3; lock++) {
            MainCanvas.activeEntities = 1;
            assertFalse(MainCanvas.handleMenuAction(0, 23, lock));
        }
        assertEquals(3, MainCanvas.activeEntities);
        assertTrue(MainCanvas.flashActive);
        // Extra ball at 2,000,000, once
        MainCanvas.lapIndex = 1999900;
        MainCanvas.addPoints(200);
        assertEquals(1, MainCanvas.delayTimer);
        MainCanvas.addPoints(200);
        assertEquals(1, MainCanvas.delayTimer);
        // The jackpot pays only while lit
        assertEquals(-1, MainCanvas.submitScores());
        MainCanvas.startAnimation(80, 6, 4194303);
        before = MainCanvas.lapIndex;
        assertTrue(MainCanvas.submitScores() > 0);
        assertEquals(before + 500000, MainCanvas.lapIndex);
        assertEquals(1, MainCanvas.dataBytesA[80]);
    }

    @Test
    public void nudgesWarnThenTiltAndATiltStopsScoring() {
        Emulator.setBall(80, 100, 0, 0);
        MainCanvas.applyWind(0);
        assertTrue(MainCanvas.ballPositions[2] < -700);
        MainCanvas.applyWind(1);
        assertEquals("DANGER", MainCanvas.queueTexts[0].toUpperCase());
        assertFalse(MainCanvas.bossActive);
        MainCanvas.applyWind(1);
        assertTrue(MainCanvas.bossActive);
        MainCanvas.handleMenuAction(0, 5, 1);
        MainCanvas.addPoints(5000);
        assertEquals(0, MainCanvas.lapIndex);
    }

    @Test
    public void aDrainEndsTheBallOnlyWhenNoOtherBallIsLeft() {
        // A drain of the last of several balls ends the ball; of one of them, only removes it
        MainCanvas.activeEntities = 2;
        MainCanvas.handleMenuAction(1, 4, 4);
        assertEquals(1, MainCanvas.activeEntities);
        assertFalse(MainCanvas.extraFlag);
        MainCanvas.handleMenuAction(0, 4, 4);
        assertTrue(MainCanvas.extraFlag);
        MainCanvas.extraFlag = false;
    }
}
