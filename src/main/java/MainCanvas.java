/*
 * Runs a whole pinball game on a 176x208 MIDP GameCanvas, with all state kept in static fields of
 * this one class. The run method loops on its own thread: it advances a smoothed clock, replays
 * queued key events into the menu or the table, runs one update of either, then repaints and waits
 * for that paint to finish. In play, balls move in fixed point against polygon edges found through
 * a spatial grid, and every edge they touch goes to handleHit, which applies the scoring rules by
 * changing lamp states that also decide which table tiles drawMap shows. Strings, lookup tables,
 * palette images (re-encoded to PNG in memory) and sounds come from packed class-path resources,
 * while options, a saved game and high scores live in record stores.
 */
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

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Font flags keep only their low seven bits as the font id (0, 1, 2 or 16), so the larger flag
     * values used in drawing calls still select one of these four. 1024, 8192 and 9216 all mean
     * font 0; drawText reads the higher bits of the same value as styling, so 8192 also asks for
     * upper case and 1024 for an outline.
     */
    public static Font fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font fontLargeBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontSmallPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour of the shadow and outline strokes in drawText. drawStatusBar changes it before
     * drawing the bar text, and it stays set for any later drawText call until changed again.
     */
    public static int outlineColor;
    /**
     * Cache for applyFont. The font is set again only when the Graphics, the frame number or the
     * font id differs from these. paint resets currentFontId to -1, so the first drawText of each
     * paint always sets the font, even when the Graphics object is the same as last time.
     */
    public static int currentFontId = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    /**
     * Current clip rectangle, kept so applyClip can set it again after other drawing has changed
     * the clip; it starts as the full 176x208 screen.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 176;
    public static int clipH = 208;
    /**
     * Clock state shared by resetTimer and updateTimer. realTime is milliseconds since startTime,
     * currentTime the smoothed clock, frameDelta the smoothed length of the last frame, and
     * playTime the sum of frameDelta while a game is running and timerPaused is false. averageStep
     * is the mean frame length over the stored samples.
     */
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
    /**
     * The last four realTime samples, oldest first. updateTimer shifts them left each frame and
     * averages over as many as have been filled since the last reset.
     */
    public static int[] frameTimes = new int[4];
    /**
     * Three bytes from the record "ropt". Entry 0 switches sound on or off (playSoundEffect
     * returns at once while it is 0) and entry 1 is the volume on the 0 to 64 scale that
     * adjustOption keeps.
     */
    public static byte[] options;
    public static byte[] soundTypes;
    /**
     * Lookup shorts from resource "i". Ranges used here: 0 to 14 key lists, 41 onward text group
     * bounds, 47, 60 and 73 onward image counts, first ids and slots, 142 to 145 sound group
     * counts and first sounds, 146 onward player slots, 178 onward menu record offsets, and 287
     * onward the four-short menu items.
     */
    public static short[] dataShorts;
    /**
     * Lookup ints from resource "i": from 0 the offsets of text groups in resource "l", from 5 the
     * packed image lengths, from 74 sound offsets in resource "s", from 106 sound durations and
     * from 138 sound byte lengths.
     */
    public static int[] dataInts;
    public static boolean initialized;
    public static byte savedVolume;
    /**
     * showLoading asks the next loading paint to draw the small boxed label once; loadingDots
     * counts those paints so the label cycles through one to three dots.
     */
    public static boolean showLoading;
    public static int loadingDots;
    /**
     * The one resource stream open at a time. openResource closes the previous stream before
     * opening another, and readers such as loadInts, loadImage and loadSoundGroup read from
     * whatever is open here.
     */
    public static DataInputStream input;
    public static String[] texts = new String[119];          // UI/dialog label text strings
    /**
     * keyPressed and keyReleased queue events here as key indexes (raw key code plus 50) with a
     * press flag, and processKeys replays them from the run loop. keysDown records which of the
     * 110 indexes are held, so that a release is passed on only after its press was seen.
     */
    public static int[] keyQueue = new int[20];
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEventSeen;
    /**
     * Graphics of the paint in progress. paint sets it before paintScreen, and every drawing
     * helper in the class draws through it.
     */
    public static Graphics graphics;
    /**
     * repaintRequested lets paint draw only when repaintNow asked for it, and paintDone turns true
     * when that paint has finished. needsRepaint is set by updates to ask the run loop for a
     * repaint, and paintingLoading switches paintScreen to the loading view.
     */
    public static boolean repaintRequested = false;
    public static boolean paintDone;
    /**
     * gameStarted stays true from startGame until the game ends, so a pause shows the pause menu
     * instead of the main menu; inGame tells the run loop and processKeys whether the table or the
     * menu has control.
     */
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean paintingLoading;
    public static boolean needsRepaint;
    public static GameMidlet midlet;
    public static Thread thread;
    /**
     * Set by the constructor that takes the midlet; static code reaches the canvas through it for
     * repaints, resource lookups and synthetic key presses.
     */
    public static MainCanvas instance;
    /**
     * Menu state. menuClosed makes updateMenu return false so the run loop enters the game;
     * introMode covers the intro and the start-up question; confirmPending with confirmItemIndex
     * and confirmText holds an open yes or no prompt.
     */
    public static boolean menuClosed;
    public static boolean introMode;
    public static boolean confirmPending;
    public static boolean introInitialized;
    public static boolean menuInitialized;
    public static int confirmItemIndex;
    public static String confirmText;
    /**
     * selectedIndex and scrollTop are the highlighted row and first visible row of a list menu;
     * the sub values serve the player-count list and text pages. pendingMenu and returnMenu, when
     * not -1, name a menu to show over the main menu or on the next pause.
     */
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
    public static int currentMenu;
    public static int menuParent;
    public static int pendingMessageFont;
    public static int pendingMessageWidth;
    public static int pendingMessageHeight;
    /**
     * Arguments of the last wrapText call made with store set, kept so the run loop can lay that
     * text out again after the menu has reused the shared line arrays.
     */
    public static String pendingMessage;
    /**
     * Table features: the two saver flags switch which edges of polygons 2 and 3 collide,
     * centerPostUp enables polygon 1, and ballSaveUsed allows the extra ball given when polygon
     * 4's tag 4 is hit within 4000 ms of ballSaveStart only once.
     */
    public static boolean leftSaverLit;
    public static boolean rightSaverLit;
    public static boolean centerPostUp;
    public static boolean ballSaveUsed;
    /**
     * builderLevel runs from 0 to 3 while the mode started by polygon 4's tag 2 is active, and
     * builderTimeLeft counts down by the frame step in updateTable; builderPending delays arming
     * that mode until a single ball remains.
     */
    public static int builderLevel;
    public static int builderTimeLeft;
    public static boolean builderPending;
    /**
     * Game-clock stamps: skillShotStart opens a 5000 ms window (-1 when none) for the lane in
     * skillShotLane, ballSaveStart the 4000 ms extra-ball window, hurryStart the 3000 ms window of
     * hitHurryTarget, and the two outlane stamps the 2000 ms windows of polygons 2 and 3.
     */
    public static int skillShotLane;
    public static int skillShotStart;
    public static int ballSaveStart;
    public static int hurryStart;
    public static int leftOutlaneTime;
    public static int rightOutlaneTime;
    /**
     * rampIndex records which entry (0, 1 or 2) a ball last passed, so polygon 29 pays only for
     * the matching exit; lastComboTime and comboCount drive updateComboScore.
     */
    public static int rampIndex;
    public static int lastComboTime;
    public static int comboCount;
    /**
     * Index of the ball held in the catapult; handleHit lowers it when removeBall shifts the
     * entries above a removed ball down by one.
     */
    public static int catapultBall;
    public static boolean ballInPlay;
    public static boolean ballLost;
    /**
     * Spinner and roulette: spinnerDirection (-1, 0 or 1) is added to rouletteLamp at each step,
     * spinnerStepTime stamps the last step, and spinnerInterval is the time in ms until the next,
     * growing each step until updateTable parks it at 50000.
     */
    public static int spinnerDirection;
    public static int spinnerStepTime;
    public static int spinnerInterval;
    /**
     * Three lock start positions as x, y pairs in ball units, filled by initTable and used to
     * place and measure the multiball lock balls.
     */
    public static int lockPositions[];
    /**
     * Game-clock time after which updateTable puts ball 0 back at the start spot, or -1 when
     * nothing is due.
     */
    public static int respawnTime;
    /**
     * While catapultAiming is set, updateTable sweeps lamps 49 to 53 from the time since
     * catapultAimStart, and tableKeyPressed can launch the held ball with the pair of the lit
     * lamp.
     */
    public static boolean catapultAiming;
    public static int catapultAimStart;
    public static boolean multiballActive;
    public static int ballBonus;
    /**
     * One flag per polygon. findCollisions ignores disabled polygons; drop targets, locks, the
     * post and the flipper zones switch their polygons through this array.
     */
    public static boolean polygonEnabled[];
    /**
     * One state per tile: 0 off, 1 steadily on, 2 or 3 while updateLamps animates it (3 when the
     * current pattern bit is lit). Bit 0 decides whether drawMap draws the tile of the same index,
     * so lamps and tile visibility are one array, and tests such as (state & 2) == 2 ask whether
     * an animation is running.
     */
    public static byte lampStates[];
    /**
     * Set by a third close nudge. While it is set, handleHit scores nothing and plays no sound,
     * addPoints adds nothing, and moveBall skips kicker pushes.
     */
    public static boolean tilted;
    /**
     * Number of live balls, whose records fill the first ballCount six-int entries of balls and
     * the first ballCount entries of ballHold, ballFlags and ballReleaseSound. Positions use units
     * where 65536 spans 176 pixels: drawMap takes x * 176 >> 16, so the start spot x 62720 is
     * pixel 168.
     */
    public static int ballCount;
    // Six values per ball; index 2 and 3 are velocities, index 4 the state
    public static int balls[];
    /**
     * Extra balls still owed to the current player; nextBall spends one before it passes the turn
     * on.
     */
    public static int extraBalls;
    /**
     * Game time in ms, advanced by the clamped step in updateFrame and used for every table timing
     * window.
     */
    public static int gameClock;
    /**
     * Streams that saveSlot and syncState point at a byte array just before saveState or loadState
     * run; they are null at other times.
     */
    public static DataOutputStream dos;
    public static DataInputStream dis;
    /**
     * Eight player names, filled from texts[31] by initMenu or read back by loadGame.
     */
    public static String[] playerNames;
    /**
     * plungerHeld is true while the launch key is down, launchPower is the last launch speed and
     * plungerPull the growing pull in ball units up to 8400. launchCount counts the releases of
     * this ball.
     */
    public static boolean plungerHeld;
    public static int launchPower;
    public static int plungerPull;
    public static int launchCount;
    /**
     * Counts ms in attract state 1500 so updateTable can cycle its six lamp patterns; it is -1
     * during play.
     */
    public static int attractTime;
    public static int dropX;
    /**
     * Roulette position 0 to 3; updateTable lights the lamp pair starting at 155 + 2 *
     * rouletteLamp and turns the other three pairs off.
     */
    public static int rouletteLamp;
    /**
     * Launch velocity pairs loaded by loadResources and read at catapultAimIndex * 2 and the int
     * after it.
     */
    public static int[] catapultVelocities;
    /**
     * 1 while ball 0 is pinned to the plunger; releasePlunger sets it back to 0 and updateTable
     * catches the ball again when it returns.
     */
    public static int plungerCatch;
    /**
     * 0 to 4, the lamp of 49 to 53 lit by the catapult sweep and the velocity pair used on launch.
     */
    public static int catapultAimIndex;
    /**
     * Twelve ints of sprite offsets for the intro, loaded by initIntro and dropped by
     * loadResources.
     */
    public static int[] introOffsets;
    /**
     * barDirty asks drawMap to redraw the status bar; barBlinkOn switches its highlight on and off
     * for messages that blink.
     */
    public static boolean barDirty;
    /**
     * score belongs to the current player and is swapped with playerScores on each turn; jackpot
     * grows by points times builderLevel and is paid by collectJackpot.
     */
    public static int score;
    public static int jackpot;
    /**
     * Each polygon's layer. findCollisions passes a hit to handleHit only when it equals the
     * ball's slot 4, so ramps on layers 1 and 2 do not collide with balls on layer 0.
     */
    public static short[] polygonLayers;
    /**
     * Two ints per tile added to its drawn position, in ball units; entry 19 is tile 9's vertical
     * offset, which doubles as the current plunger pull.
     */
    public static int[] tileOffsets;
    /**
     * Tile table from bank 0: two shorts at the start that drawMap reads as a layer's first tile
     * and tile count, then five shorts per tile for 180 tiles (image id, x, y, transform, flags).
     * Flag bit 0 is the tile's starting visibility and the bits above it its drawing depth.
     */
    public static short[] tileData;
    /**
     * playerCount players take turns; currentPlayer indexes playerNames, playerScores and the save
     * slots.
     */
    public static int playerCount;
    public static int currentPlayer;
    /**
     * Table state: 1 ball ready, 2 play, 3 bonus shown, 4 paused until a key, 5 final standings, 6
     * high-score table, 1500 attract. updateFrame, gameKeyPressed, tickQueue and drawStatusBar all
     * branch on it.
     */
    public static int gameState;
    /**
     * One entry: the count of 2000000-point steps reached, set to 1 by resetRound, raised by
     * addPoints and restored by loadState.
     */
    public static int[] extraBallLevel;
    /**
     * Rounds left; nextBall lowers it when the turn wraps back to player 0, and the game ends when
     * it reaches 0.
     */
    public static int ballsLeft;
    /**
     * Image slots: each base image sits at dataShorts[73 + id] and its transformed variants in the
     * slots right after it, with imageTransforms naming which variant each holds.
     */
    public static Image[] images = new Image[75];
    /**
     * High-score table of highScoreCategory, held column by column as insertScore describes.
     */
    public static int[] highScoreValues;
    public static String[] highScoreNames;
    /**
     * 360 entries, one per whole degree, scaled so 16384 is 1; built once by buildSinTable.
     */
    public static short[] sinTable;
    /**
     * Table size in pixels, used to keep the camera target and the drawn map inside the view.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Running lamp animations: lampQueueCount entries of two ints in lampQueue, packed by
     * animateLamp and decoded by updateLamps.
     */
    public static int lampQueueCount;
    public static int[] lampQueue;
    /**
     * Flipper zone state per zone: 0 ready, 1 active while its key is held, 2 released while a
     * ball is still inside.
     */
    public static byte[] zoneStates;
    /**
     * Pattern table: two ints per pattern id, the first holding the period above bit 6 and the bit
     * count in the low six bits, the second the bits themselves.
     */
    public static int[] lampPatterns;
    /**
     * Thirteen bytes: the number of zones on the first flipper key, the number on the second, then
     * the zone numbers, first key's zones first.
     */
    public static byte[] zoneConfig;
    /**
     * nudgeShake (starting at 16) shakes the drawn map and nudgeCounter builds up toward the tilt;
     * both decay by the step in updateFrame and are -1 when idle.
     */
    public static int nudgeShake;
    public static int nudgeCounter;
    /**
     * Per-ball hold in ms: above 0 the ball stays frozen and counts down, and its release sound
     * plays on the frame the count reaches 0 or below.
     */
    public static int[] ballHold;
    /**
     * Per-ball flags set by setBall: bit 0 hides the ball while its hold is 200 ms or more, and
     * bit 1 makes the hold count down by the raw frameDelta instead of the clamped step.
     */
    public static byte[] ballFlags;
    public static int[] ballReleaseSound;
    /**
     * State to go back to when state 4 ends on the next key.
     */
    public static int previousState;
    /**
     * cameraX and cameraY are the view centre in pixels times 256; drawMap places the map from
     * them.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraSnap;
    /**
     * Last clamped camera target, used again while cameraHeld is set.
     */
    public static int lastTargetX;
    public static int lastTargetY;
    public static boolean cameraHeld;
    public static boolean clampHeldTarget;
    /**
     * ballOver ends the ball on the next updateFrame; gameFinished makes updateFrame return false
     * so the run loop leaves the game.
     */
    public static boolean ballOver;
    public static boolean gameFinished;
    /**
     * Last flipper sound time shifted left by one, with bit 0 telling whether that press moved a
     * ball.
     */
    public static int lastTap;
    /**
     * High-score table that nextBall writes the final scores into.
     */
    public static int scoreCategory;
    /**
     * Camera blend: when the followed ball changes, the view slides from blendFrom to the new ball
     * over 500 ms starting at blendStartTime.
     */
    public static int blendFromX;
    public static int blendFromY;
    public static int blendStartTime;
    public static int followedBallCount;
    public static int followedBall;
    public static int lastFollowX;
    public static int lastFollowY;
    /**
     * Attract camera angle in degrees times 256, wrapping at 92160.
     */
    public static int attractAngle;
    /**
     * Eight scores, one per player; score is copied in and out of here on each turn change.
     */
    public static int[] playerScores;
    /**
     * While overlayActive is set, updateFrame freezes the balls and counts overlayTimer down to
     * close it, and drawMap draws nothing unless overlayTransparent is set.
     */
    public static boolean overlayActive;
    public static int overlayTimer;
    /**
     * Lens buffers in 4444 ARGB: a 26x26 background sample, the 13x13 output, the 13x13 ball image
     * and a per-cell lookup, all built once by buildLensTables.
     */
    public static short[] lensBackground;
    public static short[] lensPixels;
    public static short[] lensImagePixels;
    public static short[] lensLookup;
    public static boolean lensReady = false;
    /**
     * Top-left of the table in pixels, used when clamping the camera target and placing the map.
     */
    public static int originX;
    public static int originY;
  public static int artime;
  /**
   * Temporary byte streams for saveGame, loadGame and the save slots, set to null after each use.
   */
  public static ByteArrayOutputStream os;
  public static ByteArrayInputStream is;
  /**
   * Player count picked in the player-count menu, 1 to 8; leaveMenu copies it into playerCount
   * when a new game starts.
   */
  public static int chosenPlayerCount;
  /**
   * Page shown on the result screens: the text origin, font, scroll line and the largest scroll
   * allowed.
   */
  public static int textMaxScroll;
  public static int textX;
  public static int textY;
  public static int textFont;
  public static int textScroll;
  public static boolean barBlinkOn;
  /**
   * Layer whose tiles are drawn in depth order with the balls; -1 until selectLayer is called.
   */
  public static int curLayer;
  public static int bgWidth;
  public static int bgHeight;
  /**
   * One x, y pair per layer, turned into a camera target by selectLayer.
   */
  public static short[] layerOrigins;
  /**
   * Direction of the last nudge, 0 to 3, which also sets the direction the map shakes.
   */
  public static int nudgeDirection;
  /**
   * Saved game image: four header bytes (player count, current player, rounds left, extra balls)
   * and one 13-byte slot per player, 108 bytes for eight players.
   */
  public static byte[] saveData;
  public static boolean overlayTransparent;
  public static int targetCameraX;
  public static int targetCameraY;
  public static int savedTime;
  /**
   * True when the game was entered through Continue; startGame then restores the current player's
   * slot instead of starting fresh.
   */
  public static boolean continued;
    /**
     * While above 0, moveBall adds no gravity.
     */
    public static int noGravityTimer;
    /**
     * Spatial grid: gridColumns by gridRows cells of 8192 units each, every cell an array of edges
     * packed as object << 8 | edge, or null when no edge crosses it.
     */
    public static short[][] gridCells;
    public static int gridColumns;
    public static int gridRows;
    /**
     * Vertex coordinates, two shorts each; a vertex's position is the short shifted left by 4 plus
     * its polygon's offset.
     */
    public static short[] coordTable;
    /**
     * Five shorts per edge: start vertex, end vertex, normal x and y at unit length 16384, and
     * flags. Flag bit 0 enables collision, bits 6 and 7 (0xc0) make the edge stop the ball, bit 7
     * adds a kick with strength from bits 1 to 6, and the high byte is the tag handed to
     * handleHit.
     */
    public static short[] edgeData;
    /**
     * The first polygonCount entries are each object's start offset into edgeData. The next
     * polygonCount entries are its edge counts.
     */
    public static int[] edgeStart;
    public static int polygonCount;
    /**
     * Four ints per polygon: min x, min y, max x and max y of its edge end points at load time,
     * before any offset.
     */
    public static int[] boundingBoxes;
    /**
     * Displacement of each polygon in ball units; a polygon with a nonzero offset is tested
     * through its shifted bounding box instead of the grid.
     */
    public static int[] polygonOffsets;
    /**
     * 0 for zones driven by the first flipper key and 1 for the second, set from zoneConfig by
     * buildZones.
     */
    public static byte[] zoneSides;
    /**
     * Bytes from bank 0; the entries from index 2 name image groups that initGame loads.
     */
    public static byte[] resourceIds;
    /**
     * Result of findCollisions: -1 when nothing stops the ball, -2 when a handler refused the
     * move, otherwise the squared distance >> 8 of the first stopping hit, with hitObject and
     * hitEdge naming it.
     */
    public static int hitResult;
    public static int hitEdge;
    public static int hitObject;
    public static int[] tmpPoint;
    /**
     * Hit triples (distance, polygon, edge) kept sorted by distance; the 96 ints hold 32 triples.
     */
    public static int[] hits;
    public static int hitCount;
    public static int scrollOffset;
    public static int highlightedIndex;


	/**
	 * CRC-32 lookup table, built on first use, and the running CRC of the PNG chunk being written.
	 */
	public static int[] crcTable;
	public static int crc;


	/**
	 * Write position in pngBuffer and the total length of the last PNG written.
	 */
	public static int pngPosition,
			pngLength;


	/**
	 * PNG chunk type names as bytes for writePngChunk.
	 */
	public static final byte[] chunkIhdr = "IHDR".getBytes();
	public static final byte[] chunkPlte = "PLTE".getBytes();
	public static final byte[] chunkTrns = "tRNS".getBytes();
	public static final byte[] chunkIend = "IEND".getBytes();
	public static final byte[] chunkIdat = "IDAT".getBytes();


	/**
	 * One palette per group of RGB565 values read by loadPalettes.
	 */
	public static short[][] palettes;


	public static boolean palettesLoaded = false;
	/**
	 * Staging area for one chunk's data; writePngChunk copies it into pngBuffer.
	 */
	public static byte[] chunkBuffer = new byte[4096];


	/**
	 * pngBuffer holds both the packed input and the PNG output. packedImage has the same size to
	 * hold a copy of any packed image.
	 */
	public static byte[] pngBuffer = new byte[13986];
	public static byte[] packedImage = new byte[13986];


	/**
	 * Location, width and height of the packed image copied by keepPackedImage, and the size of
	 * its header as measured by encodePng.
	 */
	public static int packedOffset;
	public static int packedWidth;
	public static int packedHeight;
	/**
	 * Transform code per image slot; see findImageIndex for how variants are found.
	 */
	public static int[] imageTransforms = new int[75];
	public static int packedHeaderLength;


	/**
	 * The sound playing now: its start on the smoothed clock, its priority and its duration.
	 * playSoundEffect lets a lower priority replace it only once that duration has passed.
	 */
	public static int soundStartTime = 0;
	public static int soundPriority = 0;
	public static int soundDuration = 0;
	/**
	 * Which of the two sound groups has already been read.
	 */
	public static boolean[] soundGroupLoaded;


	/**
	 * players hold MIDI, WAV and AMR sounds by player slot, and sounds hold tone sounds by the
	 * same kind of slot.
	 */
	public static VolumeControl volumeControl;
	public static Player[] players;


	/**
	 * Given to every created Player; it ignores every event.
	 */
	public static PlayerListener playerListener = new PlayerListener() {

		public final void playerUpdate(Player player, String event, Object data) {
		}
	};


	/**
	 * Index of the sound now playing on a Player or as a tone, -1 for none; stopSound and
	 * playSoundEffect compare against these.
	 */
	public static int currentPlayerSound;
	public static Sound[] sounds;
	public static int currentToneSound;
	/**
	 * Set once initSoundPlayers has allocated the arrays; sound functions test it before touching
	 * them.
	 */
	public static boolean soundReady = false;


	public static int[] menuItems = new int[8];
	public static int menuCount;
	public static int loadingTimer;
    public static String[] queueTexts = new String[20];


    public static int pendingEffect;
    public static boolean phaseTwoStarted;
    public static boolean phaseOneStarted;
    public static int[] queueTimers;
    public static int[] queueTypes;
    public static int queueCount;
    public static int queuedTime;
    public static int barBlinkTimer;
    public static int transitionStart;
    public static int menuTitle;
    public static int menuOpenTime;
    public static int introStart;
    public static int introFlashTime;
   public static int stageIndex;
   public static String statusLine;
   public static int[] zoneData;
   public static byte[] forceProfile;
    // Per zone, 15 ints: bounding box [0..3], corner points [4..13] (the last repeats the first), radius [14]
    public static int[] zoneBounds;


    public static int highScoreCategory = -1;


    public static int pageLineCount;
    public static int pageLines;
    public static int pageCount;
    public static int lineStyles[] = new int[100],
                       lineHighlights[] = new int[100];
    public static String lineTexts[] = new String[100],
                   lineValues[] = new String[100];
    public static boolean pageReady = false;


    public static int boxX,
                       boxY,
                       boxWidth,
                       boxHeight;
    public static int widestLine;
    public static int wrapWidth;


    public static int secondsOfDay;


    public static int day,                 // day of month
                       month,
                       year,
                       timeZoneOffset = -1;


    public static String dateBuffer;


    public static Random random;


    // Horizontal offset for HCENTER / RIGHT anchors
    public static final int anchorOffsetX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }


    // Vertical offset for VCENTER / BOTTOM anchors
    public static final int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }


    // Low bits select the font; 0x2000/0x4000 change case, 0x200 adds a shadow, 0x400 an outline
    public static final void drawText(int flags, String text, int x, int y, int anchor) {
        if ((flags & 0x2000) != 0) {
            text = text.toUpperCase();
        }
        if ((flags & 0x4000) != 0) {
            text = text.toLowerCase();
        }
        applyFont(graphics, flags & 0x7f);
        int color = graphics.getColor();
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
        return getFont(flags).stringWidth(text);
    }


    /**
     * Only ids 0, 1, 2 and 16 map to fonts; others give null here and -1 from fontHeight.
     */
    public static final Font getFont(int flags) {
        switch (flags & 0x7f) {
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
        if (fontGraphics == target && fontFrame == frameCount && currentFontId == fontId) {
            return;
        }
        fontGraphics = target;
        fontFrame = frameCount;
        currentFontId = fontId;
        target.setFont(getFont(fontId));
    }


    public static final int fontHeight(int flags) {
        switch (flags & 0x7f) {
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
        graphics.fillRect(x1, y, x2 - x1, 1);
    }


    // Scanline fill with 8.8 fixed-point edge slopes; vertices are sorted by y first
    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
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
        if (y3 >= 0 && y1 <= 208) {
            int dy12 = y2 - y1;
            int dy13 = y3 - y1;
            int dy23 = y3 - y2;
            int slope12 = 0;
            int slope13 = 0;
            int slope23 = 0;
            if (dy12 != 0) {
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
        realTime = (int) System.currentTimeMillis() - startTime;
        int drift;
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
        if (options == null || options.length != 3) {
            options = new byte[3];
            for (int index = 0; index < 3; index++) {
                options[index] = 0;
            }
            options[0] = 1;
            options[1] = 0;
        }
        // Option 1 is kept in savedVolume and then cleared, so it is saved as 0 unless set again.
        savedVolume = options[1];
        options[1] = 0;
    }


    public static final void saveOptions() {
        writeRecord("ropt", options);
    }


    public static final void loadData() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[32];
            readFully(0, 32, soundTypes);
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
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    label = label + '.';
                }
                loadingDots++;
                int labelWidth;
                int loadingBoxWidth = (labelWidth = textWidth(1024, texts[43] + "...")) + (labelWidth >> 2);
                int height = fontSmallBold.getHeight();
                int loadingBoxY = 104 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(88 - (loadingBoxWidth >> 1) - 1, loadingBoxY + 2, loadingBoxWidth, height << 1);
                graphics.setColor(4364333);
                graphics.fillRect(88 - (loadingBoxWidth >> 1), loadingBoxY, loadingBoxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(88 - (loadingBoxWidth >> 1), loadingBoxY, loadingBoxWidth, height << 1);
                graphics.setColor(16777215);
                // The anchor is LEFT | BOTTOM, with x fixed at the left edge of the widest label,
                // so added dots grow rightward without shifting the text. 88,104 is the centre of
                // 176x208.
                drawText(1024, label, 88 - (textWidth(1024, texts[43] + "...") >> 1), 104, Graphics.LEFT | Graphics.BOTTOM);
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
            instance.keyPressed(dataShorts[4] - 50);
        }
        stopAllSounds();
        if (inGame) {
            pauseGame();
        }
    }


    public final void showNotify() {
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
            // Lets the timer and handleEvent run around each resource load, but only once init has set
            // initialized.
            tick(4, (int) offset);
            closeInput();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream("/" + name));
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            input = stream;
            return;
        } catch (Exception e) {
            return;
        }
    }


    public static final void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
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
            openResource("b" + bank, offset);
            readFully(0, length, buffer);
            closeInput();
        } catch (IOException e) {}
        return buffer;
    }


    public static final int[] loadInts(int bank, int offset, int length, int[] values) {
        if (values == null || values.length < length >> 2) {
            values = new int[length >> 2];
        }
        try {
            openResource("b" + bank, offset);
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
            openResource("b" + bank, offset);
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
        if (texts[dataShorts[41 + group]] != null) {
            return;
        }
        try {
            openResource("l", dataInts[group]);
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
        int position;
        if ((position = text.indexOf("%" + number)) == -1) {
            return text;
        }
        return text.substring(0, position) + value
                + text.substring(position + 2, text.length());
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
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventSeen = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueSize] = keyCode;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }


    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) {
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
            return key == binding;
        }
        for (int index = 0; index < binding >> 16; index++) {
            if (dataShorts[(binding & 0xFFFF) + index] == key) {
                return true;
            }
        }
        return false;
    }


    public static final int digitForKey(int key) {
        int digit;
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
        currentFontId = -1;
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        graphics = target;
        paintScreen();
        paintDone = true;
    }


    public static final void forcePaint() {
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
        initialized = true;
        resetIntro();
        initGame();
    }


    public final void run() {
        initialized = false;
        currentMenu = -1;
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
            if (thread == null) {
                return;
            }
            if (inGame) {
                if (!updateFrame()) {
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
                if (!gameStarted) {
                    clearMessages();
                    resetTimer();
                    gameStarted = true;
                    startGame();
                } else if (pendingMessage != null) {
                    wrapText(pendingMessageFont, pendingMessage, pendingMessageWidth, pendingMessageHeight, false);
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
            loadImageGroup(10);
            loadTexts(3);
            options[0] = 0;
            checkConfirm(17);
            return;
        }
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
        while (scrollTop > selectedIndex) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
            scrollTop++;
        }
        if (menuType == 3) {
            while (subScrollTop > subSelectedIndex) {
                subScrollTop--;
            }
            while (subScrollTop + subVisibleRows <= subSelectedIndex) {
                subScrollTop++;
            }
        }
        needsRepaint = true;
        return true;
    }


    // Shows a confirmation prompt for items that need one; true when the item may run now
    public static final boolean checkConfirm(int item) {
        // An item starts at dataShorts[287 + 4 * item]: the first short is its type, the second its
        // parameter and the fourth a text index. A second short equal to 1 asks for confirmation.
        short confirmFlag = dataShorts[287 + (item * 4 + 1)];
        if (!confirmPending && confirmFlag == 1) {
            confirmPending = true;
            confirmItemIndex = item;
            confirmText = replaceParam(texts[28], texts[dataShorts[287 + (item * 4 + 3)]], 1);
            wrapText(512, confirmText, 172, 208 - (fontHeight(1024) + 4 + 8) - (fontHeight(0) + 4 + 4), false);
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
            options[param] = (byte) (1 - options[param]);
            saveOptions();
            if (param == 0) {
                stopAllSounds();
            }
        }
        if (type == 5) {
            if (action == 1) {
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
            leaveMenu(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            executeMenuCommand(item);
        }
    }


    public static final boolean handleHit(int ball, int polygon, int tag)
    {
        int sound = -1;
        int soundParam = 150;
        int extra = 0;
        boolean result = true;
        switch (polygon) {
            case 0:
                if (!tilted && tag == 3 && lampStates[54] == 0) {
                    addPoints(300);
                    animateLamp(54, 5, 500, true);
                } else if (!tilted && tag == 4 && lampStates[55] == 0) {
                    addPoints(300);
                    animateLamp(55, 5, 500, true);
                } else if (!tilted && tag == 1 && lampStates[56] == 0) {
                    addPoints(300);
                    animateLamp(56, 5, 500, true);
                }
                if (!tilted && allNonZero(54, 3) && !allNonZero(49, 5)) {
                    animateLamps(49, 5, 5, 5, 0, 0x3fffff, false);
                    addPoints(300);
                    queueMessage(texts[61]);
                    sound = 9;
                } else if (!tilted && (tag == 3 && (lampStates[54] & 2) == 2 || tag == 4 && (lampStates[55] & 2) == 2
                        || tag == 1 && (lampStates[56] & 2) == 2)) {
                    queueMessage(replaceParam(texts[60], "" + (3 - countNonZero(54, 3)), 1));
                    sound = 26;
                }
                // Any other tag overrides the sound chosen above, since only the last assignment
                // is played.
                if (!tilted && tag != 3 && tag != 4 && tag != 1) {
                    addPoints(200);
                    sound = 20;
                }
                break;
            case 1:
                if (centerPostUp) {
                    centerPostUp = false;
                    setLampOff(16);
                    polygonEnabled[1] = false;
                }
                break;
            case 2:
                // Accepts tag 3 only within 2000 ms after polygon 28's tag 2 stamped leftOutlaneTime.
                if (tag == 3 && leftSaverLit && lampStates[13] == 1 && gameClock - leftOutlaneTime < 2000) {
                    leftSaverLit = false;
                    disableEdges(2, 1);
                    enableEdges(2, 2);
                    setLampOff(26);
                    setLampOff(13);
                    setLampOn(12);
                }
                break;
            case 3:
                // Same 2000 ms rule, measured from rightOutlaneTime, which polygon 28's tag 1 stamps.
                if (tag == 3 && rightSaverLit && lampStates[15] == 1 && gameClock - rightOutlaneTime < 2000) {
                    rightSaverLit = false;
                    disableEdges(3, 1);
                    enableEdges(3, 2);
                    setLampOff(29);
                    setLampOff(15);
                    setLampOn(14);
                }
                break;
            case 4:
                if (tag == 4) {
                    // The bonus counts at most once, because ballSaveUsed blocks repeats and nothing
                    // in this method clears it.
                    if (gameClock - ballSaveStart < 4000 && !ballSaveUsed && !tilted) {
                        extraBalls++;
                        ballSaveUsed = true;
                    }
                    if (ballCount > 1) {
                        removeBall(ball);
                        // Removing an entry before catapultBall lowers its index by one, so the
                        // decrement keeps catapultBall on the same body.
                        if (ball < catapultBall) {
                            catapultBall--;
                        }
                        if (ballCount == 1) {
                            if (builderPending) {
                                armBuilder();
                                builderPending = false;
                            }
                            queueMessage(texts[68]);
                            for (int n = 0; n < 3; n++) {
                                enableEdges(23, 1 + n);
                            }
                            for (int n = 0; n < 4; n++) {
                                // Indices 19–22 are written, so polygonEnabled needs at least 23
                                // entries.
                                polygonEnabled[19 + n] = true;
                                setLampOff(67 + n);
                                setLampOff(82 + n);
                                setLampOn(17 + n);
                            }
                            multiballActive = false;
                            for (int n = 0; n < 3; n++) {
                                resetPolygonOffset(16 + n);
                                polygonEnabled[16 + n] = false;
                            }
                        }
                        result = false;
                        break;
                    }
                    // Reached only when this was the last remaining ball.
                    ballLost = true;
                    resetTargets();
                    endBall();
                    result = false;
                    break;
                }
                if (tag == 2) {
                    int messageTime = 0;
                    // Slot 165 is read, so lampStates needs at least 166 entries.
                    if (lampStates[165] != 0) {
                        if (builderLevel < 3) {
                            builderLevel++;
                            sound = 2;
                            soundParam = 200;
                        }
                        // builderLevel stops at 3, so the award goes 5000, 10000, then 15000 on every
                        // later pass. The sound plays only while builderLevel still rises.
                        addPoints(5000 * builderLevel);
                        int gridDelay;
                        if (builderLevel > 1) {
                            messageTime = queueMessage(replaceParam(texts[98], "" + builderLevel, 1));
                            if (builderLevel == 3) {
                                // At the third step the grid is held 60000 ms past the message.
                                // builderTimeLeft gets that extension on every step.
                                gridDelay = messageTime + 60000;
                            } else {
                                gridDelay = messageTime;
                            }
                        } else {
                            gridDelay = messageTime = queueMessage(texts[97]);
                        }
                        builderTimeLeft = messageTime + 60000;
                        animateLamps(37, 3, 9, 12, 1, gridDelay, false);
                        animateLamps(40, 3, 9, 12, 1, gridDelay, false);
                        for (int slot = 0; slot < 3; slot++) {
                            if ((lampStates[79 - slot] & 2) == 2) {
                                animateLamp(79 - slot, 5, messageTime, true);
                                break;
                            }
                        }
                    } else {
                        armBuilder();
                    }
                    setBall(ball, 48512, 63360, 4500, -4500, messageTime, false);
                    result = false;
                    break;
                }
                if (!tilted && tag == 8) {
                    hitHurryTarget();
                    addPoints(500);
                    if (lampStates[65] == 0) {
                        animateLamp(65, 5, 500, true);
                        break;
                    }
                    if (lampStates[66] == 0) {
                        animateLamp(66, 5, 500, true);
                        break;
                    }
                    animateLamp(65, 5, 1000, false);
                    animateLamp(66, 5, 1000, false);
                    addPoints(500);
                    for (int n = 0; n < 3; n++) {
                        if (lampStates[106 + n] == 0) {
                            animateLamp(106 + n, 5, 1000, true);
                            queueMessage(texts[54]);
                            break;
                        }
                    }
                    break;
                }
                if (tag == 1) {
                    // Tags 1 and 6 here and polygon 31's tag 1 set rampIndex to 0, 1 and 2.
                    // Polygon 29 pays out only for the matching value, so these three must stay in
                    // step with case 29.
                    balls[ball * 6 + 4] = 1;
                    rampIndex = 0;
                    break;
                }
                if (tag == 6) {
                    balls[ball * 6 + 4] = 1;
                    rampIndex = 1;
                    break;
                }
                if (tag == 5) {
                    if (allOne(54, 3)) {
                        queueMessage(texts[63]);
                        // catapultAimStart records only the first entry into catapultAiming; later entries keep
                        // the earlier time.
                        if (!catapultAiming) {
                            catapultAimStart = gameClock;
                        }
                        catapultAiming = true;
                        catapultBall = ball;
                        setBall(ball, 6784, 56448, 1750, 500, 10000, false);
                        result = false;
                        addPoints(5000);
                        sound = 10;
                        break;
                    }
                    queueMessage(texts[62]);
                    animateLamps(49, 5, 5, 5, 0, 0, false);
                    balls[ball * 6 + 2] = 0;
                    balls[ball * 6 + 3] = 0;
                    setBall(ball, 6784, 56448, 1750, 500, 1000, false);
                    result = false;
                    addPoints(1000);
                    sound = 10;
                    break;
                }
                if (!tilted && tag == 7 && !allNonZero(57, 3)) {
                    lightNextLamp(57, 3, -1);
                    addScore(500);
                    if (allOne(57, 3)) {
                        addScore(1000);
                        boolean leaveLit;
                        if (!allNonZero(31, 3)) {
                            queueMessage(texts[84]);
                            leaveLit = true;
                            for (int n = 2; n >= 0 && (lampStates[31 + n] & 2) != 2; n--) {
                                if (lampStates[31 + n] == 0) {
                                    animateLamp(31 + n, 8, 0x3fffff);
                                    break;
                                }
                            }
                        } else {
                            leaveLit = false;
                        }
                        animateLamps(57, 3, 13, 15, 1, 1125, leaveLit);
                        break;
                    }
                    if (!allNonZero(31, 3)) {
                        queueMessage(replaceParam(texts[85], "" + (3 - countOnes(57, 3)), 1));
                    }
                    break;
                }
                if (!tilted && tag == 3 && !allNonZero(60, 3)) {
                    lightNextLamp(60, 3, -1);
                    addScore(500);
                    if (allOne(60, 3)) {
                        addScore(1000);
                        boolean leaveLit;
                        if (!allNonZero(34, 3)) {
                            leaveLit = true;
                            queueMessage(texts[84]);
                            for (int n = 2; n >= 0 && (lampStates[34 + n] & 2) != 2; n--) {
                                if (lampStates[34 + n] == 0) {
                                    animateLamp(34 + n, 8, 0x3fffff);
                                    break;
                                }
                            }
                        } else {
                            leaveLit = false;
                        }
                        animateLamps(60, 3, 13, 15, 1, 1125, leaveLit);
                        break;
                    }
                    if (!allNonZero(34, 3)) {
                        queueMessage(replaceParam(texts[85], "" + (3 - countOnes(60, 3)), 1));
                    }
                }
                break;
            case 5:
                hitBumper(106);
                break;
            case 6:
                hitBumper(107);
                break;
            case 7:
                hitBumper(108);
                break;
            case 8:
                if (tag == 5) {
                    balls[ball * 6 + 3] = balls[ball * 6 + 3] >> 2;
                    balls[ball * 6 + 2] = balls[ball * 6 + 2] >> 2;
                    break;
                }
                if (tag == 2) {
                    spinnerDirection = -1;
                    int speed;
                    // Speed is capped at 6000, which keeps spinnerInterval within 50..100; 3000 gives
                    // 100 - 25 = 75. The points awarded below use the uncapped speed.
                    if ((speed = abs(balls[ball * 6 + 3])) > 6000) {
                        speed = 6000;
                    }
                    spinnerInterval = 100 - speed / 120;
                    addPoints(abs(balls[ball * 6 + 3]) / 2);
                    spinnerStepTime = gameClock;
                    hitHurryTarget();
                    sound = 21;
                    break;
                }
                if (tag == 3) {
                    spinnerDirection = 1;
                    int speed;
                    if ((speed = abs(balls[ball * 6 + 3])) > 6000) {
                        speed = 6000;
                    }
                    spinnerInterval = 100 - speed / 120;
                    sound = 21;
                    addPoints(abs(balls[ball * 6 + 3]) / 2);
                    spinnerStepTime = gameClock;
                    break;
                }
                if (tag == 4) {
                    disarmBuilder();
                    sound = 21;
                }
                break;
            case 15:
                if (!tilted) {
                    for (int n = 0; n < 3; n++) {
                        if (tag == 1 + n) {
                            int matched = 0;
                            // A skillShotStart of -1 means no window is open. The explicit test is
                            // needed because gameClock - (-1) stays under 5000 during the first
                            // five seconds. Either outcome closes the window, so only one hit is
                            // judged per window.
                            if (gameClock - skillShotStart < 5000 && skillShotStart != -1) {
                                if (skillShotLane == n) {
                                    addPoints(5000);
                                    queueMessage(texts[94]);
                                    setLampOff(71 + n);
                                    setLampOff(74 + n);
                                    setLampOff(86 + n);
                                    skillShotStart = -1;
                                    sound = 13;
                                    soundParam = 160;
                                    matched = 1;
                                } else {
                                    skillShotStart = -1;
                                    setLampOff(71 + skillShotLane);
                                    setLampOff(74 + skillShotLane);
                                    setLampOff(86 + skillShotLane);
                                    sound = 27;
                                }
                            }
                            if (lampStates[74 + n] == 0 || allNonZero(74, 3)) {
                                if (allOne(74, 3)) {
                                    setLampOn(71 + n);
                                    setLampOn(86 + n);
                                    addPoints(500);
                                } else {
                                    addPoints(500);
                                    animateLamp(74 + n, 5, 750, true);
                                    if (allNonZero(74, 3) && !allNonZero(71, 3)) {
                                        animateLamps(74, 3, 5, 5, 0, 750, true);
                                        if (matched == 0) {
                                            if (allNonZero(89, 5)) {
                                                queueMessage(texts[57] + '\n' + texts[59]);
                                            } else {
                                                queueMessage(texts[57] + '\n' + texts[58]);
                                            }
                                        }
                                    } else if (matched == 0) {
                                        queueMessage(replaceParam(texts[56], "" + (3 - (1 + countOnes(74, 3))), 1));
                                    }
                                }
                            }
                            if (allOne(71, 3)) {
                                int bonus = 1500;
                                lightNextLamp(21, 5, 5);
                                lightNextLamp(89, 5, 5);
                                if (allOne(21, 5)) {
                                    // A full set of five pays 11500 plus ballBonus, capped at
                                    // 45000. With ballBonus 40000 the sum of 51500 drops to
                                    // 45000. Otherwise the bonus stays 1500.
                                    if ((bonus = 1500 + (10000 + ballBonus)) > 45000) {
                                        bonus = 45000;
                                    }
                                    queueMessage(replaceParam(texts[77], "" + bonus, 1));
                                } else if ((lampStates[25] & 2) == 2) {
                                    queueMessage(replaceParam(texts[75],
                                            "" + (2 * (1 + countOnes(89, 5))), 1) + '\n'
                                            + texts[76]);
                                } else {
                                    queueMessage(replaceParam(texts[75], "" + (2 * (1 + countOnes(89, 5))), 1));
                                }
                                addPoints(bonus);
                                animateLamps(71, 3, 5, 5, 0, 1000, false);
                                animateLamps(86, 3, 5, 5, 0, 1000, false);
                                animateLamps(74, 3, 5, 5, 0, 1000, false);
                                sound = 12;
                                soundParam = 160;
                            }
                        }
                    }
                }
                break;
            case 19:
                dropTarget(0);
                sound = 26;
                break;
            case 20:
                dropTarget(1);
                sound = 26;
                break;
            case 21:
                dropTarget(2);
                sound = 26;
                break;
            case 22:
                dropTarget(3);
                sound = 26;
                break;
            case 23:
                if (!tilted && allNonZero(67, 4)) {
                    int chosen = 0;
                    // Each choice is taken only while a single entity remains. Tags 1–3 map to
                    // slots 94–96 and to polygonEnabled 16–18.
                    if (tag == 1 && ballCount == 1) {
                        setLampOn(94);
                        polygonEnabled[16] = true;
                        disableEdges(23, 1);
                        result = false;
                        chosen = 1;
                    } else if (tag == 2 && ballCount == 1) {
                        setLampOn(95);
                        polygonEnabled[17] = true;
                        disableEdges(23, 2);
                        result = false;
                        chosen = 1;
                    } else if (tag == 3 && ballCount == 1) {
                        setLampOn(96);
                        polygonEnabled[18] = true;
                        disableEdges(23, 3);
                        result = false;
                        chosen = 1;
                    }
                    if (chosen != 0) {
                        if (allOne(94, 3)) {
                            if (lampStates[165] == 1) {
                                disarmBuilder();
                                builderPending = true;
                            }
                            leftSaverLit = true;
                            rightSaverLit = true;
                            centerPostUp = true;
                            disableEdges(2, 2);
                            enableEdges(2, 1);
                            disableEdges(3, 2);
                            enableEdges(3, 1);
                            polygonEnabled[1] = true;
                            setLampOn(15);
                            setLampOff(14);
                            setLampOn(13);
                            setLampOff(12);
                            setLampOn(16);
                            // Entity 0 returns to the first start pair. The other two pairs are
                            // initialised only where addBall allows.
                            balls[0] = lockPositions[0];
                            balls[1] = lockPositions[1];
                            if (addBall(lockPositions[2], lockPositions[3], 0, 0, 0)) {
                                setBall(ballCount - 1, lockPositions[2], lockPositions[3], 0, 0, 0, true);
                                result = false;
                            }
                            if (addBall(lockPositions[4], lockPositions[5], 0, 0, 0)) {
                                setBall(ballCount - 1, lockPositions[4], lockPositions[5], 0, 0, 0, true);
                                result = false;
                            }
                            // Fixed start velocities for the first three records: vertical 400,
                            // horizontal 300, 0 and -300. This writes up to index 17, so
                            // balls must hold at least 18 ints whatever ballCount is.
                            for (int n = 0; n < 3; n++) {
                                setLampOff(94 + n);
                                balls[n * 6 + 3] = 400;
                                balls[n * 6 + 2] = 300 - n * 300;
                            }
                            queueMessage(texts[66], 0);
                            sound = 8;
                            soundParam = 160;
                            multiballActive = true;
                            break;
                        }
                        // The message time plus 1500 ms sets respawnTime, and the ball is
                        // held a further 500 ms past that.
                        int waitTime = 1500 + queueMessage(replaceParam(texts[67], "" + (3 - countOnes(94, 3)), 1), 0);
                        respawnTime = gameClock + waitTime;
                        setBall(ball, balls[0], balls[1], 0, 0, waitTime + 500, true);
                        result = false;
                        animateLamps(67, 4, 20, 23, 1, 2100, false);
                        animateLamps(82, 4, 20, 23, 1, 2100, false);
                        for (int n = 0; n < 4; n++) {
                            polygonEnabled[19 + n] = true;
                            setLampOn(17 + n);
                        }
                        sound = 7;
                        soundParam = 160;
                    }
                }
                break;
            case 24:
                if (!tilted) {
                    if (tag == 2) {
                        if (lampStates[27] == 0) {
                            animateLamp(27, 5, 1000, true);
                            checkBottomLanes();
                        }
                        break;
                    }
                    if (tag == 1 && lampStates[28] == 0) {
                        animateLamp(28, 5, 1000, true);
                        checkBottomLanes();
                    }
                }
                break;
            case 26:
                if (tag == 1) {
                    ballInPlay = true;
                }
                if (tag == 3) {
                    if (countNonZero(94, 3) == 0) {
                        skillShotStart = gameClock;
                        ballSaveStart = gameClock;
                    } else {
                        skillShotStart = -1;
                        // With ballSaveStart at -501, the 4000 ms bonus test in polygon 4 can only pass
                        // while gameClock is below 3499.
                        ballSaveStart = -501;
                    }
                    ballLost = false;
                    break;
                }
                if (tag == 2) {
                    ballLost = true;
                }
                break;
            case 28:
                if (!tilted) {
                    if (tag == 2) {
                        leftOutlaneTime = gameClock;
                        if (lampStates[26] == 0) {
                            animateLamp(26, 5, 1000, true);
                            checkBottomLanes();
                        }
                    }
                    if (tag == 1) {
                        rightOutlaneTime = gameClock;
                        if (lampStates[29] == 0) {
                            animateLamp(29, 5, 1000, true);
                            checkBottomLanes();
                        }
                    }
                }
                break;
            case 29:
                {
                    if (tag == 1) {
                        balls[ball * 6 + 4] = 0;
                        if (!tilted && rampIndex == 1) {
                            addPoints(1500);
                            if (allOne(60, 3) && !allOne(34, 3)) {
                                animateLamps(60, 3, 9, 12, 1, 500, false);
                                for (int n = 2; n >= 0; n--) {
                                    if ((lampStates[34 + n] & 2) == 2) {
                                        setLampOn(34 + n);
                                        break;
                                    }
                                }
                                checkJackpotLamps();
                            }
                            updateComboScore();
                            break;
                        }
                        if (lampStates[80] == 1) {
                            enableEdges(29, 3);
                            setLampOn(164);
                            setLampOff(163);
                            animateLamps(31, 3, 9, 12, 1, 1500, false);
                            animateLamps(34, 3, 9, 12, 1, 1500, false);
                            animateLamps(57, 3, 9, 12, -1, 1500, false);
                            animateLamps(60, 3, 9, 12, -1, 1500, false);
                            animateLamps(43, 6, 9, 12, 1, 1500, false);
                            animateLamps(63, 2, 9, 12, 1, 1500, false);
                            setLampOff(80);
                            setLampOff(81);
                        }
                        break;
                    }
                    if (tag == 2) {
                        if (!tilted && rampIndex == 0) {
                            addPoints(1500);
                            if (allOne(57, 3) && !allOne(31, 3)) {
                                animateLamps(57, 3, 9, 12, 1, 500, false);
                                for (int n = 2; n >= 0; n--) {
                                    if ((lampStates[31 + n] & 2) == 2) {
                                        setLampOn(31 + n);
                                        break;
                                    }
                                }
                                checkJackpotLamps();
                            }
                            updateComboScore();
                        } else if (!tilted && rampIndex == 2) {
                            addPoints(1500);
                            if (allOne(63, 2) && !allOne(43, 6)) {
                                animateLamps(63, 2, 9, 12, 1, 500, false);
                                for (int n = 5; n >= 0; n--) {
                                    if ((lampStates[43 + n] & 2) == 2) {
                                        setLampOn(43 + n);
                                        break;
                                    }
                                }
                                checkJackpotLamps();
                            }
                            updateComboScore();
                        }
                        // The state goes back to 0 after tag 2 whichever rampIndex was set.
                        balls[ball * 6 + 4] = 0;
                        break;
                    }
                    int holdTime;
                    // Runs only when collectJackpot returns zero or more, and that value becomes
                    // the ball's hold time.
                    if (tag == 4 && (holdTime = collectJackpot()) >= 0) {
                        setBall(ball, 3456, 9088, 0, 500, holdTime, false);
                        result = false;
                        sound = 15;
                        soundParam = 200;
                    }
                    break;
                }
            case 30:
                if (tag == 1) {
                    balls[ball * 6 + 4] = 0;
                    break;
                }
                if (tag == 2) {
                    balls[ball * 6 + 4] = 1;
                    balls[ball * 6 + 3] = balls[ball * 6 + 3] >> 12;
                    balls[ball * 6 + 2] = balls[ball * 6 + 2] << 4;
                    if (balls[ball * 6 + 2] >= 5000) {
                        balls[ball * 6 + 2] = 5000;
                    }
                    if (balls[ball * 6 + 2] < -5000) {
                        balls[ball * 6 + 2] = -5000;
                    }
                }
                break;
            case 31:
                {
                    if (tag == 1) {
                        balls[ball * 6 + 4] = 2;
                        rampIndex = 2;
                        break;
                    }
                    // Only tags 2 and 3 count, and not once both 63 and 64 are set or while
                    // tilted.
                    if (tag != 2 && tag != 3 || allNonZero(63, 2) || tilted) {
                        break;
                    }
                    addScore(500);
                    if (lampStates[63] == 0 && tag == 2) {
                        animateLamp(63, 5, 500, true);
                        sound = 26;
                    } else if (lampStates[64] == 0 && tag == 3) {
                        animateLamp(64, 5, 500, true);
                        sound = 26;
                    }
                    if (allNonZero(63, 2)) {
                        boolean leaveLit;
                        if (!allNonZero(43, 6)) {
                            leaveLit = true;
                            queueMessage(texts[84]);
                            addScore(1000);
                            for (int n = 5; n >= 0 && (lampStates[43 + n] & 2) != 2; n--) {
                                if (lampStates[43 + n] == 0) {
                                    animateLamp(43 + n, 8, 0x3fffff);
                                    break;
                                }
                            }
                        } else {
                            leaveLit = false;
                        }
                        animateLamps(63, 2, 13, 15, 1, 1125, leaveLit);
                        break;
                    }
                    queueMessage(replaceParam(texts[85], "1", 1));
                    break;
                }
            case 32:
                if (tag == 1) {
                    hurryStart = gameClock;
                }
                break;
            case 33:
                if (!tilted && tag == 1) {
                    addPoints(50);
                    startShake(50);
                    sound = 22;
                    animateLamp(10, 16, 200, false);
                }
                break;
            case 34:
                if (!tilted && tag == 1) {
                    addPoints(50);
                    startShake(50);
                    sound = 22;
                    animateLamp(11, 16, 200, false);
                }
                break;
            default:
                break;
        }
        // Sounds stay silent while tilted, whichever handler chose them.
        if (!tilted && sound >= 0) {
            playSoundEffect(sound, soundParam, 1);
        }
        return result;
    }


    /**
     * Combo bonus for a completed lane. While tilted it does nothing, and the stamp is not
     * moved either.
     */
    public static final void updateComboScore() {
        if (!tilted) {
            if (gameClock - lastComboTime < 6000 && comboCount >= 0) {
                if (comboCount < 5) {
                    comboCount++;
                }
                queueMessage(replaceParam(texts[55], "" + (1500 + 1500 * comboCount), 1));
                addPoints(1500 * comboCount);
            } else {
                comboCount = 0;
            }
            lastComboTime = gameClock;
        }
    }


    public static final void hitHurryTarget() {
        // Hits count only while not tilted and within 3000 of hurryStart. The stamp is cleared
        // at once, so it must be set again before another hit counts.
        if (!tilted && gameClock - hurryStart < 3000) {
            hurryStart = 0;
            for (int i = 0; i < 3; i++) {
                if (lampStates[39 - i] == 0) {
                    setLampOn(39 - i);
                    int left = 6 - (countOnes(37, 3) + countOnes(40, 3));
                    queueMessage(replaceParam(texts[95], "" + left, 1));
                    if (i == 0) {
                        for (int j = 0; j < 3; j++) {
                            if (lampStates[79 - j] == 0) {
                                animateLamp(79 - j, 8, 4194303);
                                break;
                            }
                        }
                    }
                    playSoundEffect(19, 160, 1);
                    return;
                }
                if (lampStates[42 - i] == 0) {
                    setLampOn(42 - i);
                    // Completing both ranges ends the mode when there is a single ball; with more
                    // balls only builderPending is set.
                    if (allOne(37, 3) && allOne(40, 3)) {
                        if (ballCount == 1) {
                            armBuilder();
                            queueMessage(texts[96]);
                            playSoundEffect(3 + i, 190, 1);
                        } else {
                            builderPending = true;
                        }
                    } else {
                        int left = 6 - (countOnes(37, 3) + countOnes(40, 3));
                        queueMessage(replaceParam(texts[95], left + "", 1));
                    }
                    return;
                }
            }
        }
    }


    public static final void resetPlunger() {// Clears launch power and pull distance
        launchPower = 0;
        plungerPull = 0;
        resetTileOffset(9);
    }


    public static final void pullPlunger() {
        plungerHeld = true;
        if (gameState != 2) {
            gameState = 2;
        }
        polygonEnabled[35] = false;
    }


    public static final void releasePlunger() {
        if (plungerHeld) {
            int pullOffset = tileOffsets[19];
            // Scales tileData[49] minus 7 to sixteen fractional bits over a span of 176; a
            // value of 95 gives (88 << 16) / 176 = 32768. updateTable rebuilds the same value, and
            // the two must agree.
            int plungerTop = ((tileData[49] - 7) << 8 << 8) / 176;
            // Only entity 0 is launched, and only while it lies right of 59392 and below
            // plungerTop; a release anywhere else still clears the pull state below.
            if (balls[0] > 59392 && balls[1] > plungerTop) {
                // Maps pullOffset so that 8400 gives 9500, then adds a floor of 500; pullOffset =
                // 4200 gives 4750 + 500 = 5250. The result is stored negated in slot 3 of entity 0.
                launchPower = (pullOffset * 9500) / 8400;
                launchPower += 500;
                balls[3] = -launchPower;
                ballInPlay = false;
            }
            // launchCount counts releases; the message, stopAllSounds and launch sound come only on
            // the first.
            if (launchCount == 0) {
                if (ballsLeft == 3) {
                    queueMessage(texts[79]);
                } else {
                    queueMessage("" + score);
                }
            }
            if (launchCount == 0) {
                stopAllSounds();
                playSoundEffect(1, 160, 1);
            }
            launchCount++;
            plungerHeld = false;
            plungerCatch = 0;
            polygonEnabled[35] = false;
        }
    }


    public static final void showTimeLeft(int timeLeft) {
        if (isQueueEmpty()) {
            queueMessage(replaceParam(texts[78], (timeLeft / 1000) + "", 1), 1000, -1);
        }
    }


    public static final int ballImage(int ball) {
        if (ballLost)
            return -1;
        return 54;
    }


    public static final void updateTable(int steps) {
        // In state 1500 the lights cycle through six patterns, one every 2.5 seconds
        if (gameState == 1500) {
            attractTime += steps;
            if ((attractTime / 2500) % 6 == 0) {
                if ((lampStates[67] & 2) != 2) {
                    animateLamps(67, 4, 20, 23, 1, 2500, false);
                    animateLamps(82, 4, 20, 23, 1, 2500, false);
                }
            } else if ((attractTime / 2500) % 6 == 1) {
                if ((lampStates[21] & 2) != 2) {
                    animateLamps(89, 5, 9, 12, 1, 2500, false);
                    animateLamps(21, 5, 9, 12, 1, 2500, false);
                }
            } else if ((attractTime / 2500) % 6 == 2) {
                if ((lampStates[31] & 2) != 2) {
                    animateLamps(31, 3, 0, 0, 0, 2500, false);
                    animateLamps(57, 3, 1, 1, 0, 2500, false);
                    animateLamps(43, 6, 2, 2, 0, 2500, false);
                    animateLamps(60, 3, 3, 3, 0, 2500, false);
                    animateLamps(34, 3, 4, 4, 0, 2500, false);
                }
            } else if ((attractTime / 2500) % 6 == 3) {
                if ((lampStates[37] & 2) != 2) {
                    animateLamps(37, 3, 9, 11, 1, 2500, false);
                    animateLamps(40, 3, 9, 11, 1, 2500, false);
                    animateLamps(77, 3, 9, 11, 1, 2500, false);
                }
            } else if ((attractTime / 2500) % 6 == 4) {
                if ((lampStates[26] & 2) != 2) {
                    animateLamps(26, 5, 5, 5, 0, 2500, false);
                }
            } else if ((attractTime / 2500) % 6 == 5) {
                if ((lampStates[54] & 2) != 2) {
                    animateLamps(54, 3, 18, 18, 0, 2500, false);
                    animateLamps(49, 5, 19, 19, 0, 2500, false);
                }
            }
        } else {
            attractTime = -1;
            for (int i = 0; i < ballCount; i++) {
                if (balls[(i) * 6] < -10000 || balls[(i) * 6] > 68336 + 7200 || balls[(i) * 6 + 1] < -10000 || balls[(i) * 6 + 1] > 128314 + 6800) {
                    // A lone escaped ball goes back to the start spot 62720, 110080 with slots 2
                    // to 4 cleared; with several balls the escaped one goes to handleHit as a drain
                    // instead.
                    if (ballCount == 1) {
                        balls[(i) * 6] = 62720;
                        balls[(i) * 6 + 1] = 110080;
                        balls[(i) * 6 + 2] = 0;
                        balls[(i) * 6 + 3] = 0;
                        balls[(i) * 6 + 4] = 0;
                        plungerHeld = false;
                    } else {
                        handleHit(i, 4, 4);
                    }
                }
            }
            if (multiballActive) {
                // All three offsets 16 to 18 are reset, but only those with an active entity
                // follow it, measured from that entity's pair in lockPositions.
                for (int j = 0; j < 3; j++) {
                    resetPolygonOffset(16 + j);
                    if (j < ballCount) {
                        addPolygonOffset(16 + j, balls[(j) * 6] - lockPositions[(j) * 2], balls[j * 6 + 1] - lockPositions[j * 2 + 1]);
                        polygonLayers[16 + j] = (short) balls[j * 6 + 4];
                    }
                }
            }
            if (builderLevel > 0) {
                if (builderTimeLeft < 0) {
                    builderTimeLeft = 0;
                    builderLevel = 0;
                    setLampsOff(77, 3);
                    setLampsOff(37, 3);
                    setLampsOff(40, 3);
                    stopSound(2);
                    queueMessage(replaceParam(texts[99], jackpot + "", 1));
                } else {
                    showTimeLeft(builderTimeLeft);
                }
                builderTimeLeft -= steps;
            }
            if (spinnerInterval > 350 && rouletteLamp == 0) {
                spinnerInterval = 50000;
                spinnerStepTime = gameClock;
            }
            int elapsed = gameClock - spinnerStepTime;
            if (elapsed > spinnerInterval) {
                rouletteLamp = rouletteLamp + spinnerDirection & 3;
                spinnerStepTime = gameClock - elapsed % spinnerInterval;
                spinnerInterval = spinnerInterval * 300 >> 8;
            }
            int lamp = 155;
            for (int i = 0; i < 4; i++) {
                if (rouletteLamp == i) {
                    setLampOn(lamp);
                    setLampOn(lamp + 1);
                } else {
                    setLampOff(lamp);
                    setLampOff(lamp + 1);
                }
                lamp += 2;
            }
            // Ten seconds after catapultAimStart the sweep stops and its entries are cleared, unless all
            // five of 49 to 53 are already nonzero.
            if (gameClock - catapultAimStart >= 10000 && !allNonZero(49, 5)) {
                catapultAiming = false;
                for (int i = 0; i < 5; i++) {
                    setLampOff(49 + i);
                }
            }
            if (catapultAiming) {
                // The time since catapultAimStart, modulo 1200, is split into eight steps of 150,
                // numbered 0 to 7.
                catapultAimIndex = (gameClock - catapultAimStart) % 1200 / 150;
                catapultAimIndex = abs(catapultAimIndex - 4);
                for (int i = 0; i < 5; i++) {
                    if (catapultAimIndex == i) {
                        setLampOn(49 + i);
                    } else {
                        setLampOff(49 + i);
                    }
                }
            }
            // A skillShotStart of -1 means nothing is pending; after 5000 the three entries of the
            // chosen round slot are cleared.
            if ((gameClock - skillShotStart) > 5000 && skillShotStart != -1) {
                setLampOff(71 + skillShotLane);
                setLampOff(86 + skillShotLane);
                setLampOff(74 + skillShotLane);
                skillShotStart = -1;
            }
            // A respawnTime of -1 means no respawn is due.
            if (respawnTime != -1 && gameClock > respawnTime) {
                balls[2] = 0;
                balls[3] = 0;
                balls[0] = 62720;
                balls[1] = 110080;
                respawnTime = -1;
            }
            if (plungerHeld) {
                plungerPull += (steps << 3);
                if (plungerPull > 8400)
                    plungerPull = 8400;
                resetTileOffset(9);
                addTileOffset(9, 0, plungerPull);
            } else {
                resetPlunger();
            }
            int pullOffset = tileOffsets[19];
            int plungerTop = ((tileData[49] - 7) << 8 << 8) / 176;
            // Entity 0 is caught when plungerCatch is 0, it lies in the launch region past
            // plungerTop + pullOffset and slot 3 is not negative. From then on its y is pinned there each update until
            // releasePlunger sets plungerCatch back to 0.
            if (plungerCatch == 0 && (balls[0] > 59392 && balls[1] > plungerTop + pullOffset) && balls[3] >= 0) {
                plungerCatch = 1;
                balls[2] = 0;
                balls[3] = 0;
            }
            if (plungerCatch == 1) {
                balls[1] = plungerTop + pullOffset;
                balls[2] = 0;
                balls[3] = 0;
            }
        }
    }


    public static final void resetModes() {
        leftSaverLit = false;
        rightSaverLit = false;
        centerPostUp = false;
        enableEdges(2, 2);
        disableEdges(2, 1);
        enableEdges(3, 2);
        disableEdges(3, 1);
        polygonEnabled[1] = false;
        setLampOff(26);
        setLampOff(30);
        setLampOff(29);
        setLampOff(27);
        setLampOff(28);
        setLampOff(15);
        setLampOn(14);
        setLampOff(13);
        setLampOn(12);
        setLampOff(16);
        setLampsOff(54, 3);
        setLampsOff(49, 5);
        catapultAiming = false;
        catapultAimStart = 0;
        disarmBuilder();
        playSoundEffect(29, 128, 1);
    }


    public static final void playTableMusic() {
        stopAllSounds();
        playSoundEffect(0, 200, 100);
    }


    public static final void playFlipperSound(boolean left) {
        // The flipper sound is muted only while entry 80 is 1 and the builder runs.
        if (lampStates[80] != 1 || builderLevel == 0) {
            if (left) {
                playSoundEffect(24, 128, 1);
            } else {
                playSoundEffect(25, 128, 1);
            }
        }
    }


    public static final void initTable() {
        attractTime = -1;
        plungerHeld = false;
        plungerCatch = 1;
        resetPlunger();
        spinnerDirection = 0;
        respawnTime = -1;
        ballLost = false;
        multiballActive = false;
        ballInPlay = false;
        launchCount = 0;
        catapultAiming = false;
        loadTexts(4);
        loadSoundGroup(1);
        loadTexts(2);
        lockPositions = new int[6];
        lockPositions[0] = 45 << 8;
        lockPositions[1] = 36 << 8;
        lockPositions[2] = 68 << 8;
        lockPositions[3] = 26 << 8;
        lockPositions[4] = 92 << 8;
        lockPositions[5] = 15 << 8;
    }


    public static final void loadResources() {
        dropX = -1;
        stopSoundGroupIfReady(1);
        introOffsets = null;
        loadImageGroup(7);
        loadImageGroup(6);
        loadImageGroup(5);
        loadImageGroup(4);
        loadImageGroup(3);
        loadImageGroup(2);
        loadImageGroup(1);
        loadImageGroup(0);
        // Forty ints, read in pairs by the launch in tableKeyPressed. They must be loaded before that
        // path runs, and unloadResources nulls them.
        catapultVelocities = loadInts(2, 0, 40, null);
        loadSoundGroup(0);
        playTableMusic();
    }


    public static final void unloadResources() {
        stopSoundGroupIfReady(0);
        catapultVelocities = null;
    }


    // Rotates the entries of a range by one step, unless one of them is lit (bit 2)
    public static final void rotateLights(int start, int count, int step) {
        int lit = 0;
        for (int i = start; i < start + count; i++) {
            if ((lampStates[i] & 2) == 2)
                lit++;
        }
        if (lit > 0)
            return;
        // With step = 1 entries move up and the last wraps to the front, so [a, b, c] becomes [c, a,
        // b]. step = -1 does the reverse, and any other step leaves the range as it is.
        if (step == 1) {
            byte last = lampStates[(start + count) - 1];
            for (int i = (start + count) - 1; i > start; i--)
                lampStates[i] = lampStates[i - 1];

            lampStates[start] = last;
        } else if (step == -1) {
            byte first = lampStates[start];
            for (int i = start; i < (start + count) - 1; i++)
                lampStates[i] = lampStates[i + 1];

            lampStates[start + count - 1] = first;
        }
    }


    public static final void tableKeyPressed(int keyCode) {
        if (gameState == 4) {
            gameState = 2;
            releasePlunger();
        }
        // A key 99, 101 or 103 pressed while catapultAiming launches entity catapultBall with the catapultVelocities
        // pair of the entry lit at that moment. This runs before the rotation below, so the same
        // key also rotates the lights.
        if ((matchesKey(keyCode, 99) || matchesKey(keyCode, 101) || matchesKey(keyCode, 103)) && catapultAiming) {
            catapultAiming = false;
            setBall(catapultBall, 106 << 6, 882 << 6, 1500, 500, 1, false);
            balls[catapultBall * 6 + 2] = catapultVelocities[catapultAimIndex * 2];
            balls[catapultBall * 6 + 3] = catapultVelocities[catapultAimIndex * 2 + 1];
            animateLamp(49 + catapultAimIndex, 6, 500, false);
            for (int i = 0; i < 3; i++)
                animateLamp(54 + i, 6, 500, false);

        }
        if (matchesKey(keyCode, 99)) {
            rotateLights(71, 3, -1);
            rotateLights(86, 3, -1);
            rotateLights(26, 4, -1);
        } else if (matchesKey(keyCode, 101)) {
            rotateLights(71, 3, 1);
            rotateLights(86, 3, 1);
            rotateLights(26, 4, 1);
        }
        if (matchesKey(keyCode, 103))
            pullPlunger();
        // A nudge is given only while ballInPlay is set; while not tilted the sound plays
        // either way.
        if (matchesKey(keyCode, 131095)) {
            if (ballInPlay) {
                nudge(0);
            }
            if (!tilted) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (matchesKey(keyCode, 131097)) {
            if (ballInPlay) {
                nudge(1);
            }
            if (!tilted) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (matchesKey(keyCode, 131099)) {
            if (ballInPlay) {
                nudge(2);
            }
            if (!tilted) {
                playSoundEffect(28, 128, 1);
            }
        }
        if (matchesKey(keyCode, 131101)) {
            if (ballInPlay) {
                nudge(3);
            }
            if (!tilted) {
                playSoundEffect(28, 128, 1);
            }
        }
    }


    public static final void tableKeyReleased(int keyCode) {
        if (matchesKey(keyCode, 103))
            releasePlunger();
    }


    public static final void resetRound() {
        ballLost = false;
        extraBallLevel[0] = 1;
        launchCount = 0;
        // Every active ball is reset before ballCount drops to 1, so extra balls do not keep
        // old positions.
        for (int i = 0; i < ballCount; i++) {
            balls[i * 6] = 62720;
            balls[i * 6 + 1] = 110080;
            balls[i * 6 + 2] = 0;
            balls[i * 6 + 3] = 0;
            balls[i * 6 + 4] = 0;
        }
        hurryStart = 0;
        ballCount = 1;
        barDirty = true;
        plungerHeld = false;
        plungerCatch = 1;
        tilted = false;
        for (int i = 0; i < 5; i++) {
            setLampOff(21 + i);
        }

        for (int i = 0; i < 3; i++) {
            setLampOff(57 + i);
            setLampOff(31 + i);
        }

        setLampsOff(71, 3);
        setLampsOff(74, 3);
        setLampsOff(86, 3);
        int slot = (nextRandom() >> 8) % 3;
        animateLamp(71 + slot, 18, 4194303);
        animateLamp(86 + slot, 18, 4194303);
        animateLamp(74 + slot, 19, 4194303);
        skillShotLane = slot;
        skillShotStart = -1;
        leftOutlaneTime = 0;
        rightOutlaneTime = 0;
        spinnerInterval = 50000;
        spinnerStepTime = gameClock;
        builderTimeLeft = 0;
        builderLevel = 0;
    }


    public static final void saveState() {
        try {
            if (allNonZero(31, 3) && allNonZero(34, 3) && allNonZero(43, 6)) {
                setLampOn(31);
                setLampOn(31 + 1);
                setLampOn(31 + 2);
            }
            // The record is 13 bytes in this order: five counts, the raw bytes of 54 to 56, four
            // flags, then extraBallLevel[0]. loadState reads them back in the same order.
            writeLampCount(31, 3);
            writeLampCount(34, 3);
            writeLampCount(37, 3);
            writeLampCount(40, 3);
            writeLampCount(43, 6);
            writeBytes(54, 3);
            writeFlag(leftSaverLit);
            writeFlag(rightSaverLit);
            writeFlag(centerPostUp);
            writeFlag(ballSaveUsed);
            dos.writeByte((byte) extraBallLevel[0]);
        } catch (Exception exception) {
        }
    }


    /**
     * A true reset starts fresh; a false reset restores from dis in the order saveState
     * wrote.
     */
    public static final void loadState(boolean reset) {
        try {
            resetTable();
            selectLayer(0);
            resetRound();
            if (reset) {
                score = 0;
                jackpot = 500000;
                ballBonus = 0;
                clearProgress();
                ballSaveUsed = false;
                leftSaverLit = false;
                rightSaverLit = false;
                centerPostUp = false;
                enableEdges(2, 2);
                disableEdges(2, 1);
                enableEdges(3, 2);
                disableEdges(3, 1);
                polygonEnabled[1] = false;
                setLampOff(26);
                setLampOff(30);
                setLampOff(29);
                setLampOff(27);
                setLampOff(28);
                setLampOff(15);
                setLampOn(14);
                setLampOff(13);
                setLampOn(12);
                setLampOff(16);
                disarmBuilder();
                builderPending = false;
            } else {
                readLampCount(31, 3);
                readLampCount(34, 3);
                readLampCount(37, 3);
                readLampCount(40, 3);
                readLampCount(43, 6);
                readBytes(54, 3);
                leftSaverLit = readFlag();
                rightSaverLit = readFlag();
                centerPostUp = readFlag();
                ballSaveUsed = readFlag();
                extraBallLevel[0] = dis.readByte();
            }
            if (lampStates[39] == 1) {
                animateLamp(79, 8, 4194303);
            }
            if (allNonZero(54, 3)) {
                for (int i = 0; i < 5; i++) {
                    animateLamp(49 + i, 5, 4194303);
                }
            } else {
                setLampsOff(49, 5);
            }
            if (allNonZero(31, 3) && allNonZero(34, 3) && allNonZero(43, 6)) {
                disableEdges(29, 3);
                setLampOff(164);
                setLampOn(163);
                animateLamp(80, 6, 4194303);
                animateLamp(81, 7, 4194303);
                for (int i = 0; i < 3; i++) {
                    animateLamp(31 + i, 9 + i, 4194303);
                }
            }
            setLampsOff(89, 5);
            setLampsOff(57, 8);
            for (int i = 0; i < 4; i++) {
                polygonEnabled[19 + i] = true;
                setLampOn(17 + i);
                setLampOff(67 + i);
                setLampOff(82 + i);
            }

            for (int i = 0; i < 3; i++) {
                if (lampStates[79 - i] == 2) {
                    animateLamp(79 - i, 8, 4194303);
                }
            }
            if (leftSaverLit) {
                disableEdges(2, 2);
                enableEdges(2, 1);
                setLampOn(13);
                setLampOff(12);
            } else {
                enableEdges(2, 2);
                disableEdges(2, 1);
                setLampOff(13);
                setLampOn(12);
            }
            if (rightSaverLit) {
                disableEdges(3, 2);
                enableEdges(3, 1);
                setLampOn(15);
                setLampOff(14);
            } else {
                enableEdges(3, 2);
                disableEdges(3, 1);
                setLampOff(15);
                setLampOn(14);
            }
            if (centerPostUp) {
                polygonEnabled[1] = true;
                setLampOn(16);
            } else {
                polygonEnabled[1] = false;
                setLampOff(16);
            }
            polygonEnabled[16] = false;
            polygonEnabled[17] = false;
            polygonEnabled[18] = false;
            disableEdges(8, 1);
            enableEdges(8, 6);
        } catch (Exception exception) {

        }
    }


    public static final boolean readFlag() {
        boolean flag = false;
        try {
            if (dis.readByte() == 0)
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
    public static final void readLampCount(int start, int count) {
        try {
            byte left = dis.readByte();
            for (int k = (start + count) - 1; k >= start; k--) {
                if (left > 0) {
                    setLampOn(k);
                } else {
                    setLampOff(k);
                }
                left--;
            }

        } catch (Exception exception) {
        }
    }


    public static final void readBytes(int start, int count) {
        try {
            for (int k = start; k < start + count; k++)
                lampStates[k] = dis.readByte();

        } catch (Exception exception) {
        }
    }


    // Writes how many entries of the range are set to 1
    public static final void writeLampCount(int start, int count) {
        try {
            byte ones = 0;
            for (int k = start; k < start + count; k++) {
                if (lampStates[k] == 1)
                    ones++;
            }

            dos.writeByte(ones);
        } catch (Exception exception) {
        }
    }


    public static final void writeBytes(int start, int count) {
        try {
            for (int k = start; k < start + count; k++)
                dos.writeByte(lampStates[k]);

        } catch (Exception exception) {
        }
    }


    public static final void showBallBonus() {
        String lines = "\n";
        resetPlunger();
        int bonusTotal;
        if (countOnes(21, 5) != 0) {
            bonusTotal = ballBonus * (countOnes(21, 5) * 2);
            // The multiplier is twice the number of flags set in 21 to 25, with one line listed
            // per step. ballBonus 1000 with two flags lists 1000 to 4000 and adds 4000.
            for (int i = 1; i <= countOnes(21, 5) * 2; i++) {
                lines += (replaceParam(texts[113], (ballBonus * i) + "", 1)) + '\n';
            }
        } else {
            lines += (replaceParam(texts[113], ballBonus + "", 1)) + '\n';
            bonusTotal = ballBonus;
        }
        // ballBonus is cleared before the text is built; the total is already held in bonusTotal.
        ballBonus = 0;
        if ((extraBalls) > 0)
            lines = lines + texts[90] + '\n';
        if (ballsLeft <= 1 && extraBalls <= 0) {
            if (currentPlayer >= playerCount - 1) {
                playSoundEffect(17, 200, 1);
            } else {
                playSoundEffect(16, 200, 1);
            }
            queueMessage(texts[87] + '\n' +
                    playerNames[currentPlayer] + '\n' +
                    replaceParam(texts[89], score + "",
                            1) + lines +
                    replaceParam(texts[89], (bonusTotal + score) + "", 1), 0);
        } else {
            playSoundEffect(16, 200, 1);
            queueMessage(texts[92] + '\n' +
                    playerNames[currentPlayer] + '\n' +
                    replaceParam(texts[88], score + "",
                            1) + lines + replaceParam(texts[88], (bonusTotal + score) + "", 1), 0);
        }
        addScore(bonusTotal);
    }


    public static final void gameKeyPressed(int keyCode) {
        int resolved;
        int slot;
        // Any key leaves state 4: the queue is cleared and previousState restored before the key
        // is processed.
        if (gameState == 4) {
            clearQueue();
            gameState = previousState;
        }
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
                // gameState. State 6 then ends through finishGame on the next confirm.
                if (gameState == 5) {
                    gameState = 6;
                    showResults();
                    return;
                } else {
                    finishGame();
                    return;
                }
            }
        } else {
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
            if (matchesKey(keyCode, 99) && !overlayActive && !tilted) {
                resolved = 0;
                // The first group is zoneConfig[0] entries starting at zoneConfig[2], and the
                // second group's zoneConfig[1] entries follow it.
                for (slot = 2; slot < zoneConfig[0] + 2; slot++) {
                    if (activateZone(zoneConfig[slot])) {
                        resolved = 1;
                    }
                }
                // lastTap holds the tap time shifted left by one, with the resolved flag in bit 0
                if (currentTime - (lastTap >> 1) > 500 || (resolved != 0 && (lastTap & 1) == 0)) {
                    lastTap = resolved | currentTime << 1;
                    playFlipperSound(resolved != 0);
                }
            }
            if (matchesKey(keyCode, 101) && !overlayActive && !tilted) {
                resolved = 0;
                for (slot = 2 + zoneConfig[0]; slot < 2 + zoneConfig[0] + zoneConfig[1]; slot++) {
                    if (activateZone(zoneConfig[slot])) {
                        resolved = 1;
                    }
                }
                if (currentTime - (lastTap >> 1) > 500 || (resolved != 0 && (lastTap & 1) == 0)) {
                    lastTap = resolved | currentTime << 1;
                    playFlipperSound(resolved != 0);
                }
            }
            tableKeyPressed(keyCode);
            return;
        }
    }


    public static final void gameKeyReleased(int keyCode) {
        int slot;
        if (matchesKey(keyCode, 99)) {
            for (slot = 2; slot < 2 + zoneConfig[0]; slot++) {
                refreshZone(zoneConfig[slot]);
            }
        }
        if (matchesKey(keyCode, 101)) {
            for (slot = 2 + zoneConfig[0]; slot < 2 + zoneConfig[0] + zoneConfig[1]; slot++) {
                refreshZone(zoneConfig[slot]);
            }
        }
        tableKeyReleased(keyCode);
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
        gameClock += step;
        tickQueue(step);
        if (gameState == 2) {
            int ball;
            updateTable(step);
            if (!overlayActive) {
                for (ball = 0; ball < ballCount; ball++) {
                    if (ballHold[ball] > 0) {
                        // Entities with bit 2 of ballFlags count down by the unclamped
                        // frameDelta instead of the step.
                        if ((ballFlags[ball] & 2) != 0) {
                            ballHold[ball] -= frameDelta;
                        } else {
                            ballHold[ball] -= step;
                        }
                        if (ballHold[ball] <= 0 && ballReleaseSound[ball] >= 0) {
                            playSoundEffect(ballReleaseSound[ball], 128, 1);
                        }
                    } else {
                        // A health of exactly 0 is pushed below zero once, while negative values
                        // stay put. moveBall runs every frame either way.
                        if (ballHold[ball] >= 0) {
                            if ((ballFlags[ball] & 2) != 0) {
                                ballHold[ball] -= frameDelta;
                            } else {
                                ballHold[ball] -= step;
                            }
                        }
                        previousCount = ballCount;
                        moveBall(ball, step);
                        // an entity was removed, so the same index holds the next one
                        if (ballCount < previousCount) {
                            ball--;
                        }
                    }
                }
                updateLamps(step);
                for (int zone = 0; zone < 3; zone++) {
                    if (zoneStates[zone] == 2) {
                        refreshZone(zone);
                    }
                }
            } else if ((overlayTimer -= step) <= 0) {
                closeOverlay();
            }
            if (ballOver) {
                gameState = 3;
                clearQueue();
                showBallBonus();
            }
            updateCamera(step);
            if (nudgeShake >= 0) {
                // Example: a step of 100 lowers nudgeShake by 4 and nudgeCounter by 7, and each stops once
                // negative.
                nudgeShake -= (step >> 5) + 1;
            }
            if (nudgeCounter >= 0) {
                nudgeCounter -= (step >> 4) + 1;
            }
        } else if (gameState == 1500) {
            updateCamera(step);
            updateTable(step);
            updateLamps(step);
        } else if (gameState == 1) {
            updateCamera(step);
        } else if (gameState == 3) {
            if (isQueueEmpty()) {
                gameState = 1;
                nextBall();
            }
            updateCamera(step);
        }
        // This is set on every call, whatever the state; the return turns false once gameFinished is
        // set.
        needsRepaint = true;
        return !gameFinished;
    }


    public static final void nextBall() {
        ballOver = false;
        if (!tilted) {
            saveSlot();
        }
        // The current score is stored as this player's score before the turn moves, and the
        // next player's score is loaded back near the end.
        playerScores[currentPlayer] = score;
        boolean firstBall;
        // extraBalls is tested before the decrement, so while it is positive the same player goes
        // again. Otherwise the turn passes on, and wrapping back to player 0 uses up one attempt.
        if (extraBalls-- <= 0) {
            if (++currentPlayer >= playerCount) {
                currentPlayer = 0;
                ballsLeft--;
            }
            extraBalls = 0;
            // firstBall is true only when this turn change leaves ballsLeft at exactly 3.
            firstBall = ballsLeft == 3;
        } else {
            firstBall = false;
        }
        if (ballsLeft <= 0) {
            for (int player = 0; player < playerCount; player++) {
                insertScore(scoreCategory, playerNames[player], playerScores[player], 0, 0, null);
            }
            deleteSave();
            dataShorts[321] = 2;
            gameState = 5;
            showResults();
            return;
        }
        resetTable();
        syncState(firstBall);
        saveGame();
        score = playerScores[currentPlayer];
        playTableMusic();
    }


    public static final void showResults() {
        // insertion sort of player indices by score, highest first
        byte[] order = new byte[playerCount];
        int rank = 0;
        for (rank = 0; rank < playerCount; rank++) {
            order[rank] = (byte) rank;
            for (int pos = rank; pos > 0 && playerScores[order[pos - 1]] < playerScores[rank]; pos--) {
                byte swap = order[pos - 1];
                order[pos - 1] = order[pos];
                order[pos] = swap;
            }
        }
        StringBuffer text = new StringBuffer();
        if (gameState == 5) {
            text.append("\n");
            for (rank = 0; rank < playerCount; rank++) {
                byte player = order[rank];
                String rankText = "" + (rank + 1);
                String scoreText = "" + playerScores[player];
                String[] args = {rankText, playerNames[player], scoreText};
                text.append(replaceParams(texts[49], args));
                if (rank + 1 < playerCount) {
                    text.append("\n");
                }
            }
        } else {
            text.append("\n");
            for (rank = 0; rank < 10; rank++) {
                // highScoreValues holds the ten scores at 0..9 and the rank labels at 10..19, so it
                // needs at least 20 entries, and highScoreNames needs 10.
                String rankText = "" + highScoreValues[rank + 10];
                String scoreText = "" + highScoreValues[rank];
                String[] args = {rankText, highScoreNames[rank], scoreText};
                // mark entries that belong to one of this game's players
                for (int j = 0; j < playerCount; j++) {
                    if (highScoreNames[rank].equals(playerNames[j]) && highScoreValues[rank] == playerScores[j]) {
                        text.append('\u0018');
                        break;
                    }
                }
                text.append(replaceParams(texts[49], args));
                if (rank + 1 < 10) {
                    text.append("\n");
                }
            }
        }
        drawTextBox(0, text.toString(), 2, fontHeight(0) + 4, 172, 208 - (fontHeight(1024) + 4 + 8) - (fontHeight(0) + 4), 8, 8, 8, true);
    }


    public static final void updateLamps(int elapsed) {
        int index = 0;
        int cell = 0;
        int phase = 0;
        int bit = 0;
        int remaining = 0;
        int pattern = 0;
        int patternLength = 0;
        // each entry is two packed ints: cell, phase and bit index; then sleep flag, pattern id and remaining time
        for (index = 0; index < lampQueueCount; index++) {
            cell = lampQueue[index << 1] >> 20;
            int patternId = lampQueue[(index << 1) + 1] >> 22 & 255;
            phase = lampQueue[index << 1] >> 6 & 16383;
            bit = lampQueue[index << 1] & 63;
            remaining = lampQueue[(index << 1) + 1] & 4194303;
            boolean sleeping = (lampQueue[(index << 1) + 1] & 0x80000000) != 0;
            // Each pattern id owns two ints in lampPatterns: the first holds the period above bit 6
            // and the length in the low 6 bits, and the second holds the bits.
            pattern = lampPatterns[(patternId << 1) + 1];
            patternLength = lampPatterns[patternId << 1] & 63;
            int period = lampPatterns[patternId << 1] >> 6;
            if (remaining >= 4194303 || (remaining -= elapsed) >= 0) {
                int newPhase = phase + elapsed;
                while (newPhase >= period) {
                    newPhase -= period;
                    bit++;
                }
                for (; bit >= patternLength; bit -= patternLength) {

                }
                int lit = 0;
                if ((pattern & 1L << patternLength - 1 - bit) > 0L) {
                    lit = 1;
                }
                lampStates[cell] = (byte) (lit + 2);
                lampQueue[index << 1] = (cell << 20 | newPhase << 6 | bit);
                lampQueue[(index << 1) + 1] = ((sleeping ? Integer.MIN_VALUE : 0) | patternId << 22 | remaining);
            } else {
                if (sleeping) {
                    setLampOn(cell);
                } else {
                    setLampOff(cell);
                }
                index--;
            }
        }
    }


    public static final void updateCamera(int elapsed) {
        cameraSnap = true;
        int targetX;
        int targetY;
        if (!cameraHeld) {
            int blendTime;
            int ball = 0;
            if (ballHold[0] > 0 && ballCount > 1) {
                ball = 1;
            }
            for (int other = 1; other < ballCount; other++) {
                if (balls[other * 6 + 1] > balls[ball * 6 + 1] && ballHold[other] <= 0) {
                    ball = other;
                }
            }
            // start a 500 ms blend from the previous target when the followed entity changes
            if (ballCount != followedBallCount || ball != followedBall) {
                blendStartTime = gameClock;
                blendFromX = lastFollowX;
                blendFromY = lastFollowY;
            }
            followedBallCount = ballCount;
            followedBall = ball;
            int x = balls[ball * 6] * 176 >> 8;
            int y = balls[ball * 6 + 1] * 176 >> 8;
            if ((blendTime = gameClock - blendStartTime) < 500) {
                x = (x * blendTime + blendFromX * (500 - blendTime)) / 500;
                y = (y * blendTime + blendFromY * (500 - blendTime)) / 500;
            }
            lastFollowX = x;
            lastFollowY = y;
            targetX = x;
            targetY = y;
        } else {
            targetX = lastTargetX;
            targetY = lastTargetY;
        }
        if (!cameraHeld || clampHeldTarget) {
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
            lastTargetX = targetX;
            lastTargetY = targetY;
        }
        if (cameraSnap) {
            if (gameState == 1500) {
                int sample;
                int sign;
                // sinTable is indexed by whole degrees and scaled so 16384 is 1. attractAngle holds
                // degrees times 256 and wraps at 92160, which is 360 times 256. This sample runs
                // at twice the rate, offset by 180 degrees.
                if ((sample = sinTable[((attractAngle * 2 >> 8) + 180) % 360]) < 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }
                int inverse = 16384 - abs(sample);
                int curve = sign * (16384 - (inverse * inverse >> 14));
                cameraX = 22528;
                // (curve + 16384) >> 7 runs 0..256, so cameraX sweeps from 88 << 8 to
                // (mapWidth - 88) << 8. The vertical value likewise sweeps from half the area
                // height to mapHeight minus that half.
                cameraX += (curve + 16384 >> 7) * (mapWidth - 176);
                sample = sinTable[attractAngle >> 8];
                cameraY = 208 - (fontHeight(8192) + 4) << 7;
                cameraY += (sample + 16384 >> 7) * (mapHeight - 208 + (fontHeight(8192) + 4));
                attractAngle += elapsed << 3;
                attractAngle %= 92160;
            } else {
                cameraX = targetX;
                cameraY = targetY;
            }
            cameraSnap = false;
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
     * Runs once, filling lensImagePixels with the lens image pixels and lensLookup with the per-cell
     * lookup.
     */
    public static final void buildLensTables() {
        // Set first, so a failed image load is not retried and lensImagePixels then stays all zero.
        lensReady = true;
        lensBackground = new short[676];
        lensPixels = new short[169];
        lensImagePixels = new short[169];
        lensLookup = new short[169];
        try {
            int imageIndex = findImageIndex(54, 0);
            Image lensImage;
            (lensImage = DirectUtils.createImage(13, 13, 0)).getGraphics().drawImage(images[imageIndex], 0, 0, 0);
            DirectUtils.getDirectGraphics(lensImage.getGraphics()).getPixels(lensImagePixels, 0, 13, 0, 0, 13, 13, 4444);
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
                if ((distSq = (dx = col - 6) * dx + dy * dy) > 39) {
                    lensLookup[cell] = -1;
                } else if (distSq < 4) {
                    lensLookup[cell] = -2;
                } else {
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

                    lensLookup[cell] = (short) (sourceX + sourceY * 26);
                    if (distSq < 12) {
                        lensLookup[cell] = (short) (-lensLookup[cell]);
                    }
                }

                cell++;
            }
        }

    }


    public static final void drawLens(int lensX, int lensY) {
        int i;
        int cell;
        int ox;
        int oy;
        if (!lensReady) {
            buildLensTables();
        }

        try {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            ox = lensX - 13;
            oy = lensY - 13;
            if (ox >= 0 && oy >= 0 && ox + 26 < 176 && oy + 26 < 208) {
                directGraphics.getPixels(lensBackground, 0, 26, ox, oy, 26, 26, 4444);
            } else {
                // near the screen edge a flat grey stands in for the background
                for (i = 0; i < lensBackground.length; i++) {
                    lensBackground[i] = 30583;
                }
            }

            cell = 0;

            for (i = 0; i < 13; i++) {
                for (int col = 0; col < 13; col++) {
                    short offset;
                    if ((offset = lensLookup[cell]) == -2) {
                        lensPixels[cell] = lensImagePixels[cell];
                    } else if (offset == -1) {
                        lensPixels[cell] = 0;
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
                            red = ((lensImagePixels[cell] & 3840) >> 8) + (((lensBackground[offset] & 3840) >> 8) - 7 >> 2);
                            green = ((lensImagePixels[cell] & 240) >> 4) + (((lensBackground[offset] & 240) >> 4) - 7 >> 2);
                            blue = (lensImagePixels[cell] & 15) + ((lensBackground[offset] & 15) - 7 >> 2);
                        } else {
                            red = ((lensImagePixels[cell] & 3840) >> 8) + (((lensBackground[offset] & 3840) >> 8) - 7 >> 1);
                            green = ((lensImagePixels[cell] & 240) >> 4) + (((lensBackground[offset] & 240) >> 4) - 7 >> 1);
                            blue = (lensImagePixels[cell] & 15) + ((lensBackground[offset] & 15) - 7 >> 1);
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

                        lensPixels[cell] = (short) (61440 + (red << 8) + (green << 4) + blue);
                    }

                    cell++;
                }
            }

            directGraphics.drawPixels(lensPixels, true, 0, 13, lensX - 6, lensY - 6, 13, 13, 0, 4444);
        } catch (Exception e) {
        }
    }


  public static final void drawMap() {
      if (gameState != 5 && gameState != 6) {
          if (overlayActive && !overlayTransparent) {
              return;
          }
          int mapX = 88 - (cameraX >> 8);
          int mapY = (208 - (fontHeight(8192) + 4) >> 1) - (cameraY >> 8) + (fontHeight(8192) + 4);
          // Center the map when it is smaller than the view, otherwise keep it inside the view
          if (176 > mapWidth) {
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

          if (176 >= bgWidth || 208 - (fontHeight(8192) + 4) >= bgHeight) {
              graphics.setColor(0);
              graphics.fillRect(0, fontHeight(8192) + 4, 176, 208 - (fontHeight(8192) + 4));
          }

          setClipRegion(0, fontHeight(8192) + 4, 176, 208 - (fontHeight(8192) + 4));
          if (nudgeShake > 0) {
              int shake = (nudgeShake & 7) >> 1;
              int shakeX;
              if (nudgeDirection == 0) {
                  shakeX = -shake;
              } else {
                  shakeX = 0;
                  if (nudgeDirection == 1) {
                      shakeX = shake;
                  }
              }
              mapX += shakeX;
              int shakeY;
              if (nudgeDirection == 2) {
                  shakeY = -shake;
              } else {
                  shakeY = 0;
                  if (nudgeDirection == 3) {
                      shakeY = shake;
                  }
              }
              mapY += shakeY;
          }

          for (int layer = 0; layer >= 0; layer--) {
              if (layer != curLayer) {
                  for (int j = tileData[layer]; j < tileData[layer] + tileData[1 + layer]; j++) {
                      if (tileData[2 + j * 5] >= 0 && (lampStates[j] & 1) == 1) {
                          int bgX = mapX + tileData[2 + j * 5 + 1] + (176 * tileOffsets[j * 2] >> 16);
                          int bgY = mapY + tileData[2 + j * 5 + 2] + (176 * tileOffsets[j * 2 + 1] >> 16);
                          if (bgX < 176 && bgY < 208 && bgX + imageWidth(tileData[2 + j * 5]) > 0 && bgY + imageHeight(tileData[2 + j * 5]) > 0) {
                              drawSprite(tileData[2 + j * 5], bgX, bgY, Graphics.TOP | Graphics.LEFT, tileData[2 + j * 5 + 3]);
                          }
                      }
                  }
              }
          }

          // Tiles of the current layer are drawn in depth order, with balls interleaved
          int j = tileData[curLayer];
          for (int depth = 0; depth <= 7; depth++) {
              for (; j < tileData[curLayer] + tileData[curLayer + 1] && depth == tileData[2 + j * 5 + 4] >> 1; j++) {
                  if (tileData[2 + j * 5] >= 0 && (lampStates[j] & 1) == 1) {
                      int bgX = mapX + tileData[2 + j * 5 + 1] + (176 * tileOffsets[j * 2] >> 16);
                      int bgY = mapY + tileData[2 + j * 5 + 2] + (176 * tileOffsets[j * 2 + 1] >> 16);
                      if (bgX < 176 && bgY < 208 && bgX + imageWidth(tileData[2 + j * 5]) > 0 && bgY + imageHeight(tileData[2 + j * 5]) > 0) {
                          drawSprite(tileData[2 + j * 5], bgX, bgY, Graphics.TOP | Graphics.LEFT, tileData[2 + j * 5 + 3]);
                      }
                  }
              }
              if (gameState != 3 && gameState != 1500) {
                  for (int ball = 0; ball < ballCount; ball++) {
                      if (balls[ball * 6 + 4] == depth) {
                          int frame = ballImage(ball);
                          if ((ballHold[ball] < 200 || (ballFlags[ball] & 1) == 0) && frame >= 0) {
                              drawLens(mapX + (balls[ball * 6] * 176 >> 16), mapY + (balls[ball * 6 + 1] * 176 >> 16));
                          }
                      }
                  }
              }
          }

          if (barDirty) {
              drawStatusBar(barBlinkOn);
          }
          return;
      }
      if (drawTitleTransition()) {
          graphics.setColor(16777215);
          drawTextPage(textFont, textX, textY, textScroll);
          drawSoftKeys(48, -1);
          drawScrollArrows(textScroll > 0, textScroll < textMaxScroll);
      }
  }

  public static final void setCameraPos(int x, int y)
  {
    targetCameraX = x * 176 >> 8;
    targetCameraY = y * 176 >> 8;
  }

  public static final void selectLayer(int layer)
  {
    if (curLayer == layer)
      return;
    setCameraPos(layerOrigins[layer * 2], layerOrigins[layer * 2 + 1]);
    curLayer = layer;
  }

  public static final void removeBall(int ball)
  {
    // ball must lie in 0 to ballCount - 1; the count drops even when it does not. Later balls
    // keep their order.
    for (int i = ball; i < ballCount - 1; i++) {
      balls[(i * 6)] = balls[(i + 1) * 6];
      balls[(1 + i * 6)] = balls[(1 + (i + 1) * 6)];
      balls[(2 + i * 6)] = balls[(2 + (i + 1) * 6)];
      balls[(3 + i * 6)] = balls[(3 + (i + 1) * 6)];
      balls[(4 + i * 6)] = balls[(4 + (i + 1) * 6)];
      ballHold[i] = ballHold[(i + 1)];
      ballFlags[i] = ballFlags[(i + 1)];
    }
    ballCount -= 1;
  }

  public static final boolean addBall(int x, int y, int vx, int vy, int layer)
  {
    // Room for 10 balls needs 60 ints in balls. The new slot's timer and flags are not set
    // here.
    if (ballCount >= 10) {
      return false;
    }
    balls[(ballCount * 6)] = x;
    balls[(1 + ballCount * 6)] = y;
    balls[(2 + ballCount * 6)] = vx;
    balls[(3 + ballCount * 6)] = vy;
    balls[(4 + ballCount * 6)] = layer;
    ballCount += 1;
    return true;
  }

  public static final void markBallOver()
  {
    ballOver = true;
  }

  public static final void closeOverlay()
  {
    overlayActive = false;
  }

  public static final void syncState(boolean fresh)
  {
    try {
      if (fresh)
      {
        loadState(true);
        saveSlot();
      }
      else
      {
        // Each slot takes 13 bytes after the 4-byte header
        byte[] data = new byte[13];
        System.arraycopy(saveData, 4 + currentPlayer * 13, data, 0, 13);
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
    cameraSnap = true;
  }

  public static final void saveSlot()
  {
    try {
      os = new ByteArrayOutputStream();
      dos = new DataOutputStream(os);
      saveState();
      byte[] data = os.toByteArray();
      os = null; dos = null;
      System.arraycopy(data, 0, saveData, 4 + currentPlayer * 13, data.length < 13 ? data.length : 13);
      return;
    }
    catch (Exception e) {
      return;
    }
  }

  public static final void saveGame() {
    try {
      // These are cast to byte; loadGame reads the ball counts back unsigned, so up to 255 keep.
      saveData[0] = ((byte)playerCount);
      saveData[1] = ((byte)currentPlayer);
      saveData[2] = ((byte)ballsLeft);
      saveData[3] = ((byte)extraBalls);

      os = new ByteArrayOutputStream();
      dos = new DataOutputStream(os);
      dos.writeInt(saveData.length);
      for (int i = 0; i < saveData.length; i++)
        dos.writeByte(saveData[i]);
      for (int i = 0; i < 8; i++) {
        dos.writeUTF(playerNames[i]);
        dos.writeInt(playerScores[i]);
      }
      writeRecord("flicontinue", os.toByteArray());
      os = null;
      dos = null;
      // dataShorts[321] is 0 after a save or load, 2 when no record exists, and unchanged when an
      // exception is caught.
      dataShorts[321] = 0;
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
        int length = dis.readInt();
        for (int i = 0; i < length; i++)
          saveData[i] = dis.readByte();
        playerCount = saveData[0];
        currentPlayer = saveData[1];
        ballsLeft = saveData[2] & 255;
        extraBalls = saveData[3] & 255;
        if (playerNames == null) {
          playerNames = new String[8];
        }
        for (int i = 0; i < 8; i++) {
          playerNames[i] = dis.readUTF();
          playerScores[i] = dis.readInt();
        }
        is = null;
        dis = null;
        dataShorts[321] = 0;
        return;
      }
      dataShorts[321] = 2;
      return;
    }
    catch (Exception e) {
      return;
    }
  }

  public static final void deleteSave() {
    deleteRecord("flicontinue");
    dataShorts[321] = 2;
  }

  public static final void checkSavedGame()
  {
    savedTime = artime;
    loadGame();
  }

  public static final void leaveMenu(int code)
  {
    if (code == 19)
    {
      menuClosed = true;
      finishGame();
    }
    if (code == 18)
    {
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
      // currentPlayer must be 0 to 7 here.
      score = playerScores[currentPlayer];
      menuClosed = true;
    }
    if (code == 23)
    {
      continued = false;
      playerCount = chosenPlayerCount;
      currentPlayer = 0;
      ballsLeft = 3;
      extraBalls = 0;
      for (int i = 0; i < 8; i++)
        playerScores[i] = 0;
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
    thread = new Thread(this);
  }


    /**
     * 指定タグを持つ辺の当たりフラグを立てる
     */
    public static final void enableEdges(int object, int tag) {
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
                int x0 = (coordTable[edgeData[edgeStart[obj] + edge * 5] << 1] << 4) + polygonOffsets[obj * 2];
                int y0 = (coordTable[(edgeData[edgeStart[obj] + edge * 5] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
                int x1 = (coordTable[edgeData[edgeStart[obj] + edge * 5 + 1] << 1] << 4) + polygonOffsets[obj * 2];
                int y1 = (coordTable[(edgeData[edgeStart[obj] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1];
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
                for (int row = minRow; row <= maxRow; row++) {
                    for (int col = minCol; col <= maxCol; col++) {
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
    public static final void nudge(int direction) {
        // Only balls with a negative hold are pushed below. The push is applied even while
        // tilted.
        int strength = 768 + (nextRandom() >> 22);
        int push = strength * 256 >> 8;
        for (int i = 0; i < ballCount; i++) {
            if (ballHold[i] < 0) {
                if (direction == 0) {
                    balls[i * 6 + 2] -= push;
                } else if (direction == 1) {
                    balls[i * 6 + 2] += push;
                } else if (direction == 2) {
                    balls[i * 6 + 3] += push;
                } else if (direction == 3) {
                    balls[i * 6 + 3] -= push;
                }
            }
        }
        nudgeDirection = direction;
        nudgeShake = 16;
        // -1 marks an idle counter. Each nudge adds 40, so a second nudge passes 60 and warns, and a
        // third passes 80 and tilts the table.
        if (nudgeCounter < 0) {
            nudgeCounter = 40;
        } else {
            nudgeCounter += 40;
        }
        // Once tilted, nudges still push but only cap the counter. No further messages or
        // resets happen.
        if (tilted) {
            if (nudgeCounter > 80) {
                nudgeCounter = 80;
            }
            return;
        }
        if (nudgeCounter > 80) {
            clearKeys();
            queueMessage(texts[107], 0);
            resetModes();
            nudgeCounter = -1;
            tilted = true;
            return;
        }
        if (nudgeCounter > 60) {
            queueMessage(texts[108], 0);
        }
    }


    /**
     * 線分と矩形の交差判定
     */
    public static final boolean segmentIntersectsRect(int x0, int y0, int x1, int y1, int left, int top, int right, int bottom) {
        if (x0 < left && x1 < left || x0 >= right && x1 >= right || y0 < top && y1 < top || y0 >= bottom && y1 >= bottom) {
            return false;
        }
        if (x0 >= left && x0 < right && y0 >= top && y0 < bottom || x1 >= left && x1 < right && y1 >= top && y1 < bottom) {
            return true;
        }
        int topX;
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
        if (y0 < y && y1 < y || y0 >= y && y1 >= y) {
            return -16000000;
        }
        return x0 + (y - y0) * (x1 - x0) / (y1 - y0);
    }


    /**
     * 線分が垂直線 x と交わる y 座標（交わらなければ -16000000）
     */
    public static final int yAtX(int x, int x0, int y0, int x1, int y1) {
        if (x0 < x && x1 < x || x0 >= x && x1 >= x) {
            return -16000000;
        }
        return y0 + (x - x0) * (y1 - y0) / (x1 - x0);
    }


    /**
     * 当たり判定
     */
    public static final void findCollisions(int ball, int x0, int y0, int x1, int y1) {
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
                        if (polygonOffsets[obj * 2] == 0 && polygonOffsets[obj * 2 + 1] == 0 && polygonEnabled[obj]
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
            if ((polygonOffsets[offset] != 0 || polygonOffsets[offset + 1] != 0) && polygonEnabled[obj]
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
            // moveBall return false without moving.
            if (polygonLayers[hits[h * 3 + 1]] == balls[ball * 6 + 4]) {
                if (!handleHit(ball, hits[h * 3 + 1], edgeData[edgeStart[hits[h * 3 + 1]] + hits[h * 3 + 2] * 5 + 4] >> 8)) {
                    hitResult = -2;
                    return;
                }
                if ((edgeData[edgeStart[hits[h * 3 + 1]] + hits[h * 3 + 2] * 5 + 4] & 0xc0) != 0) {
                    hitResult = hits[h * 3];
                    hitObject = hits[h * 3 + 1];
                    hitEdge = hits[h * 3 + 2];
                    return;
                }
            }
        }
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
        if (segmentsCross(x0, y0, x1, y1, ex0, ey0, ex1, ey1) && intersectLines(tmpPoint, x0, y0, x1, y1, ex0, ey0, ex1, ey1)) {
            int distance = (tmpPoint[0] - x0) * (tmpPoint[0] - x0) + (tmpPoint[1] - y0) * (tmpPoint[1] - y0) >> 8;
            boolean inserted = false;
            // 距離の昇順に挿入する
            for (int h = 0; h < hitCount; h++) {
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
    public static final boolean moveBall(int ball, int scale) {
        int length;
        int advanced;
        for (int remaining = 256; remaining > 0; remaining -= (advanced << 8) / length + 1) {
            int dx = scale * balls[ball * 6 + 2] * remaining >> 14;
            int dy = scale * balls[ball * 6 + 3] * remaining >> 14;
            int gravity = scale * (noGravityTimer > 0 ? 0 : 280) * remaining >> 14;
            if ((length = isqrt(dx * dx + dy * dy >> 8)) == 0) {
                balls[ball * 6 + 3] += gravity;
                return true;
            }
            findCollisions(ball, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + dx, balls[ball * 6 + 1] + dy);
            if (hitResult < 0) {
                if (hitResult == -1) {
                    balls[ball * 6] += dx;
                    balls[ball * 6 + 1] += dy;
                    balls[ball * 6 + 3] += gravity;
                    return true;
                }
                return false;
            }
            short normalX = edgeData[edgeStart[hitObject] + hitEdge * 5 + 2];
            short normalY = edgeData[edgeStart[hitObject] + hitEdge * 5 + 3];
            int dot;
            // A positive dot means the ball is already moving away from the edge, so it is not
            // bounced.
            if ((dot = normalX * balls[ball * 6 + 2] + normalY * balls[ball * 6 + 3] >> 6) > 0) {
                balls[ball * 6 + 3] += gravity;
                return true;
            }
            // 法線方向の速度を反射させる
            int bounceX = (dot >> 6) * (normalX >> 6) >> 10;
            int bounceY = (dot >> 6) * (normalY >> 6) >> 10;
            balls[ball * 6 + 2] -= 320 * bounceX >> 8;
            balls[ball * 6 + 3] -= 320 * bounceY >> 8;
            // The push along the normal is off while tilted.
            if (!tilted && (edgeData[edgeStart[hitObject] + hitEdge * 5 + 4] & 0x80) != 0) {
                int boost = (256 * (edgeData[edgeStart[hitObject] + hitEdge * 5 + 4] & 0x7e) >> 2) + (nextRandom() >> 23);
                balls[ball * 6 + 2] += boost * normalX >> 14;
                balls[ball * 6 + 3] += boost * normalY >> 14;
            }
            int stepX = (dx << 8) / length;
            int stepY = (dy << 8) / length;
            int x = balls[ball * 6];
            int y = balls[ball * 6 + 1];
            int ex0 = (coordTable[edgeData[edgeStart[hitObject] + hitEdge * 5] << 1] << 4) + polygonOffsets[hitObject * 2];
            int ey0 = (coordTable[(edgeData[edgeStart[hitObject] + hitEdge * 5] << 1) + 1] << 4) + polygonOffsets[hitObject * 2 + 1];
            int ex1 = (coordTable[edgeData[edgeStart[hitObject] + hitEdge * 5 + 1] << 1] << 4) + polygonOffsets[hitObject * 2];
            int ey1 = (coordTable[(edgeData[edgeStart[hitObject] + hitEdge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[hitObject * 2 + 1];
            advanced = 0;
            // This steps in 256-unit strides until the ball passes to the back of the edge. It
            // then backs off two strides, so the ball ends on the front side.
            if (normalX * stepX + normalY * stepY <= 0) {
                do {
                    x += stepX;
                    y += stepY;
                    advanced += 256;
                } while (cross(ex0, ey0, ex1, ey1, x, y) >= 0);
                x -= stepX << 1;
                y -= stepY << 1;
            }
            balls[ball * 6] = x;
            balls[ball * 6 + 1] = y;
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
        return cross(ex0, ey0, ex1, ey1, x0, y0) > 0 && cross(ex0, ey0, ex1, ey1, x1, y1) <= 0 && cross(x0, y0, x1, y1, ex1, ey1) >= 0
                && cross(x0, y0, x1, y1, ex0, ey0) <= 0;
    }


    /**
     * 外積（点が線分のどちら側にあるか）
     */
    public static final int cross(int ax, int ay, int bx, int by, int px, int py) {
        return (px - ax) * (py - by) - (px - bx) * (py - ay);
    }


    /**
     * アクターの設定
     */
    public static final void setBall(int index, int x, int y, int vx, int vy, int hold, boolean hidden) {
        setBall(index, x, y, vx, vy, hold, hidden, -1);
    }


    /**
     * アクターの設定
     */
    public static final void setBall(int index, int x, int y, int vx, int vy, int hold, boolean hidden, int releaseSound) {
        setBall(index, x, y, vx, vy, hold, hidden, releaseSound, false);
    }


    /**
     * アクターの設定
     */
    public static final void setBall(int index, int x, int y, int vx, int vy, int hold, boolean hidden, int releaseSound, boolean rawClock) {
        balls[index * 6] = x;
        balls[index * 6 + 1] = y;
        balls[index * 6 + 2] = vx;
        balls[index * 6 + 3] = vy;
        ballHold[index] = hold;
        ballReleaseSound[index] = releaseSound;
        ballFlags[index] = 0;
        if (hidden) {
            ballFlags[index] |= 1;
        }
        if (rawClock) {
            ballFlags[index] |= 2;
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
        nudgeDirection = 0;
        nudgeCounter = -1;
        nudgeShake = -1;
        tilted = false;
        loadImageGroup(10);
        loadImageGroup(11);

        loadGeometry(loadShorts(0, 2134, 4972, null));
        loadTableData();

        playerScores = new int[8];
        extraBallLevel = new int[1];
        saveData = new byte[108];
        ballHold = new int[10];
        ballFlags = new byte[10];
        ballReleaseSound = new int[10];
        // 32 hit triples and 10 balls of six ints each.
        hits = new int[96];
        balls = new int[60];
        tmpPoint = new int[2];
        lampQueue = new int[200];
        for (int i = 2; i < resourceIds.length; i++) {
            loadImageGroup(resourceIds[i]);
        }
        // Sized by polygonCount, so this must come after whatever sets it.
        polygonEnabled = new boolean[polygonCount];
        zoneStates = new byte[3];
        lampStates = new byte[180];
        zoneSides = new byte[3];
        buildZones();
        initTable();
        initTextQueue();
    }


    /**
     * 初期化
     */
    public static final void resetTable() {
        for (int i = 0; i < 36; i++) {
            polygonEnabled[i] = true;
        }
        for (int i = 0; i < 180; i++) {
            int solid = 0;
            // Level edgeData start at index 2, five shorts each. Their bit 0 is kept as the initial
            // solid flag.
            if ((tileData[2 + i * 5 + 4] & 1) == 1) {
                solid = 1;
            }
            lampStates[i] = (byte) solid;
        }
        for (int i = 0; i < 3; i++) {
            refreshZone(i);
        }
        for (int obj = 0; obj < polygonCount; obj++) {
            for (int edge = 0; edge < edgeStart[polygonCount + obj]; edge++) {
                edgeData[edgeStart[obj] + edge * 5 + 4] |= 1;
            }
        }
        for (int i = 0; i < 72; i++) {
            polygonOffsets[i] = 0;
        }
        for (int i = 0; i < 360; i++) {
            tileOffsets[i] = 0;
        }
        lampQueueCount = 0;
        // One ball remains, with a negative hold, so a nudge moves it.
        ballHold[0] = -1;
        ballCount = 1;
        for (int i = 0; i < 3; i++) {
            refreshZone(i);
        }
        tilted = false;
    }


    /**
     * ステージ開始
     */
    public static final void startGame() {
        loadResources();
        attractAngle = 69120;
        gameClock = 0;
        blendStartTime = -501;
        followedBallCount = 1;
        followedBall = 0;
        lastFollowX = 0;
        lastFollowY = 0;
        lastTap = 0;
        buildSinTable();
        resetTable();
        cameraHeld = false;
        resetTimer();
        ballOver = false;
        syncState(!continued);
        saveGame();
        // Replay ends the gameState after one tick.
        if (!continued) {
            gameState = 1500;
        } else {
            gameState = 1;
        }
        playTableMusic();
        gameFinished = false;
    }


    public static final void endGame() {
        unloadResources();
        sinTable = null;
    }


    public static final void finishGame() {
        gameFinished = true;
    }


	public static final void buildCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; ++i) {
			int entry = i;
			for (int k = 0; k < 8; ++k) {
				if ((entry & 1) != 0) {
					entry = (entry >>> 1) ^ 0xEDB88320;
				} else {
					entry >>>= 1;
				}
			}
			crcTable[i] = entry;
		}
	}


	public static final void updateCrc(byte[] bytes, int length) {
		if (crcTable == null) {
			buildCrcTable();
		}
		for (int i = 0; i < length; ++i) {
			crc = crcTable[(crc ^ bytes[i]) & 0xFF] ^ (crc >>> 8);
		}
	}


	public static final void putIntAt(int offset, int value) {
		chunkBuffer[offset] = (byte) (value >>> 24);
		chunkBuffer[offset + 1] = (byte) ((value >>> 16) & 0xFF);
		chunkBuffer[offset + 2] = (byte) ((value >>> 8) & 0xFF);
		chunkBuffer[offset + 3] = (byte) (value & 0xFF);
	}


	public static final void appendBytes(byte[] bytes, int length) {
		for (int i = 0; i < length; ++i) {
			pngBuffer[pngPosition++] = bytes[i];
		}
	}


	public static final void appendInt(int value) {
		pngBuffer[pngPosition++] = (byte) (value >>> 24);
		pngBuffer[pngPosition++] = (byte) (value >>> 16);
		pngBuffer[pngPosition++] = (byte) (value >>> 8);
		pngBuffer[pngPosition++] = (byte) value;
	}


	/**
	 * A chunk is length, type, data taken from chunkBuffer, then CRC. The CRC covers type and data but
	 * not the length. length must fit within the 4096 bytes of chunkBuffer.
	 */
	public static final void writePngChunk(byte[] type, int length) {
		crc = -1;
		appendInt(length);
		appendBytes(type, 4);
		appendBytes(chunkBuffer, length);
		updateCrc(type, 4);
		updateCrc(chunkBuffer, length);
		appendInt(~crc);
	}


	// Builds an indexed-colour PNG at the start of pngBuffer from the packed image at inputOffset;
	// returns the offset just past the image data.
	public static final int encodePng(int inputOffset) throws Exception {
		// The PNG is written from the start of pngBuffer while the packed input is read from the
		// same array. The input must therefore lie far enough towards the end that the output
		// never reaches bytes not yet read.
		pngPosition = 0;
		byte[] header;
		appendBytes(header = new byte[]{(byte) 137, 80, 78, 71,
				13, 10, 26, 10}, header.length);

		int width = readUnsignedShort(inputOffset);
		inputOffset += 2;

		int height = readUnsignedShort(inputOffset);
		inputOffset += 2;

		int paletteIndex = pngBuffer[inputOffset];
		if (paletteIndex < 0) {
			paletteIndex += 256;
		}
		inputOffset++;

		putIntAt(0, width);
		putIntAt(4, height);
		chunkBuffer[8] = 8;
		chunkBuffer[9] = 3;
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writePngChunk(chunkIhdr, 13);

		for (int i = 1; i < palettes[paletteIndex].length; ++i) {
			int value = palettes[paletteIndex][i];
			int r = (value >> 11) & 0x1F;
			chunkBuffer[i * 3] = (byte) ((r << 3) + (r >> 2));
			int g = (value >> 5) & 0x3F;
			chunkBuffer[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
			int b = value & 0x1F;
			chunkBuffer[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
		}
		writePngChunk(chunkPlte, palettes[paletteIndex].length * 3 + 3);
		// A one-byte tRNS gives alpha only to palette entry 0. chunkBuffer[0] still holds the top byte
		// of the width written for IHDR. That byte is 0 for any width below 2^24, so entry 0 is
		// fully transparent.
		writePngChunk(chunkTrns, 1);
		// This is the size of the packed header (2-byte width, 2-byte height, 1-byte palette
		// index). It is 5 when inputOffset started at packedOffset. mirrorImage and rotateImage use it
		// as the offset of the pixels.
		packedHeaderLength = inputOffset - packedOffset;
		chunkBuffer[0] = 120;
		chunkBuffer[1] = -38;
		writePngChunk(chunkIdat, 2);

		// Stored deflate blocks; each row starts with a zero filter byte
		int a = 1;
		int b = 0;
		int remainingPixels;
		remainingPixels = (width + 1) * height;
		int pixelIndex = 0;
		do {
			int blockSize = remainingPixels;
			if (blockSize > 0xFF7) {
				blockSize = 0xFF7;
			}
			remainingPixels -= blockSize;

			for (int j = 0; j < blockSize; ++j) {
				int value = 0;
				if ((pixelIndex++) % (width + 1) != 0) {
					value = pngBuffer[inputOffset];
					inputOffset++;
				}
				chunkBuffer[j + 5] = (byte) value;

				int unsigned = value;
				if (unsigned < 0) {
					unsigned += 256;
				}
				a += unsigned;
				b += a;
				a %= 65521;
				b %= 65521;
			}

			if (remainingPixels == 0) {
				chunkBuffer[0] = 1;
			} else {
				chunkBuffer[0] = 0;
			}
			chunkBuffer[1] = (byte) (blockSize & 0xFF);
			chunkBuffer[2] = (byte) ((blockSize >>> 8) & 0xFF);
			chunkBuffer[3] = (byte) ((0xFFFF - blockSize) & 0xFF);
			chunkBuffer[4] = (byte) ((0xFFFF - blockSize >>> 8) & 0xFF);
			writePngChunk(chunkIdat, blockSize + 5);
		} while (remainingPixels > 0);

		putIntAt(0, a + (b << 16));
		writePngChunk(chunkIdat, 4);
		writePngChunk(chunkIend, 0);
		pngLength = pngPosition;
		return inputOffset;
	}


	public static final int readUnsignedShort(int offset) {
		int hi = pngBuffer[offset];
		int lo = pngBuffer[offset + 1];
		if (hi < 0) {
			hi += 256;
		}
		if (lo < 0) {
			lo += 256;
		}
		return (hi << 8) + lo;
	}


	/**
	 * palettesLoaded acts as the loaded flag here. It is set only after every palette is read, so a
	 * failed read is retried on the next call. Counts are unsigned bytes from 0 to 255. Entry 0 of
	 * each palette is never read and stays 0.
	 */
	public static final void loadPalettes() {
		if (palettesLoaded) {
			return;
		}

		try {
			openResource("p", 0L);

			int groupCount = input.readByte();
			if (groupCount < 0) {
				groupCount += 256;
			}
			palettes = new short[groupCount][];

			for (int i = 0; i < groupCount; ++i) {
				int paletteSize = input.readByte();
				if (paletteSize < 0) {
					paletteSize += 256;
				}
				palettes[i] = new short[paletteSize];

				for (int j = 1; j < paletteSize; ++j) {
					palettes[i][j] = input.readShort();
				}
			}
			palettesLoaded = true;
		} catch (Exception exception) {
		}
	}


	public static final Image createImageFromBytes(byte[] bytes, int offset, int length) {
		return Image.createImage(bytes, offset, length);
	}


	public static final void keepPackedImage(int offset, int size) {
		packedOffset = offset;
		packedWidth = readUnsignedShort(offset);
		packedHeight = readUnsignedShort(offset + 2);
		for (int i = 0; i < size; ++i) {
			packedImage[i] = pngBuffer[i + offset];
		}
	}


	/**
	 * This writes a mirrored copy of the saved pixels into pngBuffer. packedWidth and packedHeight are
	 * the width and height read by keepPackedImage. Both flags together reverse the whole image (180
	 * degrees) with no per-row adjustment.
	 */
	public static final void mirrorImage(boolean flipX, boolean flipY) {
		int step = 1;
		int rowAdjust = 0;
		int writeOffset = packedOffset + packedHeaderLength;
		int readOffset = packedHeaderLength;

		if (flipX) {
			step = -1;
			writeOffset += packedWidth - 1;
			if (!flipY) {
				rowAdjust = packedWidth * 2;
			}
		}
		if (flipY) {
			writeOffset += packedWidth * (packedHeight - 1);
			if (!flipX) {
				rowAdjust = -packedWidth * 2;
			}
		}

		for (int y = 0; y < packedHeight; ++y) {
			for (int x = 0; x < packedWidth; ++x) {
				pngBuffer[writeOffset] = packedImage[readOffset];
				writeOffset += step;
				++readOffset;
			}
			writeOffset += rowAdjust;
		}
	}


	public static final void rotateImage(boolean flipX, boolean flipY) {
		pngBuffer[packedOffset] = packedImage[2];
		pngBuffer[packedOffset + 1] = packedImage[3];
		pngBuffer[packedOffset + 2] = packedImage[0];
		pngBuffer[packedOffset + 3] = packedImage[1];

		int step = packedHeight;
		int rowAdjust = -packedWidth * packedHeight + 1;
		int writeOffset = packedOffset + packedHeaderLength;
		int readOffset = packedHeaderLength;

		if (flipX && flipY) {
			step = -packedHeight;
			rowAdjust = packedHeight * packedWidth - 1;
			writeOffset += packedHeight * packedWidth - 1;
		} else if (flipX) {
			rowAdjust = -packedHeight * packedWidth - 1;
			writeOffset += packedHeight - 1;
		} else if (flipY) {
			rowAdjust = packedHeight * packedWidth + 1;
			step = -packedHeight;
			writeOffset += packedHeight * (packedWidth - 1);
		}

		for (int y = 0; y < packedHeight; ++y) {
			for (int x = 0; x < packedWidth; ++x) {
				pngBuffer[writeOffset] = packedImage[readOffset];
				writeOffset += step;
				++readOffset;
			}
			writeOffset += rowAdjust;
		}
	}


	/**
	 * The base header and pixels are restored from packedImage first, so each variant is built
	 * from the untransformed image rather than from the previous variant. Code 4 mirrors
	 * horizontally, 5 vertically and 2 both ways. Codes 1, 3, 6 and 7 are the four rotateImage
	 * cases. Any other code re-encodes the image unchanged.
	 */
	public static final void encodeVariant(int transform) throws Exception {
		for (int i = 0; i < packedHeaderLength; ++i) {
			pngBuffer[i + packedOffset] = packedImage[i];
		}

		switch (transform) {
			default:
				break;
			case 1:
				rotateImage(true, false);
				break;
			case 7:
				rotateImage(true, true);
				break;
			case 2:
				mirrorImage(true, true);
				break;
			case 4:
				mirrorImage(true, false);
				break;
			case 5:
				mirrorImage(false, true);
				break;
			case 6:
				rotateImage(false, false);
				break;
			case 3:
				rotateImage(false, true);
				break;
		}

		encodePng(packedOffset);
	}


	/**
	 * dataShorts[73 + id] is the slot of the base image, which is returned for transform 0. Otherwise
	 * imageTransforms is scanned from that slot. The image for a transform code sits one slot after the
	 * entry holding that code. The scan stops at the 15 terminator and then returns the
	 * terminator's slot.
	 */
	public static final int findImageIndex(int id, int transform) {
		int i = dataShorts[73 + id];
		if (transform != 0) {
			int value;
			do {
				value = imageTransforms[i];
				if (value == 15) {
					return i;
				}
				++i;
			} while (value != transform);
		}
		return i;
	}


	public static final int imageHeight(int id) {
		return images[findImageIndex(id, 0)].getHeight();
	}


	public static final int imageWidth(int id) {
		return images[findImageIndex(id, 0)].getWidth();
	}


	/**
	 * All images of resource "g" + id are loaded at once. dataShorts[47 + id] is their count and
	 * dataShorts[60 + id] the first index. The sprite counts as loaded when the first base image
	 * slot is filled. Exceptions are swallowed, leaving later slots null.
	 */
	public static final void loadImageGroup(int id) {
		int imageCount = dataShorts[47 + id];
		int imageIndex = dataShorts[60 + id];

		loadPalettes();

		if (images[findImageIndex(imageIndex, 0)] != null) {
			return;
		}

		try {
			openResource("g" + id, 0L);

			for (int i = 0; i < imageCount; ++i) {
				tick(2, imageIndex);
				loadImage(imageIndex);
				++imageIndex;
			}

			closeInput();
		} catch (Exception exception) {
		}
	}


	public static final void loadImage(int index) {
		try {
			int packedLength = dataInts[5 + index];
			// The packed image is placed at the end of pngBuffer, one byte short of it, so the PNG
			// written from index 0 does not overwrite it. For example, 1000 bytes are read to
			// offset 12985.
			int targetOffset = 13986 - packedLength - 1;
			readFully(targetOffset, packedLength, pngBuffer);
			// packedImage keeps an untouched copy for the transforms, because each PNG and variant
			// overwrites pngBuffer.
			keepPackedImage(targetOffset, packedLength);

			// Encode the base image, then read the transforms for its variants
			int end = encodePng(targetOffset);
			images[dataShorts[73 + index]] = createImageFromBytes(pngBuffer, 0, pngLength);
			int transformCount = pngBuffer[end++] & 0xF;

			if (transformCount > 0) {
				int[] transforms = new int[transformCount];
				for (int i = 0; i < transformCount; ++i) {
					transforms[i] = pngBuffer[end++];
				}

				for (int i = 0; i < transformCount; ++i) {
					encodeVariant(transforms[i]);
					images[dataShorts[73 + index] + i + 1] = createImageFromBytes(
							pngBuffer, 0, pngLength);
					imageTransforms[dataShorts[73 + index] + i] = transforms[i];
				}

				imageTransforms[dataShorts[73 + index] + transformCount] = 15;
			}
		} catch (Exception exception) {
		}
	}


	public static final void drawSprite(int id, int x, int y, int anchor, int transform) {
		int width = imageWidth(id);
		int height = imageHeight(id);
		int drawX = x - anchorOffsetX(anchor, width);
		int drawY = y - anchorOffsetY(anchor, height);
		int imageIndex = findImageIndex(id, transform);
		graphics.drawImage(images[imageIndex], drawX, drawY, 0);
	}


	public static final void updateMusicVolume(int volume) {
		if (currentPlayerSound != -1) {
			setPlayerVolume(volume, dataShorts[146 + currentPlayerSound]);
		}
	}


	public static final void setPlayerVolume(int volume, int playerIndex) {
		if (players != null && players[playerIndex] != null) {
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
		soundGroupLoaded = new boolean[2];
		players = new Player[19];
		currentPlayerSound = -1;
		sounds = new Sound[9];
		currentToneSound = -1;

		for (int i = 0; i < 2; ++i) {
			soundGroupLoaded[i] = false;
		}
		// soundReady serves as the initialised flag. loadSoundGroup, stopSoundGroupIfReady and
		// stopAllSounds test it before touching soundGroupLoaded.
		soundReady = true;
	}


	public static final void loadSoundGroup(int groupIndex) {
		if (!soundReady) {
			initSoundPlayers();
		}

		if (soundGroupLoaded[groupIndex]) {
			return;
		}

		// dataShorts[144 + g] is the first sound of the group and dataShorts[142 + g] the count.
		// The resource is opened at the first sound's data and read in order.
		short firstSound = dataShorts[144 + groupIndex];
		short soundCount = dataShorts[142 + groupIndex];
		openResource("s", dataInts[74 + firstSound]);

		for (int i = firstSound; i < firstSound + soundCount; ++i) {
			tick(3, i);

			byte soundType = soundTypes[i];
			int dataLength = dataInts[138 + i];
			short playerIndex = dataShorts[146 + i];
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
						players[playerIndex].prefetch();
						players[playerIndex].addPlayerListener(playerListener);
					}
				} catch (Exception exception) {
				}
			}
		}

		soundGroupLoaded[groupIndex] = true;
	}


	public static final void stopSoundGroupIfReady(int groupIndex) {
		if (!soundReady) {
			return;
		}
		stopSoundGroup(groupIndex);
	}


	public static final void playSoundEffect(int index, int priority, int loopCount) {
		if (options[0] == 0) {
			return;
		}

		// A new sound replaces the current one if its priority is at least the current one's, or
		// if the current sound's duration, dataInts[106 + index], has run out. For example, a
		// sound started at 1000 with duration 500 lets any priority play from 1500.
		if (priority >= soundPriority || currentTime >= soundStartTime
				+ soundDuration) {
			stopAllSounds();
			soundStartTime = currentTime;
			soundPriority = priority;
			soundDuration = dataInts[106 + index];
			byte soundType = soundTypes[index];
			short playerIndex = dataShorts[146 + index];
			if (soundType == 1 || soundType == 4 || soundType == 3) {
				if (currentPlayerSound != -1) {
					stopSound(currentPlayerSound);
				}
				try {
					setPlayerVolume(options[1], playerIndex);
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

				currentPlayerSound = index;
			}

			if (soundType == 2) {
				if (currentToneSound != -1) {
					stopSound(currentToneSound);
				}
				try {
					sounds[playerIndex].play(loopCount);
				} catch (Exception exception) {
				}
				currentToneSound = index;
			}
		}
	}


	public static final void stopSound(int index) {
		short playerIndex = dataShorts[146 + index];
		byte soundType = soundTypes[index];

		if ((soundType == 1 || soundType == 4 || soundType == 3) && index == currentPlayerSound) {
			soundStartTime = 0;
			soundPriority = 0;
			soundDuration = 0;
			currentPlayerSound = -1;
			try {
				players[playerIndex].stop();
			} catch (Exception exception) {
			}
		}

		if (soundType == 2 && index == currentToneSound) {
			soundStartTime = 0;
			soundPriority = 0;
			soundDuration = 0;
			currentToneSound = -1;
			try {
				sounds[playerIndex].stop();
			} catch (Exception exception) {
			}
		}
	}


	public static final void stopSoundGroup(int groupIndex) {
		if (!soundGroupLoaded[groupIndex]) {
			return;
		}

		short firstSound = dataShorts[144 + groupIndex];
		short soundCount = dataShorts[142 + groupIndex];
		for (int i = firstSound; i < firstSound + soundCount; ++i) {
			stopSound(i);
		}
	}


	public static final void stopAllSounds() {
		if (!soundReady) {
			return;
		}
		for (int i = 0; i < 2; ++i) {
			stopSoundGroup(i);
		}
	}


    // Draws the header bar growing in over 1500 ms; returns true once it has finished.
    public static final boolean drawTitleTransition() {
        if (transitionStart == -1) {
            transitionStart = gameClock;
        }
        int elapsed = gameClock - transitionStart;
        int barHeight = 208 * elapsed / 1500 - (fontHeight(8192) + 4);
        int fade = 256 * elapsed / 1500;
        if (fade > 256) {
            fade = 256;
        }
        if (barHeight > 208) {
            barHeight = 208;
        }
        int ruleLength;
        if (transitionStart == -1) {
            ruleLength = 0;
        }
        else {
            ruleLength = elapsed / 3;
        }
        if (ruleLength > 176) {
            ruleLength = 176;
        }
        if (gameState == 5) {
            queueMessage(texts[87], 0);
        }
        else if (gameState == 6) {
            queueMessage(texts[53], 0);
        }
        drawStatusBar(false);
        setClipRegion(0, fontHeight(8192) + 4 - 1, 176, 208 - (fontHeight(8192) + 4 - 1));
        graphics.setColor(4364333);
        graphics.fillRect(0, fontHeight(8192) + 4, 176, barHeight);
        int shade = (256 - fade) / 3 + 171;
        fillGradientV(0, fontHeight(8192) + 4 + 1, 176, 15, blendColor(0, 4364333, shade), 4364333, 15);
        graphics.setColor(8978295);
        graphics.fillRect(176 - ruleLength, fontHeight(8192) + 4 + 1, 176, 1);
        graphics.setColor(0);
        graphics.fillRect(176 - ruleLength, fontHeight(8192) + 4 + 2, 176, 1);
        return transitionStart + 1500 < gameClock;
    }


    public static final void endBall() {
        markBallOver();
    }


    public static final void drawHighlight(int group, int y, int lineHeight) {
        if (blinkOn) {
            int color = graphics.getColor();
            graphics.setColor(3197987);
            graphics.fillRect(2, y, 172, lineHeight * 2);
            graphics.setColor(color);
        }
    }


    /**
     * Mixes 0xRRGGBB colours per channel as (a*(256-t) + b*t) >> 8. At t = 0 it returns colorA and
     * at 256 it returns colorB. 0 and 0xFFFFFF at 128 give 0x7F7F7F. Each channel stays inside its
     * byte only for t in 0..256.
     */
    public static final int blendColor(int colorA, int colorB, int t) {
        int inverse = 256 - t;
        return ((colorA & 0xFF) * inverse + (colorB & 0xFF) * t >> 8) + ((((colorA & 0xFF00) >> 8) * inverse + ((colorB & 0xFF00) >> 8) * t >> 8) << 8) + ((((colorA & 0xFF0000) >> 16) * inverse + ((colorB & 0xFF0000) >> 16) * t >> 8) << 16);
    }


    public static final void fillGradientV(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        if (x >= 176 || x + width < 0 || y >= 208 || y + height < 0 || width < 0 || height < 0) {
            return;
        }
        int bandHeight = ((height << 8) / steps >> 8) + 1;
        int startRed = fromColor >> 16 & 0xFF;
        int startGreen = fromColor >> 8 & 0xFF;
        int startBlue = fromColor & 0xFF;
        int redStep = ((toColor >> 16 & 0xFF) - startRed << 8) / steps;
        int greenStep = ((toColor >> 8 & 0xFF) - startGreen << 8) / steps;
        int blueStep = ((toColor & 0xFF) - startBlue << 8) / steps;
        int red = startRed << 8;
        int green = startGreen << 8;
        int blue = startBlue << 8;
        // y + height << 8 groups as (y + height) << 8. Colours step in 8.8 fixed point, and steps
        // must not be zero.
        for (int yFixed = y << 8; yFixed < y + height << 8; yFixed += (height << 8) / steps) {
            if (yFixed >> 8 >= 208) {
                break;
            }
            graphics.setColor((red << 8 & 0xFF0000) | (green & 0xFF00) | (blue >> 8 & 0xFF));
            graphics.fillRect(x, yFixed >> 8, width, bandHeight);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }


    public static final void fillGradientH(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        if (x >= 176 || x + width < 0 || y >= 208 || y + height < 0 || width < 0 || height < 0) {
            return;
        }
        int bandWidth = ((width << 8) / steps >> 8) + 1;
        int startRed = fromColor >> 16 & 0xFF;
        int startGreen = fromColor >> 8 & 0xFF;
        int startBlue = fromColor & 0xFF;
        int redStep = ((toColor >> 16 & 0xFF) - startRed << 8) / steps;
        int greenStep = ((toColor >> 8 & 0xFF) - startGreen << 8) / steps;
        int blueStep = ((toColor & 0xFF) - startBlue << 8) / steps;
        int red = startRed << 8;
        int green = startGreen << 8;
        int blue = startBlue << 8;
        for (int xFixed = x << 8; xFixed < x + width << 8; xFixed += (width << 8) / steps) {
            graphics.setColor((red << 8 & 0xFF0000) + (green & 0xFF00) + (blue >> 8 & 0xFF));
            graphics.fillRect(xFixed >> 8, y, bandWidth, height);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }


    public static final void drawBackdrop() {
        int topBar = 0;
        int bottomBar = 0;
        int ruleLength = 0;
        int progress = 0;
        if (menuOpenTime > currentTime) {
            menuOpenTime = currentTime;
        }
        if (menuOpenTime == -1) {
            topBar = 0;
            bottomBar = 0;
            ruleLength = 0;
        } else {
            bottomBar = topBar = (currentTime - menuOpenTime) / 10;
            progress = ruleLength = (currentTime - menuOpenTime) / 4 - (fontHeight(0) + 4 - topBar);
            if (topBar > fontHeight(0) + 4) {
                topBar = fontHeight(0) + 4;
            }
            if (bottomBar > fontHeight(1024) + 4) {
                bottomBar = fontHeight(1024) + 4;
            }
            if (ruleLength > 176) {
                ruleLength = 176;
            }
            if (progress > 256) {
                progress = 256;
            }
        }
        graphics.setColor(4364333);
        graphics.fillRect(0, 0, 176, 208);
        // Tiles shrink as progress rises: 132 by 156 at 0, 44 by 52 at 256.
        int tileWidth = 44 + 176 * (256 - progress) / 512;
        int tileHeight = 52 + 208 * (256 - progress) / 512;
        int scroll = currentTime / 128 % (tileHeight * 2);
        for (int i = -4; i <= 2; ++i) {
            for (int j = -2; j <= 2; ++j) {
                if ((i + j) % 2 == 0) {
                    graphics.setColor(blendColor(4364333, 3444530, progress));
                }
                else {
                    graphics.setColor(blendColor(4364333, 5545810, progress));
                }
                graphics.fillRect(96 + j * tileWidth - 8, topBar + 96 + 8 + i * tileHeight + scroll, tileWidth, tileHeight + scroll);
            }
        }
        setClipRegion(0, topBar + 8 + 6, 176, 208 - (bottomBar + topBar + 8 + 20));
        for (int k = -4; k <= 2; ++k) {
            for (int l = -2; l <= 2; ++l) {
                if ((k + l) % 2 == 0) {
                    graphics.setColor(blendColor(4364333, 4501314, progress));
                }
                else {
                    graphics.setColor(blendColor(4364333, 6602594, progress));
                }
                graphics.fillRect(96 + l * tileWidth - 8, topBar + 96 + 8 + k * tileHeight + scroll, tileWidth, tileHeight + scroll);
            }
        }
        setClipRegion(0, 0, 176, 208);
        // menuTitle must be below 119. A null label skips bars and title.
        if (texts[menuTitle] != null) {
            fillGradientV(0, 0, 176, topBar, 2391842, 3665463, 32);
            fillGradientV(0, 208 - bottomBar, 176, bottomBar, 3665463, 2391842, 32);
            graphics.setColor(0);
            graphics.fillRect(176 - ruleLength, topBar, 176, 1);
            graphics.fillRect(0, 208 - bottomBar - 1, ruleLength, 1);
            graphics.setColor(8978295);
            graphics.fillRect(0, 208 - bottomBar, ruleLength, 1);
            graphics.fillRect(176 - ruleLength, topBar - 1, 176, 1);
            graphics.setColor(16777215);
            if (topBar >= fontHeight(0) + 4) {
                drawText(1024, texts[menuTitle], 88, 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }


    public static final void initIntro() {
        introStart = -1;
        introFlashTime = -1;
        phaseTwoStarted = false;
        phaseOneStarted = false;
        pendingEffect = -1;
        tickQueue(10);
        introOffsets = loadInts(1, 0, 48, null);
        buildSinTable();
    }


    public static final void flushPendingEffect() {
        if (pendingEffect >= 0) {
            stopAllSounds();
            playSoundEffect(pendingEffect, 128, 1);
            pendingEffect = -1;
        }
    }


    public static final void updateIntro() {
        int fromTop = 4364333;
        int fromBottom = 4364333;
        int toBottom = 5419837;
        int toTop = 5419837;
        int sprite51Y = 78;
        int sprite53X = 88;
        int sprite52Y = 82;
        int sprite52X = 88;
        if (introStart == -1) {
            introStart = currentTime;
            return;
        }
        int elapsed = currentTime - introStart;
        if (elapsed < 0 || elapsed >= 6024) {
            if (!phaseTwoStarted) {
                pendingEffect = 31;
                phaseTwoStarted = true;
            }
            int phaseTime = elapsed - 6024;
            int fade;
            if (phaseTime < 6000) {
                fromBottom = (fromTop = 0);
                fade = phaseTime / 4;
                if (fade > 256) {
                    fade = 256;
                }
            }
            else {
                fade = 256 - (phaseTime - 6000) / 4;
                if (fade < 0) {
                    fade = 0;
                }
            }
            // Starts after 768 ms. slideY slides up from 208 at a pixel per 8 ms and reaches 0 at
            // 2432 ms.
            if (phaseTime / 3 > 256) {
                int slideY = 208 - ((phaseTime - 768) >> 3);
                int slide47 = 208 - ((phaseTime - 768) >> 3);
                int slide48 = 208 - ((phaseTime - 768) >> 3);
                if (slide48 < 0) {
                    slide48 = 0;
                }
                if (slide47 < 0) {
                    slide47 = 0;
                }
                // Squared easing: slide47 = 104 gives 52, a quarter of 208.
                int offset47 = slide47 * slide47 / 208;
                int offset48 = slide48 * slide48 / 208;
                if (slideY < 0) {
                    slideY = 0;
                }
                if (slideY == 0 && introFlashTime != -1 && phaseTime < 6000) {
                    fade = phaseTime - 768 - introFlashTime >> 1;
                    if (fade > 256) {
                        fade = 256;
                    }
                    fromBottom = (fromTop = 16777215);
                }
                int topColor = blendColor(fromTop, toTop, fade);
                int bottomColor = blendColor(fromBottom, toBottom, fade);
                graphics.setColor(blendColor(topColor, bottomColor, 128));
                graphics.fillRect(0, 0, 176, 208);
                if (introFlashTime != -1) {
                    if (phaseTime - 768 - introFlashTime < 3072) {
                        int sinceFlash = phaseTime - 768 - introFlashTime;
                        if (sinceFlash > 3072) {
                            sinceFlash = 3072;
                        }
                        if (sinceFlash < 0) {
                            sinceFlash = 0;
                        }
                        int flashWeight = 256 - sinceFlash / 12;
                        int flashColor = blendColor(blendColor(topColor, bottomColor, 128), 16777215, flashWeight);
                        int sweep = (phaseTime - 768) / 5 % 352 - 176;
                        fillGradientH(sweep, 0, 176, 34, blendColor(topColor, bottomColor, 128), flashColor, 32);
                        fillGradientH(sweep * 2, 34, 176, 34, blendColor(topColor, bottomColor, 128), flashColor, 32);
                        fillGradientH(-sweep, 174, 176, 34, flashColor, blendColor(topColor, bottomColor, 128), 32);
                        fillGradientH(-(sweep * 2), 140, 176, 34, flashColor, blendColor(topColor, bottomColor, 128), 32);
                    }
                }
                if (phaseTime < 6000) {
                    int exitShift = 0;
                    if (phaseTime >= 4976) {
                        exitShift = (phaseTime - 4976) / 5;
                    }
                    if (introFlashTime != -1) {
                        drawSprite(50, 24 + introOffsets[10] - exitShift, slideY + 104 + introOffsets[11] - 18, Graphics.TOP | Graphics.LEFT, 0);
                        drawSprite(49, 24 + introOffsets[6] - exitShift, slideY + 104 + introOffsets[7] - 18, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    drawSprite(47, 24 + introOffsets[0] - offset47 + exitShift, 104 + introOffsets[1] - 18, Graphics.TOP | Graphics.LEFT, 0);
                    drawSprite(48, offset48 + 88 - 64 + introOffsets[8] + exitShift, 104 + introOffsets[9] - 18, Graphics.TOP | Graphics.LEFT, 0);
                    // Records when slideY first hits 0 and paints one white frame. Later fades
                    // count from that moment.
                    if (slideY == 0 && introFlashTime == -1) {
                        introFlashTime = phaseTime - 768;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                    }
                }
            }
            if (phaseTime > 7024) {
                instance.keyPressed(dataShorts[4] - 50);
                return;
            }
            return;
        }
        else {
            if (!phaseOneStarted) {
                pendingEffect = 30;
                phaseOneStarted = true;
            }
            int fade;
            if (elapsed < 5000) {
                fade = elapsed / 4;
                if (fade > 256) {
                    fade = 256;
                }
                if (fade < 0) {
                    fade = 0;
                }
            }
            else {
                fromBottom = (fromTop = 0);
                fade = 256 - (elapsed - 5000) / 4;
                if (fade > 256) {
                    fade = 256;
                }
                if (fade < 0) {
                    fade = 0;
                }
            }
            fillGradientV(0, 0, 176, 208, blendColor(fromTop, 0, fade), blendColor(fromBottom, 0, fade), 32);
            int rise = 0;
            if (elapsed < 500) {
                sprite52Y = 290;
                sprite51Y = 286;
            }
            else if (elapsed > 500 && elapsed < 2500) {
                rise = (2000 - (elapsed - 500)) * 208 / 2000;
                sprite52Y = 82 + rise;
                sprite51Y = 78 + rise;
            }
            else if (elapsed > 3500 && elapsed < 4075) {
                if (elapsed > 3550 && elapsed < 3800) {
                    sprite52X = 88 - (elapsed - 3550) * 176 / 250;
                }
                int swing = (elapsed < 3600) ? ((100 - (elapsed - 3500)) * 176 / 100) : ((elapsed >= 3600) ? ((12 + sinTable[(elapsed - 3600) / 2 % 360] * 12 >> 14) * (475 - (elapsed - 3600)) / 475) : 176);
                sprite53X = 88 + swing;
                if (elapsed > 3575 && elapsed < 4075) {
                    sprite51Y = 78 + (5 - sinTable[(elapsed - 3575) * 2 % 360] * 5 >> 14) * (500 - (elapsed - 3575)) / 500;
                }
            }
            else if (elapsed > 4200 && elapsed < 6000) {
                if (elapsed < 5200) {
                    sprite53X = 88 + (24 + sinTable[(elapsed - 3600) / 4 % 360] * 24 >> 14) * (elapsed - 4200) / 1000;
                }
                else {
                    // After 500 ms drop is 260, so the sprite is 325 pixels up, off screen. Sprite
                    // 53 moves 264 pixels left in the same time.
                    int drop = (elapsed - 5200) * 260 / 500;
                    sprite51Y = 78 - drop * drop / 208;
                    int shift53 = 24 - (elapsed - 5200) * 264 / 500;
                    sprite53X = 88 + shift53;
                }
            }
            if (elapsed >= 500 && elapsed < 6000) {
                drawSprite(51, 84, sprite51Y, Graphics.HCENTER | Graphics.VCENTER, 0);
                if (elapsed < 3800) {
                    drawSprite(52, sprite52X, sprite52Y + 59, Graphics.TOP | Graphics.HCENTER, 0);
                }
                if (elapsed > 3500) {
                    drawSprite(53, sprite53X, 82 + 57, Graphics.TOP | Graphics.HCENTER, 0);
                }
                return;
            }
            return;
        }
    }


    public static final void handleEvent(int code, int value) {
        processEvent();
    }


    public static final void drawLoading() {
        int dots = (currentTime >> 4) % 4;
        String suffix = "";
        if (dots == 0) {
            suffix = "";
        }
        else if (dots == 1) {
            suffix = ".";
        }
        else if (dots == 2) {
            suffix = "..";
        }
        else if (dots == 3) {
            suffix = "...";
        }
        graphics.setColor(4364333);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        drawText(1024, texts[43] + suffix, 0, 208 - fontHeight(1024), Graphics.TOP | Graphics.LEFT);
    }


    // Fills sinTable once with one sine value per degree, scaled by 16384.
    public static final void buildSinTable() {
        // The table is built once. Later calls, including those from initIntro, keep it.
        if (sinTable != null) {
            return;
        }
        int[] table = new int[360];
        long prev = 1073741824L;
        long cur = 1073578287L;
        table[0] = (int)(prev >> 14);
        table[1] = (int)(cur >> 14);
        int i = 2;
        while (i < 90) {
            long next = (cur * 2147156574L >> 30) - prev;
            table[i] = (int)(next >> 14);
            prev = cur;
            cur = next;
            ++i;
        }
        table[90] = 0;
        for (int k = 89; k > 0; --k) {
            table[k + 90] = -table[90 - k];
        }
        table[180] = -65536;
        for (int k = 179; k > 0; --k) {
            table[k + 180] = table[180 - k];
        }
        sinTable = new short[360];
        for (int angle = 0; angle < 360; ++angle) {
            sinTable[angle] = (short)(table[(angle + 270) % 360] >> 2);
        }
    }


    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }


    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }


    // Fixed-point square root: returns about sqrt(i << 8).
    public static final int isqrt(int i) {
        int result = 0;
        int shifts = 0;
        while (i >= 4194304) {
            i >>= 2;
            ++shifts;
        }
        for (int bit = 14; bit >= 0; --bit) {
            int trial = result | 1 << bit;
            if (trial * trial >> 8 < i) {
                result |= trial;
            }
        }
        return result << shifts;
    }


    public static final long crossDiff(long ax, long ay, long bx, long by) {
        return ax * by - ay * bx >> 8;
    }


    // Intersects the line through (x1, y1)-(x2, y2) with the line through (x3, y3)-(x4, y4);
    // the point goes to point[0] and point[1].
    public static final boolean intersectLines(int[] point, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if ((x1 == x2 && y1 == y2) || (x3 == x4 && y3 == y4)) {
            return false;
        }
        int cx = x1 + x2 + x3 + x4 >> 2;
        int cy = y1 + y2 + y3 + y4 >> 2;
        int dx1 = x1 - cx;
        int dx2 = x2 - cx;
        int dx3 = x3 - cx;
        int dx4 = x4 - cx;
        int dy1 = y1 - cy;
        int dy2 = y2 - cy;
        int dy3 = y3 - cy;
        int dy4 = y4 - cy;
        long cross1 = crossDiff(dx1, dy1, dx2, dy2);
        long cross2 = crossDiff(dx3, dy3, dx4, dy4);
        long denom = crossDiff(dx1 - dx2, dy1 - dy2, dx3 - dx4, dy3 - dy4);
        if (denom == 0L) {
            return false;
        }
        point[0] = (int)((crossDiff(cross1, dx1 - dx2, cross2, dx3 - dx4) << 8) / denom);
        point[1] = (int)((crossDiff(cross1, dy1 - dy2, cross2, dy3 - dy4) << 8) / denom);
        point[0] += cx;
        point[1] += cy;
        return true;
    }


    /**
     * Quadratic through v0 at t = 0, v1 at 256 and v2 at 512. With 0, 10, 40 and t = 512 it
     * returns 40.
     */
    public static final int interpolate(int v0, int v1, int v2, int t) {
        return v0 + (t * (v1 - v0) >> 8) + ((t * (t - 256) >> 9) * (v2 - v1 - v1 + v0) >> 8);
    }


    /**
     * Passes a two-point polygon on row y across the full width. color is ARGB. Exceptions are
     * swallowed, leaving the frame unchanged.
     */
    public static final void fillPolygonSpan(int y, int color) {
        try {
            DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] { 0, 176, 176, 0 }, 0, new int[] { y, y, y, y }, 0, 2, color);
        }
        catch (Exception ex) {}
    }


    public static final void initTextQueue() {
        queueTimers = new int[20];
        queueTypes = new int[20];
        queueCount = 0;
        barDirty = false;
        barBlinkOn = true;
        barBlinkTimer = 100;
        queuedTime = 0;
    }


    public static final int queueMessage(String text) {
        return queueMessage(text, 750, -1, 0);
    }


    public static final int queueMessage(String text, int kind) {
        return queueMessage(text, 750, kind, 0);
    }


    public static final int queueMessage(String text, int duration, int kind) {
        return queueMessage(text, duration, kind, 0);
    }


    public static final int queueMessage(String text, int duration, int kind, int keep) {
        return queueMessage(text, duration, kind, keep, 0);
    }


    /**
     * depth is 0 only on the outer call. Only that call clears the queue, and only when keep is 0.
     */
    public static final int queueMessage(String text, int duration, int kind, int keep, int depth) {
        int total = 0;
        if (depth == 0) {
            if (keep == 0) {
                clearQueue();
            }
            barBlinkTimer = 100;
        }
        int index = text.indexOf('\n');
        if (index >= 0) {
            queueMessage(text.substring(0, index), duration, kind, keep, 1);
            total = queueMessage(text.substring(index + 1), duration, kind, keep, 1);
        }
        else if (textWidth(8192, text) > 172) {
            int space = text.lastIndexOf(' ');
            while (space != -1 && textWidth(8192, text.substring(0, space)) > 172) {
                space = text.lastIndexOf(' ', space - 1);
            }
            if (space > 0) {
                queueMessage(text.substring(0, space), duration, kind, keep, 1);
                total = queueMessage(text.substring(space + 1), duration, kind, keep, 1);
            }
        }
        else if (queueCount < 20) {
            queuedTime += duration;
            total = queuedTime;
            if (queueCount == 0) {
                queueTimers[queueCount] = duration;
                queueTypes[queueCount] = kind;
                queueTexts[queueCount++] = text;
                queuedTime = 0;
                barDirty = true;
            }
            else {
                queueTimers[queueCount] = duration;
                queueTypes[queueCount] = kind;
                queueTexts[queueCount++] = text;
            }
        }
        return total;
    }


   public static final void tickQueue(int delta) {
      if(queueCount > 0 && (queueTimers[0] -= delta) < 0) {
         for(int index = 0; index < queueCount - 1; ++index) {
            queueTexts[index] = queueTexts[index + 1];
            queueTypes[index] = queueTypes[index + 1];
            queueTimers[index] = queueTimers[index + 1];
         }

         if(queueTypes[queueCount] != -1) {
            barBlinkOn = !barBlinkOn;
         }

         barDirty = true;
         --queueCount;
         return;
      }

      if(queueCount == 0) {
         if(gameState == 1) {
            if(ballsLeft > 1) {
               statusLine = replaceParam(texts[110], "" + ballsLeft, 1);
            } else {
               statusLine = texts[111];
            }

            queueMessage(playerNames[currentPlayer] + '\n' + statusLine + '\n'
                  + replaceParam(texts[88], "" + score, 1) + '\n' + texts[112]
                  + '\n' + replaceParam(texts[93], "" + (stageIndex + 1), 1), -1);
            barDirty = true;
         } else if(gameState == 1500) {
            queueMessage(texts[91] + '\n' + replaceParam(texts[93], "" + (stageIndex + 1), 1), -1);
         } else if(gameState == 4) {
            queueMessage(texts[114]);
            barDirty = true;
         }

         return;
      }

      if(queueTypes[0] != -1) {
         barDirty = true;
         if((barBlinkTimer -= delta) <= 0) {
            barBlinkOn = !barBlinkOn;
            barBlinkTimer = 100;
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
      barDirty = true;
   }


   public static final boolean isQueueEmpty() {
      if(queueCount > 0) {
         return false;
      }

      return true;
   }


   public static final void drawStatusBar(boolean highlighted) {
      int kind = -1;
      String text;
      if(tilted && gameState != 3 && gameState != 5 && gameState != 6 && gameState != 4 && gameState != 1500) {
         text = texts[107];
      } else if(queueCount > 0) {
         text = queueTexts[0];
         kind = queueTypes[0];
      } else if(gameState != 1 && gameState != 4) {
         text = "" + score;
      } else {
         text = "";
      }

      // The bar is 176 pixels wide and one font line plus 4 pixels high. Both drawText calls
      // centre on x = 88 with HCENTER | TOP.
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

      drawText(9216, text, 88, 2, Graphics.TOP | Graphics.HCENTER);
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

      drawText(8192, text, 88, 2, Graphics.TOP | Graphics.HCENTER);

      for(row = 0; row < (fontHeight(8192) + 4) / 2; ++row) {
         fillPolygonSpan(row * 2, 1023410176);
      }

      // The bar is drawn again only after something sets barDirty.
      barDirty = false;
   }


   public static final void addBallBonus(int amount) {
      ballBonus += amount;
   }


   public static final void addScore(int amount) {
      score += amount;
      if(queueCount < 1) {
         queueMessage("" + score);
      }
   }


   public static final void addJackpot(int amount) {
      jackpot += amount;
   }


   public static final int defaultHighScore(int table, int rank) {
      return 5000000 - 500000 * rank;
   }


   public static final String defaultHighScoreName(int table, int rank) {
      return "Ace";
   }


   public static final int defaultHighScoreTag(int table, int rank) {
      return -1;
   }


   public static final void loadTableData() {
      zoneConfig = loadBytes(0, 121, 13, null);
      layerOrigins = loadShorts(0, 134, 4, null);
      resourceIds = loadBytes(0, 0, 5, null);
      tileData = loadShorts(0, 330, 1804, null);
      zoneData = loadInts(0, 5, 116, null);
      lampPatterns = loadInts(0, 138, 192, null);
      forceProfile = loadBytes(0, 7106, 16, null);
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
               edgeData[edgeBase + edge * 5 + 4] |= 1;
               edgeData[edgeBase + edge * 5] = vertex;
               // Each edge's end vertex becomes the start of the next edge in the same run, so a
               // run of n edgeData reads only n+1 coordTable.
               edgeData[edgeBase + edge * 5 + 1] = vertex = data[pos++];
               int normalX = -((coordTable[(edgeData[edgeStart[obj] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1]
                     - ((coordTable[(edgeData[edgeStart[obj] + edge * 5] << 1) + 1] << 4) + polygonOffsets[obj * 2 + 1]));
               int normalY = (coordTable[edgeData[edgeStart[obj] + edge * 5 + 1] << 1] << 4) + polygonOffsets[obj * 2]
                     - ((coordTable[edgeData[edgeStart[obj] + edge * 5] << 1] << 4) + polygonOffsets[obj * 2]);
               int length;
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
        // Zones not listed in zoneConfig keep their previous side.
        for (int k = 2; k < 2 + zoneConfig[0]; k++) {
            zoneSides[zoneConfig[k]] = 0;
        }
        for (int k = 2 + zoneConfig[0]; k < 2 + zoneConfig[0] + zoneConfig[1]; k++) {
            zoneSides[zoneConfig[k]] = 1;
        }
        // Exactly three zones are built; zoneBounds is sized for them at 15 ints each.
        for (int zone = 0; zone < 3; zone++) {
            zoneData[2 + zone * 9] = (zoneData[2 + zone * 9] << 8) + 128;
            zoneData[2 + zone * 9 + 1] = (zoneData[2 + zone * 9 + 1] << 8) + 128;
            zoneData[2 + zone * 9 + 8] = zoneData[2 + zone * 9 + 8] * 230 >> 8;
        }
        zoneBounds = new int[45];
        for (int zone = 0; zone < 3; zone++) {
            int polyA = zoneData[2 + zone * 9 + 2];
            int polyB = zoneData[2 + zone * 9 + 3];
            int edgeA = 0;
            int edgeB = 0;
            int bestLenA = 0;
            for (int edge = 0; edge < edgeStart[polygonCount + polyA]; edge++) {
                if (edgeData[edgeStart[polyA] + edge * 5 + 4] >> 8 == zoneData[2 + zone * 9 + 6]) {
                    int dx = (coordTable[edgeData[edgeStart[polyA] + edge * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2]
                            - ((coordTable[edgeData[edgeStart[polyA] + edge * 5] << 1] << 4) + polygonOffsets[polyA * 2]);
                    int dy = (coordTable[(edgeData[edgeStart[polyA] + edge * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]
                            - ((coordTable[(edgeData[edgeStart[polyA] + edge * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
                    int len;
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
            int nx1 = -((coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]
                    - ((coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]));
            int ny1 = (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2]
                    - ((coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2]);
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
            int p1x = (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2] + (extent1 * ux1 >> 8);
            int p1y = (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1] + (extent1 * uy1 >> 8);
            int p2x = (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2] + (extent1 * ux1 >> 8);
            int p2y = (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1] + (extent1 * uy1 >> 8);
            int p3x = (coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2] + (extent2 * ux2 >> 8);
            int p3y = (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1] + (extent2 * uy2 >> 8);
            int p4x = (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2] + (extent2 * ux2 >> 8);
            int p4y = (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1] + (extent2 * uy2 >> 8);
            int base = zone * 15;
            intersectLines(tmpPoint, p3x, p3y, p4x, p4y, (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
            zoneBounds[base + 4] = tmpPoint[0];
            zoneBounds[base + 4 + 1] = tmpPoint[1];
            intersectLines(tmpPoint, p1x, p1y, p2x, p2y, (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
            zoneBounds[base + 6] = tmpPoint[0];
            zoneBounds[base + 6 + 1] = tmpPoint[1];
            intersectLines(tmpPoint, p1x, p1y, p2x, p2y, (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]);
            zoneBounds[base + 8] = tmpPoint[0];
            zoneBounds[base + 8 + 1] = tmpPoint[1];
            intersectLines(tmpPoint, p3x, p3y, p4x, p4y, (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]);
            zoneBounds[base + 10] = tmpPoint[0];
            zoneBounds[base + 10 + 1] = tmpPoint[1];
            int startX = zoneBounds[base + 4];
            zoneBounds[base + 12] = startX;
            zoneBounds[base + 2] = startX;
            zoneBounds[base] = startX;
            int startY = zoneBounds[base + 4 + 1];
            zoneBounds[base + 12 + 1] = startY;
            zoneBounds[base + 2 + 1] = startY;
            zoneBounds[base + 1] = startY;
            for (int corner = 3; corner < 7; corner++) {
                int offset = corner * 2;
                if (zoneBounds[base + offset] < zoneBounds[base]) {
                    zoneBounds[base] = zoneBounds[base + offset];
                }
                if (zoneBounds[base + offset] > zoneBounds[base + 2]) {
                    zoneBounds[base + 2] = zoneBounds[base + offset];
                }
                if (zoneBounds[base + offset + 1] < zoneBounds[base + 1]) {
                    zoneBounds[base + 1] = zoneBounds[base + offset + 1];
                }
                if (zoneBounds[base + offset + 1] > zoneBounds[base + 2 + 1]) {
                    zoneBounds[base + 2 + 1] = zoneBounds[base + offset + 1];
                }
            }
            int centerX = zoneData[2 + zone * 9];
            int centerY = zoneData[2 + zone * 9 + 1];
            int radius = 0;
            for (int corner = 2; corner < 6; corner++) {
                int dx = zoneBounds[base + corner * 2] - centerX;
                int dy = zoneBounds[base + corner * 2 + 1] - centerY;
                int dist;
                if ((dist = isqrt(dx * dx + dy * dy >> 8)) > radius) {
                    radius = dist;
                    zoneBounds[base + 14] = dist;
                }
            }
        }
    }


    public static final boolean isInsideZone(int x, int y, int zone) {
        int base = zone * 15;
        if (x >= zoneBounds[base] && x < zoneBounds[base + 2] && y >= zoneBounds[base + 1] && y < zoneBounds[base + 2 + 1]) {
            for (int corner = 3; corner < 7; corner++) {
                if (sideOf(zoneBounds[base + (corner - 1) * 2], zoneBounds[base + (corner - 1) * 2 + 1], zoneBounds[base + corner * 2], zoneBounds[base + corner * 2 + 1], x,
                        y) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    public static final int sideOf(int x1, int y1, int x2, int y2, int px, int py) {
        return (px - x1) * (y2 - y1) - (x2 - x1) * (py - y1);
    }


    public static final boolean activateZone(int zone) {
        if (zoneStates[zone] > 0) {
            return false;
        }
        if (tileOffsets[zoneData[2 + zone * 9 + 4] * 2] == 0 && tileOffsets[zoneData[2 + zone * 9 + 4] * 2 + 1] == 0) {
            boolean pushed = false;
            for (int ball = 0; ball < ballCount; ball++) {
                if (polygonLayers[zoneData[2 + zone * 9 + 2]] == balls[ball * 6 + 4] && isInsideZone(balls[ball * 6], balls[ball * 6 + 1], zone)) {
                    int dx = balls[ball * 6] - zoneData[2 + zone * 9];
                    int dy = balls[ball * 6 + 1] - zoneData[2 + zone * 9 + 1];
                    // A ball exactly on the centre gives dist 0, and the divisions below throw.
                    int dist = isqrt(dx * dx + dy * dy >> 8);
                    int dirX = (dx << 8) / dist;
                    int dirY = (dy << 8) / dist;
                    int sideX = -dirX;
                    int scaled;
                    int step = (scaled = dist * 2048 / zoneBounds[zone * 15 + 14]) >> 8;
                    int frac = scaled - (step << 8);
                    if (step < 0) {
                        step = 0;
                    } else if (step > 7) {
                        step = 7;
                    }
                    int xIndex;
                    int yIndex = (xIndex = step << 1) + 1;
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
                    int pushX = sideX * forceX - dirY * forceY >> 8;
                    int pushY = dirY * forceX + sideX * forceY >> 8;
                    if (zoneSides[zone] == 1) {
                        pushX = -pushX;
                    }
                    balls[ball * 6 + 2] = pushX * zoneData[2 + zone * 9 + 8] >> 3;
                    balls[ball * 6 + 3] = pushY * zoneData[2 + zone * 9 + 8] >> 3;
                    int base = zone * 15;
                    // If the step along the new velocity crosses the side through corners 8 and
                    // 10, the ball is placed on the crossing. When that crossing falls beyond an
                    // end side, side 6-8 (zone side 0) or side 10-12 (zone side 1) is used
                    // instead. A ball found inside sets pushed even when nothing is crossed.
                    if (intersectLines(tmpPoint, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2],
                            balls[ball * 6 + 1] + balls[ball * 6 + 3], zoneBounds[base + 8], zoneBounds[base + 8 + 1], zoneBounds[base + 10],
                            zoneBounds[base + 10 + 1])) {
                        int hitX = tmpPoint[0];
                        int hitY = tmpPoint[1];
                        if (sideOf(zoneBounds[base + 6], zoneBounds[base + 6 + 1], zoneBounds[base + 8], zoneBounds[base + 8 + 1], hitX, hitY) < 0
                                || sideOf(zoneBounds[base + 10], zoneBounds[base + 10 + 1], zoneBounds[base + 12], zoneBounds[base + 12 + 1], hitX, hitY) < 0) {
                            if (zoneSides[zone] == 0) {
                                intersectLines(tmpPoint, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2],
                                        balls[ball * 6 + 1] + balls[ball * 6 + 3], zoneBounds[base + 6], zoneBounds[base + 6 + 1], zoneBounds[base + 8],
                                        zoneBounds[base + 8 + 1]);
                            } else {
                                intersectLines(tmpPoint, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + balls[ball * 6 + 2],
                                        balls[ball * 6 + 1] + balls[ball * 6 + 3], zoneBounds[base + 10], zoneBounds[base + 10 + 1],
                                        zoneBounds[base + 12], zoneBounds[base + 12 + 1]);
                            }
                            hitX = tmpPoint[0];
                            hitY = tmpPoint[1];
                        }
                        balls[ball * 6] = hitX;
                        balls[ball * 6 + 1] = hitY;
                    }
                    pushed = true;
                }
            }
            // These four changes happen whether or not any ball was inside. State 1 then blocks
            // activation until refreshZone clears it.
            zoneStates[zone] = 1;
            setLampOff(zoneData[2 + zone * 9 + 4]);
            setLampOn(zoneData[2 + zone * 9 + 5]);
            polygonEnabled[zoneData[2 + zone * 9 + 2]] = false;
            polygonEnabled[zoneData[2 + zone * 9 + 3]] = true;
            return pushed;
        }
        return false;
    }


    public static final void refreshZone(int zone) {
        // State 2 means some ball is still inside. The zone stays blocked and keeps its
        // activated objects and polygons.
        zoneStates[zone] = 0;
        for (int ball = 0; ball < ballCount; ball++) {
            if (isInsideZone(balls[ball * 6], balls[ball * 6 + 1], zone)) {
                zoneStates[zone] = 2;
            }
        }
        if (zoneStates[zone] == 0) {
            setLampOn(zoneData[2 + zone * 9 + 4]);
            setLampOff(zoneData[2 + zone * 9 + 5]);
            polygonEnabled[zoneData[2 + zone * 9 + 2]] = true;
            polygonEnabled[zoneData[2 + zone * 9 + 3]] = false;
        }
    }


    /**
     * Only the first queue entry for the object is removed, and the rest keep their order.
     * animateLamp clears the object before adding, so it never queues two.
     */
    public static final void setLampOn(int object) {
        if ((lampStates[object] & 2) == 2) {
            for (int slot = 0; slot < lampQueueCount; slot++) {
                if (lampQueue[slot << 1] >> 20 == object) {
                    for (int next = slot + 1; next < lampQueueCount; next++) {
                        lampQueue[next - 1 << 1] = lampQueue[next << 1];
                        lampQueue[(next - 1 << 1) + 1] = lampQueue[(next << 1) + 1];
                    }
                    lampQueueCount--;
                    break;
                }
            }
        }
        lampStates[object] = 1;
    }


    public static final void setLampOff(int object) {
        if ((lampStates[object] & 2) == 2) {
            for (int slot = 0; slot < lampQueueCount; slot++) {
                if (lampQueue[slot << 1] >> 20 == object) {
                    for (int next = slot + 1; next < lampQueueCount; next++) {
                        lampQueue[next - 1 << 1] = lampQueue[next << 1];
                        lampQueue[(next - 1 << 1) + 1] = lampQueue[(next << 1) + 1];
                    }
                    lampQueueCount--;
                    break;
                }
            }
        }
        lampStates[object] = 0;
    }


    public static final void animateLamp(int object, int animation, int duration, boolean endOn) {
        if (duration < 0) {
            return;
        }
        setLampOff(object);
        if (lampQueueCount < 100) {
            if (duration == 0) {
                duration = (lampPatterns[animation << 1] & 0x3f) * (lampPatterns[animation << 1] >> 6);
            }
            lampQueue[lampQueueCount << 1] = object << 20;
            lampQueue[(lampQueueCount << 1) + 1] = (endOn ? Integer.MIN_VALUE : 0) | animation << 22 | duration;
            lampQueueCount++;
            lampStates[object] = 2;
        }
    }


    public static final void animateLamp(int object, int animation, int duration) {
        animateLamp(object, animation, duration, false);
    }


    public static final void addTileOffset(int object, int dx, int dy) {
        tileOffsets[object * 2] += dx;
        tileOffsets[object * 2 + 1] += dy;
    }


    public static final void addPolygonOffset(int polygon, int dx, int dy) {
        polygonOffsets[polygon * 2] += dx;
        polygonOffsets[polygon * 2 + 1] += dy;
    }


    public static final void resetTileOffset(int object) {
        addTileOffset(object, -tileOffsets[object * 2], -tileOffsets[object * 2 + 1]);
    }


    public static final void resetPolygonOffset(int polygon) {
        addPolygonOffset(polygon, -polygonOffsets[polygon * 2], -polygonOffsets[polygon * 2 + 1]);
    }


    public static final void disableEdges(int polygon, int layer) {
        for (int edge = 0; edge < edgeStart[polygonCount + polygon]; edge++) {
            if (edgeData[edgeStart[polygon] + edge * 5 + 4] >> 8 == layer) {
                edgeData[edgeStart[polygon] + edge * 5 + 4] &= 0xfffe;
            }
        }
    }


    /**
     * The table is ten rows held column-wise: highScoreValues 0-9 score, 10-19 rank, 20-29 level, 30-39
     * seconds since 1970, 40-49 id; highScoreNames 0-9 name, 10-19 description. Returns the row taken,
     * or -1 when the score does not place or a row with the same id already ranks higher.
     */
    public static final int insertScore(int cat, String name, int score, int level, int id, String desc) {
        if (highScoreCategory != cat || highScoreValues == null) loadScores(cat);

        int pos = -1;
        for (int i = 0; i < 10; i++) {
            if (score > highScoreValues[i]) {
                if (id == 0) {
                    for (int j = 8; j >= i; j--) {
                        for (int k = 0; k < 5; k++) highScoreValues[j + 1 + 10 * k] = highScoreValues[j + 10 * k];
                        for (int k = 0; k < 2; k++) highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
                    }
                } else {
                    // an entry with the same id is moved up instead of being listed twice
                    int idx = -1;
                    for (int j = 0; j < 10; j++) if (highScoreValues[j + 40] == id) idx = j;
                    if (idx == -1) {
                        for (int j = 8; j >= i; j--) {
                            for (int k = 0; k < 5; k++) highScoreValues[j + 1 + 10 * k] = highScoreValues[j + 10 * k];
                            for (int k = 0; k < 2; k++) highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
                        }
                    } else if (idx >= i) {
                        if (idx > i) {
                            for (int j = idx - 1; j >= i; j--) {
                                for (int k = 0; k < 5; k++) highScoreValues[j + 1 + 10 * k] = highScoreValues[j + 10 * k];
                                for (int k = 0; k < 2; k++) highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
                            }
                        }
                    } else {
                        break;
                    }
                }
                if (name == null) {
                    int now;
                    // A missing name is replaced by the current local date and time, formatted
                    // with texts[25].
                    computeDate(now = (int) (System.currentTimeMillis() / 1000L));
                    if (timeZoneOffset == -1) {
                        timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, day, 1, secondsOfDay * 1000) / 1000;
                    }
                    computeDate(now + timeZoneOffset);
                    name = formatDate(texts[25]);
                }
                highScoreValues[i] = score;
                highScoreValues[i + 10] = i;
                highScoreValues[i + 20] = level;
                highScoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                highScoreValues[i + 40] = id;
                highScoreNames[i] = name;
                highScoreNames[i + 10] = desc == null ? "" : desc;
                pos = i;
                break;
            }
        }

        if (pos < 0) return -1;

        int prevScore = -1;
        int prevRank = 1;
        for (int i = 0; i < 10; i++) {
            if (highScoreValues[i] == prevScore && highScoreValues[i + 40] != 0) {
                highScoreValues[i + 10] = prevRank;
            } else {
                highScoreValues[i + 10] = i + 1;
                prevScore = highScoreValues[i];
                prevRank = i + 1;
            }
        }

        saveScores();
        return pos;
    }


    public static final boolean loadScores(int cat) {
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }
        highScoreCategory = cat;

        byte[] bytes = readRecord("420" + highScoreCategory);
        if (bytes != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                for (int i = 0; i < highScoreValues.length; i++) {
                    highScoreValues[i] = in.readInt();
                }
                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = in.readUTF();
                }
            } catch (Exception e) {
            }
            return true;
        }

        initScores(cat);
        return false;
    }


    public static final boolean saveScores() {
        if (highScoreCategory < 0) return false;

        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (int i = 0; i < highScoreValues.length; i++) {
                out.writeInt(highScoreValues[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                out.writeUTF(highScoreNames[i]);
            }
        } catch (Exception e) {
            return false;
        }

        return writeRecord("420" + highScoreCategory, baos.toByteArray());
    }


    public static final void resetAllScores() {
        int saved = highScoreCategory;
        for (int i = 0; i < 1; i++) initScores(i);
        highScoreCategory = saved;
    }


    public static final void initScores(int cat) {
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }
        highScoreCategory = cat;
        for (int i = 0; i < 10; i++) {
            highScoreValues[i + 10] = i + 1;
            highScoreValues[i] = defaultHighScore(cat, i);
            highScoreValues[i + 20] = defaultHighScoreTag(cat, i);
            highScoreNames[i] = defaultHighScoreName(cat, i);
            highScoreValues[i + 40] = 0;
            highScoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveScores();
    }


    public static final String scoresToString(int cat) {
        if (highScoreCategory != cat) loadScores(cat);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014');
            sb.append(highScoreValues[i + 10]);
            sb.append(' ');
            sb.append(highScoreNames[i]);
            sb.append('\u0015');
            sb.append(highScoreValues[i]);
        }
        return sb.toString();
    }


    public static final void wrapText(int font, String text, int w, int h, boolean store) {
        if (store) {
            pendingMessageFont = font;
            pendingMessage = text;
            pendingMessageWidth = w;
            pendingMessageHeight = h;
        }

        int blockStart = -1;
        int lastSpace = -1;
        int currentStyle = Graphics.TOP | Graphics.HCENTER;

        for (int i = 0; i < 100; i++) {
            lineTexts[i] = lineValues[i] = null;
        }
        System.gc();

        wrapWidth = w;
        pageLines = h / fontHeight(font);
        if (pageLines < 1) pageLines = 1;
        pageLineCount = 0;
        widestLine = 0;

        String numberText = null;
        int numberEnd = -1;

        boolean hasVisibleChar = false;

        for (int i = 0; i < 100; i++) {
            lineHighlights[i] = -1;
        }

        int highlightGroup = 0;
        int paragraphLines = 0;
        int highlightStart = -1;
        int lastShown = (int) System.currentTimeMillis();

        pageReady = false;
        for (int i = 0; i < text.length(); i++) {
            if (!gameStarted && (int) (System.currentTimeMillis() - lastShown) > 250) {
                showLoadingScreen();
                lastShown = (int) System.currentTimeMillis();
            }

            boolean newline = false;
            boolean splitchar = false;
            int newBlockStart = i;
            int newStyle = -1;
            char ch = text.charAt(i);

            if (ch == '\n') {
                newline = true;
                if (highlightStart != -1 && paragraphLines != 0) {
                    for (paragraphLines--; paragraphLines > 0; paragraphLines--) {
                        lineHighlights[highlightStart + (paragraphLines - 1)] = highlightGroup;
                    }
                }
                paragraphLines = 0;
                highlightStart = -1;
            } else if (ch == '\u0014') {
                newline = true;
                newStyle = Graphics.TOP | Graphics.LEFT;
            } else if (ch == '\u0016') {
                newline = true;
                newStyle = Graphics.TOP | Graphics.HCENTER;
            } else if (ch == '\u0015') {
                if (currentStyle == (Graphics.TOP | Graphics.LEFT) && numberEnd < 0) {
                    numberText = text.substring(blockStart + 1, i);
                    numberEnd = i;
                    newline = false;
                    ch = ' ';
                } else {
                    newline = true;
                    newStyle = Graphics.TOP | Graphics.RIGHT;
                }
            } else {
                hasVisibleChar = true;
            }

            if (!hasVisibleChar && newStyle != -1) {
                currentStyle = newStyle;
                newline = false;
                newStyle = -1;
                blockStart++;
            } else if (!newline && textWidth(font, text.substring(blockStart + 1, i + 1)) >= wrapWidth) {
                newline = true;
                if (numberEnd >= 0) {
                    newBlockStart = numberEnd;
                    numberEnd = -1;
                    newStyle = Graphics.TOP | Graphics.RIGHT;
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
                    lineTexts[pageLineCount] = numberText;
                    lineValues[pageLineCount] = text.substring(numberEnd + 1, newBlockStart);
                    lineStyles[pageLineCount] = -65535;
                    numberEnd = -1;
                } else {
                    lineTexts[pageLineCount] = text.substring(blockStart + 1, newBlockStart);
                    lineStyles[pageLineCount] = currentStyle;
                }
                blockStart = newBlockStart;
                i = newBlockStart;
                if (splitchar) {
                    blockStart--;
                }

                int splitIdx;
                // A line containing char 24 has that char removed and does not advance pageLineCount,
                // so the next line reuses its slot. It also marks where a highlighted group
                // starts; on the next \n, lineHighlights is set for the lines after it.
                if ((splitIdx = lineTexts[pageLineCount].indexOf('\u0018')) != -1) {
                    highlightGroup++;
                    lineTexts[pageLineCount] = lineTexts[pageLineCount].substring(0, splitIdx) + lineTexts[pageLineCount].substring(splitIdx + 1);
                    highlightStart = pageLineCount;
                    pageLineCount--;
                }
                paragraphLines++;
                pageLineCount++;
                lastSpace = -1;
                hasVisibleChar = false;

                if (newStyle != -1) {
                    currentStyle = newStyle;
                }

                int lineWidth;
                // widestLine keeps the widest line of this text; drawTextBox uses it for
                // horizontal alignment.
                if ((lineWidth = textWidth(font, lineTexts[pageLineCount - 1])) > widestLine) {
                    widestLine = lineWidth;
                }
            }
        }

        pageCount = 0;
        while (pageCount * pageLines < pageLineCount) {
            pageCount++;
        }
        textMaxScroll = pageLineCount - pageLines;
        pageReady = true;
        System.gc();
    }


    public static final void drawTextPage(int font, int x, int y, int line) {
        int row = 0;

        if (!pageReady) return;

        for (row = line; row < line + pageLines && row < pageLineCount; row++) {
            if (row < 0 || row >= 100) continue;

            int flags = lineStyles[row];
            int lineX = x;
            boolean twoColumn = false;

            // A two-column row draws its label at TOP | LEFT and its value at TOP | RIGHT, placed one
            // full width further right.
            if (flags == -65535) {
                flags = Graphics.TOP | Graphics.LEFT;
                twoColumn = true;
            }

            // Styles are the anchors TOP|HCENTER, TOP|LEFT and TOP|RIGHT. The HCENTER bit moves x
            // to mid-width and the RIGHT bit moves it to the right edge.
            if ((flags & Graphics.HCENTER) != 0) {
                lineX = x + (wrapWidth >> 1);
            }

            if ((flags & Graphics.RIGHT) != 0) {
                lineX = x + wrapWidth;
            }

            int h = fontHeight(font);

            if (lineHighlights[row] != -1) {
                drawHighlight(lineHighlights[row], y, h);
            }

            drawText(font, lineTexts[row], lineX, y, flags);

            if (twoColumn) {
                drawText(font, lineValues[row], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
            }

            y += fontHeight(font);
        }
    }


    /**
     * Lays out text inside the padding. Afterward boxX/boxY/boxWidth/boxHeight describe the
     * outer box, and textX/textY give the text origin.
     */
    public static final void drawTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean store) {
        wrapText(font, text, width - (padX << 1), height - (padY << 1), store);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;

        int textHeight;
        if ((textHeight = pageLineCount * fontHeight(font)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            if (pageCount == 1) {
                int spareHeight = (height - (padY << 1)) - textHeight;

                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }

            int spareWidth = (width - (padX << 1)) - widestLine;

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
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;

        textFont = font;
        textScroll = 0;
    }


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
        day = seconds / 86400 + 718812 + 730 - 28 - 31;
        secondsOfDay = seconds % 86400;
        year = (day * 4 + 3) / 1461;
        day -= (year * 1461) / 4;
        month = (day * 5 + 2) / 153;
        day += 1 - (153 * month + 2) / 5;
        int yearCarry = month / 10;
        month +=  3 - 12 * yearCarry;
        year +=  yearCarry;
    }


    public static final void appendDateField(int place, int value, int width) {
        String s = "" + value;
        while (s.length() < width) s = "0" + s;
        dateBuffer = replaceParam(dateBuffer, s, place);
    }


    /**
     * Placeholders 1-6 in pattern receive year, month, day, hour, minute and second.
     */
    public static final String formatDate(String pattern) {
        dateBuffer = pattern;
        appendDateField(1, year, 4);
        appendDateField(2, month, 2);
        appendDateField(3, day, 2);
        appendDateField(4, secondsOfDay / 3600, 2);
        appendDateField(5, secondsOfDay / 60 % 60, 2);
        appendDateField(6, secondsOfDay % 60, 2);
        return dateBuffer;
    }


    public static final int abs(int i) {
        return i >= 0 ? i : -i;
    }


    public static final int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }


    public static final void resetTargets() {
        for (int i = 0; i < 4; i++) {
            polygonEnabled[19 + i] = true;
            setLampOff(67 + i);
            setLampOff(82 + i);
            setLampOn(17 + i);
        }

        setLampOff(106);
        setLampOff(107);
        setLampOff(108);
        setLampOff(65);
        setLampOff(66);
    }


    public static final void hitBumper(int lamp) {
        if (!tilted) {
            if (lampStates[lamp] == 0) {
                animateLamp(lamp, 16, 115, false);
            } else if (lampStates[lamp] == 1) {
                animateLamp(lamp, 17, 115, true);
            }
            addPoints(100);
            addBallBonus(100);

            if (!tilted)
                playSoundEffect(23, 150, 1);
        }
    }


    public static final void setLampsOff(int base, int count) {
        for (int i = 0; i < count; i++) {
            setLampOff(base + i);
        }
    }


    public static final void animateLamps(int start, int count, int first, int last, int step, int duration, boolean endOn) {
        int cols = 1 + abs(last - first);
        for (int slot = start; slot < start + count; slot++) {
            int col = (step != 0) ? (first + step * ((slot - start) % cols)) : first;
            if (duration == 4194303) {
                animateLamp(slot, col, 4194303);
            } else {
                animateLamp(slot, col, duration, endOn);
            }
        }
    }


    public static final boolean allOne(int start, int count) {
        int ones = 0;
        for (int i = start; i < start + count; i++) {
            if (lampStates[i] == 1) {
                ones++;
            }
        }
        return ones == count;
    }


    public static final boolean allNonZero(int start, int count) {
        int nonZero = 0;
        for (int i = start; i < start + count; i++) {
            if (lampStates[i] != 0) {
                nonZero++;
            }
        }
        return nonZero == count;
    }


    /**
     * Counts bytes equal to 1 in start..start+count-1. count <= 0 returns 0.
     */
    public static final int countOnes(int start, int count) {
        int ones = 0;
        for (int i = start; i < start + count; i++) {
            if (lampStates[i] == 1) {
                ones++;
            }
        }
        return ones;
    }


    public static final int countNonZero(int start, int count) {
        int nonZero = 0;
        for (int i = start; i < start + count; i++) {
            if (lampStates[i] >= 1) {
                nonZero++;
            }
        }
        return nonZero;
    }


    public static final void lightNextLamp(int start, int count, int animation) {
        if (!tilted) {
            playSoundEffect(26, 128, 1);
            for (int idx = start; idx < start + count; idx++) {
                if (lampStates[idx] == 0) {
                    if (animation == -1) {
                        setLampOn(idx);
                    } else {
                        animateLamp(idx, animation, 1000, true);
                    }
                    break;
                }
            }
        }
    }


    public static final void addPoints(int amount) {
        if (!tilted) {
            if (builderLevel > 0) {
                addScore(amount);
                // Amounts of 500000 or more are not multiplied by builderLevel, so the end bonus paid
                // through collectJackpot adds no further bonus.
                if (amount < 500000) {
                    addJackpot(amount * builderLevel);
                }
            } else {
                addScore(amount);
            }
            // A message is shown each time score passes the next multiple of 2000000, and
            // extraBallLevel[0] counts the multiples reached. extraBalls must be below 1, and it
            // is raised here.
            if (score >= 2000000 * extraBallLevel[0] && extraBalls < 1) {
                extraBalls++;
                int milestone = 2000000 * ++extraBallLevel[0];
                queueMessage(replaceParam(texts[86], milestone + "", 1), 0);
            }
        }
    }


    public static final void dropTarget(int target) {
        if (!tilted) {
            addPoints(1000);
            polygonEnabled[19 + target] = false;
            setLampOff(17 + target);
            setLampOn(67 + target);
            setLampOn(82 + target);
            if (allNonZero(67, 4)) {
                animateLamps(67, 4, 20, 23, 1, 900, true);
                animateLamps(82, 4, 20, 23, 1, 900, true);
                queueMessage(texts[65]);
                addPoints(1000);
            } else {
                int standing = countOnes(17, 4);
                queueMessage(replaceParam(texts[64], standing + "", 1));
            }
        }
    }


    public static final void checkJackpotLamps() {
        if (!tilted) {
            if (!allOne(31, 3) || !allOne(34, 3) || !allOne(43, 6)) {
                int missing = countOnes(31, 3) + countOnes(34, 3) + countOnes(43, 6);
                missing = 12 - missing;
                queueMessage(replaceParam(texts[82], missing + "", 1), 0);
            } else {
                queueMessage(texts[74], 0);
                disableEdges(29, 3);
                setLampOff(164);
                setLampOn(163);
                animateLamp(80, 6, 4194303);
                animateLamp(81, 7, 4194303);
                animateLamps(31, 3, 9, 12, 1, 4194303, false);
            }
            playSoundEffect(14, 160, 1);
        }
    }


    public static final int collectJackpot() {
        int stepCount = 1;
        int ret = -1;

        if (!tilted && (lampStates[80] & 2) == 2) {
            String s = "\n";

            // With the floor of 500000, stepCount is at least 5. For example, 500000 gives 6 lines
            // counting from score up to score + 500000 in steps of 100000.
            if (jackpot < 500000) jackpot = 500000;

            if ((stepCount = jackpot / 100000) == 0) {
                stepCount = 1;
            }

            for (int step = 0; step <= stepCount; step++) {
                s = s + replaceParam(texts[88], (score + step * (jackpot / stepCount)) + "", 1) + '\n';
            }
            addPoints(jackpot);
            s = s + replaceParam(texts[89], score + "", 1);
            s = replaceParam(texts[80], jackpot + "", 1) + s;
            ret = queueMessage(s, 0);
            jackpot = 500000;
            setLampOn(80);
        }
        return ret;
    }


    public static final void disarmBuilder() {
        disableEdges(8, 1);
        enableEdges(8, 6);
        setLampOff(165);
        setLampOn(166);
    }


    public static final void armBuilder() {
        enableEdges(8, 1);
        disableEdges(8, 6);
        setLampOn(165);
        setLampOff(166);
    }


    public static final void checkBottomLanes() {
        if (!tilted) {
            // Each complete set of slots 26-29 unlocks the next stage in order: leftSaverLit, then
            // rightSaverLit, then centerPostUp. After all three, a complete set only resets the
            // slots and scores.
            if (allNonZero(26, 4)) {
                if (!leftSaverLit) {
                    disableEdges(2, 2);
                    enableEdges(2, 1);
                    setLampOff(12);
                    setLampOn(13);
                    leftSaverLit = true;
                    queueMessage(texts[70]);
                    playSoundEffect(6, 160, 1);
                } else if (!rightSaverLit) {
                    disableEdges(3, 2);
                    enableEdges(3, 1);
                    setLampOff(14);
                    setLampOn(15);
                    rightSaverLit = true;
                    queueMessage(texts[71]);
                    playSoundEffect(6, 160, 1);
                } else if (!centerPostUp) {
                    polygonEnabled[1] = true;
                    setLampOn(30);
                    centerPostUp = true;
                    setLampOn(16);
                    queueMessage(texts[72]);
                    playSoundEffect(6, 160, 1);
                }
                animateLamps(26, 5, 5, 5, 0, 1000, false);
                addScore(1000);
            } else {
                addScore(250);
                int missing = 4 - countNonZero(26, 4);
                queueMessage(replaceParam(texts[69], missing + "", 1));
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
        currentMenu = -1;
    }

    // A menu's record starts at dataShorts[dataShorts[178 + menu]]: type (0 list, 1 text page, 2 high
    // scores, 3 player count), title text, parent menu (-1 none), entry count, then the entries
    public static final void showMenu(int menu) {
        int record = dataShorts[178 + menu];
        currentMenu = menu;
        menuType = dataShorts[record];
        menuTitle = dataShorts[record + 1];
        menuParent = dataShorts[record + 2];
        int count = dataShorts[record + 3];
        menuOpenTime = currentTime;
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
                int item = dataShorts[record + 4 + j];
                if ((dataShorts[287 + item * 4 + 2] & 2) == 0) {
                    menuItems[menuCount++] = item;
                }
            }
        } else if (menuType == 1) {
            messageText = texts[dataShorts[record + 4]];
            wrapText(0, messageText, 172, listHeight, false);
        } else if (menuType == 2) {
            messageText = scoresToString(dataShorts[record + 4]);
            wrapText(0, messageText, 172, listHeight, false);
        } else {
            menuItems[0] = dataShorts[record + 4];
            menuCount = 1;
            subSelectedIndex = chosenPlayerCount - 1;
            subVisibleRows = visibleRows;
        }
    }

    // key is a key index (raw code + 50); the lists at dataShorts[0..14] are up, down, back, left,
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
                options[1] = savedVolume != 0 ? savedVolume : 64;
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
                chosenPlayerCount = subSelectedIndex + 1;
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
                leaveMenu(18);
            }
        }
    }

    public static final void paintMenu() {
        // The game's header bar is drawn only when dirty, so every menu paint marks it
        barDirty = true;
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
                String label = texts[dataShorts[item + 3]];
                if (dataShorts[item] == 4) {
                    label = label + " " + texts[options[dataShorts[item + 1]] != 0 ? 15 : 16];
                }
                if (row == selectedIndex) {
                    graphics.setColor(3197987);
                    graphics.fillRect(2, y, 172, rowHeight);
                }
                graphics.setColor(16777215);
                if (dataShorts[item] == 5) {
                    // A slider: the label on the left and a bar of 0 to 64 on the right
                    drawText(1024, label, 8, y, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRect(124, y + 2, 43, rowHeight - 5);
                    graphics.fillRect(126, y + 4, options[dataShorts[item + 1]] * 40 / 64, rowHeight - 8);
                } else {
                    drawText(1024, label, 88, y, Graphics.TOP | Graphics.HCENTER);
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
                drawText(1024, replaceParam(texts[17], "" + (row + 1), 1), 88, y, Graphics.TOP | Graphics.HCENTER);
            }
            drawScrollArrows(subScrollTop > 0, subScrollTop + subVisibleRows < 8);
        } else {
            graphics.setColor(16777215);
            drawTextPage(0, 2, top, subScrollTop);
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
        int height = pageLineCount * fontHeight(0);
        int y = top + ((208 - top - (fontHeight(0) + 4 + 4) - height) >> 1);
        graphics.setColor(0);
        graphics.fillRect(0, y - 4, 176, height + 8);
        graphics.setColor(16777215);
        drawTextPage(512, 2, y, 0);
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
        checkSavedGame();
        if (playerNames == null) {
            playerNames = new String[8];
        }
        for (int i = 0; i < 8; i++) {
            if (playerNames[i] == null) {
                playerNames[i] = replaceParam(texts[31], "" + (i + 1), 1);
            }
        }
        if (chosenPlayerCount < 1) {
            chosenPlayerCount = 1;
        }
    }

    // Moves an option on the 0 to 64 volume scale by 16 a step; 100 sets it to the top
    public static final void adjustOption(int option, int delta) {
        int value = options[option] + delta * 16;
        if (value < 0) {
            value = 0;
        }
        if (value > 64) {
            value = 64;
        }
        options[option] = (byte) value;
        if (option == 1) {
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
            drawText(1024, texts[left], 2, 206, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right >= 0) {
            drawText(1024, texts[right], 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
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
        setLampsOff(31, 18);
        setLampsOff(54, 3);
    }

    public static final void startShake(int ms) {
        try {
            GameMidlet.display.vibrate(ms);
        } catch (Exception e) {}
    }
}
