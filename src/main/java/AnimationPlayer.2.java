import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {

	private Object[][] childLayouts;
	public Object[] state;
	private int currentIndex;
	private int frameIndex2;
	private int count;
	private boolean dirty;
	private static boolean busy;
	private int cycleCount;
	public static Hashtable cache;
	public static int[] extraIndices;
	public static int[] defaultOffsets;
	public static int[] defaultDurations;
	public static Object[][] defaultFrames;
	public static int[][] lineTables;
	public static int[] imageOffsetsX;
	public static int[] imageOffsetsY;
	public static int[] offsetsY;
	public static int pageTotal;
	public static int pageStride;
	public static int[] frameOffsetsX;
	public static byte[] frameBytes;
	public static int[][] cellSizes;
	public static int[] frameOffsetsY;
	public static Object currentSource;
	public static AnimationPlayer defaultPlayer;
	public static AnimationPlayer current;
	public static boolean dynamicSupport;
	public static int horizontalGap;
	public static int globalCounter;

	private static final byte IMAGE_IMAGE = 0;
	private static final byte IMAGE_FILE = 1;
	private static final byte IMAGE_ANI = 2;
	private static final byte IMAGE_MBN = 3;

	public static void updatePlayback(Object[] p) {
		if (((int[]) p[15])[9] < ((int[]) p[15])[8]) {
			// Work through pending load steps, spending at most 50 ms per call
			long when = System.currentTimeMillis();
			// Each pass runs one step of the pending load counter p[15][9] toward p[15][8]; steps
			// below p[15][10] issue commands, the next p[15][11] steps issue keys, and the rest
			// load pages.
			do {
				if (((boolean[]) p[17])[2]) {
					loadNextPending();
				} else if (((int[]) p[15])[9] < ((int[]) p[15])[10]) {
					byte id = ((byte[]) p[3])[((int[]) p[15])[1]];
					Engine.handleCommand((Object[]) p[6], id, ((int[]) p[15])[9]);
				} else if (((int[]) p[15])[9] - ((int[]) p[15])[10] < ((int[]) p[15])[11]) {
					Engine.handleKey((Object[]) p[6], ((int[]) p[15])[1], ((int[]) p[15])[9] - ((int[]) p[15])[10]);
				} else {
					// Past both command and key steps, the remaining index selects a page id from
					// the short table at p[11]; a failed read is dropped so the load keeps
					// advancing.
					int id = ((short[]) p[11])[((int[]) p[15])[9] - (((int[]) p[15])[10] + ((int[]) p[15])[11])];
					try {
						loadPageData(p, id);
					} catch (IOException ignored) {
					}
				}
				((int[]) p[15])[9]++;
			} while (((int[]) p[15])[9] < ((int[]) p[15])[8]
					&& (int) (System.currentTimeMillis() - when) < 50);
			return;
		}
		int id;
		// A new load phase starts only when none is active and pendingCount reports work; the
		// counter is reset to zero and the target set to that count.
		if (!((boolean[]) p[17])[2] && (id = pendingCount()) > 0) {
			((int[]) p[15])[9] = 0;
			((int[]) p[15])[8] = id;
			((boolean[]) p[17])[2] = true;
		} else if (waitElapsed(p)) {
			step(p);
		}
	}

	public static void finishPage(Object[] p) {
		byte id;
		if ((id = ((byte[]) p[3])[((int[]) p[15])[1]]) != -1) {
			((boolean[]) p[12])[id] = true;
		}
		cache = null;
		Engine.setLoading(false);
		int from = ((int[]) p[15])[0];
		int to;
		((int[]) p[15])[0] = to = ((int[]) p[15])[1];
		((int[]) p[15])[1] = -1;
		// Searches the history stack p[10] downward from its top p[15][7]; if the new page is
		// found, the stack is cut back to that position so revisiting a page does not grow it.
		int i = ((int[]) p[15])[7];
		while (--i >= 0) {
			if (((short[]) p[10])[i] == to) {
				((int[]) p[15])[7] = i;
				break;
			}
		}
		dispatchPage(p, ((int[]) p[15])[0]);
		Engine.pageChanged((Object[]) p[6], from, ((int[]) p[15])[0], (Object[]) p[18]);
		Engine.runPageEvent((Object[]) p[6], ((int[]) p[15])[0], 0);
	}

	public static void playSequence(Object[] p) {
		int id = ((int[]) p[15])[0];
		((int[]) p[15])[14] = id;
		// Follows conditional pages until a page outside the range starting at p[15][3]+p[15][4]
		// is reached; p[15][0] is saved in p[15][14] first and restored after, so these passes do
		// not change the visible page.
		while (isInPageRange(p, ((int[]) p[15])[1])) {
			((int[]) p[15])[0] = ((int[]) p[15])[1];
			selectLinks(p, ((int[]) p[15])[1]);
			chooseLink(p, ((int[]) p[15])[1]);
		}
		((int[]) p[15])[0] = ((int[]) p[15])[14];
		((int[]) p[15])[15] = ((int[]) p[15])[1];
		computeBounds(p);
		step(p);
	}

	public static void releaseResources(Object[] p) {
		p[18] = null;
		p[13] = null;
		p[14] = null;
		Engine.clearPageResources();
	}

	/**
	 * Page ids fall into three consecutive ranges: ids below p[15][2] are frame pages, ids in
	 * [p[15][3], p[15][3]+p[15][4]) are link tables, and the rest are conditional link pairs.
	 */
	public static void dispatchPage(Object[] p, int id) {
		if (isBeforeRange(p, id)) {
			showPage(p, id);
		} else if (isWithinLinkRange(p, id)) {
			showLinkTable(p, id);
		} else {
			selectLinks(p, id);
		}
	}

	public static boolean isInPageRange(Object[] p, int id) {
		int m;
		return id >= (m = ((int[]) p[15])[3] + ((int[]) p[15])[4])
				&& id < m + ((int[]) p[15])[6];
	}

	public static boolean isBeforeRange(Object[] p, int id) {
		return id < ((int[]) p[15])[2];
	}

	public static boolean isWithinLinkRange(Object[] p, int id) {
		return id >= ((int[]) p[15])[3] && id < ((int[]) p[15])[3] + ((int[]) p[15])[4];
	}

	public static void showPage(Object[] p, int id) {
		p[18] = ((Object[][]) p[5])[id];
		// A page reached by a forward jump starts at item 0; otherwise the item index saved in
		// p[4] for the current page is restored, read as unsigned.
		if (((boolean[]) p[17])[0]) {
			selectItem((Object[]) p[18], 0);
		} else {
			selectItem((Object[]) p[18], ((byte[]) p[4])[((int[]) p[15])[0]] & 255);
		}
		Engine.runFrameEvent((Object[]) p[6], id, (Object[]) p[18], 2);
		reset((Object[]) p[18]);
		Engine.runFrameEvent((Object[]) p[6], id, (Object[]) p[18], 3);
		((boolean[]) p[17])[1] = Engine.isHistoryPage(id);
	}

	public static void showLinkTable(Object[] p, int id) {
		// Link tables are indexed relative to the start of their range, so id p[15][3] maps to
		// entry 0.
		p[13] = ((int[][]) p[0])[id - ((int[]) p[15])[3]];
		((boolean[]) p[17])[1] = Engine.isHistoryPage(id);
	}

	public static void selectLinks(Object[] p, int id) {
		p[14] = ((int[][]) p[1])[id - ((int[]) p[15])[5]];
		((boolean[]) p[17])[1] = false;
	}

	public static void chooseLink(Object[] p, int id) {
		if (Engine.evaluateCondition((Object[]) p[6], id)) {
			jumpTo(p, ((int[]) p[14])[0]);
		} else {
			jumpTo(p, ((int[]) p[14])[1]);
		}
	}

	public static void loadPageData(Object[] p, int id) throws IOException {
		short v;
		if (cache == null) {
			cache = new Hashtable();
		}
		v = ((short[]) p[9])[id];
		DataInputStream in;
		// The record starts at the offset in p[9]; the stream spans from there to the end of the
		// data, so the item count byte comes first.
		int count = (in = new DataInputStream(new ByteArrayInputStream((byte[]) p[2], v, ((byte[]) p[2]).length - v)))
				.read();
		Vector actions = new Vector();
		Image[][] images = new Image[1][];
		AnimationPlayer[] papers = new AnimationPlayer[1];
		int duration = in.read();
		int sound = in.read();
		Object[] frame = new Object[32];
		initFrame(frame);
		Object[] frameRef = frame;
		Engine.runFrameEvent((Object[]) p[6], id, frameRef, 0);
		Engine.setFrameTiming(id, frameRef, duration, count, sound);
		Engine.setFrameFlags(id, frameRef, in.read());
		int linkCount = in.readInt();
		String black = Engine.getText((Object[]) p[6], id, linkCount, -1);
		readImages(in, 1, images, papers);
		Image linkImage = images[0] == null ? null : images[0][0];
		AnimationPlayer linkPanel = papers[0];
		int itemId = in.read();
		if (black != null || linkPanel != null || linkImage != null) {
			if (linkPanel != null) {
				Engine.setFrameLabelPlayer((Object[]) p[6], id, frameRef, black, linkPanel, itemId);
			} else {
				Engine.setFrameLabelImage(id, frameRef, black, linkImage, itemId);
			}
		}
		// Each soft key is a signed action byte followed by a target byte; 255 means no target,
		// and only real targets are recorded as action/target pairs in p[7].
		byte fallback = in.readByte();
		int target;
		if ((target = in.read()) != 255) {
			actions.addElement(new Integer(fallback));
			actions.addElement(new Integer(target));
		}
		Engine.setSoftKey(frameRef, fallback, 0);
		fallback = in.readByte();
		if ((target = in.read()) != 255) {
			actions.addElement(new Integer(fallback));
			actions.addElement(new Integer(target));
		}
		Engine.setSoftKey(frameRef, fallback, 1);
		for (target = 0; target < count; target++) {
			int type = in.read();
			switch (type) {
			case 0: {
				linkCount = in.readInt();
				black = Engine.getText((Object[]) p[6], id, linkCount, target);
				readImages(in, 3, images, papers);
				Image[] buttonImages = images[0];
				linkPanel = papers[0];
				int state = readOptionalByte(in);
				Engine.addButton((Object[]) p[6], id, frameRef, target, type, black, linkPanel, buttonImages, state);
				break;
			}
			case 1: {
				linkCount = in.readInt();
				black = Engine.getText((Object[]) p[6], id, linkCount, target);
				readImages(in, 4, images, papers);
				Image[] buttonImages = images[0];
				linkPanel = papers[0];
				int buttonCount = in.read();
				String[] labels = new String[buttonCount];
				for (int b = 0; b < buttonCount; b++) {
					int buttonLabelId = in.readInt();
					labels[b] = Engine.getText((Object[]) p[6], id, buttonLabelId, target);
				}
				readImages(in, buttonCount, images, papers);
				Image[] labelImages = images[0];
				AnimationPlayer labelPanels = papers[0];
				int state = readOptionalByte(in);
				Engine.addChoice((Object[]) p[6], id, frameRef, target, black, linkPanel, buttonImages, labels, labelPanels,
						labelImages, state);
				break;
			}
			// Item types 2 and 3 are skipped by their fixed sizes of 27 and 26 bytes so the
			// following items stay aligned.
			case 2:
				in.skip(27L);
				break;
			case 3:
				in.skip(26L);
				break;
			case 4: {
				linkCount = in.readInt();
				black = Engine.getText((Object[]) p[6], id, linkCount, target);
				readImages(in, 1, images, papers);
				Image[] altImages = images[0];
				linkPanel = papers[0];
				// Type 4 is added as a type 1 button with one image and no state.
				Engine.addButton((Object[]) p[6], id, frameRef, target, 1, black, linkPanel, altImages, -1);
				break;
			}
			default:
				break;
			}
		}
		Engine.runFrameEvent((Object[]) p[6], id, frameRef, 1);
		Engine.finishFrame(frameRef);
		selectItem(frameRef, 0);
		((Object[][]) p[5])[id] = frameRef;

		// Pairs are stored only when at least one soft key had a target, so p[7][id] stays
		// unchanged for pages without one.
		if (actions.size() > 0) {
			short[] items = new short[actions.size()];
			for (int i = 0; i < actions.size(); i++) {
				items[i] = (short) ((Integer) actions.elementAt(i)).intValue();
			}
			((short[][]) p[7])[id] = items;
		}
	}

	public static void readImages(DataInputStream in, int count, Image[][] out, AnimationPlayer[] paper)
			throws IOException {
		// Both outputs are cleared first, so a caller sees null for any slot set whose ids are all
		// -1.
		out[0] = null;
		paper[0] = null;
		int[] ids = new int[count];
		byte[] types = new byte[count];
		boolean anyAnim = false;
		boolean anyNonNull = false;
		for (int i = 0; i < count; i++) {
			ids[i] = in.readInt();
			types[i] = in.readByte();
			// If any entry is an animation, all entries are loaded as layouts for a single player
			// and no images are returned; otherwise each entry is a still image.
			if (types[i] == IMAGE_ANI || types[i] == IMAGE_MBN) {
				anyAnim = true;
			}
			if (ids[i] != -1) {
				anyNonNull = true;
			}
		}
		if (!anyNonNull) {
			return;
		}
		if (anyAnim) {
			Object[][] layouts = new Object[count][];
			for (int i = 0; i < count; i++) {
				int id = ids[i];
				Integer key = new Integer(id);
				Object[] layout;
				// Layouts and images share the cache keyed by id, which is created in loadPageData
				// and emptied in finishPage.
				if ((layout = (Object[]) cache.get(key)) == null) {
					cache.put(key, layout = loadLayout(id));
				}
				layouts[i] = layout;
			}
			paper[0] = new AnimationPlayer(layouts);
		} else {
			out[0] = new Image[count];
			for (int i = 0; i < count; i++) {
				int id = ids[i];
				Integer key = new Integer(id);
				Image img;
				if ((img = (Image) cache.get(key)) == null) {
					if (types[i] == IMAGE_IMAGE) {
						img = Engine.loadImage(id);
					} else if (types[i] == IMAGE_FILE) {
						img = loadImageFile(id);
					}
					// Images that fail to load are not cached, so a later request tries again.
					if (img != null) {
						cache.put(key, img);
					}
				}
				out[0][i] = img;
			}
		}
	}

	public static void loadLinkTable(Object[] p, int id) throws IOException {
		// An empty table in the data falls back to the shared extraIndices array rather than a new
		// one.
		int[] v = extraIndices;
		short off = ((short[]) p[9])[((int[]) p[15])[2]
				+ (id - ((int[]) p[15])[3])];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) p[2], off,
				((byte[]) p[2]).length - off));
		int count;
		if ((count = in.read()) > 0) {
			v = new int[count];
			for (int i = 0; i < count; i++) {
				v[i] = readOptionalByte(in);
			}
		}
		((int[][]) p[0])[id - ((int[]) p[15])[3]] = v;
	}

	// Reads an unsigned byte, mapping 255 to -1
	public static int readOptionalByte(DataInputStream in) throws IOException {
		int v;
		if ((v = in.read()) == 255) {
			return -1;
		}
		return v;
	}

	public static void loadOffsetPair(Object[] p, int id) throws IOException {
		// Offsets for link pairs follow the page offsets and link-table offsets in p[9]: index
		// p[15][2] + p[15][4] + (id - p[15][5]).
		short off = ((short[]) p[9])[((int[]) p[15])[2]
				+ ((int[]) p[15])[4] + (id - ((int[]) p[15])[5])];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) p[2], off,
				((byte[]) p[2]).length - off));
		int[] v = new int[2];
		v[0] = readOptionalByte(in);
		v[1] = readOptionalByte(in);
		((int[][]) p[1])[id - ((int[]) p[15])[5]] = v;
	}

	// -1: no action, -2: follow the first entry of the link table, -3: go back
	public static void jumpTo(Object[] p, int id) {
		// v is the page on top of the history stack, or -1 when the stack is empty; -3 jumps there
		// and pops it.
		int v = -1;
		if (((int[]) p[15])[7] > 0) {
			v = ((short[]) p[10])[((int[]) p[15])[7] - 1];
		}
		if (id == -1) {
			return;
		}
		if (id == -2) {
			// A -2 with an empty or absent link table does nothing.
			if (((int[]) p[13]) != null && ((int[]) p[13]).length > 0) {
				jumpTo(p, ((int[]) p[13])[0]);
				return;
			}
		} else {
			if (id == -3) {
				((boolean[]) p[17])[0] = false;
				((int[]) p[15])[1] = v;
				((int[]) p[15])[7]--;
				return;
			}
			if (id < 0) {
				return;
			}
			short target;
			if ((target = ((short[]) p[8])[id]) != -1) {
				((boolean[]) p[17])[0] = true;
				((int[]) p[15])[1] = target;
				// Leaving a frame page saves its selected item from the frame state into p[4] so
				// returning restores it.
				if (isBeforeRange(p, ((int[]) p[15])[0])) {
					((byte[]) p[4])[((int[]) p[15])[0]] = (byte) ((int[]) ((Object[]) p[18])[17])[50];
				}
				// Jumping to the page already on top of the stack counts as going back: it is
				// popped instead of the current page being pushed, and only pages flagged as
				// history pages are pushed.
				if (v == target) {
					((boolean[]) p[17])[0] = false;
					((int[]) p[15])[7]--;
				} else if (((boolean[]) p[17])[1]) {
					((short[]) p[10])[((int[]) p[15])[7]++] = (short) ((int[]) p[15])[0];
				}
			}
			Engine.linkActivated((Object[]) p[6], id);
		}
	}

	public static void goBackIfNeeded(Object[] p, int id) {
		// Only links of type 2 trigger a return to the previous page.
		if (id != -1 && Engine.linkType(id) == 2) {
			jumpTo(p, -3);
		}
	}

	public static void clearPage(Object[] p, int id) {
		if (((Object[][]) p[5])[id] != null) {
			updateAll(((Object[][]) p[5])[id]);
			((Object[][]) p[5])[id] = null;
		}

	}

	public static final int getProgressPercent(Object[] p) {
		int v = -1;
		if (((int[]) p[15])[13] == 3) {
			if (((boolean[]) p[17])[3]) {
				return 100;
			}
			// Progress reserves p[15][12] percent for the load phase; for example with p[15][12] =
			// 40, 5 of 10 load steps gives 60 + 5*40/10 = 80, while the wait phase covers 0 to 60.
			int v2 = 100 - ((int[]) p[15])[12];
			if (((boolean[]) p[17])[2]) {
				v = v2 + (((int[]) p[15])[9] * ((int[]) p[15])[12] / ((int[]) p[15])[8]);
			} else {
				v = v2 * ((int[]) p[15])[9] / ((int[]) p[15])[8];
			}
		}
		return v;
	}

	// Returns true once 150 ms have passed since the first call of the current wait
	public static boolean waitElapsed(Object[] p) {
		long m = System.currentTimeMillis();
		if (!((boolean[]) p[17])[3]) {
			((boolean[]) p[17])[3] = true;
			((long[]) p[16])[0] = m;
		}
		// The elapsed time is cast to int, which is only correct while the gap stays under about
		// 24 days.
		if ((int) (m - ((long[]) p[16])[0]) < 150) {
			return false;
		}
		((boolean[]) p[17])[3] = false;
		return true;
	}

	private static void resetExtraIndices() {
		extraIndices = new int[0];
	}

	public static void setupDefault(Object[] p) {
		if (defaultFrames == null) {
			defaultFrames = new Object[1][];
			Object[][] frames = defaultFrames;
			Object[] frame = new Object[4];
			initFrameEntry(frame, true, p);
			frames[0] = frame;
		}
		p[6] = defaultFrames;
		p[0] = defaultDurations;
		p[2] = defaultOffsets;
		p[1] = defaultOffsets;
	}

	public static void loadAnimation(Object[] p, int id, boolean preloaded) throws IOException {
		// Frame end defaults to Integer.MAX_VALUE and is replaced only when every frame has a
		// finite duration.
		p[3] = new int[9];
		p[5] = new boolean[3];
		((int[]) p[3])[4] = Integer.MAX_VALUE;
		((boolean[]) p[5])[2] = true;
		if (id == -1) {
			setupDefault(p);
			return;
		}
		if (!preloaded) {
			prepareLoading();
		}
		Object[] in = Engine.openResource(id);
		int flags = Engine.readUnsignedByte(in);
		// Flag bit 0 clear: bounds stored as bytes; bit 1 clear: durations stored as bytes
		boolean byteBounds = (flags & 1) == 0;
		boolean byteDurations = (flags & 2) == 0;
		int count = Engine.readUnsignedByte(in);
		p[0] = new int[count];
		p[1] = new int[count];
		// The table of shared-frame references is only kept when there are two or more frames.
		if (count > 1) {
			p[2] = new int[count];
		}
		p[6] = new Object[count][];
		((boolean[]) p[5])[0] = Engine.readBoolean(in);
		((boolean[]) p[5])[1] = Engine.readBoolean(in);
		if (byteBounds) {
			((int[]) p[3])[0] = Engine.readByte(in);
			((int[]) p[3])[1] = Engine.readByte(in);
			((int[]) p[3])[2] = Engine.readUnsignedByte(in);
			((int[]) p[3])[3] = Engine.readUnsignedByte(in);
		} else {
			((int[]) p[3])[0] = Engine.readShort(in);
			((int[]) p[3])[1] = Engine.readShort(in);
			((int[]) p[3])[2] = Engine.readShort(in);
			((int[]) p[3])[3] = Engine.readShort(in);
		}
		Engine.readUnsignedByte(in);
		for (int i = 0; i < count; i++) {
			int ref = Engine.readUnsignedByte(in);
			if (count > 1) {
				((int[]) p[2])[i] = ref;
			}
			if (!isSharedFrame(p, i)) {
				Object[][] frames = (Object[][]) p[6];
				Object[] frame = new Object[4];
				initFrameEntry(frame, false, p);
				frames[i] = frame;
			}
		}
		boolean unbounded = false;
		int start = 0;
		// Start times accumulate: durations 3, 5, 2 give starts 0, 3, 8 and an end of 10.
		for (int i = 0; i < count; i++) {
			int duration;
			if (byteDurations) {
				duration = Engine.readUnsignedByte(in);
			} else {
				duration = Engine.readShort(in) & 0xffff;
			}
			// A zero duration means the frame lasts forever
			if (duration == 0) {
				duration = Integer.MAX_VALUE;
				unbounded = true;
			}
			((int[]) p[0])[i] = duration;
			((int[]) p[1])[i] = start;
			start += duration;
		}
		if (!unbounded) {
			((int[]) p[3])[4] = ((int[]) p[1])[count - 1] + ((int[]) p[0])[count - 1];
		}
		boolean hasTracks = Engine.readBoolean(in);
		((int[]) p[3])[5] = ((int[]) p[3])[0];
		((int[]) p[3])[6] = ((int[]) p[3])[1];
		((int[]) p[3])[7] = ((int[]) p[3])[2];
		((int[]) p[3])[8] = ((int[]) p[3])[3];
		if (hasTracks) {
			if (byteBounds) {
				((int[]) p[3])[5] = Engine.readByte(in);
				((int[]) p[3])[6] = Engine.readByte(in);
				((int[]) p[3])[7] = Engine.readUnsignedByte(in);
				((int[]) p[3])[8] = Engine.readUnsignedByte(in);
			} else {
				((int[]) p[3])[5] = Engine.readShort(in);
				((int[]) p[3])[6] = Engine.readShort(in);
				((int[]) p[3])[7] = Engine.readShort(in);
				((int[]) p[3])[8] = Engine.readShort(in);
			}
			p[4] = new Object[6][];
			for (int i = 0; i < 6; i++) {
				Object[][] tracks = (Object[][]) p[4];
				Object[] track = new Object[4];
				initTrack(track, i, ((int[]) p[3])[4]);
				tracks[i] = track;
				readTrack(((Object[][]) p[4])[i], in, byteBounds);
			}
		}
		for (int i = 0; i < count; i++) {
			if (!isSharedFrame(p, i)) {
				readFrame(((Object[][]) p[6])[i], in, byteBounds, preloaded);
			}
		}
		// Shared frames are linked last, after every frame they may point to has been read.
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				int ref = ((int[]) p[2])[i];
				if (isSharedFrame(p, i)) {
					((Object[][]) p[6])[i] = ((Object[][]) p[6])[ref];
				}
			}
		}
	}

	public static final int frameCount(Object[] p) {
		return ((Object[][]) p[6]).length;
	}

	public static final int frameStart(Object[] p, int index) {
		return ((int[]) p[1])[index];
	}
}
