import java.io.IOException;
import java.util.Hashtable;

public final class AnimationPlayer {
    private Object[][] childLayouts;
    public Object[] state;
    private int count;
    private int frameIndex;
    private boolean dirty;
    private static boolean sharedFlag;
    private int cycleCount;
    public static Hashtable resourceTable;
    public static int[] lowerBound;
    public static int[] upperBound;
    public static int[][] emptyRegions;
    public static int[][] emptyCommands;
    public static int[] resolveResult;
    public static Object[] sharedState;
    public static int[] emptyInts;
    public static Hashtable lookupTable;
    public static int globalCounter;
    public static short[] shortBuffer;
    public static int[][] intTable;
    public static short[] shortTable;
    public static int[] intBuffer;
    public static Object sharedObject;
    public static AnimationPlayer currentPlayer;
    public static AnimationPlayer secondaryPlayer;
    public static boolean enabledFlag;
    public static int globalX;
    public static int globalY;
    public static int globalIndex;
    public static Object[] primaryData;
    public static Object[] secondaryData;

    private static int getSegmentValue(Object[] animation, int index) {
        return ((int[]) animation[0])[index];
    }

    /**
     * animation[1] holds ascending segment start times. The scan runs from the end, so the last
     * start not after time wins; -1 means time is before the first start.
     */
    public static int findSegment(Object[] animation, int time) {
        int index = ((int[]) animation[0]).length;
        while (--index >= 0) {
            if (time >= ((int[]) animation[1])[index]) {
                return index;
            }
        }
        return -1;
    }

    private static void drawAt(Object[] animation, int x, int y, int time) {
        int wrappedTime = time;
        // The loop length is animation[3][4]. For example, with a duration of 100, a time of 250
        // wraps to 50.
        int duration = ((int[]) animation[3])[4];
        if (wrappedTime >= duration) {
            wrappedTime %= duration;
        }
        int segment = findSegment(animation, wrappedTime);
        // unless flag 1 is set, the layer gets the time relative to its segment start
        if (!((boolean[]) animation[5])[1]) {
            time = wrappedTime - segmentStart(animation, segment);
        }
        drawLayer(((Object[][]) animation[6])[segment], x, y, time);
    }

    public static final Object[] getSegment(Object[] animation, int index) {
        return ((Object[][]) animation[6])[index];
    }

    public static final boolean hasSegmentOverride(Object[] animation, int index) {
        // A segment override exists only when there are several segments and the segment's value
        // is not 255.
        if (segmentCount(animation) > 1 && ((int[]) animation[2])[index] != 255) {
            return true;
        }
        return false;
    }

    private static int sampleTrack(Object[] animation, int track, int time, boolean loop) {
        return sampleFrame(((Object[][]) animation[4])[track], time, loop);
    }

