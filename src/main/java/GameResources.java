/*
 * Loads game resources packed in archive files, caches them by resource id, and draws sprite
 * frames from them. loadIndex reads, for each of 65 ids, an offset, an archive name and a length;
 * getGroup reads animation sequences and id lists from a second resource. loadObjects walks a
 * group's ids and seeks forward through each archive, and readEntry decodes strings (id 0), frame
 * tables with images (ids 1 to 42) or raw bytes (other ids). initTables must run before any
 * loading or drawing, because it allocates the object cache and the frame table. drawFrame clips
 * and blits frames using the rows that readEntry stores, and unloadGroup clears both cached
 * objects and their frames.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {

    /**
     * Parsed index as {offsets, names, lengths}, built once by loadIndex and then reused.
     */
    private static Object[] indexCache;
    /**
     * Loaded objects by resource id: slot 0 holds the String array, image ids hold Images, and
     * other ids hold byte arrays.
     */
    private static Object[] objectCache;
    /**
     * Each frame row has seven shorts: source x and y inside the image, width, height, anchor x
     * and y, and the resource id of the image.
     */
    public static short[][] frames;
    /**
     * Eight animation sequences, each a list of frame indices into frames.
     */
    private static short[][] sequences;
    /**
     * Groups 0 and 1 come from the group resource; group 2 is a one-slot scratch group.
     */
    private static short[][] lists;
    /**
     * Selects one of the six language offsets in the string entry.
     */
    private static int variant = 0;
    /**
     * -1 means no range; otherwise only strings from rangeStart to rangeEnd are stored.
     */
    private static int rangeStart = -1;
    private static int rangeEnd = -1;

    // we dont want instances of this class
    private GameResources() {
    }

    /**
     * Frame indices read from the archives must stay below 474, and resource ids below 65.
     */
    public static final void initTables() {
        objectCache = new Object[65];
        frames = new short[474][];
    }

    /**
     * If reading fails, the partly filled arrays are cached anyway, so later calls see zeros and
     * nulls. Each record is read in order as an int offset, a UTF name and an int length.
     */
    private static synchronized Object[] loadIndex() {
        if (indexCache != null) {
            return indexCache;
        }

        // open the file info
        Object[] index = new Object[3];
        String[] names = new String[65];
        int[] offsets = new int[65];
        int[] lengths = new int[65];
        try {
            DataInputStream fileInfo = new DataInputStream(DemoController.midlet.getClass().getResourceAsStream("/h"));
            for (int i = 0; i < 65; i++) {
                offsets[i] = fileInfo.readInt();
                names[i] = fileInfo.readUTF();
                lengths[i] = fileInfo.readInt();
            }
            fileInfo.close();
        } catch (IOException ioe) {
        }
        index[0] = offsets;
        index[1] = names;
        index[2] = lengths;

        indexCache = index;
        return index;
    }

    /**
     * The first call for any group parses the whole resource. If the resource is missing, groups 0
     * and 1 stay null and null is returned for them.
     */
    public static final synchronized short[] getGroup(int groupID) {
        if (lists == null) {
            lists = new short[3][];
            // group 2 holds a single resource id, used by loadOne and unloadOne
            lists[2] = new short[1];

            sequences = new short[8][];
            try {
                InputStream is;
                if ((is = DemoController.midlet.getClass().getResourceAsStream("/g")) != null) {
                    DataInputStream dis = new DataInputStream(is);
                    // animation info
                    for (int i = 0; i < 8; i++) {
                        short[] animation;
                        int num;

                        // Each block is a short count followed by that many shorts, with the
                        // sequences stored before the groups.
                        num = dis.readShort();
                        animation = new short[num];
                        for (int j = 0; j < animation.length; j++) {
                            animation[j] = dis.readShort();
                        }
                        GameResources.sequences[i] = animation;
                    }
                    // resource groups
                    for (int i = 0; i < 2; i++) {
                        short[] list;
                        int num;

                        num = dis.readShort();
                        list = new short[num];
                        for (int j = 0; j < list.length; j++) {
                            list[j] = dis.readShort();
                        }
                        GameResources.lists[i] = list;
                    }
                    dis.close();
                }
            } catch (IOException ioe) {
            }
        }

        return lists[groupID];
    }

    // variant = language
    public static final void setVariant(int newVariant) {
        variant = newVariant;
    }

    /**
     * skipBytes may skip fewer bytes than asked, so the call repeats until the count is reached.
     */
    private static void skipFully(DataInputStream i, int skipCount) throws IOException {
        int skipped = 0;
        while (skipped < skipCount) {
            skipped += i.skipBytes(skipCount - skipped);
        }
    }

    /**
     * read may return fewer bytes than requested, so the call repeats until count bytes are
     * filled.
     */
    private static byte[] readFully(DataInputStream i, byte[] buf, int count) throws IOException {
        int filled = 0;
        while (filled < count) {
            filled += i.read(buf, filled, count - filled);
        }
        return buf;
    }

    /**
     * Returns the one-element array produced by loadObjects, not the object itself.
     */
    public static final synchronized Object loadOne(int resourceID) {
        GameResources.getGroup(2)[0] = (short) resourceID;
        return loadObjects(2);
    }

    // loading the objects:
    // - reuse the objects already in the cache (the strings are always reloaded)
    // - read the others from their archive files
    // - create the images that are stored as separate files
    public static final synchronized Object[] loadObjects(int resourceGroup) {
        // Entries of one archive are read from one stream that only moves forward, and incPos
        // tracks its position. For example, with offsets 100 and 250 and a first length of 120,
        // the loop skips 100, reads 120 (incPos 220), then skips 30.
        Object[] index = loadIndex();
        String[] names = (String[]) index[1];
        int[] offsets = (int[]) index[0];
        int[] lengths = (int[]) index[2];
        short[] list = GameResources.getGroup(resourceGroup);
        Object[] objects = new Object[list.length];

        // delayed image processing
        String[] delayedImageLoad = new String[list.length];

        try {
            String fileName = "";
            DataInputStream loadedGroup = null;
            // current read position in the open file
            int incPos = 0;

            for (int i = 0; i < list.length; i++) {
                short id;

                // Skipped ids leave a null in the result.
                if ((id = list[i]) < 0 || id > 65) {
                    continue;
                }
                // load it unless it is already cached (the strings are always reloaded)
                if (objectCache[id] == null || id == 0) {
                    // Consecutive ids in the same archive share the open stream; switching
                    // archives reopens it and resets the position to 0.
                    if (!names[id].equals(fileName)) {
                        if (loadedGroup != null) {
                            loadedGroup.close();
                        }
                        loadedGroup = new DataInputStream(DemoController.midlet.getClass().getResourceAsStream("/" + names[id]));
                        incPos = 0;
                    }

                    // skip bytes to next object start
                    skipFully(loadedGroup, offsets[id] - incPos);
                    incPos += offsets[id] - incPos;

                    // readEntry returns a file name only for images stored as separate files;
                    // otherwise it has already filled objectCache[id].
                    delayedImageLoad[i] = GameResources.readEntry(loadedGroup, id, lengths[id]);
                    if (delayedImageLoad[i] == null) {
                        objects[i] = objectCache[id];
                    }

                    // readEntry has consumed the whole entry, whatever its kind.
                    incPos += lengths[id];
                    fileName = names[id];
                } else {
                    objects[i] = objectCache[id];
                }
            }
            if (loadedGroup != null) {
                loadedGroup.close();
            }

            // images
            for (int i = 0; i < delayedImageLoad.length; i++) {
                if (delayedImageLoad[i] != null) {
                    // These images are created after the archive stream is closed, and then cached
                    // under their id.
                    objects[i] = Image.createImage("/" + delayedImageLoad[i]);
                    objectCache[list[i]] = objects[i];
                }
            }
        } catch (IOException ioe) {
        }

        return objects;
    }

    /**
     * Reads one entry from the current stream position and chooses the format by id.
     */
    private static String readEntry(DataInputStream file, int id, int length) throws IOException {
        if (id < 1) {
            // string data
            int lang;
            int[] offsets;
            String[] languages;
            // get languages offsets
            languages = new String[6];
            offsets = new int[6];
            // The header has six records, each a language tag and an offset counted from the end
            // of the header.
            for (lang = 0; lang < 6; lang++) {
                languages[lang] = file.readUTF();
                offsets[lang] = file.readInt();
            }
            // search selected offset
            skipFully(file, offsets[variant]);
            if (objectCache[0] == null) {
                objectCache[0] = new String[143];
            }
            String[] strings = (String[]) objectCache[0];
            // read the strings
            for (int i = 0; i < strings.length; i++) {
                // With a range of 10 to 20, strings 0 to 9 are read and discarded, 10 to 20 are
                // stored, and the loop stops after reading string 21.
                if (rangeStart != -1 && (i < rangeStart || i > rangeEnd)) {
                    file.readUTF();
                } else {
                    strings[i] = file.readUTF();
                }
                if (rangeEnd != -1 && i > rangeEnd) {
                    break;
                }
            }
            // The range is reset, so it applies to one load only.
            rangeStart = -1;
            rangeEnd = -1;
        } else if (id < 43) {
            // read image and constants
            int consumed = 0;
            // constants
            short firstFrame = file.readShort();
            short lastFrame = file.readShort();
            // two shorts of header and six shorts per frame
            consumed += (lastFrame - firstFrame) * 12 + 4;
            short[] frm;
            byte[] nameBytes;

            // Frames firstFrame up to lastFrame - 1 are filled, so lastFrame must not exceed the size
            // of frames set by initTables.
            for (int i = firstFrame; i < lastFrame; i++) {
                frm = new short[7];
                for (int j = 0; j < 6; j++) {
                    frm[j] = file.readShort();
                }
                // the last entry holds the id of the frame's image
                frm[6] = (short) id;
                GameResources.frames[i] = frm;
            }

            // read image
            byte[] data;
            // An 8-byte name field in which zero bytes are dropped; a name made only of zero bytes
            // means the image data follows inline.
            nameBytes = new byte[8];
            String fileName = "";
            for (int i = 0; i < nameBytes.length; i++) {
                nameBytes[i] = file.readByte();
                if (nameBytes[i] != 0) {
                    fileName += (char) nameBytes[i];
                }
            }
            consumed += nameBytes.length;

            if (!fileName.equals("")) {
                // the image is a separate file, created later
                skipFully(file, length - consumed);
                return fileName;
            } else {
                // The rest of the entry is encoded image data.
                data = new byte[length - consumed];

                readFully(file, data, data.length);
                objectCache[id] = Image.createImage(data, 0, data.length);
            }
        } else {
            // other resources are kept as raw bytes, read in one chunk
            byte[] data = new byte[length];

            objectCache[id] = readFully(file, data, data.length);
        }
        return null;
    }

    // fazendo o GC da memoria
    public static final synchronized void unloadOne(int resourceID) {
        GameResources.getGroup(2)[0] = (short) resourceID;
        unloadGroup(2);
    }

    public static final synchronized void unloadGroup(int resourceGroup) {
        short[] list = GameResources.getGroup(resourceGroup);

        // destroy this object
        for (int i = 0; i < list.length; i++) {
            short id;
            // For image ids, every frame that points at the image is cleared so that drawFrame
            // cannot reach a freed slot.
            if ((id = list[i]) < 43 && id > 0) {
                // drop the frames that use this image
                for (int j = 0; j < GameResources.frames.length; j++) {
                    short[] frm;
                    if ((frm = GameResources.frames[j]) != null
                            && frm[6] == id) {
                        GameResources.frames[j] = null;
                    }
                }
            }
            // The cache slot is cleared for every id in the group.
            objectCache[id] = null;
        }
        System.gc();
    }

    public static final Object getObject(int id) {
        return objectCache[id];
    }

    /**
     * The string entry must already be loaded by loadObjects or loadOne.
     */
    public static final String getString(int id) {
        return ((String[]) getObject(0))[id];
    }

    /**
     * Each '%' followed by a digit n is replaced by params[n-1]. For example, "Score %1 of %2"
     * with {"5", "9"} gives "Score 5 of 9". Text after the last marker is appended at the end.
     */
    public static final String formatString(int id, String[] params) {
        String str = GameResources.getString(id);
        String result = "";
        int ini = 0;
        int i;
        while ((i = str.indexOf('%', ini)) != -1) {
            result = result + str.substring(ini, i) + params[str.charAt(i + 1) - '1'];
            ini = i + 2;
        }
        return result + str.substring(ini, str.length());
    }

    /**
     * Reads only the tags from the header of entry 0, without loading the strings or changing the
     * cache.
     */
    public static final synchronized String[] loadLanguageTags() {
        String[] languages = new String[6];
        Object[] index = loadIndex();
        String[] names = (String[]) index[1];
        int[] offsets = (int[]) index[0];
        try {
            DataInputStream strings = new DataInputStream(DemoController.midlet.getClass().getResourceAsStream("/" + names[0]));
            skipFully(strings, offsets[0]);

            for (int i = 0; i < 6; i++) {
                languages[i] = strings.readUTF();
                // Each tag's offset is read and discarded.
                strings.readInt();
            }
            strings.close();
        } catch (IOException ioe) {
        }
        return languages;
    }

    public static final short[] getSequence(int i) {
        return sequences[i];
    }

    public static final int getFrameField(int f, int field) {
        return frames[f][field];
    }

    public static final void drawSequence(int x, int y, int seq, int frame, Graphics g) {
        // The sequence maps the animation step to a frame index.
        GameResources.drawFrame(x, y, GameResources.getSequence(seq)[frame], g);
    }

    /**
     * The anchor is subtracted from the position, and the frame rectangle is intersected with the
     * current clip. For example, with x = 50 and anchor x = 10, xp is 40; with clipX = 45, the
     * width shrinks by 5 and xp becomes 45. The image is drawn at 40 - frm[0], so the frame's
     * sub-rectangle still starts at 40.
     */
    public static final void drawFrame(int x, int y, int frame, Graphics g) {
        short[] frm = frames[frame];
        int xp = x - frm[4];
        int yp = y - frm[5];
        int xOfs = xp;
        int yOfs = yp;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int w = frm[2];
        int h = frm[3];
        if (xp < clipX) {
            w -= clipX - xp;
            xp = clipX;
        }
        if (yp < clipY) {
            h -= clipY - yp;
            yp = clipY;
        }
        if (xp + w > clipX + clipW) {
            w = clipX + clipW - xp;
        }
        if (yp + h > clipY + clipH) {
            h = clipY + clipH - yp;
        }
        // The frame lies wholly outside the clip.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setClip(xp, yp, w, h);
        g.drawImage(((Image) objectCache[frm[6]]), xOfs - frm[0], yOfs - frm[1], Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
