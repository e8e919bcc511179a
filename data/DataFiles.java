import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Builds the game's data files from readable sources: texts.txt (the texts), the tables below
 * (keys, menus, images, sounds) and Table.java (the pinball table in /b0). The build compiles both
 * and runs {@code DataFiles data <output folder>}; the layouts are those the game's loaders
 * read (see MainCanvas.loadData, loadTexts, loadImageGroup, loadSoundGroup and loadTableData).
 */
public class DataFiles {
    /**
     * Every index 0..118 must appear in texts.txt, or readTexts throws.
     */
    static final int TEXTS = 119;
    // Text groups: texts[bounds[g] .. bounds[g + 1]) are group g
    static final int[] TEXT_GROUPS = {0, 25, 54, 115, 116, 119};

    // Sprite groups: first image id and count of each group g0..g12; an image's slot is its id
    static final int[] GROUP_FIRST = {0, 6, 12, 18, 24, 30, 36, 42, 61, 63, 47, 55, 65};
    /**
     * Together with GROUP_FIRST this covers ids 0..68 exactly once (0-46, 47-54, 55-60, 61-62,
     * 63-64, 65-68), so each image lands in one group file. Groups 8 to 10 are not in id order.
     */
    static final int[] GROUP_COUNT = {6, 6, 6, 6, 6, 6, 6, 5, 2, 2, 8, 6, 4};
    static final int IMAGES = 69;

    // Palette entries (RGB565); entry 0 is transparent
    static final int[] PALETTE = {0, 0xFFFF, 0x0000, 0x8410, 0x4208, 0xF800, 0xFC00, 0xFFE0, 0x07E0,
            0x07FF, 0x001F, 0xF81F, 0x8200, 0x867F, 0x2A5F};
    /**
     * Indices into PALETTE, used directly as pixel values; 0 stays free for transparency.
     */
    static final int WHITE = 1, BLACK = 2, GREY = 3, DARK_GREY = 4, RED = 5, ORANGE = 6, YELLOW = 7,
            GREEN = 8, CYAN = 9, BLUE = 10, MAGENTA = 11, BROWN = 12, LIGHT_BLUE = 13, MID_BLUE = 14;

    // Sounds 0..29 are group 0 (the table), 30 and 31 group 1 (the intro cues)
    static final int SOUNDS = 32;
    // A silent one-track MIDI file
    static final byte[] SILENT_MIDI = hex("4D546864000000060000000100604D54726B0000000400FF2F00");
    // A silent tone sequence for the Nokia sound type
    static final byte[] SILENT_TONE = hex("024A3A40040000");

    /**
     * Filled by Table.build and introImages before main packs them; an id still null then gets a
     * blank placeholder.
     */
    static byte[][] images = new byte[IMAGES][];

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Layout: 0..34 key lists, 41..46 text bounds, 47..59 group counts, 60..72 group firsts,
        // 73..141 image slots, 142..145 set after the sounds, 146..177 sound slots, 178..189 menu
        // offsets, 190 on menu records, 287..390 menu items.
        short[] shorts = new short[391];
        // Layout: 0..4 text group offsets in /l, 5..73 packed image lengths, 74..105 sound offsets
        // in /s, 106..137 a per-sound value (1000 for sound 0, 300 for the rest), 138..169 sound
        // lengths.
        int[] ints = new int[170];
        byte[] soundTypes = new byte[SOUNDS];

        // /l: the texts of each group as UTF strings, group g starting at ints[g]
        String[] texts = readTexts(new File(src, "texts.txt"));
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        DataOutputStream lout = new DataOutputStream(l);
        for (int g = 0; g < 5; g++) {
            // A byte offset into /l. writeUTF puts a two-byte length before each text and throws
            // UTFDataFormatException above 65535 encoded bytes.
            ints[g] = lout.size();
            for (int t = TEXT_GROUPS[g]; t < TEXT_GROUPS[g + 1]; t++) {
                lout.writeUTF(texts[t]);
            }
        }
        write(out, "l", l.toByteArray());
        // Six bounds for five groups; the last one, 119, ends group 4.
        for (int g = 0; g < 6; g++) {
            shorts[41 + g] = (short) TEXT_GROUPS[g];
        }

        // /p: one palette
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Palette count 1, then the entry count 15, which includes the transparent entry that is
        // not stored. The 14 shorts follow, 30 bytes in all.
        p.write(1);
        p.write(PALETTE.length);
        DataOutputStream pout = new DataOutputStream(p);
        for (int i = 1; i < PALETTE.length; i++) {
            pout.writeShort(PALETTE[i]);
        }
        write(out, "p", p.toByteArray());

