/*
 * Loads packed resources on demand into twenty cached slots. The header resource /h gives, for
 * each slot, the file holding it, its byte offset in that file and its size. loadObjects walks a
 * row of slot ids, reads each entry from its file and decodes it as one of three kinds: the string
 * bank (slot 0), a sprite sheet plus its tile records (slots 1 to 11), or raw bytes. Tile records
 * go into a shared table that drawTile and the screen classes read by tile index. initCaches must
 * run first, and slot 0 must be loaded before getString or formatString.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AssetLoader {
    private static Object[] cache;
    private static Object[] imageCache;
    /**
     * Tile records by tile index: columns 0 and 1 are the tile's position in its sheet, 2 and 3
     * its size, 4 and 5 its anchor offset, and 6 the slot of its sheet image.
     */
    private static short[][] tileTable;
    private static short[][] tileIndex;
    private static short[][] tileData;
    private static int bank = 0;
    private static int[] clipRect = new int[4];
    /**
     * Inclusive range of string indices to keep on the next bank read; -1 keeps all strings, and
     * readEntry resets both after each read.
     */
    private static int pendingFirst = -1;
    private static int pendingLast = -1;

    private AssetLoader() {
    }

    public static final void initCaches() {
        imageCache = new Object[20];
        tileTable = new short[139][];
    }

    /**
     * Reads twenty records of offset, file name and size from /h once; if reading fails part-way,
     * the remaining slots stay 0 or null.
     */
    private static synchronized Object[] readHeader() {
        if (cache != null) return cache;

        Object[] header = new Object[3];
        String[] titles = new String[20];
        int[] offsets = new int[20];
        int[] sizes = new int[20];

        try {
            DataInputStream stream = new DataInputStream(
                    GameEngine.midlet.getClass().getResourceAsStream("/h"));

            for (int i = 0; i < 20; i++) {
                offsets[i] = stream.readInt();
                titles[i] = stream.readUTF();
                sizes[i] = stream.readInt();
            }

            stream.close();
        } catch (IOException e) {
        }

        header[0] = offsets;
        header[1] = titles;
        header[2] = sizes;
        cache = header;
        return header;
    }

    /**
     * Row 0 is built here holding one id, and loadObject and release write their id into that slot
     * before walking it.
     */
    public static final synchronized short[] getTileRow(int row) {
        if (tileData == null) {
            tileData = new short[1][];
            tileData[0] = new short[1];
            tileIndex = new short[0][];

            try {
                InputStream input = GameEngine.midlet.getClass().getResourceAsStream("/g");
                if (input != null) {
                    DataInputStream stream = new DataInputStream(input);
                    stream.close();
                }
            } catch (IOException e) {
            }
        }

        return tileData[row];
    }

    public static final void setBank(int value) {
        bank = value;
    }

    private static void skipFully(DataInputStream stream, int count) throws IOException {
        int pos = 0;
        while(pos < count) {
            pos += stream.skipBytes(count - pos);
        }
    }

    private static byte[] readFully(DataInputStream stream, byte[] bytes, int count) throws IOException {
        int pos = 0;
        while(pos < count) {
            pos += stream.read(bytes, pos, count - pos);
        }
        return bytes;
    }

    /**
     * Returns the one-element Object[] from loadObjects, not the entry itself.
     */
    public static final synchronized Object loadObject(int id) {
        getTileRow(0)[0] = (short) id;
        return loadObjects(0);
    }

    /**
     * Returns, at each id's position, the loaded entry or null. Entries from one file must come in
     * rising offset order: offset tracks the stream position, and skipFully only moves forward.
     */
    public static final synchronized Object[] loadObjects(int row) {
        Object[] header = readHeader();
        String[] titles = (String[]) header[1];
        int[] offsets = (int[]) header[0];
        int[] sizes = (int[]) header[2];
        short[] ids = getTileRow(row);

        Object[] objects = new Object[ids.length];
        String[] paths = new String[ids.length];

        try {
            int offset = 0;
            String lastTitle = "";
            DataInputStream stream = null;

            for (int i = 0; i < ids.length; i++) {
                short id = ids[i];
                if (id < 0 || id > 20) continue;

                // Slot 0 is reread on each request so a new bank or range can replace the strings.
                if (imageCache[id] == null || id == 0) {
                    if (!titles[id].equals(lastTitle)) {
                        if (stream != null) {
                            stream.close();
                        }
                        stream = new DataInputStream(
                                GameEngine.midlet.getClass().getResourceAsStream("/" + titles[id]));
                        offset = 0;
                    }

                    // With offset 40 and offsets[id] 100, 60 bytes are skipped; after an entry of
                    // size 30, offset becomes 130.
                    int skip = offsets[id] - offset;
                    skipFully(stream, skip);
                    offset += skip;

                    // A path means the sheet image is a separate file, loaded after the streams
                    // are closed; null means readEntry cached the entry itself.
                    paths[i] = readEntry(stream, id, sizes[id]);
                    if (paths[i] == null) {
                        objects[i] = imageCache[id];
                    }
                    offset += sizes[id];
                    // The string bank is read only in part, so an entry after it reopens the file.
                    lastTitle = id == 0 ? "" : titles[id];
                } else {
                    objects[i] = imageCache[id];
                }
            }

            if (stream != null) {
                stream.close();
            }

            for (int i = 0; i < paths.length; i++) {
                if (paths[i] != null) {
                    objects[i] = Image.createImage("/" + paths[i]);
                    imageCache[ids[i]] = objects[i];
                }
            }
        } catch (IOException e) {
        }

        return objects;
    }

    private static String readEntry(DataInputStream stream, int id, int size) throws IOException {
        if (id < 1) {
            // The bank header is five pairs of bank name and byte count; values[bank] bytes are
            // skipped to reach the chosen bank.
            String[] names = new String[5];
            int[] values = new int[5];

            for (int i = 0; i < 5; i++) {
                names[i] = stream.readUTF();
                values[i] = stream.readInt();
            }

            skipFully(stream, values[bank]);

            if (imageCache[0] == null) {
                imageCache[0] = new String[203];
            }

            String[] strings = (String[]) imageCache[0];

            for (int i = 0; i < 203; i++) {
                // Strings outside the range are read only to advance the stream, and reading stops
                // after the first string past pendingLast.
                if (pendingFirst != -1 && (i < pendingFirst || i > pendingLast)) {
                    stream.readUTF();
                } else {
                    strings[i] = stream.readUTF();
                }

                if (pendingLast != -1 && i > pendingLast) {
                    break;
                }
            }

            pendingFirst = -1;
            pendingLast = -1;
            return null;
        }

        if (id < 12) {
            int count = 0;
            short first = stream.readShort();
            short last = stream.readShort();
            // count tracks bytes consumed: first 10 and last 13 give three 12-byte tiles plus 4,
            // so 40, then 48 after the name, leaving 1000 image bytes of a 1048-byte entry.
            count += (last - first) * 12 + 4;

            for (int i = first; i < last; i++) {
                short[] entry = new short[7];

                for (int j = 0; j < 6; j++) {
                    entry[j] = stream.readShort();
                }

                // Tags the record with its sheet so drawTile finds the image and releaseTiles can
                // drop the record.
                entry[6] = (short) id;
                tileTable[i] = entry;
            }

            byte[] nameBytes = new byte[8];
            String name = "";

            for (int i = 0; i < 8; i++) {
                nameBytes[i] = stream.readByte();
                if (nameBytes[i] != 0) {
                    name = name + (char) nameBytes[i];
                }
            }

            count += 8;

            // For a named sheet the rest of the entry is skipped, so the stream stops at the
            // entry's end.
            if (!name.equals("")) {
                skipFully(stream, size - count);
                return name;
            }

            byte[] buffer = new byte[size - count];
            byte[] bytes = readFully(stream, buffer, buffer.length);
            imageCache[id] = Image.createImage(bytes, 0, bytes.length);
            return null;
        }

        byte[] bytes = readFully(stream, new byte[size], size);
        imageCache[id] = bytes;
        return null;
    }

    public static final synchronized void release(int id) {
        getTileRow(0)[0] = (short) id;
        releaseTiles(0);
    }

    /**
     * For sheet slots 1 to 11 it also clears every tile record tagged with that slot, so drawTile
     * cannot reach the freed image.
     */
    public static final synchronized void releaseTiles(int row) {
        short[] ids = getTileRow(row);

        for (int i = 0; i < ids.length; i++) {
            short id = ids[i];

            if (id < 12 && id > 0) {
                for (int j = 0; j < tileTable.length; j++) {
                    short[] entry = tileTable[j];
                    if (entry != null && entry[6] == id) {
                        tileTable[j] = null;
                    }
                }

                imageCache[id] = null;
            } else {
                imageCache[id] = null;
            }
        }

        System.gc();
    }

    public static final Object getCachedObject(int index) {
        return imageCache[index];
    }

    public static final String getString(int index) {
        String[] strings = (String[]) getCachedObject(0);
        return strings[index];
    }

    /**
     * Replaces each '%' and the digit after it with values[digit - 1]: "Score %1 of %2" with {"5",
     * "9"} gives "Score 5 of 9".
     */
    public static final String formatString(int index, String[] values) {
        String text = getString(index);
        String result = "";
        int pos = 0;

        while (true) {
            int start = pos;
            pos = text.indexOf('%', pos);

            if (pos == -1) {
                return result + text.substring(start, text.length());
            }

            result = result + text.substring(start, pos);
            result = result + values[text.charAt(pos + 1) - '1'];
            pos += 2;
        }
    }

    /**
     * Reads only the five bank names at slot 0's offset, discarding the byte counts.
     */
    public static final synchronized String[] readTitles() {
        String[] titles = new String[5];
        Object[] header = readHeader();
        String title = ((String[]) header[1])[0];
        int dataOffset = ((int[]) header[0])[0];

        try {
            DataInputStream stream = new DataInputStream(
                    GameEngine.midlet.getClass().getResourceAsStream("/" + title));

            skipFully(stream, dataOffset);

            for (int i = 0; i < 5; i++) {
                titles[i] = stream.readUTF();
                stream.readInt();
            }

            stream.close();
        } catch (IOException e) {
        }

        return titles;
    }

    public static final int getIndexValue(int row, int col) {
        return tileTable[row][col];
    }

    /**
     * The tile's box is the anchor minus columns 4 and 5, with the size from columns 2 and 3. The
     * whole sheet is drawn shifted by columns 0 and 1 so the tile's pixels land in that box.
     * Drawing happens only when GameEngine.intersectClip, given the box, returns true, and the
     * clip is then reset from clipRect.
     */
    public static final void drawTile(int x, int y, int id, Graphics graphics) {
        short[] data = tileTable[id];
        Image image = (Image) getCachedObject(data[6]);
        int destX = x - data[4];
        int destY = y - data[5];
        int width = data[2];
        int height = data[3];

        if (GameEngine.intersectClip(graphics, destX, destY, width, height, clipRect)) {
            graphics.drawImage(image, x - data[4] - data[0], y - data[5] - data[1], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
    }
}