    private static boolean hasAnimatedTracks(Object[] animation) {
        if ((Object[][]) animation[4] != null) {
            // Six tracks are checked; any track with at least one key counts as animated.
            int track = 6;
            while (--track >= 0) {
                if (frameTimeCount(((Object[][]) animation[4])[track]) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void releaseAllBuffers(Object[] animation) {
        int index = ((Object[][]) animation[6]).length;
        while (--index >= 0) {
            releaseBuffer(((Object[][]) animation[6])[index]);
        }
        // Frame -1 marks that no segment buffer is current.
        setCurrentFrame(animation, -1);
    }

    private static void initBounds() {
        lowerBound = new int[1];
        // The default range runs from 0 to Integer.MAX_VALUE.
        upperBound = new int[]{Integer.MAX_VALUE};
    }

    public static void setupLayer(Object[] layer, boolean useEmpty, Object[] header) {
        if (useEmpty) {
            layer[2] = emptyRegions;
            layer[0] = emptyCommands;
        }
        layer[3] = header;
    }

    public static final void readLayer(Object[] layer, Object[] source, boolean compact, boolean resolveFlag) throws IOException {
        if (compact) {
            // Compact layers use ints and signed shorts; the other format uses unsigned shorts
            // throughout.
            MainCanvas.readInt(source);
            MainCanvas.readInt(source);
        } else {
            MainCanvas.readUnsignedShort(source);
            MainCanvas.readUnsignedShort(source);
        }
        int regionCount;
        // A zero count shares the static empty arrays instead of allocating.
        if ((regionCount = MainCanvas.readInt(source)) == 0) {
            layer[2] = emptyRegions;
        } else {
            layer[2] = new int[regionCount][];
        }
        for (int i = 0; i < regionCount; i++) {
            int regionId = MainCanvas.readInt(source);
            short regionX;
            short regionY;
            int regionWidth;
            int regionHeight;
            if (compact) {
                regionX = MainCanvas.readShort(source);
                regionY = MainCanvas.readShort(source);
                regionWidth = MainCanvas.readInt(source);
                regionHeight = MainCanvas.readInt(source);
            } else {
                regionX = MainCanvas.readUnsignedShort(source);
                regionY = MainCanvas.readUnsignedShort(source);
                regionWidth = MainCanvas.readUnsignedShort(source);
                regionHeight = MainCanvas.readUnsignedShort(source);
            }
            int[][] regions = (int[][]) layer[2];
            int[] region = new int[5];
            setRegion(region, regionX, regionY, regionWidth, regionHeight, regionId);
            regions[i] = region;
        }
        short commandCount;
        if ((commandCount = MainCanvas.readUnsignedShort(source)) == 0) {
            layer[0] = emptyCommands;
        } else {
            layer[0] = new int[commandCount][];
        }
        for (int i = 0; i < commandCount; i++) {
            int type;
            int[] command;
            // Command types are 1 image, 9 nested animation and 7 clip. Anything else is a colour
            // command with a colour byte and four coordinates.
            if ((type = MainCanvas.readInt(source)) == 1) {
                // image command
                command = new int[5];
                if (compact) {
                    command[1] = MainCanvas.readShort(source);
                    command[2] = MainCanvas.readShort(source);
                } else {
                    command[1] = MainCanvas.readUnsignedShort(source);
                    command[2] = MainCanvas.readUnsignedShort(source);
                }
                int packed;
                // The low 4 bits are passed on separately, and the remaining bits plus one give
                // the frame count. For example, 0x23 gives 3 frames and low bits 3.
                int frames = ((packed = MainCanvas.readInt(source)) >> 4) + 1;
                // resolveResult is a shared static buffer, so command[3] and command[4] must be
                // copied right after this call, before any other resolve.
                resolveImage(MainCanvas.readUnsignedByte(source), MainCanvas.readInt(source), packed & 0xf, frames, resolveFlag, resolveResult);
                command[3] = resolveResult[0];
                command[4] = resolveResult[1];
            } else if (type == 9) {
                // nested animation command
                command = new int[5];
                if (compact) {
                    command[1] = MainCanvas.readShort(source);
                    command[2] = MainCanvas.readShort(source);
                } else {
                    command[1] = MainCanvas.readUnsignedShort(source);
                    command[2] = MainCanvas.readUnsignedShort(source);
                }
                MainCanvas.readInt(source);
                command[4] = resolveAnimationId(MainCanvas.readUnsignedByte(source), resolveFlag);
            } else if (type == 7) {
                // clip command
                command = new int[5];
                if (compact) {
                    command[1] = MainCanvas.readShort(source);
                    command[2] = MainCanvas.readShort(source);
                    command[3] = MainCanvas.readInt(source);
                    command[4] = MainCanvas.readInt(source);
                } else {
                    command[1] = MainCanvas.readUnsignedShort(source);
                    command[2] = MainCanvas.readUnsignedShort(source);
                    command[3] = MainCanvas.readUnsignedShort(source);
                    command[4] = MainCanvas.readUnsignedShort(source);
                }
            } else {
                int color = MainCanvas.readUnsignedByte(source);
                command = new int[6];
                if (compact) {
                    command[2] = MainCanvas.readShort(source);
                    command[3] = MainCanvas.readShort(source);
                    command[4] = MainCanvas.readInt(source);
                    command[5] = MainCanvas.readInt(source);
                } else {
                    for (int j = 0; j < 4; j++) {
                        command[2 + j] = MainCanvas.readUnsignedShort(source);
                    }
                }
                command[1] = color;
            }
            command[0] = type;
            ((int[][]) layer[0])[i] = command;
        }
    }

    public static final void drawLayer(Object[] layer, int x, int y, int time) {
        boolean clipSaved = false;
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipWidth = 0;
        int savedClipHeight = 0;
        GraphicsContext g;
        // The incoming translation is saved and restored at the end, so callers keep their own
        // origin.
        int translateX = (g = MainCanvas.getGraphics()).getTranslateX();
        int translateY = g.getTranslateY();
        g.setTranslation(x, y);
        int length = ((int[][]) layer[0]).length;
        for (int i = 0; i < length; i++) {
            int[] command;
            int type;
            if ((type = (command = ((int[][]) layer[0])[i])[0]) == 1) {
                int imageX = command[1];
                int imageY = command[2];
                Object[] image = getImage(command[3]);
                int flags = command[4];
                int transform = 0;
                // Flag bits 1 and 2 map directly to transform bits 1 and 2.
                if ((flags & 1) != 0) {
                    transform = 1;
                }
                if ((flags & 2) != 0) {
                    transform |= 2;
                }
                // The anchor is fixed at 20 for every image command.
                g.drawImage(image, imageX, imageY, transform, 20);
            } else if (type == 7) {
                // the first clip command saves the clip, later ones restore it before narrowing
                if (!clipSaved) {
                    clipSaved = true;
                    savedClipX = g.getClipX();
                    savedClipY = g.getClipY();
                    savedClipWidth = g.getClipWidth();
                    savedClipHeight = g.getClipHeight();
                } else {
                    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
                // Clip rectangles are offset by x and y explicitly.
                g.clipRect(command[1] + x, command[2] + y, command[3], command[4]);
            } else if (type == 9) {
                int childX = command[1] + x;
                int childY = command[2] + y;
                AnimationPlayer child;
                Object[] childState = (child = getAnimation(command[4])).state;
                // only draw the nested animation when its bounds intersect the clip
                if (childX - ((int[]) childState[3])[5] + ((int[]) childState[3])[7] > g.getClipX()
                        && childY - ((int[]) childState[3])[6] + ((int[]) childState[3])[8] > g.getClipY()
                        && childX - ((int[]) childState[3])[5] < g.getClipX() + g.getClipWidth() && childY - ((int[]) childState[3])[6] < g.getClipY() + g.getClipHeight()) {
                    // Children share the parent layer's time.
                    child.setTime(time);
                    child.paintAt(childX, childY);
                }
            } else {
                g.setColor(command[1]);
                // Only type 2 fills; other colour types just set the colour.
                if (type == 2) {
                    g.fillRect(command[2], command[3], command[4], command[5]);
                }
            }
        }
        // Restoring the clip keeps this layer's clip commands from narrowing later drawing.
        if (clipSaved) {
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        g.setTranslation(translateX, translateY);
    }

    private static int[] findRegion(Object[] layer, int regionId) {
        int index = ((int[][]) layer[2]).length;
        while (--index >= 0) {
            // Regions are matched by the id stored in element 4.
            if (((int[][]) layer[2])[index][4] == regionId) {
                return ((int[][]) layer[2])[index];
            }
        }
        return null;
    }

    private static Object[] getBuffer(Object[] layer) {
        // The buffer is created lazily on first use and cached in layer[1] until releaseBuffer
        // clears it.
        if ((Object[]) layer[1] == null) {
            layer[1] = createBuffer(layer);
        }
        return (Object[]) layer[1];
    }

    private static boolean hasChildAnimations(Object[] layer) {
        int[][] commands;
        int index = (commands = (int[][]) layer[0]).length;
        while (--index >= 0) {
            if (commands[index][0] == 9) {
                return true;
            }
        }
        return false;
    }

    public static final void releaseBuffer(Object[] layer) {
        if ((Object[]) layer[1] != null) {
            layer[1] = null;
        }
    }

    public static Object[] createBuffer(Object[] layer) {
        // Buffer size comes from the header's entry 3, elements 2 and 3.
        int width = ((int[]) ((Object[]) layer[3])[3])[2];
        int height = ((int[]) ((Object[]) layer[3])[3])[3];
        Object[] buffer = new Object[5];
        MainCanvas.initImage(buffer, width, height);
        return buffer;
    }

    private static void initEmptyArrays() {
        emptyRegions = new int[0][];
        emptyCommands = new int[0][];
        resolveResult = new int[2];
    }

    public static Object[] getSharedStore() {
        if (sharedState == null) {
            Object[] store = new Object[3];
            initPreloader(store);
            sharedState = store;
        }
        return sharedState;
    }

    public static void initPreloader(Object[] store) {
        // store[2][0] is the preload cursor: how many ids of store[1] have been processed.
        store[2] = new int[1];
        ((int[]) store[2])[0] = 0;
        Object[] table = new Object[3];
        initStore(table, 673);
        store[0] = table;
    }

    public static final void addPreloadIds(Object[] store, int[] ids) {
        int[] merged;
        if ((int[]) store[1] != null && ((int[]) store[1]).length != 0) {
            // New ids are appended after the ones not yet consumed, and the cursor restarts at 0.
            merged = new int[((int[]) store[1]).length + ids.length];
            for (int i = 0; i < ((int[]) store[1]).length; i++) {
                merged[i] = ((int[]) store[1])[i];
            }
            for (int i = 0; i < ids.length; i++) {
                merged[((int[]) store[1]).length + i] = ids[i];
            }
        } else {
            merged = ids;
        }
        store[1] = merged;
        ((int[]) store[2])[0] = 0;
    }

    public static final void sortPreloadIds(Object[] store) {
        // The number of passes is a quarter of the id count. For example, 10 ids give 2 passes.
        for (int pass = ((int[]) store[1]).length >> 2; pass > 0; pass--) {
            for (int i = ((int[]) store[1]).length - 2; i > 0; i--) {
                if (((int[]) store[1])[i] > ((int[]) store[1])[i + 1]) {
                    int swap = ((int[]) store[1])[i + 1];
                    ((int[]) store[1])[i + 1] = ((int[]) store[1])[i];
                    ((int[]) store[1])[i] = swap;
                    i -= 2;
                }
            }
        }
    }

    public static final void preloadProgress(Object[] store, int percent) {
        if ((int[]) store[1] == null) {
            return;
        }
        // Sorting happens only when the cursor is at 0. That is at the start of a run or after
        // addPreloadIds resets the cursor.
        if (((int[]) store[2])[0] == 0) {
            sortPreloadIds(store);
        }
        // Count of ids that should be loaded by now, capped at 100 percent. For example, 50
        // percent of 10 ids gives a target of 5. Only ids below that cursor position are loaded on
        // this call.
        int target = Math.min(100, percent) * ((int[]) store[1]).length / 100;
        while (((int[]) store[2])[0] < target) {
            // Ids of -1 are placeholders and are skipped, but they still advance the cursor.
            if (((int[]) store[1])[((int[]) store[2])[0]] != -1) {
                preloadResource(store, ((int[]) store[1])[((int[]) store[2])[0]]);
            }
            int next = ((int[]) store[2])[0] + 1;
            ((int[]) store[2])[0] = next;
        }
        // Once every id has been visited, the list is dropped so later calls return at once.
        if (((int[]) store[2])[0] >= ((int[]) store[1]).length) {
            store[1] = null;
        }
    }

    public static void preloadResource(Object[] store, int resourceId) {
        if (resourceId != -1) {
            if ((Object[]) store[0] == null) {
                Object[] table = new Object[3];
                initStore(table, 673);
                store[0] = table;
            }
            // A resource already in the table is not loaded again.
            if (lookupEntry((Object[]) store[0], resourceId) == null) {
                AnimationPlayer player = new AnimationPlayer(loadResourceData(resourceId, true));
                putEntry((Object[]) store[0], resourceId, player);
            }
        }
    }

    public static final AnimationPlayer getResource(Object[] store, int resourceId) {
        if (resourceId != -1) {
            AnimationPlayer player;
            if ((player = (AnimationPlayer) lookupEntry((Object[]) store[0], resourceId)) == null) {
                // Resources that were never preloaded are loaded synchronously on first request,
                // with a warning.
                System.err.println("WARNING: non-preloaded rid request, runtime resource loading initiated!!! non preloaded ResourceID = " + resourceId);
                preloadResource(store, resourceId);
                player = (AnimationPlayer) lookupEntry((Object[]) store[0], resourceId);
            }
            return player;
        }
        return null;
    }

    public static final AnimationPlayer getResourceAndStep(Object[] store, int resourceId, boolean reset) {
        AnimationPlayer player;
        if ((player = getResource(store, resourceId)) != null) {
            // The reset flag selects frame -1; otherwise the player is reset to frame 1.
            player.resetToFrame(reset ? -1 : 1);
        }
        return player;
    }

    public static final void releaseResource(Object[] store, int resourceId) {
        if (resourceId == -1) {
            return;
        }
        // removeEntry nulls only the value and leaves the key in its bucket. A later lookup then
        // returns null, and preloadResource reloads and overwrites the same index.
        removeEntry((Object[]) store[0], resourceId, true);
    }

    public static final void disposeAll(Object[] store) {
        clearEntries((Object[]) store[0], true);
        store[0] = null;
        store[1] = null;
        sharedState = null;
    }

    private static void initDefaultStore() {
        initStore(new Object[3], 153);
    }

    public static void initStore(Object[] store, int resourceCount) {
        store[2] = new int[1];
        store[0] = new int[resourceCount][];
        store[1] = new Object[resourceCount][];
    }

    public static final Object lookupEntry(Object[] store, int key) {
        if ((int[][]) store[0] == null || (Object[][]) store[1] == null) {
            // Tables nulled by clearEntries are rebuilt here with the size held in store[2][0].
            // That value must be positive before any key is hashed.
            store[0] = new int[((int[]) store[2])[0]][];
            store[1] = new Object[((int[]) store[2])[0]][];
        }
        int slot = hashSlot(store, key);
        int index;
        if ((index = indexOfKey(store, slot, key)) < 0) {
            return null;
        }
        return ((Object[][]) store[1])[slot][index];
    }

    public static final void putEntry(Object[] store, int key, Object value) {
        // Same rebuild as in lookupEntry, so a put after clearEntries still has tables to write
        // into.
        if ((int[][]) store[0] == null || (Object[][]) store[1] == null) {
            store[0] = new int[((int[]) store[2])[0]][];
            store[1] = new Object[((int[]) store[2])[0]][];
        }
        int slot = hashSlot(store, key);
        int index;
        // An existing key is overwritten in place, so a bucket never holds the same key twice.
        if ((index = indexOfKey(store, slot, key)) != -1) {
            ((Object[][]) store[1])[slot][index] = value;
            return;
        }
        insertEntry(store, slot, key, value);
    }

    public static int indexOfKey(Object[] store, int slot, int key) {
        int index = -1;
        if (((int[][]) store[0])[slot] != null) {
            for (int i = 0; i < ((int[][]) store[0])[slot].length; i++) {
                if (((int[][]) store[0])[slot][i] == key) {
                    return i;
                }
            }
            return index;
        }
        return index;
    }

    public static void insertEntry(Object[] store, int slot, int key, Object value) {
        // The first key in a slot gets one-element key and value arrays.
        if (((int[][]) store[0])[slot] == null) {
            ((int[][]) store[0])[slot] = new int[1];
            ((int[][]) store[0])[slot][0] = key;
            ((Object[][]) store[1])[slot] = new Object[1];
            ((Object[][]) store[1])[slot][0] = value;
            return;
        }
        boolean inserted = false;
        for (int i = 0; i < ((int[][]) store[0])[slot].length; i++) {
            if (((int[][]) store[0])[slot][i] == key) {
                ((Object[][]) store[1])[slot][i] = value;
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            // A new key grows its bucket by exactly one, copying keys and values in the same order
            // so both arrays stay index-aligned.
            int[] newKeys = new int[((int[][]) store[0])[slot].length + 1];
            Object[] newValues = new Object[((Object[][]) store[1])[slot].length + 1];
            for (int i = 0; i < ((int[][]) store[0])[slot].length; i++) {
                newKeys[i] = ((int[][]) store[0])[slot][i];
                newValues[i] = ((Object[][]) store[1])[slot][i];
            }
            newKeys[newKeys.length - 1] = key;
            newValues[newValues.length - 1] = value;
            ((int[][]) store[0])[slot] = newKeys;
            ((Object[][]) store[1])[slot] = newValues;
        }
    }

    public static int hashSlot(Object[] store, int key) {
        int hash = (((-1644122275 + key) * -1644122275 - 1644122275) * -1644122275 - 1644122275 + key) * -1644122275
                - 1644122275;
        // The unsigned shift keeps the upper 16 bits of the mixed hash non-negative, so the
        // remainder is always a slot in [0, table length). The key table must have at least one
        // slot, or the remainder throws ArithmeticException.
        return ((hash ^ hash >> 10) * -1644122275 - 1644122275 >>> 16) % ((int[][]) store[0]).length;
    }

    public static final void removeEntry(Object[] store, int key, boolean release) {
        int slot = hashSlot(store, key);
        int index;
        if ((index = indexOfKey(store, slot, key)) < 0) {
            return;
        }
        if (release) {
            ((AnimationPlayer) ((Object[][]) store[1])[slot][index]).release();
        }
        ((Object[][]) store[1])[slot][index] = null;
    }

    public static final void clearEntries(Object[] store, boolean release) {
        for (int slot = 0; slot < ((int[][]) store[0]).length; slot++) {
            if (((Object[][]) store[1])[slot] != null) {
                for (int index = 0; index < ((Object[][]) store[1])[slot].length; index++) {
                    if (release && ((Object[][]) store[1])[slot][index] != null) {
                        ((AnimationPlayer) ((Object[][]) store[1])[slot][index]).release();
                    }
                    ((Object[][]) store[1])[slot][index] = null;
                }
            }
        }
        // After this, every lookup or put rebuilds empty tables sized by store[2][0].
        store[0] = (int[][]) null;
        store[1] = (Object[][]) null;
    }

    public static void setSize(Object[] data, int width, int height) {
        data[3] = new int[2];
        ((int[]) data[3])[0] = width;
        ((int[]) data[3])[1] = height;
    }

    public static final void readTileTable(Object[] data, Object[] source, boolean large) throws IOException {
        int len;
        if ((len = MainCanvas.readInt(source)) == 0) {
            data[0] = emptyInts;
            data[1] = emptyInts;
            data[2] = emptyInts;
        } else {
            data[0] = new int[len];
            data[1] = new int[len];
            data[2] = new int[len];
        }
        for (int i = 0; i < len; i++) {
            int defaultValue = MainCanvas.readUnsignedByte(source);
            ((int[]) data[1])[i] = defaultValue;
            ((int[]) data[2])[i] = MainCanvas.readInt(source);
            int index = -1;
            // The byte width of a key value depends on the track kind. Kinds 1 and 2 read signed
            // shorts when large is set and unsigned shorts otherwise.
            if (((int[]) data[3])[0] == 0 || ((int[]) data[3])[0] == 3 || ((int[]) data[3])[0] == 4) {
                index = MainCanvas.readUnsignedByte(source);
            } else if (((int[]) data[3])[0] == 1 || ((int[]) data[3])[0] == 2) {
                index = large ? MainCanvas.readShort(source) : MainCanvas.readUnsignedShort(source);
            } else if (((int[]) data[3])[0] == 5) {
                index = MainCanvas.readUnsignedByte(source) << 0;
            }
            ((int[]) data[0])[i] = index;
        }
    }

    public static int findTimeIndex(Object[] data, int time) {
        int i = ((int[]) data[1]).length;
        while (--i >= 0) {
            if (time >= ((int[]) data[1])[i]) {
                return i;
            }
        }
        return -1;
    }

    public static int defaultColor(Object[] data) {
        // Values returned when a track has no keys, chosen by track kind.
        if (((int[]) data[3])[0] == 0) {
            return -8355712;
        }
        if (((int[]) data[3])[0] != 3 && ((int[]) data[3])[0] != 4) {
            return 0;
        }
        return 1024;
    }

    /**
     * Keyframe track layout. data[1] holds ascending key times, data[0] the key values, and
     * data[2] each key's mode: 1 step, 0 linear, 2 quadratic, 3 ease-in, 4 ease-out. Any other
     * mode returns -1. data[3][0] is the track kind and data[3][1] the loop length.
     */
    public static final int sampleFrame(Object[] data, int time, boolean loop) {
        if (((int[]) data[1]).length == 0) {
            return defaultColor(data);
        }
        // The time must be at or after the first key time; otherwise the index is -1.
        int startIndex = findTimeIndex(data, time);
        if (((int[]) data[2])[startIndex] == 1) {
            return ((int[]) data[0])[startIndex];
        }
        int offset = time - ((int[]) data[1])[startIndex];
        int endIndex = 0;
        int span = 0;
        // The last key holds its value unless looping. When looping, it blends toward key 0 across
        // the rest of the loop.
        if ((endIndex = startIndex + 1) == ((int[]) data[1]).length) {
            if (!loop) {
                return ((int[]) data[0])[startIndex];
            }
            endIndex = 0;
            // For example, a loop length of 100 with the last key at 80 gives a span of 20.
            span = ((int[]) data[3])[1] - ((int[]) data[1])[startIndex];
        } else {
            span = ((int[]) data[1])[endIndex] - ((int[]) data[1])[startIndex];
        }
        int start = ((int[]) data[0])[startIndex];
        int end = ((int[]) data[0])[endIndex];
        if (((int[]) data[2])[startIndex] == 0) {
            if (((int[]) data[3])[0] == 0) {
                return interpolateLinear(start, end, offset, span);
            }
            return interpolateFixed(start, end, offset, span);
        } else if (((int[]) data[2])[startIndex] == 2) {
            if (((int[]) data[3])[0] == 0) {
                // For kind 0 the values are packed ARGB. Each byte is blended on its own so no
                // carry spills into the next channel. The unsigned shift keeps alpha in 0..255.
                int startAlpha = start >>> 24;
                int endAlpha = end >>> 24;
                int alpha = interpolate(startAlpha, endAlpha, offset, span);
                int startRed = start >> 16 & 0xFF;
                int endRed = end >> 16 & 0xFF;
                int red = interpolate(startRed, endRed, offset, span);
                int startGreen = start >> 8 & 0xFF;
                int endGreen = end >> 8 & 0xFF;
                int green = interpolate(startGreen, endGreen, offset, span);
                int startBlue = start & 0xFF;
                int endBlue = end & 0xFF;
                int blue = interpolate(startBlue, endBlue, offset, span);
                return alpha << 24 | red << 16 | green << 8 | blue;
            }
            return interpolate(start, end, offset, span);
        } else if (((int[]) data[2])[startIndex] == 3) {
            if (((int[]) data[3])[0] == 0) {
                int startAlpha = start >>> 24;
                int endAlpha = end >>> 24;
                int alpha = interpolateEaseIn(startAlpha, endAlpha, offset, span);
                int startRed = start >> 16 & 0xFF;
                int endRed = end >> 16 & 0xFF;
                int red = interpolateEaseIn(startRed, endRed, offset, span);
                int startGreen = start >> 8 & 0xFF;
                int endGreen = end >> 8 & 0xFF;
                int green = interpolateEaseIn(startGreen, endGreen, offset, span);
                int startBlue = start & 0xFF;
                int endBlue = end & 0xFF;
                int blue = interpolateEaseIn(startBlue, endBlue, offset, span);
                return alpha << 24 | red << 16 | green << 8 | blue;
            }
            return interpolateEaseIn(start, end, offset, span);
        } else if (((int[]) data[2])[startIndex] == 4) {
            if (((int[]) data[3])[0] == 0) {
                int startAlpha = start >>> 24;
                int endAlpha = end >>> 24;
                int alpha = interpolateEaseOut(startAlpha, endAlpha, offset, span);
                int startRed = start >> 16 & 0xFF;
                int endRed = end >> 16 & 0xFF;
                int red = interpolateEaseOut(startRed, endRed, offset, span);
                int startGreen = start >> 8 & 0xFF;
                int endGreen = end >> 8 & 0xFF;
                int green = interpolateEaseOut(startGreen, endGreen, offset, span);
                int startBlue = start & 0xFF;
                int endBlue = end & 0xFF;
                int blue = interpolateEaseOut(startBlue, endBlue, offset, span);
                return alpha << 24 | red << 16 | green << 8 | blue;
            }
            return interpolateEaseOut(start, end, offset, span);
        }
        return -1;
    }

    public static final int frameTimeCount(Object[] data) {
        return ((int[]) data[1]).length;
    }

    public static int interpolate(int start, int end, int offset, int span) {
        // The ease curve is offset squared over span, truncated by integer division. For example,
        // start 0, end 100, offset 5 and span 10 give 5*5/10 = 2, then 100*2/10 = 20. A span of 0
        // throws.
        return (end - start) * (offset * offset / span) / span + start;
    }

}
