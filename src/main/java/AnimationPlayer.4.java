import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {
    public Object[] state;
    private int currentIndex;
    private Object[][] childLayouts;
    private int count;
    private boolean dirty;
    public static Hashtable namedCache;
    public static int[] emptyInts;
    private static boolean busy;
    public static int[][] primaryTables;
    public static int[][] secondaryTables;
    public static int[] itemOffsets;
    public static int pageStride;
    public static int pageTotal;
    public static Vector pendingFrames;
    public static short[] frameFlags;
    public static int[] cellSizes;
    public static byte[] frameBytes;
    public static short[] frameShorts;
    public static int[][] lineTables;
    public static Vector layoutTable;
    public static short[] tileAttributes;
    public static int[] frameDurations;
    public static Object currentSource;
    public static AnimationPlayer currentSet;
    public static AnimationPlayer current;
    public static AnimationPlayer defaultPlayer;
    public static AnimationPlayer defaultSheet;
    public static int horizontalGap;
    public static int globalScale;
    public static AnimationPlayer leftArrow;
    public static AnimationPlayer rightArrow;
    public static Object[] emptyFrame;
    public static Object[] emptyObjectFrame;
    public static Object[] fallbackFrame;

    public static int easeIn(int start, int end, int time, int duration) {
        // Quadratic ease-out in fixed-point integers: the fraction time/duration is never formed,
        // so each product is divided by duration straight away to keep precision. Example: start
        // 0, end 100, time 5, duration 10 gives -100*5/10 = -50, then -50*(5-20)/10 = 75. A
        // duration of zero throws ArithmeticException.
        return -(end - start) * time / duration
                * (time - (duration << 1)) / duration + start;
    }

    public static int easeInOut(int start, int end, int time, int duration) {
        int doubled;
        // Before the midpoint, time doubled is still under duration and the value eases in over
        // the first half of the range. From the midpoint on, x restarts at 0 and the second half
        // eases out. Example: 0 to 100 over 10 at time 2 gives doubled 4, 50*(16/10)/10 + 0 = 5.
        // The integer division in 16/10 truncates, so small values step coarsely.
        if ((doubled = time << 1) < duration) {
            return (end - start >> 1) * (doubled * doubled / duration) / duration + start;
        }
        int x = doubled - duration;
        return -(end - start >> 1)
                * (x * (x - (duration << 1)) / duration - duration) / duration + start;
    }

    private static void initEmptyInts() {
        emptyInts = new int[0];
    }

    public static void setFont(Object[] d, Font font, int textColor, int shadowColor) throws IOException {
        // Layout of a font descriptor: d[0] is the Font, d[1] holds {text colour, shadow colour},
        // and d[2][0] is true when a shadow is drawn. A shadow colour of -1 means no outline.
        d[1] = new int[2];
        d[2] = new boolean[1];
        d[0] = font;
        ((int[])d[1])[0] = textColor;
        ((int[])d[1])[1] = shadowColor;
        ((boolean[])d[2])[0] = (shadowColor != -1);
    }

    public static final int textWidth(Object[] d, String str) {
        // The outline adds one pixel on each side, so shadowed text is 2 pixels wider and taller
        // than the font reports.
        return ((Font)d[0]).stringWidth(str) + (((boolean[])d[2])[0] ? 2 : 0);
    }

    public static final int charWidth(Object[] d, char c) {
        return ((Font)d[0]).charWidth(c);
    }

    public static final int extraWidth(Object[] d) {
        return ((boolean[])d[2])[0] ? 2 : 0;
    }

    public static final int textHeight(Object[] d) {
        return ((Font)d[0]).getHeight() + (((boolean[])d[2])[0] ? 2 : 0);
    }

    public static final void drawText(Object[] d, Graphics g, String str, int x, int y, int anchor) {
        g.setFont((Font)d[0]);
        int color = g.getColor();
        if (((boolean[])d[2])[0]) {
            // With an outline, the text is nudged one pixel away from the anchored edge so the
            // outline stays inside the measured box. The nudge is toward the right or bottom for
            // LEFT or TOP anchors and the opposite way for RIGHT or BOTTOM. Centred anchors are
            // not moved.
            if ((anchor & 0x4) != 0) {
                x++;
            }
            else if ((anchor & 0x8) != 0) {
                x--;
            }
            if ((anchor & 0x10) != 0) {
                y++;
            }
            else if ((anchor & 0x20) != 0) {
                y--;
            }
            // outline drawn in the shadow colour around the text
            g.setColor(((int[])d[1])[1]);
            g.drawString(str, x, y - 1, anchor);
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x + 1, y, anchor);
            g.drawString(str, x, y + 1, anchor);
        }
        g.setColor(((int[])d[1])[0]);
        g.drawString(str, x, y, anchor);
        // The caller's colour is restored, so drawing text leaves the Graphics colour unchanged.
        g.setColor(color);
    }

    public static void setValues(int[] vals, int w, int h, int anchor, int startColor, int endColor) {
        vals[0] = w;
        vals[1] = h;
        vals[2] = anchor;
        vals[3] = startColor;
        vals[4] = endColor;
    }

    public static void loadLineTables() {
        Object[] d;
        // The block at this id lists one 4-byte header per palette, so its size divided by 4 gives
        // the palette count.
        lineTables = new int[MainCanvas.streamSize(d = MainCanvas.loadBlock(3145728)) >> 2][];
        for (int i = 0; i < lineTables.length; ++i) {
            try {
                Object[] d2;
                // Each palette block holds 3 bytes per entry (r, g, b). A block that fails to load
                // leaves its slot null and is skipped.
                lineTables[i] = new int[MainCanvas.streamSize(d2 = MainCanvas.loadBlock(MainCanvas.readHeaderSize(d))) / 3];
                for (int j = 0; j < lineTables[i].length; ++j) {
                    int r = MainCanvas.readByte(d2);
                    int g = MainCanvas.readByte(d2);
                    int b = MainCanvas.readByte(d2);
                    // Every entry is made fully opaque with alpha 0xFF.
                    lineTables[i][j] = (r << 16 | g << 8 | b | 0xFF000000);
                }
                // first palette entry is transparent
                lineTables[i][0] = 0;
            }
            catch (IOException ex) {}
        }
    }

    public static void resetPageTotal() {
        pageTotal = 0;
    }

    public static Object[] loadFrame(int i, boolean cached) {
        if (!cached) {
            // An uncached load first resets the queue read position.
            resetPageTotal();
        }
        Object[] d = null;
        try {
            Object[] frame = new Object[7];
            setup(frame, i, cached);
            d = frame;
        }
        catch (IOException ex) {}
        // Returns null when the frame cannot be read, so callers must check for null.
        return d;
    }

    public static Object[] loadFrameKeep(int i) {
        return loadFrame(i, false);
    }

    public static Object[][] loadFrames(int[] indices, boolean cached) {
        Object[][] all = new Object[indices.length][];
        for (int i = 0; i < indices.length; ++i) {
            all[i] = loadFrame(indices[i], cached);
        }
        return all;
    }

    public static Object[][] loadFrames(int[] indices) {
        return loadFrames(indices, false);
    }

    public static Image getImage(int id) {
        return (Image)loadUnscaled(id)[2];
    }

    public static Object[] loadUnscaled(int id) {
        return loadScaledFrame(id, 0, 1024);
    }

    public static Object[] findCachedFrame() {
        return null;
    }

    public static void cacheFrame(Object[] frame, int i, int fmt, int w, int h) {
        if (namedCache == null) {
            namedCache = new Hashtable();
        }
        // The key combines format, width, height and id, so the same image at another scale or
        // format is stored separately.
        String key = "" + fmt + "." + w + "." + h + "." + i;
        namedCache.put(key, frame);
    }

    public static Object[] loadScaledFrame(int i, int fmt, int width) {
        Object[] frame = null;
        if (i != -1) {
            if ((frame = findCachedFrame()) != null) {
                return frame;
            }
            Object[] d = MainCanvas.loadBlock(i);
            try {
                // The high nibble of the first byte, plus 1, multiplies the requested width. For
                // example, 0x20 gives 3.
                int w = (MainCanvas.readByte(d) >> 4) + 1;
                frame = decodeFrame(MainCanvas.readHeaderSize(d), MainCanvas.readByte(d), fmt, w * width);
            }
            catch (IOException ex) {}
            // A frame that failed to decode is stored as null under its key.
            cacheFrame(frame, i, fmt, width, width);
        }
        return frame;
    }

    public static void enqueue(int slot, int imageId, int fmt, int quality, int scaling) {
        if (itemOffsets == null) {
            itemOffsets = new int[660];
        }
        final int offset;
        // Each queue entry is 5 ints (slot, image id, fmt, quality, scaling). The array doubles
        // when full: 660 ints, or 132 entries, at the start.
        if ((offset = pageStride * 5) == itemOffsets.length) {
            int[] tmp = new int[itemOffsets.length << 1];
            System.arraycopy(itemOffsets, 0, tmp, 0, offset);
            itemOffsets = tmp;
        }
        itemOffsets[offset] = slot;
        itemOffsets[offset + 1] = imageId;
        itemOffsets[offset + 2] = fmt;
        itemOffsets[offset + 3] = quality;
        itemOffsets[offset + 4] = scaling;
        ++pageStride;
        // keep entries sorted by image id
        for (int i = offset; i > 0 && itemOffsets[i + 1] < itemOffsets[i + 1 - 5]; i -= 5) {
            swapRange(itemOffsets, i, i - 5, 5);
        }
    }

    public static void acquireFrame(int imageId, int fmt, int quality, int scaling, boolean bypassQueue, int[] out) {
        out[1] = 0;
        // The lookup key is the scaling minus one, shifted into the high byte. Frames of the same
        // image at different scales therefore take different slots.
        final int fmtKey = ((scaling - 1 << 8) | 0);
        int slot;
        if ((slot = findSlot(imageId, fmt, fmtKey)) == -1) {
            // When there is no matching frame, a freed slot (id -1) is reused first. Only after
            // that do the parallel arrays grow, doubling together so their lengths stay equal.
            if ((slot = findSlot(-1, 0, 0)) == -1) {
                if ((slot = AnimationPlayer.pendingFrames.size()) == AnimationPlayer.cellSizes.length) {
                    int[] i = new int[slot << 1];
                    byte[] b = new byte[slot << 1];
                    short[] s = new short[slot << 1];
                    short[] s2 = new short[slot << 1];
                    System.arraycopy(AnimationPlayer.cellSizes, 0, i, 0, slot);
                    System.arraycopy(AnimationPlayer.frameBytes, 0, b, 0, slot);
                    System.arraycopy(AnimationPlayer.frameFlags, 0, s, 0, slot);
                    System.arraycopy(AnimationPlayer.frameShorts, 0, s2, 0, slot);
                    AnimationPlayer.cellSizes = i;
                    AnimationPlayer.frameBytes = b;
                    AnimationPlayer.frameFlags = s;
                    AnimationPlayer.frameShorts = s2;
                }
                AnimationPlayer.frameFlags[slot] = 0;
            }
            AnimationPlayer.cellSizes[slot] = imageId;
            AnimationPlayer.frameBytes[slot] = (byte)fmt;
            AnimationPlayer.frameShorts[slot] = (short)fmtKey;
            // The Vector must gain an element for a brand-new slot before setElementAt can address
            // it.
            if (slot == AnimationPlayer.pendingFrames.size()) {
                AnimationPlayer.pendingFrames.addElement(null);
            }
            // With bypassQueue the frame is decoded at once. Otherwise the slot stays null until
            // processQueued reaches it.
            if (bypassQueue) {
                Object[] d = decodeFrame(imageId, fmt, 0, scaling << 10);
                AnimationPlayer.pendingFrames.setElementAt(d, slot);
            }
            else {
                enqueue(slot, imageId, fmt, 0, scaling);
            }
            out[0] = slot;
            out[1] = quality;
            return;
        }
        out[0] = slot;
        out[1] = quality;
    }

    public static int getQueueSize() {
        return pageStride;
    }

    public static void processQueued() {
        // Handles exactly one queued entry per call. A slot already filled since it was queued is
        // skipped. When the last entry is done, the queue is dropped entirely.
        int offset = pageTotal * 5;
        int slot;
        if ((frameAt(slot = itemOffsets[offset++])) == null) {
            AnimationPlayer.pendingFrames.setElementAt(decodeFrame(itemOffsets[offset++], itemOffsets[offset++], itemOffsets[offset++], itemOffsets[offset] << 10), slot);
        }
        ++pageTotal;
        if (pageTotal == pageStride) {
            clearQueue();
        }
    }

    public static void clearQueue() {
        itemOffsets = null;
        pageTotal = (pageStride = 0);
    }

    public static void swapRange(int[] swp, int a, int b, int length) {
        for (--length; length >= 0; --length) {
            int tmp = swp[a];
            swp[a] = swp[b];
            swp[b] = tmp;
            ++a;
            ++b;
        }
    }

    public static Object[] decodeFrame(int fmt, int key, int rotation, int scale) {
        // Key 253 marks a frame built by MainCanvas rather than decoded from raw pixels.
        if (key == 253) {
            final Object[] d = new Object[5];
            MainCanvas.fillFrame(d, fmt);
            return d;
        }
        byte[] array = MainCanvas.readResource(fmt);
        // The first two bytes are big-endian and are divided out of the payload as one image
        // dimension. The rest, divided by it and by the bytes per pixel, gives the other
        // dimension.
        int bpp = array[0] << 8 | (array[1] & 0xFF);
        int w;
        int lineOffset;
        int[] lineTable;
        if (key == 254 || key == 255) {
            // 254: RGB, 255: ARGB
            w = (array.length - 2) / bpp;
            lineOffset = 2;
            if (key == 254) {
                w /= 3;
            }
            else {
                w >>= 2;
            }
            lineTable = null;
        }
        else {
            // paletted image, key selects the palette
            w = (array.length - 10) / bpp;
            lineOffset = 10;
            lineTable = lineTables[key];
            // Key -1 tells toPixels to read 1 byte per pixel as a palette index.
            key = -1;
        }
        return makeImage(lineTable, array, bpp, w, key, lineOffset, rotation, scale);
    }

    public static int scaleDim(int dim, int scaling) {
        final int i;
        // Scaling is fixed-point with 1024 as 1.0. The result is clamped to at least 1 so a very
        // small scale never yields an empty image.
        return (i = dim * scaling >> 10) > 0 ? i : 1;
    }

    public static int[] toPixels(int[] palette, byte[] data, int bpp, int imageFmt, int key, int rotation, int quality, int scaling) {
        int a = 4;
        if (key == -1) {
            a = 1;
        }
        else if (key == 254) {
            a = 3;
        }
        final int w = bpp;
        final int scaledW = scaleDim(bpp, scaling);
        final int scaledH = scaleDim(imageFmt, scaling);
        final int[] img = new int[scaledW * scaledH];
        int offset = 0;
        for (int i = 0; i < scaledH; ++i) {
            int j = i;
            if (scaling != 1024) {
                // Nearest-neighbour sampling: an output row or column is mapped back to a source
                // index by dividing by the scale.
                j = (j << 10) / scaling;
            }
            final int dataOffset = j * (w * a) + rotation;
            // Fast path for unscaled paletted rows, which copies indices in sequence.
            if (key == -1 && scaling == 1024) {
                int l = scaledW;
                int index = dataOffset;
                while (--l >= 0) {
                    img[offset++] = palette[data[index++] & 0xFF];
                }
            }
            else {
                for (int k = 0; k < scaledW; ++k) {
                    j = k;
                    if (scaling != 1024) {
                        j = (j << 10) / scaling;
                    }
                    final int p = dataOffset + j * a;
                    if (key == -1) {
                        img[offset++] = palette[data[p] & 0xFF];
                    }
                    else {
                        int r = (data[p] & 0xFF) << 16;
                        int g = (data[p + 1] & 0xFF) << 8;
                        int b = data[p + 2] & 0xFF;
                        if (key == 255) {
                            int alpha = (data[p + 3] & 0xFF) << 24;
                            img[offset++] = (alpha | r | g | b);
                        }
                        else {
                            img[offset++] = (0xFF000000 | r | g | b);
                        }
                    }
                }
            }
        }
        flipPixels(img, scaledW, scaledH, quality);
        return img;
    }

    public static Object[] makeImage(int[] palette, byte[] data, int bpp, int imageFmt, int key, int rotation, int quality, int scaling) {
        final int[] img = toPixels(palette, data, bpp, imageFmt, key, rotation, quality, scaling);
        final int scaledW = scaleDim(bpp, scaling);
        final int scaledH = scaleDim(imageFmt, scaling);
        final Object[] entry = new Object[5];
        // RGB (key 254) images are created without alpha. Paletted and ARGB images keep it, so
        // palette entry 0 is transparent.
        MainCanvas.setImage(entry, Image.createRGBImage(img, scaledW, scaledH, key != 254));
        return entry;
    }

    public static void flipPixels(int[] img, int w, int h, int flags) {
        // Flag bit 0 mirrors horizontally and bit 1 mirrors vertically. Both together equal a
        // 180-degree turn, done by reversing the whole buffer.
        if (flags == 0) {
            return;
        }
        if ((flags & 0x3) == 0x3) {
            // both directions: reverse the whole buffer
            int i = 0;
            int l = w * h >> 1;
            int j;
            for (j = w * h - 1; j >= l; --j) {
                final int p = img[j];
                img[j] = img[i];
                img[i++] = p;
            }
        }
        else if ((flags & 0x1) != 0x0) {
            // horizontal mirror, row by row
            int offset = 0;
            int dst = w >> 1;
            for (int i = h; --i >= 0; offset += w - dst) {
                int end = offset + w - 1;
                for (int j = offset + dst; offset < j; ++offset) {
                    final int p = img[offset];
                    img[offset] = img[end];
                    img[end--] = p;
                }
            }
        }
        else {
            // vertical mirror, column by column
            int offset = (h - 1) * w;
            int dst = h >> 1;
            int j = w;
            while (--j >= 0) {
                int p2 = j;
                int q2 = offset + j;
                for (int k = j + dst * w; p2 < k; p2 += w, q2 -= w) {
                    final int p3 = img[p2];
                    img[p2] = img[q2];
                    img[q2] = p3;
                }
            }
        }
    }

    public static void setupFrame(Object[] s, int type, int imageCount, int fmt) {
        ((int[])s[17])[31] = type;
        ((int[])s[17])[50] = -1;
        ((int[])s[17])[1] = 0;
        ((int[])s[17])[0] = 0;
        ((int[])s[17])[49] = fmt;
        ((int[])s[17])[2] = 0;
        ((int[])s[17])[37] = fmt;
        // Every image slot starts at -1 until assigned.
        s[6] = new int[imageCount];
        for (int i = 0; i < imageCount; ++i) {
            ((int[])s[6])[i] = -1;
        }
        s[28] = new String[imageCount];
        s[18] = new String[imageCount][];
        s[12] = new int[imageCount];
        s[11] = new int[imageCount];
        s[0] = new Image[imageCount][];
        s[29] = new AnimationPlayer[imageCount];
        // The default sets are copies, so later changes to the live sets do not alter them.
        defaultPlayer = currentSet.duplicate();
        defaultSheet = current.duplicate();
        ((int[])s[17])[36] = imageCount;
        ((int[])s[17])[39] = 1;
        ((boolean[])s[31])[6] = false;
        ((int[])s[17])[54] = 1;
        if (type == 3) {
            s[2] = new Object[imageCount][];
        }
        ((int[])s[5])[0] = -1;
        ((int[])s[5])[1] = -1;
        setSubLayouts(s, emptyFrame, emptyObjectFrame, fallbackFrame);
        applyTheme(s, 2);
        imageCount = MainCanvas.getScreenWidth();
        ((int[])s[17])[28] = imageCount;
        imageCount = MainCanvas.getScreenHeight();
        ((int[])s[17])[29] = imageCount;
        fmt = MainCanvas.getLineHeight();
        ((int[])s[17])[30] = fmt;
    }

    public static final void setPair(Object[] s, int value, int slot) {
        ((int[])s[5])[slot] = value;
    }

    /**
     * Adds delta to the use counts of every frame and layout referenced by the page's layers,
     * clamping at 0. A layout whose count falls to 0 is released and its slot cleared for reuse.
     */
    public static void adjustCounters(Object[] s, int delta) {
        if (s != null) {
            int i = getPageCount(s);
            while (--i >= 0) {
                if (hasTile(s, i)) {
                    continue;
                }
                int[][] layers = (int[][])getFrame(s, i)[0];
                int j = layers.length;
                while (--j >= 0) {
                    int[] layer = layers[j];
                    int id = layer[0];
                    if (id == 1) {
                        int slot = layer[3];
                        int n;
                        if ((n = frameFlags[slot] + delta) < 0) {
                            n = 0;
                        }
                        AnimationPlayer.frameFlags[slot] = (short)n;
                        continue;
                    }
                    if (id == 9) {
                        int slot = layer[4];
                        tileAttributes[slot] += delta;
                        if (tileAttributes[slot] <= 0) {
                            tileAttributes[slot] = 0;
                            AnimationPlayer set;
                            if ((set = layoutAt(slot)) != null) {
                                set.release();
                                layoutTable.setElementAt(null, slot);
                            }
                        }
                    }
                }
            }
        }
    }

    public static int findSlot(int imageId, int fmt, int key) {
        int i = AnimationPlayer.pendingFrames.size();
        while (--i >= 0) {
            // Searching for id -1 matches any free slot, whatever its format or key.
            if (AnimationPlayer.cellSizes[i] == imageId && (imageId == -1 || (fmt == (AnimationPlayer.frameBytes[i] & 0xFF) && key == AnimationPlayer.frameShorts[i]))) {
                return i;
            }
        }
        return -1;
    }

    private static void releaseUnused() {
        int i = AnimationPlayer.pendingFrames.size();
        while (--i >= 0) {
            // Only frames with a zero use count are dropped. Their id is set to -1 so findSlot can
            // hand the slot out again.
            if (AnimationPlayer.frameFlags[i] == 0 && frameAt(i) != null) {
                AnimationPlayer.pendingFrames.setElementAt(null, i);
                AnimationPlayer.cellSizes[i] = -1;
            }
        }
    }

    public static int addLayout(int id, boolean autoScroll) {
        if (frameDurations == null) {
            frameDurations = new int[132];
            tileAttributes = new short[132];
            layoutTable = new Vector(132);
        }
        int size = layoutTable.size();
        for (int i = 0; i < size; ++i) {
            // A layout id already loaded returns its existing slot, so each id is loaded at most
            // once.
            if (id == frameDurations[i] && layoutTable.elementAt(i) != null) {
                return i;
            }
        }
        int slot;
        for (slot = 0; slot < size && layoutTable.elementAt(slot) != null; ++slot) {}
        if (slot >= frameDurations.length) {
            final int lastSize;
            short[] s = new short[(lastSize = frameDurations.length) << 1];
            int[] i = new int[lastSize << 1];
            System.arraycopy(AnimationPlayer.tileAttributes, 0, s, 0, lastSize);
            System.arraycopy(AnimationPlayer.frameDurations, 0, i, 0, lastSize);
            AnimationPlayer.tileAttributes = s;
            AnimationPlayer.frameDurations = i;
        }
        // The slot found is either a cleared one or the next index past the end.
        if (slot == size) {
            layoutTable.addElement(null);
        }
        if (AnimationPlayer.currentSource == null) {
            AnimationPlayer.currentSource = new Object();
        }
        // placeholder marks the slot as taken while the layout loads
        layoutTable.setElementAt(AnimationPlayer.currentSource, slot);
        frameDurations[slot] = id;
        final AnimationPlayer set = new AnimationPlayer(loadFrame(id, autoScroll));
        set.setRange(0, -2, false);
        layoutTable.setElementAt(set, slot);
        return slot;
    }

    public static Object[] frameAt(int slot) {
        return (Object[])AnimationPlayer.pendingFrames.elementAt(slot);
    }

    public static AnimationPlayer layoutAt(int slot) {
        return (AnimationPlayer)layoutTable.elementAt(slot);
    }

    public static int blendColor(int srcColor, int dstColor, int elapsed, int overall) {
        // Each channel is interpolated separately. The green channel keeps its 0xFF00 position,
        // and the mask drops anything that carries out of it.
        return mixChannel(srcColor >>> 24, dstColor >>> 24, elapsed, overall) << 24 | mixChannel(srcColor >> 16 & 0xFF, dstColor >> 16 & 0xFF, elapsed, overall) << 16 | (mixChannel(srcColor & 0xFF00, dstColor & 0xFF00, elapsed, overall) & 0xFF00) | mixChannel(srcColor & 0xFF, dstColor & 0xFF, elapsed, overall);
    }

    public static int mixChannel(int a, int b, int elapsed, int overall) {
        return a + (b - a) * elapsed / overall;
    }

    private static void initTables() {
        AnimationPlayer.pendingFrames = new Vector(132, 132);
        AnimationPlayer.frameFlags = new short[132];
        AnimationPlayer.cellSizes = new int[132];
        AnimationPlayer.frameBytes = new byte[132];
        AnimationPlayer.frameShorts = new short[132];
    }

    public static void allocState(Object[] s) {
        s[17] = new int[57];
        s[31] = new boolean[8];
        s[4] = new int[2];
        s[5] = new int[2];
    }

    public static void setEmptyFrames(Object[] emptyImg, Object[] noShadowImg, Object[] nullFrame) {
        emptyFrame = emptyImg;
        emptyObjectFrame = noShadowImg;
        fallbackFrame = nullFrame;
    }

    public static void setCurrentSets(AnimationPlayer origSet, AnimationPlayer origSheet) {
        currentSet = origSet;
        current = origSheet;
        horizontalGap = 0;
        // The gaps are set to the tallest anchor across all frame sets plus a 2-pixel margin.
        for (int i = 0; i < origSet.getFrameSetCount(); ++i) {
            origSet.setRange(i, -1, true);
            horizontalGap = Math.max(horizontalGap, origSet.getAnchorY() + 2);
        }
        globalScale = 0;
        for (int i = 0; i < origSheet.getFrameSetCount(); ++i) {
            origSheet.setRange(i, -1, true);
            globalScale = Math.max(globalScale, origSheet.getAnchorY() + 2);
        }
    }

}
