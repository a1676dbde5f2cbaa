/*
 * Loads sprite metadata, per-sprite images, colour palettes and an integer table from class
 * resources, and keeps them all in static arrays that the drawing methods read. Call
 * loadSpriteData first, because it allocates spriteData and spriteImages, which every other sprite
 * method indexes. Next, set request bits with the flag methods and call loadPalettes. Then
 * loadSpriteImages decodes only the requested images and builds recoloured variants by patching
 * the PNG palette bytes. Drawing resolves a sprite through its reference id, cuts one grid cell
 * out of the image by frame number, and shifts it by the sprite's anchor bits and offsets.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache {
    /**
     * Used only by resetClip; while both are still 0, the clip it sets is empty.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Holds 17 shorts per sprite, so sprite n starts at n * 17. Field 0 is the id whose images are
     * used, and -1 marks an undefined sprite. Fields 1 and 2 are the grid's column and row counts.
     * Field 3 holds anchor bits, fields 4 and 5 the frame size worked out at load time, and fields
     * 6 and 7 the draw offsets. Field 8 is a group number and field 15 the bitmask of requested
     * variants.
     */
    public static short[] spriteData = null;
    /**
     * Indexed [sprite id][variant 0..5]; variant 0 is the unmodified image and variants 1 to 5 are
     * recoloured copies or aliases of it.
     */
    public static Image[][] spriteImages = null;
    /**
     * Filled by loadIntTable; stays null until that succeeds, so the two accessors below throw if
     * called first.
     */
    private static int[] intTable;
    /**
     * One int array per palette: element 0 selects the mode recolorPng applies, and the rest are
     * either colour pairs or replacement colours by index.
     */
    private static int[][] palettes = null;

    /**
     * Replaces the clip rather than intersecting it, so any clip narrowed by earlier drawing is
     * discarded.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * No bounds check is made, so an index outside 0..getTableSize()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getTableValue(int index) {
        return intTable[index];
    }

    public static int getTableSize() {
        return intTable.length;
    }

    /**
     * Reads a big-endian int count followed by that many ints. Any exception is swallowed: a
     * truncated stream leaves the remaining entries at 0, and a missing resource leaves intTable
     * as it was.
     */
    public static void loadIntTable() {
        DataInputStream data = null;
        try {
            data = new DataInputStream(HG.instance.getClass().getResourceAsStream(new StringBuffer().append("c").toString()));
            int length = data.readInt();
            intTable = new int[length];
            for (int i = 0; i < length; i++) {
                intTable[i] = data.readInt();
            }
        } catch (Exception e) {
        }
        // Kept in its own try so that the stream is still closed after a read failure; an
        // exception here, including one from a null stream, is ignored.
        try {
            data.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a short palette count, then for each palette a short entry count followed by that many
     * ints. An exception stops the loop silently, so later palettes stay null and the stream is
     * left unclosed.
     */
    public static void loadPalettes() {
        try {
            DataInputStream data = new DataInputStream(HG.instance.getClass().getResourceAsStream(new StringBuffer().append("pal").toString()));
            short numPalettes = data.readShort();
            int i = 0;
            palettes = new int[numPalettes][];
            while (i < numPalettes) {
                int numEntries = data.readShort();
                palettes[i] = new int[numEntries];
                for (int j = 0; j < numEntries; j++) {
                    palettes[i][j] = data.readInt();
                }
                i++;
            }
            data.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the frame width that loadSpriteImages stored in field 4; this is 0 until that
     * sprite's image has been loaded.
     */
    public static int getSpriteWidth(int id) {
        if (id < 0) return 0;
        else return getSpriteField(id, 4);
    }

    public static int getSpriteHeight(int id) {
        if (id < 0) return 0;
        else return getSpriteField(id, 5);
    }

    /**
     * Negative ids return 0 instead of throwing, but ids at or above the sprite count still throw.
     * The stored short is sign-extended into the int.
     */
    public static int getSpriteField(int id, int field) {
        if (id < 0) return 0;
        else return spriteData[id * 17 + field];
    }

    /**
     * The value is truncated to 16 bits, so values outside the short range wrap.
     */
    private static void setSpriteField(int spriteId, int field, int value) {
        int offset = spriteId * 17;
        spriteData[offset + field] = (short) value;
    }

    /**
     * A frame packs column in bits 0-3, row in bits 4-7 and a drawRegion transform in bits 8-15,
     * which limits the grid to 16 by 16 cells.
     */
    public static int getFrameColumn(int frame) {
        return frame & 15;
    }

    public static int getFrameRow(int frame) {
        return frame >> 4 & 15;
    }

    /**
     * Does no masking, so column and row must each be 0..15 or they spill into neighbouring bits;
     * for example packFrame(2, 1) gives 18.
     */
    public static int packFrame(int column, int row) {
        return column | (row << 4);
    }

    /**
     * Each record starts with a short for field 0. Only when that value is not -1 does the rest of
     * the record follow, as fixed-order bytes (0..255) and signed shorts. Fields 4, 5, 15 and 16
     * are never read from the stream and start at 0.
     */
    public static void loadSpriteData() {
        DataInputStream data = null;
        try {
            data = new DataInputStream(HG.instance.getClass().getResourceAsStream("/gt"));
            // The sprite count is a signed short, so the arrays are sized from it directly.
            int numSprites = data.readShort();
            spriteImages = new Image[numSprites][6];
            spriteData = new short[numSprites * 17];
            int height = 0;
            for (int i = 0; i < numSprites; i++) {
                int offset = i * 17;
                spriteData[offset + 0] = data.readShort();
                // An undefined sprite takes up just its two-byte marker in the stream, so the next
                // record begins right after it.
                if (spriteData[offset + 0] != -1) {
                    spriteData[offset + 1] = (short) data.readUnsignedByte();
                    spriteData[offset + 2] = (short) data.readUnsignedByte();
                    spriteData[offset + 3] = (short) data.readUnsignedByte();
                    spriteData[offset + 6] = data.readShort();
                    spriteData[offset + 7] = data.readShort();
                    spriteData[offset + 8] = (short) data.readUnsignedByte();
                    spriteData[offset + 9] = data.readShort();
                    spriteData[offset + 10] = (short) data.readUnsignedByte();
                    spriteData[offset + 11] = (short) data.readUnsignedByte();
                    spriteData[offset + 12] = (short) data.readUnsignedByte();
                    spriteData[offset + 13] = data.readShort();
                    spriteData[offset + 14] = (short) data.readUnsignedByte();
                }
            }
        } catch (Exception ex) {
            // Errors are printed and the arrays keep whatever was read before the failure.
            ex.printStackTrace();
        } finally {
            try {
                data.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Drops each cached variant whose bit j in field 15 is clear, so that only the currently
     * requested variants stay referenced.
     */
    public static void clearUnusedImages() {
        for (int i = 0; i < spriteImages.length; i++) {
            for (int j = 0; j < 6; j++) {
                if ((getSpriteField(i, 15) & (1 << j)) == 0) {
                    spriteImages[i][j] = null;
                }
            }
        }
    }

    /**
     * Does not check for a negative id, unlike getSpriteField, so -1 throws.
     */
    public static boolean isSpriteDefined(int id) {
        return spriteData[id * 17 + 0] != -1;
    }

    /**
     * Runs from the highest id down to 0. ORing 0 into each referenced sprite changes nothing, so
     * every field 15 ends at 0.
     */
    public static void clearAllFlags() {
        int id = spriteImages.length;
        while (--id >= 0) setSpriteFlags(id, 0);
    }

    /**
     * Overwrites the flags of every sprite whose field 8 equals group; referenced sprites gain
     * these bits as well, through setSpriteFlags.
     */
    public static void setFlagsByGroup(int group, int flags) {
        int id = spriteImages.length;
        while (--id >= 0) {
            if (getSpriteField(id, 8) == group) {
                setSpriteFlags(id, flags);
            }
        }
    }

    /**
     * Replaces this sprite's flags but only ORs them into the sprite it references, so that the
     * shared source keeps the union of all its sharers' requests and is loaded with every variant
     * any of them needs.
     */
    public static void setSpriteFlags(int spriteId, int flags) {
        if (spriteId < 0) return;
        setSpriteField(spriteId, 15, flags);
        int refId = getSpriteField(spriteId, 0);
        // A self-referencing or undefined sprite has nothing extra to update.
        if (refId != spriteId && refId >= 0) {
            int refFlags = getSpriteField(refId, 15);
            setSpriteField(refId, 15, refFlags | flags);
        }
    }

    /**
     * Walks every sprite in ascending id order and loads the variants requested in field 15 that
     * are still missing. After each id it reports progress scaled between LoadingProgress.base and
     * maxProgress. Sprites with flags of 0, or with nothing missing, are skipped but still counted
     * for progress.
     */
    public static void loadSpriteImages(int maxProgress) {
        int progressBase = LoadingProgress.base;
        byte[] imageData = null;
        for (int id = 0; id < spriteImages.length; id++) {
            int flags = getSpriteField(id, 15);
            if (flags > 0) {
                // Ends up true only when each variant bit that is set in flags already has an
                // image, so a second call does no reloading.
                boolean allLoaded = ((flags & 1) <= 0 || spriteImages[id][0] != null);
                for (int variant = spriteImages[id].length; --variant >= 0;) {
                    if ((flags & (1 << variant)) != 0) {
                        if (spriteImages[id][variant] != null) continue;
                        allLoaded = false;
                        break;
                    }
                }
                int refId;
                // A field 0 of -1 marks an undefined sprite, which has no image to load.
                if (!allLoaded && (refId = getSpriteField(id, 0)) != -1) {
                    try {
                        // The sharer copies only what its source holds at this moment. Because ids
                        // are visited in ascending order, a source with a lower id has already
                        // been loaded during this pass.
                        if (id != refId) {
                            // sprite shares the images of another sprite
                            for (int variant = 0; variant < spriteImages[refId].length; variant++) {
                                spriteImages[id][variant] = spriteImages[refId][variant];
                                if (spriteImages[refId][variant] != null) {
                                    int refW = getSpriteField(refId, 4);
                                    int refH = getSpriteField(refId, 5);
                                    setSpriteField(id, 4, refW);
                                    setSpriteField(id, 5, refH);
                                }
                            }
                            // Skips the frame-size code below, because the size was copied from
                            // the source instead of being divided out of the image.
                            continue;
                        }
                        Image img = null;
                        String filename = "";
                        // Zero-pads to three digits: 7 becomes 007.png, 42 becomes 042.png, and
                        // 123 stays 123.png. Here refId equals id.
                        if (refId < 10) filename = new StringBuffer().append("00").append(refId).append(".png").toString();
                        else if (refId < 100) filename = new StringBuffer().append("0").append(refId).append(".png").toString();
                        else filename = new StringBuffer().append(refId).append(".png").toString();
                        // Asks for a collection before decoding, so that memory freed by earlier
                        // images is reclaimed before the new allocation.
                        System.gc();
                        if (flags != 0) {
                            int fileSize = 0;
                            imageData = null;
                            // Any request bit above bit 0 needs a recoloured variant, so the raw
                            // PNG bytes are kept for recolorPng to patch. Otherwise the image is
                            // decoded straight from the resource, and imageData stays null.
                            if ((flags & 0x7FFFFFFE) != 0) {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                InputStream is = HG.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString());
                                int b;
                                while ((b = is.read()) != -1) {
                                    byteArrayOutputStream.write(b);
                                }
                                imageData = byteArrayOutputStream.toByteArray();
                                fileSize = byteArrayOutputStream.size();
                                byteArrayOutputStream.close();
                                is.close();
                                img = Image.createImage(imageData, 0, fileSize);
                            } else {
                                img = Image.createImage(new StringBuffer().append("/").append(filename).toString());
                            }
                            int imgW = img.getWidth();
                            int imgH = img.getHeight();
                            // Every slot first points at the base image, so that variants not
                            // listed in the switch below fall back to it.
                            spriteImages[id][0] = img;
                            spriteImages[id][5] = spriteImages[id][0];
                            spriteImages[id][4] = spriteImages[id][0];
                            spriteImages[id][3] = spriteImages[id][0];
                            spriteImages[id][2] = spriteImages[id][0];
                            spriteImages[id][1] = spriteImages[id][0];
                            // Each listed id gets its own fixed palette indices. Some cases build
                            // variants only for the bits set in flags, while others build all four
                            // or five and rely on the nulling loop below to drop the ones not
                            // requested.
                            switch (id) {
                                case 0:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 0), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 1), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 2), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 3), 0, imageData.length);
                                    break;
                                case 1:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 4), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 5), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 6), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 7), 0, imageData.length);
                                    break;
                                case 2:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 8), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 9), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 10), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 11), 0, imageData.length);
                                    break;
                                case 4:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 12), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 13), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 14), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 15), 0, imageData.length);
                                    break;
                                case 5:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 16), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 17), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 18), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 19), 0, imageData.length);
                                    break;
                                case 6:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 20), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 21), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 22), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 23), 0, imageData.length);
                                    break;
                                case 10:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 24), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 25), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 26), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 27), 0, imageData.length);
                                    break;
                                case 11:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 28), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 29), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 30), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 31), 0, imageData.length);
                                    break;
                                case 12:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 32), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 33), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 34), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 35), 0, imageData.length);
                                    break;
                                case 13:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 36), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 37), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 38), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 39), 0, imageData.length);
                                    break;
                                case 32:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 40), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 41), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 42), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 43), 0, imageData.length);
                                    break;
                                case 58:
                                    // Variant 1 stays identical to the base image for this id;
                                    // only variants 2 to 4 are recoloured.
                                    spriteImages[id][1] = spriteImages[id][0];
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 44), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 45), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 46), 0, imageData.length);
                                    break;
                                case 59:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 47), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 48), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 49), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 50), 0, imageData.length);
                                    spriteImages[id][5] = Image.createImage(recolorPng(imageData, 51), 0, imageData.length);
                                    break;
                                case 60:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 52), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 53), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 54), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 55), 0, imageData.length);
                                    spriteImages[id][5] = Image.createImage(recolorPng(imageData, 56), 0, imageData.length);
                                    break;
                                case 62:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 57), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 58), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 60), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 59), 0, imageData.length);
                                    break;
                                case 64:
                                    spriteImages[id][1] = spriteImages[id][0];
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 61), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 62), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 63), 0, imageData.length);
                                    break;
                                case 65:
                                    spriteImages[id][1] = spriteImages[id][0];
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 64), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 65), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 66), 0, imageData.length);
                                    break;
                                case 66:
                                case 67:
                                    spriteImages[id][1] = spriteImages[id][0];
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 67), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 68), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 69), 0, imageData.length);
                                    break;
                                case 68:
                                    spriteImages[id][1] = spriteImages[id][0];
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 70), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 71), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 72), 0, imageData.length);
                                    break;
                                case 69:
                                    spriteImages[id][1] = spriteImages[id][0];
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 73), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 74), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 75), 0, imageData.length);
                                    break;
                                case 70:
                                    spriteImages[id][1] = Image.createImage(recolorPng(imageData, 79), 0, imageData.length);
                                    spriteImages[id][2] = Image.createImage(recolorPng(imageData, 76), 0, imageData.length);
                                    spriteImages[id][3] = Image.createImage(recolorPng(imageData, 77), 0, imageData.length);
                                    spriteImages[id][4] = Image.createImage(recolorPng(imageData, 78), 0, imageData.length);
                                    break;
                                case 118:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 80), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 81), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 82), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 83), 0, imageData.length);
                                    break;
                                case 119:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 84), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 85), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 86), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 87), 0, imageData.length);
                                    break;
                                case 120:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 88), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 89), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 90), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 91), 0, imageData.length);
                                    break;
                                case 121:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 92), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 93), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 94), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 95), 0, imageData.length);
                                    break;
                                case 122:
                                    if ((flags & 2) != 0) spriteImages[id][1] = Image.createImage(recolorPng(imageData, 96), 0, imageData.length);
                                    if ((flags & 4) != 0) spriteImages[id][2] = Image.createImage(recolorPng(imageData, 97), 0, imageData.length);
                                    if ((flags & 8) != 0) spriteImages[id][3] = Image.createImage(recolorPng(imageData, 98), 0, imageData.length);
                                    if ((flags & 16) != 0) spriteImages[id][4] = Image.createImage(recolorPng(imageData, 99), 0, imageData.length);
                                    break;
                                default:
                                    break;
                            }
                            // Clears every slot whose bit is not in flags, including the slots
                            // just aliased or created, so that only requested variants are kept.
                            int variant = spriteImages[id].length;
                            while (--variant >= 0) {
                                if ((flags & (1 << variant)) == 0) {
                                    spriteImages[id][variant] = null;
                                }
                            }
                            System.gc();
                        }
                        // The frame size is the image size divided by the grid counts from fields
                        // 1 and 2; for example, a 96 by 32 image with 4 columns and 2 rows gives
                        // 24 by 16. A count of 0 throws, and the exception is caught below.
                        if (img != null) {
                            int sprW = img.getWidth() / getSpriteField(id, 1);
                            int sprH = img.getHeight() / getSpriteField(id, 2);
                            setSpriteField(id, 4, sprW);
                            setSpriteField(id, 5, sprH);
                        }
                    } catch (Throwable ex) {
                        // A failure here affects only this sprite; the loop goes on with the next
                        // id, and progress is still reported for it.
                        ex.printStackTrace();
                    }
                }
            }
            // With base 20, maxProgress 60 and 100 sprites, id 50 reports 20 + 40 * 50 / 100 = 40.
            // The last id reports just below maxProgress.
            LoadingProgress.setProgress(progressBase + (maxProgress - progressBase) * id / spriteImages.length);
        }
    }

    /**
     * Blends each 8-bit channel linearly and drops any alpha byte. With black, pure red, t = 1 and
     * total = 2, red becomes 0 + 255 * 1 / 2 = 127. total must not be 0, and integer division
     * truncates toward zero.
     */
    public static int interpolateColor(int colorA, int colorB, int t, int total) {
        int rA = (colorA >> 16) & 255;
        int gA = (colorA >> 8) & 255;
        int bA = colorA & 255;
        int rB = (colorB >> 16) & 255;
        int gB = (colorB >> 8) & 255;
        int bB = colorB & 255;
        int r = rA + ((rB - rA) * t / total);
        int g = gA + ((gB - gA) * t / total);
        int b = bA + ((bB - bA) * t / total);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Draws a frame of tiles from sprite 103 around the rectangle (x, y, width, height). The
     * sprite's 3 by 3 grid is indexed by frames 0-2, 16-18 and 32-34: corners go outside the
     * rectangle and edges are tiled along it. bgColor is not used for drawing here.
     */
    public static void drawNineSlice(Graphics g, int x, int y, int width, int height, int bgColor) {
        int clipId = -1;
        int time = 60;
        int id = 103;
        int wp = getSpriteWidth(id);
        int hp = getSpriteHeight(id);
        int xRight = x + width;
        int yBottom = y + height;
        // Corners and side tiles sit one tile outside the rectangle, so the frame surrounds the
        // area rather than covering its border.
        int yTop = y - hp;
        int xLeft = x - wp;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Each draw passes the sprite id straight to drawSpriteFrame, so its anchor bits and
        // offsets from fields 3, 6 and 7 also shift these tiles.
        drawSpriteFrame(g, xLeft, yTop, id, 0);
        // clipRect intersects with the current clip, so tiles that run past the edge are cut off
        // at the rectangle.
        g.clipRect(xLeft, y, wp, height);
        int cy = y;
        // A do-while always draws at least one tile, even when height is 0; the clip then hides
        // it.
        do {
            drawSpriteFrame(g, xLeft, cy, id, 16);
            cy += hp;
        } while (cy < yBottom);
        // The saved clip must be restored before each new clipRect; otherwise the intersections
        // would accumulate and hide later sections.
        g.setClip(clipX, clipY, clipW, clipH);
        drawSpriteFrame(g, xLeft, yBottom, id, 32);
        g.clipRect(x, yTop, width, hp);
        int cx = x;
        do {
            drawSpriteFrame(g, cx, yTop, id, 1);
            cx += wp;
        } while (cx < xRight);
        g.setClip(clipX, clipY, clipW, clipH);
        // The centre cells (frame 17) fill the whole rectangle column by column, and the last row
        // and column are cut off by this clip.
        g.clipRect(x, y, width, height);
        cx = x;
        do {
            cy = y;
            do {
                drawSpriteFrame(g, cx, cy, id, 17);
                cy += hp;
            } while (cy < yBottom);
            cx += wp;
        } while (cx < xRight);
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, yBottom, width, hp);
        cx = x;
        do {
            drawSpriteFrame(g, cx, yBottom, id, 33);
            cx += wp;
        } while (cx < xRight);
        g.setClip(clipX, clipY, clipW, clipH);
        // The right-hand column starts at xRight, mirroring the left one, which starts wp to the
        // left of x.
        drawSpriteFrame(g, xRight, yTop, id, 2);
        g.clipRect(xRight, y, wp, height);
        cy = y;
        do {
            drawSpriteFrame(g, xRight, cy, id, 18);
            cy += hp;
        } while (cy < yBottom);
        g.setClip(clipX, clipY, clipW, clipH);
        drawSpriteFrame(g, xRight, yBottom, id, 34);
    }

    public static void drawSprite(Graphics g, int x, int y, int spriteId) {
        drawSpriteRegion(g, x, y, spriteId, 0, 0);
    }

    public static void drawSpriteFrame(Graphics g, int x, int y, int spriteId, int frame) {
        drawSpriteRegion(g, x, y, spriteId, 0, frame);
    }

    /**
     * Draws one grid cell of one variant; a spriteId of -1 or an undefined reference draws
     * nothing. A frame of -1 also draws nothing.
     */
    public static void drawSpriteRegion(Graphics g, int x, int y, int spriteId, int variant, int frame) {
        if (spriteId == -1) return;
        // Image, anchor, size and offsets all come from the referenced sprite, not from the id
        // passed in.
        int actualId = getSpriteField(spriteId, 0);
        if (actualId == -1) return;
        Image img = spriteImages[actualId][variant];
        // A missing variant falls back to the base image instead of drawing nothing.
        if (img == null && variant > 0) {
            variant = 0;
            img = spriteImages[actualId][variant];
        }
        if (img != null && frame != -1) {
            int base = actualId * 17;
            int anchorType = spriteData[base + 3];
            int column = getFrameColumn(frame);
            int row = getFrameRow(frame);
            // Bits 8-15 go unchanged to drawRegion as its transform argument, so they must be one
            // of the Sprite transform constants.
            int flip = frame >> 8 & 255;
            int sprW = spriteData[base + 4];
            int sprH = spriteData[base + 5];
            int srcX = column * sprW;
            int srcY = row * sprH;
            int drawX = x;
            int drawY = y;
            // The bits match Graphics.HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (32). For a
            // 24-pixel-wide frame, HCENTER moves drawX left by 12, and centring wins over right or
            // bottom when both bits are set.
            if (anchorType != 0) {
                if ((anchorType & 1) != 0) drawX -= sprW >> 1;
                else if ((anchorType & 8) != 0) drawX -= sprW;
                if ((anchorType & 2) != 0) drawY -= sprH >> 1;
                else if ((anchorType & 32) != 0) drawY -= sprH;
            }
            // The per-sprite offsets are added after anchoring and are signed, so they can shift
            // the frame either way.
            drawX += spriteData[base + 6];
            drawY += spriteData[base + 7];
            // Anchored at Graphics.TOP | Graphics.LEFT, because the anchor shift has already been
            // applied by hand.
            g.drawRegion(img, srcX, srcY, sprW, sprH, flip, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Replaces colors in the PNG's PLTE chunk and rewrites the chunk's CRC.
    private static byte[] recolorPng(byte[] data, int palIndex) {
        // Works on a copy, so imageData can be recoloured again with another palette. If no PLTE
        // chunk is found, the copy is returned unchanged.
        int size = data.length;
        byte[] out = new byte[size];
        System.arraycopy(data, 0, out, 0, size);
        int[] palette = palettes[palIndex];
        int palPos = -1;
        // Finds the first occurrence of the four chunk-type bytes; palPos is where the type
        // begins, just after the four-byte length.
        for (int i = 0; i + 3 <= size; i++) {
            if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                palPos = i;
                break;
            }
        }
        if (palPos != -1) {
            // PNG stores the chunk length as a big-endian 32-bit value in the four bytes before
            // the type.
            int palLength = (data[palPos - 4] & 255) << 24 | (data[palPos - 3] & 255) << 16 | (data[palPos - 2] & 255) << 8 | (data[palPos - 1] & 255);
            // Chunk data runs from palPos + 4 up to end, inclusive. With a length of 6, end is
            // palPos + 9 and the loop reads two colour entries.
            int end = palPos + 3 + palLength;
            int index = 0;
            // p starts one byte before the data and is advanced before each read, so after an
            // entry it points at that entry's blue byte; index counts the entries.
            for (int p = palPos + 3; p < end; index++) {
                int result = -1;
                int r = data[++p] & 255;
                int g = data[++p] & 255;
                int b = data[++p] & 255;
                int color = (r << 16) | (g << 8) | b;
                // Mode 1 searches (old, new) pairs for the entry's colour and takes the first
                // match. Mode 2 takes the replacement for entry index from element index + 1. Any
                // other mode leaves every entry unchanged.
                switch (palette[0]) {
                    case 1:
                        for (int i = 1; i < palette.length; i += 2) {
                            if (color == palette[i]) {
                                result = palette[i + 1];
                                break;
                            }
                        }
                        break;
                    // Entry k uses element k + 1, so this palette needs at least as many elements
                    // after element 0 as the PNG has entries, or it throws.
                    case 2:
                        result = palette[index + 1];
                        break;
                }
                // A result of -1 means no replacement. The byte casts keep only the low 8 bits of
                // each shifted value.
                if (result != -1) {
                    int nr = result >> 16;
                    int ng = result >> 8;
                    int nb = result;
                    out[p - 2] = (byte) nr;
                    out[p - 1] = (byte) ng;
                    out[p] = (byte) nb;
                }
            }
            // Builds the standard reflected CRC-32 table that PNG uses for chunk checksums.
            int[] crc = new int[256];
            for (int i = 0; i < 256; i++) {
                long c = i;
                for (int j = 0; j < 8; j++) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320L ^ (c >> 1);
                    } else {
                        c >>= 1;
                    }
                }
                crc[i] = (int) c;
            }
            int finalCrc = -1;
            // The CRC covers the chunk type and data, from palPos to end inclusive, but not the
            // length field, just as PNG requires.
            for (int i = palPos; i <= end; i++) {
                finalCrc = crc[(finalCrc ^ out[i]) & 255] ^ (finalCrc >>> 8);
            }
            // The final XOR completes the CRC-32. The result is then written big-endian into the
            // four bytes after the data, replacing the old checksum so that the decoder accepts
            // the patched chunk.
            int crcInt = (int) (finalCrc ^ -1L);
            out[end + 1] = (byte) (crcInt >>> 24);
            out[end + 2] = (byte) (crcInt >> 16);
            out[end + 3] = (byte) (crcInt >> 8);
            out[end + 4] = (byte) crcInt;
        }
        return out;
    }
}
