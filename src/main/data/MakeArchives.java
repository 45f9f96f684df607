import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the archives that ImageStore reads (gfx, quest, prbl, dlg, txt and the index nb) from the
 * readable sources in the data directory. Run with the JDK's single-file launcher:
 * java -Djava.awt.headless=true MakeArchives.java DATADIR OUTDIR
 */
public class MakeArchives {
    // Entry counts and part sizes fixed by ImageStore (maxCounts, archiveCounts, archiveRanges).
    static final int IMAGES = 164, CARDS = 180, PUZZLES = 7, EVENTS = 50, TEXTS = 1476;
    static final int GFX_PART = 10771, TXT_PART = 4064, MAX_PARTS = 10;
    // Card text ids are given out from here on, skipping ids that texts.txt sets.
    static final int FIRST_FREE_TEXT = 100;

    static Path dataDir;
    static String[] texts = new String[TEXTS];
    static Map<String, Integer> textIds = new HashMap<>();
    static int nextText = FIRST_FREE_TEXT;

    public static void main(String[] args) throws Exception {
        dataDir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);

        for (String[] row : rows("texts.txt", 1)) {
            int id = Integer.parseInt(row[0]);
            if (texts[id] != null) {
                throw new IllegalStateException("text " + id + " set twice");
            }
            texts[id] = row.length > 1 ? row[1] : "";
        }
        byte[] tables = cardTables();
        byte[][] cards = cards();
        byte[][] puzzles = puzzles();
        byte[][] events = events();
        byte[][] images = images();

