import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static short[][] shortGrid;
    public static byte[] buffer3 = new byte[13986];
    public static Image[] images = new Image[75];
    public static int[] imageFlags = new int[75];
    public static boolean paused = false;
    /**
     * This is the proportional bold face at small size; the next font is the same face at large
     * size.
     */
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static int color;
    public static int currentTime;
    public static int frameDelta;
    public static int[] frameTimes = new int[4];
    public static byte[] buffer2;
    public static short[] stateFlags;
    public static String[] labels2 = new String[119];
    public static boolean[] flagTable = new boolean[110];
    public static boolean busy3;
    public static Graphics graphics;
    public static boolean dirtyFlag;
    public static boolean exitRequested;
    public static boolean confirmed;
    public static int frameCounter;
    public static int timer;
    public static String[] hintStrings;
    public static int[] cellValues;
    public static String[] cellNames;
    public static int cellCount;
    public static String[] messages = new String[100];
    public static int enemyState;
    public static int keyStep;
    public static boolean alive;
    public static int angle2;
    public static short[] sinTable;
    public static String[] labels = new String[20];
    public static String currentText;
    public static int lapIndex;
    public static int bonusPoints;
    public static int centerX;
    public static int centerY;
    public static short[][] cellIndexLists;
    public static int mapSeed;
    public static int[] mapCounts;
    public static byte[] dataBytesA;
    public static byte[] dataBytesC;
    public static int[] dataInts2;
    public static byte[] configData;
    public static byte[] dataBytesF;
    public static int animPhase;
    public static int bossY;
    public static boolean bossActive;
    public static int activeEntities;
    public static int[] ballPositions;
    public static int[] bossPartHealth;
    public static byte[] bossPartBytes;
    public static int[] bossPartFlags;
    public static int bossPartTimer;
    public static int bossPartIndex;
    public static int gameState;
    public static int bossPartState;
    public static int attempts;
    public static int bossPartSpeed;
    public static int bossPartGroup;
    public static boolean bossEnraged;
    public static int endingFlag;
    public static int endingTimer;
    public static boolean creditsFlag;
    public static boolean creditsDone;
    public static boolean extraFlag;
    public static boolean extraDone;
    public static int delayTimer;
    public static int lastTap;
    public static int currentTime2;
    public static int loadFlag;
    public static int loadSlot;
    public static int loadCount;
    public static int keyCodeA;
    public static int keyCodeB;
    public static int bonusCount;
    public static int gameTick;
    public static int keyCodeE;
    public static int angle;
    public static int[] itemSlots;
    public static boolean active;
    public static int hitPoints;
    public static short[] keyShorts;
    public static short[] keyShorts2;
    public static short[] keyShorts3;
    public static short[] keyShorts4;
    public static boolean lensReady = false;
    public static int originX;
    public static int originY;

    public static final void handleInput2(int keyCode) {
        int resolved;
        int slot;
        // Any key leaves state 4: the queue is cleared and bossPartState restored before the key
        // is processed.
        if (gameState == 4) {
            clearQueue();
            gameState = bossPartState;
        }
        // This is checked before any state test, so this key pauses in every state.
        if (containsShort(keyCode, 43)) {
            pauseGame();
            return;
        }
        if (gameState == 5 || gameState == 6) {
            if (containsShort(keyCode, 131103)) {
                handleScrollKey(4);
            }
            if (containsShort(keyCode, 131105)) {
                handleScrollKey(2);
            }
            if (containsShort(keyCode, 327690)) {
                resetKeys();
                // gameState must become 6 before showResults, which picks its table from
                // gameState. State 6 then ends through markFinished on the next confirm.
                if (gameState == 5) {
                    gameState = 6;
                    showResults();
                    return;
                } else {
                    markFinished();
                    return;
                }
            }
        } else {
            // The key that starts play from state 1 or 1500 also falls through to the gameplay
            // handling below in the same call.
            if (containsShort(keyCode, 131093)) {
                if (gameState == 1500) {
                    gameState = 2;
                } else if (gameState == 1) {
                    gameState = 2;
                }
            }
            if (gameState != 2) {
                return;
            }
            if (containsShort(keyCode, 99) && !active && !bossActive) {
                resolved = 0;
                // The first group is configData[0] entries starting at configData[2], and the
                // second group's configData[1] entries follow it.
                for (slot = 2; slot < configData[0] + 2; slot++) {
                    if (tryResolve(configData[slot])) {
                        resolved = 1;
                    }
                }
                // lastTap holds the tap time shifted left by one, with the resolved flag in bit 0
                if (currentTime - (lastTap >> 1) > 500 || (resolved != 0 && (lastTap & 1) == 0)) {
                    // Example: a resolved tap at 1200 ms stores 2401, and lastTap >> 1 gives back
                    // 1200. currentTime must stay below 2^30 to survive the shift. The prompt
                    // shows once 500 ms have passed, or at once when this tap resolved something
                    // and the previous one did not.
                    lastTap = resolved | currentTime << 1;
                    showRestartPrompt(resolved != 0);
                }
            }
            if (containsShort(keyCode, 101) && !active && !bossActive) {
                resolved = 0;
                for (slot = 2 + configData[0]; slot < 2 + configData[0] + configData[1]; slot++) {
                    if (tryResolve(configData[slot])) {
                        resolved = 1;
                    }
                }
                // Both groups share lastTap, so taps on either count against one 500 ms window.
                if (currentTime - (lastTap >> 1) > 500 || (resolved != 0 && (lastTap & 1) == 0)) {
                    lastTap = resolved | currentTime << 1;
                    showRestartPrompt(resolved != 0);
                }
            }
            handleKeyPress(keyCode);
            return;
        }
    }

    /**
     * On release, every unit in the released group is refreshed before the general release
     * handling.
     */
    public static final void handleFireKeys(int keyCode) {
        int slot;
        if (containsShort(keyCode, 99)) {
            for (slot = 2; slot < 2 + configData[0]; slot++) {
                refreshUnit(configData[slot]);
            }
        }
        if (containsShort(keyCode, 101)) {
            for (slot = 2 + configData[0]; slot < 2 + configData[0] + configData[1]; slot++) {
                refreshUnit(configData[slot]);
            }
        }
        handleKeyReleased(keyCode);
    }

    public static final boolean updateFrame() {
        int previousCount;
        int step;
        // the frame step is clamped to 1..150
        if ((step = frameDelta) < 1) {
            step = 1;
        }
        if (step > 150) {
            step = 150;
        }
        currentTime2 += step;
        tickQueue(step);
        if (gameState == 2) {
            int entity;
            updateAnimation(step);
            if (!active) {
                for (entity = 0; entity < activeEntities; entity++) {
                    if (bossPartHealth[entity] > 0) {
                        // Entities with bit 2 of bossPartBytes count down by the unclamped
                        // frameDelta instead of the step.
                        if ((bossPartBytes[entity] & 2) != 0) {
                            bossPartHealth[entity] -= frameDelta;
                        } else {
                            bossPartHealth[entity] -= step;
                        }
                        // The sound plays only on the frame the health crosses to zero or below,
                        // and only for a non-negative flag.
                        if (bossPartHealth[entity] <= 0 && bossPartFlags[entity] >= 0) {
                            playSoundEffect(bossPartFlags[entity], 128, 1);
                        }
                    } else {
                        // A health of exactly 0 is pushed below zero once, while negative values
                        // stay put. moveEntity runs every frame either way.
                        if (bossPartHealth[entity] >= 0) {
                            if ((bossPartBytes[entity] & 2) != 0) {
                                bossPartHealth[entity] -= frameDelta;
                            } else {
                                bossPartHealth[entity] -= step;
                            }
                        }
                        previousCount = activeEntities;
                        moveEntity(entity, step);
                        // an entity was removed, so the same index holds the next one
                        if (activeEntities < previousCount) {
                            entity--;
                        }
                    }
                }
                updateProjectiles(step);
                for (entity = 0; entity < 3; entity++) {
                    if (dataBytesC[entity] == 2) {
                        refreshUnit(entity);
                    }
                }
            } else if ((hitPoints -= step) <= 0) {
                deactivate();
            }
            if (extraFlag) {
                gameState = 3;
                clearQueue();
                showRoundResult();
            }
            updateCamera(step);
            if (animPhase >= 0) {
                // Example: a step of 100 lowers animPhase by 4 and bossY by 7, and each stops once
                // negative.
                animPhase -= (step >> 5) + 1;
            }
            if (bossY >= 0) {
                bossY -= (step >> 4) + 1;
            }
        } else if (gameState == 1500) {
            updateCamera(step);
            updateAnimation(step);
            updateProjectiles(step);
        } else if (gameState == 1) {
            updateCamera(step);
        } else if (gameState == 3) {
            if (isQueueEmpty()) {
                gameState = 1;
                advanceLap();
            }
            updateCamera(step);
        }
        // This is set on every call, whatever the state; the return turns false once extraDone is
        // set.
        exitRequested = true;
        return !extraDone;
    }

    public static final void advanceLap() {
        extraFlag = false;
        if (!bossActive) {
            saveSlot();
        }
        // The current lapIndex is stored as this player's score before the turn moves, and the
        // next player's score is loaded back near the end.
        itemSlots[bossPartIndex] = lapIndex;
        boolean syncFlag;
        // delayTimer is tested before the decrement, so while it is positive the same player goes
        // again. Otherwise the turn passes on, and wrapping back to player 0 uses up one attempt.
        if (delayTimer-- <= 0) {
            if (++bossPartIndex >= bossPartTimer) {
                bossPartIndex = 0;
                attempts--;
            }
            delayTimer = 0;
            // syncFlag is true only when this turn change leaves attempts at exactly 3.
            boolean attemptsAtThree = false;
            if (attempts == 3) {
                attemptsAtThree = true;
            }
            syncFlag = attemptsAtThree;
        } else {
            syncFlag = false;
        }
        // After the last attempt, every player's score is inserted before the save is deleted and
        // the final results shown.
        if (attempts <= 0) {
            for (int player = 0; player < bossPartTimer; player++) {
                insertScore(loadFlag, hintStrings[player], itemSlots[player], 0, 0, null);
            }
            deleteSave();
            stateFlags[321] = 2;
            gameState = 5;
            showResults();
            return;
        }
        resetLevel();
        syncState(syncFlag);
        saveGame();
        lapIndex = itemSlots[bossPartIndex];
        resetBoard();
    }

    public static final void showResults() {
        // insertion sort of player indices by score, highest first
        byte[] order = new byte[bossPartTimer];
        int rank = 0;
        for (rank = 0; rank < bossPartTimer; rank++) {
            order[rank] = (byte) rank;
            // The strict comparison keeps tied players in index order.
            for (int pos = rank; pos > 0 && itemSlots[order[pos - 1]] < itemSlots[rank]; pos--) {
                byte swap = order[pos - 1];
                order[pos - 1] = order[pos];
                order[pos] = swap;
            }
        }
        StringBuffer text = new StringBuffer();
        if (gameState == 5) {
            text.append("\n");
            for (rank = 0; rank < bossPartTimer; rank++) {
                byte player = order[rank];
                String rankText = new StringBuffer().append(rank + 1).toString();
                String scoreText = new StringBuffer().append(itemSlots[player]).toString();
                String[] args = {rankText, hintStrings[player], scoreText};
                text.append(replacePlaceholders(labels2[49], args));
                if (rank + 1 < bossPartTimer) {
                    text.append("\n");
                }
            }
        } else {
            text.append("\n");
            for (rank = 0; rank < 10; rank++) {
                // cellValues holds the ten scores at 0..9 and the rank labels at 10..19, so it
                // needs at least 20 entries, and cellNames needs 10.
                String rankText = new StringBuffer().append(cellValues[rank + 10]).toString();
                String scoreText = new StringBuffer().append(cellValues[rank]).toString();
                String[] args = {rankText, cellNames[rank], scoreText};
                // mark entries that belong to one of this game's players
                for (int j = 0; j < bossPartTimer; j++) {
                    if (cellNames[rank].equals(hintStrings[j]) && cellValues[rank] == itemSlots[j]) {
                        text.append('\u0018');
                        break;
                    }
                }
                text.append(replacePlaceholders(labels2[49], args));
                if (rank + 1 < 10) {
                    text.append("\n");
                }
            }
        }
        // The box starts below one line of fontHeight(0) and leaves room at the bottom for one of
        // fontHeight(1024).
        drawTextBox(0, text.toString(), 2, fontHeight(0) + 4, 172, 208 - (fontHeight(1024) + 4 + 8) - (fontHeight(0) + 4), 8, 8, 8, true);
    }

    /**
     * Each entry updates its cell from a timed bit pattern until its remaining time runs out; the
     * entry is then removed and its slot examined again.
     */
    public static final void updateProjectiles(int elapsed) {
        int index = 0;
        int cell = 0;
        int phase = 0;
        int bit = 0;
        int remaining = 0;
        int pattern = 0;
        int patternLength = 0;
        int sleepFlag = 0;
        // each entry is two packed ints: cell, phase and bit index; then sleep flag, pattern id and remaining time
        for (index = 0; index < mapSeed; index++) {
            cell = mapCounts[index << 1] >> 20;
            int primNum = mapCounts[(index << 1) + 1] >> 22 & 255;
            phase = mapCounts[index << 1] >> 6 & 16383;
            bit = mapCounts[index << 1] & 63;
            remaining = mapCounts[(index << 1) + 1] & 4194303;
            sleepFlag = 0;
            if ((mapCounts[(index << 1) + 1] & 0x80000000) != 0) {
                sleepFlag = 1;
            }
            int sleeping = sleepFlag;
            // Each pattern id owns two ints in dataInts2: the first holds the period above bit 6
            // and the length in the low 6 bits, and the second holds the bits.
            pattern = dataInts2[(primNum << 1) + 1];
            patternLength = dataInts2[primNum << 1] & 63;
            int period = dataInts2[primNum << 1] >> 6;
            // A remaining value of 4194303 (all 22 bits set) never counts down, because the
            // short-circuit skips the subtraction. Any other value expires once it drops below
            // zero.
            if (remaining >= 4194303 || (remaining -= elapsed) >= 0) {
                int newPhase = phase + elapsed;
                // Each full period moves to the next pattern bit, and a period of 0 would never
                // leave this loop. Example: phase 40, elapsed 70 and period 50 give newPhase 10
                // and advance the bit by 2.
                while (newPhase >= period) {
                    newPhase -= period;
                    bit++;
                }
                // Wraps the bit index into 0..patternLength-1, so patternLength must be at least
                // 1.
                for (; bit >= patternLength; bit -= patternLength) {

                }
                byte[] cells = dataBytesA;
                int lit = 0;
                // Bits are read from the high end. With patternLength 4 and pattern 1010 in
                // binary, bit 0 tests 8 and lights, while bit 1 tests 4 and stays dark. Cells
                // receive 3 when lit and 2 when dark.
                if ((pattern & 1L << patternLength - 1 - bit) > 0L) {
                    lit = 1;
                }
                cells[cell] = (byte) (lit + 2);
                // The cell is stored from bit 20 and read back with an arithmetic shift, so it
                // must stay below 2048 to come back unchanged. newPhase must fit 14 bits, so a
                // period above 16384 would spill into the cell field.
                mapCounts[index << 1] = (cell << 20 | newPhase << 6 | bit);
                mapCounts[(index << 1) + 1] = ((sleeping != 0 ? Integer.MIN_VALUE : 0) | primNum << 22 | remaining);
            } else {
                if (sleeping != 0) {
                    removeAndMarkSleep(cell);
                } else {
                    removeFromQueue(cell);
                }
                // Stepping back makes the next pass read this same slot again, so an entry moved
                // into it by the removal is not skipped.
                index--;
            }
        }
    }

    public static final void updateCamera(int elapsed) {
        bossEnraged = true;
        int targetX;
        int targetY;
        if (!creditsFlag) {
            int blendTime;
            int heroIdx = 0;
            // Entity 0 is the default, and entity 1 replaces it while entity 0's health is
            // positive. Then the entity with the greatest y among those at zero health or below
            // wins. Each entity uses six ints, with x at offset 0 and y at offset 1.
            if (bossPartHealth[0] > 0 && activeEntities > 1) {
                heroIdx = 1;
            }
            for (int other = 1; other < activeEntities; other++) {
                if (ballPositions[other * 6 + 1] > ballPositions[heroIdx * 6 + 1] && bossPartHealth[other] <= 0) {
                    heroIdx = other;
                }
            }
            // start a 500 ms blend from the previous target when the followed entity changes
            if (activeEntities != keyCodeB || heroIdx != bonusCount) {
                keyCodeA = currentTime2;
                loadSlot = gameTick;
                loadCount = keyCodeE;
            }
            keyCodeB = activeEntities;
            bonusCount = heroIdx;
            // Positions are scaled by 176/256, so 512 becomes 352, and targets are later read with
            // >> 8 as 8.8 fixed point.
            int x = ballPositions[heroIdx * 6] * 176 >> 8;
            int y = ballPositions[heroIdx * 6 + 1] * 176 >> 8;
            if ((blendTime = currentTime2 - keyCodeA) < 500) {
                // Example: 125 ms into the blend, x is a quarter of the new target plus three
                // quarters of the old one.
                x = (x * blendTime + loadSlot * (500 - blendTime)) / 500;
                y = (y * blendTime + loadCount * (500 - blendTime)) / 500;
            }
            gameTick = x;
            keyCodeE = y;
            targetX = x;
            targetY = y;
        } else {
            targetX = endingFlag;
            targetY = endingTimer;
        }
        if (!creditsFlag || creditsDone) {
            // keep the view inside the map bounds
            if (176 > centerX) {
                if (centerX - ((targetX >> 8) - originX) > 88) {
                    targetX = centerX + originX - 88 << 8;
                } else if (88 - ((targetX >> 8) - originX) < 0) {
                    targetX = 88 + originX << 8;
                }
            } else if (176 < centerX) {
                if (centerX - ((targetX >> 8) - originX) < 88) {
                    targetX = centerX + originX - 88 << 8;
                } else if (88 - ((targetX >> 8) - originX) > 0) {
                    targetX = 88 + originX << 8;
                }
            }
            if (208 - (fontHeight(8192) + 4) > centerY) {
                if (centerY - ((targetY >> 8) - originY) > 208 - (fontHeight(8192) + 4) >> 1) {
                    targetY = centerY + originY - (208 - (fontHeight(8192) + 4) >> 1) << 8;
                } else if ((208 - (fontHeight(8192) + 4) >> 1) - ((targetY >> 8) - originY) < 0) {
                    targetY = (208 - (fontHeight(8192) + 4) >> 1) + originY << 8;
                }
            } else if (208 - (fontHeight(8192) + 4) < centerY) {
                if (centerY - ((targetY >> 8) - originY) < 208 - (fontHeight(8192) + 4) >> 1) {
                    targetY = centerY + originY - (208 - (fontHeight(8192) + 4) >> 1) << 8;
                } else if ((208 - (fontHeight(8192) + 4) >> 1) - ((targetY >> 8) - originY) > 0) {
                    targetY = (208 - (fontHeight(8192) + 4) >> 1) + originY << 8;
                }
            }
            endingFlag = targetX;
            endingTimer = targetY;
        }
        if (bossEnraged) {
            if (gameState == 1500) {
                int sample;
                int sign;
                // sinTable is indexed by whole degrees and scaled so 16384 is 1. angle holds
                // degrees times 256 and wraps at 92160, which is 360 times 256. This sample runs
                // at twice the rate, offset by 180 degrees.
                if ((sample = sinTable[((angle * 2 >> 8) + 180) % 360]) < 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }
                int inverse = 16384 - abs(sample);
                // Eases the sample away from zero: a sample of 8192 gives inverse 8192 and curve
                // 12288.
                int curve = sign * (16384 - (inverse * inverse >> 14));
                bossPartSpeed = 22528;
                // (curve + 16384) >> 7 runs 0..256, so bossPartSpeed sweeps from 88 << 8 to
                // (centerX - 88) << 8. The vertical value likewise sweeps from half the area
                // height to centerY minus that half.
                bossPartSpeed += (curve + 16384 >> 7) * (centerX - 176);
                sample = sinTable[angle >> 8];
                bossPartGroup = 208 - (fontHeight(8192) + 4) << 7;
                bossPartGroup += (sample + 16384 >> 7) * (centerY - 208 + (fontHeight(8192) + 4));
                // At eight units per millisecond, the vertical sweep repeats every 11520 ms and
                // the horizontal one every 5760 ms.
                angle += elapsed << 3;
                angle %= 92160;
            } else {
                bossPartSpeed = targetX;
                bossPartGroup = targetY;
            }
            bossEnraged = false;
            return;
        }
        if (gameState == 1500) {
            bossPartSpeed += elapsed;
            bossPartGroup += elapsed;
            return;
        }
        bossPartSpeed += ((targetX - bossPartSpeed) * elapsed >> 8) * 256 >> 8;
        bossPartGroup += ((targetY - bossPartGroup) * elapsed >> 8) * 256 >> 8;
    }

    /**
     * Runs once, filling keyShorts3 with the lens image pixels and keyShorts4 with the per-cell
     * lookup.
     */
    public static final void buildLensTables() {
        // Set first, so a failed image load is not retried and keyShorts3 then stays all zero.
        lensReady = true;
        keyShorts = new short[676];
        keyShorts2 = new short[169];
        keyShorts3 = new short[169];
        keyShorts4 = new short[169];
        try {
            int imageIndex = findImageIndex(54, 0);
            Image lensImage;
            (lensImage = DirectUtils.createImage(13, 13, 0)).getGraphics().drawImage(images[imageIndex], 0, 0, 0);
            DirectGraphics directGraphics;
            (directGraphics = DirectUtils.getDirectGraphics(lensImage.getGraphics())).getPixels(keyShorts3, 0, 13, 0, 0, 13, 13, 4444);
        } catch (Exception e) {
        }

        // for each cell of the 13x13 lens: -1 outside, -2 in the centre, else an index into
        // the 26x26 sample area, negated for the inner ring
        int cell = 0;
        for (int row = 0; row < 13; row++) {
            int dx;
            int dy = row - 6;
            for (int col = 0; col < 13; col++) {
                int distSq;
                // distSq above 39 is outside, below 4 is the centre, and below 12 is the inner
                // ring.
                if ((distSq = (dx = col - 6) * dx + dy * dy) > 39) {
                    keyShorts4[cell] = -1;
                } else if (distSq < 4) {
                    keyShorts4[cell] = -2;
                } else {
                    // Source offsets grow with distance from the centre. Example: dx 3 and dy 4
                    // give distSq 25, sourceX 13 + 300/39 = 20 and sourceY 23, which is index 618
                    // of 676.
                    int sourceX = 13 + dx * distSq * 4 / 39;
                    if (sourceX < 0) {
                        sourceX = 0;
                    }

                    if (sourceX >= 26) {
                        sourceX = 25;
                    }

                    int sourceY = 13 + dy * distSq * 4 / 39;
                    if (sourceY < 0) {
                        sourceY = 0;
                    }

                    if (sourceY >= 26) {
                        sourceY = 25;
                    }

                    keyShorts4[cell] = (short) (sourceX + sourceY * 26);
                    if (distSq < 12) {
                        // Inner ring sources never fall below 10 on either axis, so their index is
                        // at least 270. Its negation never collides with -1, -2 or a negated 0.
                        keyShorts4[cell] = (short) (-keyShorts4[cell]);
                    }
                }

                cell++;
            }
        }

    }

    /**
     * Draws the 13x13 lens centred on lensX, lensY, tinting its image with the 26x26 background
     * around that point.
     */
    public static final void drawLens(int lensX, int lensY) {
        int pixel;
        int idx;
        int ox;
        int oy;
        if (!lensReady) {
            buildLensTables();
        }

        try {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            ox = lensX - 13;
            oy = lensY - 13;
            // The strict bounds also send a grab box that exactly touches the right or bottom edge
            // to the grey fallback.
            if (ox >= 0 && oy >= 0 && ox + 26 < 176 && oy + 26 < 208) {
                directGraphics.getPixels(keyShorts, 0, 26, ox, oy, 26, 26, 4444);
            } else {
                // near the screen edge a flat grey stands in for the background
                for (pixel = 0; pixel < keyShorts.length; pixel++) {
                    keyShorts[pixel] = 30583;
                }
            }

            idx = 0;

            for (pixel = 0; pixel < 13; pixel++) {
                for (int col = 0; col < 13; col++) {
                    short offset;
                    if ((offset = keyShorts4[idx]) == -2) {
                        // Centre cells show the lens image pixel untouched, and outside cells are
                        // fully transparent.
                        keyShorts2[idx] = keyShorts3[idx];
                    } else if (offset == -1) {
                        keyShorts2[idx] = 0;
                    } else {
                        boolean innerRing = false;
                        if (offset < 0) {
                            offset = (short) (-offset);
                            innerRing = true;
                        }

                        // tint the lens colour by the background sample, weaker in the inner ring
                        int red;
                        int green;
                        int blue;
                        if (innerRing) {
                            // Each background channel is offset by 7 around mid-scale, then
                            // halved, or quartered in the inner ring. Example: lens red 8 over
                            // background red 15 gives 12 outside and 10 inside. Over red 0 it
                            // gives 4, since -7 >> 1 is -4.
                            red = ((keyShorts3[idx] & 3840) >> 8) + (((keyShorts[offset] & 3840) >> 8) - 7 >> 2);
                            green = ((keyShorts3[idx] & 240) >> 4) + (((keyShorts[offset] & 240) >> 4) - 7 >> 2);
                            blue = (keyShorts3[idx] & 15) + ((keyShorts[offset] & 15) - 7 >> 2);
                        } else {
                            red = ((keyShorts3[idx] & 3840) >> 8) + (((keyShorts[offset] & 3840) >> 8) - 7 >> 1);
                            green = ((keyShorts3[idx] & 240) >> 4) + (((keyShorts[offset] & 240) >> 4) - 7 >> 1);
                            blue = (keyShorts3[idx] & 15) + ((keyShorts[offset] & 15) - 7 >> 1);
                        }

                        if (red < 0) {
                            red = 0;
                        }

                        if (green < 0) {
                            green = 0;
                        }

                        if (blue < 0) {
                            blue = 0;
                        }

                        if (red > 15) {
                            red = 15;
                        }

                        if (green > 15) {
                            green = 15;
                        }

                        if (blue > 15) {
                            blue = 15;
                        }

                        // 61440 sets the alpha nibble to full opacity.
                        keyShorts2[idx] = (short) (61440 + (red << 8) + (green << 4) + blue);
                    }

                    idx++;
                }
            }

            directGraphics.drawPixels(keyShorts2, true, 0, 13, lensX - 6, lensY - 6, 13, 13, 0, 4444);
        } catch (Exception e) {
        }
    }
}
