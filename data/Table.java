import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pinball table in /b0, a 176x336 px map: collision polygons, tiles (pictures and lamps),
 * flipper zones and lamp patterns. The ball is a point in the physics, so every collision edge
 * runs where the ball's centre stops: R px in front of the wall that is drawn. An edge blocks or
 * reports only when crossed from its normal side, the normal being (-dy, dx) with y down: walls
 * round the ball go clockwise on screen, obstacles counter-clockwise.
 */
class Table {
    /**
     * A ball centre can come no closer than R to a wall, or 2R = 13 to another ball's centre.
     */
    static final double R = 6.5;            // ball radius, px
    static final int WALL = 0x40;           // solid edge; the loader sets bit 0 (enabled)
    static final int SENSOR = 0;            // reports its tag, does not block
    static final int POLYGONS = 36;
    static final int TILES = 180;

    static List<int[]> vertices = new ArrayList<>();
    static int[] layers = new int[POLYGONS];
    /**
     * Each run alternates vertex index and edge flags, starting and ending on a vertex, so it
     * holds (length - 1) / 2 edges.
     */
    static List<List<int[]>> runs = new ArrayList<>();  // per polygon: runs of {start, flags, end, flags, end...}
    /**
     * [0] stays 0 and [1] holds the count 180; then 5 shorts per tile.
     */
    static short[] tiles = new short[2 + TILES * 5];
    /**
     * Two leading ints stay 0, then nine per flipper zone 0..2: 2 + 27 = 29.
     */
    static int[] zones = new int[29];
    static byte[] config = new byte[13];
    /**
     * Two ints for each of patterns 0..23.
     */
    static int[] patterns = new int[48];
    /**
     * Eight {along, across} pairs.
     */
    static byte[] force = new byte[16];

    static final int L0 = 0, L1 = 1, L2 = 2;     // playfield, ramp, upper ramp
    /**
     * Palette indices, 176 px per row.
     */
    static byte[][] art = new byte[3][176 * 336];   // wall pictures of each layer

