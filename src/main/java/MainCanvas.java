import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that keeps all state in statics; run is the game loop on its own thread and draws a
 * 176x208 screen through paint.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public static int posY;
    public static final byte[] SIG_IHDR = "IHDR".getBytes();
    public static final byte[] SIG_TRNS = "tRNS".getBytes();
    public static final byte[] SIG_IDAT = "IDAT".getBytes();
    public static short[][] shortTable;
    public static byte[] workBuffer = new byte[13986];
    public static Image[] images = new Image[75];
    public static int[] imageIds = new int[75];
    public static int imageCounter = 0;
    public static boolean[] stateFlags;
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Font fontSmallPlain = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int currentFontId = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 176;
    public static int clipH = 208;
    public static int frameCount;
    public static int gameTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timerPaused;
    public static int realTime;
    public static int prevGameTime;
    public static int sampleCount;
    public static int averageStep;
    public static int startTime;
    public static int[] frameTimes = new int[4];
    public static byte[] options;
    public static byte[] dataBytes;
    public static short[] dataShorts;
    public static int[] dataInts;
    public static boolean initialized;
    public static byte savedOption;
    public static boolean showLoading;
    public static int loadingDots;
    public static DataInputStream input;
    public static String[] texts = new String[119];
    public static int[] keyQueue = new int[20];
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEventSeen;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean paintingLoading;
    public static boolean needsRepaint;
    public static GameMidlet midlet;
    public static Thread thread;
    public static MainCanvas instance;
    public static boolean menuClosed;
    public static boolean introMode;
    public static boolean confirmPending;
    public static boolean introInitialized;
    public static boolean menuInitialized;
    public static int confirmItemIndex;
    public static String confirmText;
    public static int selectedIndex;
    public static int viewState;
    public static int menuType;
    public static int scrollTop;
    public static String messageText;
    public static int pendingMenu;
    public static int returnMenu;
    public static int visibleRows;
    public static int subSelectedIndex;
    public static int subScrollTop;
    public static int subVisibleRows;
    public static int introPage;
    public static int confirmTimer;
    public static int activeId;
    public static int[] extraValues;
    public static int gameMode;
    public static int levelIndex;
    public static int scoreValue;
    public static int zoneIndex;
    public static int timerValue;
    public static int pendingMessageFlags;
    public static int pendingMessageX;
    public static int pendingMessageY;
    public static String pendingMessage;
    public static int actionCode;
    public static boolean actionEnabled;
    public static int animFrame;
    public static int resultCode;
    public static int appState;
    public static int itemIndex;
    public static int waitTicks;
    public static boolean specialMode;
    public static int posX;
    public static int effectTimer;
    public static short[][] extraShortTable;
    public static int focusIndex;
    public static int offsetY;
    public static boolean pauseRequested;
    public static int highScore;
    public static int areaIndex;
    public static int bonusValue;

    // Horizontal offset for HCENTER / RIGHT anchors
    public static final int anchorOffsetX(int anchor, int width) {
        // If both bits are set, centering wins; a width of 40 gives 20 for HCENTER.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical offset for VCENTER / BOTTOM anchors
    public static final int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    // Low bits select the font; 0x2000/0x4000 change case, 0x200 adds a shadow, 0x400 an outline
    public static final void drawText(int flags, String text, int x, int y, int anchor) {
        // If both case bits are set, lowercase wins because it is applied last.
        if ((flags & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((flags & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        applyFont(graphics, flags & 0x7f);
        int color = graphics.getColor();
        // Shadow and outline copies are drawn in outlineColor beneath the text, then the caller's
        // color is restored for the main pass.
        graphics.setColor(outlineColor);
        if ((flags & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((flags & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static final int textWidth(int flags, String text) {
        Font font;
        return (font = getFont(flags)).stringWidth(text);
    }

    /**
     * Only ids 0, 1, 2 and 16 map to fonts; others give null here and -1 from fontHeight. The
     * fonts use face 64 proportional, style 1 bold and sizes 8 small, 0 medium, 16 large.
     */
    public static final Font getFont(int flags) {
        int fontId;
        switch (fontId = flags & 0x7f) {
            case 0:
                return fontSmallBold;
            case 1:
                return fontMediumBold;
            case 2:
                return fontLargeBold;
            case 16:
                return fontSmallPlain;
            default:
                return null;
        }
    }

    // Sets the font only when the target, frame or font differs from the last call
    public static final void applyFont(Graphics target, int flags) {
        int fontId = flags & 0x7f;
        // The cache is also keyed on the Graphics and the frame, so a new Graphics or frame always
        // gets setFont again.
        if (fontGraphics == target && fontFrame == frameCount && currentFontId == fontId) {
            return;
        }
        fontGraphics = target;
        fontFrame = frameCount;
        currentFontId = fontId;
        target.setFont(getFont(fontId));
    }

    public static final int fontHeight(int flags) {
        int fontId;
        switch (fontId = flags & 0x7f) {
            case 0:
                return fontSmallBold.getHeight();
            case 1:
                return fontMediumBold.getHeight();
            case 2:
                return fontLargeBold.getHeight();
            case 16:
                return fontSmallPlain.getHeight();
            default:
                return -1;
        }
    }

    public static final void setClipRegion(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        applyClip();
    }

    public static final void applyClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }
        // Swapping keeps the width non-negative; the span covers x1 up to but not including x2.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    // Scanline fill with 8.8 fixed-point edge slopes; vertices are sorted by y first
    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // These three compare-and-swaps sort the vertices so y1 <= y2 <= y3, keeping each x with
        // its y.
        if (y2 < y1) {
            int tempY = y2;
            y2 = y1;
            y1 = tempY;
            int tempX = x2;
            x2 = x1;
            x1 = tempX;
        }
        if (y3 < y2) {
            int tempY = y3;
            y3 = y2;
            y2 = tempY;
            int tempX = x3;
            x3 = x2;
            x2 = tempX;
        }
        if (y2 < y1) {
            int tempY = y2;
            y2 = y1;
            y1 = tempY;
            int tempX = x2;
            x2 = x1;
            x1 = tempX;
        }
        // Triangles lying wholly above the screen or below its 208-pixel height are skipped. Row
        // y3 itself is never filled.
        if (y3 >= 0 && y1 <= 208) {
            int dy12 = y2 - y1;
            int dy13 = y3 - y1;
            int dy23 = y3 - y2;
            int slope12 = 0;
            int slope13 = 0;
            int slope23 = 0;
            if (dy12 != 0) {
                // Slopes are x per row in 8.8 fixed point; shift binds looser than minus, so this
                // is (x2 - x1) << 8. Going from x 0 to 10 over 4 rows gives 640, i.e. 2.5 pixels
                // per row.
                slope12 = (x2 - x1 << 8) / dy12;
            }
            if (dy13 != 0) {
                slope13 = (x3 - x1 << 8) / dy13;
            }
            if (dy23 != 0) {
                slope23 = (x3 - x2 << 8) / dy23;
            }
            int offset12 = 0;
            int offset13 = 0;
            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (offset12 >> 8), y, x1 + (offset13 >> 8));
                offset12 += slope12;
                offset13 += slope13;
            }
            int offset23 = 0;
            for (int y = y2; y < y3; y++) {
                // The long edge keeps its running offset from the top half, so offset13 must not
                // be reset before this loop.
                drawHLine(x2 + (offset23 >> 8), y, x1 + (offset13 >> 8));
                offset23 += slope23;
                offset13 += slope13;
            }
            return;
        }
    }

    public static final void resetTimer() {
        frameCount = 0;
        realTime = 0;
        prevGameTime = 0;
        sampleCount = 0;
        startTime = (int) System.currentTimeMillis();
        frameDelta = 0;
        playTime = 0;
        gameTime = 0;
        timerPaused = false;
        for (int index = 0; index < 4; index++) {
            frameTimes[index] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    // Smooths the game clock over the last four frames and resyncs on large drift
    public static final void updateTimer() {
        frameCount++;
        prevGameTime = gameTime;
        // The millisecond clock is cut to int; differences between two such values stay correct
        // across wraparound.
        realTime = (int) System.currentTimeMillis() - startTime;
        int drift;
        // A jump of more than one second either way moves startTime so realTime lands back on the
        // previous game time, rather than producing one huge frame.
        if ((drift = realTime - prevGameTime) < -1000 || drift > 1000) {
            startTime += drift;
            realTime = (int) System.currentTimeMillis() - startTime;
        }
        for (int index = 0; index < 3; index++) {
            frameTimes[index] = frameTimes[index + 1];
        }
        frameTimes[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        // frameTimes holds the last four realTime samples, oldest first. The step is the span from
        // the oldest kept sample to now divided by the sample count, so the first frame after a
        // reset gets 0.
        averageStep = (realTime - frameTimes[4 - sampleCount]) / sampleCount;
        gameTime += averageStep;
        // Pulls gameTime a quarter of the way toward realTime each frame, so the smoothed clock
        // cannot drift far. For example, realTime 1000 and gameTime 960 give 970.
        gameTime += realTime - gameTime >> 2;
        frameDelta = gameTime - prevGameTime;
        if (inGame && !timerPaused) {
            playTime += frameDelta;
        }
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    public static final void loadOptions() {
        options = readRecord("ropt");
        // Anything but a 3-byte record, including a missing store, falls back to the defaults 1,
        // 0, 0.
        if (options == null || options.length != 3) {
            options = new byte[3];
            for (int index = 0; index < 3; index++) {
                options[index] = 0;
            }
            options[0] = 1;
            options[1] = 0;
        }
        // Option 1 is kept in savedOption and then cleared, so it is saved as 0 unless set again.
        savedOption = options[1];
        options[1] = 0;
    }

    public static final void saveOptions() {
        writeRecord("ropt", options);
    }

    public static final void loadData() {
        try {
            // Layout of /i: 32 bytes, then 391 shorts and 170 ints, big-endian as DataInputStream
            // reads them, 1494 bytes in all.
            openResource("i", 0L);
            dataBytes = new byte[32];
            readFully(0, 32, dataBytes);
            dataShorts = new short[391];
            for (int index = 0; index < 391; index++) {
                dataShorts[index] = input.readShort();
            }
            dataInts = new int[170];
            for (int index = 0; index < 170; index++) {
                dataInts[index] = input.readInt();
            }
            closeInput();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static final void paintScreen() {
        if (paintingLoading) {
            if (showLoading) {
                String label = texts[43];
                // Dots cycle through 1, 2 and 3 on successive loading paints.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    label = new StringBuffer().append(label).append('.').toString();
                }
                loadingDots++;
                int labelWidth;
                // The width is measured with three dots so the box keeps its size; the box is that
                // width plus a quarter.
                int boxWidth = (labelWidth = textWidth(1024, new StringBuffer().append(texts[43]).append("...").toString())) + (labelWidth >> 2);
                int height = fontSmallBold.getHeight();
                int boxY = 104 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(88 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(4364333);
                graphics.fillRect(88 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(88 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                // Anchor 36 is LEFT | BOTTOM, with x fixed at the left edge of the widest label,
                // so added dots grow rightward without shifting the text. 88,104 is the centre of
                // 176x208.
                drawText(1024, label, 88 - (textWidth(1024, new StringBuffer().append(texts[43]).append("...").toString()) >> 1), 104, 36);
                showLoading = false;
                return;
            }
            paintOverlay();
            return;
        }
        if (!inGame) {
            paintMenu();
            return;
        }
        paintGame();
    }

    public static final void tick(int code, int value) {
        if (!initialized) {
            return;
        }
        updateTimer();
        onTick(code, value);
    }

    public static final void showLoadingScreen() {
        showLoading = true;
        forcePaint();
    }

    public final void hideNotify() {
        if (introMode) {
            // dataShorts[4] is a key index, so 50 is subtracted to pass a raw key code back
            // through keyPressed.
            instance.keyPressed(dataShorts[4] - 50);
        }
        stopSounds();
        if (inGame) {
            // Hiding during play drops back to the menu with inGame false.
            pauseGame();
        }
    }

    public final void showNotify() {
        // Clears keys so ones pressed while hidden do not stay down.
        clearKeys();
        needsRepaint = true;
        if (introMode) {
            instance.keyPressed(dataShorts[4] - 50);
        }
    }

    public static final byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // With createIfNecessary false, a missing store throws and the result is null. Record
            // 1 is the only one used.
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    public static final boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean success = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // The store keeps one record: it is added on the first save and overwritten as record
            // 1 afterwards. Closing runs even after a failure, which makes the result false.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return success;
    }

    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void closeInput() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {}
            input = null;
        }
    }

    public static final void openResource(String name, long offset) {
        try {
            // Lets the timer and onTick run around each resource load, but only once init has set
            // initialized.
            tick(4, (int) offset);
            closeInput();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may move fewer bytes than asked, so it repeats until the whole offset is
            // consumed.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            input = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        // read may return fewer bytes than requested, so it loops until length is filled.
        for (; length > 0; length -= read) {
            read = input.read(buffer, offset, length);
            offset += read;
        }
    }

    public static final byte[] loadBytes(int bank, int offset, int length, byte[] buffer) {
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(bank).toString(), (long) offset);
            readFully(0, length, buffer);
            closeInput();
        } catch (IOException e) {}
        return buffer;
    }

    public static final int[] loadInts(int bank, int offset, int length, int[] values) {
        // length is in bytes: 16 gives 4 ints, and a remainder below 4 is ignored. A large enough
        // caller array is reused and is returned even if the read fails.
        if (values == null || values.length < length >> 2) {
            values = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(bank).toString(), (long) offset);
            for (int index = 0; index < length >> 2; index++) {
                values[index] = input.readInt();
            }
            closeInput();
            return values;
        } catch (IOException e) {}
        return values;
    }

    public static final short[] loadShorts(int bank, int offset, int length, short[] values) {
        if (values == null || values.length < length >> 1) {
            values = new short[length >> 1];
        }
        try {
            openResource(new StringBuffer("b").append(bank).toString(), (long) offset);
            for (int index = 0; index < length >> 1; index++) {
                values[index] = input.readShort();
            }
            closeInput();
            return values;
        } catch (Exception e) {}
        return values;
    }

    // Loads a group of strings unless its first entry is already present
    public static final void loadTexts(int group) {
        // dataShorts[41 + group] and dataShorts[42 + group] bound the group's text indices, end
        // exclusive, and dataInts[group] is its byte offset in /l. Only the first entry is checked
        // to see if the group is cached.
        if (texts[dataShorts[41 + group]] != null) {
            return;
        }
        try {
            openResource("l", (long) dataInts[group]);
            for (int index = dataShorts[41 + group]; index < dataShorts[41 + (group + 1)]; index++) {
                texts[index] = input.readUTF();
            }
            closeInput();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Replaces the first "%n" placeholder
    public static final String replaceParam(String text, String value, int number) {
        int indexOf;
        if ((indexOf = text.indexOf(new StringBuffer("%").append(number).toString())) == -1) {
            return text;
        }
        String result;
        // Skips exactly two characters after the match, which fits single-digit numbers; "Score
        // %1" with "40" gives "Score 40".
        return result = new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    public static final String replaceParams(String text, String[] values) {
        for (int index = 0; index < values.length; index++) {
            text = replaceParam(text, values[index], index + 1);
        }
        return text;
    }

    public static final void clearKeys() {
        keyQueueSize = 0;
        for (int index = 0; index < 110; index++) {
            keysDown[index] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        int tooHigh = 0;
        // Only key codes -50 to 59 are kept; adding 50 maps them to indices 0 to 109 of keysDown.
        if (keyCode + 50 >= 110) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        keyEventSeen = true;
        // The queue has 20 slots; at 19 pending events, it and the held-key table are cleared
        // before adding, so bursts between frames are dropped instead of overflowing.
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int keyCode) {
        int tooHigh = 0;
        if (keyCode + 50 >= 110) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (keyCode < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        keyEventSeen = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    public final void processKeys() {
        for (int index = 0; index < keyQueueSize; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keysDown[key] = true;
                if (!inGame) {
                    menuKeyPressed(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
                if (inGame) {
                    gameKeyReleased(key);
                }
            }
        }
        keyQueueSize = 0;
    }

    // A binding below 65536 is a single key; otherwise the high half is a count and the low half an index into the key list
    public static final boolean matchesKey(int key, int binding) {
        if (binding < 65536) {
            boolean match = false;
            if (key == binding) {
                match = true;
            }
            return match;
        }
        // For example, binding 0x30120 checks the three entries dataShorts[288] to dataShorts[290]
        // against the key index.
        for (int index = 0; index < binding >> 16; index++) {
            if (dataShorts[(binding & 0xFFFF) + index] == key) {
                return true;
            }
        }
        return false;
    }

    public static final int digitForKey(int key) {
        int digit;
        // Index 98 is key code 48, Canvas.KEY_NUM0, so the ten number keys give 0 to 9.
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    public final void repaintNow() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics target) {
        // The Graphics may differ from one paint to the next, so the font cache is invalidated.
        currentFontId = -1;
        // Paints the system requests on its own draw nothing; only repaintNow sets this flag.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        // The drawing helpers use this static, so they only work inside paint.
        graphics = target;
        paintScreen();
        paintDone = true;
    }

    public static final void forcePaint() {
        // Does nothing while a requested paint has not finished. Otherwise it draws the loading
        // screen or overlay and yields until that paint completes.
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        paintingLoading = true;
        instance.repaintNow();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        paintingLoading = false;
    }

    public static final void init() {
        if (initialized) {
            return;
        }
        loadOptions();
        loadTexts(1);
        // initialized is set only after options and texts load, so the tick inside openResource
        // leaves the timer alone until then.
        initialized = true;
        resetIntro();
        initResources();
    }

    public final void run() {
        initialized = false;
        activeId = -1;
        paintDone = true;
        loadData();
        init();
        gameStarted = false;
        inGame = false;
        paintingLoading = false;
        needsRepaint = false;
        showLoading = false;
        openMenu();
        clearKeys();
        while (thread != null) {
            updateTimer();
            processKeys();
            // shutdown can clear thread from another thread at any time, so it is rechecked after
            // each step.
            if (thread == null) {
                return;
            }
            if (inGame) {
                if (!updateGame()) {
                    if (thread == null) {
                        return;
                    }
                    endGame();
                    resetTimer();
                    gameStarted = false;
                    inGame = false;
                    needsRepaint = false;
                    openMenu();
                    clearKeys();
                }
            } else if (!updateMenu()) {
                if (thread == null) {
                    return;
                }
                needsRepaint = false;
                inGame = true;
                // The first exit from the menu starts a new game; later exits resume it and reshow
                // any pending message.
                if (!gameStarted) {
                    clearMessages();
                    resetTimer();
                    gameStarted = true;
                    startGame();
                } else if (pendingMessage != null) {
                    showMessage(pendingMessageFlags, pendingMessage, pendingMessageX, pendingMessageY, false);
                }
                clearKeys();
            }
            if (thread == null) {
                return;
            }
            if (needsRepaint) {
                instance.repaintNow();
                // Keeps yielding while the paint is pending or keys keep arriving, so input is
                // queued before the next update.
                do {
                    keyEventSeen = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!paintDone || keyEventSeen);
                needsRepaint = false;
                continue;
            }
            if (thread == null) {
                return;
            }
            try {
                Thread.yield();
            } catch (Exception e) {}
        }
    }

    public static final void shutdown() {
        // Clearing thread first makes the loop in run stop at its next check.
        thread = null;
        stopSounds();
        saveOptions();
    }

    public static final void exitApp() {
        midlet.quit();
    }

    public static final void pauseGame() {
        inGame = false;
        openMenu();
    }

    public static final void resetIntro() {
        introMode = true;
        introInitialized = false;
        menuInitialized = false;
        pendingMenu = -1;
        returnMenu = -1;
        confirmPending = false;
        introPage = 1;
    }

    public static final void openMenu() {
        if (introMode) {
            setupIntro(10);
            loadTexts(3);
            options[0] = 0;
            checkConfirm(17);
            return;
        }
        // Rows left between the header and footer, each one small-bold line high. With a 12-pixel
        // font this is (208 - 24 - 20) / 12 = 13.
        visibleRows = (208 - (fontHeight(1024) + 4 + 8) - (fontHeight(0) + 4 + 4)) / fontHeight(0);
        menuClosed = false;
        clearMenu();
        if (gameStarted) {
            if (returnMenu != -1) {
                showMenu(returnMenu);
                returnMenu = -1;
            } else {
                showMenu(10);
            }
            stopSounds();
            return;
        }
        loadTexts(0);
        if (!menuInitialized) {
            initMenu();
            menuInitialized = true;
        }
        showMenu(8);
        if (pendingMenu != -1) {
            showMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    public static final void clearMessages() {
        messageText = null;
        confirmText = null;
    }

    // Returns false once the menu has been closed
    public static final boolean updateMenu() {
        if (introMode) {
            if (!confirmPending) {
                if (!introInitialized) {
                    initIntro();
                    introInitialized = true;
                }
                updateIntro();
            }
            needsRepaint = true;
            return true;
        }
        if (menuClosed) {
            return false;
        }
        // Scrolls just enough that selectedIndex lies in [scrollTop, scrollTop + visibleRows);
        // with 5 rows and index 7, scrollTop becomes 3.
        while (scrollTop > selectedIndex) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
            scrollTop++;
        }
        if (menuType == 0) {
            fontHeight(0);
            fontHeight(0);
        } else if (menuType == 3) {
            while (subScrollTop > subSelectedIndex) {
                subScrollTop--;
            }
            while (subScrollTop + subVisibleRows <= subSelectedIndex) {
                subScrollTop++;
            }
            fontHeight(0);
            fontHeight(0);
        }
        needsRepaint = true;
        return true;
    }

    // Shows a confirmation prompt for items that need one; true when the item may run now
    public static final boolean checkConfirm(int f) {
        // Item f starts at dataShorts[287 + 4f]: the first short is its type, the second its
        // parameter and the fourth a text index. A second short equal to 1 asks for confirmation.
        short confirmFlag = dataShorts[287 + (f * 4 + 1)];
        // The first call shows the prompt and returns false; while confirmPending stays set, later
        // calls return true so the item runs.
        if (!confirmPending && confirmFlag == 1) {
            confirmPending = true;
            confirmItemIndex = f;
            confirmText = replaceParam(texts[28], texts[dataShorts[287 + (f * 4 + 3)]], 1);
            // Flags 512 draw a shadowed small-bold line. x 172 is 4 pixels inside the 176-pixel
            // width, and y sits just above the footer area.
            showMessage(512, confirmText, 172, 208 - (fontHeight(1024) + 4 + 8) - (fontHeight(0) + 4 + 4), false);
            confirmTimer = 0;
            return false;
        }
        return true;
    }

    public static final void activateMenuItem(int item, int action) {
        short type = dataShorts[287 + item * 4];
        short param = dataShorts[287 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            showMenu(param);
        }
        if (type == 4 && action == 1) {
            // Toggles between 0 and 1 and saves at once. Switching option 0 either way stops
            // sounds.
            options[param] = (byte) (1 - options[param]);
            saveOptions();
            if (param == 0) {
                stopSounds();
            }
        }
        if (type == 5) {
            if (action == 1) {
                // Action 1 passes 100, while actions 2 and 3 step by one.
                adjustOption(param, 100);
            }
            if (action == 2) {
                adjustOption(param, 1);
            }
            if (action == 3) {
                adjustOption(param, -1);
            }
            if (param == 0 && options[param] == 0) {
                stopSounds();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && checkConfirm(item)) {
            startMenuAction(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            executeMenuCommand(item);
        }
    }
}