        // /g0../g12: the packed images of each group in id order
        Table.build();
        introImages();
        for (int id = 0; id < IMAGES; id++) {
            // A 1x1 image of index 0, transparent, so every id still has a length and a place in
            // its group.
            if (images[id] == null) {
                images[id] = image(1, 1, 0, new byte[1]);
            }
            ints[5 + id] = images[id].length;
            shorts[73 + id] = (short) id;
        }
        for (int g = 0; g < 13; g++) {
            shorts[47 + g] = (short) GROUP_COUNT[g];
            shorts[60 + g] = (short) GROUP_FIRST[g];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Images are concatenated with no separator; the reader splits them with the lengths
            // in ints[5 + id].
            for (int id = GROUP_FIRST[g]; id < GROUP_FIRST[g] + GROUP_COUNT[g]; id++) {
                bytes.write(images[id]);
            }
            write(out, "g" + g, bytes.toByteArray());
        }

        // /s: silent placeholders. MIDI players take slots 0..18; the Nokia type takes its own
        // slots 0..8; the last three Nokia sounds (27, 28 and 29) share slot 8, which is harmless
        // for silence.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        int midiSlot = 0;
        int toneSlot = 0;
        for (int i = 0; i < SOUNDS; i++) {
            // Types are 0 none, 1 MIDI and 2 Nokia tone. Sounds 11 and 18 get type 0, slot 0 and
            // length 0.
            boolean unused = i == 11 || i == 18;
            boolean midi = !unused && (i <= 17 || i >= 30);
            soundTypes[i] = (byte) (unused ? 0 : midi ? 1 : 2);
            byte[] data = unused ? new byte[0] : midi ? SILENT_MIDI : SILENT_TONE;
            // MIDI sounds 0..10, 12..17, 30 and 31 take slots 0..18 in order. Tone sounds 19..29
            // take 0..7, then 8 three times.
            shorts[146 + i] = (short) (unused ? 0 : midi ? midiSlot++ : Math.min(toneSlot++, 8));
            // Taken before writing, so an empty sound shares the next sound's offset.
            ints[74 + i] = s.size();
            ints[106 + i] = i == 0 ? 1000 : 300;
            ints[138 + i] = data.length;
            s.write(data);
        }
        write(out, "s", s.toByteArray());
        shorts[142] = 30;
        shorts[143] = 2;
        shorts[144] = 0;
        shorts[145] = 30;

        // These write shorts 0..34 and 178..390, which must stay clear of the ranges filled above.
        keys(shorts);
        menus(shorts);

        // /i: sound types, the shorts, the ints
        ByteArrayOutputStream i = new ByteArrayOutputStream();
        DataOutputStream iout = new DataOutputStream(i);
        // 32 + 391 * 2 + 170 * 4 = 1494 bytes, read back in this order with these fixed counts.
        iout.write(soundTypes);
        for (short v : shorts) {
            iout.writeShort(v);
        }
        for (int v : ints) {
            iout.writeInt(v);
        }
        write(out, "i", i.toByteArray());