    static void build() {
        for (int p = 0; p < POLYGONS; p++) {
            runs.add(new ArrayList<>());
        }
        for (int j = 0; j < TILES; j++) {
            // Image -1 marks an unused tile; artTiles later gives those tiles a depth.
            tiles[2 + j * 5] = -1;
        }
        tiles[1] = TILES;
        lampImages();

        // Outer wall, clockwise: left side, top-left slope, top, top-right slope, the shooter
        // lane's outer side and floor, its inner wall, then down the playfield's right side
        wall(25, L0, 10, 334, 10, 45, 45, 8, 132, 8, 170, 46, 170, 318, 166, 318, 166, 62, 151.5, 62, 151.5, 334);
        // Runs right to left, so its normal points up into the table.
        chain(27, L0, WALL, 176, 334, 0, 334);
        // Drain (4, tag 4); the centre post (1) stands between the flippers once lit
        chain(4, L0, SENSOR | 4 << 8, 176, 326, 0, 326);
        // Colour -1 draws nothing. Tile 16 shows image 23, a 7 px disc, at (77, 309), centred on
        // the post.
        disc(1, L0, WALL, 80.5, 312, 3, -1);
        tile(16, 23, 77, 309, 0, false);
        // Shooter lane: plunger (tile 9), gate (35), nudging allowed and the ball in play (26:1,
        // 26:3) on leaving the lane, hidden again (26:2) when it falls back in
        tile(9, 12, 163, 303, 0, true);
        chain(35, L0, WALL, 166, 100, 170, 100);
        // Rightward edges face down, so tags 1 and 3 fire on a ball moving up out of the lane. Tag
        // 2 runs leftward and fires on the way back down.
        chain(26, L0, SENSOR | 1 << 8, 150, 56, 172, 56);
        chain(26, L0, SENSOR | 3 << 8, 150, 50, 172, 50);
        chain(26, L0, SENSOR | 2 << 8, 172, 70, 160, 70);

        // Flippers: zone z has the resting polygon A, the raised polygon B and their tiles
        flipper(0, 9, 10, 6, 7, 6, 48, 290, 22, 5, 3, 30, -25, false, 600);
        flipper(1, 11, 12, 97, 98, 8, 113, 290, 22, 5, 3, 30, -25, true, 600);
        flipper(2, 13, 14, 99, 100, 10, 14, 205, 18, 4, 3, 25, -20, false, 500);
        config[0] = 2;      // zones 0 and 2 answer key 1, zone 1 key 3
        config[1] = 1;
        config[2] = 0;
        config[3] = 2;
        config[4] = 1;
        for (int k = 0; k < 8; k++) {
            force[2 * k] = 0;           // along the flipper
            force[2 * k + 1] = -100;    // across it, away from its face
        }

        // Lower playfield, mirrored about x = 80.5
        for (int side = 0; side < 2; side++) {
            boolean right = side == 1;
            // Inlane guide between the outlane and the inlane
            guide(27, L0, WALL, mx(right, 21.5), 232, mx(right, 21.5), 262, mx(right, 36), 280);
            // Slingshot: kicker face towards the middle (33 left, 34 right, tag 1)
            int sling = right ? 34 : 33;
            double[] tri = {mx(right, 44), 232, mx(right, 44), 258, mx(right, 60), 272};
            // Side 2 runs from (60, 272) back to (44, 232) and is the kicker face. obstacle keeps
            // that flag on the same side when it reverses the mirrored triangle.
            obstacle(sling, L0, new int[] {WALL, WALL, 0x80 | 0x20 | 1 << 8}, tri);
            flash(right ? 11 : 10, right ? 22 : 21, tri);
            // Outlane (28: tag 2 left, 1 right) and inlane (24: tag 2 left, 1 right) rollovers
            sensorDown(28, L0, right ? 1 : 2, mx(right, 4), mx(right, 19), 245);
            sensorDown(24, L0, right ? 1 : 2, mx(right, 28), mx(right, 36), 245);
            // Outlane saver (2 left, 3 right): tag 1 kicks the ball back up, tag 2 is the plain
            // state (a piece of the side wall), tag 3 notes the kicked ball going up
            int saver = right ? 3 : 2;
            // Mirroring reverses x, so on the right the endpoints swap to keep this edge running
            // right to left. It faces up and acts on a ball coming down.
            chain(saver, L0, 0x80 | 0x7e | 1 << 8, mx(right, right ? 4 : 19), 258, mx(right, right ? 19 : 4), 258);
            // On the left the edge runs up at x 10, on the right down at x 151, so each faces the
            // middle.
            chain(saver, L0, WALL | 2 << 8, mx(right, 10), right ? 262 : 268, mx(right, 10), right ? 268 : 262);
            sensorUp(saver, L0, 3, mx(right, 4), mx(right, 19), 252);
        }
        lamp(12, 17, 16, 232);
        lamp(13, 15, 16, 224);
        lamp(14, 17, 145, 232);
        lamp(15, 15, 145, 224);
        lamp(26, 13, 12, 238);
        lamp(27, 13, 32, 238);
        lamp(28, 13, 129, 238);
        lamp(29, 13, 149, 238);
        lamp(30, 14, 80.5, 292);
        row(21, 5, 15, 64, 256, 8);        // bonus multiplier
        row(89, 5, 18, 64, 266, 8);

        // Top: the lock slots at the top-left (23, tags 1-3) with the shapes (16-18) that stand
        // for locked balls; the hurry (32) and spinner (8, tags 2 and 3) switches in the top
        // passage; three skill-shot lanes (15, tags 1-3) between two posts (0, tag 2)
        double[][] slots = {{31, 25}, {47, 18}, {63, 10}};
        for (int s = 0; s < 3; s++) {
            sensorLeft(23, L0, 1 + s, slots[s][0], s == 0 ? 22 : 8, slots[s][1] + 14);
            sensorRight(23, L0, 1 + s, slots[s][0], s == 0 ? 22 : 8, slots[s][1] + 14);
            // Radius 2R: a ball centre cannot get closer than two ball radii to the locked ball
            // this ring stands for.
            ring(16 + s, L0, slots[s][0], slots[s][1], 2 * R);
            // Image 54 is 13 px across, so -6 centres it on the slot.
            tile(94 + s, 54, (int) slots[s][0] - 6, (int) slots[s][1] - 6, 0, false);
        }
        sensorLeft(32, L0, 1, 90, 8, 20);
        sensorLeft(8, L0, 2, 80, 8, 20);
        sensorRight(8, L0, 3, 80, 8, 20);
        guide(0, L0, WALL | 2 << 8, 110, 22, 110, 38);
        guide(0, L0, WALL | 2 << 8, 130, 22, 130, 38);
        sensorDown(15, L0, 1, 92, 102, 42);
        sensorDown(15, L0, 2, 115, 125, 42);
        sensorDown(15, L0, 3, 138, 150, 42);
        for (int n = 0; n < 3; n++) {
            lamp(71 + n, 14, 97 + 23 * n, 30);
            lamp(74 + n, 13, 97 + 23 * n, 50);
            lamp(86 + n, 18, 97 + 23 * n, 58);
        }

        // Pop bumpers (5, 6, 7) lit by 106-108; catapult rollovers (0, tags 3, 4, 1) below them
        double[][] bumpers = {{68, 100}, {94, 100}, {81, 125}};
        for (int b = 0; b < 3; b++) {
            // The octagon sits at 8 + R = 14.5 px.
            disc(5 + b, L0, 0x80 | 0x30 | 1 << 8, bumpers[b][0], bumpers[b][1], 8, DataFiles.MID_BLUE);
            tile(106 + b, 20, (int) bumpers[b][0] - 6, (int) bumpers[b][1] - 6, 0, false);
        }
        int[] catapult = {3, 4, 1};
        for (int n = 0; n < 3; n++) {
            // One edge for each direction, so the rollover reports either way.
            sensorDown(0, L0, catapult[n], 57 + 19 * n, 67 + 19 * n, 152);
            sensorUp(0, L0, catapult[n], 57 + 19 * n, 67 + 19 * n, 152);
            lamp(54 + n, 16, 62 + 19 * n, 158);
        }
        row(37, 6, 14, 60, 140, 8);     // hurry
        // Mode hole (4, tag 2) with its slowing switch (8, tag 5); the diverter's two edge sets
        // (8, tags 1 and 6) are pieces of the side wall
        sensorDown(8, L0, 5, 72, 89, 166);
        sensorDown(4, L0, 2, 72, 89, 172);
        chain(8, L0, WALL | 1 << 8, 10, 90, 10, 84);
        chain(8, L0, WALL | 6 << 8, 10, 84, 10, 78);
        row(77, 3, 18, 72, 180, 8);
        row(155, 8, 16, 52, 190, 8);    // roulette
        lamp(165, 14, 72, 160);
        lamp(166, 15, 89, 160);
        // Saucer (4, tag 5) on the left wall, its re-arm switch (8, tag 4) and sweep lamps
        sensorDown(4, L0, 5, 4, 26, 168);
        sensorDown(8, L0, 4, 4, 26, 160);
        row(49, 5, 18, 28, 150, 7);
        // Standing target (4, tag 8) on the left wall
        obstacle(4, L0, new int[] {WALL | 8 << 8, WALL | 8 << 8, WALL | 8 << 8, WALL | 8 << 8},
                new double[] {11, 110, 11, 124, 15, 124, 15, 110});
        lamp(65, 13, 24, 112);
        lamp(66, 13, 24, 122);
        // Drop targets (19-22) on the right wall, standing while 17-20 are lit
        for (int d = 0; d < 4; d++) {
            double y = 120 + 16 * d;
            // The corners turn 90 degrees (cos 0.707 > 0.7), so obstacle mitres them R * 1.414,
            // about 9.2 px, out.
            obstacle(19 + d, L0, new int[] {WALL, WALL, WALL, WALL}, new double[] {146, y, 146, y + 11, 150, y + 11, 150, y});
            tile(17 + d, 19, 146, (int) y, 0, true);
            lamp(67 + d, 15, 137, y + 5);
            lamp(82 + d, 18, 156, y + 5);
        }

        rampA();
        upperRamp();
        for (int n = 0; n < 3; n++) {
            lamp(31 + n, 15, 121, 160 + 9 * n);
            lamp(34 + n, 15, 40, 160 + 9 * n);
        }
        row(43, 6, 15, 60, 205, 8);
        row(57, 3, 17, 113, 212, 8);
        row(60, 3, 17, 32, 212, 8);
        lamp(63, 16, 40, 130);
        lamp(64, 16, 121, 130);
        lamp(80, 14, 141, 70);
        lamp(81, 18, 141, 80);
        lamp(163, 17, 150, 62);
        lamp(164, 15, 150, 100);

        patterns();
        artTiles();
    }

