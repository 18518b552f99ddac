/*
 * Holds one sprite sheet: an image plus tables parsed from a packed resource. Frames are
 * rectangles in the image. Frame groups place several frames at offsets and share transform flags.
 * Sequences hold pairs of values read by sequenceGroup and stepDuration. loadFrames fetches the
 * entry through ResourceLoader and parse fills the tables, recording the largest group width and
 * height; loadImage fetches the image separately. paintFrame anchors a whole group by measuring
 * its extent, then draws each part through paintFrameAt, paintRegion and drawTransformed, which
 * turns the flag bits into a Sprite transform for drawRegion. remapColors builds a recoloured copy
 * of an image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class SpriteSheet {
    public byte imageEntry;
    public Image image;
    /**
     * Four shorts per frame: source x, y, width and height in image. Frame n starts at n * 4.
     */
    private short[] frameRects;
    /**
     * One byte per group, passed as the transform when its parts are drawn. Bits 4 and 16 (0x14)
     * also swap width and height when the group is measured.
     */
    private byte[] frameFlags;
    /**
     * Per group, three shorts per part: frame index, x offset and y offset.
     */
    private short[][] frameParts;
    /**
     * Per entry, two shorts per step. The first is returned by sequenceGroup and the second by
     * stepDuration.
     */
    private short[][] sequences;
    /**
     * Largest computeMaxWidth and computeMaxHeight over all groups, reset and refilled by parse.
     */
    public short maxWidth;
    public short maxHeight;

    /**
     * Drops every table and the image. After this, loadFrames must run again before painting or
     * any query that reads frameParts or frameRects.
     */
    public final void release() {
        this.image = null;
        this.frameRects = null;
        this.frameFlags = null;
        if (this.frameParts != null) {
            for (int i = 0; i < this.frameParts.length; i++) {
                this.frameParts[i] = null;
            }
            this.frameParts = (short[][])null;
        }
        if (this.sequences != null) {
            for (int i = 0; i < this.sequences.length; i++) {
                this.sequences[i] = null;
            }
            this.sequences = (short[][])null;
        }
    }

    /**
     * A missing or unreadable entry leaves the current tables untouched.
     */
    public final void loadFrames(MIDlet midlet, String path, int index) {
        byte[] data = ResourceLoader.loadBytes(path, index, midlet);
        if (data != null) {
            parse(data);
        }
    }

    public final void loadImage(MIDlet midlet, String path, int index) {
        this.image = ResourceLoader.loadImage(path, index, midlet);
    }

    public final void releaseImage() {
        this.image = null;
        System.gc();
    }

    // Layout: header up to a '\n', then frame rectangles, part groups and anchor lists.
    public final boolean parse(byte[] data) {
        // Any read past the end of data throws and makes parse return false. Tables assigned
        // before that point are already replaced.
        try {
            this.maxHeight = 0;
            this.maxWidth = 0;
            int pos = 0;
            // Skips a text header up to and including the first newline byte (10).
            while (data[pos++] != 10) {}
            short frameCount = DataReader.readShort(data, pos);
            pos += 2;
            // For example, a frameCount of 3 allocates 12 shorts and consumes 24 bytes.
            this.frameRects = new short[frameCount * 4];
            for (int i = 0; i < frameCount; i++) {
                this.frameRects[i * 4 + 0] = DataReader.readShort(data, pos);
                pos += 2;
                this.frameRects[i * 4 + 1] = DataReader.readShort(data, pos);
                pos += 2;
                this.frameRects[i * 4 + 2] = DataReader.readShort(data, pos);
                pos += 2;
                this.frameRects[i * 4 + 3] = DataReader.readShort(data, pos);
                pos += 2;
            }
            short groupCount = DataReader.readShort(data, pos);
            pos += 2;
            // No groups leaves empty tables, so none of an earlier load's groups stay.
            if (groupCount >= 0) {
                this.frameFlags = new byte[groupCount];
                this.frameParts = new short[groupCount][];
                for (int i = 0; i < groupCount; i++) {
                    short partCount = DataReader.readShort(data, pos);
                    pos += 2;
                    this.frameParts[i] = new short[partCount * 3];
                    // Flags are stored as a 4-byte int, but only the low 8 bits are kept.
                    this.frameFlags[i] = (byte)DataReader.readInt(data, pos);
                    pos += 4;
                    for (int j = 0; j < partCount; j++) {
                        this.frameParts[i][j * 3 + 0] = DataReader.readShort(data, pos);
                        pos += 2;
                        this.frameParts[i][j * 3 + 1] = DataReader.readShort(data, pos);
                        pos += 2;
                        this.frameParts[i][j * 3 + 2] = DataReader.readShort(data, pos);
                        pos += 2;
                    }
                    // Measured right after the group's parts are read, because both measures index
                    // the frameParts and frameRects entries filled above.
                    int w = computeMaxWidth(i);
                    int h = computeMaxHeight(i);
                    if (w > this.maxWidth) {
                        this.maxWidth = (short)w;
                    }
                    if (h > this.maxHeight) {
                        this.maxHeight = (short)h;
                    }
                }
            }
            short sequenceCount = DataReader.readShort(data, pos);
            pos += 2;
            // With no entries sequences keeps its previous value, which may be null after release().
            if (sequenceCount > 0) {
                this.sequences = new short[sequenceCount][];
                for (int i = 0; i < sequenceCount; i++) {
                    short pairCount = DataReader.readShort(data, pos);
                    pos += 2;
                    this.sequences[i] = new short[pairCount * 2];
                    for (int j = 0; j < pairCount; j++) {
                        this.sequences[i][j * 2 + 0] = DataReader.readShort(data, pos);
                        pos += 2;
                        this.sequences[i][j * 2 + 1] = DataReader.readShort(data, pos);
                        pos += 2;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void paintRegion(Graphics g, int frameIndex, int x, int y, int anchor, int transform) {
        // frameIndex selects a rectangle in frameRects. anchor and transform go to drawTransformed
        // unchanged.
        int rectOffset = frameIndex * 4;
        drawImageRegion(g, this.image, x, y, this.frameRects[rectOffset + 0], this.frameRects[rectOffset + 1], this.frameRects[rectOffset + 2], this.frameRects[rectOffset + 3], anchor, transform);
    }

    public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int anchor, int transform) {
        if (img == null || g == null) {
            return;
        }
        drawTransformed(g, img, dx, dy, sx, sy, w, h, anchor, transform);
    }

    private static void drawTransformed(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int anchor, int transform) {
        // The anchor uses the untransformed w and h: HCENTER with w 20 moves x left by 10, and
        // BOTTOM with h 30 moves y up by 30. The region is then drawn top-left at the result.
        int x = dx;
        int y = dy;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        // Map the sprite's transform flags onto a drawRegion transform constant
        int drawTransform = Sprite.TRANS_NONE;
        // Combinations are tested before single bits, so order matters. Bits 2 and 4 give
        // MIRROR_ROT90 rather than MIRROR, and bits 1 and 2 give ROT180. Bit 8 alone also gives
        // ROT180, and no bits give TRANS_NONE.
        if ((transform & 2) == 2 && (transform & 4) == 4) {
            drawTransform = Sprite.TRANS_MIRROR_ROT90;
        } else if ((transform & 2) == 2 && (transform & 16) == 16) {
            drawTransform = Sprite.TRANS_MIRROR_ROT270;
        } else if ((transform & 1) == 1 && (transform & 2) == 2) {
            drawTransform = Sprite.TRANS_ROT180;
        } else if ((transform & 8) == 8) {
            drawTransform = Sprite.TRANS_ROT180;
        } else if ((transform & 2) == 2) {
            drawTransform = Sprite.TRANS_MIRROR;
        } else if ((transform & 1) == 1) {
            drawTransform = Sprite.TRANS_MIRROR_ROT180;
        } else if ((transform & 4) == 4) {
            drawTransform = Sprite.TRANS_ROT90;
        } else if ((transform & 16) == 16) {
            drawTransform = Sprite.TRANS_ROT270;
        }
        g.drawRegion(img, sx, sy, w, h, drawTransform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintFrameAt(Graphics g, int frameGroup, int partIndex, int x, int y, int anchor, int transform) {
        // Part offsets are added before anchoring. For example, a part offset of (-4, 6) drawn at
        // (100, 50) places the frame at (96, 56).
        int partLeft = x + this.frameParts[frameGroup][partIndex * 3 + 1];
        paintRegion(g, this.frameParts[frameGroup][partIndex * 3 + 0], partLeft, y + this.frameParts[frameGroup][partIndex * 3 + 2], anchor, transform);
    }

    public final void paintFrame(Graphics g, int frameGroup, int x, int y, int anchor) {
        if (frameGroup < 0 || frameGroup >= this.frameParts.length) {
            return;
        }
        int offsetY = 0;
        int offsetX = 0;
        int partCount = this.frameParts[frameGroup].length / 3;
        // For BOTTOM or VCENTER, the loop finds the group's lower edge: the largest frame height
        // plus y offset over its parts. For example, heights 16 at y 0 and 10 at y 12 give 22,
        // which VCENTER halves to 11.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM || (anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            for (int i = 0; i < partCount; i++) {
                int off = i * 3;
                // partHeight is the vertical size, the same value that is stored below.
                if (offsetY < partHeight(frameGroup, i) + this.frameParts[frameGroup][off + 2]) {
                    if ((this.frameFlags[frameGroup] & 4) != 0 || (this.frameFlags[frameGroup] & 16) != 0) {
                        offsetY = this.frameRects[this.frameParts[frameGroup][off + 0] * 4 + 2] + this.frameParts[frameGroup][off + 2];
                    } else {
                        offsetY = this.frameRects[this.frameParts[frameGroup][off + 0] * 4 + 3] + this.frameParts[frameGroup][off + 2];
                    }
                }
            }
            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                offsetY >>= 1;
            }
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT || (anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            for (int i = 0; i < partCount; i++) {
                int off = i * 3;
                // The same search for the right edge: the largest frame width plus x offset.
                // Groups with bit 4 or 16 use the frame height, in both the comparison and the
                // stored value.
                if (offsetX < this.frameRects[this.frameParts[frameGroup][off + 0] * 4 + ((this.frameFlags[frameGroup] & 0x14) != 0 ? 3 : 2)] + this.frameParts[frameGroup][off + 1]) {
                    if ((this.frameFlags[frameGroup] & 4) != 0 || (this.frameFlags[frameGroup] & 16) != 0) {
                        offsetX = this.frameRects[this.frameParts[frameGroup][off + 0] * 4 + 3] + this.frameParts[frameGroup][off + 1];
                    } else {
                        offsetX = this.frameRects[this.frameParts[frameGroup][off + 0] * 4 + 2] + this.frameParts[frameGroup][off + 1];
                    }
                }
            }
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                offsetX >>= 1;
            }
        }
        for (int i = 0; i < partCount; i++) {
            // Each part is drawn top-left from the shifted origin with the group's flags as its
            // transform. The part offsets are added unchanged whatever the flags are.
            paintFrameAt(g, frameGroup, i, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT, this.frameFlags[frameGroup]);
        }
    }

    public final int partFrame(int frameGroup, int partIndex) {
        return this.frameParts[frameGroup][partIndex * 3 + 0];
    }

    /**
     * An out-of-range group or part returns 0 instead of throwing. partY does the same.
     */
    public final int partX(int frameGroup, int partIndex) {
        if (frameGroup < 0 || frameGroup >= this.frameParts.length) {
            return 0;
        }
        if (partIndex < 0 || partIndex >= this.frameParts[frameGroup].length / 3) {
            return 0;
        }
        return this.frameParts[frameGroup][partIndex * 3 + 1];
    }

    public final int partY(int frameGroup, int partIndex) {
        if (frameGroup < 0 || frameGroup >= this.frameParts.length) {
            return 0;
        }
        if (partIndex < 0 || partIndex >= this.frameParts[frameGroup].length / 3) {
            return 0;
        }
        return this.frameParts[frameGroup][partIndex * 3 + 2];
    }

    /**
     * For groups with bit 4 or 16 set, the frame width is returned as the height.
     */
    public final int partHeight(int frameGroup, int partIndex) {
        if ((this.frameFlags[frameGroup] & 0x14) != 0) {
            return frameWidth(partFrame(frameGroup, partIndex));
        }
        return frameHeight(partFrame(frameGroup, partIndex));
    }

    public final int getFlags(int frameGroup) {
        return this.frameFlags[frameGroup];
    }

    public final int stepDuration(int frameGroup, int index) {
        return this.sequences[frameGroup][index * 2 + 1];
    }

    public final int sequenceGroup(int frameGroup, int index) {
        return this.sequences[frameGroup][index * 2 + 0];
    }

    public final int frameWidth(int index) {
        return this.frameRects[index * 4 + 2];
    }

    public final int frameHeight(int index) {
        return this.frameRects[index * 4 + 3];
    }

    /**
     * Bounding width measured from the leftmost part: each part's frame width (height for bits 4
     * or 16) plus its x offset, shifted by the size of the most negative x offset. For example,
     * width 10 at x -4 and width 8 at x 6 give an offset of 4, extents 10 and 18, and a result of
     * 18. Part 0 seeds the maximum, so the group needs at least one part.
     */
    public final int computeMaxWidth(int frameGroup) {
        if (frameGroup >= this.frameParts.length) {
            return 0;
        }
        int partCount = this.frameParts[frameGroup].length / 3;
        short minX = 0;
        for (int i = 0; i < partCount; i++) {
            if (this.frameParts[frameGroup][i * 3 + 1] < minX) {
                minX = this.frameParts[frameGroup][i * 3 + 1];
            }
        }
        int offset = Math.abs(minX);
        int widthField = 2;
        if ((getFlags(frameGroup) & 4) != 0 || (getFlags(frameGroup) & 16) != 0) {
            widthField = 3;
        }
        int maxWidth = this.frameRects[this.frameParts[frameGroup][0] * 4 + widthField] + this.frameParts[frameGroup][1] + offset;
        for (int i = 1; i < partCount; i++) {
            if (this.frameRects[this.frameParts[frameGroup][i * 3 + 0] * 4 + widthField] + this.frameParts[frameGroup][i * 3 + 1] + offset > maxWidth) {
                maxWidth = this.frameRects[this.frameParts[frameGroup][i * 3 + 0] * 4 + widthField] + this.frameParts[frameGroup][i * 3 + 1] + offset;
            }
        }
        return maxWidth;
    }

    /**
     * Same as computeMaxWidth on the vertical axis: frame height (width for bits 4 or 16) plus y
     * offset, shifted by the most negative y offset.
     */
    public final int computeMaxHeight(int frameGroup) {
        if (frameGroup >= this.frameParts.length) {
            return 0;
        }
        int partCount = this.frameParts[frameGroup].length / 3;
        short minY = 0;
        for (int i = 0; i < partCount; i++) {
            if (this.frameParts[frameGroup][i * 3 + 2] < minY) {
                minY = this.frameParts[frameGroup][i * 3 + 2];
            }
        }
        int offset = Math.abs(minY);
        int heightField = 3;
        if ((getFlags(frameGroup) & 4) != 0 || (getFlags(frameGroup) & 16) != 0) {
            heightField = 2;
        }
        int maxHeight = this.frameRects[this.frameParts[frameGroup][0] * 4 + heightField] + this.frameParts[frameGroup][2] + offset;
        for (int i = 1; i < partCount; i++) {
            if (this.frameRects[this.frameParts[frameGroup][i * 3 + 0] * 4 + heightField] + this.frameParts[frameGroup][i * 3 + 2] + offset > maxHeight) {
                maxHeight = this.frameRects[this.frameParts[frameGroup][i * 3 + 0] * 4 + heightField] + this.frameParts[frameGroup][i * 3 + 2] + offset;
            }
        }
        return maxHeight;
    }

    /**
     * Counts frame groups, not the rectangles in frameRects.
     */
    public final int getFrameCount() {
        return this.frameParts.length;
    }

    public final int getPartCount(int frameGroup) {
        return this.frameParts[frameGroup].length / 3;
    }

    public final int getSequenceCount() {
        return this.sequences.length;
    }

    public final int getSequenceLength(int index) {
        return this.sequences[index].length / 2;
    }

    /**
     * Each pixel takes the first matching entry of colorMap, compared on the full ARGB value;
     * unmatched pixels are kept. processAlpha is passed on to createRGBImage.
     */
    public static Image remapColors(Image src, int[][] colorMap, boolean processAlpha) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Pixels are read into one array with row y starting at y * w. The work grows with pixel
        // count times map entries, since each pixel scans the map until it finds a match.
        int[] pixels = new int[w * h];
        src.getRGB(pixels, 0, w, 0, 0, w, h);
        int rowStart = 0;
        for (int y = 0; y < h; y++, rowStart += w) {
            for (int x = 0; x < w; x++) {
                for (int j = 0; j < colorMap.length; j++) {
                    if (colorMap[j][0] == pixels[rowStart + x]) {
                        pixels[rowStart + x] = colorMap[j][1];
                        break;
                    }
                }
            }
        }
        return Image.createRGBImage(pixels, w, h, processAlpha);
    }
}
