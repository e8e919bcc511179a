import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static final byte[] paletteChunk = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static boolean busy;
    public static Graphics graphics;
    public static String[] messages = new String[100];
    public static String[] labels2 = new String[119];
    public static String[] labels = new String[20];

    public static Font smallFont = Font.getFont(64, 1, 8);

    public static Font boldMediumFont = Font.getFont(64, 1, 0);
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream outStream;
    public static int frameCounter;
    public static GameScreen instance;

    public static short[] stateFlags;
    public static int cameraX;
    public static int boxX;
    public static int bossCount;

    public static boolean initialized;
    public static int bossPartGroup;

    public static byte menuState;
    public static int dropX;
    public static int pendingEffect;
    public static boolean phaseTwoStarted;
    public static boolean fadeStarted;

    public static boolean firstRound;
    public static int[] queueTimers;
    public static int[] queueTypes;
    public static int queueCount;
    public static int accumulatedY;
    public static boolean blinkState2;
    public static int blinkTimer;

    public static int currentTime;
    public static int currentTime2;
    public static int transitionStart;
    public static int lastKeyCode;
    public static int keyCodeA;
    public static boolean blinkState;

    public static boolean dirtyFlag;
    public static int cursorIndex;
    public static int animationStep;
    public static int canvasHeight = 208;

    public static int[] flashColors;
    public static int angle2;
    public static int angleStep;

    public static short[] sinTable;

    public static short[][] shortGrid;

    public static byte[] dataBytesA;

    public static int gameState;

    public static int bonusPoints;
    public static boolean paused2;

    // Draws the header bar growing in over 1500 ms; returns true once it has finished.
    public static final boolean drawTitleTransition() {
        // -1 means not started. The first call stamps the clock, so the 1500 ms count from the
        // first frame drawn.
        if (transitionStart == -1) {
            transitionStart = currentTime2;
        }
        final int n = currentTime2 - transitionStart;
        // Grows 208 pixels per 1500 ms but starts a header height below zero. With a 20-pixel
        // header it is 0 at 144 ms and 208 from 1500 ms on.
        int n2 = 208 * n / 1500 - (fontHeight(8192) + 4);
        int n3 = 256 * n / 1500;
        if (n3 > 256) {
            n3 = 256;
        }
        if (n2 > 208) {
            n2 = 208;
        }
        int n4;
        if (transitionStart == -1) {
            n4 = 0;
        }
        else {
            // The rule slides in one pixel per 3 ms and spans all 176 pixels after 528 ms.
            n4 = n / 3;
        }
        if (n4 > 176) {
            n4 = 176;
        }
        if (gameState == 5) {
            layoutText(labels2[87], 0);
        }
        else if (gameState == 6) {
            layoutText(labels2[53], 0);
        }
        setDrawMode(1);
        drawFrame(false);
        setClipRegion(0, fontHeight(8192) + 4 - 1, 176, 208 - (fontHeight(8192) + 4 - 1));
        graphics.setColor(4364333);
        graphics.fillRect(0, fontHeight(8192) + 4, 176, n2);
        // Falls from 256 to 171, so the shaded top goes from the plain colour to two thirds colour
        // and one third black.
        final int n5 = (256 - n3) / 3 + 171;
        fillGradientV(0, fontHeight(8192) + 4 + 1, 176, 15, blendColor(0, 4364333, n5), 4364333, 15);
        graphics.setColor(8978295);
        graphics.fillRect(176 - n4, fontHeight(8192) + 4 + 1, 176, 1);
        graphics.setColor(0);
        graphics.fillRect(176 - n4, fontHeight(8192) + 4 + 2, 176, 1);
        // True only strictly after 1500 ms.
        return transitionStart + 1500 < currentTime2;
    }

    public static final void refresh() {
        requestRedraw();
    }

    /**
     * Counts bytes equal to 1 in n..n+n2-1. n2 <= 0 returns 0.
     */
    public static final int countFlags(final int n, final int n2) {
        int n3 = 0;
        for (int n4 = n; n4 < n + n2; ++n4) {
            if (dataBytesA[n4] == 1) {
                ++n3;
            }
        }
        return n3;
    }

    public static final void drawHighlight(final int n, final int n2, final int n3) {
        if (blinkState) {
            final int color = graphics.getColor();
            graphics.setColor(3197987);
            graphics.fillRect(2, n2, 172, n3 * 2);
            graphics.setColor(color);
        }
    }

    /**
     * Mixes 0xRRGGBB colours per channel as (a*(256-t) + b*t) >> 8. At t = 0 it returns n and at
     * 256 it returns n2. 0 and 0xFFFFFF at 128 give 0x7F7F7F. Each channel stays inside its byte
     * only for t in 0..256.
     */
    public static final int blendColor(final int n, final int n2, final int n3) {
        final int n4 = 256 - n3;
        return ((n & 0xFF) * n4 + (n2 & 0xFF) * n3 >> 8) + ((((n & 0xFF00) >> 8) * n4 + ((n2 & 0xFF00) >> 8) * n3 >> 8) << 8) + ((((n & 0xFF0000) >> 16) * n4 + ((n2 & 0xFF0000) >> 16) * n3 >> 8) << 16);
    }

    public static final void fillGradientV(final int n, int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n >= 176 || n + n3 < 0 || n2 >= 208 || n2 + n4 < 0 || n3 < 0 || n4 < 0) {
            return;
        }
        // Band height rounds down, then adds 1, so bands overlap instead of leaving gaps. Height
        // 15 in 15 steps gives 2-pixel bands one pixel apart.
        final int n8 = ((n4 << 8) / n7 >> 8) + 1;
        int n9 = n5 >> 16 & 0xFF;
        int n10 = n5 >> 8 & 0xFF;
        final int n11 = n5 & 0xFF;
        final int n12 = ((n6 >> 16 & 0xFF) - n9 << 8) / n7;
        final int n13 = ((n6 >> 8 & 0xFF) - n10 << 8) / n7;
        final int n14 = ((n6 & 0xFF) - n11 << 8) / n7;
        int n15 = n9 << 8;
        int n16 = n10 << 8;
        int n17 = n11 << 8;
        // n2 + n4 << 8 groups as (n2 + n4) << 8. Colours step in 8.8 fixed point, and n7 must not
        // be zero.
        for (int n18 = n2 << 8; n18 < n2 + n4 << 8; n18 += (n4 << 8) / n7) {
            if (n18 >> 8 >= 208) {
                break;
            }
            // Packs the integer part of each 8.8 channel as 0xRRGGBB.
            graphics.setColor((n15 << 8 & 0xFF0000) | (n16 & 0xFF00) | (n17 >> 8 & 0xFF));
            graphics.fillRect(n, n18 >> 8, n3, n8);
            n15 += n12;
            n16 += n13;
            n17 += n14;
        }
    }

    /**
     * Like fillGradientV but left to right; this loop has no right-edge cut-off.
     */
    public static final void fillGradientH(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n >= 176 || n + n3 < 0 || n2 >= 208 || n2 + n4 < 0 || n3 < 0 || n4 < 0) {
            return;
        }
        final int n8 = ((n3 << 8) / n7 >> 8) + 1;
        int n9 = n5 >> 16 & 0xFF;
        int n10 = n5 >> 8 & 0xFF;
        final int n11 = n5 & 0xFF;
        final int n12 = ((n6 >> 16 & 0xFF) - n9 << 8) / n7;
        final int n13 = ((n6 >> 8 & 0xFF) - n10 << 8) / n7;
        final int n14 = ((n6 & 0xFF) - n11 << 8) / n7;
        int n15 = n9 << 8;
        int n16 = n10 << 8;
        int n17 = n11 << 8;
        for (int n18 = n << 8; n18 < n + n3 << 8; n18 += (n3 << 8) / n7) {
            graphics.setColor((n15 << 8 & 0xFF0000) + (n16 & 0xFF00) + (n17 >> 8 & 0xFF));
            graphics.fillRect(n18 >> 8, n2, n8, n4);
            n15 += n12;
            n16 += n13;
            n17 += n14;
        }
    }

    public static final void drawBackdrop() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        // Stops the elapsed time from going negative when the stamp is ahead of the clock.
        if (animationStep > currentTime) {
            animationStep = currentTime;
        }
        if (animationStep == -1) {
            n = 0;
            n2 = 0;
            n3 = 0;
        } else {
            // Bars grow a pixel per 10 ms. The rule length grows a pixel per 4 ms but starts
            // negative. -1 shows no bars.
            n2 = n = (currentTime - animationStep) / 10;
            fontHeight(0);
            n4 = n3 = (currentTime - animationStep) / 4 - (fontHeight(0) + 4 - n);
            if (n > fontHeight(0) + 4) {
                n = fontHeight(0) + 4;
            }
            if (n2 > fontHeight(1024) + 4) {
                n2 = fontHeight(1024) + 4;
            }
            if (n3 > 176) {
                n3 = 176;
            }
            if (n4 > 256) {
                n4 = 256;
            }
        }
        final int intValue = 4364333;
        final int intValue2 = 4364333;
        graphics.setColor(4364333);
        graphics.fillRect(0, 0, 176, 208);
        final int intValue3 = 3444530;
        final int intValue4 = 5545810;
        final int intValue5 = 4501314;
        final int intValue6 = 6602594;
        // Tiles shrink as n4 rises: 132 by 156 at 0, 44 by 52 at 256.
        final int n8 = 44 + 176 * (256 - n4) / 512;
        final int n9 = 52 + 208 * (256 - n4) / 512;
        // Scrolls one pixel per 128 ms and wraps at two tile heights, the period of the two-colour
        // pattern, so the wrap is invisible.
        final int n10 = currentTime / 128 % (n9 * 2);
        for (int i = -4; i <= 2; ++i) {
            for (int j = -2; j <= 2; ++j) {
                // Java's % keeps the sign, so odd negative sums give -1. Only zero is tested, so
                // negative rows still alternate.
                if ((i + j) % 2 == 0) {
                    graphics.setColor(blendColor(intValue, intValue3, n4));
                }
                else {
                    graphics.setColor(blendColor(intValue, intValue4, n4));
                }
                graphics.fillRect(96 + j * n8 - 8, n + 96 + 8 + i * n9 + n10, n8, n9 + n10);
            }
        }
        // The second, lighter pass is clipped to the band between the bars.
        setClipRegion(0, n + 8 + 6, 176, 208 - (n2 + n + 8 + 20));
        for (int k = -4; k <= 2; ++k) {
            for (int l = -2; l <= 2; ++l) {
                if ((k + l) % 2 == 0) {
                    graphics.setColor(blendColor(intValue2, intValue5, n4));
                }
                else {
                    graphics.setColor(blendColor(intValue2, intValue6, n4));
                }
                graphics.fillRect(96 + l * n8 - 8, n + 96 + 8 + k * n9 + n10, n8, n9 + n10);
            }
        }
        setClipRegion(0, 0, 176, 208);
        // lastKeyCode must be below 119. A null label skips bars and title.
        if (labels2[lastKeyCode] != null) {
            fillGradientV(0, 0, 176, n, 2391842, 3665463, 32);
            fillGradientV(0, 208 - n2, 176, n2, 3665463, 2391842, 32);
            graphics.setColor(0);
            graphics.fillRect(176 - n3, n, 176, 1);
            graphics.fillRect(0, 208 - n2 - 1, n3, 1);
            graphics.setColor(8978295);
            graphics.fillRect(0, 208 - n2, n3, 1);
            graphics.fillRect(176 - n3, n - 1, 176, 1);
            graphics.setColor(16777215);
            if (n >= fontHeight(0) + 4) {
                drawStyledText(1024, labels2[lastKeyCode], 88, 2, 17);
            }
        }
    }

    public static final void resetState2() {
        // -1 makes updateIntro restart its timing, and the flags allow each phase's sound again.
        angle2 = -1;
        angleStep = -1;
        phaseTwoStarted = false;
        fadeStarted = false;
        pendingEffect = -1;
        tickQueue(10);
        flashColors = loadIntTable(1, 0, 48, (int[]) null);
        buildSinTable();
    }

    public static final void flushPendingEffect() {
        // Stops everything so the cue plays alone, then clears it so it plays once.
        if (pendingEffect >= 0) {
            stopAllSounds();
            playSoundEffect(pendingEffect, 128, 1);
            pendingEffect = -1;
        }
    }

    public static final void updateIntro() {
        int intValue = 4364333;
        int intValue2 = 4364333;
        int intValue3 = 5419837;
        int intValue4 = 5419837;
        int n = 78;
        int n2 = 88;
        int n3 = 82;
        int n4 = 88;
        // The first call only stamps the start and draws nothing.
        if (angle2 == -1) {
            angle2 = currentTime;
            return;
        }
        final int n6 = currentTime - angle2;
        // A negative elapsed time also goes to the second phase. Each phase sets its sound cue
        // once.
        if (n6 < 0 || n6 >= 6024) {
            if (!phaseTwoStarted) {
                pendingEffect = 31;
                phaseTwoStarted = true;
            }
            final int n7 = n6 - 6024;
            int n8;
            if (n7 < 6000) {
                intValue2 = (intValue = 0);
                n8 = n7 / 4;
                if (n8 > 256) {
                    n8 = 256;
                }
            }
            else {
                n8 = 256 - (n7 - 6000) / 4;
                if (n8 < 0) {
                    n8 = 0;
                }
            }
            // Starts after 768 ms. n9 slides up from 208 at a pixel per 8 ms and reaches 0 at 2432
            // ms.
            if (n7 / 3 > 256) {
                int n9 = 208 - ((n7 - 768) >> 3);
                int n10 = 208 - ((n7 - 768) >> 3);
                int n11 = 208 - ((n7 - 768) >> 3);
                if (n11 < 0) {
                    n11 = 0;
                }
                if (n10 < 0) {
                    n10 = 0;
                }
                // Squared easing: n10 = 104 gives 52, a quarter of 208.
                final int n15 = n10 * n10 / 208;
                final int n16 = n11 * n11 / 208;
                if (n9 < 0) {
                    n9 = 0;
                }
                if (n9 == 0 && angleStep != -1 && n7 < 6000) {
                    n8 = n7 - 768 - angleStep >> 1;
                    if (n8 > 256) {
                        n8 = 256;
                    }
                    intValue2 = (intValue = 16777215);
                }
                final int blendColor5 = blendColor(intValue, intValue4, n8);
                final int blendColor6 = blendColor(intValue2, intValue3, n8);
                graphics.setColor(blendColor(blendColor5, blendColor6, 128));
                graphics.fillRect(0, 0, 176, 208);
                if (angleStep != -1) {
                    if (n7 - 768 - angleStep < 3072) {
                        int n17 = n7 - 768 - angleStep;
                        if (n17 > 3072) {
                            n17 = 3072;
                        }
                        if (n17 < 0) {
                            n17 = 0;
                        }
                        // 3072 / 12 = 256, so the weight drops to 0 over 3072 ms.
                        final int n19 = 256 - n17 / 12;
                        final int blendColor7 = blendColor(blendColor(blendColor5, blendColor6, 128), 16777215, n19);
                        // Cycles from -176 to 175 every 1760 ms.
                        final int n20 = (n7 - 768) / 5 % 352 - 176;
                        fillGradientH(n20, 0, 176, 34, blendColor(blendColor5, blendColor6, 128), blendColor7, 32);
                        fillGradientH(n20 * 2, 34, 176, 34, blendColor(blendColor5, blendColor6, 128), blendColor7, 32);
                        fillGradientH(-n20, 174, 176, 34, blendColor7, blendColor(blendColor5, blendColor6, 128), 32);
                        fillGradientH(-(n20 * 2), 140, 176, 34, blendColor7, blendColor(blendColor5, blendColor6, 128), 32);
                    }
                }
                if (n7 < 6000) {
                    int n21 = 0;
                    if (n7 >= 4976) {
                        n21 = (n7 - 4976) / 5;
                    }
                    if (angleStep != -1) {
                        drawSprite(50, 24 + flashColors[10] - n21, n9 + 104 + flashColors[11] - 18, 20, 0);
                        drawSprite(49, 24 + flashColors[6] - n21, n9 + 104 + flashColors[7] - 18, 20, 0);
                    }
                    drawSprite(47, 24 + flashColors[0] - n15 + n21, 104 + flashColors[1] - 18, 20, 0);
                    drawSprite(48, n16 + 88 - 64 + flashColors[8] + n21, 104 + flashColors[9] - 18, 20, 0);
                    // Records when n9 first hits 0 and paints one white frame. Later fades count
                    // from that moment.
                    if (n9 == 0 && angleStep == -1) {
                        angleStep = n7 - 768;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                    }
                }
            }
            // After 7024 ms this is sent to keyPressed on every frame.
            if (n7 > 7024) {
                instance.keyPressed(stateFlags[4] - 50);
                return;
            }
            return;
        }
        else {
            if (!fadeStarted) {
                pendingEffect = 30;
                fadeStarted = true;
            }
            int n8;
            if (n6 < 5000) {
                n8 = n6 / 4;
                if (n8 > 256) {
                    n8 = 256;
                }
                if (n8 < 0) {
                    n8 = 0;
                }
            }
            else {
                intValue2 = (intValue = 0);
                n8 = 256 - (n6 - 5000) / 4;
                if (n8 > 256) {
                    n8 = 256;
                }
                if (n8 < 0) {
                    n8 = 0;
                }
            }
            fillGradientV(0, 0, 176, 208, blendColor(intValue, 0, n8), blendColor(intValue2, 0, n8), 32);
            int n22 = 0;
            // Before 500 ms the sprites sit below the screen. From 500 to 2500 ms they rise 208
            // pixels. Outside the timed windows they rest at the defaults.
            if (n6 < 500) {
                n3 = 290;
                n = 286;
            }
            else if (n6 > 500 && n6 < 2500) {
                n22 = (2000 - (n6 - 500)) * 208 / 2000;
                final int n24 = 82 + n22;
                n3 = n24;
                n = 78 + n22;
            }
            else if (n6 > 3500 && n6 < 4075) {
                if (n6 > 3550 && n6 < 3800) {
                    n4 = 88 - (n6 - 3550) * 176 / 250;
                }
                // Enters from 176 pixels right in 100 ms, then swings 0..24 pixels, shrinking to
                // nothing over 475 ms.
                final int n25 = (n6 < 3600) ? ((100 - (n6 - 3500)) * 176 / 100) : ((n6 >= 3600) ? ((12 + sinTable[(n6 - 3600) / 2 % 360] * 12 >> 14) * (475 - (n6 - 3600)) / 475) : 176);
                n2 = 88 + n25;
                if (n6 > 3575 && n6 < 4075) {
                    n = 78 + (5 - sinTable[(n6 - 3575) * 2 % 360] * 5 >> 14) * (500 - (n6 - 3575)) / 500;
                }
            }
            else if (n6 > 4200 && n6 < 6000) {
                if (n6 < 5200) {
                    n2 = 88 + (24 + sinTable[(n6 - 3600) / 4 % 360] * 24 >> 14) * (n6 - 4200) / 1000;
                }
                else {
                    // After 500 ms n27 is 260, so the sprite is 325 pixels up, off screen. Sprite
                    // 53 moves 264 pixels left in the same time.
                    final int n27 = (n6 - 5200) * 260 / 500;
                    n = 78 - n27 * n27 / 208;
                    final int n28 = 24 - (n6 - 5200) * 264 / 500;
                    n2 = 88 + n28;
                }
            }
            if (n6 >= 500 && n6 < 6000) {
                drawSprite(51, 84, n, 3, 0);
                if (n6 < 3800) {
                    drawSprite(52, n4, n3 + 59, 17, 0);
                }
                if (n6 > 3500) {
                    drawSprite(53, n2, 82 + 57, 17, 0);
                }
                return;
            }
            return;
        }
    }

    public static final void handleEvent(final int n, final int n2) {
        processEvent();
    }

    public static final void drawLoading() {
        final int n = (currentTime >> 4) % 4;
        String string = "";
        if (n == 0) {
            string = "";
        }
        else if (n == 1) {
            string = ".";
        }
        else if (n == 2) {
            string = "..";
        }
        else if (n == 3) {
            string = "...";
        }
        graphics.setColor(4364333);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        drawStyledText(1024, new StringBuffer().append(labels2[43]).append(string).toString(), 0, 208 - fontHeight(1024), 20);
    }

    // Fills sinTable once with one sine value per degree, scaled by 16384.
    public static final void buildSinTable() {
        // The table is built once. Later calls, including those from resetState2, keep it.
        if (sinTable != null) {
            return;
        }
        final int[] array = new int[360];
        long n = 1073741824L;
        long n2 = 1073578287L;
        final int[] array2 = array;
        final int n3 = 0;
        final long n4 = n;
        array2[n3] = (int)(n4 >> 14);
        final int[] array3 = array;
        final int n5 = 1;
        final long n6 = n2;
        array3[n5] = (int)(n6 >> 14);
        int n7 = 2;
        // Each entry comes from the two before it by a three-term recurrence in 2^30 fixed point,
        // stored at 65536 scale after the shift by 14. Only 0..89 is computed; the rest is
        // mirrored, so rounding error does not grow past a quarter turn.
        while (n7 < 90) {
            final long n8 = (n2 * 2147156574L >> 30) - n;
            array[n7] = (int)(n8 >> 14);
            n = n2;
            n2 = n8;
            ++n7;
        }
        array[90] = 0;
        // Entry 90+k is the negative of entry 90-k.
        for (int n9 = 89; n9 > 0; --n9) {
            array[n9 + 90] = -array[90 - n9];
        }
        array[180] = -65536;
        // Entry 180+k equals entry 180-k, which completes the turn.
        for (int n10 = 179; n10 > 0; --n10) {
            array[n10 + 180] = array[180 - n10];
        }
        sinTable = new short[360];
        // The work table holds 65536 at 0, 0 at 90 and -65536 at 180, a cosine. Reading it 270
        // entries ahead gives a sine, and the shift by 2 rescales to 16384 so each entry fits in a
        // short.
        for (int n11 = 0; n11 < 360; ++n11) {
            sinTable[n11] = (short)(array[(n11 + 270) % 360] >> 2);
        }
    }

    public static final int min(final int n, final int n2) {
        return (n < n2) ? n : n2;
    }

    public static final int max(final int n, final int n2) {
        return (n > n2) ? n : n2;
    }

    // Fixed-point square root: returns about sqrt(i << 8).
    public static final int isqrt(int i) {
        int result = 0;
        int shifts = 0;
        // trial is at most 2^15-1, so trial*trial>>8 stays below 2^22. Larger inputs are quartered
        // first, and each quartering is undone by doubling the result, which loses the dropped low
        // bits.
        while (i >= 4194304) {
            i >>= 2;
            ++shifts;
        }
        for (int bit = 14; bit >= 0; --bit) {
            final int trial = result | 1 << bit;
            // The comparison is strict, so an exact square comes out one short: isqrt(256) returns
            // 255. Zero and negative inputs return 0.
            if (trial * trial >> 8 < i) {
                result |= trial;
            }
        }
        return result << shifts;
    }

    public static final long crossDiff(final long n, final long n2, final long n3, final long n4) {
        return n * n4 - n2 * n3 >> 8;
    }

    // Intersects the line through (n, n2)-(n3, n4) with the line through (n5, n6)-(n7, n8);
    // the point goes to array[0] and array[1].
    public static final boolean solveBilinear(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        if ((n == n3 && n2 == n4) || (n5 == n7 && n6 == n8)) {
            return false;
        }
        // Points are shifted to the average of all four so the products inside crossDiff stay
        // small.
        final int n9 = n + n3 + n5 + n7 >> 2;
        final int n10 = n2 + n4 + n6 + n8 >> 2;
        final int n11 = n - n9;
        final int n12 = n3 - n9;
        final int n13 = n5 - n9;
        final int n14 = n7 - n9;
        final int n15 = n2 - n10;
        final int n16 = n4 - n10;
        final int n17 = n6 - n10;
        final int n18 = n8 - n10;
        final long crossDiff = crossDiff(n11, n15, n12, n16);
        final long crossDiff2 = crossDiff(n13, n17, n14, n18);
        final long crossDiff3 = crossDiff(n11 - n12, n15 - n16, n13 - n14, n17 - n18);
        // Parallel lines have no single crossing. So do near-parallel ones whose difference rounds
        // to zero after the >> 8.
        if (crossDiff3 == 0L) {
            return false;
        }
        // The << 8 restores the scale, because the numerator passes through crossDiff twice and
        // the denominator once.
        array[0] = (int)((crossDiff(crossDiff, n11 - n12, crossDiff2, n13 - n14) << 8) / crossDiff3);
        array[1] = (int)((crossDiff(crossDiff, n15 - n16, crossDiff2, n17 - n18) << 8) / crossDiff3);
        final int[] array2 = array;
        final int n19 = 0;
        array2[n19] += n9;
        final int[] array3 = array;
        final int n20 = 1;
        array3[n20] += n10;
        return true;
    }

    /**
     * Quadratic through n at n4 = 0, n2 at 256 and n3 at 512. With 0, 10, 40 and n4 = 512 it
     * returns 40.
     */
    public static final int interpolate(final int n, final int n2, final int n3, final int n4) {
        return n + (n4 * (n2 - n) >> 8) + ((n4 * (n4 - 256) >> 9) * (n3 - n2 - n2 + n) >> 8);
    }

    /**
     * Passes a two-point polygon on row n across the full width. n2 is ARGB. Exceptions are
     * swallowed, leaving the frame unchanged.
     */
    public static final void fillPolygonSpan(final int n, final int n2) {
        try {
            DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] { 0, 176, 176, 0 }, 0, new int[] { n, n, n, n }, 0, 2, n2);
        }
        catch (Exception ex) {}
    }

    public static final void initTextQueue() {
        queueTimers = new int[20];
        queueTypes = new int[20];
        queueCount = 0;
        firstRound = false;
        blinkState2 = true;
        blinkTimer = 100;
        accumulatedY = 0;
    }

    public static final int measureText(final String s) {
        return layoutText(s, 750, -1, 0);
    }

    public static final int layoutText(final String s, final int n) {
        return layoutText(s, 750, n, 0);
    }

    public static final int layoutText(final String s, final int n, final int n2) {
        return layoutText(s, n, n2, 0);
    }

    public static final int layoutText(final String s, final int n, final int n2, final int n3) {
        return layoutText(s, n, n2, n3, 0);
    }

    /**
     * n4 is 0 only on the outer call. Only that call clears the queue, and only when n3 is 0.
     */
    public static final int layoutText(final String s, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        if (n4 == 0) {
            if (n3 == 0) {
                clearQueue();
            }
            blinkTimer = 100;
        }
        final int index = s.indexOf(10);
        if (index >= 0) {
            layoutText(s.substring(0, index), n, n2, n3, 1);
            n5 = layoutText(s.substring(index + 1), n, n2, n3, 1);
        }
        else if (textWidth(8192, s) > 172) {
            // Breaks at the last space that leaves the line within 172 pixels.
            int e = s.lastIndexOf(32);
            while (e != -1 && textWidth(8192, s.substring(0, e)) > 172) {
                e = s.lastIndexOf(32, e - 1);
            }
            if (e > 0) {
                layoutText(s.substring(0, e), n, n2, n3, 1);
                n5 = layoutText(s.substring(e + 1), n, n2, n3, 1);
            }
        }
        else if (queueCount < 20) {
            accumulatedY += n;
            n5 = accumulatedY;
            // A first line into an empty queue restarts the running total.
            if (queueCount == 0) {
                queueTimers[queueCount] = n;
                queueTypes[queueCount] = n2;
                labels[queueCount++] = s;
                accumulatedY = 0;
                firstRound = true;
            }
            else {
                queueTimers[queueCount] = n;
                queueTypes[queueCount] = n2;
                labels[queueCount++] = s;
            }
        }
        return n5;
    }

}
