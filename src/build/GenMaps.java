/*
 * Compiles each map source listed in MAPS into a .bsp file. main counts the digit-led lines of the
 * map's strings file, creates a GenMaps with that count and calls build. build parses header,
 * legend and grid lines, places the start command at index 0, then runs buildSegments and
 * buildThings to fill the segment, door, pushwall and thing tables that the deferred on and cmd
 * lines look up through command(). write then serialises header, segments, things, events sorted
 * by cell, commands and per-cell flags. Each instance holds one map's state and is used once;
 * errors are IllegalArgumentExceptions naming the source file and line.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the maps: every maps/NAME.txt becomes NAME.bsp in the layout Renderer.loadMap and
 * loadLevel read (13-byte header, one leaf node, segments, things, cell events, commands, 2-bit
 * block flags). The map's name and strings are strings/NAME.txt (NAME.str). Source lines:
 *   level N | mode N | theme N | start E|N|W|S | colors FLOOR CEILING LOADING (hex RGB; the first
 *   is the header's first colour, which clearFrame draws below the horizon)
 *   wall C TEX | door C TEX | push C TEX DIR | thing C TYPE[/FLAGS] ...   (legend: grid char C)
 *   grid ... end: rows of cells (x right, y down); '.' floor, '#' wall 1, ' ' void, 'P' start
 *   on CELL [arrive] [leave] [use] [once] [E N W S] : COMMAND ; COMMAND ...
 *   cmd COMMAND   (a command no event runs, e.g. "cmd reactor 0 0" to lock a boss map's exits)
 * CELL is "x,y" or a grid char that occurs once. Wall faces are made between open and solid
 * cells, a door is two faces across the middle of its cell, a pushwall one face towards the cell
 * it is pushed from. Event, command and target bits (command(), target()) are those Combat reads.
 * Usage: java src/build/GenMaps.java <dataDir> <outputDir>
 */
public class GenMaps {
    /**
     * A map's number in target words is its position here plus 1, so intro is 1 and items is 13;
     * reordering changes every encoded target.
     */
    static final String[] MAPS = {"intro", "junction", "level01", "level02", "level03", "level04", "level05",
        "level06", "level07", "junction_destroyed", "reactor", "endgame", "items"};
    static final String DIRS = "ENWS";
    /**
     * Direction d is its index in DIRS: E 0 moves x + 1, N 1 moves y - 1, W 2 moves x - 1, S 3
     * moves y + 1, so y grows downwards as rows do.
     */
    static final int[] DX = {1, 0, -1, 0}, DY = {0, -1, 0, 1};
    /**
     * One facing bit per direction in DIRS order, all in the top 4 bits of the event word.
     */
    static final int[] FACING = {0x20000000, 0x10000000, 0x80000000, 0x40000000};

    /** A legend entry: what a grid character stands for. */
    static final class Def {
        char kind; // '.' floor, '#' wall, 'D' door, 'X' pushwall, ' ' void
        /**
         * Texture number for walls, doors and pushwalls; dir is the push direction and stays -1
         * for every other kind.
         */
        int tex, dir = -1;
        /**
         * {type, flags} pairs of a thing cell, in source order.
         */
        List<int[]> things = new ArrayList<>();
    }

    final String name;
    final Map<Character, Def> legend = new HashMap<>();
    final List<String> rows = new ArrayList<>();
    /**
     * segs hold {x1, y1, x2, y2, texture, flags} in world units of 64 per cell; things hold {x, y,
     * type, flags}; cmds hold {opcode, arg1, arg2}.
     */
    final List<int[]> segs = new ArrayList<>(), things = new ArrayList<>(), cmds = new ArrayList<>();
    /**
     * Each event is {cell, packed word}; the cell is kept apart so write can sort by it.
     */
    final List<long[]> events = new ArrayList<>();
    /**
     * Cell number to {first segment index, segment count}: 2 for a door, 1 for a pushwall.
     */
    final Map<Integer, int[]> doorSegs = new HashMap<>(), pushSegs = new HashMap<>();
    /**
     * Cell number to the 1-based index of that cell's first thing.
     */
    final Map<Integer, Integer> firstThing = new HashMap<>();
    /**
     * Three colours, then level, mode and theme; these defaults stay when the source has no such
     * line.
     */
    int[] header = {0x303030, 0x202020, 0, 1, 0, 0};
    /**
     * strings is the number of strings-file lines that start with a digit; str() accepts 1 up to
     * one less than it.
     */
    int startDir = 0, strings;
    String file;
    /**
     * Current source line, used in fail's messages.
     */
    int lineNo;

