/*
 * Turns each text table and each glyph-range list in the data directory's strings folder into a
 * binary file in the output directory. main picks the converter by the file's suffix. table parses
 * numbered entries, checks them, mirrors the ones written without '=', and packs them through
 * writeShort. ranges packs pairs of hex numbers into bytes. Any malformed line stops the build
 * through fail, which names the file and the line.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the string tables: every strings/NAME.txt becomes NAME.str (little-endian 16-bit count,
 * then per entry a little-endian 16-bit length and one byte per character), and strings/a.ranges
 * becomes a.str (the font's glyph ranges, two bytes per range).
 * Usage: java src/build/GenStrings.java <dataDir> <outputDir>
 */
public class GenStrings {
    /**
     * Group 1 is the index, group 2 an optional '=' that keeps the text as written, and group 3
     * the text after a single space; "7" and "7=" both give an empty entry.
     */
    private static final Pattern ENTRY = Pattern.compile("(\\d+)(=?)(?: (.*))?");

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0], "strings");
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(in)) {
            for (Path f : files) {
                String name = f.getFileName().toString();
                if (name.endsWith(".txt")) {
                    // Cuts ".txt" (4 characters), so "menu.txt" becomes "menu.str".
                    Files.write(out.resolve(name.substring(0, name.length() - 4) + ".str"), table(f));
                } else if (name.endsWith(".ranges")) {
                    // Cuts ".ranges" (7 characters), so "a.ranges" becomes "a.str".
                    Files.write(out.resolve(name.substring(0, name.length() - 7) + ".str"), ranges(f));
                }
            }
        }
    }

    static byte[] table(Path f) throws IOException {
        List<String> entries = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (line.isEmpty() || line.startsWith("#")) continue;
            Matcher m = ENTRY.matcher(line);
            if (!m.matches()) fail(f, lineNo, "expected '<index> <text>'");
            // Indices must run 0, 1, 2 with no gap or repeat, because the output stores entries by
            // position only.
            if (Integer.parseInt(m.group(1)) != entries.size()) fail(f, lineNo, "index must be " + entries.size());
            String text = m.group(3) == null ? "" : m.group(3);
            for (char c : text.toCharArray())
                if (c < 0x20 || c > 0x7e) fail(f, lineNo, "character outside ASCII 0x20..0x7E");
            // An empty group 2 means no '=', so the text is mirrored.
            entries.add(m.group(2).isEmpty() ? mirror(text) : text);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeShort(b, entries.size());
        for (String e : entries) {
            writeShort(b, e.length());
            b.write(e.getBytes(StandardCharsets.ISO_8859_1));
        }
        return b.toByteArray();
    }

    /**
     * The game draws text right to left, so each '|'-separated line is stored in reverse order of
     * its units: single characters, %-sequences and digit runs (the drawer reverses digit runs
     * back itself).
     */
    static String mirror(String text) {
        StringBuilder sb = new StringBuilder();
        // Limit -1 keeps trailing empty pieces, so "ab|" stays two lines and its '|' is written
        // back.
        String[] lines = text.split("\\|", -1);
        for (int l = 0; l < lines.length; l++) {
            String s = lines[l];
            List<String> units = new ArrayList<>();
            for (int i = 0; i < s.length(); ) {
                int j = i + 1;
                // A '%' takes the next character with it; a '%' at the very end stays a unit on
                // its own.
                if (s.charAt(i) == '%' && j < s.length()) j++;
                else while (Character.isDigit(s.charAt(i)) && j < s.length() && Character.isDigit(s.charAt(j))) j++;
                units.add(s.substring(i, j));
                i = j;
            }
            Collections.reverse(units);
            if (l > 0) sb.append('|');
            sb.append(String.join("", units));
        }
        return sb.toString();
    }

    static byte[] ranges(Path f) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int lineNo = 0;
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            lineNo++;
            // trim also drops indentation and any trailing carriage return.
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+");
            if (p.length != 2) fail(f, lineNo, "expected '<first> <last>' in hex");
            // Only the low 8 bits of each value are written, so "20 7e" gives the bytes 0x20 and
            // 0x7E.
            b.write(Integer.parseInt(p[0], 16));
            b.write(Integer.parseInt(p[1], 16));
        }
        return b.toByteArray();
    }

    static void writeShort(ByteArrayOutputStream b, int v) {
        b.write(v & 0xff);
        // Low byte first: 300 is written as 0x2C, 0x01.
        b.write(v >> 8 & 0xff);
    }

    static void fail(Path f, int line, String msg) {
        // The unchecked exception leaves main and ends the run with "file:line: message".
        throw new IllegalArgumentException(f + ":" + line + ": " + msg);
    }
}
