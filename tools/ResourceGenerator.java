/*
 * Builds the game's packed data in one pass: a string entry, 42 image entries each holding a frame
 * table and an inline PNG, seven sound entries, two empty entries and thirteen level entries. All
 * 65 entries are then laid back to back in the archive d, while h receives each entry's offset,
 * archive name and length; g gets eight empty counts and two id lists. Strings, images and levels
 * are all read before any file is written, so a malformed line, a string defined twice, a missing
 * image or a frame gap stops the run first; missing translations only print a warning.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources from the readable sources in tools/data:
 * /h (index of 65 entries), /g (8 sequences, groups 0 and 1), /d (the one archive holding every
 * entry in id order) and the MIDlet icon. Run from the project root: java tools/ResourceGenerator.java
 */
public final class ResourceGenerator {

    /**
     * The position fixes the language index: it is the block order in the string entry and what
     * language() returns. Each tag is "name;code", and language() matches the part after ';'.
     */
    static final String[] LANGUAGES = {"English;en", "Deutsch;de", "Français;fr", "Español;es", "Italiano;it", "Português;pt"};
    /**
     * Every language block holds exactly this many UTF strings, with an empty string wherever a
     * translation is missing.
     */
    static final int STRINGS = 143;
    static final File DATA = new File("tools/data");
    static final File OUT = new File("src/main/resources");