    GenMaps(String name, int strings) {
        this.name = name;
        this.strings = strings;
        // Default legend; a map's own wall, door, push or thing line can redefine these
        // characters, since put replaces the entry.
        legend.put('.', def('.', 0));
        legend.put('P', def('.', 0));
        legend.put('#', def('#', 1));
        legend.put(' ', def(' ', 0));
    }

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (String m : MAPS) {
            Path s = in.resolve("strings/" + m + ".txt");
            int n = 0;
            if (Files.exists(s))
                for (String l : Files.readAllLines(s)) if (!l.isEmpty() && Character.isDigit(l.charAt(0))) n++;
            GenMaps g = new GenMaps(m, n);
            g.file = m + ".txt";
            Files.write(out.resolve(m + ".bsp"), g.build(Files.readAllLines(in.resolve("maps/" + m + ".txt"))));
        }
    }

    static Def def(char kind, int tex) {
        Def d = new Def();
        d.kind = kind;
        d.tex = tex;
        return d;
    }

    RuntimeException fail(String msg) {
        return new IllegalArgumentException(file + ":" + lineNo + ": " + msg);
    }

    static int num(String s) {
        // Hex goes through long so 32-bit patterns fit: "0xFFFFFFFF" becomes -1.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    int dir(String s) {
        int d = DIRS.indexOf(s);
        // The length check is needed because indexOf also matches longer strings such as "EN" and
        // the empty string.
        if (s.length() != 1 || d < 0) throw fail("direction must be one of E N W S: " + s);
        return d;
    }

    char at(int x, int y) {
        // Anything outside the rows, including past the end of a short row, reads as void.
        return y >= 0 && y < rows.size() && x >= 0 && x < rows.get(y).length() ? rows.get(y).charAt(x) : ' ';
    }

    Def defAt(int x, int y) {
        Def d = legend.get(at(x, y));
        if (d == null) throw fail("no legend entry for '" + at(x, y) + "' at " + x + "," + y);
        return d;
    }

    boolean open(int x, int y) {
        char k = defAt(x, y).kind;
        // Doors count as open, pushwalls as solid.
        return k == '.' || k == 'D';
    }

    /** A cell given as "x,y" or as a grid character that occurs once. */
    int cell(String s) {
        // Cells are numbered x + 32 * y, so "3,2" gives 67; a comma at position 0 is not taken as
        // a coordinate.
        if (s.indexOf(',') > 0) {
            String[] p = s.split(",");
            return num(p[0]) + (num(p[1]) << 5);
        }
        // A grid character must occur exactly once; a longer name fails at its first match.
        int found = -1;
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < rows.get(y).length(); x++)
                if (rows.get(y).charAt(x) == s.charAt(0)) {
                    if (found >= 0 || s.length() != 1) throw fail("cell '" + s + "' is not unique");
                    found = x + (y << 5);
                }
        if (found < 0) throw fail("no cell '" + s + "'");
        return found;
    }

    int str(String s) {
        int i = num(s);
        if (i <= 0 || i >= strings) throw fail("map string " + i + " missing in strings/" + name + ".txt");
        return i;
    }

    /** Target word T: map[:x,y|:@c][:E|N|W|S][:lift|ambush|guard][:done|stats][:locked]. */
    int target(String s) {
        // Packs the map number in bits 0-7, a cell in bits 8-17 with bit 18 marking it,
        // lift/ambush/guard as 1-3 in bits 19-20, done/stats as 1-2 in bits 21-22, locked in bit
        // 23 and a direction in bits 24-25.
        String[] p = s.split(":");
        int m = List.of(MAPS).indexOf(p[0]) + 1, t = m;
        if (m == 0) throw fail("unknown map " + p[0]);
        for (int i = 1; i < p.length; i++) {
            String o = p[i];
            if (o.startsWith("@")) {
                if (!p[0].equals(name)) throw fail("@cell only for the same map");
                // @cell is looked up in this map's grid, so only the current map may use it; an
                // "x,y" cell is accepted for any map.
                t |= cell(o.substring(1)) << 8 | 1 << 18;
            } else if (o.indexOf(',') > 0) t |= cell(o) << 8 | 1 << 18;
            else if (o.length() == 1) t |= dir(o) << 24;
            else {
                int k = List.of("lift", "ambush", "guard", "done", "stats", "locked").indexOf(o);
                if (k < 0) throw fail("unknown target option " + o);
                t |= k < 3 ? (k + 1) << 19 : k < 5 ? (k - 2) << 21 : 1 << 23;
            }
        }
        // "level02:3,2:N:guard" gives 4 | 67 << 8 | 1 << 18 | 3 << 19 | 1 << 24 = 0x11C4304.
        return t;
    }

    byte[] build(List<String> lines) {
        List<String[]> evLines = new ArrayList<>();
        boolean inGrid = false;
        for (String line : lines) {
            lineNo++;
            // Grid lines are taken verbatim, untrimmed and never treated as comments, until a line
            // that is exactly "end"; spaces in them are void cells.
            if (inGrid) {
                if (line.equals("end")) inGrid = false;
                else rows.add(line);
                continue;
            }
            String t = line.trim();
            // Outside the grid, a line starting with '#' is a comment.
            if (t.isEmpty() || t.startsWith("#")) continue;
            String[] w = t.split("\\s+");
            switch (w[0]) {
                case "level": header[3] = num(w[1]); break;
                // The colours are plain hex without "0x".
                case "colors": for (int i = 0; i < 3; i++) header[i] = Integer.parseInt(w[i + 1], 16); break;
                case "mode": header[4] = num(w[1]); break;
                case "theme": header[5] = num(w[1]); break;
                case "start": startDir = dir(w[1]); break;
                case "grid": inGrid = true; break;
                // Only the first character of the legend word is used.
                case "wall": legend.put(w[1].charAt(0), def('#', num(w[2]))); break;
                case "door": legend.put(w[1].charAt(0), def('D', num(w[2]))); break;
                case "push": {
                    Def d = def('X', num(w[2]));
                    d.dir = dir(w[3]);
                    legend.put(w[1].charAt(0), d);
                    break;
                }
                case "thing": {
                    // thing C type[/flags] ...: an open cell holding these things, listed in order
                    Def d = def('.', 0);
                    for (int i = 2; i < w.length; i++) {
                        String[] p = w[i].split("/");
                        int type = num(p[0]), fl = p.length > 1 ? num(p[1]) : 0;
                        // Flags may use only the upper 16 bits, as write stores just those:
                        // 0x10000 is written as 1.
                        if (type < 1 || type > 255 || (fl & 0xFFFF) != 0) throw fail("bad thing " + w[i]);
                        d.things.add(new int[] {type, fl});
                    }
                    legend.put(w[1].charAt(0), d);
                    break;
                }
                case "on":
                // on and cmd lines wait until the grid, segments and things exist, keeping their
                // line number for errors.
                case "cmd": evLines.add(new String[] {Integer.toString(lineNo), t}); break;
                default: throw fail("unknown line " + w[0]);
            }
        }
        // At most 31 rows and 31 columns keep every coordinate, 64 per cell, within the range
        // coord() accepts.
        if (rows.size() > 31) throw fail("more than 31 rows");
        int start = -1;
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < rows.get(y).length(); x++) {
                if (x > 30) throw fail("row " + y + " longer than 31");
                if (at(x, y) == 'P') {
                    if (start >= 0) throw fail("two starts");
                    start = x + (y << 5);
                }
            }
        if (start < 0) throw fail("no start cell P");
        // Command 0 always places the player at the start cell, with the direction scaled by 64:
        // E, N, W and S give 0, 64, 128 and 192.
        cmds.add(new int[] {1, start, startDir * 64});
        // Segments and things must exist before the events, since door, push and thing commands
        // look them up.
        buildSegments();
        buildThings();
        for (String[] e : evLines) {
            // Restores the saved line number so fail() points at the event's own line.
            lineNo = Integer.parseInt(e[0]);
            // cmd lines pass cell -1, so their door and push commands need an explicit cell.
            if (e[1].startsWith("cmd ")) cmds.add(command(e[1].substring(4).trim().split("\\s+"), -1));
            else event(e[1]);
        }
        if (events.isEmpty()) throw fail("a map needs at least one event");
        return write();
    }

    void face(int x, int y, int d, int tex, int flags) {
        // The edge of cell (x,y) on side d, ordered so that it faces the cell's centre.
        int x0 = x * 64, y0 = y * 64;
        int[] s = d == 0 ? new int[] {x0 + 64, y0, x0 + 64, y0 + 64} : d == 1 ? new int[] {x0, y0, x0 + 64, y0}
            : d == 2 ? new int[] {x0, y0 + 64, x0, y0} : new int[] {x0 + 64, y0 + 64, x0, y0 + 64};
        segs.add(new int[] {s[0], s[1], s[2], s[3], tex, flags});
    }

    void buildSegments() {
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < rows.get(y).length(); x++) {
                // Faces come only from open cells, so solid cells next to each other produce no
                // segments.
                if (!open(x, y)) continue;
                for (int d = 0; d < 4; d++) {
                    int nx = x + DX[d], ny = y + DY[d];
                    Def n = defAt(nx, ny);
                    // Every open cell must be enclosed; the grid's outside counts as void.
                    if (n.kind == ' ') throw fail("open cell " + x + "," + y + " borders the void");
                    if (n.kind == '#') face(x, y, d, n.tex, 0);
                    // A pushwall may touch open cells only along its push axis, behind or in front
                    // of it.
                    if (n.kind == 'X' && d != n.dir && (d + 2) % 4 != n.dir) throw fail("pushwall at " + nx + "," + ny + " open at its side");
                }
                Def c = defAt(x, y);
                if (c.kind == 'D') {
                    // Two one-sided faces across the middle of the cell, 3 units apart.
                    boolean alongX = !open(x - 1, y) && !open(x + 1, y);
                    // Exactly one axis must be closed on both sides: a door with solid cells to
                    // the west and east gets its segments along x through the centre.
                    if (alongX == (!open(x, y - 1) && !open(x, y + 1))) throw fail("door at " + x + "," + y + " needs walls on two opposite sides");
                    // The door's two segments take the next two indices.
                    doorSegs.put(x + (y << 5), new int[] {segs.size(), 2});
                    int cx = x * 64 + 32, cy = y * 64 + 32;
                    if (alongX) {
                        // The two segments cover the same line in opposite directions, one for
                        // each side.
                        segs.add(new int[] {cx + 32, cy, cx - 32, cy, c.tex, 0x114});
                        segs.add(new int[] {cx - 32, cy, cx + 32, cy, c.tex, 0x10C});
                    } else {
                        segs.add(new int[] {cx, cy - 32, cx, cy + 32, c.tex, 0x214});
                        segs.add(new int[] {cx, cy + 32, cx, cy - 32, c.tex, 0x20C});
                    }
                }
            }
        // A pushwall shows one face, towards the cell it is pushed from; it slides away in d.
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < rows.get(y).length(); x++) {
                // Pushwalls are handled after every open cell, so their segments follow all wall
                // and door segments.
                Def c = defAt(x, y);
                if (c.kind != 'X') continue;
                int d = c.dir;
                if (!open(x - DX[d], y - DY[d])) throw fail("pushwall at " + x + "," + y + " has no open cell behind its push");
                pushSegs.put(x + (y << 5), new int[] {segs.size(), 1});
                // The face lies on side d of the cell behind, the edge shared with the pushwall: a
                // pushwall at (5,3) pushed east from (4,3) gets (320,192)-(320,256).
                face(x - DX[d], y - DY[d], d, c.tex, (d == 0 ? 0x208 : d == 2 ? 0x200 : d == 3 ? 8 : 0));
            }
    }

    void buildThings() {
        for (int y = 0; y < rows.size(); y++)
            for (int x = 0; x < rows.get(y).length(); x++) {
                Def c = defAt(x, y);
                if (c.things.isEmpty()) continue;
                // Cells are scanned row by row, left to right, so thing indices follow that order;
                // all things of a cell share its centre point.
                firstThing.put(x + (y << 5), things.size() + 1);
                for (int[] t : c.things) things.add(new int[] {x * 64 + 32, y * 64 + 32, t[0], t[1]});
            }
    }

    /** on CELL [arrive] [leave] [use] [once] [E N W S] : command ; command ... */
    void event(String line) {
        // Packs the cell in bits 0-9, bit 10 always set, the first command index in bits 11-18,
        // arrive/leave/use in bits 19-21, once in bit 22, the command count minus 1 in bits 23-25
        // and facings in bits 28-31.
        int colon = line.indexOf(':');
        if (colon < 0) throw fail("event without ':'");
        String[] w = line.substring(0, colon).trim().split("\\s+");
        int c = cell(w[1]);
        long e = c | 0x400 | (long) cmds.size() << 11;
        for (int i = 2; i < w.length; i++) {
            int k = List.of("arrive", "leave", "use", "once").indexOf(w[i]);
            if (k >= 0) e |= k == 3 ? 0x400000 : 0x80000 << k;
            else e |= FACING[dir(w[i])] & 0xFFFFFFFFL;
        }
        // "once" alone is not enough: arrive, leave, use or a facing is required.
        if ((e & 0xF0380000L) == 0) throw fail("event needs a trigger or a facing");
        String[] list = line.substring(colon + 1).split(";");
        // At most 8 commands fit the 3-bit count, and at most 256 in all keeps the start index
        // within 8 bits.
        if (list.length > 8 || cmds.size() + list.length > 256) throw fail("too many commands");
        // "on 3,2 use : door ; msg 5" with 5 commands before it gives 67 | 0x400 | 5 << 11 |
        // 0x200000 | 1 << 23 = 0xA02C43.
        e |= (long) (list.length - 1) << 23;
        for (String cmd : list) cmds.add(command(cmd.trim().split("\\s+"), c));
        events.add(new long[] {c, e});
    }

    int[] segRange(Map<Integer, int[]> m, String[] w, int i, int c, String what) {
        // Without a cell word the event's own cell is used; cmd lines pass -1, which matches no
        // door or pushwall.
        int[] r = m.get(w.length > i ? cell(w[i]) : c);
        if (r == null) throw fail("no " + what + " there");
        return r;
    }

    int[] command(String[] w, int c) {
        int n = w.length;
        switch (w[0]) {
            // Each command becomes {opcode, arg1, arg2}; string numbers are checked by str() and
            // targets packed by target().
            case "msg": return new int[] {2, str(w[1]), n > 2 ? target(w[2]) : 0};
            // The first string number goes in the low 16 bits, the second in the high 16.
            case "code": return new int[] {3, str(w[1]) | str(w[2]) << 16, target(w[3])};
            case "door": { int[] r = segRange(doorSegs, w, 1, c, "door"); return new int[] {4, r[0], r[1]}; }
            case "push": { int[] r = segRange(pushSegs, w, 1, c, "pushwall"); return new int[] {5, r[0], r[1]}; }
            case "change": return new int[] {6, target(w[1]), n > 2 ? str(w[2]) : 0};
            case "timer": return new int[] {7, target(w[1]), num(w[2])};
            case "shop": return new int[] {8, num(w[1]), 0};
            case "secret": return new int[] {9, n > 1 ? str(w[1]) : 0, 0};
            case "log": return new int[] {10, str(w[1]), 0};
            case "give": return new int[] {11, num(w[1]), num(w[2])};
            case "need": return new int[] {12, num(w[1]), num(w[2])};
            // needkey is opcode 12 with 4 as its first argument and key | string << 8 as its
            // second.
            case "needkey": return new int[] {12, 4, num(w[1]) | str(w[2]) << 8};
            case "weapons": return new int[] {13, num(w[1]), 0};
            case "shake": return new int[] {14, num(w[1]), num(w[2]) | num(w[3]) << 16};
            case "reactor": return new int[] {15, num(w[1]), num(w[2])};
            case "thing": {
                // thing CELL[#k] TYPE show|hide|keep: the k-th (default first) thing of the cell
                String[] p = w[1].split("#");
                Integer f = firstThing.get(cell(p[0]));
                if (f == null) throw fail("no thing at " + w[1]);
                // #k counts from 1 within the cell, so "B#2" is that cell's second thing.
                int idx = f + (p.length > 1 ? num(p[1]) - 1 : 0);
                // The thing index fills the low 13 bits with the type number above it; the action
                // is its position in keep, show, hide.
                return new int[] {34, idx | num(w[2]) << 13, List.of("keep", "show", "hide").indexOf(w[3])};
            }
            // Passes the opcode and both arguments through unchanged.
            case "raw": return new int[] {num(w[1]), num(w[2]), num(w[3])};
            default: throw fail("unknown command " + w[0]);
        }
    }

    static void u8(ByteArrayOutputStream o, int v) {
        o.write(v);
    }

    static void u16(ByteArrayOutputStream o, int v) {
        // Low byte first; each write keeps only the low 8 bits of its argument.
        o.write(v);
        o.write(v >> 8);
    }

    static void i32(ByteArrayOutputStream o, int v) {
        u16(o, v);
        u16(o, v >> 16);
    }

    void coord(ByteArrayOutputStream o, int v) {
        // World coordinates are stored divided by 8 in one byte, so they must be multiples of 8
        // from 0 to 2040: 1984 becomes 248.
        if (v < 0 || v > 2040 || (v & 7) != 0) throw fail("coordinate " + v + " out of the map");
        o.write(v >> 3);
    }

    byte[] write() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Colours go out high byte first as R, G, B, unlike the little-endian numbers; with level,
        // mode and theme that makes 13 bytes.
        for (int i = 0; i < 3; i++) {
            u8(o, header[i] >> 16);
            u8(o, header[i] >> 8);
            u8(o, header[i]);
        }
        u8(o, header[3]);
        u16(o, header[4]);
        u8(o, header[5]);
        // one leaf holding every segment, its box covering the whole grid
        u16(o, 1);
        o.writeBytes(new byte[] {0, 0, (byte) 255, (byte) 255, 0, 0});
        u16(o, 0);
        u16(o, segs.size());
        u16(o, segs.size());
        // Each segment takes 8 bytes: four coordinate bytes, then texture and flags as shorts.
        for (int[] s : segs) {
            for (int i = 0; i < 4; i++) coord(o, s[i]);
            u16(o, s[4]);
            u16(o, s[5]);
        }
        u16(o, things.size());
        for (int[] t : things) {
            coord(o, t[0]);
            coord(o, t[1]);
            u8(o, t[2]);
            // Only the upper 16 bits of the flags are stored.
            u16(o, t[3] >>> 16);
        }
        // List.sort is stable, so events on the same cell keep their source order.
        events.sort((a, b) -> Long.compare(a[0], b[0]));
        u16(o, events.size());
        for (long[] e : events) i32(o, (int) e[1]);
        u16(o, cmds.size());
        // Each command takes 9 bytes: the opcode byte and two 32-bit arguments.
        for (int[] c : cmds) {
            u8(o, c[0]);
            i32(o, c[1]);
            i32(o, c[2]);
        }
        // Two bits per cell for all 32 x 32 cells, four cells a byte, lowest bits first; walls and
        // void get 3, floor, doors and pushwalls 0, so cell 67 sits in byte 16, bits 6-7.
        byte[] flags = new byte[256];
        for (int i = 0; i < 1024; i++) {
            char k = defAt(i & 31, i >> 5).kind;
            if (k == '#' || k == ' ') flags[i >> 2] |= 3 << ((i & 3) * 2);
        }
        o.writeBytes(flags);
        return o.toByteArray();
    }
}
