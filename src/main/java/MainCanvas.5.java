import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
  public static int msgNumV;
  public static final byte[] TRNS = "tRNS".getBytes();
  public static final byte[] IEND = "IEND".getBytes();
  public static final byte[] IDAT = "IDAT".getBytes();
  public static short[][] IF;
  public static byte[] uizip1 = new byte[4096];
  public static byte[] uizip2 = new byte[13986];
  public static Image[] uis = new Image[75];
  public static int uiNum = 0;
  public static Font fsmall = Font.getFont(64, 1, 8);
  public static Font fbig = Font.getFont(64, 1, 16);
  public static int GC;
  public static int GC2 = -1;
  public static int artime;
  public static int delta;
  public static short[] syskey;
  public static byte ms;
  public static Graphics g;
  public static ByteArrayOutputStream os;
  public static DataOutputStream dos;
  public static ByteArrayInputStream is;
  public static DataInputStream dis;
  public static GameMidlet mid;
  public static Thread loop;
  public static MainCanvas me;
  public static boolean actionHandled;
  public static boolean itemHintOnce;
  public static String[] slotNames;
  public static int firstStage;
  public static int textMaxScroll;
  public static int itemHintMoveTime;
  public static int itemHintMoveTimeReset;
  public static int textX;
  public static int textY;
  public static int textId;
  public static int textScroll;
  public static boolean trnsCMU;
  public static boolean trnsCMD;
  public static boolean dialogVisible;
  public static boolean dialogFlag;
  public static int slotValue;
  public static int curLayer;
  public static int mapWidth;
  public static int mapHeight;
  public static int bgWidth;
  public static int bgHeight;
  public static int[] tileOffsets;
  public static byte[] tileFlags;
  public static short[] layerOrigins;
  public static short[] tileData;
  public static int shakeDirection;
  public static int shakeTime;
  public static boolean isShowKeyHelp;
  public static int entryCount;
  public static int[] entries;
  public static int[] entryTimers;
  public static byte[] entryFlags;
  public static int stage;
  public static int currentSlot;
  public static int gameState;
  public static int previousState;
  public static int lives;
  public static int cameraX;
  public static int cameraY;
  public static boolean slotReady;
  public static boolean redrawRequested;
  public static int coins;
  public static int animFrame;
  public static byte[] saveData;
  public static int[] slotValues;
  public static boolean overlayActive;
  public static boolean overlayTransparent;
  public static int targetCameraX;
  public static int targetCameraY;
  public static int savedTime;
  public static boolean continued;

  public static final void drawMap() {
      if (gameState != 5 && gameState != 6) {
          if (overlayActive && !overlayTransparent) {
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
              g.setColor(0);
              g.fillRect(0, fontHeight(8192) + 4, 176, 208 - (fontHeight(8192) + 4));
          }

          setClip(0, fontHeight(8192) + 4, 176, 208 - (fontHeight(8192) + 4));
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
                      if (tileData[2 + j * 5] >= 0 && (tileFlags[j] & 1) == 1) {
                          // tileOffsets holds fractions of the 176-pixel width in 16.16 units, so
                          // 32768 adds 88 pixels.
                          int bgX = mapX + tileData[2 + j * 5 + 1] + (176 * tileOffsets[j * 2] >> 16);
                          int bgY = mapY + tileData[2 + j * 5 + 2] + (176 * tileOffsets[j * 2 + 1] >> 16);
                          if (bgX < 176 && bgY < 208 && bgX + imageWidth(tileData[2 + j * 5]) > 0 && bgY + imageHeight(tileData[2 + j * 5]) > 0) {
                              drawImage(tileData[2 + j * 5], bgX, bgY, 20, tileData[2 + j * 5 + 3]);
                          }
                      }
                  }
              }
          }

          // Tiles of the current layer are drawn in depth order, with entries interleaved
          int j = tileData[curLayer];
          for (int depth = 0; depth <= 7; depth++) {
              // The tiles of the current layer must be sorted by depth, 0 to 7, because j carries
              // over between depths; a tile out of order or deeper than 7 ends the scan, and it
              // and every later tile are never drawn.
              for (; j < tileData[curLayer] + tileData[curLayer + 1] && depth == tileData[2 + j * 5 + 4] >> 1; j++) {
                  if (tileData[2 + j * 5] >= 0 && (tileFlags[j] & 1) == 1) {
                      int bgX = mapX + tileData[2 + j * 5 + 1] + (176 * tileOffsets[j * 2] >> 16);
                      int bgY = mapY + tileData[2 + j * 5 + 2] + (176 * tileOffsets[j * 2 + 1] >> 16);
                      if (bgX < 176 && bgY < 208 && bgX + imageWidth(tileData[2 + j * 5]) > 0 && bgY + imageHeight(tileData[2 + j * 5]) > 0) {
                          drawImage(tileData[2 + j * 5], bgX, bgY, 20, tileData[2 + j * 5 + 3]);
                      }
                  }
              }
              if (gameState != 3 || gameState != 1500) {
                  for (int entry = 0; entry < entryCount; entry++) {
                      // Field 4 of an entry is its depth, so it is drawn over the tiles of the
                      // same depth.
                      if (entries[entry * 6 + 4] == depth) {
                          int frame = entryFrame(entry);
                          // An entry with flag bit 0 set is hidden once its timer reaches 200; a
                          // negative frame always hides it.
                          if ((entryTimers[entry] < 200 || (entryFlags[entry] & 1) == 0) && frame >= 0) {
                              // Entry coordinates use the same 16.16 screen-width fraction as
                              // tiles, for y as well as x.
                              drawEntry(mapX + (entries[entry * 6] * 176 >> 16), mapY + (entries[entry * 6 + 1] * 176 >> 16));
                          }
                      }
                  }
              }
          }

          if (dialogVisible) {
              drawDialog(dialogFlag);
          }
          return;
      }
      if (isTransitionOver()) {
          g.setColor(16777215);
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
    // index must lie in 0 to entryCount - 1; the count drops even when it does not. Later entries
    // keep their order.
    for (int i = index; i < entryCount - 1; i++) {
      entries[(i * 6)] = entries[(i + 1) * 6];
      entries[(1 + i * 6)] = entries[(1 + (i + 1) * 6)];
      entries[(2 + i * 6)] = entries[(2 + (i + 1) * 6)];
      entries[(3 + i * 6)] = entries[(3 + (i + 1) * 6)];
      entries[(4 + i * 6)] = entries[(4 + (i + 1) * 6)];
      entryTimers[i] = entryTimers[(i + 1)];
      entryFlags[i] = entryFlags[(i + 1)];
    }
    entryCount -= 1;
  }
  public static final boolean addEntry(int x, int y, int z, int velocity, int group)
  {
    // Room for 10 entries needs 60 ints in entries. The new slot's timer and flags are not set
    // here.
    if (entryCount >= 10) {
      return false;
    }
    entries[(entryCount * 6)] = x;
    entries[(1 + entryCount * 6)] = y;
    entries[(2 + entryCount * 6)] = z;
    entries[(3 + entryCount * 6)] = velocity;
    entries[(4 + entryCount * 6)] = group;
    entryCount += 1;
    return true;
  }
  public static final void requestRedraw()
  {
    redrawRequested = true;
  }
  public static final void deactivate()
  {
    overlayActive = false;
  }
  public static final void syncState(boolean save)
  {
    try {
      if (save)
      {
        prepareSlot(true);
        saveSlot();
      }
      else
      {
        // Each slot takes 13 bytes after the 4-byte header
        byte[] data = new byte[13];
        // Slot data starts after the 4 header bytes: slot 2 covers bytes 30 to 42.
        System.arraycopy(saveData, 4 + currentSlot * 13, data, 0, 13);
        is = new ByteArrayInputStream(data);
        dis = new DataInputStream(is);

        prepareSlot(false);
        is = null;
        dis = null;
      }
    }
    catch (Exception e)
    {
    }
    // This is set even when reading or writing threw.
    slotReady = true;
  }
  public static final void saveSlot()
  {
    try {
      os = new ByteArrayOutputStream();
      dos = new DataOutputStream(os);
      writeSlotState();
      byte[] data = os.toByteArray();
      os = null; dos = null;
      // Only 13 bytes fit; longer output is cut, and shorter output leaves the old tail bytes in
      // place.
      System.arraycopy(data, 0, saveData, 4 + currentSlot * 13, data.length < 13 ? data.length : 13);
      return;
    }
    catch (Exception e) {
      return;
    }
  }
  public static final void saveGame() {
    try {
      // These are cast to byte and read back signed, so 200 coins load as -56.
      saveData[0] = ((byte)stage);
      saveData[1] = ((byte)currentSlot);
      saveData[2] = ((byte)lives);
      saveData[3] = ((byte)coins);

      os = new ByteArrayOutputStream();
      dos = new DataOutputStream(os);
      // Record layout: length, the save bytes, then 8 name and value pairs. Every slot name must
      // be non-null for writeUTF.
      dos.writeInt(saveData.length);
      for (int i = 0; i < saveData.length; i++)
        dos.writeByte(saveData[i]);
      for (int i = 0; i < 8; i++) {
        dos.writeUTF(slotNames[i]);
        dos.writeInt(slotValues[i]);
      }
      writeRecord("flicontinue", os.toByteArray());
      os = null;
      dos = null;
      // syskey[321] is 0 after a save or load, 2 when no record exists, and unchanged when an
      // exception is caught.
      syskey[321] = 0;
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
        stage = saveData[0];
        currentSlot = saveData[1];
        lives = saveData[2];
        coins = saveData[3];
        if (slotNames == null) {
          slotNames = new String[8];
        }
        for (int i = 0; i < 8; i++) {
          slotNames[i] = dis.readUTF();
          slotValues[i] = dis.readInt();
        }
        is = null;
        dis = null;
        syskey[321] = 0;
        return;
      }
      syskey[321] = 2;
      return;
    }
    catch (Exception e) {
      return;
    }
  }
  public static final void deleteSave() {
    deleteRecord("flicontinue");
    syskey[321] = 2;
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
      actionHandled = true;
      markFinished();
    }
    if (code == 18)
    {
      // Only state 2 moves to 4, and the state it left is remembered.
      if (gameState == 2) {
        previousState = gameState;
        clearQueue();
        gameState = 4;
      }
      actionHandled = true;
    }
    if (code == 8)
    {
      continued = true;
      // currentSlot must be 0 to 7 here.
      slotValue = slotValues[currentSlot];
      actionHandled = true;
    }
    if (code == 23)
    {
      continued = false;
      stage = firstStage;
      currentSlot = 0;
      lives = 3;
      coins = 0;
      for (int i = 0; i < 8; i++)
        slotValues[i] = 0;
      actionHandled = true;
      return;
    }
  }
  public MainCanvas() {
    super(false);
  }
  public MainCanvas(GameMidlet midlet) {
    super(false);
    mid = midlet;
    me = this;
    setFullScreenMode(true);
    // The thread is created but not started here.
    loop = new Thread(this);
  }
}