    /**
     * Ramp A (layer 1): a U over the playfield. Entered from below on the right (4, tag 1; lanes
     * 57-59 on 4:7 before it) or on the left (4, tag 6; lanes 60-62 on 4:3 before it), left at
     * the other foot (29, tags 2 and 1). A branch at the top-left leads on to the upper ramp (31,
     * tag 1); 31, tags 2 and 3 light 63 and 64. At the top-right a pocket behind the jackpot gate
     * (29, tag 3) holds the jackpot hole (29, tag 4); a chute down the left takes the jackpot
     * ball back to the playfield (29, tag 2).
     */
    static void rampA() {
        int c = DataFiles.GREEN;
        // Feet and channels
        sensorUp(4, L0, 3, 28, 52, 226);
        sensorUp(4, L0, 6, 28, 52, 218);
        sensorUp(4, L0, 7, 109, 133, 226);
        sensorUp(4, L0, 1, 109, 133, 218);
        sensorDown(29, L1, 2, 28, 52, 222);
        sensorDown(29, L1, 1, 109, 133, 222);
        sensorUp(31, L1, 2, 28, 52, 150);
        sensorUp(31, L1, 3, 109, 133, 150);
        // The channels end at y 75, where the inner arc starts and ends: 80.5 - 28.5 = 52, 80.5 +
        // 28.5 = 109.
        guideArt(29, L1, c, 52, 212, 52, 75);
        guideArt(29, L1, c, 109, 75, 109, 212);
        guideArt(29, L1, c, 28, 212, 28, 42);
        guideArt(29, L1, c, 133, 90, 133, 212);
        // Inner arc round (80.5, 75), radius 28.5; outer arc radius 52.5 from 120 to 25 degrees
        guideArt(29, L1, c, arc(80.5, 75, 28.5, 180, 0, 8));
        // Ends at 120 degrees: (80.5 - 26.25, 75 - 45.5) = (54.25, 29.5), the branch's end. At 25
        // degrees: (128.1, 52.8), the pocket mouth.
        guideArt(29, L1, c, arc(80.5, 75, 52.5, 120, 25, 6));
        // Branch to the upper ramp, across the gap between the left channel and the outer arc
        chain(31, L1, SENSOR | 1 << 8, 28, 42, 54.25, 29.5);
        // Jackpot pocket
        double[] mouth = {128.1, 52.8, 133, 90};
        chain(29, L1, WALL | 3 << 8, mouth);
        // Once in each direction, so the gate blocks from both sides.
        chain(29, L1, WALL | 3 << 8, mouth[2], mouth[3], mouth[0], mouth[1]);
        line(art[L1], mouth[0], mouth[1], mouth[2], mouth[3], DataFiles.ORANGE);
        guideArt(29, L1, c, 128.1, 52.8, 152, 60, 152, 104, 133, 96);
        sensorLeft(29, L1, 4, 142, 60, 98);
        sensorRight(29, L1, 4, 142, 60, 98);
        // Chute from the jackpot's return point (9, 24) down to the playfield
        guideArt(29, L1, c, -3, 12, -3, 70, 10, 96);
        guideArt(29, L1, c, 21, 20, 21, 62, 34, 86);
        guideArt(29, L1, c, -3, 12, 21, 12);
        sensorDown(29, L1, 2, 8, 40, 96);
    }