        write(out, "b0", Table.bank0());
        // /b1: offsets of the intro's title pieces (x, y pairs)
        write(out, "b1", intsToBytes(new int[] {0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 30}));
        // /b2: the kicker's launch velocities (vx, vy) for sweep positions 0..4
        write(out, "b2", intsToBytes(new int[] {1500, -4500, 2500, -4200, 3300, -3600, 4000, -2800, 4500, -1800}));
    }

    // Key index = raw key code + 50: up -1 = 49, down 48, left 47, right 46, fire 45, left soft 44,
    // right soft 43, clear 42, '0'..'9' = 98..107
    static void keys(short[] shorts) {
        // Each list is {first short, key indices...}: n keys fill shorts[first .. first + n - 1].
        // Select / OK is the widest, 10..14.
        int[][] lists = {
            {0, 49, 100},                   // up: up, 2
            {2, 48, 106},                   // down: down, 8
            {4, 43, 42},                    // back: right soft, clear; [4] also ends the intro
            {6, 47, 102},                   // left: left, 4
            {8, 46, 104},                   // right: right, 6
            {10, 44, 45, 103, 44, 45},      // select / OK: left soft, fire, 5
            {21, 45, 103},                  // start play: fire, 5
            {23, 47, 102},                  // nudge left
            {25, 46, 104},                  // nudge right
            {27, 48, 106},                  // nudge down
            {29, 49, 100},                  // nudge up
            {31, 49, 100},                  // scroll the result text back
            {33, 48, 106},                  // scroll it forward
        };
        for (int[] list : lists) {
            for (int k = 1; k < list.length; k++) {
                shorts[list[0] + k - 1] = (short) list[k];
            }
        }
    }

    // Menus: dataShorts[178 + m] is the offset of menu m's record {type, title, parent, n, entries};
    // type 0 is a list of items, 1 a text page, 2 the high scores, 3 the player count.
    // Items 0..25 sit at dataShorts[287 + 4i] = {type, param, flags, text}.
    static void menus(short[] shorts) {
        // Each row is {m, type, title, parent, entries...}; n is counted from the entries, and
        // parent -1 marks a top menu.
        int[][] menus = {
            {0, 0, 2, 8, 6, 7, 11},         // options from the main menu
            {1, 0, 2, 10, 6, 7},            // options from the pause menu
            {2, 1, 3, 8, 116},              // help
            {3, 1, 3, 10, 116},             // help from the pause menu
            {4, 3, 0, 8, 23},               // number of players, then Start
            {5, 2, 53, 8, 0},               // high scores, category 0
            {6, 1, 4, 8, 117},              // about
            {8, 0, 13, -1, 8, 0, 1, 2, 3, 4, 5},    // main menu
            {10, 0, 14, -1, 18, 9, 10, 19, 5},      // pause menu
        };
        // The nine records take 58 shorts, 190..247, clear of the items at 287.
        int at = 190;
        for (int[] menu : menus) {
            shorts[178 + menu[0]] = (short) at;
            shorts[at++] = (short) menu[1];
            shorts[at++] = (short) menu[2];
            shorts[at++] = (short) menu[3];
            shorts[at++] = (short) (menu.length - 4);
            for (int k = 4; k < menu.length; k++) {
                shorts[at++] = (short) menu[k];
            }
        }
        // Each row is {index, type, param, flags, text}. The index picks the slot at 287 + 4 *
        // index, so unlisted indices stay all zero.
        int[][] items = {
            {0, 1, 4, 0, 0},                // New game
            {1, 1, 5, 0, 1},                // High scores
            {2, 1, 0, 0, 2},                // Options
            {3, 1, 2, 0, 3},                // Help
            {4, 1, 6, 0, 4},                // About
            {5, 3, 1, 0, 5},                // Exit, asks first
            {6, 4, 0, 0, 6},                // Sound on/off (options[0])
            {7, 5, 1, 0, 7},                // Music volume (options[1])
            {8, 2, 0, 2, 8},                // Continue, hidden until a saved game is found
            {9, 1, 1, 0, 2},                // Options in the pause menu
            {10, 1, 3, 0, 3},               // Help in the pause menu
            {11, 3, 1, 0, 9},               // Reset high scores, asks first
            {17, 3, 1, 0, 115},             // "Enable sound?" at start-up
            {18, 2, 0, 0, 10},              // Resume
            {19, 2, 1, 0, 11},              // End game, asks first
            {23, 2, 0, 0, 12},              // Start
        };
        for (int[] item : items) {
            for (int k = 0; k < 4; k++) {
                shorts[287 + item[0] * 4 + k] = (short) item[k + 1];
            }
        }
    }

    // The intro's title pieces 47..50, its picture 51, two lines 52 and 53, and the ball 54
    static void introImages() {
        images[47] = rect(40, 24, YELLOW);
        images[48] = rect(40, 24, ORANGE);
        images[49] = rect(40, 24, RED);
        images[50] = rect(40, 24, MAGENTA);
        images[51] = disc(48, LIGHT_BLUE);
        images[52] = rect(120, 8, WHITE);
        images[53] = rect(96, 8, GREY);
        // 13 px across, twice Table.R; the lock tiles 94..96 show this image too.
        images[54] = disc(13, WHITE);
    }

    static byte[] rect(int w, int h, int colour) {
        byte[] pixels = new byte[w * h];
        java.util.Arrays.fill(pixels, (byte) colour);
        return image(w, h, 0, pixels);
    }

    static byte[] disc(int size, int colour) {
        byte[] pixels = new byte[size * size];
        double r = size / 2.0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x + 0.5 - r, dy = y + 0.5 - r;
                // Pixel centres within r of the centre. At size 6 this leaves the four corner
                // pixels transparent.
                if (dx * dx + dy * dy <= r * r) {
                    pixels[y * size + x] = (byte) colour;
                }
            }
        }
        return image(size, size, 0, pixels);
    }

    // A packed image: u16 w, u16 h, u8 palette, w*h palette indices, u8 variant count (none)
    static byte[] image(int w, int h, int palette, byte[] pixels) {
        // 5 header bytes, the pixels, then one last byte left 0 as the variant count. pixels must
        // hold at least w * h bytes.
        byte[] b = new byte[6 + w * h];
        b[0] = (byte) (w >> 8);
        b[1] = (byte) w;
        b[2] = (byte) (h >> 8);
        b[3] = (byte) h;
        b[4] = (byte) palette;
        System.arraycopy(pixels, 0, b, 5, w * h);
        return b;
    }

    static String[] readTexts(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] texts = new String[TEXTS];
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            // Lines are "index|text", split at the first '|' only, so later bars stay in the text.
            // A line without '|' or with a bad index throws; a repeated index keeps the last one.
            int bar = line.indexOf('|');
            texts[Integer.parseInt(line.substring(0, bar))] = unescape(line.substring(bar + 1));
        }
        for (int t = 0; t < TEXTS; t++) {
            if (texts[t] == null) {
                throw new IOException("text " + t + " missing in " + file);
            }
        }
        return texts;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
            } else if (s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else if (s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                b.append(s.charAt(++i));
            }
        }
        return b.toString();
    }

    static byte[] intsToBytes(int[] values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int v : values) {
            out.writeInt(v);
        }
        return b.toByteArray();
    }

    static byte[] hex(String s) {
        // Two hex digits per byte; an odd trailing digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // Replaces any file already there.
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
