import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Game canvas: static state, PNG encoding of packed images, sprite loading and sound playback.
public final class GameScreen
extends GameCanvas
implements Runnable {

	public static Font SMALL_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font BOLD_MEDIUM_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font LARGE_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font BODY_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int[] crcTable;
	public static int crc;

	public static int sceneIndex,
			pngLength;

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

	public static Image[] images = new Image[75];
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

	public static int textHeight;
	public static int selectedIndex = -1;
	public static int previousIndex = -1;
	public static Graphics backBufferGraphics = null;
	public static int originX = 0;
	public static int originY = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int frameCounter;
	public static int currentTime;
	public static int lastFrameTime;
	public static int frameDelay;
	public static boolean running;
	public static int keyState;
	public static boolean keyPressed;
	public static int lastKey;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int heldKeys;
	public static int repeatCounter;
	public static int[] softKeyCodes = new int[4];
	public static byte[] options;
	public static byte[] buffer2;
	public static short[] stateFlags;
	public static int[] dataOffsets;
	public static boolean dataLoaded;
	public static byte resourceId;
	public static boolean resourceOpen;
	public static int resourcePosition;
	public static DataInputStream resourceStream;
	public static String[] texts = new String[119];
	public static int[] scores = new int[20];
	public static boolean[] unlockedItems = new boolean[110];
	public static boolean[] completedLevels = new boolean[20];
	public static int loadProgress = 0;
	public static boolean loading;
	public static Graphics graphics;
	public static boolean repaintRequested = false;
	public static boolean saveAvailable;
	public static ByteArrayOutputStream saveOutput;
	public static DataOutputStream saveDataOutput;
	public static ByteArrayInputStream saveInput;
	public static DataInputStream saveDataInput;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static boolean hideNotified;
	public static boolean showNotified;
	public static GameMidlet midlet;
	public static Thread gameThread;
	public static GameScreen instance;
	public static boolean exitRequested;
	public static boolean menuActive;
	public static boolean dialogActive;
	public static boolean gameActive;
	public static boolean gameOver;
	public static int gameState;
	public static String statusText;
	public static int[] menuItems = new int[5];
	public static int[] menuValues = new int[5];
	public static int[] keyMap = new int[8];
	public static int menuSelection;
	public static int menuCount;
	public static int menuScroll;
	public static int menuTop;
	public static int menuLeft;
	public static int menuWidth;
	public static String titleText;
	public static int titleX;
	public static int titleY;
	public static int textScroll;
	public static int textLineCount;
	public static String[] textLines;
	public static int textPage;
	public static int textPageCount;
	public static int messageTimer;
	public static int messageId;
	public static byte language;
	public static int levelIndex;
	public static int worldIndex;
	public static int stageIndex;
	public static int score;
	public static int highScore;
	public static int lives;
	public static int[] levelScores;
	public static String[] levelNames;
	public static int bonus;
	public static int timeLeft;
	public static int timeLimit;
	public static int combo;
	public static int[] entryValues = new int[100];
	public static String[] entryNames = new String[100];
	public static String[] entryTexts = new String[100];
	public static int[] entryIds = new int[100];
	public static boolean tableLoaded;
	public static int entryCount;
	public static int entryIndex;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapColumns;
	public static int mapRows;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static String playerName;
	public static int playerDirection;
	public static int playerFrame;
	public static int playerState;
	public static int playerTimer;
	public static String versionText;
	public static int randomSeed;
	public static Random random;
	public static boolean jumping;
	public static boolean falling;
	public static boolean onGround;
	public static boolean invincible;
	public static int invincibleTimer;
	public static int health;
	public static boolean hurt;
	public static int hurtTimer;
	public static int velocityX;
	public static int velocityY;
	public static int accelerationX;
	public static int accelerationY;
	public static int gravity;
	public static int jumpPower;
	public static int maxSpeed;
	public static int friction;
	public static int animationTick;
	public static boolean animationDone;
	public static int animationFrame;
	public static int animationLength;
	public static int animationSpeed;
	public static boolean blinking;
	public static int blinkTimer;
	public static int shakeTimer;
	public static boolean shaking;
	public static int shakeX;
	public static int shakeY;
	public static int fadeLevel;
	public static int fadeSpeed;
	public static int[] objectX;
	public static int[] objectY;
	public static int objectCount;
	public static int activeObjects;
	public static boolean objectsLoaded;
	public static int spawnTimer;
	public static boolean spawning;
	public static int spawnIndex;
	public static int[] objectTypes;
	public static boolean bossActive;
	public static boolean bossDefeated;
	public static int bossHealth;
	public static int bossX;
	public static int bossY;
	public static short[] tileMap;
	public static String[] labels = new String[20];
	public static String currentLabel;
	public static int[] itemX;
	public static int[] itemY;
	public static int itemCount;
	public static int collected;
	public static boolean levelComplete;
	public static boolean levelFailed;
	public static int levelTimer;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	public static int viewWidth;
	public static int viewHeight;
	public static int tileSize;
	public static int layerCount;
	public static short[][] layers;
	public static int layerIndex;
	public static int frameIndex;
	public static short[] frameOffsets;
	public static short[] frameLengths;
	public static int[] frameDurations;
	public static int frameCount;
	public static short[] spriteIds;
	public static boolean[] spriteVisible;
	public static int[] spriteX;
	public static int[] spriteY;
	public static int[] spriteFrames;
	public static int spriteCount;
	public static int[] enemyX;
	public static byte[] enemyTypes;
	public static int[] enemyY;
	public static byte[] enemyStates;
	public static byte[] enemyDirections;
	public static int[] enemyTimers;
	public static byte[] enemyHealth;
	public static short[] enemyFrames;
	public static byte[] bulletTypes;
	public static short[] bulletFrames;
	public static int[] bulletX;
	public static byte[] bulletStates;
	public static int bulletCount;
	public static int bulletTimer;
	public static int fireDelay;
	public static boolean firing;
	public static int weaponIndex;
	public static int[] weaponAmmo;
	public static int ammo;
	public static int reloadTimer;
	public static int targetIndex;
	public static int[] targetX;
	public static int[] targetY;
	public static int targetCount;
	public static int[] particleX;
	public static byte[] particleTypes;
	public static int[] particleY;
	public static int particleCount;
	public static int particleTimer;
	public static int effectTimer;
	public static int effectType;
	public static int[] effectX;
	public static int effectCount;
	public static int hudX;
	public static int hudY;
	public static boolean hudVisible;
	public static int hudTimer;
	public static int hudValue;
	public static boolean cheatEnabled;
	public static boolean demoMode;
	public static boolean tutorialShown;
	public static boolean introShown;
	public static int introTimer;
	public static int introFrame;
	public static int creditsScroll;
	public static int creditsTimer;
	public static int loadingStep;
	public static int loadingTotal;
	public static int loadingTimer;
	public static int splashTimer;
	public static int splashIndex;
	public static int keyDelay;
	public static int keyRepeat;
	public static int lastKeyTime;
	public static byte[] saveData;
	public static int[] savedScores;
	public static boolean saveDirty;
	public static boolean loadFailed;
	public static int saveSlot;
	public static short[] pathX;
	public static short[] pathY;
	public static short[] pathNodes;
	public static short[] pathLinks;
	public static boolean pathReady = false;
	public static int pathLength;
	public static int pathIndex;
	public static int pathTarget;
	public static boolean pathFound;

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

			int groupCount = resourceStream.readByte();
			if (groupCount < 0) {
				groupCount += 256;
			}
			sceneTileGroups = new short[groupCount][];

			for (int i = 0; i < groupCount; ++i) {
				int paletteSize = resourceStream.readByte();
				if (paletteSize < 0) {
					paletteSize += 256;
				}
				sceneTileGroups[i] = new short[paletteSize];

				for (int j = 1; j < paletteSize; ++j) {
					sceneTileGroups[i][j] = resourceStream.readShort();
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
				tickAndDraw(2, imageIndex);
				loadSpriteFrames(imageIndex);
				++imageIndex;
			}

			closeResource();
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
			tickAndDraw(3, i);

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

}
