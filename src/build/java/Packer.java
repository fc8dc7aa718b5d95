/*
 * Build-time packer for the game's resources. It reads the readable sources in src/assets and
 * writes the files the loaders read: /h (the asset header: offset, file name and size of assets
 * 0..19), /d (the assets themselves) and /m (the menus).
 *
 * Usage: java Packer.java <sources dir> <output dir>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Packer {
    static final int STRINGS = 203;
    static final int CELL = 12;

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);

        byte[][] assets = new byte[20][];
        assets[0] = strings(lines(in.resolve("strings.txt")));
        tiles(lines(in.resolve("tiles.txt")), assets);
        assets[12] = levels(lines(in.resolve("levels.txt")));
        music(lines(in.resolve("music.txt")), assets);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        for (int id = 0; id < assets.length; id++) {
            if (assets[id] == null) {
                throw new IOException("asset " + id + " is missing");
            }
            h.writeInt(data.size());
            h.writeUTF("d");
            h.writeInt(assets[id].length);
            data.write(assets[id]);
        }
        Files.write(out.resolve("h"), header.toByteArray());
        Files.write(out.resolve("d"), data.toByteArray());
        Files.write(out.resolve("m"), menus(lines(in.resolve("menus.txt"))));
    }

    /** The file's lines without comments ("//" to the end) and blank lines. */
    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf(" //");
            if (line.startsWith("//")) {
                continue;
            }
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (!line.trim().isEmpty()) {
                result.add(line.replaceAll("\\s+$", ""));
            }
        }
        return result;
    }

    /**
     * strings.txt: "index text" lines, \n for a line break. The bank is preceded by five language
     * entries ("Name;locale", skip); the one English bank serves all five.
     */
    static byte[] strings(List<String> lines) throws IOException {
        String[] bank = new String[STRINGS];
        for (String line : lines) {
            int space = line.indexOf(' ');
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            bank[index] = space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            out.writeUTF("English;en");
            out.writeInt(0);
        }
        for (int i = 0; i < STRINGS; i++) {
            if (bank[i] == null) {
                throw new IOException("string " + i + " is missing");
            }
            out.writeUTF(bank[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * tiles.txt: "asset id first last" gives an asset the tiles first..last-1; "colour rgb tiles"
     * paints the listed tiles (single ids or ranges a-b) in one flat colour. Each tile is a 12x12
     * cell, side by side in the asset's PNG, with offsets 0.
     */
    static void tiles(List<String> lines, byte[][] assets) throws IOException {
        Map<Integer, Integer> colours = new HashMap<>();
        for (String line : lines) {
            String[] word = line.trim().split("\\s+");
            if (word[0].equals("colour")) {
                int rgb = Integer.decode(word[1]);
                for (int i = 2; i < word.length; i++) {
                    String[] range = word[i].split("-");
                    int last = Integer.parseInt(range[range.length - 1]);
                    for (int tile = Integer.parseInt(range[0]); tile <= last; tile++) {
                        colours.put(tile, rgb);
                    }
                }
            }
        }
        for (String line : lines) {
            String[] word = line.trim().split("\\s+");
            if (!word[0].equals("asset")) {
                continue;
            }
            int id = Integer.parseInt(word[1]);
            int first = Integer.parseInt(word[2]);
            int last = Integer.parseInt(word[3]);
            BufferedImage image = new BufferedImage((last - first) * CELL, CELL, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(first);
            out.writeShort(last);
            for (int tile = first; tile < last; tile++) {
                Integer rgb = colours.get(tile);
                if (rgb == null) {
                    throw new IOException("tile " + tile + " has no colour");
                }
                int x = (tile - first) * CELL;
                for (int y = 0; y < CELL; y++) {
                    for (int dx = 0; dx < CELL; dx++) {
                        image.setRGB(x + dx, y, rgb);
                    }
                }
                int[] entry = {x, 0, CELL, CELL, 0, 0};
                for (int value : entry) {
                    out.writeShort(value);
                }
            }
            out.write(new byte[8]);
            ImageIO.write(image, "png", out);
            assets[id] = bytes.toByteArray();
        }
    }

    /**
     * levels.txt: "legend c value" lines say which cell value a character stands for; "level n"
     * starts map n, whose rows follow, one character a cell. The asset holds each map in order as
     * cols, rows, then the cells row by row.
     */
    static byte[] levels(List<String> lines) throws IOException {
        Map<Character, Integer> legend = new HashMap<>();
        List<List<String>> maps = new ArrayList<>();
        for (String line : lines) {
            String[] word = line.trim().split("\\s+");
            if (word[0].equals("legend")) {
                legend.put(word[1].charAt(0), Integer.parseInt(word[2]));
            } else if (word[0].equals("level")) {
                if (Integer.parseInt(word[1]) != maps.size()) {
                    throw new IOException("level " + word[1] + " is out of order");
                }
                maps.add(new ArrayList<String>());
            } else {
                maps.get(maps.size() - 1).add(line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (List<String> map : maps) {
            int cols = map.get(0).length();
            out.write(cols);
            out.write(map.size());
            for (String row : map) {
                if (row.length() != cols) {
                    throw new IOException("ragged row: " + row);
                }
                for (char c : row.toCharArray()) {
                    Integer value = legend.get(c);
                    if (value == null) {
                        throw new IOException("no legend for '" + c + "'");
                    }
                    out.write(value);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * music.txt: "track id program tempo notes..." makes a Standard MIDI File (format 0) that
     * plays the notes (C4, F#3, ... or - for a rest) as quarter notes.
     */
    static void music(List<String> lines, byte[][] assets) throws IOException {
        for (String line : lines) {
            String[] word = line.trim().split("\\s+");
            int id = Integer.parseInt(word[1]);
            int tempo = 60000000 / Integer.parseInt(word[3]);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
            track.write(new byte[] {0, (byte) 0xC0, (byte) Integer.parseInt(word[2])});
            int wait = 0;
            for (int i = 4; i < word.length; i++) {
                if (word[i].equals("-")) {
                    wait += 96;
                    continue;
                }
                int key = note(word[i]);
                delta(track, wait);
                track.write(new byte[] {(byte) 0x90, (byte) key, 100});
                delta(track, 96);
                track.write(new byte[] {(byte) 0x80, (byte) key, 0});
                wait = 0;
            }
            delta(track, wait);
            track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(track.size());
            track.writeTo(out);
            assets[id] = bytes.toByteArray();
        }
    }

    static int note(String name) {
        int key = "C D EF G A B".indexOf(name.charAt(0));
        int pos = 1;
        if (name.charAt(pos) == '#') {
            key++;
            pos++;
        }
        return 12 * (Integer.parseInt(name.substring(pos)) + 1) + key;
    }

    static void delta(ByteArrayOutputStream out, int ticks) {
        if (ticks >= 128) {
            out.write(0x80 | (ticks >> 7));
        }
        out.write(ticks & 0x7F);
    }

    /**
     * menus.txt, menus 0..8 in order: "menu title" starts one; "key position label code param"
     * adds a soft key (1 left, 2 right); "item kind code param flags text..." adds an item whose
     * frames show the listed strings (several only for kind 2). Labels and texts are string
     * indices; titles and items have no icon.
     */
    static byte[] menus(List<String> lines) throws IOException {
        List<String[]> keys = new ArrayList<>();
        List<String[]> items = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        String title = null;
        lines = new ArrayList<>(lines);
        lines.add("menu end");
        for (String line : lines) {
            String[] word = line.trim().split("\\s+");
            if (word[0].equals("key")) {
                keys.add(word);
            } else if (word[0].equals("item")) {
                items.add(word);
            } else if (word[0].equals("menu")) {
                if (title != null) {
                    out.writeShort(Integer.parseInt(title));
                    out.writeShort(-1);
                    out.writeInt(0);
                    out.writeInt(keys.size());
                    for (String[] key : keys) {
                        out.writeByte(Integer.parseInt(key[1]));
                        for (int i = 2; i < 5; i++) {
                            out.writeShort(Integer.parseInt(key[i]));
                        }
                    }
                    out.writeShort(items.size());
                    for (String[] item : items) {
                        int kind = Integer.parseInt(item[1]);
                        out.writeByte(kind);
                        if (kind == 2) {
                            out.writeShort(item.length - 5);
                        }
                        for (int i = 5; i < item.length; i++) {
                            out.writeShort(Integer.parseInt(item[i]));
                            out.writeShort(-1);
                            out.writeInt(Integer.parseInt(item[4]));
                        }
                        out.writeShort(Integer.parseInt(item[2]));
                        if (kind != 2) {
                            out.writeShort(Integer.parseInt(item[3]));
                        }
                    }
                }
                title = word[1];
                keys.clear();
                items.clear();
            }
        }
        return bytes.toByteArray();
    }
}
