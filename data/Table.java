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
    static final double R = 6.5;            // ball radius, px
    static final int WALL = 0x40;           // solid edge; the loader sets bit 0 (enabled)
    static final int SENSOR = 0;            // reports its tag, does not block
    static final int POLYGONS = 36;
    static final int TILES = 180;

    static List<int[]> vertices = new ArrayList<>();
    static int[] layers = new int[POLYGONS];
    static List<List<int[]>> runs = new ArrayList<>();  // per polygon: runs of {start, flags, end, flags, end...}
    static short[] tiles = new short[2 + TILES * 5];
    static int[] zones = new int[29];
    static byte[] config = new byte[13];
    static int[] patterns = new int[48];
    static byte[] force = new byte[16];
    static byte[] art = new byte[176 * 336];

    static void build() {
        for (int p = 0; p < POLYGONS; p++) {
            runs.add(new ArrayList<>());
        }
        for (int j = 0; j < TILES; j++) {
            tiles[2 + j * 5] = -1;
        }
        tiles[1] = TILES;

        // Outer wall, clockwise from the left slope's foot round to the right slope's foot
        wall(25, 0, 40, 283, 10, 250, 10, 10, 132, 10, 170, 48, 170, 318, 166, 318, 166, 60, 151.5, 60,
                151.5, 250, 120, 283);
        // Drain: crossing it downwards ends the ball (polygon 4, tag 4), with a floor below it
        chain(4, 0, SENSOR | 4 << 8, 176, 326, 0, 326);
        chain(27, 0, WALL, 176, 334, 0, 334);
        // Shooter lane: the gate (35) holds the lane shut until the plunger is pulled; leaving the
        // lane lets the ball be nudged (polygon 26, tag 1)
        chain(35, 0, WALL, 166, 100, 170, 100);
        chain(26, 0, SENSOR | 1 << 8, 150, 56, 170, 56);
        tile(9, 12, 163, 303, 0, true);
        DataFiles.images[12] = DataFiles.rect(10, 14, DataFiles.GREY);

        // Flippers: zone z has the resting polygon A, the raised polygon B and their tiles
        flipper(0, 9, 10, 6, 7, 6, 48, 290, 22, 5, 3, 30, -25, false, 600);
        flipper(1, 11, 12, 97, 98, 8, 112, 290, 22, 5, 3, 30, -25, true, 600);
        flipper(2, 13, 14, 99, 100, 10, 16, 168, 18, 4, 3, 25, -20, false, 500);
        // Zones 0 and 2 answer key 1, zone 1 key 3
        config[0] = 2;
        config[1] = 1;
        config[2] = 0;
        config[3] = 2;
        config[4] = 1;
        // Push profile from the pivot (step 0) to the tip (step 7): (along, across) the flipper
        for (int k = 0; k < 8; k++) {
            force[2 * k] = 0;
            force[2 * k + 1] = -100;
        }
        for (int id = 0; id < 24; id++) {
            pattern(id, 100, "10");
        }
        artTiles();
    }

    // A wall drawn along a chain: the collision chain as given, the picture R + 1.5 px behind it
    static void wall(int polygon, int layer, double... xy) {
        chain(polygon, layer, WALL, xy);
        for (int k = 0; k + 3 < xy.length; k += 2) {
            double dx = xy[k + 2] - xy[k], dy = xy[k + 3] - xy[k + 1];
            double len = Math.sqrt(dx * dx + dy * dy);
            double ox = dy / len * (R + 1.5), oy = -dx / len * (R + 1.5);
            segment(art, 176, 336, xy[k] + ox, xy[k + 1] + oy, xy[k + 2] + ox, xy[k + 3] + oy, 1.5,
                    DataFiles.MID_BLUE);
        }
    }

    // One run of edges through the points, all with the same flags; long edges are split
    static void chain(int polygon, int layer, int flags, double... xy) {
        layers[polygon] = layer;
        List<Integer> run = new ArrayList<>();
        run.add(vertex(xy[0], xy[1]));
        for (int k = 0; k + 3 < xy.length; k += 2) {
            int pieces = (int) Math.ceil(Math.max(Math.abs(xy[k + 2] - xy[k]), Math.abs(xy[k + 3] - xy[k + 1])) / 80);
            for (int s = 1; s <= pieces; s++) {
                run.add(flags);
                run.add(vertex(xy[k] + (xy[k + 2] - xy[k]) * s / pieces, xy[k + 1] + (xy[k + 3] - xy[k + 1]) * s / pieces));
            }
        }
        int[] r = new int[run.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = run.get(i);
        }
        runs.get(polygon).add(r);
    }

    // Vertex units: 4096 across the 176 px width
    static int vertex(double x, double y) {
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
        tiles[2 + j * 5 + 4] = (short) (depth << 1 | (on ? 1 : 0));
    }

    // Lamp pattern: period in ms per step, lit steps as '1' from the first step on
    static void pattern(int id, int period, String bits) {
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
        zones[base] = (int) Math.round(px * 65536 / 176 / 256);
        zones[base + 1] = (int) Math.round(py * 65536 / 176 / 256);
        zones[base + 2] = polyA;
        zones[base + 3] = polyB;
        zones[base + 4] = tileRest;
        zones[base + 5] = tileUp;
        zones[base + 6] = 1;
        zones[base + 7] = 2;
        zones[base + 8] = strength;
    }

    static void capsule(int polygon, int tile, int image, double px, double py, double length, double rPivot,
            double rTip, double angle, boolean mirrored, int bottomTag, int topTag) {
        double a = Math.toRadians(angle);
        double dx = Math.cos(a), dy = Math.sin(a), nx = dy, ny = -dx;   // n points up from the flipper
        double tx = px + dx * length, ty = py + dy * length;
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
            int i = mirrored ? (6 - k) % 6 : k % 6;
            if (k > 0) {
                run.add(WALL | tags[mirrored ? i : (i + 5) % 6]);
            }
            run.add(vertex(pts[2 * i], pts[2 * i + 1]));
        }
        int[] r = new int[run.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = run.get(i);
        }
        runs.get(polygon).add(r);
        // The picture: the capsule without the ball's radius
        double ex = mirrored ? px - dx * length : tx;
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

    // Draws a thick segment (round ends) into a raster
    static void segment(byte[] raster, int w, int h, double x0, double y0, double x1, double y1, double half, int colour) {
        int minX = (int) Math.max(0, Math.floor(Math.min(x0, x1) - half)), maxX = (int) Math.min(w - 1, Math.ceil(Math.max(x0, x1) + half));
        int minY = (int) Math.max(0, Math.floor(Math.min(y0, y1) - half)), maxY = (int) Math.min(h - 1, Math.ceil(Math.max(y0, y1) + half));
        double dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double qx = x + 0.5 - x0, qy = y + 0.5 - y0;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (qx * dx + qy * dy) / len2));
                double ex = qx - t * dx, ey = qy - t * dy;
                if (ex * ex + ey * ey <= half * half) {
                    raster[y * w + x] = (byte) colour;
                }
            }
        }
    }

    // The wall pictures go in six bands of 176x56 px, images and tiles 0..5
    static void artTiles() {
        for (int b = 0; b < 6; b++) {
            byte[] pixels = new byte[176 * 56];
            System.arraycopy(art, b * 176 * 56, pixels, 0, pixels.length);
            DataFiles.images[b] = DataFiles.image(176, 56, 0, pixels);
            tile(b, b, 0, b * 56, 0, true);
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
