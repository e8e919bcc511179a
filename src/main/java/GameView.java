import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameView extends GameCanvas implements Runnable {

    /**
     * PNG chunk type for transparency data, kept as bytes so it can be compared directly against
     * raw image data.
     */
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static short shortGrid[][] = (short[][])null;

    public static byte buffer[] = new byte[4096];
    public static byte buffer3[] = new byte[13986];
    public static int  imageFlags[] = new int[75];

    public static VolumeControl volumeControl;

    // Music & sound effects
    public static Player players[];
    public static PlayerListener playerListener = new PlayerListener(){
        public final void playerUpdate(Player player1, String s, Object obj) { }
    };

    public static Sound sounds[];

    /**
     * Font constants: FACE_PROPORTIONAL (64), STYLE_BOLD (1), SIZE_SMALL (8); bodyFont below is
     * FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font bodyFont =  Font.getFont(0, 0, 8);

    public static Graphics canvasGraphics = null;
    public static int activeIndex = 0;
    public static int elapsedMillis;
    public static int frameTimes[] = new int[4];

    public static byte buffer2[];

    public static short stateFlags[];
    public static String labels2[] = new String[119];          // UI/dialog label text strings
    public static boolean enabledFlags[] = new boolean[20];

    public static boolean busy3 = false;
    public static DataOutputStream outStream;
    public static ByteArrayInputStream inStream;
    public static boolean gameStarted = false;

    public static boolean dirty = false;
    public static boolean dirtyFlag;

    public static int frameCounter = 0;

    public static int keyStates[] = new int[5];

    public static int itemIndices[] = new int[8];

    public static String hintStrings[];
    public static int filledCount = 0;
    public static int currentScreen;

    public static int[] cellValues;
    public static String[] cellNames;

    public static int cellCount;
    public static int cellIndex;
    public static int cellState;

    public static int bulletCount;
    public static int bulletX[] = new int[100],
                       bulletY[] = new int[100];
    public static String bulletNames[] = new String[100],
                   messages[] = new String[100];
    public static boolean bulletActive = false;

    public static int boxX,
                       actionIndex,
                       boxWidth,
                       boxHeight;
    public static int enemyState,
                       barWidth;

    public static int enemyHealth,
                       barX;
    public static int barValue,
                       enemyFlag;

    public static int itemX,
                       itemY,
                       itemType;
    public static String itemLabel;

    public static int itemCount;

    public static int day,                 // day of month
                       lastDrawTime,
                       projectileY,
                       projectileFlag;

    public static String dateBuffer;

    public static Random random;

    public static boolean introDone = false;
    public static boolean isTimerDone = false;
    public static boolean isLockedOpen =false;
    public static int countdown;
    public static int menuIndex;

    public static int lapIndex;
    public static int bonus;
    public static int centerX;
    public static boolean unlockFlags[];

    public static byte[] dataBytesA;
    public static boolean bossActive;

    public static boolean firstRound;
    public static int bossCount;
    public static boolean ballReleased;
    public static int delayTimer;

    public static int gameTick;
    public static int[] bossPartCounts;

    /**
     * The table is ten rows held column-wise: cellValues 0-9 score, 10-19 rank, 20-29 level, 30-39
     * seconds since 1970, 40-49 id; cellNames 0-9 name, 10-19 description. Returns the row taken,
     * or -1 when the score does not place or a row with the same id already ranks higher.
     */
    public static final int insertScore(int cat, String name, int score, int level, int extra, String desc) {
        if (currentScreen != cat || cellValues == null) loadScores(cat);

        int pos = -1;
        for (int i = 0; i < 10; i++) {
            if (score > cellValues[i]) {
                if (extra == 0) {
                    // Shifting from row 8 down to i moves every row one place lower; row 9 is
                    // overwritten and drops off.
                    for (int j = 8; j >= i; j--) {
                        for (int k = 0; k < 5; k++) cellValues[j + 1 + 10 * k] = cellValues[j + 10 * k];
                        for (int k = 0; k < 2; k++) cellNames[j + 1 + 10 * k] = cellNames[j + 10 * k];
                    }
                } else {
                    // an entry with the same id is moved up instead of being listed twice
                    int idx = -1;
                    // No break, so when several rows share the id the lowest one is used.
                    for (int j = 0; j < 10; j++) if (cellValues[j + 40] == extra) idx = j;
                    if (idx == -1) {
                        for (int j = 8; j >= i; j--) {
                            for (int k = 0; k < 5; k++) cellValues[j + 1 + 10 * k] = cellValues[j + 10 * k];
                            for (int k = 0; k < 2; k++) cellNames[j + 1 + 10 * k] = cellNames[j + 10 * k];
                        }
                    } else if (idx >= i) {
                        if (idx > i) {
                            // Only rows i..idx-1 move down, so the old row of this id is
                            // overwritten rather than a tenth row being dropped.
                            for (int j = idx - 1; j >= i; j--) {
                                for (int k = 0; k < 5; k++) cellValues[j + 1 + 10 * k] = cellValues[j + 10 * k];
                                for (int k = 0; k < 2; k++) cellNames[j + 1 + 10 * k] = cellNames[j + 10 * k];
                            }
                        }
                    } else {
                        // The existing row for this id already ranks above the new score, so
                        // nothing is stored and -1 is returned.
                        break;
                    }
                }
                if (name == null) {
                    int now;
                    // A missing name is replaced by the current local date and time, formatted
                    // with labels2[25].
                    computeDate(now = (int) (System.currentTimeMillis() / 1000L));
                    // -1 means the zone offset has not been computed yet; it is computed once and
                    // kept in seconds. The era is 1 and the month is made 0-based for getOffset.
                    if (projectileFlag == -1) {
                        projectileFlag = TimeZone.getDefault().getOffset(1, projectileY, lastDrawTime - 1, day, 1, itemCount * 1000) / 1000;
                    }
                    computeDate(now + projectileFlag);
                    name = formatDate(labels2[25]);
                }
                cellValues[i] = score;
                // Placeholder only; the ranking pass below rewrites every rank.
                cellValues[i + 10] = i;
                cellValues[i + 20] = level;
                cellValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                cellValues[i + 40] = extra;
                cellNames[i] = name;
                // writeUTF cannot take null, so an empty description is stored instead.
                cellNames[i + 10] = desc == null ? "" : desc;
                pos = i;
                break;
            }
        }

        if (pos < 0) return -1;

        int prevScore = -1;
        int prevRank = 1;
        // Rows with an equal score and a non-zero id share the rank above, e.g. scores 900, 900,
        // 700 give ranks 1, 1, 3. Rows with id 0 always get their position.
        for (int i = 0; i < 10; i++) {
            if (cellValues[i] == prevScore && cellValues[i + 40] != 0) {
                cellValues[i + 10] = prevRank;
            } else {
                cellValues[i + 10] = i + 1;
                prevScore = cellValues[i];
                prevRank = i + 1;
            }
        }

        saveScores();
        return pos;
    }

    /**
     * Returns true whenever a record exists, even if reading stops early. In that case the values
     * read so far are kept and the rest keep their previous contents.
     */
    public static final boolean loadScores(int index) {
        if (cellValues == null) {
            cellValues = new int[50];
            cellNames = new String[20];
        }
        currentScreen = index;

        // The record name is "420" followed by the category, e.g. "4200".
        byte[] bytes = readRecord("420" + currentScreen);
        if (bytes != null) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                for (int i = 0; i < cellValues.length; i++) {
                    cellValues[i] = dis.readInt();
                }
                for (int i = 0; i < cellNames.length; i++) {
                    cellNames[i] = dis.readUTF();
                }
            } catch (Exception e) {
            }
            return true;
        }

        initScores(index);
        return false;
    }

    public static final boolean saveScores() {
        // A negative category means there is no table to store.
        if (currentScreen < 0) return false;

        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The write order (50 ints, then 20 strings) must match the read order in loadScores.
            for (int i = 0; i < cellValues.length; i++) {
                dos.writeInt(cellValues[i]);
            }
            for (int i = 0; i < cellNames.length; i++) {
                dos.writeUTF(cellNames[i]);
            }
        } catch (Exception e) {
            return false;
        }

        return writeRecord("420" + currentScreen, baos.toByteArray());
    }

    public static final void resetAllScores() {
        // Only category 0 is rebuilt; the previous category number is restored afterward.
        int saved = currentScreen;
        for (int i = 0; i < 1; i++) initScores(i);
        currentScreen = saved;
    }

    public static final void initScores(int cat) {
        if (cellValues == null) {
            cellValues = new int[50];
            cellNames = new String[20];
        }
        currentScreen = cat;
        for (int i = 0; i < 10; i++) {
            // Default rows get ids of 0, so they never share a rank.
            cellValues[i + 10] = i + 1;
            cellValues[i] = timeLimit(cat, i);
            cellValues[i + 20] = getNoneIndex(cat, i);
            cellNames[i] = getPlayerName(cat, i);
            cellValues[i + 40] = 0;
            cellValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            cellNames[i + 10] = "";
        }
        saveScores();
    }

    public static final String scoresToString(int cat) {
        if (currentScreen != cat) loadScores(cat);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014');
            sb.append(cellValues[i + 10]);
            sb.append(' ');
            sb.append(cellNames[i]);
            sb.append('\u0015');
            sb.append(cellValues[i]);
        }
        return sb.toString();
    }

    public static final void layoutText(int font, String text, int w, int h, boolean store) {
        if (store) {
            itemX = font;
            itemLabel = text;
            itemY = w;
            itemType = h;
        }

        int blockStart = -1;
        int lastSpace = -1;
        int currentStyle = 17;

        for (int i = 0; i < 100; i++) {
            bulletNames[i] = messages[i] = null;
        }
        System.gc();

        enemyFlag = w;
        // Lines per page; at least 1 even when h is smaller than one line.
        cellIndex = h / fontHeight(font);
        if (cellIndex < 1) cellIndex = 1;
        cellCount = 0;

        String numberText = null;
        int numberEnd = -1;

        boolean hasVisibleChar = false;

        for (int i = 0; i < 100; i++) {
            bulletY[i] = -1;
        }

        int itr = 0;
        int wordCount = 0;
        int styleChangeLeft = -1;
        int rtime = (int) System.currentTimeMillis();
        int spaceCount = 0;

        bulletActive = false;
        for (int i = 0; i < text.length(); i++) {
            // Before the game has started, a loading dialog is shown at most every 250 ms while
            // long text is laid out.
            if (!gameStarted && (int) (System.currentTimeMillis() - rtime) > 250) {
                showLoadingDialog();
                rtime = (int) System.currentTimeMillis();
            }

            boolean newline = false;
            boolean splitchar = false;
            int newBlockStart = i;
            int newStyle = -1;
            char ch = text.charAt(i);

            if (ch == '\n') {
                newline = true;
                if (styleChangeLeft != -1 && wordCount != 0) {
                    for (wordCount--; wordCount > 0; wordCount--) {
                        bulletY[styleChangeLeft + (wordCount - 1)] = itr;
                    }
                }
                wordCount = 0;
                styleChangeLeft = -1;
            } else if (ch == '\u0014') {
                newline = true;
                newStyle = 20;
            } else if (ch == '\u0016') {
                newline = true;
                newStyle = 17;
            } else if (ch == '\u0015') {
                if (currentStyle == 20 && numberEnd < 0) {
                    numberText = text.substring(blockStart + 1, i);
                    numberEnd = i;
                    newline = false;
                    ch = ' ';
                } else {
                    newline = true;
                    newStyle = 24;
                }
            } else {
                hasVisibleChar = true;
            }

            // A style code met before any visible character only switches style, so no empty line
            // is produced.
            if (!hasVisibleChar && newStyle != -1) {
                currentStyle = newStyle;
                newline = false;
                newStyle = -1;
                blockStart++;
            } else if (!newline && measureText(font, text.substring(blockStart + 1, i + 1)) >= enemyFlag) {
                newline = true;
                // An over-wide line breaks at the column split first, then at the last space, then
                // mid-word before the current character.
                if (numberEnd >= 0) {
                    newBlockStart = numberEnd;
                    numberEnd = -1;
                    newStyle = 24;
                } else if (lastSpace != -1) {
                    newBlockStart = lastSpace;
                } else {
                    newBlockStart = i - 1;
                    splitchar = true;
                }
            }

            if (ch == ' ') {
                lastSpace = i;
            }

            if (!newline && i == text.length() - 1) {
                newline = true;
                newBlockStart = text.length();
            }

            if (newline) {
                if (numberEnd >= 0) {
                    // line holds a label and a value column
                    bulletNames[cellCount] = numberText;
                    messages[cellCount] = text.substring(numberEnd + 1, newBlockStart);
                    bulletX[cellCount] = -65535;
                    numberEnd = -1;
                } else {
                    bulletNames[cellCount] = text.substring(blockStart + 1, newBlockStart);
                    bulletX[cellCount] = currentStyle;
                }
                blockStart = newBlockStart;
                i = newBlockStart;
                if (splitchar) {
                    blockStart--;
                }

                int splitIdx;
                // A line containing char 24 has that char removed and does not advance cellCount,
                // so the next line reuses its slot. It also marks where a highlighted group
                // starts; on the next \n, bulletY is set for the lines after it.
                if ((splitIdx = bulletNames[cellCount].indexOf(24)) != -1) {
                    itr++;
                    bulletNames[cellCount] = bulletNames[cellCount].substring(0, splitIdx) + bulletNames[cellCount].substring(splitIdx + 1);
                    styleChangeLeft = cellCount;
                    cellCount--;
                }
                wordCount++;
                cellCount++;
                lastSpace = -1;
                hasVisibleChar = false;

                if (newStyle != -1) {
                    currentStyle = newStyle;
                }

                int textWidth;
                // enemyHealth is only ever raised here, keeping the widest line seen; drawTextBox
                // uses it for horizontal alignment.
                if ((textWidth = measureText(font, bulletNames[cellCount - 1])) > enemyHealth) {
                    enemyHealth = textWidth;
                }
            }
        }

        cellState = 0;
        // Page count rounded up, e.g. 7 lines at 3 per page gives 3.
        while (cellState * cellIndex < cellCount) {
            cellState++;
        }
        // Largest scroll offset; negative when all lines fit on one page.
        bulletCount = cellCount - cellIndex;
        bulletActive = true;
        System.gc();
    }

    public static final void drawText(int font, int x, int y, int line) {
        int ditem = 0;
        int offset = 0;

        if (!bulletActive) return;

        for (ditem = line; ditem < line + cellIndex && ditem < cellCount; ditem++) {
            if (ditem < 0 || ditem >= 100) continue;

            int flags = bulletX[ditem];
            int x_off = x;
            boolean hangingindent = false;

            // A two-column row draws its label at style 0x14 and its value at style 24, placed one
            // full width further right.
            if (flags == -65535) {
                flags = 0x14;
                hangingindent = true;
            }

            // Styles 17, 20 and 24 match Graphics TOP|HCENTER, TOP|LEFT and TOP|RIGHT. The HCENTER
            // bit moves x to mid-width and the RIGHT bit moves it to the right edge.
            if ((flags & 1) != 0) {
                x_off = x + (enemyFlag >> 1);
            }

            if ((flags & 8) != 0) {
                x_off = x + enemyFlag;
            }

            int h = fontHeight(font);

            if (bulletY[ditem] != -1) {
                drawHighlight(bulletY[ditem], y, h);
            }

            drawStyledText(font, bulletNames[ditem], x_off, y, flags);

            if (hangingindent) {
                drawStyledText(font, messages[ditem], x_off + enemyFlag, y, 24);
            }

            y += fontHeight(font);
        }
    }

    /**
     * Lays out text inside the padding. Afterward boxX/actionIndex/boxWidth/boxHeight describe the
     * outer box, and enemyState/barWidth give the text origin.
     */
    public static final void drawTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean store) {
        layoutText(font, text, width - (padX << 1), height - (padY << 1), store);
        boxX = x + padX;
        actionIndex = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        enemyState = boxX;
        barWidth = actionIndex;

        int textHeight;
        if ((textHeight = cellCount * fontHeight(font)) < boxHeight) {
            // Text shorter than the box starts vertically centred, e.g. 3 lines of 12 px in a 60
            // px box start 12 px lower.
            barWidth = barWidth + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            // Vertical alignment bits only apply when everything fits on a single page.
            if (cellState == 1) {
                int spareHeight = (height - (padY << 1)) - textHeight;

                if ((align & 4) != 0 && (align & 8) != 0) {
                    actionIndex += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    barWidth = actionIndex + boxHeight - textHeight;
                    actionIndex = barWidth;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    barWidth = actionIndex;
                    boxHeight = textHeight;
                }
            }

            int spareWidth = (width - (padX << 1)) - enemyHealth;

            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth-= spareWidth >> 1;
            } else {
                if ((align & 2) != 0) {
                    boxWidth -= spareWidth >> 1;
                }
            }
        }
        // Padding is added back, so the box fields include it again.
        boxX -= padX;
        actionIndex -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;

        barX = font;
        barValue = 0;
    }

    /**
     * Key 2 scrolls one line forward and key 4 one line back. The offset stays within
     * 0..bulletCount, and false is returned when a limit is hit.
     */
    public static final boolean handleScrollKey(int key) {
        if (key == 2) {
            barValue++;
            if (barValue > bulletCount) {
                barValue = bulletCount;
                return false;
            }
        } else if (key == 4) {
            barValue--;
            if (barValue < 0) {
                barValue = 0;
                return false;
            }
        }
        return true;
    }

    // splits seconds since 1970 into year, month, day and seconds of the day
    public static final void computeDate(int seconds) {
        // The day count runs from a March-based year 0 on a 1461-day (four-year) cycle. It has no
        // century rule, so results hold only for years where every fourth year is a leap year
        // (1901-2099).
        day = seconds / 86400 + 718812 + 730 - 28 - 31;
        itemCount = seconds % 86400;
        projectileY = (day * 4 + 3) / 1461;
        day -= (projectileY * 1461) / 4;
        // Month index 0 is March; indexes 10 and 11 (January, February) carry into the next year
        // below. For example, seconds 0 gives day 719483, year 1969, remainder 306, month index
        // 10, day 1, and after the carry 1970-01-01.
        lastDrawTime = (day * 5 + 2) / 153;
        day += 1 - (153 * lastDrawTime + 2) / 5;
        int yearCarry = lastDrawTime / 10;
        lastDrawTime +=  3 - 12 * yearCarry;
        projectileY +=  yearCarry;
    }

    public static final void appendDateField(int place, int value, int width) {
        String s = new StringBuffer().append(value).toString();
        dateBuffer = replacePlaceholder(dateBuffer, s, place);
    }

    /**
     * Placeholders 1-6 in s receive year, month, day, hour, minute and second.
     */
    public static final String formatDate(String s) {
        dateBuffer = s;
        appendDateField(1, projectileY, 4);
        appendDateField(2, lastDrawTime, 2);
        appendDateField(3, day, 2);
        appendDateField(4, itemCount / 3600, 2);
        appendDateField(5, itemCount / 60 % 60, 2);
        appendDateField(6, itemCount % 60, 2);
        return dateBuffer;
    }

    public static final int abs(int i) {
        return i >= 0 ? i : -i;
    }

    public static final int nextRandom() {
        if (random == null) {
            // Created on first use.
            random = new Random();
        }
        return abs(random.nextInt());
    }

    public static final void resetFlags() {
        for (int i = 0; i < 4; i++) {
            unlockFlags[19 + i] = true;
            removeFromQueue(67 + i);
            removeFromQueue(82 + i);
            removeAndMarkSleep(17 + i);
        }

        removeFromQueue(106);
        removeFromQueue(107);
        removeFromQueue(108);
        removeFromQueue(65);
        removeFromQueue(66);
    }

    public static final void updateSlot(int i) {
        if (!bossActive) {
            int score = 0,
                bonus = 0;
            if (dataBytesA[i] == 0) {
                enqueue(i, 16, 115, false);
            } else if (dataBytesA[i] == 1) {
                enqueue(i, 17, 115, true);
            }
            addPoints(100);
            addElapsed(100);

            if (!bossActive)
                playSoundEffect(23, 150, 1);
        }
    }

    public static final void setFlagRange(int base, int count) {
        for (int i = 0; i < count; i++) {
            removeFromQueue(base + i);
        }
    }

    public static final void drawGrid(int start, int count, int first, int last, int step, int value, boolean flag) {
        int cols = 1 + abs(last - first);
        for (int n = start; n < start + count; n++) {
            // The column cycles from first through cols values, e.g. first 20, last 23, step 1
            // gives 20, 21, 22, 23, 20, and so on. Step 0 gives every slot the column first.
            int col = (step != 0) ? (first + step * ((n - start) % cols)) : first;
            if (value == 4194303) {
                enqueueUnflagged(n, col, 4194303);
            } else {
                enqueue(n, col, value, flag);
            }
        }
    }

    public static final boolean allOne(int start, int count) {
        int c2 = 0;
        for (int i = start; i < start + count; i++) {
            if (dataBytesA[i] == 1) {
                c2++;
            }
        }
        return c2 == count;
    }

    public static final boolean allNonZero(int start, int count) {
        int c2 = 0;
        for (int i = start; i < start + count; i++) {
            if (dataBytesA[i] != 0) {
                c2++;
            }
        }
        return c2 == count;
    }

    public static final int countOnes(int start, int count) {
        int c2 = 0;
        for (int i = start; i < start + count; i++) {
            if (dataBytesA[i] == 1) {
                c2++;
            }
        }
        return c2;
    }

    public static final int countNonZero(int start, int count) {
        int c2 = 0;
        for (int i = start; i < start + count; i++) {
            // Unlike allNonZero, negative values are not counted here.
            if (dataBytesA[i] >= 1) {
                c2++;
            }
        }
        return c2;
    }

    public static final void placeFirstFree(int start, int count, int itemSpawn) {
        if (!bossActive) {
            playSoundEffect(26, 128, 1);
            // Only the first zero slot in the range is changed.
            for (int idx = start; idx < start + count; idx++) {
                if (dataBytesA[idx] == 0) {
                    if (itemSpawn == -1) {
                        removeAndMarkSleep(idx);
                    } else {
                        enqueue(idx, itemSpawn, 1000, true);
                    }
                    break;
                }
            }
        }
    }

    public static final void addPoints(int amount) {
        if (!bossActive) {
            if (countdown > 0) {
                addScore(amount);
                // Amounts of 500000 or more are not multiplied by countdown, so the end bonus paid
                // through submitScores adds no further bonus.
                if (amount < 500000) {
                    addBonus(amount * countdown);
                }
            } else {
                addScore(amount);
            }
            // A message is shown each time lapIndex passes the next multiple of 2000000, and
            // bossPartCounts[0] counts the multiples reached. delayTimer must be below 1, and it
            // is raised here.
            if (lapIndex >= 2000000 * bossPartCounts[0] && delayTimer < 1) {
                delayTimer++;
                int milestone = 2000000 * ++bossPartCounts[0];
                showMessage(replacePlaceholder(labels2[86], milestone + "", 1), 0);
            }
        }
    }

    public static final void unlockItem(int itemIdx) {
        if (!bossActive) {
            addPoints(1000);
            unlockFlags[19 + itemIdx] = false;
            removeFromQueue(17 + itemIdx);
            removeAndMarkSleep(67 + itemIdx);
            removeAndMarkSleep(82 + itemIdx);
            // Slots 67-70 and 82-85 pair with items 0-3. Once all four of 67-70 are set, both rows
            // are queued again and an extra 1000 is awarded.
            if (allNonZero(67, 4)) {
                drawGrid(67, 4, 20, 23, 1, 900, true);
                drawGrid(82, 4, 20, 23, 1, 900, true);
                showHint(labels2[65]);
                addPoints(1000);
            } else {
                int o = countOnes(17, 4);
                showHint(replacePlaceholder(labels2[64], o + "", 1));
            }
        }
    }

    public static final void finishLevel() {
        if (!bossActive) {
            // Twelve slots in total (3 + 3 + 6); the message reports how many are still missing,
            // e.g. 9 set gives 3.
            if (!allOne(31, 3) || !allOne(34, 3) || !allOne(43, 6)) {
                int k = countOnes(31, 3) + countOnes(34, 3) + countOnes(43, 6);
                k = 12 - k;
                showMessage(replacePlaceholder(labels2[82], k + "", 1), 0);
            } else {
                showMessage(labels2[74], 0);
                clearBlockedFlag(29, 3);
                removeFromQueue(164);
                removeAndMarkSleep(163);
                enqueueUnflagged(80, 6, 4194303);
                enqueueUnflagged(81, 7, 4194303);
                drawGrid(31, 3, 9, 12, 1, 4194303, false);
            }
            playSoundEffect(14, 160, 1);
        }
    }

    public static final int submitScores() {
        int diffMult = 1;
        int ret = -1;

        // Runs only when bit 2 of slot 80 is set.
        if (!bossActive && (dataBytesA[80] & 2) == 2) {
            String s = "\n";

            // With the floor of 500000, diffMult is at least 5. For example, 500000 gives 6 lines
            // counting from lapIndex up to lapIndex + 500000 in steps of 100000.
            if (bonus < 500000) bonus = 500000;

            if ((diffMult = bonus / 100000) == 0) {
                diffMult = 1;
            }

            for (int step = 0; step <= diffMult; step++) {
                s = s + replacePlaceholder(labels2[88], (lapIndex + step * (bonus / diffMult)) + "", 1) + '\n';
            }
            addPoints(bonus);
            s = s + replacePlaceholder(labels2[89], lapIndex + "", 1);
            s = replacePlaceholder(labels2[80], bonus + "", 1) + s;
            ret = showMessage(s, 0);
            // The bonus returns to its 500000 floor once paid.
            bonus = 500000;
            removeAndMarkSleep(80);
        }
        return ret;
    }

    public static final void enableMode() {
        clearBlockedFlag(8, 1);
        markVisited(8, 6);
        removeFromQueue(165);
        removeAndMarkSleep(166);
    }

    public static final void disableMode() {
        markVisited(8, 1);
        clearBlockedFlag(8, 6);
        removeAndMarkSleep(165);
        removeFromQueue(166);
    }

    public static final void tryUpgrade() {
        if (!bossActive) {
            // Each complete set of slots 26-29 unlocks the next stage in order: introDone, then
            // isTimerDone, then isLockedOpen. After all three, a complete set only resets the
            // slots and scores.
            if (allNonZero(26, 4)) {
                int k = 0;
                if (!introDone) {
                    clearBlockedFlag(2, 2);
                    markVisited(2, 1);
                    removeFromQueue(12);
                    removeAndMarkSleep(13);
                    introDone = true;
                    showHint(labels2[70]);
                    playSoundEffect(6, 160, 1);
                } else if (!isTimerDone) {
                    clearBlockedFlag(3, 2);
                    markVisited(3, 1);
                    removeFromQueue(14);
                    removeAndMarkSleep(15);
                    isTimerDone = true;
                    showHint(labels2[71]);
                    playSoundEffect(6, 160, 1);
                } else if (!isLockedOpen) {
                    unlockFlags[1] = true;
                    removeAndMarkSleep(30);
                    isLockedOpen = true;
                    removeAndMarkSleep(16);
                    showHint(labels2[72]);
                    playSoundEffect(6, 160, 1);
                }
                // Five slots starting at 26 are queued with column 5, since step 0 keeps each one
                // at the first column.
                drawGrid(26, 5, 5, 5, 0, 1000, false);
                addScore(1000);
            } else {
                addScore(250);
                int n = 4 - countNonZero(26, 4);
                showHint(replacePlaceholder(labels2[69], n + "", 1));
                playSoundEffect(27, 160, 1);
            }
        }
    }
}