    /**
     * The upper ramp (layer 2), from the branch at ramp A's top-left over the top of the table to
     * the skill-shot lanes (30, tag 1); a ball that falls back drops onto ramp A again (30, tag 2).
     */
    static void upperRamp() {
        int c = DataFiles.YELLOW;
        chain(30, L2, SENSOR | 2 << 8, 56, 26, 26, 39);
        guideArt(30, L2, c, 28, 42, 28, 10, 40, 0, 176, 0);
        guideArt(30, L2, c, 54.25, 29.5, 56, 24, 130, 24, 146, 40);
        guideArt(30, L2, c, 164, 8, 164, 40);
        sensorDown(30, L2, 1, 130, 170, 40);
    }

    static double mx(boolean mirrored, double x) {
        // Mirrors about x = 80.5: 21.5 becomes 139.5.
        return mirrored ? 161 - x : x;
    }

    // Sensors: a one-sided edge that reports balls crossing it in one direction
    static void sensorDown(int polygon, int layer, int tag, double x0, double x1, double y) {
        // Right to left gives the normal (0, -1), up, so it reports balls moving down. Mirrored x0
        // > x1 is sorted here.
        chain(polygon, layer, SENSOR | tag << 8, Math.max(x0, x1), y, Math.min(x0, x1), y);
    }

    static void sensorUp(int polygon, int layer, int tag, double x0, double x1, double y) {
        // Left to right, normal down: it reports balls moving up.
        chain(polygon, layer, SENSOR | tag << 8, Math.min(x0, x1), y, Math.max(x0, x1), y);
    }

    static void sensorLeft(int polygon, int layer, int tag, double x, double y0, double y1) {
        // Runs up, normal to the right: it reports balls moving left.
        chain(polygon, layer, SENSOR | tag << 8, x, y1, x, y0);
    }

    static void sensorRight(int polygon, int layer, int tag, double x, double y0, double y1) {
        // Runs down, normal to the left: it reports balls moving right.
        chain(polygon, layer, SENSOR | tag << 8, x, y0, x, y1);
    }

    // Points round an arc, from angle a0 to a1 (degrees, counter-clockwise on paper, y up)
    static double[] arc(double cx, double cy, double r, double a0, double a1, int pieces) {
        // pieces + 1 points, both ends included.
        double[] xy = new double[2 * (pieces + 1)];
        for (int i = 0; i <= pieces; i++) {
            double a = Math.toRadians(a0 + (a1 - a0) * i / pieces);
            xy[2 * i] = cx + r * Math.cos(a);
            xy[2 * i + 1] = cy - r * Math.sin(a);
        }
        return xy;
    }

    // A thin wall drawn as a line, its edges R + 1.5 px round it on both sides
    static void guide(int polygon, int layer, int flags, double... xy) {
        guideArt(polygon, layer, DataFiles.MID_BLUE, flags, xy);
    }

    /**
     * A call with a double[] as its fifth argument goes to the form that takes flags. Coordinates
     * given one by one, or an array in fourth place, come here with WALL.
     */
    static void guideArt(int polygon, int layer, int colour, double... xy) {
        guideArt(polygon, layer, colour, WALL, xy);
    }

    static void guideArt(int polygon, int layer, int colour, int flags, double[] xy) {
        int n = xy.length / 2;
        double[] up = new double[2 * n], down = new double[2 * n];
        for (int i = 0; i < n; i++) {
            // R + 1.5 = 8 px: the ball's radius plus half the 3 px line drawn.
            double[] o = miter(xy, i, R + 1.5);
            up[2 * i] = xy[2 * i] + o[0];
            up[2 * i + 1] = xy[2 * i + 1] + o[1];
            down[2 * i] = xy[2 * i] - o[0];
            down[2 * i + 1] = xy[2 * i + 1] - o[1];
        }
        // The upper offsets from last to first, the lower ones forward, then the last upper point
        // again to close. That is 2n + 1 points, and both long sides face away from the line. The
        // ends are cut square.
        double[] loop = new double[4 * n + 2];
        int k = 0;
        for (int i = n - 1; i >= 0; i--) {
            loop[k++] = up[2 * i];
            loop[k++] = up[2 * i + 1];
        }
        for (int i = 0; i < n; i++) {
            loop[k++] = down[2 * i];
            loop[k++] = down[2 * i + 1];
        }
        loop[k++] = up[2 * n - 2];
        loop[k++] = up[2 * n - 1];
        chain(polygon, layer, flags, loop);
        for (int i = 0; i + 1 < n; i++) {
            line(art[layer], xy[2 * i], xy[2 * i + 1], xy[2 * i + 2], xy[2 * i + 3], colour);
        }
    }

