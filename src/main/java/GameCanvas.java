import java.util.Vector;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

    public static int[] crcTable;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] shortTables;
    public static byte[] dataBuffer = new byte[13986];
    public static int stateTimer;
    public static int gameState = 0;
    public static int menuSelection;
    public static boolean paused;
    public static String[] texts = new String[119];
    public static GameMidlet midlet;
    public static Thread thread;
    public static int[] keyStates = new int[5];
    public static int[] highScores = new int[8];
    public static int frameCount;
    public static int tickCount;
    public static int timer;
    public static byte stageIndex;
    public static int cursor;
    public static int selectedItem;
    public static int lastKey;
    public static boolean soundOn;
    public static int noGravityTimer;
    public static boolean vibrationOn;
    public static short[] loadedShorts;
    public static String[] menuItems = new String[20];
    public static int score;
    public static int selectedObject;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * One array per 8192-unit cell, or null for an empty cell. Each entry packs obj << 8 | edge,
     * so unpacking it only works for edge < 256 and obj < 128.
     */
    public static short[][] gridCells;
    public static int gridColumns;
    public static int gridRows;
    public static short[] vertices;
    /**
     * Five shorts per edge: start vertex, end vertex, normal x, normal y, flags. Flag bit 0
     * enables collision, 0xc0 makes a hit block, 0x80 adds a push whose size comes from bits 0x7e,
     * and the high byte is the tag.
     */
    public static short[] edges;
    /**
     * The first objectCount entries are each object's start offset into edges. The next
     * objectCount entries are its edge counts.
     */
    public static int[] edgeIndex;
    public static int objectCount;
    public static short[] objectLayers;
    public static boolean[] objectEnabled;
    public static int[] objectBounds;
    public static int[] objectOffsets;
    public static int[] objectStates;
    public static int motionCount;
    public static int[] workBuffer;
    public static byte[] edgeSolidFlags;
    public static byte[] levelFlags;
    public static byte[] levelStates;
    public static byte[] resourceIds;
    public static short[] levelEdgeData;
    public static int windDirection;
    public static int windTimer;
    public static int windCounter;
    public static boolean windOverload;
    public static int actorCount;
    /**
     * Six ints per actor: x, y, vx, vy, then the layer at offset 4 that must match objectLayers
     * for a hit to count. The arrays made in initGame hold 10 actors.
     */
    public static int[] actors;
    public static int hitResult;
    public static int hitEdge;
    public static int hitObject;
    public static int[] intersection;
    /**
     * Triples of distance, object and edge, kept in ascending distance order. Its capacity of 96
     * allows 32 hits per query.
     */
    public static int[] hits;
    public static int hitCount;
    public static int[] actorTypes;
    public static byte[] actorFlags;
    public static int[] actorParams;
    public static int countdown;
    public static int[] resultHolder;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean pauseRequested;
    public static int bonusCount;
    public static int elapsed;
    public static int scrollOffset;
    public static int lastEventTime;
    public static int multiplier;
    public static int bonusScore;
    public static int comboCount;
    public static int collected;
    public static int energy;
    public static byte[] mapData;
    public static int[] counters;
    public static int highlightedIndex;
    public static boolean replayMode;

    /**
     * 指定タグを持つ辺の当たりフラグを立てる
     */
    public static final void enableEdges(int object, int tag) {
        // The tag is in the high byte of the flags. Setting bit 0 turns the edge's collision back
        // on.
        for (int i = 0; i < edgeIndex[objectCount + object]; i++) {
            if (edges[edgeIndex[object] + i * 5 + 4] >> 8 == tag) {
                edges[edgeIndex[object] + i * 5 + 4] |= 1;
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
        for (int obj = 0; obj < objectCount; obj++) {
            for (int edge = 0; edge < edgeIndex[objectCount + obj]; edge++) {
                // Edge coordinates are vertex values times 16 plus the object's offset at build
                // time. That is why findCollisions only trusts the grid for objects with a zero
                // offset.
                int x0 = (vertices[edges[edgeIndex[obj] + edge * 5] << 1] << 4) + objectOffsets[obj * 2];
                int y0 = (vertices[(edges[edgeIndex[obj] + edge * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
                int x1 = (vertices[edges[edgeIndex[obj] + edge * 5 + 1] << 1] << 4) + objectOffsets[obj * 2];
                int y1 = (vertices[(edges[edgeIndex[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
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
                        if (segmentIntersectsRect((vertices[edges[edgeIndex[obj] + edge * 5] << 1] << 4) + objectOffsets[obj * 2],
                                (vertices[(edges[edgeIndex[obj] + edge * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1],
                                (vertices[edges[edgeIndex[obj] + edge * 5 + 1] << 1] << 4) + objectOffsets[obj * 2],
                                (vertices[(edges[edgeIndex[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1], col * 8192,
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
        // Only actors with a negative type are pushed below. The push is applied even during
        // overload.
        int strength = 768 + (nextRandom() >> 22);
        int push = strength * 256 >> 8;
        for (int i = 0; i < actorCount; i++) {
            if (actorTypes[i] < 0) {
                if (direction == 0) {
                    actors[i * 6 + 2] -= push;
                } else if (direction == 1) {
                    actors[i * 6 + 2] += push;
                } else if (direction == 2) {
                    actors[i * 6 + 3] += push;
                } else if (direction == 3) {
                    actors[i * 6 + 3] -= push;
                }
            }
        }
        windDirection = direction;
        windTimer = 16;
        // -1 marks an idle counter. Each gust adds 40, so a second gust passes 60 and warns, and a
        // third passes 80 and triggers the overload.
        if (windCounter < 0) {
            windCounter = 40;
        } else {
            windCounter += 40;
        }
        // Once overloaded, gusts still push but only cap the counter. No further messages or
        // resets happen.
        if (windOverload) {
            if (windCounter > 80) {
                windCounter = 80;
            }
            return;
        }
        if (windCounter > 80) {
            clearInput();
            showMessage(texts[107], 0);
            initLevelState();
            windCounter = -1;
            windOverload = true;
            return;
        }
        if (windCounter > 60) {
            showMessage(texts[108], 0);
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
                        if (objectOffsets[obj * 2] == 0 && objectOffsets[obj * 2 + 1] == 0 && objectEnabled[obj]
                                && (edges[edgeIndex[obj] + edge * 5 + 4] & 1) == 1) {
                            testEdge(x0, y0, x1, y1, obj, edge);
                        }
                    }
                }
            }
        }
        // 移動したオブジェクトは外接矩形で判定する
        for (int obj = 0; obj < objectCount; obj++) {
            int box = obj * 4;
            int offset = obj * 2;
            if ((objectOffsets[offset] != 0 || objectOffsets[offset + 1] != 0) && objectEnabled[obj]
                    && (x0 >= objectBounds[box] + objectOffsets[offset] || x1 >= objectBounds[box] + objectOffsets[offset])
                    && (x0 <= objectBounds[box + 2] + objectOffsets[offset] || x1 <= objectBounds[box + 2] + objectOffsets[offset])
                    && (y0 >= objectBounds[box + 1] + objectOffsets[offset + 1] || y1 >= objectBounds[box + 1] + objectOffsets[offset + 1])
                    && (y0 <= objectBounds[box + 3] + objectOffsets[offset + 1] || y1 <= objectBounds[box + 3] + objectOffsets[offset + 1])) {
                for (int edge = 0; edge < edgeIndex[objectCount + obj]; edge++) {
                    if ((edges[edgeIndex[obj] + edge * 5 + 4] & 1) == 1) {
                        testEdge(x0, y0, x1, y1, obj, edge);
                    }
                }
            }
        }
        for (int h = 0; h < hitCount; h++) {
            // Hits on other layers are skipped. A refused collision aborts with -2, which makes
            // moveActor return false without moving.
            if (objectLayers[hits[h * 3 + 1]] == actors[actor * 6 + 4]) {
                if (!canCollide(actor, hits[h * 3 + 1], edges[edgeIndex[hits[h * 3 + 1]] + hits[h * 3 + 2] * 5 + 4] >> 8)) {
                    hitResult = -2;
                    return;
                }
                // Hits without a 0xc0 bit are passed through. The nearest blocking hit wins, since
                // hits is sorted.
                if ((edges[edgeIndex[hits[h * 3 + 1]] + hits[h * 3 + 2] * 5 + 4] & 0xc0) != 0) {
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
        int ex0 = (vertices[edges[edgeIndex[obj] + edge * 5] << 1] << 4) + objectOffsets[obj * 2];
        int ey0 = (vertices[(edges[edgeIndex[obj] + edge * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
        int ex1 = (vertices[edges[edgeIndex[obj] + edge * 5 + 1] << 1] << 4) + objectOffsets[obj * 2];
        int ey1 = (vertices[(edges[edgeIndex[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
        if (segmentsCross(x0, y0, x1, y1, ex0, ey0, ex1, ey1) && computeIntersection(intersection, x0, y0, x1, y1, ex0, ey0, ex1, ey1)) {
            // This is the squared distance >> 8. It is only used for ordering.
            int distance = (intersection[0] - x0) * (intersection[0] - x0) + (intersection[1] - y0) * (intersection[1] - y0) >> 8;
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
            int dx = scale * actors[actor * 6 + 2] * remaining >> 14;
            int dy = scale * actors[actor * 6 + 3] * remaining >> 14;
            int gravity = scale * (noGravityTimer > 0 ? 0 : 280) * remaining >> 14;
            // A zero-length move cannot be divided by below, so it only gets gravity.
            if ((length = isqrt(dx * dx + dy * dy >> 8)) == 0) {
                actors[actor * 6 + 3] += gravity;
                return true;
            }
            findCollisions(actor, actors[actor * 6], actors[actor * 6 + 1], actors[actor * 6] + dx, actors[actor * 6 + 1] + dy);
            if (hitResult < 0) {
                if (hitResult == -1) {
                    actors[actor * 6] += dx;
                    actors[actor * 6 + 1] += dy;
                    actors[actor * 6 + 3] += gravity;
                    return true;
                }
                return false;
            }
            short normalX = edges[edgeIndex[hitObject] + hitEdge * 5 + 2];
            short normalY = edges[edgeIndex[hitObject] + hitEdge * 5 + 3];
            int dot;
            // A positive dot means the actor is already moving away from the edge, so it is not
            // bounced.
            if ((dot = normalX * actors[actor * 6 + 2] + normalY * actors[actor * 6 + 3] >> 6) > 0) {
                actors[actor * 6 + 3] += gravity;
                return true;
            }
            // 法線方向の速度を反射させる
            int bounceX = (dot >> 6) * (normalX >> 6) >> 10;
            int bounceY = (dot >> 6) * (normalY >> 6) >> 10;
            actors[actor * 6 + 2] -= 320 * bounceX >> 8;
            actors[actor * 6 + 3] -= 320 * bounceY >> 8;
            // The push along the normal is off while the wind overload is active.
            if (!windOverload && (edges[edgeIndex[hitObject] + hitEdge * 5 + 4] & 0x80) != 0) {
                int boost = (256 * (edges[edgeIndex[hitObject] + hitEdge * 5 + 4] & 0x7e) >> 2) + (nextRandom() >> 23);
                actors[actor * 6 + 2] += boost * normalX >> 14;
                actors[actor * 6 + 3] += boost * normalY >> 14;
            }
            int stepX = (dx << 8) / length;
            int stepY = (dy << 8) / length;
            int x = actors[actor * 6];
            int y = actors[actor * 6 + 1];
            int ex0 = (vertices[edges[edgeIndex[hitObject] + hitEdge * 5] << 1] << 4) + objectOffsets[hitObject * 2];
            int ey0 = (vertices[(edges[edgeIndex[hitObject] + hitEdge * 5] << 1) + 1] << 4) + objectOffsets[hitObject * 2 + 1];
            int ex1 = (vertices[edges[edgeIndex[hitObject] + hitEdge * 5 + 1] << 1] << 4) + objectOffsets[hitObject * 2];
            int ey1 = (vertices[(edges[edgeIndex[hitObject] + hitEdge * 5 + 1] << 1) + 1] << 4) + objectOffsets[hitObject * 2 + 1];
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
            actors[actor * 6] = x;
            actors[actor * 6 + 1] = y;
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
        actors[index * 6] = x;
        actors[index * 6 + 1] = y;
        actors[index * 6 + 2] = vx;
        actors[index * 6 + 3] = vy;
        actorTypes[index] = type;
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
        cameraX = 176;
        cameraY = 336;
        cameraTargetX = 176;
        cameraTargetY = 336;
        scrollOffset = 0;
        highlightedIndex = -1;
        selectedObject = -1;
        windDirection = 0;
        windCounter = -1;
        windTimer = -1;
        windOverload = false;
        loadResource(10);
        loadResource(11);

        short[] loadShortChunk = readShorts(0, 2134, 4972, (short[]) null);
        applyLevelData(loadShortChunk);
        initTables();

        counters = new int[8];
        resultHolder = new int[1];
        mapData = new byte[108];
        actorTypes = new int[10];
        actorFlags = new byte[10];
        actorParams = new int[10];
        // 32 hit triples and 10 actors of six ints each.
        hits = new int[96];
        actors = new int[60];
        intersection = new int[2];
        workBuffer = new int[200];
        for (int i = 2; i < resourceIds.length; i++) {
            loadResource(resourceIds[i]);
        }
        // Sized by objectCount, so this must come after whatever sets it.
        objectEnabled = new boolean[objectCount];
        levelStates = new byte[3];
        edgeSolidFlags = new byte[180];
        levelFlags = new byte[3];
        initObjects();
        initSprites();
        initHud();
    }

    /**
     * 初期化
     */
    public static final void resetLevel() {
        for (int i = 0; i < 36; i++) {
            objectEnabled[i] = true;
        }
        for (int i = 0; i < 180; i++) {
            int solid = 0;
            // Level edges start at index 2, five shorts each. Their bit 0 is kept as the initial
            // solid flag.
            if ((levelEdgeData[2 + i * 5 + 4] & 1) == 1) {
                solid = 1;
            }
            edgeSolidFlags[i] = (byte) solid;
        }
        for (int i = 0; i < 3; i++) {
            resetLayer(i);
        }
        for (int obj = 0; obj < objectCount; obj++) {
            for (int edge = 0; edge < edgeIndex[objectCount + obj]; edge++) {
                edges[edgeIndex[obj] + edge * 5 + 4] |= 1;
            }
        }
        // A zero offset puts every object back on the grid path in findCollisions.
        for (int i = 0; i < 72; i++) {
            objectOffsets[i] = 0;
        }
        for (int i = 0; i < 360; i++) {
            objectStates[i] = 0;
        }
        motionCount = 0;
        // One actor remains, with a negative type, so wind affects it.
        actorTypes[0] = -1;
        actorCount = 1;
        for (int i = 0; i < 3; i++) {
            resetLayer(i);
        }
        windOverload = false;
    }

    /**
     * ステージ開始
     */
    public static final void startLevel() {
        resetView();
        energy = 69120;
        elapsed = 0;
        lastEventTime = -501;
        multiplier = 1;
        bonusScore = 0;
        comboCount = 0;
        collected = 0;
        bonusCount = 0;
        resetScore();
        resetLevel();
        gameOver = false;
        resetTimers();
        levelComplete = false;
        setControls(!replayMode);
        prepareLevel();
        // Replay ends the countdown after one tick.
        if (!replayMode) {
            countdown = 1500;
        } else {
            countdown = 1;
        }
        refreshHud();
        pauseRequested = false;
    }

    public static final void releaseLevel() {
        freeResources();
        loadedShorts = null;
    }

    public static final void requestPause() {
        pauseRequested = true;
    }
}