    /** The smallest Standard MIDI File: one track that only ends. A silent placeholder. */
    static final byte[] SILENT_MIDI = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
        0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0x60, (byte) 0xFF, 0x2F, 0};

    public static void main(String[] args) throws IOException {
        // Entry ids: 0 strings, 1 to 42 images, 43 to 49 sounds, 50 and 51 empty, 52 to 64 levels
        // 0 to 12. Each slot must be filled before the index loop reads its length.
        byte[][] entries = new byte[65][];
        entries[0] = strings();
        images(entries);
        for (int id = 43; id <= 49; id++) {
            entries[id] = SILENT_MIDI;
        }
        entries[50] = new byte[0];
        entries[51] = new byte[0];
        for (int level = 0; level < 13; level++) {
            // Two-digit level number, so level 3 reads 03-map.txt and level 12 reads 12-map.txt.
            String nn = level < 10 ? "0" + level : "" + level;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The map bytes come first and the actor bytes follow directly, with no length written
            // between them.
            pack(new File(DATA, "levels/" + nn + "-map.txt"), bytes);
            pack(new File(DATA, "levels/" + nn + "-actors.txt"), bytes);
            entries[52 + level] = bytes.toByteArray();
        }

        OUT.mkdirs();
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(OUT, "h")));
        for (int id = 0; id < 65; id++) {
            // start offset, archive name, length: the order GameResources.loadIndex reads
            index.writeInt(archive.size());
            index.writeUTF("d");
            index.writeInt(entries[id].length);
            archive.write(entries[id]);
        }
        index.close();
        Files.write(new File(OUT, "d").toPath(), archive.toByteArray());

        DataOutputStream groups = new DataOutputStream(new FileOutputStream(new File(OUT, "g")));
        for (int i = 0; i < 8; i++) {
            // These eight zero counts come before the two id lists, so the lists are read as
            // groups 0 and 1.
            groups.writeShort(0); // no animation sequences: nothing reads them
        }
        short[][] lists = {{8, 9, 10}, {43, 44, 45, 46, 47, 48, 49}};
        for (short[] list : lists) {
            groups.writeShort(list.length);
            for (short id : list) {
                groups.writeShort(id);
            }
        }
        groups.close();
        Files.write(new File(OUT, "icon.png").toPath(), png(16, 16, 0x3060C0));
        System.out.println("wrote h, g, d (" + archive.size() + " bytes) and icon.png to " + OUT);
    }

    /** Header of six (tag, offset of the language's block after the header), then the blocks. */
    static byte[] strings() throws IOException {
        String[][] table = new String[LANGUAGES.length][STRINGS];
        File[] files = new File(DATA, "strings").listFiles();
        // Files are read in sorted name order, so the result and the file blamed for a duplicate
        // do not depend on listing order.
        Arrays.sort(files);
        for (File file : files) {
            int id = -1;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                // "@N" sets the string id for the following "code: text" lines until the next "@"
                // line.
                if (line.startsWith("@")) {
                    id = Integer.parseInt(line.substring(1).trim());
                    continue;
                }
                int colon = line.indexOf(':');
                String code = line.substring(0, colon).trim();
                int lang = language(code);
                // Rejects text given before any "@" line, as well as an unknown language code.
                if (id < 0 || lang < 0 || colon < 0) {
                    throw new IOException(file + ": bad line: " + line);
                }
                if (table[lang][id] != null) {
                    throw new IOException(file + ": string " + id + " " + code + " is defined twice");
                }
                // A literal backslash-n in the source becomes a real newline in the stored text.
                table[lang][id] = line.substring(colon + 1).trim().replace("\\n", "\n");
            }
        }
        List<String> missing = new ArrayList<>();
        ByteArrayOutputStream[] blocks = new ByteArrayOutputStream[LANGUAGES.length];
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            blocks[lang] = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(blocks[lang]);
            for (int id = 0; id < STRINGS; id++) {
                // Each missing id is recorded once, even when several languages lack it.
                if (table[lang][id] == null && !missing.contains(id + "")) {
                    missing.add(id + "");
                }
                out.writeUTF(table[lang][id] == null ? "" : table[lang][id]);
            }
        }
        if (!missing.isEmpty()) {
            System.out.println("WARNING: strings missing in some language: " + missing);
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        // Offsets count from the end of the header, not from the entry start: with blocks of 2000
        // and 1800 bytes, the first three offsets are 0, 2000 and 3800.
        int offset = 0;
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            out.writeUTF(LANGUAGES[lang]);
            out.writeInt(offset);
            offset += blocks[lang].size();
        }
        for (ByteArrayOutputStream block : blocks) {
            out.write(block.toByteArray());
        }
        return entry.toByteArray();
    }

    static int language(String code) {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].endsWith(";" + code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * frames.txt: "image ID RRGGBB" starts an image (a plain PNG of that colour); each following
     * "frames FIRST LAST W H AX AY" gives frames FIRST..LAST of it, all with source 0,0.
     */
    static void images(byte[][] entries) throws IOException {
        TreeMap<Integer, List<int[]>> frames = new TreeMap<>();
        TreeMap<Integer, Integer> colours = new TreeMap<>();
        int image = -1;
        for (String line : Files.readAllLines(new File(DATA, "frames.txt").toPath())) {
            String[] t = line.trim().split("\\s+");
            // A blank line splits to a single empty token, so it is skipped here like a comment.
            if (t[0].startsWith("#") || t[0].isEmpty()) {
                continue;
            }
            if (t[0].equals("image")) {
                image = Integer.parseInt(t[1]);
                colours.put(image, Integer.parseInt(t[2], 16));
                frames.put(image, new ArrayList<>());
            } else {
                int[] f = new int[6];
                for (int i = 0; i < 6; i++) {
                    f[i] = Integer.parseInt(t[i + 1]);
                }
                frames.get(image).add(f);
            }
        }
        for (int id = 1; id <= 42; id++) {
            if (!colours.containsKey(id)) {
                throw new IOException("frames.txt: image " + id + " is missing");
            }
            // Width and height start at 8, so each PNG is at least 8 by 8 and as large as the
            // image's widest and tallest frame.
            int first = Integer.MAX_VALUE, last = -1, w = 8, h = 8;
            for (int[] f : frames.get(id)) {
                first = Math.min(first, f[0]);
                last = Math.max(last, f[1]);
                w = Math.max(w, f[2]);
                h = Math.max(h, f[3]);
            }
            // An image with no frame lines gets an empty range, so its entry holds only the range
            // header, the padding and the PNG.
            if (last < 0) {
                first = 0;
                last = -1;
            }
            // One record per frame number from first to last: lines "frames 5 9" and "frames 10
            // 12" give first 5, last 12 and eight records.
            short[][] records = new short[last - first + 1][];
            for (int[] f : frames.get(id)) {
                // Where ranges overlap, a later frames line overwrites the records of an earlier
                // one.
                for (int k = f[0]; k <= f[1]; k++) {
                    records[k - first] = new short[]{0, 0, (short) f[2], (short) f[3], (short) f[4], (short) f[5]};
                }
            }
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(entry);
            out.writeShort(first);
            // The range is stored as first and one past last, so an image without frames writes 0,
            // 0.
            out.writeShort(last + 1);
            for (int k = 0; k < records.length; k++) {
                if (records[k] == null) {
                    throw new IOException("frames.txt: image " + id + " has a gap at frame " + (first + k));
                }
                for (short v : records[k]) {
                    out.writeShort(v);
                }
            }
            out.write(new byte[8]); // no file name: the PNG follows inline
            out.write(png(w, h, colours.get(id)));
            entries[id] = entry.toByteArray();
        }
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** Level source: '#' comments; 'b', 's', 'i' switch to byte, short, int; numbers are written. */
    static void pack(File file, ByteArrayOutputStream bytes) throws IOException {
        // A missing source adds nothing, so a level without an actors file holds only its map
        // bytes.
        if (!file.exists()) {
            return;
        }
        DataOutputStream out = new DataOutputStream(bytes);
        // Each file starts in byte width; a width switch lasts across lines until the next b, s or
        // i token.
        char width = 'b';
        for (String line : Files.readAllLines(file.toPath())) {
            int hash = line.indexOf('#');
            String code = hash < 0 ? line : line.substring(0, hash);
            for (String token : code.trim().split("\\s+")) {
                if (token.isEmpty()) {
                    continue;
                }
                if (token.equals("b") || token.equals("s") || token.equals("i")) {
                    width = token.charAt(0);
                } else if (width == 'b') {
                    // writeByte keeps only the low eight bits, so 255 and -1 give the same byte;
                    // writeShort likewise keeps the low sixteen.
                    out.writeByte(Integer.parseInt(token));
                } else if (width == 's') {
                    out.writeShort(Integer.parseInt(token));
                } else {
                    out.writeInt(Integer.parseInt(token));
                }
            }
        }
    }
}