    // Offset of point i of a polyline to its upper side (normal (dy, -dx)), mitred at joints
    static double[] miter(double[] xy, int i, double d) {
        int n = xy.length / 2;
        double nx = 0, ny = 0;
        for (int s = Math.max(0, i - 1); s <= Math.min(n - 2, i); s++) {
            double dx = xy[2 * s + 2] - xy[2 * s], dy = xy[2 * s + 3] - xy[2 * s + 1];
            double len = Math.sqrt(dx * dx + dy * dy);
            nx += dy / len;
            ny += -dx / len;
        }
        double len = Math.sqrt(nx * nx + ny * ny);
        nx /= len;
        ny /= len;
        double scale = d;
        // Endpoints keep the plain normal. Interior points divide by the cosine of half the turn,
        // held at 0.5 or more, so a turn sharper than 120 degrees moves out at most 2d. A right
        // angle gives 8 / 0.707 = 11.3.
        if (i > 0 && i < n - 1) {
            double dx = xy[2 * i + 2] - xy[2 * i], dy = xy[2 * i + 3] - xy[2 * i + 1];
            double l = Math.sqrt(dx * dx + dy * dy);
            scale = d / Math.max(0.5, (nx * dy / l - ny * dx / l));
        }
        return new double[] {nx * scale, ny * scale};
    }

