/*
 * Builds the game's binary data files from the plain-text tables in the art folder: a sine table,
 * texture and shape tables with their palettes, entity records, PNG images and one-note MIDI
 * files. main runs the writers in a fixed order. writeRenderData fills the shared colours,
 * palettes, shapes and shapePal lists through palette and addShape, then reads them back to lay
 * out mappings.bin and palettes.bin, so every shape and palette must exist before those files are
 * written. Multi-byte numbers go out little-endian through le, except inside the MIDI files.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the renderer tables, entities.db, the PNG images and the MIDI tracks from the plain-text
 * sources in src/data/art. Usage: java src/build/GenArt.java <basedir>/src/data <outputDir>
 * A stand-in for the art and music: solid textures, flat box shapes, a font of plain blocks and
 * silent tracks, at the sizes and in the formats the game reads.
 */
public class GenArt {
    /**
     * src is the art folder under the data directory given first; out is the output directory,
     * created if it is missing.
     */
    static Path src, out;
    /**
     * Number of ids covered by the floor and wall index tables; every id written into them must be
     * below 512, or the array store throws.
     */
    static final int IDS = 512;
    /**
     * All palettes as RGB565 shorts, 16 per palette, in the order palette() creates them; a
     * palette is known by its start index in this list.
     */
    static final List<Short> colours = new ArrayList<>();
    /**
     * Maps a colour, as decimal text, to its palette's start in colours, so each distinct colour
     * gets exactly one palette.
     */
    static final Map<String, Integer> palettes = new HashMap<>();
    /**
     * Each shape frame is a 64 x 64 grid of palette entry indices, indexed [column][row], with -1
     * for empty; shapePal holds each frame's palette start at the same position.
     */
    static final List<int[][]> shapes = new ArrayList<>();
    static final List<Integer> shapePal = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        src = Paths.get(args[0], "art");
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        writeSinTable();
        writeRenderData();
        writeEntities();
        writeImages();
        writeSounds();
    }

    /**
     * With fields above 0 the last field keeps the rest of the line, spaces included; 0 splits
     * without limit and drops trailing empty fields.
     */
    static List<String[]> rows(String file, int fields) throws Exception {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve(file))) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) r.add(l.split("\\s+", fields));
        }
        return r;
    }

    /**
     * Writes the low n bytes of v, least significant first; negative values come out in two's
     * complement, so -1 with n = 2 gives FF FF.
     */
    static void le(ByteArrayOutputStream b, int v, int n) {
        for (int i = 0; i < n; i++) b.write(v >> (8 * i));
    }

    static void write(String name, ByteArrayOutputStream b) throws Exception {
        Files.write(out.resolve(name), b.toByteArray());
    }

    /**
     * 256 steps make a full turn, and each value is the sine in 16.16 fixed point stored as 4
     * bytes: step 64 gives 65536, step 32 gives 46341, step 192 gives -65536.
     */
    static void writeSinTable() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++) le(b, (int) Math.round(Math.sin(i * Math.PI / 128) * 65536), 4);
        write("sintable.bin", b);
    }

    /**
     * Parses a hex colour such as "80C0FF" and keeps only the low 24 RGB bits.
     */
    static int rgb(String hex) { return Integer.parseInt(hex, 16) & 0xFFFFFF; }

    /**
     * Multiplies each channel by k and clamps it at 255: 0x808080 scaled by 0.5 gives 0x404040,
     * and by 1.4 gives 0xB3B3B3.
     */
    static int scale(int c, double k) {
        int r = Math.min(255, (int) (((c >> 16) & 255) * k)), g = Math.min(255, (int) (((c >> 8) & 255) * k));
        return r << 16 | g << 8 | Math.min(255, (int) ((c & 255) * k));
    }

    /** 16 colours per block: 0 main, 1 dark, 2 light, 3 flash yellow, 4 white, 5 black, 6 red. */
    static int palette(int c) {
        // The palette is built only on the first call for a colour; later calls return the stored
        // start.
        return palettes.computeIfAbsent("" + c, k -> {
            int base = colours.size();
            // ORing the light entry with 0x202020 sets bit 5 of each channel, so every channel of
            // it is at least 0x20.
            int[] p = {c, scale(c, 0.5), scale(c, 1.4) | 0x202020, 0xFFD040, 0xFFFFFF, 0x000000, 0xC02020};
            // Converting 0xFFD040 keeps the top 5 red, 6 green and 5 blue bits, 31, 52 and 8,
            // packed as 31 | 52 << 5 | 8 << 11 = 0x469F.
            for (int i = 0; i < 16; i++) {
                // Entries 7 to 15 fall back to the main colour c.
                int v = p[Math.min(i, p.length - 1)];
                if (i >= p.length) v = c;
                // RGB565 with red in the low bits, as Renderer.loadPalettes reads it
                colours.add((short) (((v >> 19) & 31) | (((v >> 10) & 63) << 5) | (((v >> 3) & 31) << 11)));
            }
            // The start is always a multiple of 16, since each palette adds exactly 16 entries.
            return base;
        });
    }

    /**
     * Returns a fresh 64 x 64 shape with every texel -1, that is, empty.
     */
    static int[][] blank() {
        int[][] s = new int[64][64];
        for (int[] col : s) java.util.Arrays.fill(col, -1);
        return s;
    }

    /** Fills columns x..x+w-1, rows y..y+h-1 (clipped to the 64 x 64 box). */
    static void box(int[][] s, int x, int y, int w, int h, int c) {
        // A width or height of zero or less draws nothing.
        for (int i = Math.max(0, x); i < Math.min(64, x + w); i++)
            for (int j = Math.max(0, y); j < Math.min(64, y + h); j++) s[i][j] = c;
    }

    /** A bordered box: dark outline, main fill. */
    static void framed(int[][] s, int x, int y, int w, int h) {
        // Outline in entry 1, then the inside overwritten with entry 0; a box 2 or fewer texels
        // wide or high stays fully dark.
        box(s, x, y, w, h, 1);
        box(s, x + 1, y + 1, w - 2, h - 2, 0);
    }

    /** Adds the frames of one shape style and returns the index of its first frame. */
    static int addShape(String style, int colour, int w, int h) {
        // x centres the w-wide box on column 32 and y stands it on the bottom row: w = 12, h = 20
        // give x = 26, y = 44.
        int first = shapes.size(), x = 32 - w / 2, y = 64 - h;
        List<int[][]> f = new ArrayList<>();
        switch (style) {
            case "mon":
            case "fly": {
                // Flying shapes float with their middle on row 36 instead of standing on row 63.
                if (style.equals("fly")) y = 36 - h / 2;
                // Three frames: a standing frame with two light eyes, a frame with a main-colour
                // bar 4 wider on each side and a yellow band, and a flat dark-edged slab on rows
                // 58 to 63 with a red stripe.
                int[][] a = blank();
                framed(a, x, y, w, h);
                box(a, x + w / 4 - 1, y + 3, 2, 2, 2);
                box(a, x + w - w / 4 - 1, y + 3, 2, 2, 2);
                int[][] b = blank();
                framed(b, x, y, w, h);
                box(b, x - 4, y + h / 3, w + 8, 4, 0);
                box(b, x + w / 4, y + 6, w / 2, 4, 3);
                int[][] c = blank();
                framed(c, x - 4, 58, w + 8, 6);
                box(c, x, 60, w / 2, 2, 6);
                f.add(a); f.add(b); f.add(c);
                break;
            }
            case "fx":
                // Three frames grow from a third to the full w x h around (32, 40), each with a
                // light core half its size and at least 2 x 2; with w = 12 the widths are 4, 8 and
                // 12, and the last frame's outer box is dark.
                for (int k = 0; k < 3; k++) {
                    int[][] a = blank();
                    int d = w * (k + 1) / 3, e = h * (k + 1) / 3;
                    box(a, 32 - d / 2, 40 - e / 2, d, e, k == 2 ? 1 : 0);
                    box(a, 32 - d / 4, 40 - e / 4, Math.max(2, d / 2), Math.max(2, e / 2), 2);
                    f.add(a);
                }
                break;
            case "view":
                // Two frames of a box with a 3-wide dark post above it; the second adds a yellow 9
                // x 10 block on top of the post.
                for (int k = 0; k < 2; k++) {
                    int[][] a = blank();
                    framed(a, x, y, w, h);
                    box(a, 31, y - 10, 3, 10, 1);
                    if (k == 1) box(a, 28, y - 20, 9, 10, 3);
                    f.add(a);
                }
                break;
            // Single-frame styles: "tall" hangs from row 0, "cross" is white with a red cross,
            // "card" has a white band below its top edge, and any other style except "flat" gets a
            // light top line when taller than 4.
            default: {
                int[][] a = blank();
                if (style.equals("tall")) y = 0;
                framed(a, x, y, w, h);
                if (style.equals("cross")) {
                    box(a, x + 1, y + 1, w - 2, h - 2, 4);
                    box(a, 31, y + 2, 3, h - 4, 6);
                    box(a, x + 3, y + h / 2 - 1, w - 6, 3, 6);
                } else if (style.equals("card")) box(a, x + 1, y + 2, w - 2, 2, 4);
                else if (!style.equals("flat") && h > 4) box(a, x + 1, y + 1, w - 2, 1, 2);
                f.add(a);
            }
        }
        // The frames of one call are stored next to each other with the palette of colour, so
        // frame k of a style is first + k.
        for (int[][] a : f) {
            shapes.add(a);
            shapePal.add(palette(colour));
        }
        return first;
    }

    /**
     * Writes all texture, shape, mapping and palette files in one pass, because shape texel
     * positions continue after the wall texels and mappings.bin needs every texture and shape
     * offset.
     */
    static void writeRenderData() throws Exception {
        // Textures: 64 x 64, stored column by column, two 4-bit texels a byte, low nibble first.
        short[] floorIndex = new short[IDS], wallIndex = new short[IDS];
        ByteArrayOutputStream wt = new ByteArrayOutputStream();
        List<int[]> tex = new ArrayList<>();
        // Field 1 is the colour, field 2 the pattern, and fields from 3 on are the ids whose floor
        // uses this texture; field 0 is not read here.
        for (String[] r : rows("textures.txt", 0)) {
            int k = tex.size();
            // Texture k starts at texel k * 4096 and has its own palette; ids never listed keep 0,
            // the first texture.
            tex.add(new int[] {k * 4096, palette(rgb(r[1]))});
            for (int i = 3; i < r.length; i++) floorIndex[Integer.parseInt(r[i])] = (short) k;
            int[] t = new int[4096];
            for (int u = 0; u < 64; u++)
                for (int v = 0; v < 64; v++) {
                    // u is the column and v the row, matching t[u * 64 + v]; border and pattern
                    // texels take entry 1, all others entry 0.
                    boolean edge = u == 0 || u == 63 || v == 0 || v == 63;
                    boolean mark = switch (r[2]) {
                        case "grid" -> u % 32 == 0 || v % 16 == 0;
                        case "split" -> u == 31 || u == 32 || (v == 34 && (u == 27 || u == 36));
                        case "lines" -> v % 8 == 4 && u > 7 && u < 56;
                        // Diagonal bands 8 texels wide: u + v from 0 to 7 is marked, 8 to 15 is
                        // not.
                        case "stripe" -> (u + v) / 8 % 2 == 0;
                        default -> false;
                    };
                    t[u * 64 + v] = edge || mark ? 1 : 0;
                }
            // Each texture adds 2048 bytes to wt.
            for (int i = 0; i < 4096; i += 2) wt.write(t[i] | t[i + 1] << 4);
        }
        // Shapes: 0..2 is the grey fallback for every unlisted id (three frames, so +1 and +2 exist).
        addShape("fly", 0x808080, 12, 12);
        // Maps an id to the index of its first shape frame.
        Map<Integer, Integer> first = new HashMap<>();
        List<String[]> defs = rows("entities.txt", 9);
        defs.addAll(rows("shapes.txt", 5));
        for (String[] r : defs) {
            int id = Integer.parseInt(r[0]);
            // Entity rows have more than 5 fields and their shape columns start at field 4,
            // shapes.txt rows at field 1; shapes.txt rows come last, so they replace an entity's
            // shape with the same id.
            boolean entity = r.length > 5;
            String style = r[entity ? 4 : 1];
            // "-" reuses the frames of id - 1; in file order a run of "-" rows after one shaped id
            // all share it, and with no entry at id - 1 the id keeps the fallback.
            if (style.equals("-")) {
                if (first.containsKey(id - 1)) first.put(id, first.get(id - 1));
                continue;
            }
            int o = entity ? 4 : 1;
            first.put(id, addShape(style, rgb(r[o + 1]), Integer.parseInt(r[o + 2]), Integer.parseInt(r[o + 3])));
        }
        // Ids without an entry stay 0, the grey fallback frames.
        for (Map.Entry<Integer, Integer> e : first.entrySet()) wallIndex[e.getKey()] = (short) (int) e.getValue();
        // bitshapes.bin: per shape a 12-byte header (texel base, texel count, converted size in
        // shorts, first/last column, first/last row), then one row bitmask per column.
        ByteArrayOutputStream bs = new ByteArrayOutputStream(), st = new ByteArrayOutputStream();
        // Shape texels are numbered after the wall texels: wt holds two texels a byte, so three
        // textures (6144 bytes) put the first shape's texels at 12288.
        int texelBase = wt.size() * 2;
        int[] shapeOffset = new int[shapes.size()];
        for (int n = 0; n < shapes.size(); n++) {
            int[][] s = shapes.get(n);
            // Bounding box of the non-empty texels as columns c0..c1 and rows r0..r1.
            int c0 = 64, c1 = -1, r0 = 64, r1 = -1;
            for (int i = 0; i < 64; i++)
                for (int j = 0; j < 64; j++)
                    if (s[i][j] >= 0) {
                        c0 = Math.min(c0, i); c1 = Math.max(c1, i); r0 = Math.min(r0, j); r1 = Math.max(r1, j);
                    }
            // rowBytes rounds the box height up to whole bytes: rows 44..63 give (19 + 8) / 8 = 3.
            // A 12-column box with one run per column ends with size 4 + 12 + 12 * 3 = 52.
            int rowBytes = (r1 - r0 + 8) / 8, size = 4 + (c1 - c0 + 1);
            List<Integer> texels = new ArrayList<>();
            ByteArrayOutputStream masks = new ByteArrayOutputStream();
            // Per column, bit j - r0 is set for each filled row and its texel appended top to
            // bottom; a run starts at the box top or below an empty texel.
            for (int i = c0; i <= c1; i++) {
                byte[] m = new byte[rowBytes];
                int runs = 0;
                for (int j = r0; j <= r1; j++)
                    if (s[i][j] >= 0) {
                        m[(j - r0) / 8] |= 1 << ((j - r0) & 7);
                        texels.add(s[i][j]);
                        if (j == r0 || s[i][j - 1] < 0) runs++;
                    }
                masks.write(m, 0, rowBytes);
                size += 2 * runs + 1;
            }
            // An even count keeps each shape's texels byte-aligned in stexels and texelBase even.
            if ((texels.size() & 1) != 0) texels.add(0);
            // Offsets are taken before the 4-byte length is prefixed, so they count from the first
            // byte after it.
            shapeOffset[n] = bs.size();
            le(bs, texelBase, 4);
            le(bs, texels.size(), 2);
            le(bs, size, 2);
            bs.write(c0); bs.write(c1); bs.write(r0); bs.write(r1);
            masks.writeTo(bs);
            for (int i = 0; i < texels.size(); i += 2) st.write(texels.get(i) | texels.get(i + 1) << 4);
            texelBase += texels.size();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each of the three files is its byte length as 4 bytes followed by the data.
        le(b, wt.size(), 4);
        wt.writeTo(b);
        write("wtexels.bin", b);
        b = new ByteArrayOutputStream();
        le(b, st.size(), 4);
        st.writeTo(b);
        write("stexels.bin", b);
        b = new ByteArrayOutputStream();
        le(b, bs.size(), 4);
        bs.writeTo(b);
        write("bitshapes.bin", b);
        // mappings.bin: four counts, texOffsets and shapeOffsets (position, palette start), then
        // textureTable and shapeTable for ids 0..511.
        b = new ByteArrayOutputStream();
        // After the four counts come 8 bytes per texture, 8 per shape frame, then 512 floor and
        // 512 wall indices as shorts.
        for (int v : new int[] {tex.size(), shapes.size(), IDS, IDS}) le(b, v, 4);
        for (int[] t : tex) { le(b, t[0], 4); le(b, t[1], 4); }
        for (int n = 0; n < shapes.size(); n++) { le(b, shapeOffset[n], 4); le(b, shapePal.get(n), 4); }
        for (short v : floorIndex) le(b, v, 2);
        for (short v : wallIndex) le(b, v, 2);
        write("mappings.bin", b);
        b = new ByteArrayOutputStream();
        // Length in bytes, two per colour.
        le(b, colours.size() * 2, 4);
        for (short c : colours) le(b, c, 2);
        write("palettes.bin", b);
    }

    /**
     * entities.db: count, then per entry short id, kind, subKind, int value, 16-byte label. The game
     * draws text right to left, so each label is stored mirrored, as the string tables are.
     */
    static void writeEntities() throws Exception {
        // The same 9-field split as writeRenderData, so field 8 is the whole rest of the line and
        // a label may contain spaces.
        List<String[]> defs = rows("entities.txt", 9);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each record is 24 bytes: 2 + 1 + 1 + 4 + 16.
        le(b, defs.size(), 2);
        for (String[] r : defs) {
            le(b, Integer.parseInt(r[0]), 2);
            // Kind and subKind keep only their low 8 bits.
            b.write(Integer.parseInt(r[1]));
            b.write(Integer.parseInt(r[2]));
            le(b, Integer.parseInt(r[3]), 4);
            // "KEY" is stored as "YEK" followed by 13 zero bytes; characters outside ASCII become
            // '?' bytes.
            byte[] label = new byte[16], text = new StringBuilder(r[8]).reverse().toString().getBytes("US-ASCII");
            if (text.length > 16) throw new IllegalArgumentException("label over 16 bytes: " + r[8]);
            System.arraycopy(text, 0, label, 0, text.length);
            b.write(label);
        }
        write("entities.db", b);
    }

    /**
     * "image NAME W H" starts a new image and saves the previous one, while "rect" and "glyphs"
     * draw into the current one; the last image is saved after the loop.
     */
    static void writeImages() throws Exception {
        BufferedImage img = null;
        String name = null;
        for (String[] r : rows("images.txt", 0)) {
            if (r[0].equals("image")) {
                if (img != null) ImageIO.write(img, "png", out.resolve(name).toFile());
                name = r[1];
                // A new ARGB image starts fully transparent.
                img = new BufferedImage(Integer.parseInt(r[2]), Integer.parseInt(r[3]), BufferedImage.TYPE_INT_ARGB);
            } else if (r[0].equals("rect")) {
                // Up to 6 hex digits is an opaque RGB colour, so "FF0000" becomes 0xFFFF0000; 8
                // digits carry alpha too, so "80FF0000" is half-transparent red.
                int c = (int) Long.parseLong(r[5], 16);
                if (r[5].length() <= 6) c |= 0xFF000000;
                fill(img, Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]), Integer.parseInt(r[4]), c);
            } else if (r[0].equals("glyphs")) {
                // Glyph g stands for character 0x21 + g (strings/a.ranges). Blocks keep a rough
                // shape class: capitals and digits tall, small letters short, punctuation small.
                for (int g = 0; g < 16 * (img.getHeight() / 12); g++) {
                    // g = 32 is 'A' with its cell at (0, 24), so it draws a 5 x 8 block from (1,
                    // 26).
                    int ch = 0x21 + g, x = g % 16 * 9, y = g / 16 * 12;
                    if (Character.isUpperCase(ch) || Character.isDigit(ch)) fill(img, x + 1, y + 2, 5, 8, -1);
                    else if (Character.isLowerCase(ch)) fill(img, x + 1, y + 4, 5, 6, -1);
                    else fill(img, x + 2, y + 7, 2, 3, -1);
                }
            }
        }
        ImageIO.write(img, "png", out.resolve(name).toFile());
    }

    /**
     * Sets every pixel of the w x h rectangle; unlike box, it does not clip to the image.
     */
    static void fill(BufferedImage img, int x, int y, int w, int h, int c) {
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++) img.setRGB(i, j, c);
    }

    /** Silent type-0 MIDI: tempo 120 bpm, 96 ticks a beat, a note-off at the end, end of track. */
    static void writeSounds() throws Exception {
        for (String[] r : rows("sounds.txt", 0)) {
            // 120 bpm at 96 ticks a beat is 192 ticks a second, so 500 ms gives 96 ticks.
            int ticks = Integer.parseInt(r[1]) * 192 / 1000;
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            // Delta 0 and a tempo meta event of 0x07A120, which is 500000 microseconds per beat.
            t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
            // Writes ticks as a MIDI variable-length number: 7-bit groups high to low, leading
            // zero groups skipped, every group but the last flagged with 0x80; 200 ticks give 81
            // 48, and 0 gives a single 00.
            for (int s = 21; s >= 0; s -= 7) if (ticks >> s != 0 || s == 0) t.write((ticks >> s & 0x7F) | (s > 0 ? 0x80 : 0));
            // Note-off for note 60 on channel 0 after that delay, then delta 0 and the
            // end-of-track event.
            t.write(new byte[] {(byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write("MThd".getBytes());
            // Header length 6, format 0, one track, 96 ticks per beat.
            b.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
            b.write("MTrk".getBytes());
            int n = t.size();
            // The track length is big-endian, as MIDI requires.
            b.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
            t.writeTo(b);
            write(r[0], b);
        }
    }
}
