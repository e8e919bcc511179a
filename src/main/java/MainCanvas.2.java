import com.nokia.mid.sound.Sound;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas
    implements Runnable
{
    /**
     * The PNG chunk type that carries transparency data.
     */
    public static final byte[] trnsChunkType = "tRNS".getBytes();
    public static short[][] shortTables;
    public static int[] intTable = new int[75];
    /**
     * Ignores every player event.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object o) {}
    };
    public static Sound[] sounds;
    /**
     * Font.getFont arguments are face, style and size. Here they are proportional face (64), bold
     * (1) and medium (0); the next line uses large (16), and smallFont uses system face, plain
     * style and small (8).
     */
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int frameCounter = 0;
    public static int screenState;
    public static int frameTimes[] = new int[4];
    public static byte[] byteData;
    public static short[] shortData;
    public static int[] intData;
    public static String labels2[] = new String[119];
    public static boolean paused;
    public static boolean initialized;
    public static DataOutputStream outStream;
    public static boolean dirty;
    public static boolean dirtyFlag;
    public static MainCanvas instance;
    public static int frame;
    public static int keyStates[] = new int[5];
    public static int itemIndices[] = new int[8];
    public static String hintStrings[];
    public static int drawIndex;
    public static String statusText;
    public static boolean introDone;
    public static boolean isTimerDone;
    public static boolean isLockedOpen;
    public static boolean bonusTaken;
    public static int countdown;
    public static int countdownTicks;
    public static boolean levelLoaded;
    public static int expectedIndex;
    public static int sequenceTime;
    public static int menuIndex;
    public static int roundStartTime;
    public static int endX;
    public static int cursorStep;
    public static int keyStep;
    public static int lastScoreTick;
    public static int comboCount;
    public static int activeBody;
    public static boolean switchActivated;
    public static boolean ballLost;
    public static int direction;
    public static int hintStartTime;
    public static int hintInterval;
    public static int startPositions[];
    public static int messageEndTime;
    public static boolean busy;
    public static int alarmStart;
    public static boolean flashActive;
    public static boolean keyLocked;
    public static int scoreBonus;
    public static boolean unlockFlags[];
    public static byte dataBytesA[];
    public static boolean bossActive;
    public static int activeEntities;
    // Six values per entity; index 2 and 3 are velocities, index 4 the state
    public static int ballPositions[];
    public static int level;
    public static int delayTimer;
    public static int currentTime2;
    public static int gameTick;

    public static final boolean handleMenuAction(int entity, int objectId, int event)
    {
        int sound = -1;
        int soundParam = 150;
        int extra = 0;
        boolean result = true;
        switch (objectId) {
            case 0:
                if (!bossActive && event == 3 && dataBytesA[54] == 0) {
                    addPoints(300);
                    enqueue(54, 5, 500, true);
                } else if (!bossActive && event == 4 && dataBytesA[55] == 0) {
                    addPoints(300);
                    enqueue(55, 5, 500, true);
                } else if (!bossActive && event == 1 && dataBytesA[56] == 0) {
                    addPoints(300);
                    enqueue(56, 5, 500, true);
                }
                // Completing 54–56 scores only once, because the test on 49–53 stops the grid and
                // bonus from repeating.
                if (!bossActive && allNonZero(54, 3) && !allNonZero(49, 5)) {
                    drawGrid(49, 5, 5, 5, 0, 0x3fffff, false);
                    addPoints(300);
                    measureText(labels2[61]);
                    sound = 9;
                } else if (!bossActive && (event == 3 && (dataBytesA[54] & 2) == 2 || event == 4 && (dataBytesA[55] & 2) == 2
                        || event == 1 && (dataBytesA[56] & 2) == 2)) {
                    measureText(replacePlaceholder(labels2[60], new StringBuffer().append(3 - countNonZero(54, 3)).toString(), 1));
                    sound = 26;
                }
                // Any other event overrides the sound chosen above, since only the last assignment
                // is played.
                if (!bossActive && event != 3 && event != 4 && event != 1) {
                    addPoints(200);
                    sound = 20;
                }
                break;
            case 1:
                if (isLockedOpen) {
                    isLockedOpen = false;
                    removeFromQueue(16);
                    unlockFlags[1] = false;
                }
                break;
            case 2:
                // Accepts the event only within 2000 ms after object 28's event 2 stamped endX.
                if (event == 3 && introDone && dataBytesA[13] == 1 && currentTime2 - endX < 2000) {
                    introDone = false;
                    clearBlockedFlag(2, 1);
                    markVisited(2, 2);
                    removeFromQueue(26);
                    removeFromQueue(13);
                    removeAndMarkSleep(12);
                }
                break;
            case 3:
                // Same 2000 ms rule, measured from cursorStep, which object 28's event 1 stamps.
                if (event == 3 && isTimerDone && dataBytesA[15] == 1 && currentTime2 - cursorStep < 2000) {
                    isTimerDone = false;
                    clearBlockedFlag(3, 1);
                    markVisited(3, 2);
                    removeFromQueue(29);
                    removeFromQueue(15);
                    removeAndMarkSleep(14);
                }
                break;
            case 4:
                if (event == 4) {
                    // The bonus counts at most once, because bonusTaken blocks repeats and nothing
                    // in this method clears it.
                    if (currentTime2 - menuIndex < 4000 && !bonusTaken && !bossActive) {
                        delayTimer++;
                        bonusTaken = true;
                    }
                    if (activeEntities > 1) {
                        removeEntry(entity);
                        // Removing an entry before activeBody lowers its index by one, so the
                        // decrement keeps activeBody on the same body.
                        if (entity < activeBody) {
                            activeBody--;
                        }
                        // Runs when this removal leaves a single entity, and tears down the
                        // multi-entity state.
                        if (activeEntities == 1) {
                            if (levelLoaded) {
                                disableMode();
                                levelLoaded = false;
                            }
                            measureText(labels2[68]);
                            for (int n = 0; n < 3; n++) {
                                markVisited(23, 1 + n);
                            }
                            for (int n = 0; n < 4; n++) {
                                // Indices 19–22 are written, so unlockFlags needs at least 23
                                // entries.
                                unlockFlags[19 + n] = true;
                                removeFromQueue(67 + n);
                                removeFromQueue(82 + n);
                                removeAndMarkSleep(17 + n);
                            }
                            flashActive = false;
                            for (int n = 0; n < 3; n++) {
                                resetOffset(16 + n);
                                unlockFlags[16 + n] = false;
                            }
                        }
                        result = false;
                        break;
                    }
                    // Reached only when this was the last remaining entity.
                    ballLost = true;
                    resetFlags();
                    refresh();
                    result = false;
                    break;
                }
                if (event == 2) {
                    int messageTime = 0;
                    int pending = 0;
                    // Slot 165 is read, so dataBytesA needs at least 166 entries.
                    if (dataBytesA[165] != 0) {
                        if (countdown < 3) {
                            countdown++;
                            sound = 2;
                            soundParam = 200;
                        }
                        // countdown stops at 3, so the award goes 5000, 10000, then 15000 on every
                        // later pass. The sound plays only while countdown still rises.
                        addPoints(5000 * countdown);
                        int gridDelay;
                        if (countdown > 1) {
                            messageTime = measureText(replacePlaceholder(labels2[98], new StringBuffer().append(countdown).toString(), 1));
                            if (countdown == 3) {
                                // At the third step the grid is held 60000 ms past the message.
                                // countdownTicks gets that extension on every step.
                                gridDelay = messageTime + 60000;
                            } else {
                                gridDelay = messageTime;
                            }
                        } else {
                            gridDelay = messageTime = measureText(labels2[97]);
                        }
                        countdownTicks = messageTime + 60000;
                        drawGrid(37, 3, 9, 12, 1, gridDelay, false);
                        drawGrid(40, 3, 9, 12, 1, gridDelay, false);
                        // Scans slots 79, 78, 77 in that order and enqueues only the first whose
                        // bit 2 is set.
                        for (int slot = 0; slot < 3; slot++) {
                            if ((dataBytesA[79 - slot] & 2) == 2) {
                                enqueue(79 - slot, 5, messageTime, true);
                                break;
                            }
                        }
                    } else {
                        disableMode();
                    }
                    // messageTime stays 0 when slot 165 is clear, so the value passed here is then
                    // 0.
                    initEntity(entity, 48512, 63360, 4500, -4500, messageTime, false);
                    result = false;
                    break;
                }
                if (!bossActive && event == 8) {
                    showHint();
                    addPoints(500);
                    if (dataBytesA[65] == 0) {
                        enqueue(65, 5, 500, true);
                        break;
                    }
                    if (dataBytesA[66] == 0) {
                        enqueue(66, 5, 500, true);
                        break;
                    }
                    enqueue(65, 5, 1000, false);
                    enqueue(66, 5, 1000, false);
                    addPoints(500);
                    for (int n = 0; n < 3; n++) {
                        if (dataBytesA[106 + n] == 0) {
                            enqueue(106 + n, 5, 1000, true);
                            measureText(labels2[54]);
                            break;
                        }
                    }
                    break;
                }
                if (event == 1) {
                    // Events 1 and 6 here and object 31's event 1 set keyStep to 0, 1 and 2.
                    // Object 29 pays out only for the matching value, so these three must stay in
                    // step with case 29.
                    ballPositions[entity * 6 + 4] = 1;
                    keyStep = 0;
                    break;
                }
                if (event == 6) {
                    ballPositions[entity * 6 + 4] = 1;
                    keyStep = 1;
                    break;
                }
                if (event == 5) {
                    int pending = 0;
                    // All three of 54–56 must be exactly 1. Otherwise the group is reset, both
                    // velocities are zeroed, and the hold is 1000 instead of 10000.
                    if (allOne(54, 3)) {
                        measureText(labels2[63]);
                        // alarmStart records only the first entry into busy; later entries keep
                        // the earlier time.
                        if (!busy) {
                            alarmStart = currentTime2;
                        }
                        busy = true;
                        activeBody = entity;
                        initEntity(entity, 6784, 56448, 1750, 500, 10000, false);
                        result = false;
                        addPoints(5000);
                        sound = 10;
                        break;
                    }
                    measureText(labels2[62]);
                    drawGrid(49, 5, 5, 5, 0, 0, false);
                    ballPositions[entity * 6 + 2] = 0;
                    ballPositions[entity * 6 + 3] = 0;
                    initEntity(entity, 6784, 56448, 1750, 500, 1000, false);
                    result = false;
                    addPoints(1000);
                    sound = 10;
                    break;
                }
                if (!bossActive && event == 7 && !allNonZero(57, 3)) {
                    placeFirstFree(57, 3, -1);
                    addScore(500);
                    if (allOne(57, 3)) {
                        int pending = 0;
                        addScore(1000);
                        boolean flag2;
                        if (!allNonZero(31, 3)) {
                            measureText(labels2[84]);
                            flag2 = true;
                            // Walks 33, 32, 31 downward, stops at the first slot with bit 2 set,
                            // and enqueues the highest empty slot above it. At most one slot is
                            // enqueued per completion.
                            for (int n = 2; n >= 0 && (dataBytesA[31 + n] & 2) != 2; n--) {
                                if (dataBytesA[31 + n] == 0) {
                                    enqueueUnflagged(31 + n, 8, 0x3fffff);
                                    break;
                                }
                            }
                        } else {
                            flag2 = false;
                        }
                        drawGrid(57, 3, 13, 15, 1, 1125, flag2);
                        break;
                    }
                    if (!allNonZero(31, 3)) {
                        measureText(replacePlaceholder(labels2[85], new StringBuffer().append(3 - countOnes(57, 3)).toString(), 1));
                    }
                    break;
                }
                if (!bossActive && event == 3 && !allNonZero(60, 3)) {
                    placeFirstFree(60, 3, -1);
                    addScore(500);
                    if (allOne(60, 3)) {
                        int pending = 0;
                        addScore(1000);
                        boolean flag3;
                        if (!allNonZero(34, 3)) {
                            flag3 = true;
                            measureText(labels2[84]);
                            // Same downward walk for slots 36, 35, 34.
                            for (int n = 2; n >= 0 && (dataBytesA[34 + n] & 2) != 2; n--) {
                                if (dataBytesA[34 + n] == 0) {
                                    enqueueUnflagged(34 + n, 8, 0x3fffff);
                                    break;
                                }
                            }
                        } else {
                            flag3 = false;
                        }
                        drawGrid(60, 3, 13, 15, 1, 1125, flag3);
                        break;
                    }
                    if (!allNonZero(34, 3)) {
                        measureText(replacePlaceholder(labels2[85], new StringBuffer().append(3 - countOnes(60, 3)).toString(), 1));
                    }
                }
                break;
            case 5:
                updateSlot(106);
                break;
            case 6:
                updateSlot(107);
                break;
            case 7:
                updateSlot(108);
                break;
            case 8:
                if (event == 5) {
                    // Quarters both velocities. The arithmetic shift rounds down, so -7 becomes -2
                    // and -1 stays -1.
                    ballPositions[entity * 6 + 3] = ballPositions[entity * 6 + 3] >> 2;
                    ballPositions[entity * 6 + 2] = ballPositions[entity * 6 + 2] >> 2;
                    break;
                }
                if (event == 2) {
                    direction = -1;
                    int speed;
                    // Speed is capped at 6000, which keeps hintInterval within 50..100; 3000 gives
                    // 100 - 25 = 75. The points awarded below use the uncapped speed.
                    if ((speed = abs(ballPositions[entity * 6 + 3])) > 6000) {
                        speed = 6000;
                    }
                    hintInterval = 100 - speed / 120;
                    addPoints(abs(ballPositions[entity * 6 + 3]) / 2);
                    hintStartTime = currentTime2;
                    showHint();
                    sound = 21;
                    break;
                }
                if (event == 3) {
                    direction = 1;
                    int speed;
                    if ((speed = abs(ballPositions[entity * 6 + 3])) > 6000) {
                        speed = 6000;
                    }
                    hintInterval = 100 - speed / 120;
                    sound = 21;
                    addPoints(abs(ballPositions[entity * 6 + 3]) / 2);
                    hintStartTime = currentTime2;
                    break;
                }
                if (event == 4) {
                    enableMode();
                    sound = 21;
                }
                break;
            case 15:
                if (!bossActive) {
                    for (int n = 0; n < 3; n++) {
                        if (event == 1 + n) {
                            int matched = 0;
                            // A sequenceTime of -1 means no window is open. The explicit test is
                            // needed because currentTime2 - (-1) stays under 5000 during the first
                            // five seconds. Either outcome closes the window, so only one hit is
                            // judged per window.
                            if (currentTime2 - sequenceTime < 5000 && sequenceTime != -1) {
                                if (expectedIndex == n) {
                                    addPoints(5000);
                                    measureText(labels2[94]);
                                    removeFromQueue(71 + n);
                                    removeFromQueue(74 + n);
                                    removeFromQueue(86 + n);
                                    sequenceTime = -1;
                                    sound = 13;
                                    soundParam = 160;
                                    matched = 1;
                                } else {
                                    sequenceTime = -1;
                                    removeFromQueue(71 + expectedIndex);
                                    removeFromQueue(74 + expectedIndex);
                                    removeFromQueue(86 + expectedIndex);
                                    sound = 27;
                                }
                            }
                            if (dataBytesA[74 + n] == 0 || allNonZero(74, 3)) {
                                if (allOne(74, 3)) {
                                    removeAndMarkSleep(71 + n);
                                    removeAndMarkSleep(86 + n);
                                    addPoints(500);
                                } else {
                                    addPoints(500);
                                    enqueue(74 + n, 5, 750, true);
                                    if (allNonZero(74, 3) && !allNonZero(71, 3)) {
                                        drawGrid(74, 3, 5, 5, 0, 750, true);
                                        if (matched == 0) {
                                            if (allNonZero(89, 5)) {
                                                measureText(new StringBuffer().append(labels2[57]).append('\n').append(labels2[59])
                                                        .toString());
                                            } else {
                                                measureText(new StringBuffer().append(labels2[57]).append('\n').append(labels2[58])
                                                        .toString());
                                            }
                                        }
                                    } else if (matched == 0) {
                                        // Counts the slot just enqueued above in addition to those
                                        // already at 1. With one other slot at 1, this reports 3 -
                                        // 2 = 1.
                                        measureText(replacePlaceholder(labels2[56], new StringBuffer().append(3 - (1 + countOnes(74, 3))).toString(), 1));
                                    }
                                }
                            }
                            if (allOne(71, 3)) {
                                int bonus = 1500;
                                placeFirstFree(21, 5, 5);
                                placeFirstFree(89, 5, 5);
                                if (allOne(21, 5)) {
                                    // A full set of five pays 11500 plus scoreBonus, capped at
                                    // 45000. With scoreBonus 40000 the sum of 51500 drops to
                                    // 45000. Otherwise the bonus stays 1500.
                                    if ((bonus = 1500 + (10000 + scoreBonus)) > 45000) {
                                        bonus = 45000;
                                    }
                                    measureText(replacePlaceholder(labels2[77], new StringBuffer().append(bonus).toString(), 1));
                                } else if ((dataBytesA[25] & 2) == 2) {
                                    measureText(new StringBuffer()
                                            .append(replacePlaceholder(labels2[75],
                                            new StringBuffer().append(2 * (1 + countOnes(89, 5))).toString(), 1)).append('\n')
                                            .append(labels2[76]).toString());
                                } else {
                                    measureText(replacePlaceholder(labels2[75], new StringBuffer().append(2 * (1 + countOnes(89, 5))).toString(), 1));
                                }
                                addPoints(bonus);
                                drawGrid(71, 3, 5, 5, 0, 1000, false);
                                drawGrid(86, 3, 5, 5, 0, 1000, false);
                                drawGrid(74, 3, 5, 5, 0, 1000, false);
                                sound = 12;
                                soundParam = 160;
                            }
                        }
                    }
                }
                break;
            case 19:
                chooseOption(0);
                sound = 26;
                break;
            case 20:
                chooseOption(1);
                sound = 26;
                break;
            case 21:
                chooseOption(2);
                sound = 26;
                break;
            case 22:
                chooseOption(3);
                sound = 26;
                break;
            case 23:
                if (!bossActive && allNonZero(67, 4)) {
                    int chosen = 0;
                    // Each choice is taken only while a single entity remains. Events 1–3 map to
                    // slots 94–96 and to unlockFlags 16–18.
                    if (event == 1 && activeEntities == 1) {
                        removeAndMarkSleep(94);
                        unlockFlags[16] = true;
                        clearBlockedFlag(23, 1);
                        result = false;
                        chosen = 1;
                    } else if (event == 2 && activeEntities == 1) {
                        removeAndMarkSleep(95);
                        unlockFlags[17] = true;
                        clearBlockedFlag(23, 2);
                        result = false;
                        chosen = 1;
                    } else if (event == 3 && activeEntities == 1) {
                        removeAndMarkSleep(96);
                        unlockFlags[18] = true;
                        clearBlockedFlag(23, 3);
                        result = false;
                        chosen = 1;
                    }
                    if (chosen != 0) {
                        if (allOne(94, 3)) {
                            if (dataBytesA[165] == 1) {
                                enableMode();
                                levelLoaded = true;
                            }
                            introDone = true;
                            isTimerDone = true;
                            isLockedOpen = true;
                            clearBlockedFlag(2, 2);
                            markVisited(2, 1);
                            clearBlockedFlag(3, 2);
                            markVisited(3, 1);
                            unlockFlags[1] = true;
                            removeAndMarkSleep(15);
                            removeFromQueue(14);
                            removeAndMarkSleep(13);
                            removeFromQueue(12);
                            removeAndMarkSleep(16);
                            // Entity 0 returns to the first start pair. The other two pairs are
                            // initialised only where isAreaFree allows.
                            ballPositions[0] = startPositions[0];
                            ballPositions[1] = startPositions[1];
                            if (isAreaFree(startPositions[2], startPositions[3], 0, 0, 0)) {
                                initEntity(activeEntities - 1, startPositions[2], startPositions[3], 0, 0, 0, true);
                                result = false;
                            }
                            if (isAreaFree(startPositions[4], startPositions[5], 0, 0, 0)) {
                                initEntity(activeEntities - 1, startPositions[4], startPositions[5], 0, 0, 0, true);
                                result = false;
                            }
                            // Fixed start velocities for the first three records: vertical 400,
                            // horizontal 300, 0 and -300. This writes up to index 17, so
                            // ballPositions must hold at least 18 ints whatever activeEntities is.
                            for (int n = 0; n < 3; n++) {
                                removeFromQueue(94 + n);
                                ballPositions[n * 6 + 3] = 400;
                                ballPositions[n * 6 + 2] = 300 - n * 300;
                            }
                            showMessage(labels2[66], 0);
                            sound = 8;
                            soundParam = 160;
                            flashActive = true;
                            break;
                        }
                        int pending = 0;
                        // The message time plus 1500 ms sets messageEndTime, and the entity is
                        // held a further 500 ms past that.
                        int waitTime = 1500 + showMessage(replacePlaceholder(labels2[67], new StringBuffer().append(3 - countOnes(94, 3)).toString(), 1), 0);
                        messageEndTime = currentTime2 + waitTime;
                        // Re-placed at entity 0's current position.
                        initEntity(entity, ballPositions[0], ballPositions[1], 0, 0, waitTime + 500, true);
                        result = false;
                        drawGrid(67, 4, 20, 23, 1, 2100, false);
                        drawGrid(82, 4, 20, 23, 1, 2100, false);
                        for (int n = 0; n < 4; n++) {
                            unlockFlags[19 + n] = true;
                            removeAndMarkSleep(17 + n);
                        }
                        sound = 7;
                        soundParam = 160;
                    }
                }
                break;
            case 24:
                if (!bossActive) {
                    if (event == 2) {
                        if (dataBytesA[27] == 0) {
                            enqueue(27, 5, 1000, true);
                            refreshPanel();
                        }
                        break;
                    }
                    if (event == 1 && dataBytesA[28] == 0) {
                        enqueue(28, 5, 1000, true);
                        refreshPanel();
                    }
                }
                break;
            case 26:
                if (event == 1) {
                    switchActivated = true;
                }
                if (event == 3) {
                    // The bonus and sequence windows open only when none of slots 94–96 is active.
                    if (countActive(94, 3) == 0) {
                        sequenceTime = currentTime2;
                        menuIndex = currentTime2;
                    } else {
                        sequenceTime = -1;
                        // With menuIndex at -501, the 4000 ms bonus test in object 4 can only pass
                        // while currentTime2 is below 3499.
                        menuIndex = -501;
                    }
                    ballLost = false;
                    break;
                }
                if (event == 2) {
                    ballLost = true;
                }
                break;
            case 28:
                if (!bossActive) {
                    if (event == 2) {
                        endX = currentTime2;
                        if (dataBytesA[26] == 0) {
                            enqueue(26, 5, 1000, true);
                            refreshPanel();
                        }
                    }
                    if (event == 1) {
                        cursorStep = currentTime2;
                        if (dataBytesA[29] == 0) {
                            enqueue(29, 5, 1000, true);
                            refreshPanel();
                        }
                    }
                }
                break;
            case 29:
                {
                    if (event == 1) {
                        ballPositions[entity * 6 + 4] = 0;
                        if (!bossActive && keyStep == 1) {
                            addPoints(1500);
                            // Pays off only when 60–62 are all 1 and 34–36 are not. The highest
                            // slot in 34–36 with bit 2 set is cleared, scanning downward.
                            if (allOne(60, 3) && !allOne(34, 3)) {
                                drawGrid(60, 3, 9, 12, 1, 500, false);
                                for (int n = 2; n >= 0; n--) {
                                    if ((dataBytesA[34 + n] & 2) == 2) {
                                        removeAndMarkSleep(34 + n);
                                        break;
                                    }
                                }
                                finishLevel();
                            }
                            updateComboScore();
                            break;
                        }
                        // Slot 80 must be exactly 1, not just nonzero.
                        if (dataBytesA[80] == 1) {
                            markVisited(29, 3);
                            removeAndMarkSleep(164);
                            removeFromQueue(163);
                            drawGrid(31, 3, 9, 12, 1, 1500, false);
                            drawGrid(34, 3, 9, 12, 1, 1500, false);
                            drawGrid(57, 3, 9, 12, -1, 1500, false);
                            drawGrid(60, 3, 9, 12, -1, 1500, false);
                            drawGrid(43, 6, 9, 12, 1, 1500, false);
                            drawGrid(63, 2, 9, 12, 1, 1500, false);
                            removeFromQueue(80);
                            removeFromQueue(81);
                        }
                        break;
                    }
                    if (event == 2) {
                        if (!bossActive && keyStep == 0) {
                            addPoints(1500);
                            // Same payoff rule for lane 57–59 against 31–33.
                            if (allOne(57, 3) && !allOne(31, 3)) {
                                drawGrid(57, 3, 9, 12, 1, 500, false);
                                for (int n = 2; n >= 0; n--) {
                                    if ((dataBytesA[31 + n] & 2) == 2) {
                                        removeAndMarkSleep(31 + n);
                                        break;
                                    }
                                }
                                finishLevel();
                            }
                            updateComboScore();
                        } else if (!bossActive && keyStep == 2) {
                            addPoints(1500);
                            // Same rule for the two-slot group 63–64 against the six slots 43–48.
                            if (allOne(63, 2) && !allOne(43, 6)) {
                                drawGrid(63, 2, 9, 12, 1, 500, false);
                                for (int n = 5; n >= 0; n--) {
                                    if ((dataBytesA[43 + n] & 2) == 2) {
                                        removeAndMarkSleep(43 + n);
                                        break;
                                    }
                                }
                                finishLevel();
                            }
                            updateComboScore();
                        }
                        // The state goes back to 0 after event 2 whichever keyStep was set.
                        ballPositions[entity * 6 + 4] = 0;
                        break;
                    }
                    int pendingSlot;
                    // Runs only when findPendingSlot returns zero or more, and that value becomes
                    // initEntity's last argument.
                    if (event == 4 && (pendingSlot = findPendingSlot()) >= 0) {
                        initEntity(entity, 3456, 9088, 0, 500, pendingSlot, false);
                        result = false;
                        sound = 15;
                        soundParam = 200;
                    }
                    break;
                }
            case 30:
                if (event == 1) {
                    ballPositions[entity * 6 + 4] = 0;
                    break;
                }
                if (event == 2) {
                    ballPositions[entity * 6 + 4] = 1;
                    // Vertical speed is divided by 4096 and horizontal speed multiplied by 16,
                    // then horizontal speed is clamped to ±5000. A horizontal 400 becomes 6400 and
                    // then 5000. The arithmetic shift rounds toward negative infinity, so any
                    // small negative vertical speed becomes -1, not 0.
                    ballPositions[entity * 6 + 3] = ballPositions[entity * 6 + 3] >> 12;
                    ballPositions[entity * 6 + 2] = ballPositions[entity * 6 + 2] << 4;
                    if (ballPositions[entity * 6 + 2] >= 5000) {
                        ballPositions[entity * 6 + 2] = 5000;
                    }
                    if (ballPositions[entity * 6 + 2] < -5000) {
                        ballPositions[entity * 6 + 2] = -5000;
                    }
                }
                break;
            case 31:
                {
                    int pending = 0;
                    if (event == 1) {
                        ballPositions[entity * 6 + 4] = 2;
                        keyStep = 2;
                        break;
                    }
                    // Only events 2 and 3 count, and not once both 63 and 64 are set or while
                    // bossActive.
                    if (event != 2 && event != 3 || allNonZero(63, 2) || bossActive) {
                        break;
                    }
                    addScore(500);
                    if (dataBytesA[63] == 0 && event == 2) {
                        enqueue(63, 5, 500, true);
                        sound = 26;
                    } else if (dataBytesA[64] == 0 && event == 3) {
                        enqueue(64, 5, 500, true);
                        sound = 26;
                    }
                    if (allNonZero(63, 2)) {
                        int waiting = 0;
                        boolean flag4;
                        if (!allNonZero(43, 6)) {
                            flag4 = true;
                            measureText(labels2[84]);
                            addScore(1000);
                            // Same downward walk over slots 48 down to 43.
                            for (int n = 5; n >= 0 && (dataBytesA[43 + n] & 2) != 2; n--) {
                                if (dataBytesA[43 + n] == 0) {
                                    enqueueUnflagged(43 + n, 8, 0x3fffff);
                                    break;
                                }
                            }
                        } else {
                            flag4 = false;
                        }
                        drawGrid(63, 2, 13, 15, 1, 1125, flag4);
                        break;
                    }
                    // Group 63–64 has two slots, so this branch always reports one remaining.
                    measureText(replacePlaceholder(labels2[85], "1", 1));
                    break;
                }
            case 32:
                if (event == 1) {
                    roundStartTime = currentTime2;
                }
                break;
            case 33:
                if (!bossActive && event == 1) {
                    addPoints(50);
                    startShake(50);
                    sound = 22;
                    enqueue(10, 16, 200, false);
                }
                break;
            case 34:
                if (!bossActive && event == 1) {
                    addPoints(50);
                    startShake(50);
                    sound = 22;
                    enqueue(11, 16, 200, false);
                }
                break;
            default:
                break;
        }
        // Sounds stay silent while bossActive, whichever handler chose them.
        if (!bossActive && sound >= 0) {
            playSoundEffect(sound, soundParam, 1);
        }
        return result;
    }

    /**
     * Combo bonus for a completed lane. While bossActive it does nothing, and the stamp is not
     * moved either.
     */
    public static final void updateComboScore() {
        if (!bossActive) {
            // A hit within 6000 ms of the previous one raises the combo, capped at 5. The message
            // shows 1500 + 1500 * comboCount but only 1500 * comboCount is added, because callers
            // add the base 1500 first. At combo 2 it shows 4500 and adds 3000.
            if (currentTime2 - lastScoreTick < 6000 && comboCount >= 0) {
                if (comboCount < 5) {
                    comboCount++;
                }
                measureText(replacePlaceholder(labels2[55], new StringBuffer().append(1500 + 1500 * comboCount).toString(), 1));
                addPoints(1500 * comboCount);
            } else {
                comboCount = 0;
            }
            // The stamp moves on every call, including one that reset the combo, so the window
            // always counts from the latest hit.
            lastScoreTick = currentTime2;
        }
    }
}