    /**
     * A convex obstacle drawn as the filled shape xy, its edges R px outside it; flags[i] is for
     * the side from point i to point i + 1. The points are taken in the order that makes the
     * normals point out (counter-clockwise on screen).
     */
    static void obstacle(int polygon, int layer, int[] flags, double[] xy) {
        int n = xy.length / 2;
        double area = 0;
        // Shoelace sum with y down: a negative sum is counter-clockwise on screen. The standing
        // target gives -112 and keeps its order.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
        }
        double[] pts = new double[2 * n];
        int[] sides = new int[n];
        for (int i = 0; i < n; i++) {
            // Reversed order starting at point 0: 0, n - 1, ..., 1. New side i is old side n - 1 -
            // i, so each flag stays on its physical side.
            int k = area < 0 ? i : (n - i) % n;
            pts[2 * i] = xy[2 * k];
            pts[2 * i + 1] = xy[2 * k + 1];
            sides[i] = flags[area < 0 ? i : (2 * n - i - 1) % n];
        }
        layers[polygon] = layer;
        List<Integer> run = new ArrayList<>();
        // i runs up to n so the first corner is emitted again and the run closes; vertex() merges
        // the repeat.
        for (int i = 0; i <= n; i++) {
            // Each corner moves out along both sides' normals; a sharp corner is cut off
            int c = i % n, a = (c + n - 1) % n, b = (c + 1) % n;
            double[] n1 = outward(pts[2 * a], pts[2 * a + 1], pts[2 * c], pts[2 * c + 1]);
            double[] n2 = outward(pts[2 * c], pts[2 * c + 1], pts[2 * b], pts[2 * b + 1]);
            double sx = n1[0] + n2[0], sy = n1[1] + n2[1];
            // The cosine of half the turn at corner c.
            double cos = Math.sqrt(sx * sx + sy * sy) / 2;
            double x = pts[2 * c], y = pts[2 * c + 1];
            // Above 0.7 (turns under about 91 degrees) one vertex goes R / cos out along the
            // bisector. Sharper corners get one vertex per side, joined by an untagged WALL bevel.
            if (cos > 0.7) {
                if (i > 0) {
                    run.add(sides[i - 1]);
                }
                run.add(vertex(x + sx / (2 * cos * cos) * R, y + sy / (2 * cos * cos) * R));
            } else {
                if (i > 0) {
                    run.add(sides[i - 1]);
                    run.add(vertex(x + n1[0] * R, y + n1[1] * R));
                    run.add(WALL);
                }
                run.add(vertex(x + n2[0] * R, y + n2[1] * R));
            }
        }
        addRun(polygon, run);
        fill(art[layer], 176, 336, xy, DataFiles.MID_BLUE);
    }

    // The collision normal (-dy, dx) of an edge, of length 1
    static double[] outward(double x0, double y0, double x1, double y1) {
        double dx = x1 - x0, dy = y1 - y0, len = Math.sqrt(dx * dx + dy * dy);
        return new double[] {-dy / len, dx / len};
    }

    // A round obstacle: an octagon R px outside a disc of radius r
    static void disc(int polygon, int layer, int flags, double cx, double cy, double r, int colour) {
        // The octagon's vertices are at r + R, but its flat sides are only cos 22.5 degrees, about
        // 0.924, as far out: 9.5 gives 8.8 for the centre post.
        ring(polygon, layer, flags, cx, cy, r + R);
        if (colour >= 0) {
            for (int y = (int) (cy - r); y <= cy + r; y++) {
                for (int x = (int) (cx - r); x <= cx + r; x++) {
                    if ((x + 0.5 - cx) * (x + 0.5 - cx) + (y + 0.5 - cy) * (y + 0.5 - cy) <= r * r) {
                        art[layer][y * 176 + x] = (byte) colour;
                    }
                }
            }
        }
    }

    static void ring(int polygon, int layer, double cx, double cy, double r) {
        ring(polygon, layer, WALL, cx, cy, r);
    }

    // Octagon of outer radius r, counter-clockwise on screen so its normals point out
    static void ring(int polygon, int layer, int flags, double cx, double cy, double r) {
        double[] xy = new double[18];
        for (int i = 0; i <= 8; i++) {
            // Angles decrease with y down, which runs counter-clockwise on screen. i = 8 repeats
            // point 0 to close the loop.
            double a = Math.toRadians(22.5 - 45 * i);
            xy[2 * i] = cx + r * Math.cos(a);
            xy[2 * i + 1] = cy + r * Math.sin(a);
        }
        chain(polygon, layer, flags, xy);
    }

    // A lamp: tile j showing image at (x, y), its centre
    static void lamp(int j, int image, double x, double y) {
        // -3 centres the 6 px lamp discs, images 13..18.
        tile(j, image, (int) Math.round(x) - 3, (int) Math.round(y) - 3, 0, false);
    }

    static void row(int first, int count, int image, double x, double y, double step) {
        for (int i = 0; i < count; i++) {
            lamp(first + i, image, x + step * i, y);
        }
    }

    // Flash tile j over a slingshot, in image id
    static void flash(int j, int image, double[] tri) {
        int x0 = (int) Math.floor(Math.min(tri[0], Math.min(tri[2], tri[4])));
        int y0 = (int) Math.floor(Math.min(tri[1], Math.min(tri[3], tri[5])));
        // +1 so the last column and row are included: the left sling's 44..60 by 232..272 gives
        // 17x41.
        int w = (int) Math.ceil(Math.max(tri[0], Math.max(tri[2], tri[4]))) - x0 + 1;
        int h = (int) Math.ceil(Math.max(tri[1], Math.max(tri[3], tri[5]))) - y0 + 1;
        byte[] raster = new byte[w * h];
        double[] local = tri.clone();
        for (int k = 0; k < 6; k += 2) {
            local[k] -= x0;
            local[k + 1] -= y0;
        }
        fill(raster, w, h, local, DataFiles.YELLOW);
        DataFiles.images[image] = DataFiles.image(w, h, 0, raster);
        tile(j, image, x0, y0, 0, false);
    }

    static void lampImages() {
        int[] colours = {DataFiles.YELLOW, DataFiles.RED, DataFiles.GREEN, DataFiles.LIGHT_BLUE, DataFiles.WHITE, DataFiles.ORANGE};
        for (int i = 0; i < colours.length; i++) {
            DataFiles.images[13 + i] = DataFiles.disc(6, colours[i]);
        }
        DataFiles.images[19] = DataFiles.rect(4, 11, DataFiles.WHITE);
        DataFiles.images[20] = DataFiles.disc(12, DataFiles.RED);
        DataFiles.images[23] = DataFiles.disc(7, DataFiles.WHITE);
        DataFiles.images[12] = DataFiles.rect(10, 14, DataFiles.GREY);
    }

    // Lamp patterns 0..23: period in ms per step, then the lit steps
    static void patterns() {
        String[] chase = {"1000", "0100", "0010", "0001"};
        for (int i = 0; i < 4; i++) {
            pattern(i, 200, chase[i]);
            pattern(9 + i, 150, chase[i]);
            pattern(20 + i, 100, chase[i]);
        }
        pattern(4, 200, "1010");
        pattern(5, 100, "10");
        pattern(6, 150, "1100");
        pattern(7, 150, "0011");
        pattern(8, 300, "10");
        pattern(13, 100, "100");
        pattern(14, 100, "010");
        pattern(15, 100, "001");
        pattern(16, 200, "1");
        pattern(17, 115, "10");
        pattern(18, 250, "10");
        pattern(19, 250, "01");
    }

    // A wall drawn along a chain: the collision chain as given, the picture R + 1.5 px behind it
    static void wall(int polygon, int layer, double... xy) {
        chain(polygon, layer, WALL, xy);
        for (int k = 0; k + 3 < xy.length; k += 2) {
            double dx = xy[k + 2] - xy[k], dy = xy[k + 3] - xy[k + 1];
            double len = Math.sqrt(dx * dx + dy * dy);
            // The offset (dy, -dx) is opposite to the collision normal, so the picture lies behind
            // the edge: the left side, running up at x 10, is drawn at x 2.
            double ox = dy / len * (R + 1.5), oy = -dx / len * (R + 1.5);
            line(art[layer], xy[k] + ox, xy[k + 1] + oy, xy[k + 2] + ox, xy[k + 3] + oy, DataFiles.MID_BLUE);
        }
    }

    // One run of edges through the points, all with the same flags; long edges are split
    static void chain(int polygon, int layer, int flags, double... xy) {
        // The last call sets the layer, so all runs of one polygon must share one.
        layers[polygon] = layer;
        List<Integer> run = new ArrayList<>();
        run.add(vertex(xy[0], xy[1]));
        for (int k = 0; k + 3 < xy.length; k += 2) {
            // Edges of at most 80 px along the longer axis: the 176 px floor becomes 3 edges. A
            // zero-length step adds no edge.
            int pieces = (int) Math.ceil(Math.max(Math.abs(xy[k + 2] - xy[k]), Math.abs(xy[k + 3] - xy[k + 1])) / 80);
            for (int s = 1; s <= pieces; s++) {
                run.add(flags);
                run.add(vertex(xy[k] + (xy[k + 2] - xy[k]) * s / pieces, xy[k + 1] + (xy[k + 3] - xy[k + 1]) * s / pieces));
            }
        }
        addRun(polygon, run);
    }

    static void addRun(int polygon, List<Integer> run) {
        int[] r = new int[run.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = run.get(i);
        }
        runs.get(polygon).add(r);
    }

    // Vertex units: 4096 across the 176 px width
    static int vertex(double x, double y) {
        // 176 px gives 4096 and 336 px gives 7820, both within a short. Points that round to the
        // same units share one index.
        int vx = (int) Math.round(x * 4096 / 176), vy = (int) Math.round(y * 4096 / 176);
        for (int i = 0; i < vertices.size(); i++) {
            if (vertices.get(i)[0] == vx && vertices.get(i)[1] == vy) {
                return i;
            }
        }
        vertices.add(new int[] {vx, vy});
        return vertices.size() - 1;
    }

    static void tile(int j, int image, int x, int y, int depth, boolean on) {
        tiles[2 + j * 5] = (short) image;
        tiles[2 + j * 5 + 1] = (short) x;
        tiles[2 + j * 5 + 2] = (short) y;
        tiles[2 + j * 5 + 3] = 0;
        // Depth above bit 0, which holds "on".
        tiles[2 + j * 5 + 4] = (short) (depth << 1 | (on ? 1 : 0));
    }

    // Lamp pattern: period in ms per step, lit steps as '1' from the first step on
    static void pattern(int id, int period, String bits) {
        // The period sits above the low six bits, which hold the step count (at most 63). Pattern
        // 4 (200 ms, "1010") becomes 12804 and 10; the first step is the highest bit.
        patterns[2 * id] = period << 6 | bits.length();
        patterns[2 * id + 1] = Integer.parseInt(bits, 2);
    }

    /**
     * A flipper in zone z: a capsule from the pivot (radius rPivot) to the tip (rTip), resting at
     * angle rest and raised to angle up (degrees, 0 = pointing right, positive = down). Mirrored
     * flippers point left. Polygon A (resting) is tagged 1 on its underside, polygon B (raised) 2
     * on its top: the zone is swept between those two edges. Each position has its picture tile.
     */
    static void flipper(int z, int polyA, int polyB, int tileRest, int tileUp, int image, double px, double py,
            double length, double rPivot, double rTip, double rest, double up, boolean mirrored, int strength) {
        capsule(polyA, tileRest, image, px, py, length, rPivot, rTip, rest, mirrored, 1 << 8, 0);
        capsule(polyB, tileUp, image + 1, px, py, length, rPivot, rTip, up, mirrored, 0, 2 << 8);
        int base = 2 + z * 9;
        // 65536 / 176 units per px, divided by 256: 48 px gives 70, 113 gives 164, 290 gives 422.
        zones[base] = (int) Math.round(px * 65536 / 176 / 256);
        zones[base + 1] = (int) Math.round(py * 65536 / 176 / 256);
        zones[base + 2] = polyA;
        zones[base + 3] = polyB;
        zones[base + 4] = tileRest;
        zones[base + 5] = tileUp;
        // The tags of the two edges between which the zone sweeps.
        zones[base + 6] = 1;
        zones[base + 7] = 2;
        zones[base + 8] = strength;
    }

    static void capsule(int polygon, int tile, int image, double px, double py, double length, double rPivot,
            double rTip, double angle, boolean mirrored, int bottomTag, int topTag) {
        double a = Math.toRadians(angle);
        double dx = Math.cos(a), dy = Math.sin(a), nx = dy, ny = -dx;   // n points up from the flipper
        double tx = px + dx * length, ty = py + dy * length;
        // A hexagon R outside the drawn capsule, with points only at the ends, not a rounded
        // outline.
        double rp = rPivot + R, rt = rTip + R;
        double[] pts = {
            tx + nx * rt, ty + ny * rt,     // tip top
            px + nx * rp, py + ny * rp,     // pivot top
            px - dx * rp, py - dy * rp,     // pivot back
            px - nx * rp, py - ny * rp,     // pivot bottom
            tx - nx * rt, ty - ny * rt,     // tip bottom
            tx + dx * rt, ty + dy * rt,     // tip end
        };
        int[] tags = {topTag, 0, 0, bottomTag, 0, 0};
        if (mirrored) {
            for (int k = 0; k < 12; k += 2) {
                pts[k] = 2 * px - pts[k];
            }
        }
        layers[polygon] = 0;
        List<Integer> run = new ArrayList<>();
        for (int k = 0; k <= 6; k++) {
            // Mirroring reverses the winding, so the points are walked backwards. Tags are looked
            // up by point so the top and bottom edges keep them either way.
            int i = mirrored ? (6 - k) % 6 : k % 6;
            if (k > 0) {
                run.add(WALL | tags[mirrored ? i : (i + 5) % 6]);
            }
            run.add(vertex(pts[2 * i], pts[2 * i + 1]));
        }
        addRun(polygon, run);
        // The picture: the capsule without the ball's radius
        double ex = mirrored ? px - dx * length : tx;
        // The box grows by rPivot + 1 at both ends, which covers the tip while rTip <= rPivot, as
        // in every call here.
        int x0 = (int) Math.floor(Math.min(px, ex) - rPivot - 1), y0 = (int) Math.floor(Math.min(py, ty) - rPivot - 1);
        int w = (int) Math.ceil(Math.max(px, ex) + rPivot + 1) - x0, h = (int) Math.ceil(Math.max(py, ty) + rPivot + 1) - y0;
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double qx = x0 + x + 0.5 - px, qy = y0 + y + 0.5 - py;
                double along = (mirrored ? -qx : qx) * dx + qy * dy;
                double t = Math.max(0, Math.min(length, along));
                double cx = (mirrored ? -dx : dx) * t, cy = dy * t;
                double radius = rPivot + (rTip - rPivot) * t / length;
                if ((qx - cx) * (qx - cx) + (qy - cy) * (qy - cy) <= radius * radius) {
                    pixels[y * w + x] = (byte) DataFiles.WHITE;
                }
            }
        }
        DataFiles.images[image] = DataFiles.image(w, h, 0, pixels);
        tile(tile, image, x0, y0, 0, true);
    }

    // A line 3 px thick, round-ended, into a 176x336 raster
    static void line(byte[] raster, double x0, double y0, double x1, double y1, int colour) {
        // Clipped to the 176x336 raster; pixels outside are dropped.
        int minX = (int) Math.max(0, Math.floor(Math.min(x0, x1) - 2)), maxX = (int) Math.min(175, Math.ceil(Math.max(x0, x1) + 2));
        int minY = (int) Math.max(0, Math.floor(Math.min(y0, y1) - 2)), maxY = (int) Math.min(335, Math.ceil(Math.max(y0, y1) + 2));
        double dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double qx = x + 0.5 - x0, qy = y + 0.5 - y0;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (qx * dx + qy * dy) / len2));
                double ex = qx - t * dx, ey = qy - t * dy;
                // Within 1.5 px of the segment: 3 px wide with round ends.
                if (ex * ex + ey * ey <= 2.25) {
                    raster[y * 176 + x] = (byte) colour;
                }
            }
        }
    }

    // Fills the polygon xy into a w x h raster
    static void fill(byte[] raster, int w, int h, double[] xy, int colour) {
        int n = xy.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double px = x + 0.5, py = y + 0.5;
                boolean inside = false;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    // Even-odd test at pixel centres. A horizontal edge never passes the first
                    // test, so the division never sees a zero.
                    if ((xy[2 * i + 1] > py) != (xy[2 * j + 1] > py)
                            && px < (xy[2 * j] - xy[2 * i]) * (py - xy[2 * i + 1]) / (xy[2 * j + 1] - xy[2 * i + 1]) + xy[2 * i]) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    raster[y * w + x] = (byte) colour;
                }
            }
        }
    }

    /**
     * The wall pictures go in bands of 176x56 px: the playfield's six in images and tiles 0..5
     * (depth 0), ramp A's four in images 24..27 and tiles 167..170 (depth 1, over the playfield's
     * balls), the upper ramp's two in images 28, 29 and tiles 171, 172 (depth 2). Unused tiles take
     * the depth of the tile before them, so the depths never decrease.
     */
    static void artTiles() {
        int[][] bands = {{L0, 6, 0, 0}, {L1, 4, 24, 167}, {L2, 2, 28, 171}};
        for (int[] b : bands) {
            // 56-row bands: six cover all 336 rows, ramp A's four cover rows 0..223, the upper
            // ramp's two rows 0..111.
            for (int k = 0; k < b[1]; k++) {
                byte[] pixels = new byte[176 * 56];
                System.arraycopy(art[b[0]], k * 176 * 56, pixels, 0, pixels.length);
                DataFiles.images[b[2] + k] = DataFiles.image(176, 56, 0, pixels);
                tile(b[3] + k, b[2] + k, 0, k * 56, b[0], true);
            }
        }
        // Starts at 1 because tile 0 always holds a playfield band. Clearing bit 0 keeps these
        // tiles off.
        for (int j = 1; j < TILES; j++) {
            if (tiles[2 + j * 5] < 0) {
                tiles[2 + j * 5 + 4] = (short) (tiles[2 + (j - 1) * 5 + 4] & ~1);
            }
        }
    }

    static byte[] bank0() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {10, 11, 8, 9, 12});         // sprite groups loaded with the table
        for (int v : zones) {
            out.writeInt(v);
        }
        out.write(config);
        out.writeShort(0);                                  // layer 0's camera origin
        out.writeShort(0);
        for (int v : patterns) {
            out.writeInt(v);
        }
        for (short v : tiles) {
            out.writeShort(v);
        }
        // Everything before this point takes 5 + 116 + 13 + 4 + 192 + 1804 = 2134 bytes.
        int start = out.size();
        out.writeShort(vertices.size());
        for (int[] v : vertices) {
            out.writeShort(v[0]);
            out.writeShort(v[1]);
        }
        out.writeShort(POLYGONS);
        for (int p = 0; p < POLYGONS; p++) {
            int edges = 0;
            for (int[] r : runs.get(p)) {
                // Each run holds one more vertex than edges.
                edges += (r.length - 1) / 2;
            }
            out.writeShort(layers[p]);
            out.writeShort(edges);
            for (int[] r : runs.get(p)) {
                out.writeShort((r.length - 1) / 2);
                for (int v : r) {
                    out.writeShort(v);
                }
            }
        }
        // The geometry is padded to 4972 bytes, so force starts at byte 7106 and the file ends at
        // 7122.
        if (out.size() - start > 4972) {
            throw new IOException("table geometry too large: " + (out.size() - start) + " bytes");
        }
        while (out.size() - start < 4972) {
            out.writeShort(0);
        }
        out.write(force);
        if (out.size() != 7122) {
            throw new IOException("/b0 is " + out.size() + " bytes");
        }
        return bytes.toByteArray();
    }
}
