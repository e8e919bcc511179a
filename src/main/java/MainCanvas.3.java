import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static int[] crcTable;
    /**
     * PNG chunk type tags, four ASCII bytes each.
     */
    public static final byte[] paletteChunk = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static short[][] shortGrid;
    public static byte[] buffer = new byte[4096];
    public static byte[] buffer3 = new byte[13986];
    public static int elapsedTicks;
    public static int[] imageFlags = new int[75];
    public static int counter2 = 0;
    /**
     * Player events are ignored.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Sound[] sounds;
    public static boolean paused = false;
    /**
     * Proportional bold face; 8 and 16 are the small and large sizes.
     */
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static int lastFontKey = -1;
    public static int clipWidth = 176;
    public static int blinkStartTime;
    public static int elapsedMillis;
    public static int[] frameTimes = new int[4];
    public static byte[] buffer2;
    public static short[] stateFlags;
    public static boolean initialized;
    public static boolean flagC;
    public static String[] labels2 = new String[119];
    public static boolean gameOver;
    public static DataOutputStream outStream;
    public static DataInputStream fileStream;
    public static boolean dirty;
    public static boolean dirtyFlag;
    public static boolean confirmed;
    public static boolean busy2;
    public static int frameCounter;
    public static int[] keyStates = new int[5];
    public static int[] itemIndices = new int[8];
    public static int lastKeyCode;
    public static String infoText;
    public static int timer;
    public static String[] hintStrings;
    public static int difficulty;
    public static String[] cellNames;
    public static int enemyState;
    public static String dateBuffer;
    public static boolean introDone;
    public static boolean isTimerDone;
    public static boolean isLockedOpen;
    public static boolean bonusTaken;
    public static int countdown;
    public static int countdownTicks;
    public static boolean levelLoaded;
    public static int lastRoundSlot;
    public static int bonusTimeout;
    public static int menuIndex;
    public static int lastCheckTime;
    public static int endX;
    public static int cursorStep;
    public static int activeBody;
    public static boolean alive;
    public static int gridCols2;
    public static int gridRows;
    public static int cursorX;
    public static boolean ballReleased;
    public static int animTime;
    public static int dropX;
    public static boolean ballLost;
    public static int direction;
    public static int activeHole;
    public static int hintStartTime;
    public static int hintInterval;
    public static int[] frameOffsets;
    public static int[] holePositions;
    public static int nextSpawnTime;
    public static int fadeLevel;
    public static boolean busy;
    public static int alarmStart;
    public static boolean flashActive;
    public static int flashTimer;
    public static int[] flashColors;
    public static int angle2;
    public static boolean firstRound;
    public static int lapIndex;
    public static int bonusPoints;
    public static int bonus;
    public static short[] entityTypes;
    public static boolean[] unlockFlags;
    public static int[] angleTable;
    public static byte[] dataBytesA;
    public static short[] dataShorts2;
    public static boolean bossActive;
    public static int activeEntities;
    public static int[] ballPositions;
    public static int bossPartTimer;
    public static int bossPartIndex;
    public static int gameState;
    public static int[] bossPartCounts;
    public static int attempts;
    public static int bossPartGroup;
    public static int delayTimer;
    public static int currentTime2;

    public static final void handleTargetHit() {
        // Hits count only outside boss mode and within 3000 of lastCheckTime. The stamp is cleared
        // at once, so it must be set again before another hit counts.
        if (!bossActive && currentTime2 - lastCheckTime < 3000) {
            lastCheckTime = 0;
            // Entries are tried in the order 39, 42, 38, 41, 37, 40, and each hit lights only the
            // first unlit one.
            for (int i = 0; i < 3; i++) {
                if (dataBytesA[39 - i] == 0) {
                    removeAndMarkSleep(39 - i);
                    // The two ranges 37 to 39 and 40 to 42 hold six entries; with four lit, 2 is
                    // shown.
                    int left = 6 - (countOnes(37, 3) + countOnes(40, 3));
                    measureText(replacePlaceholder(labels2[95], "" + left, 1));
                    // Lighting 39 also lights the first unlit entry of 79, 78, 77.
                    if (i == 0) {
                        for (int j = 0; j < 3; j++) {
                            if (dataBytesA[79 - j] == 0) {
                                enqueueUnflagged(79 - j, 8, 4194303);
                                break;
                            }
                        }
                    }
                    playSoundEffect(19, 160, 1);
                    return;
                }
                if (dataBytesA[42 - i] == 0) {
                    removeAndMarkSleep(42 - i);
                    // Completing both ranges ends the mode when there is a single ball; with more
                    // balls only levelLoaded is set.
                    if (allOne(37, 3) && allOne(40, 3)) {
                        if (activeEntities == 1) {
                            disableMode();
                            measureText(labels2[96]);
                            playSoundEffect(3 + i, 190, 1);
                        } else {
                            levelLoaded = true;
                        }
                    } else {
                        int left = 6 - (countOnes(37, 3) + countOnes(40, 3));
                        measureText(replacePlaceholder(labels2[95], left + "", 1));
                    }
                    return;
                }
            }
        }
    }

    public static final void resetPlunger() {// Clears launch power and pull distance
        gridCols2 = 0;
        gridRows = 0;
        resetPosition(9);
    }

    public static final void pullPlunger() {
        alive = true;
        if (gameState != 2) {
            gameState = 2;
        }
        unlockFlags[35] = false;
    }

    public static final void releasePlunger() {
        if (alive) {
            int j2 = angleTable[19];
            // Scales dataShorts2[49] minus 7 to sixteen fractional bits over a span of 176; a
            // value of 95 gives (88 << 16) / 176 = 32768. updateTable rebuilds the same value, and
            // the two must agree.
            int k2 = ((dataShorts2[49] - 7) << 8 << 8) / 176;
            // Only entity 0 is launched, and only while it lies right of 59392 and below k2; a
            // release anywhere else still clears the pull state below.
            if (ballPositions[0] > 59392 && ballPositions[1] > k2) {
                // Maps j2 so that 8400 gives 9500, then adds a floor of 500; j2 = 4200 gives 4750
                // + 500 = 5250. The result is stored negated in slot 3 of entity 0.
                gridCols2 = (j2 * 9500) / 8400;
                gridCols2 += 500;
                ballPositions[3] = -gridCols2;
                ballReleased = false;
            }
            // cursorX counts releases; the message, bossPartGroup and launch sound come only on
            // the first.
            if (cursorX == 0) {
                if (attempts == 3) {
                    measureText(labels2[79]);
                } else {
                    measureText(new StringBuffer().append(lapIndex).toString());
                }
            }
            if (cursorX == 0) {
                bossPartGroup();
                playSoundEffect(1, 160, 1);
            }
            cursorX++;
            alive = false;
            fadeLevel = 0;
            unlockFlags[35] = false;
        }
    }

    public static final void showTimeLeft(int i) {
        if (canShowMessage()) {
            // Only whole thousands are shown, so 2500 shows 2.
            showMessage(replacePlaceholder(labels2[78], (i / 1000) + "", 1), 1000, -1);
        }
    }

    /**
     * The argument is not used.
     */
    public static final int getBallIndicator(int i) {
        if (ballLost)
            return -1;
        return 54;
    }

    public static final void updateTable(int steps) {
        // In state 1500 the lights cycle through six patterns, one every 2.5 seconds
        if (gameState == 1500) {
            animTime += steps;
            // A phase is skipped while its first entry has bit 2 set.
            if ((animTime / 2500) % 6 == 0) {
                if ((dataBytesA[67] & 2) != 2) {
                    drawGrid(67, 4, 20, 23, 1, 2500, false);
                    drawGrid(82, 4, 20, 23, 1, 2500, false);
                }
            } else if ((animTime / 2500) % 6 == 1) {
                if ((dataBytesA[21] & 2) != 2) {
                    drawGrid(89, 5, 9, 12, 1, 2500, false);
                    drawGrid(21, 5, 9, 12, 1, 2500, false);
                }
            } else if ((animTime / 2500) % 6 == 2) {
                if ((dataBytesA[31] & 2) != 2) {
                    drawGrid(31, 3, 0, 0, 0, 2500, false);
                    drawGrid(57, 3, 1, 1, 0, 2500, false);
                    drawGrid(43, 6, 2, 2, 0, 2500, false);
                    drawGrid(60, 3, 3, 3, 0, 2500, false);
                    drawGrid(34, 3, 4, 4, 0, 2500, false);
                }
            } else if ((animTime / 2500) % 6 == 3) {
                if ((dataBytesA[37] & 2) != 2) {
                    drawGrid(37, 3, 9, 11, 1, 2500, false);
                    drawGrid(40, 3, 9, 11, 1, 2500, false);
                    drawGrid(77, 3, 9, 11, 1, 2500, false);
                }
            } else if ((animTime / 2500) % 6 == 4) {
                if ((dataBytesA[26] & 2) != 2) {
                    drawGrid(26, 5, 5, 5, 0, 2500, false);
                }
            } else if ((animTime / 2500) % 6 == 5) {
                if ((dataBytesA[54] & 2) != 2) {
                    drawGrid(54, 3, 18, 18, 0, 2500, false);
                    drawGrid(49, 5, 19, 19, 0, 2500, false);
                }
            }
        } else {
            // Setting -1 outside state 1500 makes the next entry into that state start again at
            // phase 0.
            animTime = -1;
            for (int i = 0; i < activeEntities; i++) {
                // Each entity takes six ints, x and y first; one outside -10000 to 75536 in x or
                // -10000 to 135114 in y counts as escaped.
                if (ballPositions[(i) * 6] < -10000 || ballPositions[(i) * 6] > 68336 + 7200 || ballPositions[(i) * 6 + 1] < -10000 || ballPositions[(i) * 6 + 1] > 128314 + 6800) {
                    // A lone escaped ball goes back to the start spot 62720, 110080 with slots 2
                    // to 4 cleared; with several balls the escaped one goes to resetEntity
                    // instead.
                    if (activeEntities == 1) {
                        ballPositions[(i) * 6] = 62720;
                        ballPositions[(i) * 6 + 1] = 110080;
                        ballPositions[(i) * 6 + 2] = 0;
                        ballPositions[(i) * 6 + 3] = 0;
                        ballPositions[(i) * 6 + 4] = 0;
                        alive = false;
                    } else {
                        resetEntity(i, 4, 4);
                    }
                }
            }
            if (flashActive) {
                // All three offsets 16 to 18 are reset, but only those with an active entity
                // follow it, measured from that entity's pair in holePositions.
                for (int j = 0; j < 3; j++) {
                    resetOffset(16 + j);
                    if (j < activeEntities) {
                        shiftOffset(16 + j, ballPositions[(j) * 6] - holePositions[(j) * 2], ballPositions[j * 6 + 1] - holePositions[j * 2 + 1]);
                        entityTypes[16 + j] = (short) ballPositions[j * 6 + 4];
                    }
                }
            }
            if (countdown > 0) {
                // The check comes before the decrement, so the last remaining time is shown once
                // before expiry. Expiry clears ranges 77, 37 and 40 and stops sound 2.
                if (countdownTicks < 0) {
                    countdownTicks = 0;
                    countdown = 0;
                    setFlagRange(77, 3);
                    setFlagRange(37, 3);
                    setFlagRange(40, 3);
                    stopSound(2);
                    measureText(replacePlaceholder(labels2[99], bonus + "", 1));
                } else {
                    showTimeLeft(countdownTicks);
                }
                countdownTicks -= steps;
            }
            // While hole 0 is active and the interval is above 350, the interval goes back to
            // 50000 and the timer restarts on every update, so under those conditions the hole
            // cannot advance from 0.
            if (hintInterval > 350 && activeHole == 0) {
                hintInterval = 50000;
                hintStartTime = currentTime2;
            }
            int k = currentTime2 - hintStartTime;
            if (k > hintInterval) {
                // The addition binds before the mask, so the hole index wraps within 0 to 3 in
                // either direction; 3 + 1 gives 0 and 0 + (-1) gives 3.
                activeHole = activeHole + direction & 3;
                // Keeping the remainder of the overrun holds the step phase steady instead of
                // restarting it from the late update.
                hintStartTime = currentTime2 - k % hintInterval;
                // Each step stretches the interval by 300/256, so 50000 becomes 58593.
                hintInterval = hintInterval * 300 >> 8;
            }
            int l = 155;
            for (int i = 0; i < 4; i++) {
                if (activeHole == i) {
                    removeAndMarkSleep(l);
                    removeAndMarkSleep(l + 1);
                } else {
                    removeFromQueue(l);
                    removeFromQueue(l + 1);
                }
                l += 2;
            }
            // Ten seconds after alarmStart the sweep stops and its entries are cleared, unless all
            // five of 49 to 53 are already nonzero.
            if (currentTime2 - alarmStart >= 10000 && !allNonZero(49, 5)) {
                busy = false;
                for (int i = 0; i < 5; i++) {
                    removeFromQueue(49 + i);
                }
            }
            if (busy) {
                // The time since alarmStart, modulo 1200, is split into eight steps of 150,
                // numbered 0 to 7.
                flashTimer = (currentTime2 - alarmStart) % 1200 / 150;
                // Folding around 4 turns steps 0 to 7 into 4, 3, 2, 1, 0, 1, 2, 3, so the one lit
                // entry sweeps back and forth over entries 49 to 53.
                flashTimer = abs(flashTimer - 4);
                for (int i = 0; i < 5; i++) {
                    if (flashTimer == i) {
                        removeAndMarkSleep(49 + i);
                    } else {
                        removeFromQueue(49 + i);
                    }
                }
            }
            // A bonusTimeout of -1 means nothing is pending; after 5000 the three entries of the
            // chosen round slot are cleared.
            if ((currentTime2 - bonusTimeout) > 5000 && bonusTimeout != -1) {
                removeFromQueue(71 + lastRoundSlot);
                removeFromQueue(86 + lastRoundSlot);
                removeFromQueue(74 + lastRoundSlot);
                bonusTimeout = -1;
            }
            // A nextSpawnTime of -1 means no respawn is due.
            if (nextSpawnTime != -1 && currentTime2 > nextSpawnTime) {
                ballPositions[2] = 0;
                ballPositions[3] = 0;
                ballPositions[0] = 62720;
                ballPositions[1] = 110080;
                nextSpawnTime = -1;
            }
            if (alive) {
                // The pull grows by 8 per step and stops at 8400, which it reaches after 1050
                // steps from zero.
                gridRows += (steps << 3);
                if (gridRows > 8400)
                    gridRows = 8400;
                resetPosition(9);
                shiftPosition(9, 0, gridRows);
            } else {
                resetPlunger();
            }
            int j2 = angleTable[19];
            int k2 = ((dataShorts2[49] - 7) << 8 << 8) / 176;
            // Entity 0 is caught when fadeLevel is 0, it lies in the launch region past k2 + j2
            // and slot 3 is not negative. From then on its y is pinned there each update until
            // releasePlunger sets fadeLevel back to 0.
            if (fadeLevel == 0 && (ballPositions[0] > 59392 && ballPositions[1] > k2 + j2) && ballPositions[3] >= 0) {
                fadeLevel = 1;
                ballPositions[2] = 0;
                ballPositions[3] = 0;
            }
            if (fadeLevel == 1) {
                ballPositions[1] = k2 + j2;
                ballPositions[2] = 0;
                ballPositions[3] = 0;
            }
        }
    }

    /**
     * Resets the same lights and modes as the fresh branch of loadState, then also clears 54 and
     * 49 and stops the sweep.
     */
    public static final void resetModes() {
        introDone = false;
        isTimerDone = false;
        isLockedOpen = false;
        markVisited(2, 2);
        clearBlockedFlag(2, 1);
        markVisited(3, 2);
        clearBlockedFlag(3, 1);
        unlockFlags[1] = false;
        removeFromQueue(26);
        removeFromQueue(30);
        removeFromQueue(29);
        removeFromQueue(27);
        removeFromQueue(28);
        removeFromQueue(15);
        removeAndMarkSleep(14);
        removeFromQueue(13);
        removeAndMarkSleep(12);
        removeFromQueue(16);
        setFlagRange(54, 3);
        setFlagRange(49, 5);
        busy = false;
        alarmStart = 0;
        enableMode();
        playSoundEffect(29, 128, 1);
    }

    public static final void playIntroSound() {
        bossPartGroup();
        playSoundEffect(0, 200, 100);
    }

    public static final void playFlipperSound(boolean left) {
        // The flipper sound is muted only while entry 80 is 1 and a countdown runs.
        if (dataBytesA[80] != 1 || countdown == 0) {
            if (left) {
                playSoundEffect(24, 128, 1);
            } else {
                playSoundEffect(25, 128, 1);
            }
        }
    }

    public static final void initTable() {
        animTime = -1;
        alive = false;
        fadeLevel = 1;
        resetPlunger();
        direction = 0;
        nextSpawnTime = -1;
        ballLost = false;
        flashActive = false;
        ballReleased = false;
        cursorX = 0;
        busy = false;
        startTransition(4);
        loadSoundGroup(1);
        startTransition(2);
        // Three x, y pairs, each scaled by 256; updateTable reads pair j for entity j.
        holePositions = new int[6];
        holePositions[0] = 45 << 8;
        holePositions[1] = 36 << 8;
        holePositions[2] = 68 << 8;
        holePositions[3] = 26 << 8;
        holePositions[4] = 92 << 8;
        holePositions[5] = 15 << 8;
    }

    public static final void loadResources() {
        dropX = -1;
        stopSoundGroupIfReady(1);
        flashColors = null;
        loadSprite(7);
        loadSprite(6);
        loadSprite(5);
        loadSprite(4);
        loadSprite(3);
        loadSprite(2);
        loadSprite(1);
        loadSprite(0);
        // Forty ints, read in pairs by the launch in onKeyPressed. They must be loaded before that
        // path runs, and unloadResources nulls them.
        frameOffsets = loadIntChunk(2, 0, 40, (int[]) null);
        loadSoundGroup(0);
        playIntroSound();
    }

    public static final void unloadResources() {
        stopSoundGroupIfReady(0);
        frameOffsets = null;
    }

    // Rotates the entries of a range by one step, unless one of them is lit (bit 2)
    public static final void rotateLights(int i, int j, int k) {
        int l = 0;
        for (int i1 = i; i1 < i + j; i1++) {
            if ((dataBytesA[i1] & 2) == 2)
                l++;
        }
        if (l > 0)
            return;
        // With k = 1 entries move up and the last wraps to the front, so [a, b, c] becomes [c, a,
        // b]. k = -1 does the reverse, and any other k leaves the range as it is.
        if (k == 1) {
            byte byte1 = dataBytesA[(i + j) - 1];
            for (int j1 = (i + j) - 1; j1 > i; j1--)
                dataBytesA[j1] = dataBytesA[j1 - 1];

            dataBytesA[i] = byte1;
        } else if (k == -1) {
            byte byte2 = dataBytesA[i];
            for (int l1 = i; l1 < (i + j) - 1; l1++)
                dataBytesA[l1] = dataBytesA[l1 + 1];

            dataBytesA[i + j - 1] = byte2;
        }
    }

    /**
     * In state 4 any key press first counts as a plunger release.
     */
    public static final void onKeyPressed(int i) {
        if (gameState == 4) {
            gameState = 2;
            releasePlunger();
        }
        // A key 99, 101 or 103 pressed while busy launches entity activeBody with the frameOffsets
        // pair of the entry lit at that moment. This runs before the rotation below, so the same
        // key also rotates the lights.
        if ((containsShort(i, 99) || containsShort(i, 101) || containsShort(i, 103)) && busy) {
            busy = false;
            initEntity(activeBody, 106 << 6, 882 << 6, 1500, 500, 1, false);
            ballPositions[activeBody * 6 + 2] = frameOffsets[flashTimer * 2];
            ballPositions[activeBody * 6 + 3] = frameOffsets[flashTimer * 2 + 1];
            enqueue(49 + flashTimer, 6, 500, false);
            for (int i1 = 0; i1 < 3; i1++)
                enqueue(54 + i1, 6, 500, false);

        }
        if (containsShort(i, 99)) {
            rotateLights(71, 3, -1);
            rotateLights(86, 3, -1);
            rotateLights(26, 4, -1);
        } else if (containsShort(i, 101)) {
            rotateLights(71, 3, 1);
            rotateLights(86, 3, 1);
            rotateLights(26, 4, 1);
        }
        if (containsShort(i, 103))
            pullPlunger();
        // A lane is picked only while ballReleased is set; outside boss mode the sound plays
        // either way.
        if (containsShort(i, 131095)) {
            if (ballReleased) {
                pickLane(0);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (containsShort(i, 131097)) {
            if (ballReleased) {
                pickLane(1);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (containsShort(i, 131099)) {
            if (ballReleased) {
                pickLane(2);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (containsShort(i, 131101)) {
            if (ballReleased) {
                pickLane(3);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
    }

    public static final void onKeyReleased(int i) {
        if (containsShort(i, 103))
            releasePlunger();
    }

    public static final void resetRound() {
        ballLost = false;
        bossPartCounts[0] = 1;
        cursorX = 0;
        // Every active ball is reset before activeEntities drops to 1, so extra balls do not keep
        // old positions.
        for (int i = 0; i < activeEntities; i++) {
            ballPositions[i * 6] = 62720;
            ballPositions[i * 6 + 1] = 110080;
            ballPositions[i * 6 + 2] = 0;
            ballPositions[i * 6 + 3] = 0;
            ballPositions[i * 6 + 4] = 0;
        }
        lastCheckTime = 0;
        activeEntities = 1;
        firstRound = true;
        alive = false;
        fadeLevel = 1;
        bossActive = false;
        for (int i = 0; i < 5; i++) {
            removeFromQueue(21 + i);
        }

        for (int i = 0; i < 3; i++) {
            removeFromQueue(57 + i);
            removeFromQueue(31 + i);
        }

        setFlagRange(71, 3);
        setFlagRange(74, 3);
        setFlagRange(86, 3);
        // Drops the low 8 bits, then picks slot 0, 1 or 2 when nextRandom is not negative.
        int slot = (nextRandom() >> 8) % 3;
        enqueueUnflagged(71 + slot, 18, 4194303);
        enqueueUnflagged(86 + slot, 18, 4194303);
        enqueueUnflagged(74 + slot, 19, 4194303);
        lastRoundSlot = slot;
        bonusTimeout = -1;
        endX = 0;
        cursorStep = 0;
        hintInterval = 50000;
        hintStartTime = currentTime2;
        countdownTicks = 0;
        countdown = 0;
    }

    public static final void saveState() {
        try {
            // Once all three groups are complete, entries 31 to 33 are lit again before their
            // count is written.
            if (allNonZero(31, 3) && allNonZero(34, 3) && allNonZero(43, 6)) {
                removeAndMarkSleep(31);
                removeAndMarkSleep(31 + 1);
                removeAndMarkSleep(31 + 2);
            }
            // The record is 13 bytes in this order: five counts, the raw bytes of 54 to 56, four
            // flags, then bossPartCounts[0]. loadState reads them back in the same order.
            writeCount(31, 3);
            writeCount(34, 3);
            writeCount(37, 3);
            writeCount(40, 3);
            writeCount(43, 6);
            writeBytes(54, 3);
            writeFlag(introDone);
            writeFlag(isTimerDone);
            writeFlag(isLockedOpen);
            writeFlag(bonusTaken);
            byte byte0 = (byte) bossPartCounts[0];
            outStream.writeByte(byte0);
        } catch (Exception exception) {
        }
    }

    /**
     * A true flag starts fresh; a false flag restores from fileStream in the order saveState
     * wrote.
     */
    public static final void loadState(boolean flag) {
        try {
            resetLevel();
            selectTarget(0);
            resetRound();
            if (flag) {
                lapIndex = 0;
                bonus = 500000;
                bonusPoints = 0;
                clearProgress();
                bonusTaken = false;
                introDone = false;
                isTimerDone = false;
                isLockedOpen = false;
                markVisited(2, 2);
                clearBlockedFlag(2, 1);
                markVisited(3, 2);
                clearBlockedFlag(3, 1);
                unlockFlags[1] = false;
                removeFromQueue(26);
                removeFromQueue(30);
                removeFromQueue(29);
                removeFromQueue(27);
                removeFromQueue(28);
                removeFromQueue(15);
                removeAndMarkSleep(14);
                removeFromQueue(13);
                removeAndMarkSleep(12);
                removeFromQueue(16);
                enableMode();
                levelLoaded = false;
            } else {
                readBitFlags(31, 3);
                readBitFlags(34, 3);
                readBitFlags(37, 3);
                readBitFlags(40, 3);
                readBitFlags(43, 6);
                readBytes(54, 3);
                introDone = readFlag();
                isTimerDone = readFlag();
                isLockedOpen = readFlag();
                bonusTaken = readFlag();
                // The helper reads swallow their own failures, but a failure here leaves the try
                // and skips all the table setup after it.
                byte byte0 = fileStream.readByte();
                bossPartCounts[0] = byte0;
            }
            if (dataBytesA[39] == 1) {
                enqueueUnflagged(79, 8, 4194303);
            }
            if (allNonZero(54, 3)) {
                for (int i = 0; i < 5; i++) {
                    enqueueUnflagged(49 + i, 5, 4194303);
                }
            } else {
                setFlagRange(49, 5);
            }
            if (allNonZero(31, 3) && allNonZero(34, 3) && allNonZero(43, 6)) {
                clearBlockedFlag(29, 3);
                removeFromQueue(164);
                removeAndMarkSleep(163);
                enqueueUnflagged(80, 6, 4194303);
                enqueueUnflagged(81, 7, 4194303);
                for (int i = 0; i < 3; i++) {
                    enqueueUnflagged(31 + i, 9 + i, 4194303);
                }
            }
            setFlagRange(89, 5);
            setFlagRange(57, 8);
            for (int i = 0; i < 4; i++) {
                unlockFlags[19 + i] = true;
                removeAndMarkSleep(17 + i);
                removeFromQueue(67 + i);
                removeFromQueue(82 + i);
            }

            for (int i = 0; i < 3; i++) {
                // Entries of 77 to 79 holding 2 are lit again.
                if (dataBytesA[79 - i] == 2) {
                    enqueueUnflagged(79 - i, 8, 4194303);
                }
            }
            if (introDone) {
                clearBlockedFlag(2, 2);
                markVisited(2, 1);
                removeAndMarkSleep(13);
                removeFromQueue(12);
            } else {
                markVisited(2, 2);
                clearBlockedFlag(2, 1);
                removeFromQueue(13);
                removeAndMarkSleep(12);
            }
            if (isTimerDone) {
                clearBlockedFlag(3, 2);
                markVisited(3, 1);
                removeAndMarkSleep(15);
                removeFromQueue(14);
            } else {
                markVisited(3, 2);
                clearBlockedFlag(3, 1);
                removeFromQueue(15);
                removeAndMarkSleep(14);
            }
            if (isLockedOpen) {
                unlockFlags[1] = true;
                removeAndMarkSleep(16);
            } else {
                unlockFlags[1] = false;
                removeFromQueue(16);
            }
            unlockFlags[16] = false;
            unlockFlags[17] = false;
            unlockFlags[18] = false;
            clearBlockedFlag(8, 1);
            markVisited(8, 6);
        } catch (Exception exception) {

        }
    }

    public static final boolean readFlag() {
        boolean flag = false;
        try {
            byte byte0;
            // A failed read gives false.
            if ((byte0 = fileStream.readByte()) == 0)
                flag = false;
            else
                flag = true;
        } catch (Exception exception) {
        }
        return flag;
    }

    public static final void writeFlag(boolean flag) {
        try {
            if (flag)
                outStream.writeByte(1);
            else
                outStream.writeByte(0);
        } catch (Exception exception) {

        }
    }

    // Reads a count and lights that many entries of the range, from its end
    public static final void readBitFlags(int i, int j) {
        try {
            byte byte0 = fileStream.readByte();
            // Only a count is stored, so lit positions come back from the end of the range. A
            // count of 2 over 37 to 39 lights 39 and 38 and clears 37.
            for (int k = (i + j) - 1; k >= i; k--) {
                if (byte0 > 0) {
                    removeAndMarkSleep(k);
                } else {
                    removeFromQueue(k);
                }
                byte0--;
            }

        } catch (Exception exception) {
        }
    }

    public static final void readBytes(int i, int j) {
        try {
            for (int k = i; k < i + j; k++)
                dataBytesA[k] = fileStream.readByte();

        } catch (Exception exception) {
        }
    }

    // Writes how many entries of the range are set to 1
    public static final void writeCount(int i, int j) {
        try {
            byte byte0 = 0;
            for (int k = i; k < i + j; k++) {
                // Only the value 1 counts; other nonzero values are left out.
                if (dataBytesA[k] == 1)
                    byte0++;
            }

            outStream.writeByte(byte0);
        } catch (Exception exception) {
        }
    }

    public static final void writeBytes(int i, int j) {
        try {
            for (int k = i; k < i + j; k++)
                outStream.writeByte(dataBytesA[k]);

        } catch (Exception exception) {
        }
    }

    public static final void showResults() {
        String luff = "\n";
        resetPlunger();
        int bpp;
        if (countFlags(21, 5) != 0) {
            bpp = bonusPoints * (countFlags(21, 5) * 2);
            // The multiplier is twice the number of flags set in 21 to 25, with one line listed
            // per step. bonusPoints 1000 with two flags lists 1000 to 4000 and adds 4000.
            for (int i = 1; i <= countFlags(21, 5) * 2; i++) {
                luff += (replacePlaceholder(labels2[113], (bonusPoints * i) + "", 1)) + '\n';
            }
        } else {
            luff += (replacePlaceholder(labels2[113], bonusPoints + "", 1)) + '\n';
            bpp = bonusPoints;
        }
        // bonusPoints is cleared before the text is built; the total is already held in bpp.
        bonusPoints = 0;
        String shell = luff;
        if ((delayTimer) > 0)
            shell = shell + labels2[90] + '\n';
        // This layout is used only with at most one attempt and no delay left.
        if (attempts <= 1 && delayTimer <= 0) {
            if (bossPartIndex >= bossPartTimer - 1) {
                playSoundEffect(17, 200, 1);
            } else {
                playSoundEffect(16, 200, 1);
            }
            layoutText(labels2[87] + '\n' +
                    hintStrings[bossPartIndex] + '\n' +
                    replacePlaceholder(labels2[89], lapIndex + "",
                            1) + shell +
                    replacePlaceholder(labels2[89], (bpp + lapIndex) + "", 1), 0);
        } else {
            playSoundEffect(16, 200, 1);
            layoutText(labels2[92] + '\n' +
                    hintStrings[bossPartIndex] + '\n' +
                    replacePlaceholder(labels2[88], lapIndex + "",
                            1) + shell + replacePlaceholder(labels2[88], (bpp + lapIndex) + "", 1), 0);
        }
        // The multiplied bonus is added only after the text is laid out.
        addScore(bpp);
    }
}
