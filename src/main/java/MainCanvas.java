import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that keeps all state in statics; run is the game loop on its own thread and draws a
 * 176x208 screen through paint.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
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
    public static int currentTime;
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
    public static byte[] buffer2;
    public static short[] stateFlags;
    public static int[] dataOffsets;
    public static boolean initialized;
    public static byte savedOption;
    public static boolean showLoading;
    public static int loadingDots;
    public static DataInputStream input;
    public static String[] labels2 = new String[119];          // UI/dialog label text strings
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
    public static int menuParent;
    public static int pendingMessageFlags;
    public static int pendingMessageX;
    public static int pendingMessageY;
    public static String pendingMessage;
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
    public static int lastCheckTime;
    public static int endX;
    public static int cursorStep;
    public static int keyStep;
    public static int lastScoreTick;
    public static int comboCount;
    public static int activeBody;
    public static boolean ballReleased;
    public static boolean ballLost;
    public static int direction;
    public static int hintStartTime;
    public static int hintInterval;
    public static int holePositions[];
    public static int nextSpawnTime;
    public static boolean busy;
    public static int alarmStart;
    public static boolean flashActive;
    public static int bonusPoints;
    public static boolean unlockFlags[];
    public static byte dataBytesA[];
    public static boolean bossActive;
    public static int activeEntities;
    // Six values per entity; index 2 and 3 are velocities, index 4 the state
    public static int ballPositions[];
    public static int delayTimer;
    public static int currentTime2;
    public static DataOutputStream dos;
    public static DataInputStream dis;
    public static String[] hintStrings;
    public static boolean alive;
    public static int gridCols2;
    public static int plungerPull;
    public static int cursorX;
    public static int animTime;
    public static int dropX;
    public static int activeHole;
    public static int[] frameOffsets;
    public static int fadeLevel;
    public static int flashTimer;
    public static int[] flashColors;
    public static boolean dialogDirty;
    public static int lapIndex;
    public static int bonus;
    public static short[] polygonLayers;
    public static int[] tileOffsets;
    public static short[] tileData;
    public static int bossPartTimer;
    public static int bossPartIndex;
    public static int gameState;
    public static int[] bossPartCounts;
    public static int attempts;
    public static Image[] images = new Image[75];
    public static int[] cellValues;
    public static String[] cellNames;
    public static short[] sinTable;
    public static int mapWidth;
    public static int mapHeight;
    public static int motionCount;
    public static int[] animQueue;
    public static byte[] zoneStates;
    public static int[] animInfo;
    public static byte[] configData;
    public static int shakeTime;
    public static int windCounter;
    public static int[] bossPartHealth;
    public static byte[] actorFlags;
    public static int[] actorParams;
    public static int previousState;
    public static int cameraX;
    public static int cameraY;
    public static boolean bossEnraged;
    public static int endingFlag;
    public static int endingTimer;
    public static boolean creditsFlag;
    public static boolean creditsDone;
    public static boolean extraFlag;
    public static boolean extraDone;
    public static int lastTap;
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
  public static int artime;
  public static ByteArrayOutputStream os;
  public static ByteArrayInputStream is;
  public static int firstStage;
  public static int textMaxScroll;
  public static int textX;
  public static int textY;
  public static int textId;
  public static int textScroll;
  public static boolean dialogFlag;
  public static int curLayer;
  public static int bgWidth;
  public static int bgHeight;
  public static short[] layerOrigins;
  public static int shakeDirection;
  public static byte[] saveData;
  public static boolean overlayTransparent;
  public static int targetCameraX;
  public static int targetCameraY;
  public static int savedTime;
  public static boolean continued;
    public static int noGravityTimer;
    /**
     * One array per 8192-unit cell, or null for an empty cell. Each entry packs obj << 8 | edge,
     * so unpacking it only works for edge < 256 and obj < 128.
     */
    public static short[][] gridCells;
    public static int gridColumns;
    public static int gridRows;
    public static short[] coordTable;
    /**
     * Five shorts per edge: start vertex, end vertex, normal x, normal y, flags. Flag bit 0
     * enables collision, 0xc0 makes a hit block, 0x80 adds a push whose size comes from bits 0x7e,
     * and the high byte is the tag.
     */
    public static short[] edgeData;
    /**
     * The first polygonCount entries are each object's start offset into edgeData. The next
     * polygonCount entries are its edge counts.
     */
    public static int[] edgeStart;
    public static int polygonCount;
    public static int[] boundingBoxes;
    public static int[] polygonOffsets;
    public static byte[] zoneSides;
    public static byte[] resourceIds;
    public static int hitResult;
    public static int hitEdge;
    public static int hitObject;
    public static int[] tmpPoint;
    /**
     * Triples of distance, object and edge, kept in ascending distance order. Its capacity of 96
     * allows 32 hits per query.
     */
    public static int[] hits;
    public static int hitCount;
    public static int scrollOffset;
    public static int highlightedIndex;


	public static int[] crcTable;
	public static int crc;


	public static int sceneIndex,
			pngLength;


	/**
	 * PNG chunk type tags, four ASCII bytes each.
	 */
	public static final byte[] chunkIhdr = new byte[]{(byte) 'I', (byte) 'H', (byte) 'D', (byte) 'R'};
	public static final byte[] chunkPlte = new byte[]{(byte) 'P', (byte) 'L', (byte) 'T', (byte) 'E'};
	public static final byte[] chunkTrns = new byte[]{(byte) 't', (byte) 'R', (byte) 'N', (byte) 'S'};
	public static final byte[] chunkIend = new byte[]{(byte) 'I', (byte) 'E', (byte) 'N', (byte) 'D'};
	public static final byte[] chunkIdat = new byte[]{(byte) 'I', (byte) 'D', (byte) 'A', (byte) 'T'};


	public static short[][] sceneTileGroups;


	public static boolean audioEnabled = false;
	public static byte[] buffer = new byte[4096];


	/**
	 * buffer3 holds both the packed input and the PNG output. imageBuffer has the same size to
	 * hold a copy of any packed image.
	 */
	public static byte[] buffer3 = new byte[13986];
	public static byte[] imageBuffer = new byte[13986];


	public static int tileOffset;
	public static int tileWidth;
	public static int elapsedTicks;
	public static int[] imageFlags = new int[75];
	public static int tileLength;


	public static int soundStartTick = 0;
	public static int pendingCount = 0;
	public static int counter2 = 0;
	public static boolean[] soundLoaded;


	public static VolumeControl volumeControl;
	public static Player[] players;


	public static PlayerListener playerListener = new PlayerListener() {

		public final void playerUpdate(Player player, String event, Object data) {
		}
	};


	public static int currentMusic;
	public static Sound[] sounds;
	public static int currentSfx;
	public static boolean paused = false;


	public static int[] menuItems = new int[8];
	public static int menuCount;
	public static int loadingTimer;
    public static String[] queueTexts = new String[20];


    public static int pendingEffect;
    public static boolean phaseTwoStarted;
    public static boolean fadeStarted;
    public static int[] queueTimers;
    public static int[] queueTypes;
    public static int queueCount;
    public static int accumulatedY;
    public static int blinkTimer;
    public static int transitionStart;
    public static int lastKeyCode;
    public static int animationStep;
    public static int angle2;
    public static int angleStep;
   public static int stageIndex;
   public static String statusLine;
   public static int[] zoneData;
   public static byte[] forceProfile;
    // Per zone, 15 ints: bounding box [0..3], corner points [4..13] (the last repeats the first), radius [14]
    public static int[] bounds;


    public static int currentScreen = -1;


    public static int cellCount;
    public static int cellIndex;
    public static int cellState;
    public static int bulletX[] = new int[100],
                       bulletY[] = new int[100];
    public static String bulletNames[] = new String[100],
                   messages[] = new String[100];
    public static boolean bulletActive = false;


    public static int boxX,
                       actionIndex,
                       boxWidth,
                       boxHeight;
    public static int enemyHealth;
    public static int enemyFlag;


    public static int itemCount;


    public static int day,                 // day of month
                       lastDrawTime,
                       projectileY,
                       projectileFlag = -1;


    public static String dateBuffer;


    public static Random random;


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
        currentTime = 0;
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
        prevGameTime = currentTime;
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
        currentTime += averageStep;
        // Pulls currentTime a quarter of the way toward realTime each frame, so the smoothed clock
        // cannot drift far. For example, realTime 1000 and currentTime 960 give 970.
        currentTime += realTime - currentTime >> 2;
        frameDelta = currentTime - prevGameTime;
        if (inGame && !timerPaused) {
            playTime += frameDelta;
        }
        if (currentTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = currentTime;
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
            buffer2 = new byte[32];
            readFully(0, 32, buffer2);
            stateFlags = new short[391];
            for (int index = 0; index < 391; index++) {
                stateFlags[index] = input.readShort();
            }
            dataOffsets = new int[170];
            for (int index = 0; index < 170; index++) {
                dataOffsets[index] = input.readInt();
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
                String label = labels2[43];
                // Dots cycle through 1, 2 and 3 on successive loading paints.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    label = new StringBuffer().append(label).append('.').toString();
                }
                loadingDots++;
                int labelWidth;
                // The width is measured with three dots so the box keeps its size; the box is that
                // width plus a quarter.
                int boxWidth = (labelWidth = textWidth(1024, new StringBuffer().append(labels2[43]).append("...").toString())) + (labelWidth >> 2);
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
                drawText(1024, label, 88 - (textWidth(1024, new StringBuffer().append(labels2[43]).append("...").toString()) >> 1), 104, 36);
                showLoading = false;
                return;
            }
            drawLoading();
            return;
        }
        if (!inGame) {
            paintMenu();
            return;
        }
        drawMap();
    }


    public static final void tick(int code, int value) {
        if (!initialized) {
            return;
        }
        updateTimer();
        handleEvent(code, value);
    }


    public static final void showLoadingScreen() {
        showLoading = true;
        forcePaint();
    }


    public final void hideNotify() {
        if (introMode) {
            // stateFlags[4] is a key index, so 50 is subtracted to pass a raw key code back
            // through keyPressed.
            instance.keyPressed(stateFlags[4] - 50);
        }
        stopAllSounds();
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
            instance.keyPressed(stateFlags[4] - 50);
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
        // stateFlags[41 + group] and stateFlags[42 + group] bound the group's text indices, end
        // exclusive, and dataOffsets[group] is its byte offset in /l. Only the first entry is checked
        // to see if the group is cached.
        if (labels2[stateFlags[41 + group]] != null) {
            return;
        }
        try {
            openResource("l", (long) dataOffsets[group]);
            for (int index = stateFlags[41 + group]; index < stateFlags[41 + (group + 1)]; index++) {
                labels2[index] = input.readUTF();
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
                    handleInput2(key);
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
                if (inGame) {
                    handleFireKeys(key);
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
        // For example, binding 0x30120 checks the three entries stateFlags[288] to stateFlags[290]
        // against the key index.
        for (int index = 0; index < binding >> 16; index++) {
            if (stateFlags[(binding & 0xFFFF) + index] == key) {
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
        // initialized is set only after options and labels2 load, so the tick inside openResource
        // leaves the timer alone until then.
        initialized = true;
        resetIntro();
        initGame();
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
                if (!updateFrame()) {
                    if (thread == null) {
                        return;
                    }
                    releaseLevel();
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
                    startLevel();
                } else if (pendingMessage != null) {
                    layoutText(pendingMessageFlags, pendingMessage, pendingMessageX, pendingMessageY, false);
                }
                clearKeys();
            }
            if (thread == null) {
                return;
            }
            if (needsRepaint) {
                instance.repaintNow();
                // Keeps waiting while the paint is pending or keys keep arriving, so input is
                // queued before the next update. A frame lasts at least 30 ms, as on the phones
                // the game was made for: the 1 ms minimum step and the per-frame decay of the
                // nudge counter assume it, and a fast host would otherwise run the game clock
                // ahead of real time.
                do {
                    keyEventSeen = false;
                    try {
                        Thread.sleep(30);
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
        stopAllSounds();
        saveOptions();
    }


    public static final void exitApp() {
        midlet.exitApp();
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
            loadSprite(10);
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
            stopAllSounds();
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
                    resetState2();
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
        // Item f starts at stateFlags[287 + 4f]: the first short is its type, the second its
        // parameter and the fourth a text index. A second short equal to 1 asks for confirmation.
        short confirmFlag = stateFlags[287 + (f * 4 + 1)];
        // The first call shows the prompt and returns false; while confirmPending stays set, later
        // calls return true so the item runs.
        if (!confirmPending && confirmFlag == 1) {
            confirmPending = true;
            confirmItemIndex = f;
            confirmText = replaceParam(labels2[28], labels2[stateFlags[287 + (f * 4 + 3)]], 1);
            // Flags 512 draw a shadowed small-bold line. x 172 is 4 pixels inside the 176-pixel
            // width, and y sits just above the footer area.
            layoutText(512, confirmText, 172, 208 - (fontHeight(1024) + 4 + 8) - (fontHeight(0) + 4 + 4), false);
            confirmTimer = 0;
            return false;
        }
        return true;
    }


    public static final void activateMenuItem(int item, int action) {
        short type = stateFlags[287 + item * 4];
        short param = stateFlags[287 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            showMenu(param);
        }
        if (type == 4 && action == 1) {
            // Toggles between 0 and 1 and saves at once. Switching option 0 either way stops
            // sounds.
            options[param] = (byte) (1 - options[param]);
            saveOptions();
            if (param == 0) {
                stopAllSounds();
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
                stopAllSounds();
            }
            saveOptions();
        }
        if (type == 2 && action == 1 && checkConfirm(item)) {
            onKeyAction(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            executeMenuCommand(item);
        }
    }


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
                    queueAnimation(54, 5, 500, true);
                } else if (!bossActive && event == 4 && dataBytesA[55] == 0) {
                    addPoints(300);
                    queueAnimation(55, 5, 500, true);
                } else if (!bossActive && event == 1 && dataBytesA[56] == 0) {
                    addPoints(300);
                    queueAnimation(56, 5, 500, true);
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
                    measureText(replaceParam(labels2[60], new StringBuffer().append(3 - countNonZero(54, 3)).toString(), 1));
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
                    setObjectOff(16);
                    unlockFlags[1] = false;
                }
                break;
            case 2:
                // Accepts the event only within 2000 ms after object 28's event 2 stamped endX.
                if (event == 3 && introDone && dataBytesA[13] == 1 && currentTime2 - endX < 2000) {
                    introDone = false;
                    clearEdgeFlags(2, 1);
                    enableEdges(2, 2);
                    setObjectOff(26);
                    setObjectOff(13);
                    setObjectOn(12);
                }
                break;
            case 3:
                // Same 2000 ms rule, measured from cursorStep, which object 28's event 1 stamps.
                if (event == 3 && isTimerDone && dataBytesA[15] == 1 && currentTime2 - cursorStep < 2000) {
                    isTimerDone = false;
                    clearEdgeFlags(3, 1);
                    enableEdges(3, 2);
                    setObjectOff(29);
                    setObjectOff(15);
                    setObjectOn(14);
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
                                enableEdges(23, 1 + n);
                            }
                            for (int n = 0; n < 4; n++) {
                                // Indices 19–22 are written, so unlockFlags needs at least 23
                                // entries.
                                unlockFlags[19 + n] = true;
                                setObjectOff(67 + n);
                                setObjectOff(82 + n);
                                setObjectOn(17 + n);
                            }
                            flashActive = false;
                            for (int n = 0; n < 3; n++) {
                                resetPolygonOffset(16 + n);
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
                            messageTime = measureText(replaceParam(labels2[98], new StringBuffer().append(countdown).toString(), 1));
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
                                queueAnimation(79 - slot, 5, messageTime, true);
                                break;
                            }
                        }
                    } else {
                        disableMode();
                    }
                    // messageTime stays 0 when slot 165 is clear, so the value passed here is then
                    // 0.
                    setActor(entity, 48512, 63360, 4500, -4500, messageTime, false);
                    result = false;
                    break;
                }
                if (!bossActive && event == 8) {
                    handleTargetHit();
                    addPoints(500);
                    if (dataBytesA[65] == 0) {
                        queueAnimation(65, 5, 500, true);
                        break;
                    }
                    if (dataBytesA[66] == 0) {
                        queueAnimation(66, 5, 500, true);
                        break;
                    }
                    queueAnimation(65, 5, 1000, false);
                    queueAnimation(66, 5, 1000, false);
                    addPoints(500);
                    for (int n = 0; n < 3; n++) {
                        if (dataBytesA[106 + n] == 0) {
                            queueAnimation(106 + n, 5, 1000, true);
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
                        setActor(entity, 6784, 56448, 1750, 500, 10000, false);
                        result = false;
                        addPoints(5000);
                        sound = 10;
                        break;
                    }
                    measureText(labels2[62]);
                    drawGrid(49, 5, 5, 5, 0, 0, false);
                    ballPositions[entity * 6 + 2] = 0;
                    ballPositions[entity * 6 + 3] = 0;
                    setActor(entity, 6784, 56448, 1750, 500, 1000, false);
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
                                    startAnimation(31 + n, 8, 0x3fffff);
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
                        measureText(replaceParam(labels2[85], new StringBuffer().append(3 - countOnes(57, 3)).toString(), 1));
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
                                    startAnimation(34 + n, 8, 0x3fffff);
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
                        measureText(replaceParam(labels2[85], new StringBuffer().append(3 - countOnes(60, 3)).toString(), 1));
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
                    handleTargetHit();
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
                                    setObjectOff(71 + n);
                                    setObjectOff(74 + n);
                                    setObjectOff(86 + n);
                                    sequenceTime = -1;
                                    sound = 13;
                                    soundParam = 160;
                                    matched = 1;
                                } else {
                                    sequenceTime = -1;
                                    setObjectOff(71 + expectedIndex);
                                    setObjectOff(74 + expectedIndex);
                                    setObjectOff(86 + expectedIndex);
                                    sound = 27;
                                }
                            }
                            if (dataBytesA[74 + n] == 0 || allNonZero(74, 3)) {
                                if (allOne(74, 3)) {
                                    setObjectOn(71 + n);
                                    setObjectOn(86 + n);
                                    addPoints(500);
                                } else {
                                    addPoints(500);
                                    queueAnimation(74 + n, 5, 750, true);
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
                                        measureText(replaceParam(labels2[56], new StringBuffer().append(3 - (1 + countOnes(74, 3))).toString(), 1));
                                    }
                                }
                            }
                            if (allOne(71, 3)) {
                                int bonus = 1500;
                                placeFirstFree(21, 5, 5);
                                placeFirstFree(89, 5, 5);
                                if (allOne(21, 5)) {
                                    // A full set of five pays 11500 plus bonusPoints, capped at
                                    // 45000. With bonusPoints 40000 the sum of 51500 drops to
                                    // 45000. Otherwise the bonus stays 1500.
                                    if ((bonus = 1500 + (10000 + bonusPoints)) > 45000) {
                                        bonus = 45000;
                                    }
                                    measureText(replaceParam(labels2[77], new StringBuffer().append(bonus).toString(), 1));
                                } else if ((dataBytesA[25] & 2) == 2) {
                                    measureText(new StringBuffer()
                                            .append(replaceParam(labels2[75],
                                            new StringBuffer().append(2 * (1 + countOnes(89, 5))).toString(), 1)).append('\n')
                                            .append(labels2[76]).toString());
                                } else {
                                    measureText(replaceParam(labels2[75], new StringBuffer().append(2 * (1 + countOnes(89, 5))).toString(), 1));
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
                unlockItem(0);
                sound = 26;
                break;
            case 20:
                unlockItem(1);
                sound = 26;
                break;
            case 21:
                unlockItem(2);
                sound = 26;
                break;
            case 22:
                unlockItem(3);
                sound = 26;
                break;
            case 23:
                if (!bossActive && allNonZero(67, 4)) {
                    int chosen = 0;
                    // Each choice is taken only while a single entity remains. Events 1–3 map to
                    // slots 94–96 and to unlockFlags 16–18.
                    if (event == 1 && activeEntities == 1) {
                        setObjectOn(94);
                        unlockFlags[16] = true;
                        clearEdgeFlags(23, 1);
                        result = false;
                        chosen = 1;
                    } else if (event == 2 && activeEntities == 1) {
                        setObjectOn(95);
                        unlockFlags[17] = true;
                        clearEdgeFlags(23, 2);
                        result = false;
                        chosen = 1;
                    } else if (event == 3 && activeEntities == 1) {
                        setObjectOn(96);
                        unlockFlags[18] = true;
                        clearEdgeFlags(23, 3);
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
                            clearEdgeFlags(2, 2);
                            enableEdges(2, 1);
                            clearEdgeFlags(3, 2);
                            enableEdges(3, 1);
                            unlockFlags[1] = true;
                            setObjectOn(15);
                            setObjectOff(14);
                            setObjectOn(13);
                            setObjectOff(12);
                            setObjectOn(16);
                            // Entity 0 returns to the first start pair. The other two pairs are
                            // initialised only where isAreaFree allows.
                            ballPositions[0] = holePositions[0];
                            ballPositions[1] = holePositions[1];
                            if (addEntry(holePositions[2], holePositions[3], 0, 0, 0)) {
                                setActor(activeEntities - 1, holePositions[2], holePositions[3], 0, 0, 0, true);
                                result = false;
                            }
                            if (addEntry(holePositions[4], holePositions[5], 0, 0, 0)) {
                                setActor(activeEntities - 1, holePositions[4], holePositions[5], 0, 0, 0, true);
                                result = false;
                            }
                            // Fixed start velocities for the first three records: vertical 400,
                            // horizontal 300, 0 and -300. This writes up to index 17, so
                            // ballPositions must hold at least 18 ints whatever activeEntities is.
                            for (int n = 0; n < 3; n++) {
                                setObjectOff(94 + n);
                                ballPositions[n * 6 + 3] = 400;
                                ballPositions[n * 6 + 2] = 300 - n * 300;
                            }
                            layoutText(labels2[66], 0);
                            sound = 8;
                            soundParam = 160;
                            flashActive = true;
                            break;
                        }
                        int pending = 0;
                        // The message time plus 1500 ms sets nextSpawnTime, and the entity is
                        // held a further 500 ms past that.
                        int waitTime = 1500 + layoutText(replaceParam(labels2[67], new StringBuffer().append(3 - countOnes(94, 3)).toString(), 1), 0);
                        nextSpawnTime = currentTime2 + waitTime;
                        // Re-placed at entity 0's current position.
                        setActor(entity, ballPositions[0], ballPositions[1], 0, 0, waitTime + 500, true);
                        result = false;
                        drawGrid(67, 4, 20, 23, 1, 2100, false);
                        drawGrid(82, 4, 20, 23, 1, 2100, false);
                        for (int n = 0; n < 4; n++) {
                            unlockFlags[19 + n] = true;
                            setObjectOn(17 + n);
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
                            queueAnimation(27, 5, 1000, true);
                            tryUpgrade();
                        }
                        break;
                    }
                    if (event == 1 && dataBytesA[28] == 0) {
                        queueAnimation(28, 5, 1000, true);
                        tryUpgrade();
                    }
                }
                break;
            case 26:
                if (event == 1) {
                    ballReleased = true;
                }
                if (event == 3) {
                    // The bonus and sequence windows open only when none of slots 94–96 is active.
                    if (countNonZero(94, 3) == 0) {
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
                            queueAnimation(26, 5, 1000, true);
                            tryUpgrade();
                        }
                    }
                    if (event == 1) {
                        cursorStep = currentTime2;
                        if (dataBytesA[29] == 0) {
                            queueAnimation(29, 5, 1000, true);
                            tryUpgrade();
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
                                        setObjectOn(34 + n);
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
                            enableEdges(29, 3);
                            setObjectOn(164);
                            setObjectOff(163);
                            drawGrid(31, 3, 9, 12, 1, 1500, false);
                            drawGrid(34, 3, 9, 12, 1, 1500, false);
                            drawGrid(57, 3, 9, 12, -1, 1500, false);
                            drawGrid(60, 3, 9, 12, -1, 1500, false);
                            drawGrid(43, 6, 9, 12, 1, 1500, false);
                            drawGrid(63, 2, 9, 12, 1, 1500, false);
                            setObjectOff(80);
                            setObjectOff(81);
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
                                        setObjectOn(31 + n);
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
                                        setObjectOn(43 + n);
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
                    if (event == 4 && (pendingSlot = submitScores()) >= 0) {
                        setActor(entity, 3456, 9088, 0, 500, pendingSlot, false);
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
                        queueAnimation(63, 5, 500, true);
                        sound = 26;
                    } else if (dataBytesA[64] == 0 && event == 3) {
                        queueAnimation(64, 5, 500, true);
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
                                    startAnimation(43 + n, 8, 0x3fffff);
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
                    measureText(replaceParam(labels2[85], "1", 1));
                    break;
                }
            case 32:
                if (event == 1) {
                    lastCheckTime = currentTime2;
                }
                break;
            case 33:
                if (!bossActive && event == 1) {
                    addPoints(50);
                    startShake(50);
                    sound = 22;
                    queueAnimation(10, 16, 200, false);
                }
                break;
            case 34:
                if (!bossActive && event == 1) {
                    addPoints(50);
                    startShake(50);
                    sound = 22;
                    queueAnimation(11, 16, 200, false);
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
                measureText(replaceParam(labels2[55], new StringBuffer().append(1500 + 1500 * comboCount).toString(), 1));
                addPoints(1500 * comboCount);
            } else {
                comboCount = 0;
            }
            // The stamp moves on every call, including one that reset the combo, so the window
            // always counts from the latest hit.
            lastScoreTick = currentTime2;
        }
    }


    public static final void handleTargetHit() {
        // Hits count only outside boss mode and within 3000 of lastCheckTime. The stamp is cleared
        // at once, so it must be set again before another hit counts.
        if (!bossActive && currentTime2 - lastCheckTime < 3000) {
            lastCheckTime = 0;
            // Entries are tried in the order 39, 42, 38, 41, 37, 40, and each hit lights only the
            // first unlit one.
            for (int i = 0; i < 3; i++) {
                if (dataBytesA[39 - i] == 0) {
                    setObjectOn(39 - i);
                    // The two ranges 37 to 39 and 40 to 42 hold six entries; with four lit, 2 is
                    // shown.
                    int left = 6 - (countOnes(37, 3) + countOnes(40, 3));
                    measureText(replaceParam(labels2[95], "" + left, 1));
                    // Lighting 39 also lights the first unlit entry of 79, 78, 77.
                    if (i == 0) {
                        for (int j = 0; j < 3; j++) {
                            if (dataBytesA[79 - j] == 0) {
                                startAnimation(79 - j, 8, 4194303);
                                break;
                            }
                        }
                    }
                    playSoundEffect(19, 160, 1);
                    return;
                }
                if (dataBytesA[42 - i] == 0) {
                    setObjectOn(42 - i);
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
                        measureText(replaceParam(labels2[95], left + "", 1));
                    }
                    return;
                }
            }
        }
    }


    public static final void resetPlunger() {// Clears launch power and pull distance
        gridCols2 = 0;
        plungerPull = 0;
        resetObjectOffset(9);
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
            int j2 = tileOffsets[19];
            // Scales tileData[49] minus 7 to sixteen fractional bits over a span of 176; a
            // value of 95 gives (88 << 16) / 176 = 32768. updateTable rebuilds the same value, and
            // the two must agree.
            int k2 = ((tileData[49] - 7) << 8 << 8) / 176;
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
            // cursorX counts releases; the message, cameraY and launch sound come only on
            // the first.
            if (cursorX == 0) {
                if (attempts == 3) {
                    measureText(labels2[79]);
                } else {
                    measureText(new StringBuffer().append(lapIndex).toString());
                }
            }
            if (cursorX == 0) {
                stopAllSounds();
                playSoundEffect(1, 160, 1);
            }
            cursorX++;
            alive = false;
            fadeLevel = 0;
            unlockFlags[35] = false;
        }
    }


    public static final void showTimeLeft(int i) {
        if (isQueueEmpty()) {
            // Only whole thousands are shown, so 2500 shows 2.
            layoutText(replaceParam(labels2[78], (i / 1000) + "", 1), 1000, -1);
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
                        handleMenuAction(i, 4, 4);
                    }
                }
            }
            if (flashActive) {
                // All three offsets 16 to 18 are reset, but only those with an active entity
                // follow it, measured from that entity's pair in holePositions.
                for (int j = 0; j < 3; j++) {
                    resetPolygonOffset(16 + j);
                    if (j < activeEntities) {
                        addPolygonOffset(16 + j, ballPositions[(j) * 6] - holePositions[(j) * 2], ballPositions[j * 6 + 1] - holePositions[j * 2 + 1]);
                        polygonLayers[16 + j] = (short) ballPositions[j * 6 + 4];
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
                    measureText(replaceParam(labels2[99], bonus + "", 1));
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
                    setObjectOn(l);
                    setObjectOn(l + 1);
                } else {
                    setObjectOff(l);
                    setObjectOff(l + 1);
                }
                l += 2;
            }
            // Ten seconds after alarmStart the sweep stops and its entries are cleared, unless all
            // five of 49 to 53 are already nonzero.
            if (currentTime2 - alarmStart >= 10000 && !allNonZero(49, 5)) {
                busy = false;
                for (int i = 0; i < 5; i++) {
                    setObjectOff(49 + i);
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
                        setObjectOn(49 + i);
                    } else {
                        setObjectOff(49 + i);
                    }
                }
            }
            // A sequenceTime of -1 means nothing is pending; after 5000 the three entries of the
            // chosen round slot are cleared.
            if ((currentTime2 - sequenceTime) > 5000 && sequenceTime != -1) {
                setObjectOff(71 + expectedIndex);
                setObjectOff(86 + expectedIndex);
                setObjectOff(74 + expectedIndex);
                sequenceTime = -1;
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
                plungerPull += (steps << 3);
                if (plungerPull > 8400)
                    plungerPull = 8400;
                resetObjectOffset(9);
                addObjectOffset(9, 0, plungerPull);
            } else {
                resetPlunger();
            }
            int j2 = tileOffsets[19];
            int k2 = ((tileData[49] - 7) << 8 << 8) / 176;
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
        enableEdges(2, 2);
        clearEdgeFlags(2, 1);
        enableEdges(3, 2);
        clearEdgeFlags(3, 1);
        unlockFlags[1] = false;
        setObjectOff(26);
        setObjectOff(30);
        setObjectOff(29);
        setObjectOff(27);
        setObjectOff(28);
        setObjectOff(15);
        setObjectOn(14);
        setObjectOff(13);
        setObjectOn(12);
        setObjectOff(16);
        setFlagRange(54, 3);
        setFlagRange(49, 5);
        busy = false;
        alarmStart = 0;
        enableMode();
        playSoundEffect(29, 128, 1);
    }


    public static final void playIntroSound() {
        stopAllSounds();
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
        loadTexts(4);
        loadSoundGroup(1);
        loadTexts(2);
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
        frameOffsets = loadInts(2, 0, 40, (int[]) null);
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
        if ((matchesKey(i, 99) || matchesKey(i, 101) || matchesKey(i, 103)) && busy) {
            busy = false;
            setActor(activeBody, 106 << 6, 882 << 6, 1500, 500, 1, false);
            ballPositions[activeBody * 6 + 2] = frameOffsets[flashTimer * 2];
            ballPositions[activeBody * 6 + 3] = frameOffsets[flashTimer * 2 + 1];
            queueAnimation(49 + flashTimer, 6, 500, false);
            for (int i1 = 0; i1 < 3; i1++)
                queueAnimation(54 + i1, 6, 500, false);

        }
        if (matchesKey(i, 99)) {
            rotateLights(71, 3, -1);
            rotateLights(86, 3, -1);
            rotateLights(26, 4, -1);
        } else if (matchesKey(i, 101)) {
            rotateLights(71, 3, 1);
            rotateLights(86, 3, 1);
            rotateLights(26, 4, 1);
        }
        if (matchesKey(i, 103))
            pullPlunger();
        // A lane is picked only while ballReleased is set; outside boss mode the sound plays
        // either way.
        if (matchesKey(i, 131095)) {
            if (ballReleased) {
                applyWind(0);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (matchesKey(i, 131097)) {
            if (ballReleased) {
                applyWind(1);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (matchesKey(i, 131099)) {
            if (ballReleased) {
                applyWind(2);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (matchesKey(i, 131101)) {
            if (ballReleased) {
                applyWind(3);
            }
            if (!bossActive) {
                playSoundEffect(28, 128, 1);
            }
        }
    }


    public static final void onKeyReleased(int i) {
        if (matchesKey(i, 103))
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
        dialogDirty = true;
        alive = false;
        fadeLevel = 1;
        bossActive = false;
        for (int i = 0; i < 5; i++) {
            setObjectOff(21 + i);
        }

        for (int i = 0; i < 3; i++) {
            setObjectOff(57 + i);
            setObjectOff(31 + i);
        }

        setFlagRange(71, 3);
        setFlagRange(74, 3);
        setFlagRange(86, 3);
        // Drops the low 8 bits, then picks slot 0, 1 or 2 when nextRandom is not negative.
        int slot = (nextRandom() >> 8) % 3;
        startAnimation(71 + slot, 18, 4194303);
        startAnimation(86 + slot, 18, 4194303);
        startAnimation(74 + slot, 19, 4194303);
        expectedIndex = slot;
        sequenceTime = -1;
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
                setObjectOn(31);
                setObjectOn(31 + 1);
                setObjectOn(31 + 2);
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
            dos.writeByte(byte0);
        } catch (Exception exception) {
        }
    }


    /**
     * A true flag starts fresh; a false flag restores from dis in the order saveState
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
                enableEdges(2, 2);
                clearEdgeFlags(2, 1);
                enableEdges(3, 2);
                clearEdgeFlags(3, 1);
                unlockFlags[1] = false;
                setObjectOff(26);
                setObjectOff(30);
                setObjectOff(29);
                setObjectOff(27);
                setObjectOff(28);
                setObjectOff(15);
                setObjectOn(14);
                setObjectOff(13);
                setObjectOn(12);
                setObjectOff(16);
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
                byte byte0 = dis.readByte();
                bossPartCounts[0] = byte0;
            }
            if (dataBytesA[39] == 1) {
                startAnimation(79, 8, 4194303);
            }
            if (allNonZero(54, 3)) {
                for (int i = 0; i < 5; i++) {
                    startAnimation(49 + i, 5, 4194303);
                }
            } else {
                setFlagRange(49, 5);
            }
            if (allNonZero(31, 3) && allNonZero(34, 3) && allNonZero(43, 6)) {
                clearEdgeFlags(29, 3);
                setObjectOff(164);
                setObjectOn(163);
                startAnimation(80, 6, 4194303);
                startAnimation(81, 7, 4194303);
                for (int i = 0; i < 3; i++) {
                    startAnimation(31 + i, 9 + i, 4194303);
                }
            }
            setFlagRange(89, 5);
            setFlagRange(57, 8);
            for (int i = 0; i < 4; i++) {
                unlockFlags[19 + i] = true;
                setObjectOn(17 + i);
                setObjectOff(67 + i);
                setObjectOff(82 + i);
            }

            for (int i = 0; i < 3; i++) {
                // Entries of 77 to 79 holding 2 are lit again.
                if (dataBytesA[79 - i] == 2) {
                    startAnimation(79 - i, 8, 4194303);
                }
            }
            if (introDone) {
                clearEdgeFlags(2, 2);
                enableEdges(2, 1);
                setObjectOn(13);
                setObjectOff(12);
            } else {
                enableEdges(2, 2);
                clearEdgeFlags(2, 1);
                setObjectOff(13);
                setObjectOn(12);
            }
            if (isTimerDone) {
                clearEdgeFlags(3, 2);
                enableEdges(3, 1);
                setObjectOn(15);
                setObjectOff(14);
            } else {
                enableEdges(3, 2);
                clearEdgeFlags(3, 1);
                setObjectOff(15);
                setObjectOn(14);
            }
            if (isLockedOpen) {
                unlockFlags[1] = true;
                setObjectOn(16);
            } else {
                unlockFlags[1] = false;
                setObjectOff(16);
            }
            unlockFlags[16] = false;
            unlockFlags[17] = false;
            unlockFlags[18] = false;
            clearEdgeFlags(8, 1);
            enableEdges(8, 6);
        } catch (Exception exception) {

        }
    }


    public static final boolean readFlag() {
        boolean flag = false;
        try {
            byte byte0;
            // A failed read gives false.
            if ((byte0 = dis.readByte()) == 0)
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
                dos.writeByte(1);
            else
                dos.writeByte(0);
        } catch (Exception exception) {

        }
    }


    // Reads a count and lights that many entries of the range, from its end
    public static final void readBitFlags(int i, int j) {
        try {
            byte byte0 = dis.readByte();
            // Only a count is stored, so lit positions come back from the end of the range. A
            // count of 2 over 37 to 39 lights 39 and 38 and clears 37.
            for (int k = (i + j) - 1; k >= i; k--) {
                if (byte0 > 0) {
                    setObjectOn(k);
                } else {
                    setObjectOff(k);
                }
                byte0--;
            }

        } catch (Exception exception) {
        }
    }


    public static final void readBytes(int i, int j) {
        try {
            for (int k = i; k < i + j; k++)
                dataBytesA[k] = dis.readByte();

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

            dos.writeByte(byte0);
        } catch (Exception exception) {
        }
    }


    public static final void writeBytes(int i, int j) {
        try {
            for (int k = i; k < i + j; k++)
                dos.writeByte(dataBytesA[k]);

        } catch (Exception exception) {
        }
    }


    public static final void showRoundResult() {
        String luff = "\n";
        resetPlunger();
        int bpp;
        if (countFlags(21, 5) != 0) {
            bpp = bonusPoints * (countFlags(21, 5) * 2);
            // The multiplier is twice the number of flags set in 21 to 25, with one line listed
            // per step. bonusPoints 1000 with two flags lists 1000 to 4000 and adds 4000.
            for (int i = 1; i <= countFlags(21, 5) * 2; i++) {
                luff += (replaceParam(labels2[113], (bonusPoints * i) + "", 1)) + '\n';
            }
        } else {
            luff += (replaceParam(labels2[113], bonusPoints + "", 1)) + '\n';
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
                    replaceParam(labels2[89], lapIndex + "",
                            1) + shell +
                    replaceParam(labels2[89], (bpp + lapIndex) + "", 1), 0);
        } else {
            playSoundEffect(16, 200, 1);
            layoutText(labels2[92] + '\n' +
                    hintStrings[bossPartIndex] + '\n' +
                    replaceParam(labels2[88], lapIndex + "",
                            1) + shell + replaceParam(labels2[88], (bpp + lapIndex) + "", 1), 0);
        }
        // The multiplied bonus is added only after the text is laid out.
        addScore(bpp);
    }


    public static final void handleInput2(int keyCode) {
        int resolved;
        int slot;
        // Any key leaves state 4: the queue is cleared and previousState restored before the key
        // is processed.
        if (gameState == 4) {
            clearQueue();
            gameState = previousState;
        }
        // This is checked before any state test, so this key pauses in every state.
        if (matchesKey(keyCode, 43)) {
            pauseGame();
            return;
        }
        if (gameState == 5 || gameState == 6) {
            if (matchesKey(keyCode, 131103)) {
                handleScrollKey(4);
            }
            if (matchesKey(keyCode, 131105)) {
                handleScrollKey(2);
            }
            if (matchesKey(keyCode, 327690)) {
                clearKeys();
                // gameState must become 6 before showResults, which picks its table from
                // gameState. State 6 then ends through markFinished on the next confirm.
                if (gameState == 5) {
                    gameState = 6;
                    showResults();
                    return;
                } else {
                    requestPause();
                    return;
                }
            }
        } else {
            // The key that starts play from state 1 or 1500 also falls through to the gameplay
            // handling below in the same call.
            if (matchesKey(keyCode, 131093)) {
                if (gameState == 1500) {
                    gameState = 2;
                } else if (gameState == 1) {
                    gameState = 2;
                }
            }
            if (gameState != 2) {
                return;
            }
            if (matchesKey(keyCode, 99) && !active && !bossActive) {
                resolved = 0;
                // The first group is configData[0] entries starting at configData[2], and the
                // second group's configData[1] entries follow it.
                for (slot = 2; slot < configData[0] + 2; slot++) {
                    if (activateZone(configData[slot])) {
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
                    playFlipperSound(resolved != 0);
                }
            }
            if (matchesKey(keyCode, 101) && !active && !bossActive) {
                resolved = 0;
                for (slot = 2 + configData[0]; slot < 2 + configData[0] + configData[1]; slot++) {
                    if (activateZone(configData[slot])) {
                        resolved = 1;
                    }
                }
                // Both groups share lastTap, so taps on either count against one 500 ms window.
                if (currentTime - (lastTap >> 1) > 500 || (resolved != 0 && (lastTap & 1) == 0)) {
                    lastTap = resolved | currentTime << 1;
                    playFlipperSound(resolved != 0);
                }
            }
            onKeyPressed(keyCode);
            return;
        }
    }


    /**
     * On release, every unit in the released group is refreshed before the general release
     * handling.
     */
    public static final void handleFireKeys(int keyCode) {
        int slot;
        if (matchesKey(keyCode, 99)) {
            for (slot = 2; slot < 2 + configData[0]; slot++) {
                refreshZone(configData[slot]);
            }
        }
        if (matchesKey(keyCode, 101)) {
            for (slot = 2 + configData[0]; slot < 2 + configData[0] + configData[1]; slot++) {
                refreshZone(configData[slot]);
            }
        }
        onKeyReleased(keyCode);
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
            updateTable(step);
            if (!active) {
                for (entity = 0; entity < activeEntities; entity++) {
                    if (bossPartHealth[entity] > 0) {
                        // Entities with bit 2 of actorFlags count down by the unclamped
                        // frameDelta instead of the step.
                        if ((actorFlags[entity] & 2) != 0) {
                            bossPartHealth[entity] -= frameDelta;
                        } else {
                            bossPartHealth[entity] -= step;
                        }
                        // The sound plays only on the frame the health crosses to zero or below,
                        // and only for a non-negative flag.
                        if (bossPartHealth[entity] <= 0 && actorParams[entity] >= 0) {
                            playSoundEffect(actorParams[entity], 128, 1);
                        }
                    } else {
                        // A health of exactly 0 is pushed below zero once, while negative values
                        // stay put. moveEntity runs every frame either way.
                        if (bossPartHealth[entity] >= 0) {
                            if ((actorFlags[entity] & 2) != 0) {
                                bossPartHealth[entity] -= frameDelta;
                            } else {
                                bossPartHealth[entity] -= step;
                            }
                        }
                        previousCount = activeEntities;
                        moveActor(entity, step);
                        // an entity was removed, so the same index holds the next one
                        if (activeEntities < previousCount) {
                            entity--;
                        }
                    }
                }
                updateProjectiles(step);
                for (entity = 0; entity < 3; entity++) {
                    if (zoneStates[entity] == 2) {
                        refreshZone(entity);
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
            if (shakeTime >= 0) {
                // Example: a step of 100 lowers shakeTime by 4 and windCounter by 7, and each stops once
                // negative.
                shakeTime -= (step >> 5) + 1;
            }
            if (windCounter >= 0) {
                windCounter -= (step >> 4) + 1;
            }
        } else if (gameState == 1500) {
            updateCamera(step);
            updateTable(step);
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
        needsRepaint = true;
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
        playIntroSound();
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
                text.append(replaceParams(labels2[49], args));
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
                text.append(replaceParams(labels2[49], args));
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
        for (index = 0; index < motionCount; index++) {
            cell = animQueue[index << 1] >> 20;
            int primNum = animQueue[(index << 1) + 1] >> 22 & 255;
            phase = animQueue[index << 1] >> 6 & 16383;
            bit = animQueue[index << 1] & 63;
            remaining = animQueue[(index << 1) + 1] & 4194303;
            sleepFlag = 0;
            if ((animQueue[(index << 1) + 1] & 0x80000000) != 0) {
                sleepFlag = 1;
            }
            int sleeping = sleepFlag;
            // Each pattern id owns two ints in animInfo: the first holds the period above bit 6
            // and the length in the low 6 bits, and the second holds the bits.
            pattern = animInfo[(primNum << 1) + 1];
            patternLength = animInfo[primNum << 1] & 63;
            int period = animInfo[primNum << 1] >> 6;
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
                animQueue[index << 1] = (cell << 20 | newPhase << 6 | bit);
                animQueue[(index << 1) + 1] = ((sleeping != 0 ? Integer.MIN_VALUE : 0) | primNum << 22 | remaining);
            } else {
                if (sleeping != 0) {
                    setObjectOn(cell);
                } else {
                    setObjectOff(cell);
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
            if (176 > mapWidth) {
                if (mapWidth - ((targetX >> 8) - originX) > 88) {
                    targetX = mapWidth + originX - 88 << 8;
                } else if (88 - ((targetX >> 8) - originX) < 0) {
                    targetX = 88 + originX << 8;
                }
            } else if (176 < mapWidth) {
                if (mapWidth - ((targetX >> 8) - originX) < 88) {
                    targetX = mapWidth + originX - 88 << 8;
                } else if (88 - ((targetX >> 8) - originX) > 0) {
                    targetX = 88 + originX << 8;
                }
            }
            if (208 - (fontHeight(8192) + 4) > mapHeight) {
                if (mapHeight - ((targetY >> 8) - originY) > 208 - (fontHeight(8192) + 4) >> 1) {
                    targetY = mapHeight + originY - (208 - (fontHeight(8192) + 4) >> 1) << 8;
                } else if ((208 - (fontHeight(8192) + 4) >> 1) - ((targetY >> 8) - originY) < 0) {
                    targetY = (208 - (fontHeight(8192) + 4) >> 1) + originY << 8;
                }
            } else if (208 - (fontHeight(8192) + 4) < mapHeight) {
                if (mapHeight - ((targetY >> 8) - originY) < 208 - (fontHeight(8192) + 4) >> 1) {
                    targetY = mapHeight + originY - (208 - (fontHeight(8192) + 4) >> 1) << 8;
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
                cameraX = 22528;
                // (curve + 16384) >> 7 runs 0..256, so cameraX sweeps from 88 << 8 to
                // (mapWidth - 88) << 8. The vertical value likewise sweeps from half the area
                // height to mapHeight minus that half.
                cameraX += (curve + 16384 >> 7) * (mapWidth - 176);
                sample = sinTable[angle >> 8];
                cameraY = 208 - (fontHeight(8192) + 4) << 7;
                cameraY += (sample + 16384 >> 7) * (mapHeight - 208 + (fontHeight(8192) + 4));
                // At eight units per millisecond, the vertical sweep repeats every 11520 ms and
                // the horizontal one every 5760 ms.
                angle += elapsed << 3;
                angle %= 92160;
            } else {
                cameraX = targetX;
                cameraY = targetY;
            }
            bossEnraged = false;
            return;
        }
        if (gameState == 1500) {
            cameraX += elapsed;
            cameraY += elapsed;
            return;
        }
        cameraX += ((targetX - cameraX) * elapsed >> 8) * 256 >> 8;
        cameraY += ((targetY - cameraY) * elapsed >> 8) * 256 >> 8;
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


  public static final void drawMap() {
      if (gameState != 5 && gameState != 6) {
          if (active && !overlayTransparent) {
              return;
          }
          int mapX = 88 - (cameraX >> 8);
          // The view sits below a header fontHeight(8192) + 4 high, and the camera is kept at its
          // centre. Camera values carry 8 fraction bits, so a cameraX of 20480 is 80 pixels and
          // gives mapX = 88 - 80 = 8.
          int mapY = (208 - (fontHeight(8192) + 4) >> 1) - (cameraY >> 8) + (fontHeight(8192) + 4);
          // Center the map when it is smaller than the view, otherwise keep it inside the view
          if (176 > mapWidth) {
              // The shift binds after the subtraction, so a map 100 wide gives (176 - 100) >> 1 =
              // 38.
              mapX = 176 - mapWidth >> 1;
          } else if (mapX > 0) {
              mapX = 0;
          } else if (mapX < 176 - mapWidth) {
              mapX = 176 - mapWidth;
          }
          if (208 - (fontHeight(8192) + 4) > mapHeight) {
              mapY = (208 - (fontHeight(8192) + 4) - mapHeight >> 1) + (fontHeight(8192) + 4);
          } else if (mapY > fontHeight(8192) + 4) {
              mapY = fontHeight(8192) + 4;
          } else if (mapY < 208 - mapHeight) {
              mapY = 208 - mapHeight;
          }

          // Clear the view when the background cannot cover it on either axis.
          if (176 >= bgWidth || 208 - (fontHeight(8192) + 4) >= bgHeight) {
              graphics.setColor(0);
              graphics.fillRect(0, fontHeight(8192) + 4, 176, 208 - (fontHeight(8192) + 4));
          }

          setClipRegion(0, fontHeight(8192) + 4, 176, 208 - (fontHeight(8192) + 4));
          if (shakeTime > 0) {
              // The offset cycles 0,0,1,1,2,2,3,3 every 8 ticks. Directions 0 to 3 move it left,
              // right, up and down; any other value leaves the map still.
              int shake = (shakeTime & 7) >> 1;
              int baseX = mapX;
              int shakeX;
              if (shakeDirection == 0) {
                  shakeX = -shake;
              } else {
                  shakeX = 0;
                  if (shakeDirection == 1) {
                      shakeX = shake;
                  }
              }
              mapX = baseX + shakeX;
              int baseY = mapY;
              int shakeY;
              if (shakeDirection == 2) {
                  shakeY = -shake;
              } else {
                  shakeY = 0;
                  if (shakeDirection == 3) {
                      shakeY = shake;
                  }
              }
              mapY = baseY + shakeY;
          }

          for (int layer = 0; layer >= 0; layer--) {
              if (layer != curLayer) {
                  // tileData[layer] is the first tile index and tileData[layer + 1] the count.
                  // Each tile is 5 shorts from index 2: image (negative means none), x, y,
                  // transform, and depth shifted left by one.
                  for (int j = tileData[layer]; j < tileData[layer] + tileData[1 + layer]; j++) {
                      if (tileData[2 + j * 5] >= 0 && (dataBytesA[j] & 1) == 1) {
                          // tileOffsets holds fractions of the 176-pixel width in 16.16 units, so
                          // 32768 adds 88 pixels.
                          int bgX = mapX + tileData[2 + j * 5 + 1] + (176 * tileOffsets[j * 2] >> 16);
                          int bgY = mapY + tileData[2 + j * 5 + 2] + (176 * tileOffsets[j * 2 + 1] >> 16);
                          if (bgX < 176 && bgY < 208 && bgX + imageWidth(tileData[2 + j * 5]) > 0 && bgY + imageHeight(tileData[2 + j * 5]) > 0) {
                              drawSprite(tileData[2 + j * 5], bgX, bgY, 20, tileData[2 + j * 5 + 3]);
                          }
                      }
                  }
              }
          }

          // Tiles of the current layer are drawn in depth order, with ballPositions interleaved
          int j = tileData[curLayer];
          for (int depth = 0; depth <= 7; depth++) {
              // The tiles of the current layer must be sorted by depth, 0 to 7, because j carries
              // over between depths; a tile out of order or deeper than 7 ends the scan, and it
              // and every later tile are never drawn.
              for (; j < tileData[curLayer] + tileData[curLayer + 1] && depth == tileData[2 + j * 5 + 4] >> 1; j++) {
                  if (tileData[2 + j * 5] >= 0 && (dataBytesA[j] & 1) == 1) {
                      int bgX = mapX + tileData[2 + j * 5 + 1] + (176 * tileOffsets[j * 2] >> 16);
                      int bgY = mapY + tileData[2 + j * 5 + 2] + (176 * tileOffsets[j * 2 + 1] >> 16);
                      if (bgX < 176 && bgY < 208 && bgX + imageWidth(tileData[2 + j * 5]) > 0 && bgY + imageHeight(tileData[2 + j * 5]) > 0) {
                          drawSprite(tileData[2 + j * 5], bgX, bgY, 20, tileData[2 + j * 5 + 3]);
                      }
                  }
              }
              if (gameState != 3 && gameState != 1500) {
                  for (int entry = 0; entry < activeEntities; entry++) {
                      // Field 4 of an entry is its depth, so it is drawn over the tiles of the
                      // same depth.
                      if (ballPositions[entry * 6 + 4] == depth) {
                          int frame = getBallIndicator(entry);
                          // An entry with flag bit 0 set is hidden once its timer reaches 200; a
                          // negative frame always hides it.
                          if ((bossPartHealth[entry] < 200 || (actorFlags[entry] & 1) == 0) && frame >= 0) {
                              // Entry coordinates use the same 16.16 screen-width fraction as
                              // tiles, for y as well as x.
                              drawLens(mapX + (ballPositions[entry * 6] * 176 >> 16), mapY + (ballPositions[entry * 6 + 1] * 176 >> 16));
                          }
                      }
                  }
              }
          }

          if (dialogDirty) {
              drawDialog(dialogFlag);
          }
          return;
      }
      if (drawTitleTransition()) {
          graphics.setColor(16777215);
          drawText(textId, textX, textY, textScroll);
          drawSoftKeys(48, -1);
          boolean up = false;
          if (textScroll > 0) {
              up = true;
          }
          boolean down = false;
          if (textScroll < textMaxScroll) {
              down = true;
          }
          drawScrollArrows(up, down);
      }
  }

  public static final void setCameraPos(int tX, int tY)
  {
    // A target of 128 gives 128 * 176 >> 8 = 88.
    targetCameraX = tX * 176 >> 8;
    targetCameraY = tY * 176 >> 8;
  }

  public static final void selectTarget(int targetIndex)
  {
    // Reselecting the current layer does not move the camera target again.
    if (curLayer == targetIndex)
      return;
    setCameraPos(layerOrigins[targetIndex * 2], layerOrigins[targetIndex * 2 + 1]);
    curLayer = targetIndex;
  }

  public static final void removeEntry(int index)
  {
    // index must lie in 0 to activeEntities - 1; the count drops even when it does not. Later ballPositions
    // keep their order.
    for (int i = index; i < activeEntities - 1; i++) {
      ballPositions[(i * 6)] = ballPositions[(i + 1) * 6];
      ballPositions[(1 + i * 6)] = ballPositions[(1 + (i + 1) * 6)];
      ballPositions[(2 + i * 6)] = ballPositions[(2 + (i + 1) * 6)];
      ballPositions[(3 + i * 6)] = ballPositions[(3 + (i + 1) * 6)];
      ballPositions[(4 + i * 6)] = ballPositions[(4 + (i + 1) * 6)];
      bossPartHealth[i] = bossPartHealth[(i + 1)];
      actorFlags[i] = actorFlags[(i + 1)];
    }
    activeEntities -= 1;
  }

  public static final boolean addEntry(int x, int y, int z, int velocity, int group)
  {
    // Room for 10 ballPositions needs 60 ints in ballPositions. The new slot's timer and flags are not set
    // here.
    if (activeEntities >= 10) {
      return false;
    }
    ballPositions[(activeEntities * 6)] = x;
    ballPositions[(1 + activeEntities * 6)] = y;
    ballPositions[(2 + activeEntities * 6)] = z;
    ballPositions[(3 + activeEntities * 6)] = velocity;
    ballPositions[(4 + activeEntities * 6)] = group;
    activeEntities += 1;
    return true;
  }

  public static final void requestRedraw()
  {
    extraFlag = true;
  }

  public static final void deactivate()
  {
    active = false;
  }

  public static final void syncState(boolean save)
  {
    try {
      if (save)
      {
        loadState(true);
        saveSlot();
      }
      else
      {
        // Each slot takes 13 bytes after the 4-byte header
        byte[] data = new byte[13];
        // Slot data starts after the 4 header bytes: slot 2 covers bytes 30 to 42.
        System.arraycopy(saveData, 4 + bossPartIndex * 13, data, 0, 13);
        is = new ByteArrayInputStream(data);
        dis = new DataInputStream(is);

        loadState(false);
        is = null;
        dis = null;
      }
    }
    catch (Exception e)
    {
    }
    // This is set even when reading or writing threw.
    bossEnraged = true;
  }

  public static final void saveSlot()
  {
    try {
      os = new ByteArrayOutputStream();
      dos = new DataOutputStream(os);
      saveState();
      byte[] data = os.toByteArray();
      os = null; dos = null;
      // Only 13 bytes fit; longer output is cut, and shorter output leaves the old tail bytes in
      // place.
      System.arraycopy(data, 0, saveData, 4 + bossPartIndex * 13, data.length < 13 ? data.length : 13);
      return;
    }
    catch (Exception e) {
      return;
    }
  }

  public static final void saveGame() {
    try {
      // These are cast to byte; loadGame reads the ball counts back unsigned, so up to 255 keep.
      saveData[0] = ((byte)bossPartTimer);
      saveData[1] = ((byte)bossPartIndex);
      saveData[2] = ((byte)attempts);
      saveData[3] = ((byte)delayTimer);

      os = new ByteArrayOutputStream();
      dos = new DataOutputStream(os);
      // Record layout: length, the save bytes, then 8 name and value pairs. Every slot name must
      // be non-null for writeUTF.
      dos.writeInt(saveData.length);
      for (int i = 0; i < saveData.length; i++)
        dos.writeByte(saveData[i]);
      for (int i = 0; i < 8; i++) {
        dos.writeUTF(hintStrings[i]);
        dos.writeInt(itemSlots[i]);
      }
      writeRecord("flicontinue", os.toByteArray());
      os = null;
      dos = null;
      // stateFlags[321] is 0 after a save or load, 2 when no record exists, and unchanged when an
      // exception is caught.
      stateFlags[321] = 0;
      return;
    }
    catch (Exception e) {
      return;
    }
  }

  public static final void loadGame()
  {
    try {
      byte[] data;
      if ((data = readRecord("flicontinue")) != null) {
        is = new ByteArrayInputStream(data);
        dis = new DataInputStream(is);
        int n = dis.readInt();
        // A stored length above saveData.length throws after a partial copy.
        for (int i = 0; i < n; i++)
          saveData[i] = dis.readByte();
        bossPartTimer = saveData[0];
        bossPartIndex = saveData[1];
        attempts = saveData[2] & 255;
        delayTimer = saveData[3] & 255;
        if (hintStrings == null) {
          hintStrings = new String[8];
        }
        for (int i = 0; i < 8; i++) {
          hintStrings[i] = dis.readUTF();
          itemSlots[i] = dis.readInt();
        }
        is = null;
        dis = null;
        stateFlags[321] = 0;
        return;
      }
      stateFlags[321] = 2;
      return;
    }
    catch (Exception e) {
      return;
    }
  }

  public static final void deleteSave() {
    deleteRecord("flicontinue");
    stateFlags[321] = 2;
  }

  public static final void resumeGame()
  {
    // The time is recorded before loading, so it is kept even if the load fails.
    savedTime = artime;
    loadGame();
  }

  public static final void onKeyAction(int code)
  {
    if (code == 19)
    {
      menuClosed = true;
      requestPause();
    }
    if (code == 18)
    {
      // Only state 2 moves to 4, and the state it left is remembered.
      if (gameState == 2) {
        previousState = gameState;
        clearQueue();
        gameState = 4;
      }
      menuClosed = true;
    }
    if (code == 8)
    {
      continued = true;
      // bossPartIndex must be 0 to 7 here.
      lapIndex = itemSlots[bossPartIndex];
      menuClosed = true;
    }
    if (code == 23)
    {
      continued = false;
      bossPartTimer = firstStage;
      bossPartIndex = 0;
      attempts = 3;
      delayTimer = 0;
      for (int i = 0; i < 8; i++)
        itemSlots[i] = 0;
      menuClosed = true;
      return;
    }
  }

  public MainCanvas() {
    super(false);
  }

  public MainCanvas(GameMidlet midlet) {
    super(false);
    MainCanvas.midlet = midlet;
    instance = this;
    setFullScreenMode(true);
    // The thread is created but not started here.
    thread = new Thread(this);
  }


    /**
     * 指定タグを持つ辺の当たりフラグを立てる
     */
    public static final void enableEdges(int object, int tag) {
        // The tag is in the high byte of the flags. Setting bit 0 turns the edge's collision back
        // on.
        for (int i = 0; i < edgeStart[polygonCount + object]; i++) {
            if (edgeData[edgeStart[object] + i * 5 + 4] >> 8 == tag) {
                edgeData[edgeStart[object] + i * 5 + 4] |= 1;
            }
        }
    }


    /**
     * 空間分割
     */
    public static final void buildGrid() {
        gridColumns = 9;
        gridRows = 17;
        gridCells = new short[gridRows * gridColumns][];
        Vector[] cellLists = new Vector[gridRows * gridColumns];
        for (int obj = 0; obj < polygonCount; obj++) {
            for (int edge = 0; edge < edgeStart[polygonCount + obj]; edge++) {
                // Edge coordinates are vertex values times 16 plus the object's offset at build
                // time. That is why findCollisions only trusts the grid for objects with a zero
                // offset.
                int x0 = (coordTable[edgeData[edgeStart[obj] + edge * 5] << 1] << 4) + polygonOffsets[obj * 2];
                int y0 = (coordTable[(edgeData[edgeStart[obj] + edge * 5] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
                int x1 = (coordTable[edgeData[edgeStart[obj] + edge * 5 + 1] << 1] << 4) + polygonOffsets[obj * 2];
                int y1 = (coordTable[(edgeData[edgeStart[obj] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
                // Cells are 8192 units square, and out-of-range coordinates clamp to the border
                // cells. x = 20000 gives column 2.
                int minCol = min(gridColumns - 1, max(0, x0 / 8192));
                int maxCol = min(gridColumns - 1, max(0, x1 / 8192));
                int minRow = min(gridRows - 1, max(0, y0 / 8192));
                int maxRow = min(gridRows - 1, max(0, y1 / 8192));
                // Edges can run in any direction, so the ranges are put in order before scanning.
                if (maxCol < minCol) {
                    int swap = minCol;
                    minCol = maxCol;
                    maxCol = swap;
                }
                if (maxRow < minRow) {
                    int swap = minRow;
                    minRow = maxRow;
                    maxRow = swap;
                }
                for (int row = minRow; row <= maxRow; row++) {
                    for (int col = minCol; col <= maxCol; col++) {
                        // The endpoint range only bounds the scan. This test keeps a diagonal edge
                        // out of cells it does not touch.
                        if (segmentIntersectsRect((coordTable[edgeData[edgeStart[obj] + edge * 5] << 1] << 4) + polygonOffsets[obj * 2],
                                (coordTable[(edgeData[edgeStart[obj] + edge * 5] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1],
                                (coordTable[edgeData[edgeStart[obj] + edge * 5 + 1] << 1] << 4) + polygonOffsets[obj * 2],
                                (coordTable[(edgeData[edgeStart[obj] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1], col * 8192,
                                row * 8192, (col + 1) * 8192, (row + 1) * 8192)) {
                            if (cellLists[row * gridColumns + col] == null) {
                                cellLists[row * gridColumns + col] = new Vector(2, 2);
                            }
                            cellLists[row * gridColumns + col].addElement(new Short((short) (obj << 8 | edge)));
                        }
                    }
                }
            }
        }
        int cell = 0;
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridColumns; col++) {
                if (cellLists[cell] != null) {
                    gridCells[cell] = new short[cellLists[cell].size()];
                    for (int k = 0; k < gridCells[cell].length; k++) {
                        gridCells[cell][k] = (Short) cellLists[cell].elementAt(k);
                    }
                } else {
                    gridCells[cell] = null;
                }
                cell++;
            }
        }
    }


    /**
     * 全アクターに一方向の力を加える
     */
    public static final void applyWind(int direction) {
        // Only ballPositions with a negative type are pushed below. The push is applied even during
        // overload.
        int strength = 768 + (nextRandom() >> 22);
        int push = strength * 256 >> 8;
        for (int i = 0; i < activeEntities; i++) {
            if (bossPartHealth[i] < 0) {
                if (direction == 0) {
                    ballPositions[i * 6 + 2] -= push;
                } else if (direction == 1) {
                    ballPositions[i * 6 + 2] += push;
                } else if (direction == 2) {
                    ballPositions[i * 6 + 3] += push;
                } else if (direction == 3) {
                    ballPositions[i * 6 + 3] -= push;
                }
            }
        }
        shakeDirection = direction;
        shakeTime = 16;
        // -1 marks an idle counter. Each gust adds 40, so a second gust passes 60 and warns, and a
        // third passes 80 and triggers the overload.
        if (windCounter < 0) {
            windCounter = 40;
        } else {
            windCounter += 40;
        }
        // Once overloaded, gusts still push but only cap the counter. No further messages or
        // resets happen.
        if (bossActive) {
            if (windCounter > 80) {
                windCounter = 80;
            }
            return;
        }
        if (windCounter > 80) {
            clearKeys();
            layoutText(labels2[107], 0);
            resetModes();
            windCounter = -1;
            bossActive = true;
            return;
        }
        if (windCounter > 60) {
            layoutText(labels2[108], 0);
        }
    }


    /**
     * 線分と矩形の交差判定
     */
    public static final boolean segmentIntersectsRect(int x0, int y0, int x1, int y1, int left, int top, int right, int bottom) {
        // The rectangle is half-open: left and top are inside, right and bottom are outside.
        if (x0 < left && x1 < left || x0 >= right && x1 >= right || y0 < top && y1 < top || y0 >= bottom && y1 >= bottom) {
            return false;
        }
        if (x0 >= left && x0 < right && y0 >= top && y0 < bottom || x1 >= left && x1 < right && y1 >= top && y1 < bottom) {
            return true;
        }
        int topX;
        // -16000000 is the "no crossing" result, so real coordinates must never equal it.
        if ((topX = xAtY(top, x0, y0, x1, y1)) != -16000000 && topX >= left && topX < right) {
            return true;
        }
        int bottomX;
        if ((bottomX = xAtY(bottom, x0, y0, x1, y1)) != -16000000 && bottomX >= left && bottomX < right) {
            return true;
        }
        int leftY;
        if ((leftY = yAtX(left, x0, y0, x1, y1)) != -16000000 && leftY >= top && leftY < bottom) {
            return true;
        }
        int rightY;
        if ((rightY = yAtX(right, x0, y0, x1, y1)) != -16000000 && rightY >= top && rightY <= bottom) {
            return true;
        }
        return false;
    }


    /**
     * 線分が水平線 y と交わる x 座標（交わらなければ -16000000）
     */
    public static final int xAtY(int y, int x0, int y0, int x1, int y1) {
        // The segment must have one endpoint strictly above y and one at or below it. That also
        // guarantees y1 != y0 for the division.
        if (y0 < y && y1 < y || y0 >= y && y1 >= y) {
            return -16000000;
        }
        // (0,0)-(100,200) at y = 50 gives 0 + 50*100/200 = 25.
        return x0 + (y - y0) * (x1 - x0) / (y1 - y0);
    }


    /**
     * 線分が垂直線 x と交わる y 座標（交わらなければ -16000000）
     */
    public static final int yAtX(int x, int x0, int y0, int x1, int y1) {
        // The same half-open rule as xAtY, so x1 != x0 here.
        if (x0 < x && x1 < x || x0 >= x && x1 >= x) {
            return -16000000;
        }
        return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
    }


    /**
     * 当たり判定
     */
    public static final void findCollisions(int actor, int x0, int y0, int x1, int y1) {
        hitCount = 0;
        int minCol = min(gridColumns - 1, max(0, x0 / 8192));
        int maxCol = min(gridColumns - 1, max(0, x1 / 8192));
        int minRow = min(gridRows - 1, max(0, y0 / 8192));
        int maxRow = min(gridRows - 1, max(0, y1 / 8192));
        if (maxCol < minCol) {
            int swap = minCol;
            minCol = maxCol;
            maxCol = swap;
        }
        if (maxRow < minRow) {
            int swap = minRow;
            minRow = maxRow;
            maxRow = swap;
        }
        // 静止オブジェクトはグリッドから辺を拾う
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                int cell = row * gridColumns + col;
                if (gridCells[cell] != null) {
                    for (int k = 0; k < gridCells[cell].length; k++) {
                        int obj = gridCells[cell][k] >> 8;
                        int edge = gridCells[cell][k] & 0xff;
                        // Only objects with a zero offset are looked up in the grid, because the
                        // grid was built from unmoved positions. An edge spanning several cells is
                        // tested once per cell, so hits may hold duplicates.
                        if (polygonOffsets[obj * 2] == 0 && polygonOffsets[obj * 2 + 1] == 0 && unlockFlags[obj]
                                && (edgeData[edgeStart[obj] + edge * 5 + 4] & 1) == 1) {
                            testEdge(x0, y0, x1, y1, obj, edge);
                        }
                    }
                }
            }
        }
        // 移動したオブジェクトは外接矩形で判定する
        for (int obj = 0; obj < polygonCount; obj++) {
            int box = obj * 4;
            int offset = obj * 2;
            if ((polygonOffsets[offset] != 0 || polygonOffsets[offset + 1] != 0) && unlockFlags[obj]
                    && (x0 >= boundingBoxes[box] + polygonOffsets[offset] || x1 >= boundingBoxes[box] + polygonOffsets[offset])
                    && (x0 <= boundingBoxes[box + 2] + polygonOffsets[offset] || x1 <= boundingBoxes[box + 2] + polygonOffsets[offset])
                    && (y0 >= boundingBoxes[box + 1] + polygonOffsets[offset + 1] || y1 >= boundingBoxes[box + 1] + polygonOffsets[offset + 1])
                    && (y0 <= boundingBoxes[box + 3] + polygonOffsets[offset + 1] || y1 <= boundingBoxes[box + 3] + polygonOffsets[offset + 1])) {
                for (int edge = 0; edge < edgeStart[polygonCount + obj]; edge++) {
                    if ((edgeData[edgeStart[obj] + edge * 5 + 4] & 1) == 1) {
                        testEdge(x0, y0, x1, y1, obj, edge);
                    }
                }
            }
        }
        for (int h = 0; h < hitCount; h++) {
            // Hits on other layers are skipped. A refused collision aborts with -2, which makes
            // moveActor return false without moving.
            if (polygonLayers[hits[h * 3 + 1]] == ballPositions[actor * 6 + 4]) {
                if (!handleMenuAction(actor, hits[h * 3 + 1], edgeData[edgeStart[hits[h * 3 + 1]] + hits[h * 3 + 2] * 5 + 4] >> 8)) {
                    hitResult = -2;
                    return;
                }
                // Hits without a 0xc0 bit are passed through. The nearest blocking hit wins, since
                // hits is sorted.
                if ((edgeData[edgeStart[hits[h * 3 + 1]] + hits[h * 3 + 2] * 5 + 4] & 0xc0) != 0) {
                    hitResult = hits[h * 3];
                    hitObject = hits[h * 3 + 1];
                    hitEdge = hits[h * 3 + 2];
                    return;
                }
            }
        }
        // -1 means nothing blocked the path.
        hitResult = -1;
    }


    /**
     * 当たり判定（当たる場所を求める）
     */
    public static final void testEdge(int x0, int y0, int x1, int y1, int obj, int edge) {
        int ex0 = (coordTable[edgeData[edgeStart[obj] + edge * 5] << 1] << 4) + polygonOffsets[obj * 2];
        int ey0 = (coordTable[(edgeData[edgeStart[obj] + edge * 5] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
        int ex1 = (coordTable[edgeData[edgeStart[obj] + edge * 5 + 1] << 1] << 4) + polygonOffsets[obj * 2];
        int ey1 = (coordTable[(edgeData[edgeStart[obj] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
        if (segmentsCross(x0, y0, x1, y1, ex0, ey0, ex1, ey1) && solveBilinear(tmpPoint, x0, y0, x1, y1, ex0, ey0, ex1, ey1)) {
            // This is the squared distance >> 8. It is only used for ordering.
            int distance = (tmpPoint[0] - x0) * (tmpPoint[0] - x0) + (tmpPoint[1] - y0) * (tmpPoint[1] - y0) >> 8;
            boolean inserted = false;
            // 距離の昇順に挿入する
            for (int h = 0; h < hitCount; h++) {
                // Strictly greater, so a hit at an equal distance goes after the ones already
                // stored.
                if (hits[h * 3] > distance) {
                    for (int n = hitCount; n > h; n--) {
                        hits[n * 3] = hits[(n - 1) * 3];
                        hits[n * 3 + 1] = hits[(n - 1) * 3 + 1];
                        hits[n * 3 + 2] = hits[(n - 1) * 3 + 2];
                    }
                    hits[h * 3] = distance;
                    hits[h * 3 + 1] = obj;
                    hits[h * 3 + 2] = edge;
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                hits[hitCount * 3] = distance;
                hits[hitCount * 3 + 1] = obj;
                hits[hitCount * 3 + 2] = edge;
            }
            hitCount++;
            return;
        }
    }


    /**
     * アクターの移動と衝突処理
     */
    public static final boolean moveActor(int actor, int scale) {
        int length;
        int advanced;
        // remaining is the share of this step still to move, out of 256. The + 1 makes it shrink
        // on every pass even when advanced is 0, so the loop always ends.
        for (int remaining = 256; remaining > 0; remaining -= (advanced << 8) / length + 1) {
            // For example, scale 64, vx 256 and remaining 256 give 64*256*256 >> 14 = 256.
            int dx = scale * ballPositions[actor * 6 + 2] * remaining >> 14;
            int dy = scale * ballPositions[actor * 6 + 3] * remaining >> 14;
            int gravity = scale * (noGravityTimer > 0 ? 0 : 280) * remaining >> 14;
            // A zero-length move cannot be divided by below, so it only gets gravity.
            if ((length = isqrt(dx * dx + dy * dy >> 8)) == 0) {
                ballPositions[actor * 6 + 3] += gravity;
                return true;
            }
            findCollisions(actor, ballPositions[actor * 6], ballPositions[actor * 6 + 1], ballPositions[actor * 6] + dx, ballPositions[actor * 6 + 1] + dy);
            if (hitResult < 0) {
                if (hitResult == -1) {
                    ballPositions[actor * 6] += dx;
                    ballPositions[actor * 6 + 1] += dy;
                    ballPositions[actor * 6 + 3] += gravity;
                    return true;
                }
                return false;
            }
            short normalX = edgeData[edgeStart[hitObject] + hitEdge * 5 + 2];
            short normalY = edgeData[edgeStart[hitObject] + hitEdge * 5 + 3];
            int dot;
            // A positive dot means the actor is already moving away from the edge, so it is not
            // bounced.
            if ((dot = normalX * ballPositions[actor * 6 + 2] + normalY * ballPositions[actor * 6 + 3] >> 6) > 0) {
                ballPositions[actor * 6 + 3] += gravity;
                return true;
            }
            // 法線方向の速度を反射させる
            int bounceX = (dot >> 6) * (normalX >> 6) >> 10;
            int bounceY = (dot >> 6) * (normalY >> 6) >> 10;
            ballPositions[actor * 6 + 2] -= 320 * bounceX >> 8;
            ballPositions[actor * 6 + 3] -= 320 * bounceY >> 8;
            // The push along the normal is off while the wind overload is active.
            if (!bossActive && (edgeData[edgeStart[hitObject] + hitEdge * 5 + 4] & 0x80) != 0) {
                int boost = (256 * (edgeData[edgeStart[hitObject] + hitEdge * 5 + 4] & 0x7e) >> 2) + (nextRandom() >> 23);
                ballPositions[actor * 6 + 2] += boost * normalX >> 14;
                ballPositions[actor * 6 + 3] += boost * normalY >> 14;
            }
            int stepX = (dx << 8) / length;
            int stepY = (dy << 8) / length;
            int x = ballPositions[actor * 6];
            int y = ballPositions[actor * 6 + 1];
            int ex0 = (coordTable[edgeData[edgeStart[hitObject] + hitEdge * 5] << 1] << 4) + polygonOffsets[hitObject * 2];
            int ey0 = (coordTable[(edgeData[edgeStart[hitObject] + hitEdge * 5] << 1) + 1] << 4) + polygonOffsets[hitObject * 2 + 1];
            int ex1 = (coordTable[edgeData[edgeStart[hitObject] + hitEdge * 5 + 1] << 1] << 4) + polygonOffsets[hitObject * 2];
            int ey1 = (coordTable[(edgeData[edgeStart[hitObject] + hitEdge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[hitObject * 2 + 1];
            advanced = 0;
            // This steps in 256-unit strides until the actor passes to the back of the edge. It
            // then backs off two strides, so the actor ends on the front side.
            if (normalX * stepX + normalY * stepY <= 0) {
                do {
                    x += stepX;
                    y += stepY;
                    advanced += 256;
                } while (cross(ex0, ey0, ex1, ey1, x, y) >= 0);
                x -= stepX << 1;
                y -= stepY << 1;
            }
            ballPositions[actor * 6] = x;
            ballPositions[actor * 6 + 1] = y;
        }
        return true;
    }


    /**
     * 線分同士の交差判定
     */
    public static final boolean segmentsCross(int x0, int y0, int x1, int y1, int ex0, int ey0, int ex1, int ey1) {
        int dx = x1 - x0;
        int edx = ex1 - ex0;
        if (dx >= 0) {
            if (edx >= 0) {
                if (ex1 < x0 || ex0 > x1) {
                    return false;
                }
            } else if (ex0 < x0 || ex1 > x1) {
                return false;
            }
        } else if (edx >= 0) {
            if (ex1 < x1 || ex0 > x0) {
                return false;
            }
        } else if (ex0 < x1 || ex1 > x0) {
            return false;
        }
        int dy = y1 - y0;
        int edy = ey1 - ey0;
        if (dy >= 0) {
            if (edy >= 0) {
                if (ey1 < y0 || ey0 > y1) {
                    return false;
                }
            } else if (ey0 < y0 || ey1 > y1) {
                return false;
            }
        } else if (edy >= 0) {
            if (ey1 < y1 || ey0 > y0) {
                return false;
            }
        } else if (ey0 < y1 || ey1 > y0) {
            return false;
        }
        boolean crossing = false;
        // Only a move that starts strictly on the positive side of the edge and ends on or past it
        // counts. Edges therefore block from one side only.
        if (cross(ex0, ey0, ex1, ey1, x0, y0) > 0 && cross(ex0, ey0, ex1, ey1, x1, y1) <= 0 && cross(x0, y0, x1, y1, ex1, ey1) >= 0
                && cross(x0, y0, x1, y1, ex0, ey0) <= 0) {
            crossing = true;
        }
        return crossing;
    }


    /**
     * 外積（点が線分のどちら側にあるか）
     */
    public static final int cross(int ax, int ay, int bx, int by, int px, int py) {
        // For a = (0,0), b = (10,0) and p = (5,5) this is 5*5 - (-5)*5 = 50. The sign tells which
        // side of ab the point p is on.
        return (px - ax) * (py - by) - (px - bx) * (py - ay);
    }


    /**
     * アクターの設定
     */
    public static final void setActor(int index, int x, int y, int vx, int vy, int type, boolean flag) {
        setActor(index, x, y, vx, vy, type, flag, -1);
    }


    /**
     * アクターの設定
     */
    public static final void setActor(int index, int x, int y, int vx, int vy, int type, boolean flag, int param) {
        setActor(index, x, y, vx, vy, type, flag, param, false);
    }


    /**
     * アクターの設定
     */
    public static final void setActor(int index, int x, int y, int vx, int vy, int type, boolean flag, int param, boolean secondFlag) {
        ballPositions[index * 6] = x;
        ballPositions[index * 6 + 1] = y;
        ballPositions[index * 6 + 2] = vx;
        ballPositions[index * 6 + 3] = vy;
        bossPartHealth[index] = type;
        actorParams[index] = param;
        // Flags are cleared first so bits left by a previous actor in this slot do not carry over.
        actorFlags[index] = 0;
        if (flag) {
            actorFlags[index] |= 1;
        }
        if (secondFlag) {
            actorFlags[index] |= 2;
        }
    }


    /**
     * ゲームの初期化
     */
    public static final void initGame() {
        mapWidth = 176;
        mapHeight = 336;
        bgWidth = 176;
        bgHeight = 336;
        scrollOffset = 0;
        highlightedIndex = -1;
        curLayer = -1;
        shakeDirection = 0;
        windCounter = -1;
        shakeTime = -1;
        bossActive = false;
        loadSprite(10);
        loadSprite(11);

        short[] loadShortChunk = loadShorts(0, 2134, 4972, (short[]) null);
        loadGeometry(loadShortChunk);
        loadResources2();

        itemSlots = new int[8];
        bossPartCounts = new int[1];
        saveData = new byte[108];
        bossPartHealth = new int[10];
        actorFlags = new byte[10];
        actorParams = new int[10];
        // 32 hit triples and 10 ballPositions of six ints each.
        hits = new int[96];
        ballPositions = new int[60];
        tmpPoint = new int[2];
        animQueue = new int[200];
        for (int i = 2; i < resourceIds.length; i++) {
            loadSprite(resourceIds[i]);
        }
        // Sized by polygonCount, so this must come after whatever sets it.
        unlockFlags = new boolean[polygonCount];
        zoneStates = new byte[3];
        dataBytesA = new byte[180];
        zoneSides = new byte[3];
        buildZones();
        initTable();
        initTextQueue();
    }


    /**
     * 初期化
     */
    public static final void resetLevel() {
        for (int i = 0; i < 36; i++) {
            unlockFlags[i] = true;
        }
        for (int i = 0; i < 180; i++) {
            int solid = 0;
            // Level edgeData start at index 2, five shorts each. Their bit 0 is kept as the initial
            // solid flag.
            if ((tileData[2 + i * 5 + 4] & 1) == 1) {
                solid = 1;
            }
            dataBytesA[i] = (byte) solid;
        }
        for (int i = 0; i < 3; i++) {
            refreshZone(i);
        }
        for (int obj = 0; obj < polygonCount; obj++) {
            for (int edge = 0; edge < edgeStart[polygonCount + obj]; edge++) {
                edgeData[edgeStart[obj] + edge * 5 + 4] |= 1;
            }
        }
        // A zero offset puts every object back on the grid path in findCollisions.
        for (int i = 0; i < 72; i++) {
            polygonOffsets[i] = 0;
        }
        for (int i = 0; i < 360; i++) {
            tileOffsets[i] = 0;
        }
        motionCount = 0;
        // One actor remains, with a negative type, so wind affects it.
        bossPartHealth[0] = -1;
        activeEntities = 1;
        for (int i = 0; i < 3; i++) {
            refreshZone(i);
        }
        bossActive = false;
    }


    /**
     * ステージ開始
     */
    public static final void startLevel() {
        loadResources();
        angle = 69120;
        currentTime2 = 0;
        keyCodeA = -501;
        keyCodeB = 1;
        bonusCount = 0;
        gameTick = 0;
        keyCodeE = 0;
        lastTap = 0;
        buildSinTable();
        resetLevel();
        creditsFlag = false;
        resetTimer();
        extraFlag = false;
        syncState(!continued);
        saveGame();
        // Replay ends the gameState after one tick.
        if (!continued) {
            gameState = 1500;
        } else {
            gameState = 1;
        }
        playIntroSound();
        extraDone = false;
    }


    public static final void releaseLevel() {
        unloadResources();
        sinTable = null;
    }


    public static final void requestPause() {
        extraDone = true;
    }


	/**
	 * The table is for the reflected polynomial 0xEDB88320.
	 */
	public static final void buildCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; ++i) {
			int crc = i;
			for (int k = 0; k < 8; ++k) {
				if ((crc & 1) != 0) {
					crc = (crc >>> 1) ^ 0xEDB88320;
				} else {
					crc >>>= 1;
				}
			}
			crcTable[i] = crc;
		}
	}


	/**
	 * This is CRC-32 as used by PNG. Callers preset crc to -1 and complement the result. The state
	 * lives in static fields, so only one chunk can be in progress at a time.
	 */
	public static final void updateCrc(byte[] bytes, int length) {
		if (crcTable == null) {
			buildCrcTable();
		}
		for (int i = 0; i < length; ++i) {
			crc = crcTable[(crc ^ bytes[i]) & 0xFF] ^ (crc >>> 8);
		}
	}


	public static final void putIntAt(int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) ((value >>> 16) & 0xFF);
		buffer[offset + 2] = (byte) ((value >>> 8) & 0xFF);
		buffer[offset + 3] = (byte) (value & 0xFF);
	}


	public static final void appendBytes(byte[] bytes, int length) {
		for (int i = 0; i < length; ++i) {
			buffer3[sceneIndex++] = bytes[i];
		}
	}


	public static final void appendInt(int value) {
		buffer3[sceneIndex++] = (byte) (value >>> 24);
		buffer3[sceneIndex++] = (byte) (value >>> 16);
		buffer3[sceneIndex++] = (byte) (value >>> 8);
		buffer3[sceneIndex++] = (byte) value;
	}


	/**
	 * A chunk is length, type, data taken from buffer, then CRC. The CRC covers type and data but
	 * not the length. length must fit within the 4096 bytes of buffer.
	 */
	public static final void writePngChunk(byte[] type, int length) {
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(buffer, length);
		updateCrc(type, 4);
		updateCrc(buffer, length);
		appendInt(~crc);
	}


	// Builds an indexed-colour PNG at the start of buffer3 from the packed image at inputOffset;
	// returns the offset just past the image data.
	public static final int encodePng(int inputOffset) throws Exception {
		// The PNG is written from the start of buffer3 while the packed input is read from the
		// same array. The input must therefore lie far enough towards the end that the output
		// never reaches bytes not yet read.
		sceneIndex = 0;
		byte[] header;
		appendBytes(header = new byte[]{(byte) 137, (byte) 80, (byte) 78, (byte) 71,
				(byte) 13, (byte) 10, (byte) 26, (byte) 10}, header.length);

		int width = readUnsignedShort(inputOffset);
		inputOffset += 2;

		int height = readUnsignedShort(inputOffset);
		inputOffset += 2;

		int paletteIndex = buffer3[inputOffset];
		if (paletteIndex < 0) {
			paletteIndex += 256;
		}
		inputOffset++;

		// IHDR holds width, height, bit depth 8 and colour type 3 (indexed), with default
		// compression, filter and interlace.
		putIntAt(0, width);
		putIntAt(4, height);
		buffer[8] = (byte) 8;
		buffer[9] = (byte) 3;
		buffer[10] = (byte) 0;
		buffer[11] = (byte) 0;
		buffer[12] = (byte) 0;
		writePngChunk(chunkIhdr, 13);

		// Palette entries are RGB565. Each channel is widened to 8 bits by repeating its top bits,
		// so 31 becomes 248 + 7 = 255 and 63 becomes 252 + 3 = 255. Entry 0 is not filled here.
		for (int i = 1; i < sceneTileGroups[paletteIndex].length; ++i) {
			int value = sceneTileGroups[paletteIndex][i];
			int r = (value >> 11) & 0x1F;
			buffer[i * 3] = (byte) ((r << 3) + (r >> 2));
			int g = (value >> 5) & 0x3F;
			buffer[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
			int b = value & 0x1F;
			buffer[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
		}
		writePngChunk(chunkPlte, sceneTileGroups[paletteIndex].length * 3 + 3);
		// A one-byte tRNS gives alpha only to palette entry 0. buffer[0] still holds the top byte
		// of the width written for IHDR. That byte is 0 for any width below 2^24, so entry 0 is
		// fully transparent.
		writePngChunk(chunkTrns, 1);
		// This is the size of the packed header (2-byte width, 2-byte height, 1-byte palette
		// index). It is 5 when inputOffset started at tileOffset. blitTile and rotateTile use it
		// as the offset of the pixels.
		tileLength = inputOffset - tileOffset;
		// This is the zlib header 0x78 0xDA. PNG lets the zlib stream span several IDAT chunks, so
		// the header, each block and the trailer get their own chunk.
		buffer[0] = (byte) 120;
		buffer[1] = (byte) -38;
		writePngChunk(chunkIdat, 2);

		// Stored deflate blocks; each row starts with a zero filter byte
		int a = 1;
		int b = 0;
		int remainingPixels;
		// Each row gets one leading filter byte 0 (no filter), so a row is width + 1 bytes. For
		// example, a 10 x 20 image gives 11 * 20 = 220 bytes, which fits in one final block.
		int totalPixels = remainingPixels = (width + 1) * height;
		int pixelIndex = 0;
		do {
			int blockSize = remainingPixels;
			// A block holds at most 0xFF7 = 4087 bytes, so the 5-byte block header plus data (4092
			// bytes) fits in the 4096-byte buffer.
			if (blockSize > 0xFF7) {
				blockSize = 0xFF7;
			}
			remainingPixels -= blockSize;

			for (int j = 0; j < blockSize; ++j) {
				int value = 0;
				if ((pixelIndex++) % (width + 1) != 0) {
					value = buffer3[inputOffset];
					inputOffset++;
				}
				buffer[j + 5] = (byte) value;

				int unsigned = value;
				if (unsigned < 0) {
					unsigned += 256;
				}
				// Adler-32 runs over the uncompressed bytes, filter bytes included. Both sums are
				// kept below the modulus 65521.
				a += unsigned;
				b += a;
				a %= 65521;
				b %= 65521;
			}

			// This is a stored deflate block header. Byte 0 carries BFINAL with BTYPE 00 and is 1
			// only on the last block. LEN follows, then its ones' complement NLEN, both
			// little-endian.
			if (remainingPixels == 0) {
				buffer[0] = (byte) 1;
			} else {
				buffer[0] = (byte) 0;
			}
			buffer[1] = (byte) (blockSize & 0xFF);
			buffer[2] = (byte) ((blockSize >>> 8) & 0xFF);
			buffer[3] = (byte) (('\uFFFF' - blockSize) & 0xFF);
			buffer[4] = (byte) (('\uFFFF' - blockSize >>> 8) & 0xFF);
			writePngChunk(chunkIdat, blockSize + 5);
		} while (remainingPixels > 0);

		// The zlib trailer is the Adler-32 value with b in the high 16 bits, written big-endian.
		putIntAt(0, a + (b << 16));
		writePngChunk(chunkIdat, 4);
		writePngChunk(chunkIend, 0);
		pngLength = sceneIndex;
		return inputOffset;
	}


	public static final int readUnsignedShort(int offset) {
		int hi = buffer3[offset];
		int lo = buffer3[offset + 1];
		if (hi < 0) {
			hi += 256;
		}
		if (lo < 0) {
			lo += 256;
		}
		return (hi << 8) + lo;
	}


	/**
	 * audioEnabled acts as the loaded flag here. It is set only after every palette is read, so a
	 * failed read is retried on the next call. Counts are unsigned bytes from 0 to 255. Entry 0 of
	 * each palette is never read and stays 0.
	 */
	public static final void loadColorTables() {
		if (audioEnabled) {
			return;
		}

		try {
			openResource("p", 0L);

			int groupCount = input.readByte();
			if (groupCount < 0) {
				groupCount += 256;
			}
			sceneTileGroups = new short[groupCount][];

			for (int i = 0; i < groupCount; ++i) {
				int paletteSize = input.readByte();
				if (paletteSize < 0) {
					paletteSize += 256;
				}
				sceneTileGroups[i] = new short[paletteSize];

				for (int j = 1; j < paletteSize; ++j) {
					sceneTileGroups[i][j] = input.readShort();
				}
			}
			audioEnabled = true;
		} catch (Exception exception) {
		}
	}


	public static final Image createImageFromBytes(byte[] bytes, int offset, int length) {
		return Image.createImage(bytes, offset, length);
	}


	public static final void loadTile(int offset, int size) {
		tileOffset = offset;
		tileWidth = readUnsignedShort(offset);
		elapsedTicks = readUnsignedShort(offset + 2);
		for (int i = 0; i < size; ++i) {
			imageBuffer[i] = buffer3[i + offset];
		}
	}


	/**
	 * This writes a mirrored copy of the saved pixels into buffer3. tileWidth and elapsedTicks are
	 * the width and height read by loadTile. Both flags together reverse the whole image (180
	 * degrees) with no per-row adjustment.
	 */
	public static final void blitTile(boolean flipX, boolean flipY) {
		int step = 1;
		int rowAdjust = 0;
		int writeOffset = tileOffset + tileLength;
		int readOffset = tileLength;

		if (flipX) {
			step = -1;
			writeOffset += tileWidth - 1;
			if (!flipY) {
				// A reversed row ends one position before its own start, so stepping 2 * width
				// lands on the end of the next row. With width 4 it writes 3, 2, 1, 0, stops at -1
				// and moves to 7.
				rowAdjust = tileWidth * 2;
			}
		}
		if (flipY) {
			writeOffset += tileWidth * (elapsedTicks - 1);
			if (!flipX) {
				// A row ends at its start + width, so going back 2 * width reaches the start of
				// the row above.
				rowAdjust = -tileWidth * 2;
			}
		}

		for (int y = 0; y < elapsedTicks; ++y) {
			for (int x = 0; x < tileWidth; ++x) {
				buffer3[writeOffset] = imageBuffer[readOffset];
				writeOffset += step;
				++readOffset;
			}
			writeOffset += rowAdjust;
		}
	}


	/**
	 * This writes a 90-degree variant. Header width and height are swapped, and each source row
	 * becomes a destination column, since the new width is the old height. Take w, h as the source
	 * size and (x, y) as a source pixel. The destination is (y, x) by default, (h-1-y, x) with
	 * flipX (clockwise), (y, w-1-x) with flipY (counter-clockwise), and (h-1-y, w-1-x) with both.
	 */
	public static final void rotateTile(boolean flipX, boolean flipY) {
		buffer3[tileOffset] = imageBuffer[2];
		buffer3[tileOffset + 1] = imageBuffer[3];
		buffer3[tileOffset + 2] = imageBuffer[0];
		buffer3[tileOffset + 3] = imageBuffer[1];

		int step = elapsedTicks;
		// After a row, writeOffset has moved on by w * h. This adjustment returns it to the top of
		// the next column.
		int rowAdjust = -tileWidth * elapsedTicks + 1;
		int writeOffset = tileOffset + tileLength;
		int readOffset = tileLength;

		if (flipX && flipY) {
			step = -elapsedTicks;
			rowAdjust = elapsedTicks * tileWidth - 1;
			writeOffset += elapsedTicks * tileWidth - 1;
		} else if (flipX) {
			rowAdjust = -elapsedTicks * tileWidth - 1;
			writeOffset += elapsedTicks - 1;
		} else if (flipY) {
			rowAdjust = elapsedTicks * tileWidth + 1;
			step = -elapsedTicks;
			writeOffset += elapsedTicks * (tileWidth - 1);
		}

		for (int y = 0; y < elapsedTicks; ++y) {
			for (int x = 0; x < tileWidth; ++x) {
				buffer3[writeOffset] = imageBuffer[readOffset];
				writeOffset += step;
				++readOffset;
			}
			writeOffset += rowAdjust;
		}
	}


	/**
	 * The base header and pixels are restored from imageBuffer first, so each variant is built
	 * from the untransformed image rather than from the previous variant. Code 4 mirrors
	 * horizontally, 5 vertically and 2 both ways. Codes 1, 3, 6 and 7 are the four rotateTile
	 * cases. Any other code re-encodes the image unchanged.
	 */
	public static final void applyTileTransform(int transform) throws Exception {
		for (int i = 0; i < tileLength; ++i) {
			buffer3[i + tileOffset] = imageBuffer[i];
		}

		switch (transform) {
			default:
				break;
			case 1:
				rotateTile(true, false);
				break;
			case 7:
				rotateTile(true, true);
				break;
			case 2:
				blitTile(true, true);
				break;
			case 4:
				blitTile(true, false);
				break;
			case 5:
				blitTile(false, true);
				break;
			case 6:
				rotateTile(false, false);
				break;
			case 3:
				rotateTile(false, true);
				break;
		}

		encodePng(tileOffset);
	}


	/**
	 * stateFlags[73 + id] is the slot of the base image, which is returned for state 0. Otherwise
	 * imageFlags is scanned from that slot. The image for a transform code sits one slot after the
	 * entry holding that code. The scan stops at the 15 terminator and then returns the
	 * terminator's slot.
	 */
	public static final int findImageIndex(int id, int state) {
		int i = stateFlags[73 + id];
		if (state != 0) {
			int value;
			do {
				value = imageFlags[i];
				if (value == 15) {
					return i;
				}
				++i;
			} while (value != state);
		}
		return i;
	}


	public static final int imageHeight(int id) {
		int i = findImageIndex(id, 0);
		return images[i].getHeight();
	}


	public static final int imageWidth(int id) {
		int i = findImageIndex(id, 0);
		return images[i].getWidth();
	}


	/**
	 * All images of resource "g" + id are loaded at once. stateFlags[47 + id] is their count and
	 * stateFlags[60 + id] the first index. The sprite counts as loaded when the first base image
	 * slot is filled. Exceptions are swallowed, leaving later slots null.
	 */
	public static final void loadSprite(int id) {
		int imageCount = stateFlags[47 + id];
		int imageIndex = stateFlags[60 + id];

		loadColorTables();

		if (images[findImageIndex(imageIndex, 0)] != null) {
			return;
		}

		try {
			openResource("g" + id, 0L);

			for (int i = 0; i < imageCount; ++i) {
				tick(2, imageIndex);
				loadSpriteFrames(imageIndex);
				++imageIndex;
			}

			closeInput();
		} catch (Exception exception) {
		}
	}


	public static final void loadSpriteFrames(int index) {
		try {
			// This local shadows the static tileLength, which encodePng sets to the header size.
			int tileLength = dataOffsets[5 + index];
			// The packed image is placed at the end of buffer3, one byte short of it, so the PNG
			// written from index 0 does not overwrite it. For example, 1000 bytes are read to
			// offset 12985.
			int targetOffset = 13986 - tileLength - 1;
			int readOffset = 0;
			readFully(targetOffset, tileLength, buffer3);
			// imageBuffer keeps an untouched copy for the transforms, because each PNG and variant
			// overwrites buffer3.
			loadTile(targetOffset, tileLength);

			// Encode the base image, then read the transforms for its variants
			int end = encodePng(targetOffset);
			images[stateFlags[73 + index]] = createImageFromBytes(buffer3, 0, pngLength);
			int b = buffer3[end++];
			// The low nibble counts the variants, so there are at most 15, and the high nibble is
			// ignored. The transform codes follow this byte.
			int flagCount = b & 0xF;

			if (flagCount > 0) {
				int[] flags = new int[flagCount];
				for (int i = 0; i < flagCount; ++i) {
					flags[i] = buffer3[end++];
				}

				for (int i = 0; i < flagCount; ++i) {
					applyTileTransform(flags[i]);
					images[stateFlags[73 + index] + i + 1] = createImageFromBytes(
							buffer3, 0, pngLength);
					// Code k is stored at base + k while its image sits at base + k + 1, and
					// findImageIndex relies on that offset.
					imageFlags[stateFlags[73 + index] + i] = flags[i];
				}

				// The value 15 ends the scan in findImageIndex. It is written only when there is
				// at least one variant.
				imageFlags[stateFlags[73 + index] + flagCount] = 15;
			}
		} catch (Exception exception) {
		}
	}


	public static final void drawSprite(int id, int x, int y, int anchor, int imageId) {
		int width = imageWidth(id);
		int height = imageHeight(id);
		int drawX = x - anchorOffsetX(anchor, width);
		int drawY = y - anchorOffsetY(anchor, height);
		int imageIndex = findImageIndex(id, imageId);
		graphics.drawImage(images[imageIndex], drawX, drawY, 0);
	}


	public static final void updateMusicVolume(int volume) {
		if (currentMusic != -1) {
			setPlayerVolume(volume, stateFlags[146 + currentMusic]);
		}
	}


	public static final void setPlayerVolume(int volume, int playerIndex) {
		if (players != null && players[playerIndex] != null) {
			// volume is on a 0-64 scale, so 64 gives 100 and 32 gives 50. The * 256 >> 8 step
			// leaves non-negative values unchanged. The result is clamped to 0-100.
			int level = (volume * 100 >> 6) * 256 >> 8;
			if (level > 100) {
				level = 100;
			} else if (level < 0) {
				level = 0;
			}

			try {
				volumeControl = (VolumeControl) players[playerIndex]
						.getControl("VolumeControl");
				volumeControl.setLevel(level);
			} catch (Exception exception) {
			}
		}
	}


	public static final void initSoundPlayers() {
		soundLoaded = new boolean[2];
		players = new Player[19];
		currentMusic = -1;
		sounds = new Sound[9];
		currentSfx = -1;

		for (int i = 0; i < 2; ++i) {
			soundLoaded[i] = false;
		}
		// paused serves as the initialised flag. loadSoundGroup, stopSoundGroupIfReady and
		// stopAllSounds test it before touching soundLoaded.
		paused = true;
	}


	public static final void loadSoundGroup(int groupIndex) {
		if (!paused) {
			initSoundPlayers();
		}

		if (soundLoaded[groupIndex]) {
			return;
		}

		// stateFlags[144 + g] is the first sound of the group and stateFlags[142 + g] the count.
		// The resource is opened at the first sound's data and read in order.
		short playerStart = stateFlags[144 + groupIndex];
		short playerCount = stateFlags[142 + groupIndex];
		openResource("s", dataOffsets[74 + playerStart]);

		for (int i = playerStart; i < playerStart + playerCount; ++i) {
			tick(3, i);

			byte soundType = buffer2[i];
			int dataLength = dataOffsets[138 + i];
			short playerIndex = stateFlags[146 + i];
			// Types 1, 3 and 4 (MIDI, WAV, AMR) go through an MMAPI Player, while type 2 uses a
			// Nokia Sound. A sound whose slot is already filled is not loaded again.
			if ((soundType != 1 && soundType != 4 && soundType != 3 || players[playerIndex] == null)
					&& (soundType != 2 || sounds[playerIndex] == null)) {
				byte[] bytes = new byte[dataLength];
				try {
					readFully(0, dataLength, bytes);

					boolean createPlayer = false;
					String mimeType = null;

					switch (soundType) {
						case 1:
							mimeType = "audio/midi";
							createPlayer = true;
							break;
						case 2:
							sounds[playerIndex] = new Sound(bytes, 1);
							break;
						case 3:
							mimeType = "audio/x-wav";
							createPlayer = true;
							break;
						case 4:
							mimeType = "audio/amr";
							createPlayer = true;
							break;
					}

					if (createPlayer) {
						players[playerIndex] = Manager.createPlayer(
								new ByteArrayInputStream(bytes, 0, dataLength), mimeType);
						// Prefetching here leaves less work for start() in playSoundEffect.
						players[playerIndex].prefetch();
						players[playerIndex].addPlayerListener(playerListener);
					}
				} catch (Exception exception) {
				}
			}
		}

		// The group is marked loaded even when some sounds failed, so failed ones are not retried.
		soundLoaded[groupIndex] = true;
	}


	public static final void stopSoundGroupIfReady(int groupIndex) {
		if (!paused) {
			return;
		}
		stopSoundGroup(groupIndex);
	}


	public static final void playSoundEffect(int index, int priority, int loopCount) {
		// options[0] == 0 turns sound off, and options[1] is the volume.
		if (options[0] == 0) {
			return;
		}

		// A new sound replaces the current one if its priority is at least the current one's, or
		// if the current sound's duration, dataOffsets[106 + index], has run out. For example, a
		// sound started at 1000 with duration 500 lets any priority play from 1500.
		if (priority >= pendingCount || currentTime >= soundStartTick
				+ counter2) {
			// This must run before the fields below are set, because stopSound resets them to 0.
			stopAllSounds();
			soundStartTick = currentTime;
			pendingCount = priority;
			counter2 = dataOffsets[106 + index];
			byte soundType = buffer2[index];
			short playerIndex = stateFlags[146 + index];
			if (soundType == 1 || soundType == 4 || soundType == 3) {
				if (currentMusic != -1) {
					stopSound(currentMusic);
				}
				try {
					setPlayerVolume(options[1], playerIndex);
					// A count of 1 leaves the loop count unchanged. 0 becomes -1, which loops
					// without end.
					if (loopCount != 1) {
						if (loopCount == 0) {
							loopCount = -1;
						}
						players[playerIndex].setLoopCount(loopCount);
					}
					players[playerIndex].setMediaTime(0L);
					players[playerIndex].start();
				} catch (Exception exception) {
				}

				currentMusic = index;
			}

			if (soundType == 2) {
				if (currentSfx != -1) {
					stopSound(currentSfx);
				}
				try {
					sounds[playerIndex].play(loopCount);
				} catch (Exception exception) {
				}
				currentSfx = index;
			}
		}
	}


	/**
	 * The sound is stopped only if it is the current one in its channel. The priority window is
	 * then cleared so any next request plays.
	 */
	public static final void stopSound(int index) {
		short playerIndex = stateFlags[146 + index];
		byte soundType = buffer2[index];

		if ((soundType == 1 || soundType == 4 || soundType == 3) && index == currentMusic) {
			soundStartTick = 0;
			pendingCount = 0;
			counter2 = 0;
			currentMusic = -1;
			try {
				players[playerIndex].stop();
			} catch (Exception exception) {
			}
		}

		if (soundType == 2 && index == currentSfx) {
			soundStartTick = 0;
			pendingCount = 0;
			counter2 = 0;
			currentSfx = -1;
			try {
				sounds[playerIndex].stop();
			} catch (Exception exception) {
			}
		}
	}


	/**
	 * This does nothing for a group that was never loaded.
	 */
	public static final void stopSoundGroup(int groupIndex) {
		if (!soundLoaded[groupIndex]) {
			return;
		}

		short playerStart = stateFlags[144 + groupIndex];
		short playerCount = stateFlags[142 + groupIndex];
		for (int i = playerStart; i < playerStart + playerCount; ++i) {
			stopSound(i);
		}
	}


	public static final void stopAllSounds() {
		if (!paused) {
			return;
		}
		for (int i = 0; i < 2; ++i) {
			stopSoundGroup(i);
		}
	}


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
        drawDialog(false);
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
        if (blinkOn) {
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
                drawText(1024, labels2[lastKeyCode], 88, 2, 17);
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
        flashColors = loadInts(1, 0, 48, (int[]) null);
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
        drawText(1024, new StringBuffer().append(labels2[43]).append(string).toString(), 0, 208 - fontHeight(1024), 20);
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
        dialogDirty = false;
        dialogFlag = true;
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
                queueTexts[queueCount++] = s;
                accumulatedY = 0;
                dialogDirty = true;
            }
            else {
                queueTimers[queueCount] = n;
                queueTypes[queueCount] = n2;
                queueTexts[queueCount++] = s;
            }
        }
        return n5;
    }


   /**
    * Removes at most one message per call, even when delta covers several. Time left over after
    * the head expires is not carried to the next message.
    */
   public static final void tickQueue(int delta) {
      if(queueCount > 0 && (queueTimers[0] -= delta) < 0) {
         for(int index = 0; index < queueCount - 1; ++index) {
            queueTexts[index] = queueTexts[index + 1];
            queueTypes[index] = queueTypes[index + 1];
            queueTimers[index] = queueTimers[index + 1];
         }

         if(queueTypes[queueCount] != -1) {
            dialogFlag = !dialogFlag;
         }

         dialogDirty = true;
         --queueCount;
         return;
      }

      // With nothing queued, the idle text is rebuilt on every call for states 1, 1500 and 4.
      if(queueCount == 0) {
         if(gameState == 1) {
            // A count above 1 uses the text with a number filled in; otherwise labels2[111] is used.
            if(attempts > 1) {
               statusLine = replaceParam(labels2[110], "" + attempts, 1);
            } else {
               statusLine = labels2[111];
            }

            layoutText(hintStrings[bossPartIndex] + '\n' + statusLine + '\n'
                  + replaceParam(labels2[88], "" + lapIndex, 1) + '\n' + labels2[112]
                  + '\n' + replaceParam(labels2[93], "" + (stageIndex + 1), 1), -1);
            dialogDirty = true;
         } else if(gameState == 1500) {
            layoutText(labels2[91] + '\n' + replaceParam(labels2[93], "" + (stageIndex + 1), 1), -1);
         } else if(gameState == 4) {
            measureText(labels2[114]);
            dialogDirty = true;
         }

         return;
      }

      // Messages whose kind is not -1 blink, toggling every 100 time units.
      if(queueTypes[0] != -1) {
         dialogDirty = true;
         if((blinkTimer -= delta) <= 0) {
            dialogFlag = !dialogFlag;
            blinkTimer = 100;
         }
      }
   }


   public static final void clearQueue() {
      for(int index = 0; index < queueCount - 1; ++index) {
         queueTexts[index] = "";
         queueTimers[index] = 0;
         queueTypes[index] = -1;
      }

      queueCount = 0;
      dialogDirty = true;
   }


   public static final boolean isQueueEmpty() {
      if(queueCount > 0) {
         return false;
      }

      return true;
   }


   public static final void drawDialog(boolean highlighted) {
      int kind = -1;
      String text;
      // Priority is the notice (outside states 3, 4, 5, 6 and 1500), then the head message, then
      // the score (except in states 1 and 4).
      if(bossActive && gameState != 3 && gameState != 5 && gameState != 6 && gameState != 4 && gameState != 1500) {
         text = labels2[107];
      } else if(queueCount > 0) {
         text = queueTexts[0];
         kind = queueTypes[0];
      } else if(gameState != 1 && gameState != 4) {
         text = "" + lapIndex;
      } else {
         text = "";
      }

      // The bar is 176 pixels wide and one font line plus 4 pixels high. Both drawText calls
      // centre on x = 88 with anchor 17, HCENTER | TOP.
      setClipRegion(0, 0, 176, fontHeight(8192) + 4);
      if(highlighted) {
         if(kind != -1 && kind != 1 && kind != 3) {
            if(kind == 0) {
               graphics.setColor(16750848);
            } else if(kind == 2) {
               graphics.setColor(16750848);
            } else {
               graphics.setColor(16750848);
            }
         } else {
            graphics.setColor(0);
         }
      } else {
         graphics.setColor(0);
      }

      graphics.fillRect(0, 0, 176, fontHeight(8192) + 4);
      if(highlighted) {
         if(kind != -1 && kind != 1 && kind != 3) {
            if(kind == 0) {
               graphics.setColor(16750848);
            } else if(kind == 2) {
               outlineColor = 7158016;
            } else {
               graphics.setColor(16750848);
            }
         } else {
            graphics.setColor(4002560);
         }
      } else {
         graphics.setColor(4002560);
      }

      int row;
      // Dark lines on every second row give the bar a scanline look.
      for(row = 0; row < (fontHeight(8192) + 4) / 2; ++row) {
         graphics.drawLine(0, 1 + row * 2, 176, 1 + row * 2);
      }

      if(highlighted) {
         if(kind != -1 && kind != 3) {
            outlineColor = 16750848;
         } else {
            outlineColor = 7158016;
         }
      } else {
         outlineColor = 7158016;
      }

      // The text is drawn twice: first with style 9216, then with 8192 on top of it.
      drawText(9216, text, 88, 2, 17);
      if(highlighted) {
         if(kind == -1) {
            graphics.setColor(16750848);
         } else if(kind != 0 && kind != 3) {
            if(kind == 1) {
               graphics.setColor(0);
            } else if(kind == 2) {
               graphics.setColor(7158016);
            } else {
               graphics.setColor(7158016);
            }
         } else {
            graphics.setColor(7158016);
         }
      } else {
         graphics.setColor(16750848);
      }

      drawText(8192, text, 88, 2, 17);

      for(row = 0; row < (fontHeight(8192) + 4) / 2; ++row) {
         fillPolygonSpan(row * 2, 1023410176);
      }

      // The bar is drawn again only after something sets dialogDirty.
      dialogDirty = false;
   }


   public static final void addElapsed(int amount) {
      bonusPoints += amount;
   }


   public static final void addScore(int amount) {
      lapIndex += amount;
      // The lapIndex replaces the status text only while no message is queued, so a shown message is
      // not overwritten.
      if(queueCount < 1) {
         measureText("" + lapIndex);
      }
   }


   public static final void addBonus(int amount) {
      bonus += amount;
   }


   public static final int defaultHighScore(int table, int rank) {
      // Rank 0 gives 5,000,000 and each rank is 500,000 less, so rank 10 gives 0. table does not
      // change the result.
      return 5000000 - 500000 * rank;
   }


   public static final String defaultHighScoreName(int table, int rank) {
      return "Ace";
   }


   public static final int defaultHighScoreTag(int table, int rank) {
      return -1;
   }


   public static final void loadResources2() {
      configData = loadBytes(0, 121, 13, (byte[])null);
      layerOrigins = loadShorts(0, 134, 4, (short[])null);
      resourceIds = loadBytes(0, 0, 5, (byte[])null);
      tileData = loadShorts(0, 330, 1804, (short[])null);
      zoneData = loadInts(0, 5, 116, (int[])null);
      animInfo = loadInts(0, 138, 192, (int[])null);
      forceProfile = loadBytes(0, 7106, 16, (byte[])null);
   }


   // Reads coordTable and per-object edge runs, computes edge normals and bounding boxes.
   public static final void loadGeometry(short[] data) {
      int pos = 0;
      ++pos;
      short vertexCount;
      coordTable = new short[(vertexCount = data[0]) << 1];
      for(int i = 0; i < vertexCount << 1; ++i) {
         coordTable[i] = data[pos++];
      }

      polygonCount = data[pos++];
      // Fixed room for 551 edgeData of five shorts each (start vertex, end vertex, normal x, normal
      // y, flags). A larger total edge count throws ArrayIndexOutOfBoundsException.
      edgeData = new short[2755];
      edgeStart = new int[polygonCount * 2];
      polygonLayers = new short[polygonCount];
      boundingBoxes = new int[polygonCount * 4];
      polygonOffsets = new int[polygonCount * 2];
      tileOffsets = new int[360];
      // Offsets are zero here, so normals and boxes come from vertex coordinates times 16; vertex
      // (3, -2) becomes (48, -32).
      for(int i = polygonCount * 2 - 1; i >= 0; --i) {
         polygonOffsets[i] = 0;
      }

      int edgeBase = 0;
      for(int obj = 0; obj < polygonCount; ++obj) {
         polygonLayers[obj] = data[pos++];
         short edgeCount = data[pos++];
         // Stored as a short index into edgeData, not an edge number; three edgeData in object 0 put
         // object 1 at 15.
         edgeStart[obj] = edgeBase;
         edgeStart[obj + polygonCount] = edgeCount;
         int edge = 0;
         // The run lengths must add up to edgeCount, or edgeData spill into the next object's slots.
         while(edge < edgeCount) {
            short runLength = data[pos++];
            short vertex = data[pos++];
            for(int n = 0; n < runLength; ++n) {
               edgeData[edgeBase + edge * 5 + 4] = data[pos++];
               // The low flag bit is always set, whatever the data holds.
               edgeData[edgeBase + edge * 5 + 4] |= 1;
               edgeData[edgeBase + edge * 5] = vertex;
               // Each edge's end vertex becomes the start of the next edge in the same run, so a
               // run of n edgeData reads only n+1 coordTable.
               edgeData[edgeBase + edge * 5 + 1] = vertex = data[pos++];
               // The normal is the edge direction (dx, dy) turned to (-dy, dx).
               int normalX = -((coordTable[(edgeData[edgeStart[obj] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1]
                     - ((coordTable[(edgeData[edgeStart[obj] + edge * 5] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1]));
               int normalY = (coordTable[edgeData[edgeStart[obj] + edge * 5 + 1] << 1] << 4) + polygonOffsets[obj * 2]
                     - ((coordTable[edgeData[edgeStart[obj] + edge * 5] << 1] << 4) + polygonOffsets[obj * 2]);
               int length;
               // The >> 8 removes the factor 256 that both << 4 shifts add to the squared length.
               if((length = isqrt(normalX * normalX + normalY * normalY >> 8)) == 0) {
                  // Zero-length edgeData get a zero normal instead of dividing by zero.
                  edgeData[edgeStart[obj] + edge * 5 + 2] = 0;
                  edgeData[edgeStart[obj] + edge * 5 + 3] = 0;
               } else {
                  edgeData[edgeStart[obj] + edge * 5 + 2] = (short)((normalX << 14) / length);
                  edgeData[edgeStart[obj] + edge * 5 + 3] = (short)((normalY << 14) / length);
               }

               ++edge;
            }
         }

         // Objects without edgeData keep an all-zero box.
         if(edgeCount > 0) {
            int box = obj * 4;
            int startX = (coordTable[edgeData[edgeStart[obj]] << 1] << 4) + polygonOffsets[obj * 2];
            boundingBoxes[box + 2] = startX;
            boundingBoxes[box] = startX;
            int startY = (coordTable[(edgeData[edgeStart[obj]] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
            boundingBoxes[box + 3] = startY;
            boundingBoxes[box + 1] = startY;
            for(int k = 0; k < edgeCount; ++k) {
               int x0 = (coordTable[edgeData[edgeStart[obj] + k * 5] << 1] << 4) + polygonOffsets[obj * 2];
               int y0 = (coordTable[(edgeData[edgeStart[obj] + k * 5] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
               int x1 = (coordTable[edgeData[edgeStart[obj] + k * 5 + 1] << 1] << 4) + polygonOffsets[obj * 2];
               int y1 = (coordTable[(edgeData[edgeStart[obj] + k * 5 + 1] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
               if(x0 < boundingBoxes[box]) {
                  boundingBoxes[box] = x0;
               }

               if(x0 > boundingBoxes[box + 2]) {
                  boundingBoxes[box + 2] = x0;
               }

               if(x1 < boundingBoxes[box]) {
                  boundingBoxes[box] = x1;
               }

               if(x1 > boundingBoxes[box + 2]) {
                  boundingBoxes[box + 2] = x1;
               }

               if(y0 < boundingBoxes[box + 1]) {
                  boundingBoxes[box + 1] = y0;
               }

               if(y0 > boundingBoxes[box + 3]) {
                  boundingBoxes[box + 3] = y0;
               }

               if(y1 < boundingBoxes[box + 1]) {
                  boundingBoxes[box + 1] = y1;
               }

               if(y1 > boundingBoxes[box + 3]) {
                  boundingBoxes[box + 3] = y1;
               }
            }
         }

         edgeBase += edgeCount * 5;
      }

      buildGrid();
   }


    public static final void buildZones() {
        // Zones not listed in configData keep their previous side.
        for (int k = 2; k < 2 + configData[0]; k++) {
            zoneSides[configData[k]] = 0;
        }
        for (int k = 2 + configData[0]; k < 2 + configData[0] + configData[1]; k++) {
            zoneSides[configData[k]] = 1;
        }
        // Exactly three zones are built; bounds is sized for them at 15 ints each.
        for (int zone = 0; zone < 3; zone++) {
            int index = zone;
            // Centres become 8.8 fixed point, shifted half a unit into the cell, so 10 becomes
            // 10*256+128 = 2688. This rewrites zoneData in place, so buildZones must run only once
            // per loaded layout.
            zoneData[2 + index * 9] = (zoneData[2 + index * 9] << 8) + 128;
            zoneData[2 + index * 9 + 1] = (zoneData[2 + index * 9 + 1] << 8) + 128;
            // Strength is scaled by 230/256, so 100 becomes 89.
            zoneData[2 + index * 9 + 8] = zoneData[2 + index * 9 + 8] * 230 >> 8;
        }
        bounds = new int[45];
        for (int zone = 0; zone < 3; zone++) {
            int polyA = zoneData[2 + zone * 9 + 2];
            int polyB = zoneData[2 + zone * 9 + 3];
            int edgeA = 0;
            int edgeB = 0;
            int bestLenA = 0;
            // edgeStart holds each polygon's first index into edgeData and, offset by
            // polygonCount, its edge count. Each edge is five shorts: start vertex, end vertex,
            // ..., layer << 8 plus a flag bit. Vertex positions are coordTable << 4 plus the
            // polygon offset.
            for (int edge = 0; edge < edgeStart[polygonCount + polyA]; edge++) {
                if (edgeData[edgeStart[polyA] + edge * 5 + 4] >> 8 == zoneData[2 + zone * 9 + 6]) {
                    int dx = (coordTable[edgeData[edgeStart[polyA] + edge * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2]
                            - ((coordTable[edgeData[edgeStart[polyA] + edge * 5] << 1] << 4) + polygonOffsets[polyA * 2]);
                    int dy = (coordTable[(edgeData[edgeStart[polyA] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]
                            - ((coordTable[(edgeData[edgeStart[polyA] + edge * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
                    int len;
                    // Keeps the longest edge whose layer matches, comparing squared lengths. With
                    // >= a later edge of equal length wins, and edge 0 is used if none matches.
                    if ((len = dx * dx + dy * dy >> 8) >= bestLenA) {
                        bestLenA = len;
                        edgeA = edge;
                    }
                }
            }
            int bestLenB = 0;
            for (int edge = 0; edge < edgeStart[polygonCount + polyB]; edge++) {
                if (edgeData[edgeStart[polyB] + edge * 5 + 4] >> 8 == zoneData[2 + zone * 9 + 7]) {
                    int dx = (coordTable[edgeData[edgeStart[polyB] + edge * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2]
                            - ((coordTable[edgeData[edgeStart[polyB] + edge * 5] << 1] << 4) + polygonOffsets[polyB * 2]);
                    int dy = (coordTable[(edgeData[edgeStart[polyB] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]
                            - ((coordTable[(edgeData[edgeStart[polyB] + edge * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]);
                    int len;
                    if ((len = dx * dx + dy * dy >> 8) >= bestLenB) {
                        bestLenB = len;
                        edgeB = edge;
                    }
                }
            }
            // The segment from the end of edge A to the start of edge B, turned a quarter turn.
            // The quad's first outer side runs along this segment.
            int nx1 = -((coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]
                    - ((coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]));
            int ny1 = (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2]
                    - ((coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2]);
            // If len1 or len2 comes out 0, the divisions throw ArithmeticException.
            int len1 = isqrt(nx1 * nx1 + ny1 * ny1 >> 8);
            int ux1 = (nx1 << 8) / len1;
            int uy1 = (ny1 << 8) / len1;
            int nx2 = -((coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]
                    - ((coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]));
            int ny2 = (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2]
                    - ((coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2]);
            int len2 = isqrt(nx2 * nx2 + ny2 * ny2 >> 8);
            int ux2 = (nx2 << 8) / len2;
            int uy2 = (ny2 << 8) / len2;
            int extent1 = 0;
            // Moves that side out to the farthest edge start of either polygon along the normal.
            // extent1 starts at 0, so the side never moves inward.
            for (int side = 0; side < 2; side++) {
                int poly = side == 0 ? polyA : polyB;
                for (int edge = 0; edge < edgeStart[polygonCount + poly]; edge++) {
                    int proj;
                    if ((proj = ((coordTable[edgeData[edgeStart[poly] + edge * 5] << 1] << 4) + polygonOffsets[poly * 2]
                            - ((coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2])) * ux1
                            + ((coordTable[(edgeData[edgeStart[poly] + edge * 5] << 1) + 1] << 4) + polygonOffsets[poly * 2 + 1]
                            - ((coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1])) * uy1 >> 8) > extent1) {
                        extent1 = proj;
                    }
                }
            }
            int extent2 = 0;
            for (int side = 0; side < 2; side++) {
                int poly = side == 0 ? polyA : polyB;
                for (int edge = 0; edge < edgeStart[polygonCount + poly]; edge++) {
                    int proj;
                    if ((proj = ((coordTable[edgeData[edgeStart[poly] + edge * 5] << 1] << 4) + polygonOffsets[poly * 2]
                            - ((coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2])) * ux2
                            + ((coordTable[(edgeData[edgeStart[poly] + edge * 5] << 1) + 1] << 4) + polygonOffsets[poly * 2 + 1]
                            - ((coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1])) * uy2 >> 8) > extent2) {
                        extent2 = proj;
                    }
                }
            }
            // p1-p2 and p3-p4 are the two connecting segments moved out by their extents. The
            // calls below cut them with the lines of edges A and B to get the corners.
            int p1x = (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2] + (extent1 * ux1 >> 8);
            int p1y = (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1] + (extent1 * uy1 >> 8);
            int p2x = (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2] + (extent1 * ux1 >> 8);
            int p2y = (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1] + (extent1 * uy1 >> 8);
            int p3x = (coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2] + (extent2 * ux2 >> 8);
            int p3y = (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1] + (extent2 * uy2 >> 8);
            int p4x = (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2] + (extent2 * ux2 >> 8);
            int p4y = (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1] + (extent2 * uy2 >> 8);
            int base = zone * 15;
            // Corners 4 and 6 lie on edge A's line, 8 and 10 on edge B's. Offset 12 repeats 4, so
            // isInsideZone can walk four closed sides.
            solveBilinear(tmpPoint, p3x, p3y, p4x, p4y, (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
            bounds[base + 4] = tmpPoint[0];
            bounds[base + 4 + 1] = tmpPoint[1];
            solveBilinear(tmpPoint, p1x, p1y, p2x, p2y, (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
            bounds[base + 6] = tmpPoint[0];
            bounds[base + 6 + 1] = tmpPoint[1];
            solveBilinear(tmpPoint, p1x, p1y, p2x, p2y, (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]);
            bounds[base + 8] = tmpPoint[0];
            bounds[base + 8 + 1] = tmpPoint[1];
            solveBilinear(tmpPoint, p3x, p3y, p4x, p4y, (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]);
            bounds[base + 10] = tmpPoint[0];
            bounds[base + 10 + 1] = tmpPoint[1];
            int startX = bounds[base + 4];
            bounds[base + 12] = startX;
            bounds[base + 2] = startX;
            bounds[base] = startX;
            int startY = bounds[base + 4 + 1];
            bounds[base + 12 + 1] = startY;
            bounds[base + 2 + 1] = startY;
            bounds[base + 1] = startY;
            // Offset 12 repeats offset 4, so scanning it changes nothing.
            for (int corner = 3; corner < 7; corner++) {
                int offset = corner * 2;
                if (bounds[base + offset] < bounds[base]) {
                    bounds[base] = bounds[base + offset];
                }
                if (bounds[base + offset] > bounds[base + 2]) {
                    bounds[base + 2] = bounds[base + offset];
                }
                if (bounds[base + offset + 1] < bounds[base + 1]) {
                    bounds[base + 1] = bounds[base + offset + 1];
                }
                if (bounds[base + offset + 1] > bounds[base + 2 + 1]) {
                    bounds[base + 2 + 1] = bounds[base + offset + 1];
                }
            }
            int centerX = zoneData[2 + zone * 9];
            int centerY = zoneData[2 + zone * 9 + 1];
            int radius = 0;
            // Radius is the farthest corner from the centre. If every corner sits on the centre it
            // stays 0, and activateZone divides by it.
            for (int corner = 2; corner < 6; corner++) {
                int dx = bounds[base + corner * 2] - centerX;
                int dy = bounds[base + corner * 2 + 1] - centerY;
                int dist;
                if ((dist = isqrt(dx * dx + dy * dy >> 8)) > radius) {
                    radius = dist;
                    bounds[base + 14] = dist;
                }
            }
        }
    }


    public static final boolean isInsideZone(int x, int y, int zone) {
        int base = zone * 15;
        // The box test is half-open, so a point at the largest x or y counts as outside.
        if (x >= bounds[base] && x < bounds[base + 2] && y >= bounds[base + 1] && y < bounds[base + 2 + 1]) {
            // Walks sides 4-6, 6-8, 8-10 and 10-12. A point on a side counts as inside. The
            // corners must be wound so the interior gives non-negative values.
            for (int corner = 3; corner < 7; corner++) {
                if (sideOf(bounds[base + (corner - 1) * 2], bounds[base + (corner - 1) * 2 + 1], bounds[base + corner * 2], bounds[base + corner * 2 + 1], x,
                        y) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Cross product of edge direction and point offset. For edge (0,0)-(10,0), point (5,5) gives
     * -50 and (5,-5) gives 50. Keep each difference under 32768 so the result fits in an int.
     */
    public static final int sideOf(int x1, int y1, int x2, int y2, int px, int py) {
        return (px - x1) * (y2 - y1) - (x2 - x1) * (py - y1);
    }


    public static final boolean activateZone(int zone) {
        if (zoneStates[zone] > 0) {
            return false;
        }
        // Activation proceeds only while the object that this zone turns off has zero offset;
        // otherwise nothing changes and false is returned.
        if (tileOffsets[zoneData[2 + zone * 9 + 4] * 2] == 0 && tileOffsets[zoneData[2 + zone * 9 + 4] * 2 + 1] == 0) {
            boolean pushed = false;
            int index = zone;
            for (int entity = 0; entity < activeEntities; entity++) {
                // Only entities on polygon A's layer are pushed, while refreshZone counts entities
                // on any layer.
                if (polygonLayers[zoneData[2 + zone * 9 + 2]] == ballPositions[entity * 6 + 4] && isInsideZone(ballPositions[entity * 6], ballPositions[entity * 6 + 1], zone)) {
                    int dx = ballPositions[entity * 6] - zoneData[2 + index * 9];
                    int dy = ballPositions[entity * 6 + 1] - zoneData[2 + index * 9 + 1];
                    // An entity exactly on the centre gives dist 0, and the divisions below throw.
                    int dist = isqrt(dx * dx + dy * dy >> 8);
                    int dirX = (dx << 8) / dist;
                    int dirY = (dy << 8) / dist;
                    int sideX = -dirX;
                    int scaled;
                    // Distance as a share of the radius, in eighths with an 8-bit fraction. At 0.6
                    // of the radius, scaled is 1228, step is 4 and frac is 204. Step is then
                    // clamped to 0..7.
                    int step = (scaled = dist * 2048 / bounds[zone * 15 + 14]) >> 8;
                    int frac = scaled - (step << 8);
                    if (step < 0) {
                        step = 0;
                    } else if (step > 7) {
                        step = 7;
                    }
                    int xIndex;
                    int yIndex = (xIndex = step << 1) + 1;
                    // forceProfile holds one (x, y) byte pair per step, so it needs 16 entries.
                    // Samples are weighted (step+7)/8, (step+8)/8 and (step+9)/8; a value of 40 at
                    // step 3 gives 40*10>>3 = 50. Samples past step 7 count as 0.
                    int fx0 = forceProfile[xIndex] * (step + 7) >> 3;
                    int fx1 = 0;
                    if (step <= 6) {
                        fx1 = forceProfile[xIndex + 2] * (step + 8) >> 3;
                    }
                    int fx2 = 0;
                    if (step < 6) {
                        fx2 = forceProfile[xIndex + 4] * (step + 9) >> 3;
                    }
                    int forceX = interpolate(fx0, fx1, fx2, frac);
                    int fy0 = forceProfile[yIndex] * (step + 7) >> 3;
                    int fy1 = 0;
                    if (step <= 6) {
                        fy1 = forceProfile[yIndex + 2] * (step + 8) >> 3;
                    }
                    int fy2 = 0;
                    if (step < 6) {
                        fy2 = forceProfile[yIndex + 4] * (step + 9) >> 3;
                    }
                    int forceY = interpolate(fy0, fy1, fy2, frac);
                    if (zoneSides[zone] == 0) {
                        sideX = -sideX;
                    }
                    // Turns the profile force into the frame of the direction from the centre. The
                    // zone side flips the x terms, so side 0 and side 1 push in mirrored
                    // directions.
                    int pushX = sideX * forceX - dirY * forceY >> 8;
                    int pushY = dirY * forceX + sideX * forceY >> 8;
                    if (zoneSides[zone] == 1) {
                        pushX = -pushX;
                    }
                    // Velocity is the push times the zone strength, divided by 8.
                    ballPositions[entity * 6 + 2] = pushX * zoneData[2 + index * 9 + 8] >> 3;
                    ballPositions[entity * 6 + 3] = pushY * zoneData[2 + index * 9 + 8] >> 3;
                    int base = zone * 15;
                    // If the step along the new velocity crosses the side through corners 8 and
                    // 10, the entity is placed on the crossing. When that crossing falls beyond an
                    // end side, side 6-8 (zone side 0) or side 10-12 (zone side 1) is used
                    // instead. An entity found inside sets pushed even when nothing is crossed.
                    if (solveBilinear(tmpPoint, ballPositions[entity * 6], ballPositions[entity * 6 + 1], ballPositions[entity * 6] + ballPositions[entity * 6 + 2],
                            ballPositions[entity * 6 + 1] + ballPositions[entity * 6 + 3], bounds[base + 8], bounds[base + 8 + 1], bounds[base + 10],
                            bounds[base + 10 + 1])) {
                        int hitX = tmpPoint[0];
                        int hitY = tmpPoint[1];
                        if (sideOf(bounds[base + 6], bounds[base + 6 + 1], bounds[base + 8], bounds[base + 8 + 1], hitX, hitY) < 0
                                || sideOf(bounds[base + 10], bounds[base + 10 + 1], bounds[base + 12], bounds[base + 12 + 1], hitX, hitY) < 0) {
                            if (zoneSides[zone] == 0) {
                                solveBilinear(tmpPoint, ballPositions[entity * 6], ballPositions[entity * 6 + 1], ballPositions[entity * 6] + ballPositions[entity * 6 + 2],
                                        ballPositions[entity * 6 + 1] + ballPositions[entity * 6 + 3], bounds[base + 6], bounds[base + 6 + 1], bounds[base + 8],
                                        bounds[base + 8 + 1]);
                            } else {
                                solveBilinear(tmpPoint, ballPositions[entity * 6], ballPositions[entity * 6 + 1], ballPositions[entity * 6] + ballPositions[entity * 6 + 2],
                                        ballPositions[entity * 6 + 1] + ballPositions[entity * 6 + 3], bounds[base + 10], bounds[base + 10 + 1],
                                        bounds[base + 12], bounds[base + 12 + 1]);
                            }
                            hitX = tmpPoint[0];
                            hitY = tmpPoint[1];
                        }
                        ballPositions[entity * 6] = hitX;
                        ballPositions[entity * 6 + 1] = hitY;
                    }
                    pushed = true;
                }
            }
            // These four changes happen whether or not any entity was inside. State 1 then blocks
            // activation until refreshZone clears it.
            zoneStates[zone] = 1;
            setObjectOff(zoneData[2 + index * 9 + 4]);
            setObjectOn(zoneData[2 + index * 9 + 5]);
            unlockFlags[zoneData[2 + index * 9 + 2]] = false;
            unlockFlags[zoneData[2 + index * 9 + 3]] = true;
            return pushed;
        }
        return false;
    }


    public static final void refreshZone(int zone) {
        int index = zone;
        // State 2 means some entity is still inside. The zone stays blocked and keeps its
        // activated objects and polygons.
        zoneStates[zone] = 0;
        for (int entity = 0; entity < activeEntities; entity++) {
            if (isInsideZone(ballPositions[entity * 6], ballPositions[entity * 6 + 1], zone)) {
                zoneStates[zone] = 2;
            }
        }
        if (zoneStates[zone] == 0) {
            setObjectOn(zoneData[2 + index * 9 + 4]);
            setObjectOff(zoneData[2 + index * 9 + 5]);
            unlockFlags[zoneData[2 + index * 9 + 2]] = true;
            unlockFlags[zoneData[2 + index * 9 + 3]] = false;
        }
    }


    /**
     * Only the first queue entry for the object is removed, and the rest keep their order.
     * queueAnimation clears the object before adding, so it never queues two.
     */
    public static final void setObjectOn(int object) {
        if ((dataBytesA[object] & 2) == 2) {
            for (int slot = 0; slot < motionCount; slot++) {
                if (animQueue[slot << 1] >> 20 == object) {
                    for (int next = slot + 1; next < motionCount; next++) {
                        animQueue[next - 1 << 1] = animQueue[next << 1];
                        animQueue[(next - 1 << 1) + 1] = animQueue[(next << 1) + 1];
                    }
                    motionCount--;
                    break;
                }
            }
        }
        dataBytesA[object] = 1;
    }


    public static final void setObjectOff(int object) {
        if ((dataBytesA[object] & 2) == 2) {
            for (int slot = 0; slot < motionCount; slot++) {
                if (animQueue[slot << 1] >> 20 == object) {
                    for (int next = slot + 1; next < motionCount; next++) {
                        animQueue[next - 1 << 1] = animQueue[next << 1];
                        animQueue[(next - 1 << 1) + 1] = animQueue[(next << 1) + 1];
                    }
                    motionCount--;
                    break;
                }
            }
        }
        dataBytesA[object] = 0;
    }


    public static final void queueAnimation(int object, int animation, int duration, boolean flag) {
        // A negative duration leaves the object and the queue untouched.
        if (duration < 0) {
            return;
        }
        // Any running animation is dropped first. If the queue is full, the object ends off with
        // nothing queued.
        setObjectOff(object);
        if (motionCount < 100) {
            // Zero duration means the low six bits of the animation's info word times the
            // remaining bits, so 453 gives 5 * 7 = 35.
            if (duration == 0) {
                duration = (animInfo[animation << 1] & 0x3f) * (animInfo[animation << 1] >> 6);
            }
            animQueue[motionCount << 1] = object << 20;
            // The packing needs animation below 512 and duration below 2^22. Object must be below
            // 2048 for >> 20 to give it back.
            animQueue[(motionCount << 1) + 1] = (flag ? Integer.MIN_VALUE : 0) | animation << 22 | duration;
            motionCount++;
            dataBytesA[object] = 2;
        }
    }


    public static final void startAnimation(int object, int animation, int duration) {
        queueAnimation(object, animation, duration, false);
    }


    public static final void addObjectOffset(int object, int dx, int dy) {
        tileOffsets[object * 2] += dx;
        tileOffsets[object * 2 + 1] += dy;
    }


    public static final void addPolygonOffset(int polygon, int dx, int dy) {
        polygonOffsets[polygon * 2] += dx;
        polygonOffsets[polygon * 2 + 1] += dy;
    }


    public static final void resetObjectOffset(int object) {
        addObjectOffset(object, -tileOffsets[object * 2], -tileOffsets[object * 2 + 1]);
    }


    public static final void resetPolygonOffset(int polygon) {
        addPolygonOffset(polygon, -polygonOffsets[polygon * 2], -polygonOffsets[polygon * 2 + 1]);
    }


    public static final void clearEdgeFlags(int polygon, int layer) {
        for (int edge = 0; edge < edgeStart[polygonCount + polygon]; edge++) {
            if (edgeData[edgeStart[polygon] + edge * 5 + 4] >> 8 == layer) {
                // Clears the flag bit. The compound assignment narrows back to short, so the layer
                // byte survives even when negative.
                edgeData[edgeStart[polygon] + edge * 5 + 4] &= 0xfffe;
            }
        }
    }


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
            cellValues[i] = defaultHighScore(cat, i);
            cellValues[i + 20] = defaultHighScoreTag(cat, i);
            cellNames[i] = defaultHighScoreName(cat, i);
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
            pendingMessageFlags = font;
            pendingMessage = text;
            pendingMessageX = w;
            pendingMessageY = h;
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
        enemyHealth = 0;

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
                showLoadingScreen();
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
            } else if (!newline && textWidth(font, text.substring(blockStart + 1, i + 1)) >= enemyFlag) {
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
                // enemyHealth keeps the widest line of this text; drawTextBox uses it for
                // horizontal alignment.
                if ((textWidth = textWidth(font, bulletNames[cellCount - 1])) > enemyHealth) {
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
        textMaxScroll = cellCount - cellIndex;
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

            drawText(font, bulletNames[ditem], x_off, y, flags);

            if (hangingindent) {
                drawText(font, messages[ditem], x_off + enemyFlag, y, 24);
            }

            y += fontHeight(font);
        }
    }


    /**
     * Lays out text inside the padding. Afterward boxX/actionIndex/boxWidth/boxHeight describe the
     * outer box, and textX/textY give the text origin.
     */
    public static final void drawTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean store) {
        layoutText(font, text, width - (padX << 1), height - (padY << 1), store);
        boxX = x + padX;
        actionIndex = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = actionIndex;

        int textHeight;
        if ((textHeight = cellCount * fontHeight(font)) < boxHeight) {
            // Text shorter than the box starts vertically centred, e.g. 3 lines of 12 px in a 60
            // px box start 12 px lower.
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            // Vertical alignment bits only apply when everything fits on a single page.
            if (cellState == 1) {
                int spareHeight = (height - (padY << 1)) - textHeight;

                if ((align & 4) != 0 && (align & 8) != 0) {
                    actionIndex += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textY = actionIndex + boxHeight - textHeight;
                    actionIndex = textY;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = actionIndex;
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

        textId = font;
        textScroll = 0;
    }


    /**
     * Key 2 scrolls one line forward and key 4 one line back. The offset stays within
     * 0..bulletCount, and false is returned when a limit is hit.
     */
    public static final boolean handleScrollKey(int key) {
        if (key == 2) {
            textScroll++;
            if (textScroll > textMaxScroll) {
                textScroll = textMaxScroll;
                return false;
            }
        } else if (key == 4) {
            textScroll--;
            if (textScroll < 0) {
                textScroll = 0;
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
        while (s.length() < width) s = "0" + s;
        dateBuffer = replaceParam(dateBuffer, s, place);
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
            setObjectOff(67 + i);
            setObjectOff(82 + i);
            setObjectOn(17 + i);
        }

        setObjectOff(106);
        setObjectOff(107);
        setObjectOff(108);
        setObjectOff(65);
        setObjectOff(66);
    }


    public static final void updateSlot(int i) {
        if (!bossActive) {
            int score = 0,
                bonus = 0;
            if (dataBytesA[i] == 0) {
                queueAnimation(i, 16, 115, false);
            } else if (dataBytesA[i] == 1) {
                queueAnimation(i, 17, 115, true);
            }
            addPoints(100);
            addElapsed(100);

            if (!bossActive)
                playSoundEffect(23, 150, 1);
        }
    }


    public static final void setFlagRange(int base, int count) {
        for (int i = 0; i < count; i++) {
            setObjectOff(base + i);
        }
    }


    public static final void drawGrid(int start, int count, int first, int last, int step, int value, boolean flag) {
        int cols = 1 + abs(last - first);
        for (int n = start; n < start + count; n++) {
            // The column cycles from first through cols values, e.g. first 20, last 23, step 1
            // gives 20, 21, 22, 23, 20, and so on. Step 0 gives every slot the column first.
            int col = (step != 0) ? (first + step * ((n - start) % cols)) : first;
            if (value == 4194303) {
                startAnimation(n, col, 4194303);
            } else {
                queueAnimation(n, col, value, flag);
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
                        setObjectOn(idx);
                    } else {
                        queueAnimation(idx, itemSpawn, 1000, true);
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
                layoutText(replaceParam(labels2[86], milestone + "", 1), 0);
            }
        }
    }


    public static final void unlockItem(int itemIdx) {
        if (!bossActive) {
            addPoints(1000);
            unlockFlags[19 + itemIdx] = false;
            setObjectOff(17 + itemIdx);
            setObjectOn(67 + itemIdx);
            setObjectOn(82 + itemIdx);
            // Slots 67-70 and 82-85 pair with items 0-3. Once all four of 67-70 are set, both rows
            // are queued again and an extra 1000 is awarded.
            if (allNonZero(67, 4)) {
                drawGrid(67, 4, 20, 23, 1, 900, true);
                drawGrid(82, 4, 20, 23, 1, 900, true);
                measureText(labels2[65]);
                addPoints(1000);
            } else {
                int o = countOnes(17, 4);
                measureText(replaceParam(labels2[64], o + "", 1));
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
                layoutText(replaceParam(labels2[82], k + "", 1), 0);
            } else {
                layoutText(labels2[74], 0);
                clearEdgeFlags(29, 3);
                setObjectOff(164);
                setObjectOn(163);
                startAnimation(80, 6, 4194303);
                startAnimation(81, 7, 4194303);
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
                s = s + replaceParam(labels2[88], (lapIndex + step * (bonus / diffMult)) + "", 1) + '\n';
            }
            addPoints(bonus);
            s = s + replaceParam(labels2[89], lapIndex + "", 1);
            s = replaceParam(labels2[80], bonus + "", 1) + s;
            ret = layoutText(s, 0);
            // The bonus returns to its 500000 floor once paid.
            bonus = 500000;
            setObjectOn(80);
        }
        return ret;
    }


    public static final void enableMode() {
        clearEdgeFlags(8, 1);
        enableEdges(8, 6);
        setObjectOff(165);
        setObjectOn(166);
    }


    public static final void disableMode() {
        enableEdges(8, 1);
        clearEdgeFlags(8, 6);
        setObjectOn(165);
        setObjectOff(166);
    }


    public static final void tryUpgrade() {
        if (!bossActive) {
            // Each complete set of slots 26-29 unlocks the next stage in order: introDone, then
            // isTimerDone, then isLockedOpen. After all three, a complete set only resets the
            // slots and scores.
            if (allNonZero(26, 4)) {
                int k = 0;
                if (!introDone) {
                    clearEdgeFlags(2, 2);
                    enableEdges(2, 1);
                    setObjectOff(12);
                    setObjectOn(13);
                    introDone = true;
                    measureText(labels2[70]);
                    playSoundEffect(6, 160, 1);
                } else if (!isTimerDone) {
                    clearEdgeFlags(3, 2);
                    enableEdges(3, 1);
                    setObjectOff(14);
                    setObjectOn(15);
                    isTimerDone = true;
                    measureText(labels2[71]);
                    playSoundEffect(6, 160, 1);
                } else if (!isLockedOpen) {
                    unlockFlags[1] = true;
                    setObjectOn(30);
                    isLockedOpen = true;
                    setObjectOn(16);
                    measureText(labels2[72]);
                    playSoundEffect(6, 160, 1);
                }
                // Five slots starting at 26 are queued with column 5, since step 0 keeps each one
                // at the first column.
                drawGrid(26, 5, 5, 5, 0, 1000, false);
                addScore(1000);
            } else {
                addScore(250);
                int n = 4 - countNonZero(26, 4);
                measureText(replaceParam(labels2[69], n + "", 1));
                playSoundEffect(27, 160, 1);
            }
        }
    }

    // Forgets the menu position before openMenu shows its first menu
    public static final void clearMenu() {
        selectedIndex = 0;
        scrollTop = 0;
        subSelectedIndex = 0;
        subScrollTop = 0;
        confirmPending = false;
        confirmText = null;
        confirmItemIndex = -1;
        activeId = -1;
    }

    // Menu m's record starts at stateFlags[stateFlags[178 + m]]: type (0 list, 1 text page, 2 high
    // scores, 3 player count), title text, parent menu (-1 none), entry count, then the entries
    public static final void showMenu(int m) {
        int record = stateFlags[178 + m];
        activeId = m;
        menuType = stateFlags[record];
        lastKeyCode = stateFlags[record + 1];
        menuParent = stateFlags[record + 2];
        int count = stateFlags[record + 3];
        animationStep = currentTime;
        selectedIndex = 0;
        scrollTop = 0;
        subScrollTop = 0;
        confirmPending = false;
        confirmText = null;
        int listHeight = 208 - (fontHeight(1024) + 4 + 8) - (fontHeight(0) + 4 + 4);
        if (menuType == 0) {
            // Items whose flags have bit 1 set (Continue without a saved game) are left out
            menuCount = 0;
            for (int j = 0; j < count; j++) {
                int item = stateFlags[record + 4 + j];
                if ((stateFlags[287 + item * 4 + 2] & 2) == 0) {
                    menuItems[menuCount++] = item;
                }
            }
        } else if (menuType == 1) {
            messageText = labels2[stateFlags[record + 4]];
            layoutText(0, messageText, 172, listHeight, false);
        } else if (menuType == 2) {
            messageText = scoresToString(stateFlags[record + 4]);
            layoutText(0, messageText, 172, listHeight, false);
        } else {
            menuItems[0] = stateFlags[record + 4];
            menuCount = 1;
            subSelectedIndex = firstStage - 1;
            subVisibleRows = visibleRows;
        }
    }

    // key is a key index (raw code + 50); the lists at stateFlags[0..14] are up, down, back, left,
    // right and select
    public static final void menuKeyPressed(int key) {
        if (confirmPending) {
            // A prompt takes only select (yes) or back (no)
            if (matchesKey(key, 327690)) {
                activateMenuItem(confirmItemIndex, 1);
            } else if (!matchesKey(key, 131076)) {
                return;
            }
            if (introMode) {
                // The start-up question is answered: the volume saved last time comes back
                options[1] = savedOption != 0 ? savedOption : 64;
                saveOptions();
            }
            confirmPending = false;
            confirmText = null;
            return;
        }
        if (introMode) {
            // Any key, the synthetic one at the end of the intro too, goes on to the main menu
            introMode = false;
            openMenu();
            return;
        }
        boolean back = matchesKey(key, 131076);
        if (menuType == 0) {
            if (matchesKey(key, 131072)) {
                selectedIndex = (selectedIndex + menuCount - 1) % menuCount;
            } else if (matchesKey(key, 131074)) {
                selectedIndex = (selectedIndex + 1) % menuCount;
            } else if (matchesKey(key, 327690)) {
                activateMenuItem(menuItems[selectedIndex], 1);
            } else if (matchesKey(key, 131080)) {
                activateMenuItem(menuItems[selectedIndex], 2);
            } else if (matchesKey(key, 131078)) {
                activateMenuItem(menuItems[selectedIndex], 3);
            }
        } else if (menuType == 3) {
            // A digit 1 to 8 starts with that many players at once
            int digit = digitForKey(key);
            if (digit >= 1 && digit <= 8) {
                subSelectedIndex = digit - 1;
            }
            if (digit >= 1 && digit <= 8 || matchesKey(key, 327690)) {
                firstStage = subSelectedIndex + 1;
                activateMenuItem(menuItems[0], 1);
                return;
            }
            if (matchesKey(key, 131072) && subSelectedIndex > 0) {
                subSelectedIndex--;
            } else if (matchesKey(key, 131074) && subSelectedIndex < 7) {
                subSelectedIndex++;
            }
        } else if (matchesKey(key, 131072)) {
            if (subScrollTop > 0) {
                subScrollTop--;
            }
        } else if (matchesKey(key, 131074)) {
            if (subScrollTop < textMaxScroll) {
                subScrollTop++;
            }
        } else if (matchesKey(key, 327690)) {
            back = true;
        }
        if (back) {
            if (menuParent >= 0) {
                showMenu(menuParent);
            } else if (gameStarted) {
                onKeyAction(18);
            }
        }
    }

    public static final void paintMenu() {
        // The game's header bar is drawn only when dirty, so every menu paint marks it
        dialogDirty = true;
        int top = fontHeight(1024) + 4 + 8;
        int rowHeight = fontHeight(0);
        if (introMode) {
            if (confirmPending) {
                drawBackdrop();
                drawPrompt(top);
                drawSoftKeys(29, 30);
            } else if (introInitialized) {
                flushPendingEffect();
            }
            return;
        }
        drawBackdrop();
        if (menuType == 0) {
            for (int row = scrollTop; row < menuCount && row < scrollTop + visibleRows; row++) {
                int y = top + (row - scrollTop) * rowHeight;
                int item = 287 + menuItems[row] * 4;
                String label = labels2[stateFlags[item + 3]];
                if (stateFlags[item] == 4) {
                    label = label + " " + labels2[options[stateFlags[item + 1]] != 0 ? 15 : 16];
                }
                if (row == selectedIndex) {
                    graphics.setColor(3197987);
                    graphics.fillRect(2, y, 172, rowHeight);
                }
                graphics.setColor(16777215);
                if (stateFlags[item] == 5) {
                    // A slider: the label on the left and a bar of 0 to 64 on the right
                    drawText(1024, label, 8, y, 20);
                    graphics.drawRect(124, y + 2, 43, rowHeight - 5);
                    graphics.fillRect(126, y + 4, options[stateFlags[item + 1]] * 40 / 64, rowHeight - 8);
                } else {
                    drawText(1024, label, 88, y, 17);
                }
            }
            drawScrollArrows(scrollTop > 0, scrollTop + visibleRows < menuCount);
        } else if (menuType == 3) {
            for (int row = subScrollTop; row < 8 && row < subScrollTop + subVisibleRows; row++) {
                int y = top + (row - subScrollTop) * rowHeight;
                if (row == subSelectedIndex) {
                    graphics.setColor(3197987);
                    graphics.fillRect(2, y, 172, rowHeight);
                }
                graphics.setColor(16777215);
                drawText(1024, replaceParam(labels2[17], "" + (row + 1), 1), 88, y, 17);
            }
            drawScrollArrows(subScrollTop > 0, subScrollTop + subVisibleRows < 8);
        } else {
            graphics.setColor(16777215);
            drawText(0, 2, top, subScrollTop);
            drawScrollArrows(subScrollTop > 0, subScrollTop < textMaxScroll);
        }
        if (confirmPending) {
            drawPrompt(top);
        }
        drawSoftKeys(confirmPending ? 29 : (menuType == 1 || menuType == 2 ? -1 : 26),
                confirmPending ? 30 : (menuParent >= 0 || gameStarted ? 27 : -1));
    }

    // The lines checkConfirm laid out, centred in a dark box over the list
    public static final void drawPrompt(int top) {
        int height = cellCount * fontHeight(0);
        int y = top + ((208 - top - (fontHeight(0) + 4 + 4) - height) >> 1);
        graphics.setColor(0);
        graphics.fillRect(0, y - 4, 176, height + 8);
        graphics.setColor(16777215);
        drawText(512, 2, y, 0);
    }

    public static final void executeMenuCommand(int item) {
        if (item == 17) {
            options[0] = 1;
        }
        if (item == 5) {
            exitApp();
        }
        if (item == 11) {
            resetAllScores();
        }
    }

    public static final void initMenu() {
        resumeGame();
        if (hintStrings == null) {
            hintStrings = new String[8];
        }
        for (int i = 0; i < 8; i++) {
            if (hintStrings[i] == null) {
                hintStrings[i] = replaceParam(labels2[31], "" + (i + 1), 1);
            }
        }
        if (firstStage < 1) {
            firstStage = 1;
        }
    }

    // Moves an option on the 0 to 64 volume scale by 16 a step; 100 sets it to the top
    public static final void adjustOption(int param, int delta) {
        int value = options[param] + delta * 16;
        if (value < 0) {
            value = 0;
        }
        if (value > 64) {
            value = 64;
        }
        options[param] = (byte) value;
        if (param == 1) {
            updateMusicVolume(options[1]);
        }
    }

    // Loading heartbeat while resources load: repaints the loading screen at most every 200 ms
    public static final void processEvent() {
        if (instance.isShown() && currentTime - loadingTimer >= 200) {
            loadingTimer = currentTime;
            forcePaint();
        }
    }

    // Soft-key labels by text index, -1 for none
    public static final void drawSoftKeys(int left, int right) {
        graphics.setColor(16777215);
        if (left >= 0) {
            drawText(1024, labels2[left], 2, 206, 36);
        }
        if (right >= 0) {
            drawText(1024, labels2[right], 174, 206, 40);
        }
    }

    // Small triangles at the right edge that show there is more above or below
    public static final void drawScrollArrows(boolean up, boolean down) {
        int upY = fontHeight(0) + 4 + 2;
        int downY = 208 - (fontHeight(1024) + 4) - 2;
        graphics.setColor(16777215);
        if (up) {
            fillTriangle(169, upY, 165, upY + 5, 174, upY + 5);
        }
        if (down) {
            fillTriangle(169, downY, 165, downY - 5, 174, downY - 5);
        }
    }

    // A new player's table progress starts with every progress lamp off
    public static final void clearProgress() {
        setFlagRange(31, 18);
        setFlagRange(54, 3);
    }

    public static final void startShake(int ms) {
        try {
            GameMidlet.display.vibrate(ms);
        } catch (Exception e) {}
    }
}
