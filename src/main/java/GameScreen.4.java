import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static short[][] shortTables;
    public static int[] imageFlags = new int[75];
    public static int currentId = -1;
    public static int readOffset = 0;
    public static byte[] dataBuffer;
    public static DataInputStream resourceStream;
    public static boolean[] flagTable = new boolean[110];
    public static boolean activeFlag;
    public static ByteArrayOutputStream saveBuffer;
    public static DataInputStream fileStream;
    public static boolean dirtyFlag;
    public static String infoText;
    public static int counter;
    public static int timer;
    public static String dateBuffer;
    public static boolean busy;
    public static short[] coordTable;
    public static short[] edgeData;
    public static int[] edgeStart;
    public static int polygonCount;
    public static short[] polygonLayers;
    public static boolean[] polygonActive;
    public static int[] polygonOffsets;
    public static int[] objectOffsets;
    public static int queueCount;
    // Two ints per entry: object << 20, then flag bit 31 | animation << 22 | duration
    public static int[] animQueue;
    // Per object: 0 off, 1 on, 2 animating
    public static byte[] objectStates;
    // Per zone, 15 ints: bounding box [0..3], corner points [4..13] (the last repeats the first), radius [14]
    public static int[] bounds;
    /**
     * 0 or 1 per zone, set by buildZones from the two index lists in configData.
     */
    public static byte[] zoneSides;
    /**
     * 0 idle, 1 activated, 2 kept activated because an entity was inside on refresh.
     */
    public static byte[] zoneStates;
    public static int[] animInfo;
    /**
     * [0] count of side-0 zones, [1] count of side-1 zones, then those zone indices in that order.
     */
    public static byte[] configData;
    /**
     * Per zone from index 2, nine ints: centre x and y, polygon A, polygon B, object turned off,
     * object turned on, edge layers for A and B, strength.
     */
    public static int[] zoneData;
    public static byte[] forceProfile;
    public static int activeEntities;
    // Six ints per entity: x, y, velocity x, velocity y, layer, ...
    public static int[] entityStates;
    /**
     * Holds the x and y point written by each lineIntersect call; every call overwrites it.
     */
    public static int[] tmpPoint;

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
            lineIntersect(tmpPoint, p3x, p3y, p4x, p4y, (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
            bounds[base + 4] = tmpPoint[0];
            bounds[base + 4 + 1] = tmpPoint[1];
            lineIntersect(tmpPoint, p1x, p1y, p2x, p2y, (coordTable[edgeData[edgeStart[polyA] + edgeA * 5] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1] << 4) + polygonOffsets[polyA * 2],
                    (coordTable[(edgeData[edgeStart[polyA] + edgeA * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyA * 2 + 1]);
            bounds[base + 6] = tmpPoint[0];
            bounds[base + 6 + 1] = tmpPoint[1];
            lineIntersect(tmpPoint, p1x, p1y, p2x, p2y, (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1],
                    (coordTable[edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1] << 4) + polygonOffsets[polyB * 2],
                    (coordTable[(edgeData[edgeStart[polyB] + edgeB * 5 + 1] << 1) + 1] << 4) + polygonOffsets[polyB * 2 + 1]);
            bounds[base + 8] = tmpPoint[0];
            bounds[base + 8 + 1] = tmpPoint[1];
            lineIntersect(tmpPoint, p3x, p3y, p4x, p4y, (coordTable[edgeData[edgeStart[polyB] + edgeB * 5] << 1] << 4) + polygonOffsets[polyB * 2],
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
        if (objectOffsets[zoneData[2 + zone * 9 + 4] * 2] == 0 && objectOffsets[zoneData[2 + zone * 9 + 4] * 2 + 1] == 0) {
            boolean pushed = false;
            int index = zone;
            for (int entity = 0; entity < activeEntities; entity++) {
                // Only entities on polygon A's layer are pushed, while refreshZone counts entities
                // on any layer.
                if (polygonLayers[zoneData[2 + zone * 9 + 2]] == entityStates[entity * 6 + 4] && isInsideZone(entityStates[entity * 6], entityStates[entity * 6 + 1], zone)) {
                    int dx = entityStates[entity * 6] - zoneData[2 + index * 9];
                    int dy = entityStates[entity * 6 + 1] - zoneData[2 + index * 9 + 1];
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
                    entityStates[entity * 6 + 2] = pushX * zoneData[2 + index * 9 + 8] >> 3;
                    entityStates[entity * 6 + 3] = pushY * zoneData[2 + index * 9 + 8] >> 3;
                    int base = zone * 15;
                    // If the step along the new velocity crosses the side through corners 8 and
                    // 10, the entity is placed on the crossing. When that crossing falls beyond an
                    // end side, side 6-8 (zone side 0) or side 10-12 (zone side 1) is used
                    // instead. An entity found inside sets pushed even when nothing is crossed.
                    if (lineIntersect(tmpPoint, entityStates[entity * 6], entityStates[entity * 6 + 1], entityStates[entity * 6] + entityStates[entity * 6 + 2],
                            entityStates[entity * 6 + 1] + entityStates[entity * 6 + 3], bounds[base + 8], bounds[base + 8 + 1], bounds[base + 10],
                            bounds[base + 10 + 1])) {
                        int hitX = tmpPoint[0];
                        int hitY = tmpPoint[1];
                        if (sideOf(bounds[base + 6], bounds[base + 6 + 1], bounds[base + 8], bounds[base + 8 + 1], hitX, hitY) < 0
                                || sideOf(bounds[base + 10], bounds[base + 10 + 1], bounds[base + 12], bounds[base + 12 + 1], hitX, hitY) < 0) {
                            if (zoneSides[zone] == 0) {
                                lineIntersect(tmpPoint, entityStates[entity * 6], entityStates[entity * 6 + 1], entityStates[entity * 6] + entityStates[entity * 6 + 2],
                                        entityStates[entity * 6 + 1] + entityStates[entity * 6 + 3], bounds[base + 6], bounds[base + 6 + 1], bounds[base + 8],
                                        bounds[base + 8 + 1]);
                            } else {
                                lineIntersect(tmpPoint, entityStates[entity * 6], entityStates[entity * 6 + 1], entityStates[entity * 6] + entityStates[entity * 6 + 2],
                                        entityStates[entity * 6 + 1] + entityStates[entity * 6 + 3], bounds[base + 10], bounds[base + 10 + 1],
                                        bounds[base + 12], bounds[base + 12 + 1]);
                            }
                            hitX = tmpPoint[0];
                            hitY = tmpPoint[1];
                        }
                        entityStates[entity * 6] = hitX;
                        entityStates[entity * 6 + 1] = hitY;
                    }
                    pushed = true;
                }
            }
            // These four changes happen whether or not any entity was inside. State 1 then blocks
            // activation until refreshZone clears it.
            zoneStates[zone] = 1;
            setObjectOff(zoneData[2 + index * 9 + 4]);
            setObjectOn(zoneData[2 + index * 9 + 5]);
            polygonActive[zoneData[2 + index * 9 + 2]] = false;
            polygonActive[zoneData[2 + index * 9 + 3]] = true;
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
            if (isInsideZone(entityStates[entity * 6], entityStates[entity * 6 + 1], zone)) {
                zoneStates[zone] = 2;
            }
        }
        if (zoneStates[zone] == 0) {
            setObjectOn(zoneData[2 + index * 9 + 4]);
            setObjectOff(zoneData[2 + index * 9 + 5]);
            polygonActive[zoneData[2 + index * 9 + 2]] = true;
            polygonActive[zoneData[2 + index * 9 + 3]] = false;
        }
    }

    /**
     * Only the first queue entry for the object is removed, and the rest keep their order.
     * queueAnimation clears the object before adding, so it never queues two.
     */
    public static final void setObjectOn(int object) {
        if ((objectStates[object] & 2) == 2) {
            for (int slot = 0; slot < queueCount; slot++) {
                if (animQueue[slot << 1] >> 20 == object) {
                    for (int next = slot + 1; next < queueCount; next++) {
                        animQueue[next - 1 << 1] = animQueue[next << 1];
                        animQueue[(next - 1 << 1) + 1] = animQueue[(next << 1) + 1];
                    }
                    queueCount--;
                    break;
                }
            }
        }
        objectStates[object] = 1;
    }

    public static final void setObjectOff(int object) {
        if ((objectStates[object] & 2) == 2) {
            for (int slot = 0; slot < queueCount; slot++) {
                if (animQueue[slot << 1] >> 20 == object) {
                    for (int next = slot + 1; next < queueCount; next++) {
                        animQueue[next - 1 << 1] = animQueue[next << 1];
                        animQueue[(next - 1 << 1) + 1] = animQueue[(next << 1) + 1];
                    }
                    queueCount--;
                    break;
                }
            }
        }
        objectStates[object] = 0;
    }

    public static final void queueAnimation(int object, int animation, int duration, boolean flag) {
        // A negative duration leaves the object and the queue untouched.
        if (duration < 0) {
            return;
        }
        // Any running animation is dropped first. If the queue is full, the object ends off with
        // nothing queued.
        setObjectOff(object);
        if (queueCount < 100) {
            // Zero duration means the low six bits of the animation's info word times the
            // remaining bits, so 453 gives 5 * 7 = 35.
            if (duration == 0) {
                duration = (animInfo[animation << 1] & 0x3f) * (animInfo[animation << 1] >> 6);
            }
            animQueue[queueCount << 1] = object << 20;
            // The packing needs animation below 512 and duration below 2^22. Object must be below
            // 2048 for >> 20 to give it back.
            animQueue[(queueCount << 1) + 1] = (flag ? Integer.MIN_VALUE : 0) | animation << 22 | duration;
            queueCount++;
            objectStates[object] = 2;
        }
    }

    public static final void startAnimation(int object, int animation, int duration) {
        queueAnimation(object, animation, duration, false);
    }

    public static final void addObjectOffset(int object, int dx, int dy) {
        objectOffsets[object * 2] += dx;
        objectOffsets[object * 2 + 1] += dy;
    }

    public static final void addPolygonOffset(int polygon, int dx, int dy) {
        polygonOffsets[polygon * 2] += dx;
        polygonOffsets[polygon * 2 + 1] += dy;
    }

    public static final void resetObjectOffset(int object) {
        addObjectOffset(object, -objectOffsets[object * 2], -objectOffsets[object * 2 + 1]);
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
}
