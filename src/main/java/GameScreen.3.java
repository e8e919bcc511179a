import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   /**
    * PNG chunk type tags.
    */
   public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
   public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
   public static short[][] gridCells;
   public static byte[] workBuffer = new byte[4096];
   /**
    * Proportional face, bold, small size.
    */
   public static Font boldFont = Font.getFont(64, 1, 8);
   public static int textColor;
   public static Graphics screenGraphics = null;
   public static String[] texts = new String[119];
   public static Graphics graphics;
   public static DataOutputStream dataOut;
   public static ByteArrayInputStream byteIn;
   public static boolean auxFlag;
   public static String[] levelNames;
   public static String[] extraTexts;
   public static String[] textPool = new String[100];
   public static int auxCounter;
   public static int stageIndex;
   public static boolean secondaryFlag;
   public static boolean tertiaryFlag;
   // pending messages: text, kind (-1 = plain) and remaining time
   public static String[] queueTexts = new String[20];
   public static String statusLine;
   public static int[] queueTimes;
   public static int[] queueTypes;
   public static int queueCount;
   public static boolean dialogDirty;
   public static boolean blinkOn;
   public static int blinkTimer;
   public static int score;
   public static int elapsedTime;
   public static int bonus;
   public static short[] vertices;
   public static short[] edges;
   // first half: start of each object's edges, second half: edge counts
   public static int[] segmentIndex;
   public static int objectCount;
   public static short[] objectTypes;
   // min x, min y, max x, max y per object
   public static int[] boundingBoxes;
   public static int[] objectOffsets;
   public static int[] angleTable;
   public static int[] intTableLarge;
   public static byte[] headerBytes;
   public static short[] shortHeader;
   public static byte[] leadBytes;
   public static short[] shortTable;
   public static int[] intTable;
   public static byte[] tailBytes;
   public static boolean showNotice;
   public static int levelIndex;
   public static int gameState;
   public static int remainingCount;
   public static int spareValue;

   /**
    * Removes at most one message per call, even when delta covers several. Time left over after
    * the head expires is not carried to the next message.
    */
   public static final void tickQueue(int delta) {
      if(queueCount > 0 && (queueTimes[0] -= delta) < 0) {
         for(int index = 0; index < queueCount - 1; ++index) {
            queueTexts[index] = queueTexts[index + 1];
            queueTypes[index] = queueTypes[index + 1];
            queueTimes[index] = queueTimes[index + 1];
         }

         if(queueTypes[queueCount] != -1) {
            blinkOn = !blinkOn;
         }

         dialogDirty = true;
         --queueCount;
         return;
      }

      // With nothing queued, the idle text is rebuilt on every call for states 1, 1500 and 4.
      if(queueCount == 0) {
         if(gameState == 1) {
            // A count above 1 uses the text with a number filled in; otherwise texts[111] is used.
            if(remainingCount > 1) {
               statusLine = replacePlaceholder(texts[110], "" + remainingCount, 1);
            } else {
               statusLine = texts[111];
            }

            showMessage(levelNames[levelIndex] + '\n' + statusLine + '\n'
                  + replacePlaceholder(texts[88], "" + score, 1) + '\n' + texts[112]
                  + '\n' + replacePlaceholder(texts[93], "" + (stageIndex + 1), 1), -1);
            dialogDirty = true;
         } else if(gameState == 1500) {
            showMessage(texts[91] + '\n' + replacePlaceholder(texts[93], "" + (stageIndex + 1), 1), -1);
         } else if(gameState == 4) {
            setStatusText(texts[114]);
            dialogDirty = true;
         }

         return;
      }

      // Messages whose kind is not -1 blink, toggling every 100 time units.
      if(queueTypes[0] != -1) {
         dialogDirty = true;
         if((blinkTimer -= delta) <= 0) {
            blinkOn = !blinkOn;
            blinkTimer = 100;
         }
      }
   }

   public static final void clearQueue() {
      for(int index = 0; index < queueCount - 1; ++index) {
         queueTexts[index] = "";
         queueTimes[index] = 0;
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
      if(showNotice && gameState != 3 && gameState != 5 && gameState != 6 && gameState != 4 && gameState != 1500) {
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
               textColor = 7158016;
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
            textColor = 16750848;
         } else {
            textColor = 7158016;
         }
      } else {
         textColor = 7158016;
      }

      // The text is drawn twice: first with style 9216, then with 8192 on top of it.
      drawStyledText(9216, text, 88, 2, 17);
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

      drawStyledText(8192, text, 88, 2, 17);

      for(row = 0; row < (fontHeight(8192) + 4) / 2; ++row) {
         fillPolygonSpan(row * 2, 1023410176);
      }

      // The bar is drawn again only after something sets dialogDirty.
      dialogDirty = false;
   }

   public static final void addElapsed(int amount) {
      elapsedTime += amount;
   }

   public static final void addScore(int amount) {
      score += amount;
      // The score replaces the status text only while no message is queued, so a shown message is
      // not overwritten.
      if(queueCount < 1) {
         setStatusText("" + score);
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
      headerBytes = loadByteChunk(0, 121, 13, (byte[])null);
      shortHeader = loadShortChunk(0, 134, 4, (short[])null);
      leadBytes = loadByteChunk(0, 0, 5, (byte[])null);
      shortTable = loadShortChunk(0, 330, 1804, (short[])null);
      intTable = loadIntChunk(0, 5, 116, (int[])null);
      intTableLarge = loadIntChunk(0, 138, 192, (int[])null);
      tailBytes = loadByteChunk(0, 7106, 16, (byte[])null);
   }

   // Reads vertices and per-object edge runs, computes edge normals and bounding boxes.
   public static final void loadGeometry(short[] data) {
      int pos = 0;
      ++pos;
      short vertexCount;
      vertices = new short[(vertexCount = data[0]) << 1];
      for(int i = 0; i < vertexCount << 1; ++i) {
         vertices[i] = data[pos++];
      }

      objectCount = data[pos++];
      // Fixed room for 551 edges of five shorts each (start vertex, end vertex, normal x, normal
      // y, flags). A larger total edge count throws ArrayIndexOutOfBoundsException.
      edges = new short[2755];
      segmentIndex = new int[objectCount * 2];
      objectTypes = new short[objectCount];
      boundingBoxes = new int[objectCount * 4];
      objectOffsets = new int[objectCount * 2];
      angleTable = new int[360];
      // Offsets are zero here, so normals and boxes come from vertex coordinates times 16; vertex
      // (3, -2) becomes (48, -32).
      for(int i = objectCount * 2 - 1; i >= 0; --i) {
         objectOffsets[i] = 0;
      }

      int edgeBase = 0;
      for(int obj = 0; obj < objectCount; ++obj) {
         objectTypes[obj] = data[pos++];
         short edgeCount = data[pos++];
         // Stored as a short index into edges, not an edge number; three edges in object 0 put
         // object 1 at 15.
         segmentIndex[obj] = edgeBase;
         segmentIndex[obj + objectCount] = edgeCount;
         int edge = 0;
         // The run lengths must add up to edgeCount, or edges spill into the next object's slots.
         while(edge < edgeCount) {
            short runLength = data[pos++];
            short vertex = data[pos++];
            for(int n = 0; n < runLength; ++n) {
               edges[edgeBase + edge * 5 + 4] = data[pos++];
               // The low flag bit is always set, whatever the data holds.
               edges[edgeBase + edge * 5 + 4] |= 1;
               edges[edgeBase + edge * 5] = vertex;
               // Each edge's end vertex becomes the start of the next edge in the same run, so a
               // run of n edges reads only n+1 vertices.
               edges[edgeBase + edge * 5 + 1] = vertex = data[pos++];
               // The normal is the edge direction (dx, dy) turned to (-dy, dx).
               int normalX = -((vertices[(edges[segmentIndex[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1]
                     - ((vertices[(edges[segmentIndex[obj] + edge * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1]));
               int normalY = (vertices[edges[segmentIndex[obj] + edge * 5 + 1] << 1] << 4) + objectOffsets[obj * 2]
                     - ((vertices[edges[segmentIndex[obj] + edge * 5] << 1] << 4) + objectOffsets[obj * 2]);
               int length;
               // The >> 8 removes the factor 256 that both << 4 shifts add to the squared length.
               if((length = isqrt(normalX * normalX + normalY * normalY >> 8)) == 0) {
                  // Zero-length edges get a zero normal instead of dividing by zero.
                  edges[segmentIndex[obj] + edge * 5 + 2] = 0;
                  edges[segmentIndex[obj] + edge * 5 + 3] = 0;
               } else {
                  edges[segmentIndex[obj] + edge * 5 + 2] = (short)((normalX << 14) / length);
                  edges[segmentIndex[obj] + edge * 5 + 3] = (short)((normalY << 14) / length);
               }

               ++edge;
            }
         }

         // Objects without edges keep an all-zero box.
         if(edgeCount > 0) {
            int box = obj * 4;
            int startX = (vertices[edges[segmentIndex[obj]] << 1] << 4) + objectOffsets[obj * 2];
            boundingBoxes[box + 2] = startX;
            boundingBoxes[box] = startX;
            int startY = (vertices[(edges[segmentIndex[obj]] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
            boundingBoxes[box + 3] = startY;
            boundingBoxes[box + 1] = startY;
            for(int k = 0; k < edgeCount; ++k) {
               int x0 = (vertices[edges[segmentIndex[obj] + k * 5] << 1] << 4) + objectOffsets[obj * 2];
               int y0 = (vertices[(edges[segmentIndex[obj] + k * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
               int x1 = (vertices[edges[segmentIndex[obj] + k * 5 + 1] << 1] << 4) + objectOffsets[obj * 2];
               int y1 = (vertices[(edges[segmentIndex[obj] + k * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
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

      resetObjects();
   }
}