        byte[][] textEntries = new byte[TEXTS][];
        for (int i = 0; i < TEXTS; i++) {
            String s = texts[i] == null ? "" : texts[i];
            for (char c : s.toCharArray()) {
                if (c < 32 || c > 126) {
                    throw new IllegalStateException("text " + i + " has a character the fonts lack: " + s);
                }
            }
            // getText drops the last byte of an entry, so each text gets one terminator byte.
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            textEntries[i] = new byte[b.length + 1];
            System.arraycopy(b, 0, textEntries[i], 0, b.length);
        }

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int[][] offsets = {
            write(out, "gfx", new byte[0], images, GFX_PART),
            write(out, "quest", tables, cards, 0),
            write(out, "prbl", new byte[0], puzzles, 0),
            write(out, "dlg", new byte[0], events, 0),
            write(out, "txt", new byte[0], textEntries, TXT_PART),
        };
        // nb.res: the group count, each group's entry count plus one, then each group's offsets.
        int32(index, offsets.length);
        for (int[] table : offsets) {
            int32(index, table.length);
        }
        for (int[] table : offsets) {
            for (int offset : table) {
                int32(index, offset);
            }
        }
        Files.write(out.resolve("nb.res"), index.toByteArray());
        System.out.println("MakeArchives: " + images.length + " images, " + cards.length + " cards, "
                + puzzles.length + " puzzles, " + events.length + " events, " + textIds.size()
                + " card/event/puzzle texts written to " + out);
    }

    /** Non-empty lines that do not start with '#', split at tabs. */
    static List<String[]> rows(String file, int minFields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.US_ASCII)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            if (fields.length < minFields) {
                throw new IllegalStateException(file + ": too few fields in: " + line);
            }
            rows.add(fields);
        }
        return rows;
    }

    /** Id of a text: "@N" names text N of texts.txt, anything else gets a free id (equal texts share one). */
    static int textId(String s) {
        if (s.startsWith("@")) {
            int id = Integer.parseInt(s.substring(1));
            if (texts[id] == null) {
                throw new IllegalStateException("text " + id + " is not in texts.txt");
            }
            return id;
        }
        Integer known = textIds.get(s);
        if (known != null) {
            return known;
        }
        while (texts[nextText] != null) {
            nextText++;
        }
        texts[nextText] = s;
        textIds.put(s, nextText);
        return nextText;
    }

    /** The four int arrays at the start of quest.res: sequenceA[120], sizes[18], sequenceB[60], groupEnds[3]. */
    static byte[] cardTables() throws IOException {
        String[] names = {"sequenceA", "sizes", "sequenceB", "groupEnds"};
        int[] lengths = {120, 18, 60, 3};
        Map<String, String[]> found = new HashMap<>();
        for (String[] row : rows("tables.txt", 2)) {
            found.put(row[0], row[1].trim().split(" +"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            String[] values = found.get(names[i]);
            if (values == null || values.length != lengths[i]) {
                throw new IllegalStateException("tables.txt: " + names[i] + " needs " + lengths[i] + " numbers");
            }
            for (String v : values) {
                int32(b, Integer.parseInt(v));
            }
        }
        return b.toByteArray();
    }

    /**
     * Card records: level, unused byte, layout 0 (text over an image row), question text id,
     * explanation text id, right choice, choice count, image count 1 with image 0xFF (none), then
     * per choice its text id and image 0xFF (none). Ids past the last card of cards.txt repeat the
     * cards from the start.
     */
    static byte[][] cards() throws IOException {
        List<String[]> rows = rows("cards.txt", 7);
        byte[][] records = new byte[CARDS][];
        for (int i = 0; i < rows.size(); i++) {
            String[] f = rows.get(i);
            if (Integer.parseInt(f[0]) != i) {
                throw new IllegalStateException("cards.txt: card " + f[0] + " out of order");
            }
            int choices = f.length - 5;
            int right = Integer.parseInt(f[2]);
            if (right >= choices) {
                throw new IllegalStateException("cards.txt: card " + i + " has no choice " + right);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(Integer.parseInt(f[1]));
            b.write(0);
            b.write(0);
            int32(b, textId(f[3]));
            int32(b, textId(f[4]));
            b.write(right);
            b.write(choices);
            b.write(1);
            b.write(0xFF);
            for (int c = 0; c < choices; c++) {
                int32(b, textId(f[5 + c]));
                b.write(0xFF);
            }
            records[i] = b.toByteArray();
        }
        for (int i = rows.size(); i < CARDS; i++) {
            records[i] = records[i % rows.size()];
        }
        return records;
    }

    /** Puzzle records of 11 bytes: two unused bytes, question text id, image id, answer text id. */
    static byte[][] puzzles() throws IOException {
        List<String[]> rows = rows("puzzles.txt", 4);
        if (rows.size() != PUZZLES) {
            throw new IllegalStateException("puzzles.txt needs " + PUZZLES + " puzzles");
        }
        byte[][] records = new byte[PUZZLES][];
        for (int i = 0; i < PUZZLES; i++) {
            String[] f = rows.get(i);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0);
            b.write(0);
            int32(b, textId(f[3]));
            b.write(Integer.parseInt(f[1]));
            int32(b, textId(f[2]));
            records[i] = b.toByteArray();
        }
        return records;
    }

    /**
     * Event records: the line count, then per line the speaker (1 = left), the text id and the
     * animation target (keys 47-50 move the left figure, 51-54 the right one).
     */
    static byte[][] events() throws IOException {
        Map<Integer, List<String[]>> lines = new TreeMap<>();
        for (String[] row : rows("events.txt", 3)) {
            lines.computeIfAbsent(Integer.parseInt(row[0]), k -> new ArrayList<>()).add(row);
        }
        byte[][] records = new byte[EVENTS][];
        for (int e = 0; e < EVENTS; e++) {
            List<String[]> event = lines.get(e);
            if (event == null) {
                throw new IllegalStateException("events.txt: event " + e + " is missing");
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(event.size());
            for (String[] f : event) {
                boolean left = f[1].equals("L");
                b.write(left ? 1 : 0);
                int32(b, textId(f[2]));
                b.write(left ? 0 : 4);
            }
            records[e] = b.toByteArray();
        }
        if (lines.size() != EVENTS) {
            throw new IllegalStateException("events.txt: events past " + (EVENTS - 1));
        }
        return records;
    }

    /** Entries 0-4 are the fonts of fonts.txt; the others flat placeholders of images.txt. */
    static byte[][] images() throws IOException {
        byte[][] images = new byte[IMAGES][];
        for (String[] f : rows("fonts.txt", 7)) {
            int id = Integer.parseInt(f[0]);
            images[id] = font(id, f[1], Float.parseFloat(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                    Integer.parseInt(f[5], 16), f[6].equals("yes"));
        }
        for (String[] f : rows("images.txt", 3)) {
            String[] range = f[0].split("-");
            String[] size = f[1].split("x");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(f[2], 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            byte[] png = png(image);
            for (int i = first; i <= last; i++) {
                images[i] = png;
            }
        }
        for (int i = 0; i < IMAGES; i++) {
            if (images[i] == null) {
                throw new IllegalStateException("image " + i + " is not defined");
            }
        }
        return images;
    }

    /**
     * A font PNG as BitmapFont.load reads it: the glyph atlas with a "fONT" chunk right after
     * IHDR. Chunk data: u16 glyph count, u16 height, then per glyph (sorted by code) u16 char, u8
     * part count 1, u8 advance - 1, u8 0, and the part {srcX, srcY, w, h, dx, dy}, where dy is
     * the part's bottom row relative to the baseline BitmapFont uses (9, or the height for fonts
     * 2-4). Space and '|' have no glyph: BitmapFont handles them itself.
     */
    static byte[] font(int id, String file, float size, int height, int ascent, int rgb, boolean smooth) throws IOException {
        Font font;
        try {
            font = Font.createFont(Font.TRUETYPE_FONT, new File(file)).deriveFont(size);
        } catch (java.awt.FontFormatException e) {
            throw new IOException(e);
        }
        int codeBaseline = id < 2 ? 9 : height;
        BufferedImage atlas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        int count = 0, x = 0, y = 0, pad = 16, base = 48;
        for (char c = 33; c < 127; c++) {
            if (c == '|') {
                continue;
            }
            BufferedImage glyph = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    smooth ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(new Color(rgb));
            g.drawString(String.valueOf(c), pad, base);
            int advance = g.getFontMetrics().charWidth(c);
            // Bounding box of the glyph, cut to the font's line: ascent rows above the baseline.
            int left = 96, right = -1, top = 96, bottom = -1;
            for (int row = base - ascent; row < base - ascent + height; row++) {
                for (int col = 0; col < 96; col++) {
                    if ((glyph.getRGB(col, row) >>> 24) != 0) {
                        left = Math.min(left, col);
                        right = Math.max(right, col);
                        top = Math.min(top, row);
                        bottom = Math.max(bottom, row);
                    }
                }
            }
            int w = right - left + 1, h = bottom - top + 1;
            int16(table, c);
            if (w <= 0) {
                // Nothing of the glyph falls inside the line ('_' in the clock font).
                table.write(0);
                table.write(Math.max(advance, 1) - 1);
                table.write(0);
                count++;
                continue;
            }
            if (x + w > 256) {
                x = 0;
                y += height + 1;
            }
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    atlas.setRGB(x + col, y + row, glyph.getRGB(left + col, top + row));
                }
            }
            table.write(1);
            table.write(Math.max(advance, 1) - 1);
            table.write(0);
            table.write(x);
            table.write(y);
            table.write(w);
            table.write(h);
            table.write(left - pad);
            table.write(bottom + 1 - base + ascent - codeBaseline);
            x += w + 1;
            count++;
        }
        if (y + height > 256) {
            throw new IllegalStateException(file + " does not fit a 256x256 atlas");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int16(data, count);
        int16(data, height);
        data.write(table.toByteArray());
        byte[] chunk = chunk("fONT", data.toByteArray());
        byte[] png = png(atlas.getSubimage(0, 0, 256, y + height));
        // Signature (8) and IHDR (25) are always the first 33 bytes; the font chunk follows them.
        byte[] result = new byte[png.length + chunk.length];
        System.arraycopy(png, 0, result, 0, 33);
        System.arraycopy(chunk, 0, result, 33, chunk.length);
        System.arraycopy(png, 33, result, 33 + chunk.length, png.length - 33);
        return result;
    }

    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int length = data.length;
        b.write(length >>> 24);
        b.write(length >>> 16);
        b.write(length >>> 8);
        b.write(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        b.write(typeBytes, 0, 4);
        b.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        b.write((int) (value >>> 24));
        b.write((int) (value >>> 16));
        b.write((int) (value >>> 8));
        b.write((int) value);
        return b.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /**
     * Writes one archive: head and the entries back to back, as "name.res" (partSize 0) or cut
     * into parts "name.1", "name.2", ... of partSize bytes. Returns the absolute start of every
     * entry and the end of the last one.
     */
    static int[] write(Path out, String name, byte[] head, byte[][] entries, int partSize) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head, 0, head.length);
        int[] offsets = new int[entries.length + 1];
        for (int i = 0; i < entries.length; i++) {
            offsets[i] = b.size();
            b.write(entries[i], 0, entries[i].length);
        }
        offsets[entries.length] = b.size();
        byte[] all = b.toByteArray();
        if (partSize == 0) {
            Files.write(out.resolve(name + ".res"), all);
            return offsets;
        }
        int parts = (all.length + partSize - 1) / partSize;
        if (parts > MAX_PARTS) {
            throw new IllegalStateException(name + " needs " + parts + " parts; ImageStore reads " + MAX_PARTS);
        }
        for (int p = parts; p < MAX_PARTS; p++) {
            Files.deleteIfExists(out.resolve(name + "." + (p + 1)));
        }
        for (int p = 0; p < parts; p++) {
            int from = p * partSize;
            int to = Math.min(all.length, from + partSize);
            byte[] part = new byte[to - from];
            System.arraycopy(all, from, part, 0, part.length);
            Files.write(out.resolve(name + "." + (p + 1)), part);
        }
        return offsets;
    }

    static void int32(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >>> 8);
        b.write(v >>> 16);
        b.write(v >>> 24);
    }

    static void int16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >>> 8);
    }
}
