/*
 * A full-screen GameCanvas that serves as the game's shared runtime. It buffers key events
 * arriving on the platform thread and hands them to the midlet in pollInput, and it draws soft-key
 * labels over each rendered frame. It also unpacks the numbered resource and language files, and
 * it persists settings, game data and progress in record stores. The static page hooks, from
 * enterState and update through handleAction and the load hooks, all work on one sceneData array.
 * In that array, slot 9 holds an int array of counters and slot 16 a boolean array of flags.
 * setMidlet must run before loadSettingsAndLanguages, and both must run before any string,
 * resource or command call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas
extends GameCanvas {
    /**
     * Receives forwarded input, pause and start callbacks, and the render call in flushFrame.
     */
    private static GameMidlet midlet;
    /**
     * Set while the app is paused through setPaused, so that hideNotify does not call pauseApp a
     * second time.
     */
    private static boolean paused;
    /**
     * Set by a resume through setPaused, so the next showNotify returns without calling startApp.
     */
    private static boolean skipNextShow;
    /**
     * Command id shown on the left soft key. -1 means the side is empty, and both drawSoftKeys and
     * pollInput test for that value.
     */
    private static int leftCommand;
    private static String leftLabel;
    private static Image leftIcon;
    /**
     * Priority of the left command, compared by addCommand when a new command competes for the
     * side.
     */
    private static int leftPriority;
    private static int rightCommand;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightPriority;
    /**
     * One map holds four kinds of data per command. The key is a tag in the top byte combined with
     * the command id, as set up by defineCommand.
     */
    private static Hashtable commandTable;
    private static Font font;
    /**
     * The single canvas, created by the first setMidlet. Every screen-size, graphics and
     * resource-stream call goes through it.
     */
    private static MainCanvas instance;
    /**
     * Keys currently held, in press order. keyDownCount is the index of the last entry and is -1
     * when nothing is held. keyPressed grows the array by one slot whenever it is full.
     */
    private static int[] keyDownQueue;
    private static int keyDownCount;
    /**
     * Presses buffered between two pollInput calls, at most five. pressedCount is the last used
     * index, and presses beyond the fifth are dropped until the next poll drains the buffer.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    private static int[] releasedKeys;
    private static int releasedCount;
    private static int[] repeatedKeys;
    private static int repeatedCount;
    /**
     * These flags tell pollInput which of the three event buffers has something to deliver. Each
     * is cleared together with its count.
     */
    public static boolean keyPressedFlag;
    public static boolean keyReleasedFlag;
    public static boolean keyRepeatedFlag;
    /**
     * Soft-key font height plus six pixels. Menus and the message box subtract it from the screen
     * height.
     */
    private static int lineHeight;
    private static Graphics graphics;
    /**
     * loadResource reads files only when this is 0. With any other value nothing is loaded and it
     * returns false.
     */
    private static int mode;
    /**
     * Name of the file whose bytes are in resourceData. Only one file is held at a time, so asking
     * for another file replaces it.
     */
    private static String loadedName;
    /**
     * Entire bytes of the last loaded file, including the four-byte size header. Entry offsets
     * read by readEntry are therefore absolute indexes into this array.
     */
    private static byte[] resourceData;
    /**
     * Entry bytes keyed by resource id, filled by readResource and openCursor. Repeat requests
     * skip the file load.
     */
    private static Hashtable byteCache;
    /**
     * Index into languageCodes. getString builds the file name l<language>_<section> from it.
     */
    private static int currentLanguage;
    private static String[] languageCodes;
    /**
     * One row per language: [0] is string 0 and [1] is string 3 of that language's files,
     * collected during startup.
     */
    private static String[][] languageTexts;
    /**
     * Twenty-five settings strings. Setting n is stored at index n - 1, and null means unset.
     */
    private static String[] strings;
    /**
     * Prepended to every resource name passed to getResourceAsStream.
     */
    public static String resourcePrefix;
    /**
     * When true, writeRecord does nothing and writeRecordWithMode skips every mode except 1. This
     * covers deletions too.
     */
    private static boolean noSave;
    private static TrialScreen profile;
    private static ClipGraphics clipGraphics;
    /**
     * Ten slots that resetSlots sets to -1.
     */
    public static int[] slotIds;
    public static Object[] dialogArgs;
    /**
     * Shown on the result menu when it is positive and the caller asks for it.
     */
    public static int streak;
    /**
     * Built once by buildResultMenu. Every handleAction branch that starts or leaves a game sets
     * it back to null so that it is rebuilt.
     */
    public static Object[] resultMenu;
    /**
     * Milliseconds last passed to drawTime. buildResultMenu formats this value rather than its own
     * argument.
     */
    public static int lastDrawnTime;
    /**
     * Timestamps of the current and previous update calls, used to derive the frame delta.
     */
    public static long frameNow;
    public static long frameLast;
    /**
     * Seven-key unlock sequence that handleKey compares on page 0.
     */
    public static int[] cheatKeys;
    public static Object[] defaultStyle;
    /**
     * Persisted in the gamedata record together with stageUnlocked. handleAction sets it once the
     * stage count passes 10.
     */
    public static boolean tutorialDone;
    /**
     * Highest stage reachable. resetData and initGame set it to 1, and both the cheat and
     * handleAction cap it at 10.
     */
    public static int stageUnlocked;
    /**
     * Fixed-point constants with 12 fractional bits (4096 = 1.0), set in the static initializer:
     * about 0.7071 as 2896 and about 6.2831 as 25735.
     */
    public static int sqrtHalf;
    public static int twoPi;
    /**
     * 128 arcsine values in fixed point, measured as fractions of a full turn and filled by
     * initArcSineTable.
     */
    public static int[] arcSineTable;
    /**
     * Integer square roots scaled by 16, one for each i from 0 to 255, filled by initSqrtTable.
     */
    public static short[] sqrtTable;
    /**
     * 256-step sine table with amplitude 32768, built lazily by the first fixedSine call.
     */
    public static int[] sineTable;

    static {
        // sqrtHalf and twoPi must exist before initGame calls initFixedTables, which is why they
        // are computed at class load.
        MainCanvas.initStatics();
        MainCanvas.initCheatKeys();
        MainCanvas.initTime();
        MainCanvas.initFlags();
        keyPressedFlag = false;
        keyReleasedFlag = false;
        keyRepeatedFlag = false;
        resourcePrefix = "";
    }

    public MainCanvas() {
        // false keeps the keyPressed, keyReleased and keyRepeated callbacks active for game keys.
        // The five-slot buffers below rely on those callbacks.
        super(false);
        this.setFullScreenMode(true);
        keyDownQueue = new int[5];
        pressedKeys = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        // -1 marks each buffer as empty, because every count holds the index of the last entry
        // rather than a size.
        keyDownCount = -1;
        pressedCount = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    /**
     * Removes every queued copy of keyCode from the held-key queue by shifting later entries
     * down past the matches. With queue [5, 7, 5, 9] and keyCode = 5, the queue becomes [7, 9] and
     * the count drops by 2.
     */
    public final void keyReleased(int keyCode) {
        // Uses the same lock as the static synchronized pollInput, so the queues are never changed
        // while a poll is reading them.
        synchronized (MainCanvas.class) {
            int index = 0;
            int removed = 0;
            while (index <= keyDownCount) {
                while (index + removed <= keyDownCount && keyDownQueue[index + removed] == keyCode) {
                    ++removed;
                }
                if (index + removed <= keyDownCount) {
                    keyDownQueue[index] = keyDownQueue[index + removed];
                }
                ++index;
            }
            keyDownCount -= removed;
            // Releases beyond five between polls are not reported to the midlet. They are still
            // removed from the held queue above.
            if (releasedCount < 4) {
                releasedKeys[++releasedCount] = keyCode;
            }
            keyReleasedFlag = true;
        }
    }

    /**
     * Runs when the canvas leaves the screen. The midlet is paused unless setPaused already marked
     * the pause. Any throwable is swallowed so nothing propagates into the platform's callback
     * thread.
     */
    public final void hideNotify() {
        try {
            if (!paused) {
                midlet.pauseApp();
            }
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * The id packs a file number in the high 16 bits and an entry index in the low 16. For
     * example, id 65538 reads entry 2 of file "r1". -1 returns null, and later calls for the same
     * id return the cached array.
     */
    public static byte[] readResource(int resourceId) {
        byte[] data = null;
        if (resourceId != -1 && (data = (byte[])byteCache.get(new Integer(resourceId))) == null) {
            // The unsigned shift keeps the file number non-negative even when bit 31 is set.
            int fileNumber = resourceId >>> 16;
            int entryIndex = resourceId & 65535;
            MainCanvas.loadResource(new StringBuffer().append("r").append(fileNumber).toString());
            data = MainCanvas.readEntry(entryIndex);
            byteCache.put(new Integer(resourceId), data);
        }
        return data;
    }

    public final void keyRepeated(int keyCode) {
        synchronized (MainCanvas.class) {
            // -202 and -203 are the codes pollInput maps to the left and right soft keys. Their
            // repeats are ignored.
            if (keyCode != -202 && keyCode != -203) {
                if (repeatedCount < 4) {
                    repeatedKeys[++repeatedCount] = keyCode;
                }
                keyRepeatedFlag = true;
            }
        }
    }

    /**
     * Returns true when the named file is already loaded or has been read in full. A failed read
     * returns false and leaves loadedName null, so the next request tries again.
     */
    private static boolean loadResource(String name) {
        boolean loaded = false;
        if (name.equals(loadedName)) {
            loaded = true;
        } else {
            GameMidlet.skipNextIdleCheck();
            GameMidlet.skipNextLoadReport();
            // Cleared first so that a failed read cannot leave an old file's bytes labelled with
            // the new name.
            loadedName = null;
            resourceData = null;
            try {
                switch (mode) {
                    case 0: {
                        InputStream inputStream;
                        resourceData = new byte[4];
                        // When the resource does not exist, the four-byte buffer remains as
                        // resourceData and the method returns false.
                        if ((inputStream = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(name).toString())) == null) break;
                        inputStream.read(resourceData, 0, 4);
                        // the first four bytes hold the total size of the resource file
                        int size = MainCanvas.readIntAt(0);
                        // The buffer covers the whole file including the header already read, so
                        // reading resumes at offset 4.
                        resourceData = new byte[size];
                        int offset = 4;
                        // InputStream.read may return fewer bytes than asked, so the loop keeps
                        // reading until the buffer is full.
                        while (offset < size) {
                            offset += inputStream.read(resourceData, offset, size - offset);
                        }
                        inputStream.close();
                        loadedName = name;
                        loaded = true;
                        break;
                    }
                }
            }
            catch (Exception exception) {
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * Replaces a command's label. A label already shown on a soft key is updated at once.
     */
    public static void setCommandLabel(int command, String label) {
        commandTable.put(new Integer(16777216 | command), label);
        if (leftCommand == command) {
            leftLabel = label;
        }
        if (rightCommand == command) {
            rightLabel = label;
        }
    }

    /**
     * handleKey uses this on soft-key events to treat a priority-0 command as a skip. The command
     * must have been defined, or unboxing the missing value throws.
     */
    public static int getCommandPriority(int command) {
        return (Integer)commandTable.get(new Integer(50331648 | command));
    }

    /**
     * true resumes: it clears the pause, arms skipNextShow and shows the canvas. false only
     * records the pause, so that a later hideNotify does not pause again.
     */
    public static void setPaused(boolean resume) {
        if (resume) {
            paused = false;
            // The showNotify that follows the canvas becoming visible then returns early instead
            // of calling startApp.
            skipNextShow = true;
            GameMidlet.setDisplay(instance);
            return;
        }
        paused = true;
    }

    /**
     * Only the first call creates the canvas. Later calls just replace the midlet that receives
     * callbacks.
     */
    public static void setMidlet(GameMidlet gameMidlet) {
        if (instance == null) {
            instance = new MainCanvas();
        }
        midlet = gameMidlet;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Startup loading. It reads the numbered settings strings, lets application properties
     * override them, discovers the languages, and creates the soft-key font and graphics.
     * Everything else here depends on this having run after setMidlet.
     */
    public static void loadSettingsAndLanguages() {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextLoadReport();
        strings = new String[25];
        String value = "null";
        if (!value.equals("null")) {
            resourcePrefix = value;
        }
        try {
            InputStream inputStream;
            // File "p" holds records of a one-byte setting number, counted from 1, followed by a
            // UTF string. Records are read until EOFException ends the loop.
            if ((inputStream = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString())) != null) {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                try {
                    while (true) {
                        byte index = dataInputStream.readByte();
                        // A setting number of 0 or above 25 throws out of bounds. The outer catch
                        // ends the read and keeps the values stored so far.
                        strings[index - 1] = dataInputStream.readUTF();
                    }
                }
                catch (EOFException eofException) {
                    dataInputStream.close();
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // Application properties "DCHOC-1" to "DCHOC-25" override the values from file "p" one by
        // one.
        for (int i = 1; i <= 25; ++i) {
            if ((value = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) == null) continue;
            strings[i - 1] = value;
        }
        byteCache = new Hashtable();
        int languageCount = 0;
        Vector<String> languageStrings = new Vector<String>();
        // Languages are probed as files "l0_0", "l1_0" and so on until one fails to load. Strings
        // 0, 1 and 3 are collected from each, so languageCount ends as the language count.
        do {
            MainCanvas.setCurrentLanguage(languageCount);
            languageStrings.addElement(MainCanvas.getString(0));
            languageStrings.addElement(MainCanvas.getString(1));
            languageStrings.addElement(MainCanvas.getString(3));
        } while (MainCanvas.loadResource(new StringBuffer().append("l").append(++languageCount).append("_0").toString()));
        // The vector holds three entries per language, in the order string 0, string 1 and string
        // 3. The loop below consumes them in that order.
        languageTexts = new String[languageCount][2];
        languageCodes = new String[languageCount];
        int readIndex = 0;
        int selected = 0;
        for (int i = 0; i < languageCount; ++i) {
            MainCanvas.languageTexts[i][0] = languageStrings.elementAt(readIndex++);
            MainCanvas.languageCodes[i] = languageStrings.elementAt(readIndex++);
            // The language whose string 1 equals setting 7 becomes current. For example, codes
            // "en" and "fr" with setting 7 "fr" select index 1. Without a match, language 0 is
            // used.
            if (MainCanvas.languageCodes[i].equals(strings[6])) {
                selected = i;
            }
            MainCanvas.languageTexts[i][1] = languageStrings.elementAt(readIndex++);
        }
        MainCanvas.setCurrentLanguage(selected);
        commandTable = new Hashtable();
        leftCommand = -1;
        rightCommand = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Two pixels of padding on each side plus two more between the label and the screen edge.
        // drawSoftKeys uses the same 2-pixel margin.
        lineHeight = font.getHeight() + 2 + 2 + 2;
        // The GameCanvas off-screen buffer. flushFrame renders into it and then calls
        // flushGraphics.
        graphics = instance.getGraphics();
    }

    public static String[][] getLanguageTexts() {
        return languageTexts;
    }

    /**
     * Appends to the held queue even when the press buffer is full. For example, a sixth
     * simultaneous key grows a full five-slot queue to six slots.
     */
    public final void keyPressed(int keyCode) {
        synchronized (MainCanvas.class) {
            ++keyDownCount;
            // keyDownCount has already been incremented, so it equals the length exactly when the
            // array is full.
            if (keyDownCount >= keyDownQueue.length) {
                int[] oldQueue = keyDownQueue;
                keyDownQueue = new int[oldQueue.length + 1];
                System.arraycopy(oldQueue, 0, keyDownQueue, 0, oldQueue.length);
            }
            keyDownQueue[keyDownCount] = keyCode;
            if (pressedCount < 4) {
                pressedKeys[++pressedCount] = keyCode;
            }
            keyPressedFlag = true;
        }
    }

    /**
     * Looks up the text for row rowIndex by the numeric value of setting 22 as its column. A
     * one-character result is treated as absent, and the empty string is returned whenever nothing
     * usable is found.
     */
    public static String getLevelText(int rowIndex) {
        String text = null;
        // Three rows and five columns of string ids. -1 yields null and -2 the empty string, so
        // both end as "". Row 2 with setting 22 equal to "3", for example, picks id 150.
        int[][] textIds = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 149, -2, 150, 151}};
        String columnSetting;
        if ((columnSetting = MainCanvas.getStringByIndex(22)) != null) {
            // Setting 22 must parse to 0..4 and rowIndex must be 0..2. Otherwise the exception
            // propagates to the caller.
            int column = Integer.parseInt(columnSetting);
            if ((text = MainCanvas.getString(textIds[rowIndex][column])) != null && text.length() == 1) {
                text = null;
            }
        }
        if (text != null) {
            return text;
        }
        return "";
    }

    /**
     * Static synchronized, so it holds the same class lock as the key callbacks. It drains
     * presses, then releases, then repeats. handleInput receives type 0 for a press, 1 for a
     * release, 2 for a repeat and 3 for a soft-key command.
     */
    public static synchronized void pollInput() {
        if (keyPressedFlag) {
            for (int i = 0; i <= pressedCount; ++i) {
                MainCanvas.releaseDownKeys(3);
                int keyCode = pressedKeys[i];
                // -202 fires the left command and -203 the right one. A soft-key press on an empty
                // side is dropped.
                if (keyCode != -202) {
                    if (keyCode != -203) {
                        midlet.handleInput(keyCode, 0);
                    } else if (rightCommand != -1) {
                        midlet.handleInput(rightCommand, 3);
                    }
                } else if (leftCommand != -1) {
                    midlet.handleInput(leftCommand, 3);
                }
            }
            keyPressedFlag = false;
            pressedCount = -1;
        }
        if (keyReleasedFlag) {
            for (int i = 0; i <= releasedCount; ++i) {
                int keyCode = releasedKeys[i];
                int removed = 0;
                // Released keys are removed from the held queue again here; keyReleased has
                // already removed them, and waits while this poll is in progress.
                for (int j = 0; j <= keyDownCount; ++j) {
                    while (j + removed <= keyDownCount && keyDownQueue[j + removed] == keyCode) {
                        ++removed;
                    }
                    if (j + removed <= keyDownCount) {
                        keyDownQueue[j] = keyDownQueue[j + removed];
                    }
                }
                keyDownCount -= removed;
                // Soft-key releases are not reported. Every other release is passed on as type 1.
                if (keyCode != -202 && keyCode != -203) {
                    midlet.handleInput(keyCode, 1);
                }
            }
            keyReleasedFlag = false;
            releasedCount = -1;
        }
        if (keyRepeatedFlag) {
            for (int i = 0; i <= repeatedCount; ++i) {
                int keyCode = repeatedKeys[i];
                midlet.handleInput(keyCode, 2);
            }
            keyRepeatedFlag = false;
            repeatedCount = -1;
        }
    }

    /**
     * A single argument replaces "%U", and several arguments replace "%0U", "%1U" and so on. Only
     * the first occurrence of each token is replaced. For example, "Level %0U of %1U" with {"3",
     * "5"} gives "Level 3 of 5".
     */
    public static String formatMessage(String message, String[] arguments) {
        try {
            // A null argument array throws here. The catch then returns the message unchanged.
            if (arguments.length == 1) {
                message = MainCanvas.replaceToken(message, "%U", arguments[0]);
            } else {
                for (int i = 0; i < arguments.length; ++i) {
                    message = MainCanvas.replaceToken(message, new StringBuffer().append("%").append(i).append("U").toString(), arguments[i]);
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return message;
    }

    /**
     * layoutMenu and showMessage subtract this from the screen height to size their boxes.
     */
    public static int getLineHeight() {
        return lineHeight;
    }

    /**
     * A string id packs the section number (high 16 bits) and the entry index (low 16 bits) of the
     * file "l<language>_<section>". -1 maps to null and -2 to the empty string. Any read failure
     * returns null.
     */
    public static String getString(int stringId) {
        String text = null;
        if (stringId == -1) {
            return null;
        }
        if (stringId == -2) {
            return "";
        }
        try {
            int section = stringId >>> 16;
            int entryIndex = stringId & 65535;
            // Switching language or section reloads the resource file, which evicts whatever "r"
            // file readResource last used.
            MainCanvas.loadResource(new StringBuffer().append("l").append(currentLanguage).append("_").append(section).toString());
            // Each entry holds one string in DataOutput.writeUTF form: a two-byte length followed
            // by the encoded characters. For example, id 65539 reads entry 3 of file
            // l<language>_1.
            byte[] data = MainCanvas.readEntry(entryIndex);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            text = dataInputStream.readUTF();
            dataInputStream.close();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return text;
    }

    /**
     * Splits value on "!.!". Part i is replaced by the application property "DCHOC-GMG-<i>" when
     * that property is non-empty. A property equal to setting 25 becomes "none". If every part is
     * "none" the result is null. For example, "a!.!b" with DCHOC-GMG-1 set to "c" gives "a!.!c".
     */
    private static String resolveMessage(String value) {
        String result = null;
        if (value != null) {
            String disabledValue = strings[24];
            boolean allNone = true;
            int partCount = 0;
            int start = 0;
            // Counts the parts. A trailing separator adds no part, so "a!.!" has one part, and an
            // empty value has none and yields null.
            while (start < value.length()) {
                ++partCount;
                if ((start = value.indexOf("!.!", start)) == -1) {
                    start = value.length();
                }
                start += "!.!".length();
            }
            String[] parts = new String[partCount];
            start = 0;
            for (int i = 0; i < parts.length; ++i) {
                String property;
                int end;
                if ((end = value.indexOf("!.!", start)) == -1) {
                    end = value.length();
                }
                String part = value.substring(start, end);
                // The property is looked up by part position, starting at 0.
                if ((property = MainCanvas.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(i).toString())) != null && !property.equals("")) {
                    if (property.equals(disabledValue)) {
                        property = "none";
                    }
                    part = property;
                }
                if (!part.equals("none") && allNone) {
                    allNone = false;
                }
                parts[i] = part;
                start = end + "!.!".length();
            }
            // The parts are joined again with the same separator. Parts set to "none" stay in the
            // joined string.
            if (!allNone) {
                for (int i = 0; i < parts.length; ++i) {
                    result = i == 0 ? parts[i] : new StringBuffer().append(result).append("!.!").append(parts[i]).toString();
                }
            }
        }
        return result;
    }

    /**
     * Replaces the record store with a single record holding the given bytes, or only deletes the
     * store when data is null. Mode 1 writes even when saving is disabled. Any failure is silent.
     */
    public static void writeRecordWithMode(String storeName, byte[] data, int writeMode) {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextLoadReport();
        // mode 1 writes even when saving is switched off
        if (noSave && writeMode != 1) {
            return;
        }
        try {
            // Deleting first means the single added record always gets id 1, which is the id
            // readRecord reads. A missing store makes the delete throw, and that is ignored.
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (data != null) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                recordStore.addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
                return;
            }
            catch (Exception exception) {
                // A store left open could not be deleted by the next write.
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                }
                catch (Exception exception2) {
                    // empty catch block
                }
                return;
            }
        }
    }

    /**
     * Places a command on a soft key. With side == 0 the side is chosen by the command's priority.
     * Priorities 0 and 1 go left, and they displace a left command only if that command has a
     * lower value. Other priorities go right. A displaced command is cleared and re-placed on its
     * own side. side == 1 forces the left side, and any other value forces the right side.
     */
    public static void addCommand(int command, int side) {
        String label = (String)commandTable.get(new Integer(16777216 | command));
        Image icon = (Image)commandTable.get(new Integer(33554432 | command));
        // The priority must have been registered with defineCommand, or the unboxing throws.
        int priority = (Integer)commandTable.get(new Integer(50331648 | command));
        boolean onLeft = true;
        int displacedId = -1;
        if (side == 0) {
            if (priority != 0 && priority != 1) {
                if (rightCommand == -1) {
                    onLeft = false;
                } else if (priority > rightPriority) {
                    displacedId = rightCommand;
                    onLeft = false;
                }
            } else if (leftCommand != -1) {
                if (priority < leftPriority) {
                    displacedId = leftCommand;
                } else {
                    onLeft = false;
                }
            }
            // The displaced command goes to the side the new command does not take: side 3 puts it
            // on the right and side 1 on the left. For example, a priority-0 command meeting a
            // priority-1 left command takes the left and moves the old one right. clearCommands
            // empties both sides first, so any command already on that other side is dropped.
            if (displacedId != -1) {
                MainCanvas.clearCommands();
                if (onLeft) {
                    MainCanvas.addCommand(displacedId, 3);
                } else {
                    MainCanvas.addCommand(displacedId, 1);
                }
            }
        } else if (side != 1) {
            onLeft = false;
        }
        if (onLeft) {
            leftCommand = command;
            leftIcon = icon;
            leftLabel = label;
            leftPriority = priority;
            return;
        }
        rightCommand = command;
        rightIcon = icon;
        rightLabel = label;
        rightPriority = priority;
    }

    /**
     * Adds the numeric setting 2 to 11410000 and writes the sum in base 36, with digits 0-9 then
     * A-Z. Trace with 71: digit 71 % 36 = 35 gives "Z", leaving 36, and the next place gives 1, so
     * the result is "1Z". Setting 2 must be numeric or parseInt throws.
     */
    public static String buildLevelCode() {
        int number = Integer.parseInt("1141") * 10000 + Integer.parseInt(MainCanvas.getStringByIndex(2));
        String code = "";
        int placeValue = 1;
        // base-36 encoding, most significant digit first
        do {
            int digit = number / placeValue % 36;
            number -= digit * placeValue;
            placeValue *= 36;
            if (digit > 9) {
                code = new StringBuffer().append("").append((char)(digit - 10 + 65)).append(code).toString();
            } else {
                code = new StringBuffer().append(digit).append(code).toString();
            }
        } while (number > 0);
        return code;
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static String getLanguageCode() {
        return languageCodes[currentLanguage];
    }

    /**
     * settingNumber is 1-based and must be 1..25. Only setting 5 goes through resolveMessage, and
     * the others are returned raw, possibly null.
     */
    public static String getStringByIndex(int settingNumber) {
        String value = strings[settingNumber - 1];
        if (settingNumber == 5) {
            value = MainCanvas.resolveMessage(value);
        }
        return value;
    }

    /**
     * Only event == 0 releases all held keys. Each held key is reported as a release (type 1) and
     * the queue is emptied.
     */
    public static void releaseDownKeys(int event) {
        if (event == 0) {
            for (int i = 0; i <= keyDownCount; ++i) {
                midlet.handleInput(keyDownQueue[i], 1);
            }
            keyDownCount = -1;
        }
    }

    public static String getAppProperty(String name) {
        return GameMidlet.getInstance().getAppProperty(name);
    }

    /**
     * Returns a read cursor over resource resourceId. A cached copy is used when present. Otherwise
     * the entry is located through the same offset table as readEntry and its bytes are cached.
     */
    public static Object[] openCursor(int resourceId) {
        Object[] cursor = null;
        if (resourceId != -1) {
            byte[] data;
            if ((data = (byte[])byteCache.get(new Integer(resourceId))) != null) {
                cursor = MainCanvas.openStreamBuffer(data, 0, data.length);
            }
            if (cursor == null) {
                int fileNumber = resourceId >>> 16;
                int entryIndex = resourceId & 65535;
                MainCanvas.loadResource(new StringBuffer().append("r").append(fileNumber).toString());
                // The entry's length uses the same rule as readEntry: it runs to the next entry's
                // offset, or to the end of the file for the last entry.
                int fileSize = resourceData.length;
                int entryCount = MainCanvas.readIntAt(4);
                int start = MainCanvas.readIntAt(8 + entryIndex * 4);
                int length = entryIndex == entryCount - 1 ? fileSize - start : MainCanvas.readIntAt(8 + entryIndex * 4 + 4) - start;
                cursor = MainCanvas.openStreamBuffer(resourceData, start, length);
                // Only the entry's slice is cached. The returned cursor keeps its own reference to
                // the loaded file's array, so loading another file later does not disturb it.
                byteCache.put(new Integer(resourceId), MainCanvas.toByteArray(cursor));
            }
        }
        return cursor;
    }

    /**
     * Priorities are left as they are. Emptiness is judged only by the -1 command ids.
     */
    public static void clearCommands() {
        leftCommand = -1;
        leftIcon = null;
        leftLabel = null;
        rightCommand = -1;
        rightIcon = null;
        rightLabel = null;
    }

    public static DataInputStream openResourceStream(int resourceId) {
        if (resourceId != -1) {
            return new DataInputStream(new ByteArrayInputStream(MainCanvas.readResource(resourceId)));
        }
        return null;
    }

    /**
     * Big-endian 32-bit read from resourceData. The & 255 masks stop sign extension of each byte.
     * For example, bytes 00 00 01 2C give 300.
     */
    private static int readIntAt(int offset) {
        return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
    }

    /**
     * Digit, star and pound codes pass through unchanged. Other keys are turned into digit codes
     * through their game action: FIRE becomes 5, UP 2, DOWN 8, LEFT 4 and RIGHT 6. Anything else
     * returns 0.
     */
    public static int mapKeyCode(int keyCode) {
        int key = 0;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            // getGameAction throws IllegalArgumentException for codes the device does not know.
            // That is caught and leaves the result at 0.
            if (keyCode != -11111) {
                gameAction = instance.getGameAction(keyCode);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (gameAction != 0) {
            if (gameAction == Canvas.FIRE) {
                key = Canvas.KEY_NUM5;
            } else if (gameAction == Canvas.UP) {
                key = Canvas.KEY_NUM2;
            } else if (gameAction == Canvas.DOWN) {
                key = Canvas.KEY_NUM8;
            } else if (gameAction == Canvas.LEFT) {
                key = Canvas.KEY_NUM4;
            } else if (gameAction == Canvas.RIGHT) {
                key = Canvas.KEY_NUM6;
            }
        }
        return key;
    }

    /**
     * The soft keys are drawn after the game frame so that they sit on top. Only then is the
     * buffer flushed to the screen.
     */
    public static void flushFrame() {
        midlet.render(graphics);
        MainCanvas.drawSoftKeys(graphics);
        instance.flushGraphics();
    }

    /**
     * The argument is inverted: setNoSave(true) enables saving and setNoSave(false) blocks it.
     */
    public static void setNoSave(boolean enabled) {
        noSave = !enabled;
    }

    /**
     * Returns record 1 of the store, or null when the store is missing or any call fails.
     */
    public static byte[] readRecord(String storeName) {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextLoadReport();
        byte[] data = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // empty catch block
        }
        return data;
    }

    /**
     * Registers a command under four keys that share the low bits command: 0x00 for the string id,
     * 0x01 for the label, 0x02 for the icon and 0x03 for the priority, each placed in the top byte.
     * command must therefore fit in 24 bits.
     */
    public static void defineCommand(int command, int stringId, Image icon, int priority) {
        commandTable.put(new Integer(0 | command), new Integer(stringId));
        // The label is resolved in the language current at definition time. setCommandLabel
        // changes it later.
        commandTable.put(new Integer(16777216 | command), MainCanvas.getString(stringId));
        if (icon != null) {
            commandTable.put(new Integer(33554432 | command), icon);
        }
        commandTable.put(new Integer(50331648 | command), new Integer(priority));
    }

    /**
     * Extracts entry entryIndex from the loaded file. The layout is: total size at 0, entry count
     * at 4, then one 4-byte start offset per entry starting at 8. An entry ends where the next
     * one starts; the last entry runs to the end of the file. For example, with offsets 20 and 35
     * in a 50-byte file, entry 0 is 15 bytes and entry 1 is 15 bytes.
     */
    private static byte[] readEntry(int entryIndex) {
        int offset = 0;
        int fileSize = resourceData.length;
        int entryCount = MainCanvas.readIntAt(offset + 4);
        offset += 8 + entryIndex * 4;
        int start = MainCanvas.readIntAt(offset);
        int length = entryIndex == entryCount - 1 ? fileSize - start : MainCanvas.readIntAt(offset + 4) - start;
        byte[] entry = new byte[length];
        System.arraycopy(resourceData, start, entry, 0, length);
        return entry;
    }

    public final void paint(Graphics graphics) {
        // GameCanvas's own paint renders the off-screen buffer; hosts whose flushGraphics goes
        // through repaint show nothing without it.
        super.paint(graphics);
    }

    /**
     * Works like writeRecordWithMode with any mode other than 1. With saving disabled, even a
     * null-data deletion is skipped.
     */
    public static void writeRecord(String storeName, byte[] data) {
        GameMidlet.skipNextIdleCheck();
        GameMidlet.skipNextLoadReport();
        if (noSave) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception exception) {
            // empty catch block
        }
        if (data != null) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                recordStore.addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
                return;
            }
            catch (Exception exception) {
                // A store left open could not be deleted by the next write.
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                }
                catch (Exception exception2) {
                    // empty catch block
                }
                return;
            }
        }
    }

    /**
     * -1 returns null. Otherwise the cached resource bytes are decoded by Image.createImage, which
     * throws on unreadable data.
     */
    public static Image loadImage(int resourceId) {
        Image image = null;
        if (resourceId != -1) {
            byte[] data = MainCanvas.readResource(resourceId);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * Nothing is reloaded here. The next getString builds the new language's file name and loads
     * it.
     */
    public static void setCurrentLanguage(int language) {
        currentLanguage = language;
    }

    /**
     * Replaces only the first occurrence of token. Text without the token is returned as is.
     */
    private static String replaceToken(String text, String token, String replacement) {
        int position;
        if ((position = text.indexOf(token)) >= 0) {
            return new StringBuffer().append(text.substring(0, position)).append(replacement).append(text.substring(position + token.length())).toString();
        }
        return text;
    }

    /**
     * Runs when the canvas becomes visible. It restarts the midlet unless setPaused armed
     * skipNextShow, and that flag covers only one call.
     */
    public final void showNotify() {
        if (skipNextShow) {
            skipNextShow = false;
            return;
        }
        try {
            midlet.startApp();
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Called by flushFrame after the game has drawn. Icons take precedence over labels on each
     * side.
     */
    private static void drawSoftKeys(Graphics graphics) {
        // The clip is reset to the full screen first, so that a clip left by the game's render
        // cannot hide the soft keys.
        graphics.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
        int screenWidth = MainCanvas.getScreenWidth();
        int bottom = MainCanvas.getScreenHeight() - 2;
        int margin = 2;
        graphics.setFont(font);
        if (leftCommand != -1) {
            if (leftIcon != null) {
                graphics.drawImage(leftIcon, 2 + 0, bottom - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                // The label is drawn four times in black, offset one pixel up, down, left and
                // right, and then once in white in the middle, which gives a one-pixel outline.
                // The left label's centre copy sits at x = 3.
                int labelY = bottom - 1;
                // black outline around a white label
                graphics.setColor(0);
                graphics.drawString(leftLabel, 2 + 0, labelY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, 2 + 0 + 1, labelY - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, 2 + 0 + 2, labelY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, 2 + 0 + 1, labelY + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(leftLabel, 2 + 0 + 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightCommand != -1) {
            if (rightIcon != null) {
                graphics.drawImage(rightIcon, screenWidth - margin - 0 - rightIcon.getWidth(), bottom - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                int labelX = screenWidth - margin;
                int labelY = bottom - 1;
                graphics.setColor(0);
                graphics.drawString(rightLabel, labelX - 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, labelX, labelY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, labelX + 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, labelX, labelY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(16777215);
                graphics.drawString(rightLabel, labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Created on first use. initGame stores the same object in sceneData slot 1.
     */
    public static TrialScreen getProfile() {
        if (profile == null) {
            profile = new TrialScreen();
        }
        return profile;
    }

    public static ClipGraphics getClipGraphics() {
        if (clipGraphics == null) {
            clipGraphics = new ClipGraphics();
        }
        return clipGraphics;
    }

    public static void setStreakValue(int count, int unused) {
        streak = count;
    }

    /**
     * Sets all ten slots to -1, the empty marker.
     */
    public static void resetSlots(BaseScreen baseScreen) {
        slotIds = new int[10];
        for (int i = 0; i < slotIds.length; ++i) {
            MainCanvas.slotIds[i] = -1;
        }
    }

    /**
     * Places the time at 70% of the screen width, 2 pixels from the top. A 240-pixel-wide screen
     * puts it at x = 168.
     */
    public static void drawTimer(Graphics graphics, int milliseconds) {
        MainCanvas.drawTime(graphics, milliseconds, 0 + 70 * MainCanvas.getScreenWidth() / 100, 2);
    }

    /**
     * Formats as total seconds with two-digit hundredths. 75430 ms gives "75.43", and 61005 ms
     * gives "61.00" because hundredths below 10 get a leading zero. Also records the value for
     * buildResultMenu.
     */
    public static void drawTime(Graphics graphics, int milliseconds, int x, int y) {
        int minutes = milliseconds / 60000;
        int seconds = (milliseconds - 60000 * minutes) / 1000;
        int hundredths = (milliseconds - 60000 * minutes - 1000 * seconds) / 10;
        String text = new StringBuffer().append(Integer.toString(seconds + 60 * minutes)).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
        graphics.setColor(0);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        lastDrawnTime = milliseconds;
    }

    /**
     * The menu is built only once, until something sets resultMenu back to null.
     */
    public static void buildResultMenu(Object[] style, int milliseconds, int outcome, boolean showStreak) {
        if (resultMenu == null) {
            Object[] menu = new Object[32];
            AnimationPlayer.allocState(menu);
            resultMenu = menu;
            AnimationPlayer.setupFrame(resultMenu, 1, 3 + 4 + 6 + 0 + 7, 1);
            AnimationPlayer.setFonts(resultMenu, style, style, style);
            AnimationPlayer.setStyle(resultMenu, 4);
            AnimationPlayer.setItem(resultMenu, 0, 0 + 1, MainCanvas.getString(99), (Image[])null, -1);
            String timeText;
            // -1 shows "-" in place of a time.
            if (milliseconds == -1) {
                timeText = "-";
            } else {
                // the shown time is the last one drawn, not the passed value
                int minutes = lastDrawnTime / 60000;
                int remainder = lastDrawnTime - minutes * 60000;
                int seconds = remainder / 1000;
                int hundredths = (remainder - seconds * 1000) / 10;
                timeText = new StringBuffer().append(Integer.toString(seconds + 60 * minutes)).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
            }
            AnimationPlayer.setItem(resultMenu, 0 + 1 + 1, 0 + 1, new StringBuffer().append(MainCanvas.getString(103)).append(" ").append(timeText).toString(), (Image[])null, -1);
            // Outcomes 1 to 4 each select their own string. -1 shows an empty item, and any other
            // value leaves that item unset.
            switch (outcome) {
                case -1: {
                    AnimationPlayer.setItem(resultMenu, 0 + 0 + 1, 0 + 1, "", (AnimationPlayer)null, -1);
                    break;
                }
                case 1: {
                    AnimationPlayer.setItem(resultMenu, 0 + 0 + 1, 0 + 1, MainCanvas.getString(84), (AnimationPlayer)null, -1);
                    break;
                }
                case 2: {
                    AnimationPlayer.setItem(resultMenu, 0 + 0 + 1, 0 + 1, MainCanvas.getString(85), (AnimationPlayer)null, -1);
                    break;
                }
                case 3: {
                    AnimationPlayer.setItem(resultMenu, 0 + 0 + 1, 0 + 1, MainCanvas.getString(86), (AnimationPlayer)null, -1);
                    break;
                }
                case 4: {
                    AnimationPlayer.setItem(resultMenu, 0 + 0 + 1, 0 + 1, MainCanvas.getString(87), (AnimationPlayer)null, -1);
                    break;
                }
                default: {
                    break;
                }
            }
            if (showStreak && streak > 0) {
                AnimationPlayer.setItem(resultMenu, 0 + 3 + 4, 0 + 1, new StringBuffer().append(MainCanvas.getString(70)).append(" ").append(streak).toString(), (Image[])null, -1);
            }
            // The menu is as wide as the screen and 75% as tall.
            AnimationPlayer.setSize(resultMenu, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() * (50 + 25) / 100);
        }
    }

    public static void drawNumberAt(Graphics graphics, int number, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append("").append(number).toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawNumber(Graphics graphics, int number) {
        MainCanvas.drawNumberAt(graphics, number, 0 + 2, 0 + 2);
    }

    /**
     * Store names follow "QGD_<game>_<level>_<tier>", so game 0, level 3, tier 2 reads
     * "QGD_0_3_2". Every slot starts at -1 through initProgress.
     */
    public static Object[] loadProgress(int game, int level, int tier) {
        String storeName = new StringBuffer().append("QGD_").append(Integer.toString(game)).append("_").append(Integer.toString(level)).append("_").append(Integer.toString(tier)).toString();
        Object[] progress = new Object[2];
        MainCanvas.initProgress(progress);
        byte[] data = MainCanvas.readRecord(storeName);
        // Without a stored record, the identity fields [4..6] are filled in so that saveProgress
        // later writes to the same store name.
        if (data != null) {
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                MainCanvas.readProgress(progress, dataInputStream);
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            catch (Exception exception) {
                exception.getMessage();
            }
        } else {
            ((int[])progress[1])[4] = game;
            ((int[])progress[1])[5] = level;
            ((int[])progress[1])[6] = tier;
        }
        return progress;
    }

    /**
     * The store name is rebuilt from fields [4..6] of the progress array. Those fields must
     * therefore hold the identity set by loadProgress or readProgress.
     */
    public static void saveProgress(Object[] progress) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            MainCanvas.writeProgress(progress, dataOutputStream);
            MainCanvas.writeRecord(new StringBuffer().append("QGD_").append(Integer.toString(((int[])progress[1])[4])).append("_").append(Integer.toString(((int[])progress[1])[5])).append("_").append(Integer.toString(((int[])progress[1])[6])).toString(), byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Deletes the thirty progress stores for games 0..5 and levels 0..4, using the same
     * level-to-tier rule as difficultyTier. Level 3 of game 1, for example, deletes "QGD_1_3_2".
     */
    public static void clearProgressRecords() {
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 5; ++j) {
                int tier = 0;
                switch (j) {
                    case 0: {
                        tier = 0;
                        break;
                    }
                    case 1: 
                    case 2: {
                        tier = 1;
                        break;
                    }
                    default: {
                        tier = 2;
                    }
                }
                MainCanvas.writeRecord(new StringBuffer().append("QGD_").append(i).append("_").append(j).append("_").append(tier).toString(), null);
            }
        }
    }

    /**
     * checkCondition's case 54 tests whether this store exists.
     */
    public static void clearBackdrop() {
        MainCanvas.writeRecord("BGD", null);
    }

    /**
     * Level 0 gives tier 0, levels 1 and 2 give tier 1, and any other value, negatives included,
     * gives tier 2.
     */
    public static int difficultyTier(int level) {
        switch (level) {
            case 0: {
                return 0;
            }
            case 1: 
            case 2: {
                return 1;
            }
        }
        return 2;
    }

    /**
     * True once elapsed time reaches one less than the duration, so the final millisecond already
     * counts as the end.
     */
    public static boolean isLastFrame(AnimationPlayer animationPlayer) {
        if (animationPlayer.getElapsedTime() >= animationPlayer.getDuration() - 1) {
            return true;
        }
        return false;
    }

    private static void initFlags() {
        lastDrawnTime = 0;
    }

    /**
     * Axis-aligned rectangle overlap test. Rectangles that only touch at an edge do not intersect:
     * (0,0,10,10) against (10,0,5,5) fails because 0 + 10 > 10 is false.
     */
    public static final boolean intersects(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (y + height > otherY && y < otherY + otherHeight && x + width > otherX && x < otherX + otherWidth) {
            return true;
        }
        return false;
    }

    private static void initTime() {
        System.currentTimeMillis();
    }

    /**
     * Builds the scene state: int slots in [9], flags in [16], the game in [0], the profile in [1]
     * and text styles in [12], [13] and [15]. Saved game data is loaded before the settings, and
     * the fixed-point tables are built last.
     */
    public static void initGame(Object[] sceneData, DCPinata game, Object[] largeStyle, Object[] mediumStyle) {
        sceneData[9] = new int[15];
        sceneData[16] = new boolean[13];
        int halfScreenHeight = MainCanvas.getScreenHeight() >> 1;
        ((int[])sceneData[9])[1] = halfScreenHeight;
        ((int[])sceneData[9])[6] = -1;
        ((boolean[])sceneData[16])[8] = false;
        sceneData[0] = game;
        stageUnlocked = 1;
        sceneData[15] = mediumStyle;
        sceneData[13] = largeStyle;
        ((boolean[])sceneData[16])[7] = MainCanvas.getStringByIndex(5) != null;
        ((boolean[])sceneData[16])[6] = MainCanvas.getStringByIndex(23) != null;
        // Flag 8 records profile type 4, which saveGameData also checks before writing. Flag 10
        // holds the profile's answer to handleKey(2).
        sceneData[1] = MainCanvas.getProfile();
        ((boolean[])sceneData[16])[8] = ((TrialScreen)sceneData[1]).getType() == 4;
        ((boolean[])sceneData[16])[10] = ((TrialScreen)sceneData[1]).handleKey(2);
        try {
            Object[] style = new Object[3];
            AnimationPlayer.setFont(style, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            sceneData[12] = style;
        }
        catch (IOException iOException) {
            // empty catch block
        }
        AnimationPlayer.setDefaultStyles((Object[])sceneData[13], (Object[])sceneData[15], (Object[])sceneData[15]);
        // May write a default gamedata record when none can be read. It runs before the scroll
        // fields are copied, which do not depend on it.
        MainCanvas.loadGameData(sceneData);
        ((int[])sceneData[9])[0] = ((int[])sceneData[9])[1];
        ((int[])sceneData[9])[3] = ((int[])sceneData[9])[14];
        // Runs after loadGameData and can switch the game's language from the stored settings
        // record.
        MainCanvas.loadSettings(sceneData);
        // Depends on sqrtHalf and twoPi from the static initializer.
        MainCanvas.initFixedTables();
        Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try {
            Object[] style = new Object[3];
            AnimationPlayer.setFont(style, smallFont, 0, -1);
            defaultStyle = style;
            return;
        }
        catch (Exception exception) {
            defaultStyle = null;
            return;
        }
    }

    public static void hideMessage(Object[] sceneData) {
        if (sceneData[11] != null) {
            AnimationPlayer.removeAllItems((Object[])sceneData[11]);
            sceneData[11] = null;
        }
    }

    /**
     * The box is three quarters of the screen wide and three quarters tall minus one soft-key
     * line, centred. On 240x320 with a 20-pixel line height it is 180x220 at (30, 50). update
     * hides it when slot 8 runs out.
     */
    public static void showMessage(Object[] sceneData) {
        int width = MainCanvas.getScreenWidth() - (MainCanvas.getScreenWidth() >> 2);
        int height = MainCanvas.getScreenHeight() - (MainCanvas.getScreenHeight() >> 2) - MainCanvas.getLineHeight();
        int x = MainCanvas.getScreenWidth() - width >> 1;
        int y = MainCanvas.getScreenHeight() - height >> 1;
        // the message disappears after this many milliseconds
        ((int[])sceneData[9])[8] = 2000;
        Object[] layout = new Object[32];
        AnimationPlayer.allocState(layout);
        sceneData[11] = layout;
        AnimationPlayer.setupFrame((Object[])sceneData[11], 1, 1, 3);
        AnimationPlayer.setItem((Object[])sceneData[11], 0, 1, MainCanvas.getString(20), (Image[])null, -1);
        AnimationPlayer.setSoftKey((Object[])sceneData[11], 1, 0);
        AnimationPlayer.setStyle((Object[])sceneData[11], 4);
        AnimationPlayer.setBounds((Object[])sceneData[11], x, y, width, height);
    }

    /**
     * update answers flag 1 on page 34 by returning 8. Flag 2 stops leaveState from releasing the
     * current minigame.
     */
    public static final void requestRefresh(Object[] sceneData) {
        ((boolean[])sceneData[16])[1] = true;
        ((boolean[])sceneData[16])[2] = true;
    }

    /**
     * Advances one frame of the state machine for state page. It returns -1 to stay in the state,
     * -2 or -3 when a screen has finished, and 8 or 2 for the special transitions handled below. The
     * ticks argument is added to the scroll clock in slot 14 before anything else.
     */
    public static final int update(Object[] sceneData, int page, int ticks) {
        ((int[])sceneData[9])[14] = ((int[])sceneData[9])[14] + ticks;
        // Flag 9 is set only by entering page 34, so outside the game the load report is skipped
        // every frame.
        if (!((boolean[])sceneData[16])[9]) {
            GameMidlet.skipNextLoadReport();
        }
        // One frame set up by skipNextFrame returns 0 before the clock is read. The next frame's
        // delta therefore includes the skipped time, still capped below.
        if (((boolean[])sceneData[16])[11]) {
            ((boolean[])sceneData[16])[11] = false;
            return 0;
        }
        frameNow = System.currentTimeMillis();
        int frameDelta = (int)(frameNow - frameLast);
        // Clamped to 1..200 ms, so a 350 ms stall advances animations by only 200 ms and the delta
        // is never zero.
        if (frameDelta >= 200) {
            frameDelta = 200;
        }
        if (frameDelta < 1) {
            frameDelta = 1;
        }
        frameLast = frameNow;
        if (((boolean[])sceneData[16])[1]) {
            ((boolean[])sceneData[16])[1] = false;
            if (page == 34) {
                return 8;
            }
        }
        switch (page) {
            case 0: {
                ((AnimationPlayer)sceneData[4]).advance(frameDelta);
                MainCanvas.scrollDown(sceneData);
                GameMidlet.skipNextLoadReport();
                break;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 25: {
                ((AnimationPlayer)sceneData[4]).advance(frameDelta);
                MainCanvas.scrollUp(sceneData);
                GameMidlet.skipNextLoadReport();
                break;
            }
            // The intro ends when a skip was requested or the animation has finished. The skip
            // flag is cleared so that it cannot end the next screen at once.
            case 26: {
                if (!((boolean[])sceneData[16])[0] && !((AnimationPlayer)sceneData[5]).isFinished()) {
                    ((AnimationPlayer)sceneData[5]).advance(frameDelta);
                    break;
                }
                ((boolean[])sceneData[16])[0] = false;
                return -2;
            }
            // The skip flag is not cleared here, so a skip set on page 26 and not yet consumed
            // also ends this screen.
            case 27: {
                if (((boolean[])sceneData[16])[0]) {
                    return -2;
                }
                if (((AnimationPlayer)sceneData[6]).isFinished()) {
                    return -2;
                }
                ((AnimationPlayer)sceneData[6]).advance(frameDelta);
                GameMidlet.skipNextLoadReport();
                break;
            }
            // These states fall through into the 29/30 case. The background is therefore updated
            // and scrolled twice per frame, which doubles the scroll speed, before LinkMenu is
            // polled.
            case 28: 
            case 35: 
            case 38: {
                ((AnimationPlayer)sceneData[4]).advance(frameDelta);
                MainCanvas.scrollUp(sceneData);
            }
            case 29: 
            case 30: {
                ((AnimationPlayer)sceneData[4]).advance(frameDelta);
                MainCanvas.scrollUp(sceneData);
                int result;
                // A nonzero result ends the menu. Flag 3 records whether that result was exactly
                // 1.
                if ((result = LinkMenu.update(frameDelta)) != 0) {
                    ((boolean[])sceneData[16])[3] = result == 1;
                    return -3;
                }
                break;
            }
            case 31: 
            case 32: 
            case 33: 
            case 36: 
            case 37: {
                int result;
                // Result 4 sets flag 8. Page 33 then returns -3, while the other trial pages
                // return -2.
                if ((result = ((TrialScreen)sceneData[1]).update(frameDelta)) != 0) {
                    ((boolean[])sceneData[16])[8] = result == 4;
                    if (page == 33) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 34: {
                if (BaseScreen.levelEnded) {
                    BaseScreen.levelEnded = false;
                }
                // The minigame advances every frame. Its result is returned directly except for 1,
                // which becomes 8 and also keeps the minigame alive through flag 2.
                int result = ((Drawable)sceneData[3]).update(frameDelta);
                int screenState = ((BaseScreen)sceneData[3]).state;
                if (screenState != 1 && sceneData[3] == sceneData[2]) {
                    if (sceneData[2] != null && !((BonusLayer)sceneData[2]).isPlayable()) {
                        GameMidlet.skipNextLoadReport();
                    }
                } else {
                    int currentState = ((BaseScreen)sceneData[3]).state;
                    if (currentState == 99 || currentState == 100 || currentState == 101) {
                        GameMidlet.skipNextLoadReport();
                    }
                }
                if (result == 1) {
                    ((boolean[])sceneData[16])[2] = true;
                    return 8;
                }
                return result;
            }
            case 43: {
                return 2;
            }
            default: {
                break;
            }
        }
        // Only pages that break out of the switch reach the message timer. On page 34 a shown
        // message does not count down.
        if (((int[])sceneData[9])[8] > 0) {
            ((int[])sceneData[9])[8] = ((int[])sceneData[9])[8] - frameDelta;
            if (((int[])sceneData[9])[8] <= 0) {
                MainCanvas.hideMessage(sceneData);
            }
        }
        return -1;
    }

    /**
     * Moves at most once per 10 clock ticks. The step falls from 25 at the top limit (slot 2) to 1
     * at the bottom limit (slot 1). With top 40, bottom 160 and position 100, the step is 25 - 24
     * * 60 / 120 = 13. Slot 1 must exceed slot 2.
     */
    public static void scrollDown(Object[] sceneData) {
        if (((int[])sceneData[9])[14] - ((int[])sceneData[9])[3] > 10) {
            ((int[])sceneData[9])[0] = ((int[])sceneData[9])[0] + MainCanvas.lerp(25, 1, ((int[])sceneData[9])[0], ((int[])sceneData[9])[2], ((int[])sceneData[9])[1], false);
            if (((int[])sceneData[9])[0] > ((int[])sceneData[9])[1]) {
                ((int[])sceneData[9])[0] = ((int[])sceneData[9])[1];
            }
            ((int[])sceneData[9])[3] = ((int[])sceneData[9])[14];
        }
    }

    /**
     * The step is 25 minus the scrollDown step: 0 at the top and 24 near the bottom. With top 40
     * and bottom 160 it rounds to 0 once the position reaches 44, so the scroll stops a few pixels
     * above the limit.
     */
    public static void scrollUp(Object[] sceneData) {
        if (((int[])sceneData[9])[14] - ((int[])sceneData[9])[3] > 10) {
            ((int[])sceneData[9])[0] = ((int[])sceneData[9])[0] - (25 - MainCanvas.lerp(25, 1, ((int[])sceneData[9])[0], ((int[])sceneData[9])[2], ((int[])sceneData[9])[1], false));
            if (((int[])sceneData[9])[0] < ((int[])sceneData[9])[2]) {
                ((int[])sceneData[9])[0] = ((int[])sceneData[9])[2];
            }
            ((int[])sceneData[9])[3] = ((int[])sceneData[9])[14];
        }
    }

    /**
     * Fills the screen white and draws the slot 6 sprite centred on the screen.
     */
    public static void drawLegalScreen(Object[] sceneData, Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
        ((AnimationPlayer)sceneData[6]).paint(graphics, MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() >> 1);
    }

    /**
     * Draws the non-menu pages. A page without a case, or page 34 without a minigame, draws
     * nothing here.
     */
    public static final void paintState(Object[] sceneData, int page, Graphics graphics) {
        switch (page) {
            case 26: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
                ((AnimationPlayer)sceneData[5]).paint(graphics, MainCanvas.getScreenWidth() >> 1, MainCanvas.getScreenHeight() >> 1);
                return;
            }
            case 27: {
                MainCanvas.drawLegalScreen(sceneData, graphics);
                return;
            }
            case 28: 
            case 29: 
            case 30: 
            case 35: 
            case 38: {
                MainCanvas.drawBackground(sceneData, graphics);
                LinkMenu.paint(graphics);
                return;
            }
            case 31: 
            case 32: 
            case 33: 
            case 36: 
            case 37: {
                MainCanvas.drawBackground(sceneData, graphics);
                ((TrialScreen)sceneData[1]).paint(graphics);
                return;
            }
            case 34: {
                if (sceneData[3] != null) {
                    ((Drawable)sceneData[3]).draw(graphics);
                    return;
                }
                break;
            }
            // Pages 39 to 42 show a plain black screen.
            case 39: 
            case 40: 
            case 41: 
            case 42: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
                return;
            }
            case 43: {
                MainCanvas.drawLoading(sceneData, graphics, 100);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Records the transition from state fromPage to toPage: slot 5 gets the previous state, slot 4
     * the new one, and slot 10 the new menu. Leaving state 4 saves the settings.
     */
    public static final void enterState(Object[] sceneData, int fromPage, int toPage, Object[] menu) {
        switch (toPage) {
            case 0: {
                ((boolean[])sceneData[16])[9] = false;
                // Returning to page 0 from page 30 removes item 7 from the given menu.
                if (fromPage == 30) {
                    AnimationPlayer.removeItem(menu, 7);
                }
                break;
            }
            case 4: 
            case 10: {
                ((boolean[])sceneData[16])[9] = false;
                break;
            }
            case 15: {
                if (fromPage == 34) {
                    // Going from the game to page 15 frees every asset in the shared store.
                    AnimationPlayer.disposeAll(AnimationPlayer.getSharedStore());
                }
                break;
            }
            case 34: {
                ((boolean[])sceneData[16])[9] = true;
                break;
            }
            case 42: {
                // Entering page 42 only raises the midlet's destroy request.
                GameMidlet.getInstance().destroyRequested = true;
                break;
            }
            default: {
                break;
            }
        }
        // Settings are saved whenever page 4 is left, whatever the destination.
        if (fromPage == 4) {
            MainCanvas.saveSettings(sceneData);
        }
        ((int[])sceneData[9])[5] = fromPage;
        sceneData[10] = menu;
        ((int[])sceneData[9])[4] = toPage;
    }

    /**
     * Called right after enterState for the page just entered. enterState already does all the
     * per-page work, so nothing is left to do here.
     */
    public static final void runPageEvent(Object[] sceneData, int page, int event) {
    }

    /**
     * Step 0 creates the background sprite, sets the scroll top limit from its first region,
     * builds the highlight style and queues the ids to preload. Each later step lets
     * preloadProgress load more of that queue.
     */
    public static void loadAssets(Object[] sceneData, int step) {
        if (step == 0) {
            sceneData[4] = new AnimationPlayer(AnimationPlayer.loadFrame(327710, true));
            ((int[])sceneData[9])[2] = (MainCanvas.getScreenHeight() >> 1) - ((AnimationPlayer)sceneData[4]).getRegion(0)[1];
            // The medium style is copied in first, so slot 14 still holds a usable style if
            // building the bold one throws.
            sceneData[14] = sceneData[15];
            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            try {
                Object[] style = new Object[3];
                AnimationPlayer.setFont(style, boldFont, 0, 16711680);
                sceneData[14] = style;
            }
            catch (IOException iOException) {
                // empty catch block
            }
            AnimationPlayer.addPreloadIds(AnimationPlayer.getSharedStore(), new int[]{-1, -1, -1, -1, -1, -1, 393228, 393226, 393227, 393225, 393230, 393222, 393223, 393229, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
            AnimationPlayer.sortPreloadIds(AnimationPlayer.getSharedStore());
            return;
        }
        AnimationPlayer.preloadProgress(AnimationPlayer.getSharedStore(), step);
    }

    public static void unloadAssets(Object[] sceneData) {
        sceneData[14] = null;
        AnimationPlayer.disposeAll(AnimationPlayer.getSharedStore());
    }

    /**
     * Key codes go through mapKeyCode first. On the trial and menu pages the raw code is passed on
     * instead.
     */
    public static final void handleKey(Object[] sceneData, int page, int keyCode, int eventType) {
        int key = MainCanvas.mapKeyCode(keyCode);
        // A skip is a press that maps to 5, or a soft-key command whose priority is 0.
        boolean skipPressed = eventType == 0 && key == Canvas.KEY_NUM5 || eventType == 3 && MainCanvas.getCommandPriority(keyCode) == 0;
        switch (page) {
            case 0: {
                // The cheat check runs only when setting 16 is present. Each press is written into
                // a ring buffer at counter % 7. The compare then starts at the slot after the
                // newest press, which holds the oldest, so seven presses matching cheatKeys in
                // order unlock it.
                if (eventType == 0 && MainCanvas.getStringByIndex(16) != null) {
                    if (sceneData[8] == null) {
                        sceneData[8] = new int[cheatKeys.length];
                    }
                    // compare the latest key presses with the unlock sequence
                    ((int[])sceneData[8])[((int[])sceneData[9])[7] % cheatKeys.length] = key;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatKeys.length && !mismatch; ++i) {
                        if (((int[])sceneData[8])[(((int[])sceneData[9])[7] + i + 1) % cheatKeys.length] != cheatKeys[i]) {
                            mismatch = true;
                        }
                    }
                    // A match sets flag 5, which stops saveGameData from writing. It also opens
                    // all ten stages and shows the message box.
                    if (!mismatch) {
                        ((boolean[])sceneData[16])[5] = true;
                        stageUnlocked = 10;
                        MainCanvas.showMessage(sceneData);
                    }
                    ((int[])sceneData[9])[7] = ((int[])sceneData[9])[7] + 1;
                }
                break;
            }
            case 8: {
                // Moving the language selection up or down relabels command 0 with the highlighted
                // language's string 3.
                if (eventType == 0 && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)) {
                    int selectedLanguage = ((int[])((Object[])sceneData[10])[17])[50];
                    MainCanvas.setCommandLabel(0, MainCanvas.getLanguageTexts()[selectedLanguage][1]);
                    return;
                }
                break;
            }
            case 26: 
            case 27: {
                if (skipPressed) {
                    ((boolean[])sceneData[16])[0] = true;
                    return;
                }
                break;
            }
            case 28: 
            case 29: 
            case 30: 
            case 35: 
            case 38: {
                LinkMenu.handleKey(keyCode, eventType);
                return;
            }
            case 31: 
            case 32: 
            case 33: 
            case 36: 
            case 37: {
                ((TrialScreen)sceneData[1]).pointerEvent(keyCode, eventType);
                return;
            }
            case 34: 
            case 39: 
            case 40: 
            case 41: {
                if (sceneData[3] != null) {
                    ((Drawable)sceneData[3]).handleAction(keyCode, eventType);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Answers condition codes 44 to 56 for the page flow. Unknown codes are false.
     */
    public static final boolean checkCondition(Object[] sceneData, int page) {
        switch (page) {
            case 44: {
                // True while no language has been chosen.
                if (((int[])sceneData[9])[6] == -1) {
                    return true;
                }
                return false;
            }
            case 45: {
                return ((boolean[])sceneData[16])[10];
            }
            case 46: {
                return false;
            }
            case 47: {
                return false;
            }
            case 48: {
                return ((TrialScreen)sceneData[1]).handleKey(3);
            }
            case 49: {
                return ((TrialScreen)sceneData[1]).handleKey(5);
            }
            case 50: {
                return false;
            }
            case 51: {
                return false;
            }
            case 52: {
                return true;
            }
            case 53: {
                return MainCanvas.isMenuLocked(sceneData);
            }
            case 54: {
                // True when the "BGD" store can be read.
                if (MainCanvas.readRecord("BGD") != null) {
                    return true;
                }
                return false;
            }
            case 55: {
                // True when the selected item index is below stageUnlocked. For example,
                // stageUnlocked 3 makes items 0 to 2 pass.
                if (((int[])((Object[])sceneData[10])[17])[50] < stageUnlocked) {
                    return true;
                }
                return false;
            }
            case 56: {
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Menus with style 4 or 5 get a white screen behind them, and the rest draw over the scrolling
     * background. On page 0 an active message box is drawn on top.
     */
    public static final void paintMenu(Object[] sceneData, int page, Graphics graphics, Object[] menu) {
        if (MainCanvas.isFullScreenMenu(menu)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
        } else {
            MainCanvas.drawBackground(sceneData, graphics);
        }
        AnimationPlayer.paint(menu, graphics);
        if (page == 0 && sceneData[11] != null) {
            AnimationPlayer.paint((Object[])sceneData[11], graphics);
        }
    }

    /**
     * Fills the backdrop colour and then draws the background sprite at half width, with its y
     * taken from scroll position slot 0.
     */
    public static void drawBackground(Object[] sceneData, Graphics graphics) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getScreenHeight();
        graphics.setColor(478840);
        graphics.fillRect(0, 0, width, height);
        if (sceneData[4] != null) {
            ((AnimationPlayer)sceneData[4]).paint(graphics, width >> 1, ((int[])sceneData[9])[0] - 0);
        }
    }

    /**
     * Applies a menu action to the scene. Most branches read the selected item from index 50 of
     * the current menu's slot 17.
     */
    public static final void handleAction(Object[] sceneData, int event) {
        switch (event) {
            case -258: {
                return;
            }
            case -257: {
                ((int[])sceneData[9])[9] = ((int[])((Object[])sceneData[10])[17])[50];
                return;
            }
            // Starts the game chosen earlier in slot 9 at the selected level. The tier is derived
            // from the level, and the result menu is dropped so that it is rebuilt.
            case -256: {
                ((int[])sceneData[9])[11] = ((int[])((Object[])sceneData[10])[17])[50];
                resultMenu = null;
                ((int[])sceneData[9])[10] = MainCanvas.difficultyTier(((int[])sceneData[9])[11]);
                Drawable minigame = MainCanvas.createMinigame(sceneData, ((int[])sceneData[9])[9]);
                sceneData[3] = minigame;
                MainCanvas.startMinigame(sceneData, minigame);
                break;
            }
            case 3: {
                ((boolean[])sceneData[16])[4] = true;
                return;
            }
            // Stores the choice in field 0 as the game and rebuilds the level choice in field 1
            // with that game's five names.
            case 5: {
                ((int[])sceneData[9])[9] = AnimationPlayer.getValue((Object[])sceneData[10], 0);
                AnimationPlayer.setChoiceItem((Object[])sceneData[10], 1, "", (Image[])null, MainCanvas.getLevelNames(sceneData), null, 6);
                return;
            }
            // Same start sequence as -256, except that the level comes from choice field 1 of the
            // menu.
            case 7: {
                resultMenu = null;
                ((int[])sceneData[9])[11] = AnimationPlayer.getValue((Object[])sceneData[10], 1);
                ((int[])sceneData[9])[10] = MainCanvas.difficultyTier(((int[])sceneData[9])[11]);
                Drawable minigame = MainCanvas.createMinigame(sceneData, ((int[])sceneData[9])[9]);
                sceneData[3] = minigame;
                MainCanvas.startMinigame(sceneData, minigame);
                return;
            }
            // Frees the shared assets and then constructs a GameScreen without keeping a reference
            // to it.
            case 10: {
                resultMenu = null;
                AnimationPlayer.disposeAll(AnimationPlayer.getSharedStore());
                new GameScreen((Object[])sceneData[15]);
                return;
            }
            case 11: {
                resultMenu = null;
                return;
            }
            case 12: {
                resultMenu = null;
                return;
            }
            case 13: {
                resultMenu = null;
                return;
            }
            case 14: {
                resultMenu = null;
                return;
            }
            case 15: {
                resultMenu = null;
                return;
            }
            case 16: {
                return;
            }
            case 17: {
                MainCanvas.syncProgress(((Drawable)sceneData[3]).getProgress());
                return;
            }
            // A stored -1 means no result yet. Lower positive values count as better: stored 50
            // and new 42 saves, while a new value of 0 never saves.
            case 18: {
                Object[] progress = ((Drawable)sceneData[3]).getProgress();
                Object[] storedProgress = MainCanvas.loadProgress(((int[])progress[1])[4], ((int[])progress[1])[5], ((int[])progress[1])[6]);
                // keep only a better result than the stored one
                if (((int[])progress[1])[2] > 0 && ((int[])storedProgress[1])[2] == -1 || ((int[])progress[1])[2] > 0 && ((int[])storedProgress[1])[2] > ((int[])progress[1])[2]) {
                    MainCanvas.saveProgress(progress);
                    (new int[1])[0] = ((int[])progress[1])[2];
                }
                resultMenu = null;
                return;
            }
            // Advances only when the stage just played (slot 12) is the newest unlocked one. With
            // stageUnlocked 3 and slot 12 at 2, stageUnlocked becomes 4 and slot 12 becomes 3.
            // Passing 10 sets tutorialDone and holds the count at 10.
            case 19: {
                if (((int[])sceneData[9])[12] == stageUnlocked - 1) {
                    stageUnlocked = ((int[])sceneData[9])[12] + 2;
                    ((int[])sceneData[9])[12] = ((int[])sceneData[9])[12] + 1;
                    if (((int[])sceneData[9])[12] > 9) {
                        ((int[])sceneData[9])[12] = 9;
                    }
                    if (stageUnlocked > 10) {
                        tutorialDone = true;
                        stageUnlocked = 10;
                    }
                    MainCanvas.saveGameData(sceneData);
                }
                MainCanvas.clearBackdrop();
                return;
            }
            case 20: {
                return;
            }
            case 21: {
                ((boolean[])sceneData[16])[2] = false;
                ((Drawable)sceneData[3]).resetAndRefresh();
                return;
            }
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 42: 
            case 43: 
            case 44: 
            case 45: 
            case 47: 
            case 48: {
                return;
            }
            case 26: {
                return;
            }
            case 27: {
                ((int[])sceneData[9])[11] = ((int[])((Object[])sceneData[10])[17])[50];
                return;
            }
            case 28: {
                ((int[])sceneData[9])[9] = ((int[])((Object[])sceneData[10])[17])[50];
                return;
            }
            case 29: {
                return;
            }
            case 30: {
                System.out.println(MainCanvas.getDebugText());
                return;
            }
            case 31: {
                ((int[])sceneData[9])[12] = ((int[])((Object[])sceneData[10])[17])[50];
                if (dialogArgs != null) {
                    dialogArgs = null;
                    return;
                }
                break;
            }
            case 32: {
                AnimationPlayer.setValue((Object[])sceneData[10], 0, MainCanvas.getDefaultSelection());
                return;
            }
            case 33: {
                AnimationPlayer.setValue((Object[])sceneData[10], 1, MainCanvas.getDefaultSelection());
                return;
            }
            case 34: {
                AnimationPlayer.setValue((Object[])sceneData[10], 2, MainCanvas.getDefaultSelection());
                return;
            }
            case 35: {
                AnimationPlayer.setValue((Object[])sceneData[10], 3, MainCanvas.getDefaultSelection());
                return;
            }
            case 36: {
                return;
            }
            case 39: {
                return;
            }
            case 40: {
                return;
            }
            case 41: {
                MainCanvas.clearBackdrop();
                return;
            }
            // Applies and saves the choice only when it differs from the current language. Case 49
            // below applies and saves unconditionally.
            case 46: {
                ((int[])sceneData[9])[6] = ((int[])((Object[])sceneData[10])[17])[50];
                if (((int[])sceneData[9])[6] != MainCanvas.getCurrentLanguage()) {
                    ((DCPinata)sceneData[0]).setLanguage(((int[])sceneData[9])[6]);
                    MainCanvas.saveSettings(sceneData);
                    return;
                }
                break;
            }
            case 49: {
                ((int[])sceneData[9])[6] = ((int[])((Object[])sceneData[10])[17])[50];
                ((DCPinata)sceneData[0]).setLanguage(((int[])sceneData[9])[6]);
                MainCanvas.saveSettings(sceneData);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Each game 0..5 uses five consecutive string ids, starting at 111 + 5 * game, so game 2 uses
     * 121 to 125. Other game indexes return null.
     */
    public static String[] getLevelNames(Object[] sceneData) {
        switch (((int[])sceneData[9])[9]) {
            case 0: {
                return new String[]{MainCanvas.getString(111), MainCanvas.getString(112), MainCanvas.getString(113), MainCanvas.getString(114), MainCanvas.getString(115)};
            }
            case 1: {
                return new String[]{MainCanvas.getString(116), MainCanvas.getString(117), MainCanvas.getString(118), MainCanvas.getString(119), MainCanvas.getString(120)};
            }
            case 2: {
                return new String[]{MainCanvas.getString(121), MainCanvas.getString(122), MainCanvas.getString(123), MainCanvas.getString(124), MainCanvas.getString(125)};
            }
            case 3: {
                return new String[]{MainCanvas.getString(126), MainCanvas.getString(127), MainCanvas.getString(128), MainCanvas.getString(129), MainCanvas.getString(130)};
            }
            case 4: {
                return new String[]{MainCanvas.getString(131), MainCanvas.getString(132), MainCanvas.getString(133), MainCanvas.getString(134), MainCanvas.getString(135)};
            }
            case 5: {
                return new String[]{MainCanvas.getString(136), MainCanvas.getString(137), MainCanvas.getString(138), MainCanvas.getString(139), MainCanvas.getString(140)};
            }
            default: {
                return null;
            }
        }
    }

    public static int getDefaultSelection() {
        return 0;
    }

    public static boolean isMenuLocked(Object[] sceneData) {
        if (sceneData[10] == null) {
            return false;
        }
        return false;
    }

    /**
     * Only type 0 produces a GameScreen. Other types return null, and startMinigame then only
     * clears slot 2.
     */
    public static Drawable createMinigame(Object[] sceneData, int gameType) {
        GameScreen pinataMinigame = null;
        switch (gameType) {
            case 0: {
                pinataMinigame = new GameScreen((Object[])sceneData[15]);
                break;
            }
            default: {
                break;
            }
        }
        return pinataMinigame;
    }

    /**
     * Clears slot 2 and then configures the minigame: view size, mode 1, stored progress with
     * field [1] reset to 0, and finally initScreen with the level from slot 11.
     */
    public static void startMinigame(Object[] sceneData, Drawable minigame) {
        sceneData[2] = null;
        if (minigame != null) {
            new StringBuffer().append("Creating new minigame class").append(minigame.getClass().getName()).toString();
            sceneData[3] = minigame;
            ((Drawable)sceneData[3]).setViewSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
            ((Drawable)sceneData[3]).setMode(1);
            // Progress is keyed by game (slot 9), level (slot 11) and tier (slot 10), matching the
            // store name used by loadProgress.
            Object[] progress = MainCanvas.loadProgress(((int[])sceneData[9])[9], ((int[])sceneData[9])[11], ((int[])sceneData[9])[10]);
            ((int[])progress[1])[1] = 0;
            ((Drawable)sceneData[3]).setProgress(progress);
            ((Drawable)sceneData[3]).initScreen(((int[])sceneData[9])[11], 18);
        }
    }

    /**
     * Lets pages swap string ids before lookup: page 3 item 0 when flag 8 is set, page 0 items 0
     * and 2, and page 2 item 1. An empty string comes back as null.
     */
    public static final String getMenuText(Object[] sceneData, int page, int stringId, int itemIndex) {
        if (page == 3) {
            if (itemIndex == 0 && ((boolean[])sceneData[16])[8]) {
                stringId = 19;
            }
        } else if (page == 0) {
            if (itemIndex == 0) {
                return ((TrialScreen)sceneData[1]).getTitle();
            }
            if (itemIndex != 12 && itemIndex != 4 && itemIndex != 5 && itemIndex == 2) {
                stringId = 24;
            }
        } else if (page != 15) {
            if (page == 2) {
                if (itemIndex == 1) {
                    stringId = 33;
                }
            } else if ((stringId != -2 || (page != 4 || itemIndex != 3) && (page != 10 || itemIndex != 3)) && stringId == 56 && ((boolean[])sceneData[16])[6]) {
                // With flag 6 set, string 56 gets the level code from buildLevelCode in place of
                // its token.
                return MainCanvas.formatMessage(MainCanvas.getString(stringId), new String[]{MainCanvas.buildLevelCode()});
            }
        }
        String text;
        if ((text = MainCanvas.getString(stringId)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Phase 0 does nothing, phase 1 sets fonts, and phase 2 fills page contents after the menu is
     * built.
     */
    public static final void setupMenu(Object[] sceneData, int page, Object[] layout, int phase) {
        if (phase == 0) {
            return;
        }
        if (phase == 1) {
            switch (page) {
                case 8: {
                    AnimationPlayer.setFonts(layout, null, (Object[])sceneData[12], (Object[])sceneData[12]);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (phase == 2) {
            switch (page) {
                case 0: {
                    // The title sprite is fetched again when its frames have been unloaded, and it
                    // is rewound to frame 0 each time the page is set up.
                    if (sceneData[7] != null) {
                        if (((AnimationPlayer)sceneData[7]).getFrameSetCount() == 0) {
                            sceneData[7] = MainCanvas.getLanguageSprite();
                            AnimationPlayer.setTitle(layout, null, (AnimationPlayer)sceneData[7], 1);
                        }
                        ((AnimationPlayer)sceneData[7]).setFrame(0);
                        return;
                    }
                    break;
                }
                case 1: {
                    AnimationPlayer.setItem(layout, 2, 1, MainCanvas.formatMessage(MainCanvas.getString(-2), new String[]{Integer.toString(20)}), (AnimationPlayer)null, -1);
                    AnimationPlayer.setBounds(layout, 0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
                    break;
                }
                case 4: {
                    return;
                }
                case 10: {
                    return;
                }
                // Rebuilds the level choice for the current game and restores both selections from
                // slots 9 and 11.
                case 15: {
                    AnimationPlayer.setChoiceItem(layout, 1, "", (Image[])null, MainCanvas.getLevelNames(sceneData), null, 6);
                    AnimationPlayer.setValue(layout, 0, ((int[])sceneData[9])[9]);
                    AnimationPlayer.setValue(layout, 1, ((int[])sceneData[9])[11]);
                    return;
                }
                case 16: {
                    return;
                }
                case 20: {
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Page 9 is skipped when only one language was found.
     */
    public static final boolean isStateEnabled(int page) {
        if (page == 9 && MainCanvas.getLanguageTexts().length == 1) {
            return false;
        }
        return true;
    }

    /**
     * Group 1 shares its loading with every group. Any other pair does not share.
     */
    public static final boolean sharesLoading(int group, int otherGroup) {
        if (otherGroup != 1 && group != 1) {
            return false;
        }
        return true;
    }

    /**
     * Number of load steps each group needs. Groups without a case need none.
     */
    public static final int getGroupLoadSteps(int group) {
        switch (group) {
            case 0: {
                return 100;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 20;
            }
            default: {
                return 0;
            }
        }
    }

    public static final void loadGroupStep(Object[] sceneData, int group, int step) {
        GameMidlet.skipNextIdleCheck();
        switch (group) {
            case 0: {
                MainCanvas.loadAssets(sceneData, step);
                break;
            }
            case 3: {
                // Trial screens are built only when flag 10 was set at initGame. Steps 1 and 2 do
                // nothing.
                if (step == 0 && ((boolean[])sceneData[16])[10]) {
                    ((TrialScreen)sceneData[1]).buildScreens();
                }
                if (step == 1) {
                    return;
                }
                if (step == 2) {
                    return;
                }
                break;
            }
            // Step 0 loads the sprite that page 26 plays and step 1 the language-specific screen
            // in slot 6. Both are released by unloadGroup for group 4.
            case 4: {
                if (step == 0) {
                    sceneData[5] = new AnimationPlayer(AnimationPlayer.loadFrameKeep(327680), false);
                    return;
                }
                if (step == 1) {
                    MainCanvas.loadLegalScreen(sceneData, false);
                    return;
                }
                if (step == 2) {
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static final void unloadGroup(Object[] sceneData, int group) {
        switch (group) {
            case 0: {
                MainCanvas.unloadAssets(sceneData);
                return;
            }
            case 2: {
                AnimationPlayer.disposeAll(AnimationPlayer.getSharedStore());
                // Group 2 also releases the current minigame when there is one.
                if (sceneData[3] != null) {
                    ((Drawable)sceneData[3]).release();
                }
                break;
            }
            case 4: {
                ((AnimationPlayer)sceneData[5]).release();
                sceneData[5] = null;
                if (sceneData[6] != null) {
                    ((AnimationPlayer)sceneData[6]).release();
                    sceneData[6] = null;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Pages 28, 29, 30, 33, 41 and 43 take 100 steps. The game page asks the minigame. All others
     * load instantly.
     */
    public static final int getPageLoadSteps(Object[] sceneData, int page) {
        switch (page) {
            case 28: 
            case 29: 
            case 30: 
            case 33: 
            case 41: 
            case 43: {
                return 100;
            }
            case 34: {
                return ((Drawable)sceneData[3]).getLoadSteps();
            }
            default: {
                return 0;
            }
        }
    }

    public static final int getLoadPhasePercent() {
        return 75;
    }

    /**
     * Only the end of loading acts, by resetting the midlet's frame timing.
     */
    public static final void setLoading(boolean loading) {
        if (loading) {
            return;
        }
        GameMidlet.getInstance().resetFrameTiming();
    }

    public static final void loadPageStep(Object[] sceneData, int page, int step) {
        GameMidlet.skipNextIdleCheck();
        switch (page) {
            case 28: {
                return;
            }
            case 29: {
                return;
            }
            // Step 1 initialises LinkMenu and step 2 saves the settings. The other steps do
            // nothing.
            case 30: {
                if (step == 1) {
                    LinkMenu.init();
                    return;
                }
                if (step == 2) {
                    MainCanvas.saveSettings(sceneData);
                    return;
                }
                break;
            }
            case 33: {
                if (step == 1) {
                    ((TrialScreen)sceneData[1]).handleKey(4);
                    ((TrialScreen)sceneData[1]).buildScreens();
                    return;
                }
                break;
            }
            // A failing minigame load step is printed and skipped, so the loading sequence
            // continues.
            case 34: {
                try {
                    ((Drawable)sceneData[3]).loadStep(step);
                    return;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            }
            case 41: {
                return;
            }
            // Each of the 100 steps is passed to resetData. Only steps 10, 20 and so on up to 70
            // do anything.
            case 43: {
                MainCanvas.resetData(sceneData, step);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Picks the slot 6 screen by language code for "de", "el", "es", "fr", "it" and "pt". Any
     * other code gets the shared default.
     */
    public static void loadLegalScreen(Object[] sceneData, boolean cached) {
        String language;
        if ((language = MainCanvas.getLanguageCode()).equals("de")) {
            sceneData[6] = new AnimationPlayer(AnimationPlayer.loadFrame(393245, cached), false);
            return;
        }
        if (language.equals("el")) {
            sceneData[6] = new AnimationPlayer(AnimationPlayer.loadFrame(458761, cached), false);
            return;
        }
        if (language.equals("es")) {
            sceneData[6] = new AnimationPlayer(AnimationPlayer.loadFrame(458753, cached), false);
            return;
        }
        if (language.equals("fr")) {
            sceneData[6] = new AnimationPlayer(AnimationPlayer.loadFrame(458754, cached), false);
            return;
        }
        if (language.equals("it")) {
            sceneData[6] = new AnimationPlayer(AnimationPlayer.loadFrame(458760, cached), false);
            return;
        }
        if (language.equals("pt")) {
            sceneData[6] = new AnimationPlayer(AnimationPlayer.loadFrame(458759, cached), false);
            return;
        }
        sceneData[6] = new AnimationPlayer(AnimationPlayer.loadFrame(327681, cached), false);
    }

    /**
     * Leaving the game releases the minigame unless flag 2 asked to keep it.
     */
    public static final void leaveState(Object[] sceneData, int fromPage) {
        switch (fromPage) {
            case 34: {
                if (!((boolean[])sceneData[16])[2] && sceneData[3] != null) {
                    ((Drawable)sceneData[3]).release();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Four bytes: [0] is the language choice from slot 6 and [3] is flag 4 as 0 or 1. Bytes 1 and
     * 2 stay 0. Mode 1 saves even when saving is disabled.
     */
    public static void saveSettings(Object[] sceneData) {
        GameMidlet.skipNextIdleCheck();
        byte[] settings = new byte[4];
        settings[0] = (byte)((int[])sceneData[9])[6];
        settings[3] = ((boolean[])sceneData[16])[4] ? (byte)1 : (byte)0;
        MainCanvas.writeRecordWithMode("settings", settings, 1);
    }

    /**
     * The default language comes from setting 7 when present, and is 0 when only one language
     * exists. A stored record then overrides both, with a stored -1 treated as 0.
     */
    public static void loadSettings(Object[] sceneData) {
        GameMidlet.skipNextIdleCheck();
        if (MainCanvas.getStringByIndex(7) != null) {
            ((int[])sceneData[9])[6] = MainCanvas.getCurrentLanguage();
        } else if (MainCanvas.getLanguageTexts().length == 1) {
            ((int[])sceneData[9])[6] = 0;
        }
        byte[] settings;
        // A record shorter than four bytes throws out of bounds here.
        if ((settings = MainCanvas.readRecord("settings")) != null) {
            ((int[])sceneData[9])[6] = settings[0];
            if (((int[])sceneData[9])[6] == -1) {
                ((int[])sceneData[9])[6] = 0;
            }
            ((DCPinata)sceneData[0]).setLanguage(((int[])sceneData[9])[6]);
            ((boolean[])sceneData[16])[4] = settings[3] == 1;
        }
    }

    /**
     * Each step code resets one thing: 10 deletes gamedata, 20 the backdrop, 30 the progress
     * stores and 40 the scores. 50 resets progress counters in memory, and 70 writes the game data
     * again.
     */
    public static void resetData(Object[] sceneData, int step) {
        switch (step) {
            case 10: {
                MainCanvas.writeRecordWithMode("gamedata", null, 1);
                return;
            }
            case 20: {
                MainCanvas.clearBackdrop();
                return;
            }
            case 30: {
                MainCanvas.clearProgressRecords();
                return;
            }
            case 40: {
                MainCanvas.clearScores();
                return;
            }
            case 50: {
                stageUnlocked = 1;
                ((int[])sceneData[9])[9] = 0;
                ((int[])sceneData[9])[10] = 0;
                ((int[])sceneData[9])[11] = 0;
                ((int[])sceneData[9])[12] = 0;
                tutorialDone = false;
                return;
            }
            case 60: {
                return;
            }
            case 70: {
                MainCanvas.saveGameData(sceneData);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Nothing is written for profile type 4 or after the cheat set flag 5. Otherwise the record is
     * six bytes: flag 12, stageUnlocked as an int, and tutorialDone.
     */
    public static void saveGameData(Object[] sceneData) {
        if (MainCanvas.getProfile().getType() == 4) {
            return;
        }
        if (((boolean[])sceneData[16])[5]) {
            return;
        }
        GameMidlet.skipNextIdleCheck();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Field order must match loadGameData.
            dataOutputStream.writeBoolean(((boolean[])sceneData[16])[12]);
            dataOutputStream.writeInt(stageUnlocked);
            dataOutputStream.writeBoolean(tutorialDone);
            dataOutputStream.close();
            MainCanvas.writeRecordWithMode("gamedata", byteArrayOutputStream.toByteArray(), 0);
            return;
        }
        catch (IOException iOException) {
            return;
        }
    }

    /**
     * A readable record restores flag 12, stageUnlocked and tutorialDone and returns. A missing or
     * corrupt record falls through to defaults, which are then saved.
     */
    public static void loadGameData(Object[] sceneData) {
        GameMidlet.skipNextIdleCheck();
        byte[] record;
        if ((record = MainCanvas.readRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                ((boolean[])sceneData[16])[12] = dataInputStream.readBoolean();
                stageUnlocked = dataInputStream.readInt();
                tutorialDone = dataInputStream.readBoolean();
                dataInputStream.close();
                return;
            }
            catch (Exception exception) {
                // On a corrupt record this loop calls resetData with every code up to 70, the
                // last one.
                int step = 0;
                while (step <= 70) {
                    MainCanvas.resetData(sceneData, step);
                    ++step;
                }
            }
        }
        // Reached only when no valid record was read. saveGameData can still skip the write, for
        // example for profile type 4.
        MainCanvas.initGameData(sceneData);
        MainCanvas.saveGameData(sceneData);
    }

    /**
     * Ends by setting flag 12, which saveGameData stores as the first field.
     */
    public static void initGameData(Object[] sceneData) {
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 5; ++j) {
                for (int k = 0; k < 3; ++k) {
                    MainCanvas.initProgress(new Object[2]);
                    if (MainCanvas.isDemo()) {
                        int count = MainCanvas.zeroCount();
                        (new int[1])[0] = count;
                    }
                }
            }
        }
        ((boolean[])sceneData[16])[12] = true;
    }

    public static void clearScores() {
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 5; ++j) {
                for (int k = 0; k < 3; ++k) {
                    (new int[1])[0] = 0;
                }
            }
        }
    }

    /**
     * The next update returns 0 without touching the frame clock.
     */
    public static final void skipNextFrame(Object[] sceneData) {
        ((boolean[])sceneData[16])[11] = true;
    }

    /**
     * Style 4 or 5, stored at index 19 of slot 17, marks a centred box layout. Such menus get a
     * white background in paintMenu and a preferred size in layoutMenu.
     */
    public static boolean isFullScreenMenu(Object[] layout) {
        if (((int[])layout[17])[19] != 4 && ((int[])layout[17])[19] != 5) {
            return false;
        }
        return true;
    }

    /**
     * Returns true unless a page and item pair below hides it.
     */
    public static boolean isItemVisible(Object[] sceneData, int page, int item) {
        switch (page) {
            case 0: {
                if (item == 8) {
                    return false;
                }
                // Items 1 and 7 share flag 7 and differ only on flag 4, so at most one of them is
                // shown.
                if (item == 1) {
                    if (((boolean[])sceneData[16])[7] && !((boolean[])sceneData[16])[4]) {
                        return true;
                    }
                    return false;
                }
                if (item == 7) {
                    if (((boolean[])sceneData[16])[7] && ((boolean[])sceneData[16])[4]) {
                        return true;
                    }
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 0) {
                    if (((TrialScreen)sceneData[1]).getTitle() != null) {
                        return true;
                    }
                    return false;
                }
                if (item == 12) {
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                if (item == 10) {
                    return ((boolean[])sceneData[16])[6];
                }
                if (item == 3) {
                    return false;
                }
                if (item == 13) {
                    return false;
                }
                break;
            }
            case 2: {
                if (item == 2) {
                    return false;
                }
                break;
            }
            case 4: {
                if (item == 0) {
                    return false;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    if (MainCanvas.getLanguageTexts().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                break;
            }
            case 10: {
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                break;
            }
            case 16: {
                return false;
            }
            case 21: {
                if (item == 0) {
                    return false;
                }
                break;
            }
            case 65536: {
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Pages 8 and 9 ignore itemCount and list one item per language, labelled with string 0 of
     * each language.
     */
    public static final void setupGrid(int page, Object[] layout, int type, int itemCount, int align) {
        if (page != 8 && page != 9) {
            AnimationPlayer.setupFrame(layout, type, itemCount, align);
        } else {
            String[][] languages = MainCanvas.getLanguageTexts();
            AnimationPlayer.setupFrame(layout, type, languages.length, align);
            int flags = page == 8 ? 49 : 46;
            for (int i = 0; i < languages.length; ++i) {
                AnimationPlayer.setItem(layout, i, 0, languages[i][0], (Image[])null, flags);
            }
        }
    }

    /**
     * Chooses the title resource by language code. An unknown code keeps -1. The resource is
     * preloaded when the shared store holds no frames for it yet.
     */
    public static AnimationPlayer getLanguageSprite() {
        Object[] store = AnimationPlayer.getSharedStore();
        int resourceId = -1;
        String language;
        if ((language = MainCanvas.getLanguageCode()).equals("de")) {
            resourceId = 458757;
        } else if (language.equals("el")) {
            resourceId = 458755;
        } else if (language.equals("es")) {
            resourceId = 458752;
        } else if (language.equals("fr")) {
            resourceId = 393244;
        } else if (language.equals("it")) {
            resourceId = 458756;
        } else if (language.equals("pt")) {
            resourceId = 458758;
        } else if (language.equals("en")) {
            resourceId = 327682;
        }
        AnimationPlayer sprite;
        if ((sprite = AnimationPlayer.getResource(store, resourceId)).getFrameSetCount() == 0) {
            AnimationPlayer.preloadResource(store, resourceId);
            sprite = AnimationPlayer.getResource(store, resourceId);
        }
        return sprite;
    }

    /**
     * Page 0 always uses the language title sprite. The text is used only when no sprite is
     * available.
     */
    public static final void setMenuTitle(Object[] sceneData, int page, Object[] layout, String text, AnimationPlayer sprite, int align) {
        if (page == 0) {
            sceneData[7] = MainCanvas.getLanguageSprite();
            ((AnimationPlayer)sceneData[7]).restart(0, -2, false);
            AnimationPlayer.setTitle(layout, sceneData[7] == null ? text : null, (AnimationPlayer)sceneData[7], align);
            return;
        }
        AnimationPlayer.setTitle(layout, sprite == null ? text : null, sprite, align);
    }

    /**
     * Pages 15 and 21 replace the text with their own strings when no image is given.
     */
    public static final void setMenuHeader(int page, Object[] layout, String text, Image image, int align) {
        if (page == 15) {
            AnimationPlayer.setTitle(layout, image == null ? MainCanvas.getString(72) : null, image, align);
            return;
        }
        if (page == 21) {
            AnimationPlayer.setTitle(layout, image == null ? MainCanvas.getString(33) : null, image, align);
            return;
        }
        AnimationPlayer.setTitle(layout, image == null ? text : null, image, align);
    }

    public static final void setSoftKey(Object[] layout, int command, int softKey) {
        AnimationPlayer.setSoftKey(layout, command, softKey);
    }

    /**
     * Hidden items are not added. On page 0 one entry, either item 1 or item 0 depending on flag
     * 8, gets the timed sequence and the highlight style from slot 14.
     */
    public static final void addMenuItem(Object[] sceneData, int page, Object[] layout, int item, int type, String text, AnimationPlayer sprite, Image[] images, int flags) {
        if (MainCanvas.isItemVisible(sceneData, page, item)) {
            if (sprite != null) {
                AnimationPlayer.setItem(layout, item, type, text, sprite, flags);
            } else {
                AnimationPlayer.setItem(layout, item, type, text, images, flags);
            }
            if (page == 0) {
                boolean highlighted = false;
                // Because item 1 is added only when visible, in practice it is highlighted only
                // when flag 8 is clear.
                if (item == 1) {
                    if (!MainCanvas.isItemVisible(sceneData, 0, 1) || !((boolean[])sceneData[16])[8]) {
                        highlighted = true;
                    }
                } else if (item == 0 && ((boolean[])sceneData[16])[8]) {
                    highlighted = true;
                }
                if (highlighted) {
                    AnimationPlayer.setSequence(layout, item, new int[]{300, 300, 300, 300, 1000, 300});
                    AnimationPlayer.setItemStyle(layout, item, (Object[])sceneData[14]);
                }
            }
        }
    }

    public static final void addMenuOption(Object[] sceneData, int page, Object[] layout, int item, String text, AnimationPlayer sprite, Image[] images, String[] options, AnimationPlayer optionSprite, Image[] optionImages, int flags) {
        if (MainCanvas.isItemVisible(sceneData, page, item)) {
            // Page 15's first option list is cut to its first entry, and the count goes into slot
            // 13. Without a sprite nothing is added for that item.
            if (page == 15 && 0 == item) {
                ((int[])sceneData[9])[13] = 1;
                String[] shownOptions = new String[((int[])sceneData[9])[13]];
                for (int i = 0; i < shownOptions.length; ++i) {
                    shownOptions[i] = options[i];
                }
                if (sprite != null || optionSprite != null) {
                    AnimationPlayer.setChoiceItem(layout, item, text, sprite, shownOptions, optionSprite, flags);
                }
                return;
            }
            if (sprite != null || optionSprite != null) {
                AnimationPlayer.setChoiceItem(layout, item, text, sprite, options, optionSprite, flags);
                return;
            }
            AnimationPlayer.setChoiceItem(layout, item, text, images, options, optionImages, flags);
        }
    }

    /**
     * Pages 15 and 16 force their own styles and ignore the requested theme.
     */
    public static final void applyMenuTheme(int page, Object[] layout, int theme) {
        if (page == 15) {
            theme = 8;
        }
        if (page == 16) {
            theme = 9;
        }
        AnimationPlayer.setStyle(layout, theme);
    }

    /**
     * Box menus are centred at their preferred size above the soft-key row. For example, a 200x100
     * box on 240x320 with a 20-pixel line ends up at (20, 100). Other menus fill the screen.
     */
    public static final void layoutMenu(Object[] layout) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getScreenHeight();
        int x = 0;
        int y = 0;
        if (MainCanvas.isFullScreenMenu(layout)) {
            int maxWidth = MainCanvas.getScreenWidth();
            int maxHeight = MainCanvas.getScreenHeight() - MainCanvas.getLineHeight();
            int preferredWidth = AnimationPlayer.getPreferredWidth(layout, maxWidth);
            int preferredHeight = AnimationPlayer.getPreferredHeight(layout, preferredWidth, maxHeight);
            width = preferredWidth;
            height = preferredHeight;
            x = maxWidth - width >> 1;
            y = maxHeight - height >> 1;
        }
        AnimationPlayer.setBounds(layout, x, y, width, height);
    }

    /**
     * Pages 7, 8, 26 and 27 return false and every other page returns true.
     */
    public static final boolean isHistoryPage(int page) {
        switch (page) {
            case 7: 
            case 8: 
            case 26: 
            case 27: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Draws the loading screen: a caption for the game being loaded, the frame sprite, and the bar
     * sprite revealed from the left in proportion to percent.
     */
    public static final void drawLoading(Object[] sceneData, Graphics graphics, int percent) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getScreenHeight();
        String caption = "";
        graphics.setColor(0, 130, 216);
        graphics.fillRect(0, 0, width, height);
        // A caption is chosen only while entering page 15 or 34. Only game 0 has non-empty text.
        if (((int[])sceneData[9])[4] == 15 || ((int[])sceneData[9])[4] == 34) {
            int gameIndex = -1;
            if (((int[])sceneData[9])[4] == 15) {
                gameIndex = ((int[])sceneData[9])[9];
            } else if (sceneData[3] != sceneData[2] && sceneData[2] != null) {
                gameIndex = ((int[])((Drawable)sceneData[3]).getProgress()[1])[4];
            }
            switch (gameIndex) {
                case 0: {
                    caption = MainCanvas.getString(108);
                    break;
                }
                case 1: {
                    caption = MainCanvas.getString(-2);
                    break;
                }
                case 2: {
                    caption = MainCanvas.getString(-2);
                    break;
                }
                case 3: {
                    caption = MainCanvas.getString(-2);
                    break;
                }
                case 4: {
                    caption = MainCanvas.getString(-2);
                    break;
                }
                case 5: {
                    caption = MainCanvas.getString(-2);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        AnimationPlayer.drawText((Object[])sceneData[15], graphics, caption, width >> 1, height * 10 / 100 + 0, Graphics.BOTTOM | Graphics.HCENTER);
        AnimationPlayer frameSprite = AnimationPlayer.getResource(AnimationPlayer.getSharedStore(), 327722);
        AnimationPlayer barSprite = AnimationPlayer.getResource(AnimationPlayer.getSharedStore(), 327720);
        // The sprites sit just above the vertical centre, using the frame sprite's first region.
        int spriteY = (height >> 1) - frameSprite.getRegion(0)[1] - frameSprite.getRegion(0)[3];
        frameSprite.paint(graphics, width >> 1, spriteY);
        // the bar sprite is clipped to the loaded percentage
        graphics.setClip(0, 0, MainCanvas.lerp((width >> 1) - (barSprite.getWidth() >> 1), (width >> 1) + (barSprite.getWidth() >> 1), percent, 0, 100, false), height);
        barSprite.paint(graphics, width >> 1, spriteY);
        graphics.setClip(0, 0, width, height);
        AnimationPlayer.drawText((Object[])sceneData[15], graphics, MainCanvas.getString(49), width >> 1, (height >> 1) - 10, Graphics.BASELINE | Graphics.HCENTER);
    }

    public static Object[] getDefaultStyle() {
        return defaultStyle;
    }

    /**
     * Seven keys compared in order by handleKey. Also clears tutorialDone at class load.
     */
    private static void initCheatKeys() {
        cheatKeys = new int[]{Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6};
        tutorialDone = false;
    }

    public static String getDebugText() {
        return "";
    }

    /**
     * progress[1] holds seven ints, all -1: four result fields and then game, level and tier at
     * [4..6]. progress[0] is an optional extra int array.
     */
    public static void initProgress(Object[] progress) {
        progress[1] = new int[6 + 1];
        ((int[])progress[1])[2] = -1;
        ((int[])progress[1])[1] = -1;
        ((int[])progress[1])[0] = -1;
        ((int[])progress[1])[3] = -1;
        progress[0] = null;
        ((int[])progress[1])[4] = -1;
        ((int[])progress[1])[5] = -1;
        ((int[])progress[1])[6] = -1;
    }

    public static boolean isDemo() {
        return false;
    }

    /**
     * Writes the seven fields in the order [2], [1], [0], [3], [4], [5], [6]. Then it writes the
     * extra array, whose element 0 is its own length, or a single 0 when there is none. Without
     * extras this comes to 32 bytes.
     */
    public static final void writeProgress(Object[] progress, DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(((int[])progress[1])[2]);
            dataOutputStream.writeInt(((int[])progress[1])[1]);
            dataOutputStream.writeInt(((int[])progress[1])[0]);
            dataOutputStream.writeInt(((int[])progress[1])[3]);
            dataOutputStream.writeInt(((int[])progress[1])[4]);
            dataOutputStream.writeInt(((int[])progress[1])[5]);
            dataOutputStream.writeInt(((int[])progress[1])[6]);
            if (progress[0] != null) {
                for (int i = 0; i < ((int[])progress[0])[0]; ++i) {
                    dataOutputStream.writeInt(((int[])progress[0])[i]);
                }
            } else {
                dataOutputStream.writeInt(0);
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Mirrors writeProgress. A read error keeps the fields read so far and leaves the rest
     * unchanged.
     */
    public static final void readProgress(Object[] progress, DataInputStream dataInputStream) {
        try {
            int count;
            int i;
            ((int[])progress[1])[2] = dataInputStream.readInt();
            ((int[])progress[1])[1] = dataInputStream.readInt();
            ((int[])progress[1])[0] = dataInputStream.readInt();
            ((int[])progress[1])[3] = dataInputStream.readInt();
            ((int[])progress[1])[4] = dataInputStream.readInt();
            ((int[])progress[1])[5] = dataInputStream.readInt();
            ((int[])progress[1])[6] = dataInputStream.readInt();
            // A nonzero count means count ints including the count itself, so only count - 1 more
            // ints are read.
            if ((count = dataInputStream.readInt()) != 0) {
                progress[0] = new int[count];
                ((int[])progress[0])[0] = count;
                for (i = 1; i < count; ++i) {
                    ((int[])progress[0])[i] = dataInputStream.readInt();
                }
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Copies four result fields into extra slots 1 to 4 and returns the extra array, or null when
     * there is none. The extra array needs at least five entries.
     */
    public static final int[] syncProgress(Object[] progress) {
        if (progress[0] != null) {
            ((int[])progress[0])[1] = ((int[])progress[1])[2];
            ((int[])progress[0])[2] = ((int[])progress[1])[1];
            ((int[])progress[0])[3] = ((int[])progress[1])[0];
            ((int[])progress[0])[4] = ((int[])progress[1])[3];
        }
        return (int[])progress[0];
    }

    public static int zeroCount() {
        return 0;
    }

    /**
     * 12 fractional bits, so 4096 means 1.0. fixedDivide(6144, 8192) gives 3072, that is 1.5 / 2 =
     * 0.75. The long shift prevents overflow, and a zero divisor throws.
     */
    public static final int fixedDivide(int dividend, int divisor) {
        return (int)(((long)dividend << 12) / (long)divisor);
    }

    /**
     * The product is formed in a long before shifting back, so 6144 times 8192 gives 12288, that
     * is 1.5 * 2 = 3.0.
     */
    public static final int fixedMultiply(int multiplicand, int multiplier) {
        return (int)((long)multiplicand * (long)multiplier >> 12);
    }

    /**
     * Converts both integers to fixed point before dividing, so 1 and 6 give 682.
     */
    public static final int fixedRatio(int numerator, int denominator) {
        return MainCanvas.fixedDivide(MainCanvas.toFixed(numerator), MainCanvas.toFixed(denominator));
    }

    public static final int toFixed(int value) {
        return value << 12;
    }

    /**
     * Fills the arcsine and square-root tables. The sine table is built separately on first use.
     */
    public static final void initFixedTables() {
        MainCanvas.initArcSineTable();
        MainCanvas.initSqrtTable();
    }

    /**
     * Entry i is the arcsine of sqrtHalf * i / 128, divided by twoPi, so it gives a fraction of a
     * full turn. Entry 64 works out to 235, about 20.7 degrees.
     */
    public static final void initArcSineTable() {
        arcSineTable = new int[128];
        for (int i = 0; i < 128; ++i) {
            MainCanvas.arcSineTable[i] = MainCanvas.fixedDivide(MainCanvas.fixedArcSine(MainCanvas.fixedDivide(MainCanvas.fixedMultiply(sqrtHalf, MainCanvas.toFixed(i)), MainCanvas.toFixed(128))), twoPi);
        }
    }

    /**
     * Taylor series up to x^7 in fixed point. It is close for small inputs and less accurate
     * towards 1.
     */
    public static final int fixedArcSine(int x) {
        int xSquared = MainCanvas.fixedMultiply(x, x);
        int xCubed = MainCanvas.fixedMultiply(xSquared, x);
        int xPower5 = MainCanvas.fixedMultiply(xCubed, xSquared);
        int xPower7 = MainCanvas.fixedMultiply(xPower5, xSquared);
        int coefficient3 = MainCanvas.fixedRatio(1, 6);
        int coefficient5 = MainCanvas.fixedRatio(3, 40);
        int coefficient7 = MainCanvas.fixedRatio(15, 336);
        return x + MainCanvas.fixedMultiply(coefficient3, xCubed) + MainCanvas.fixedMultiply(coefficient5, xPower5) + MainCanvas.fixedMultiply(coefficient7, xPower7);
    }

    /**
     * Entry i is floor(sqrt(i * 256)), that is 16 * sqrt(i). Entry 2 is 22 because 22 * 22 = 484
     * <= 512 < 529.
     */
    public static void initSqrtTable() {
        sqrtTable = new short[256];
        for (int i = 0; i < 256; ++i) {
            int bit;
            int limit = i << 8;
            int root = 0;
            for (bit = 256; bit != 0; bit >>= 1) {
                // Tries each bit from 256 down and keeps it while the square stays within the
                // limit.
                if ((root ^ bit) * (root ^ bit) <= limit) {
                    root ^= bit;
                    continue;
                }
                root = root ^ bit ^ bit;
            }
            MainCanvas.sqrtTable[i] = (short)root;
        }
    }

    /**
     * Maps value from the range [fromMin, fromMax] to [toMin, toMax], clamped at both ends, for
     * example lerp(0, 100, 15, 10, 20, false) = 50. fixedPoint selects fixed-point arithmetic.
     * fromMax must exceed fromMin unless value lies outside the range.
     */
    public static final int lerp(int toMin, int toMax, int value, int fromMin, int fromMax, boolean fixedPoint) {
        if (value >= fromMax) {
            return toMax;
        }
        if (value <= fromMin) {
            return toMin;
        }
        if (fixedPoint) {
            return toMin + MainCanvas.fixedDivide(MainCanvas.fixedMultiply(toMax - toMin, value - fromMin), fromMax - fromMin);
        }
        return toMin + (toMax - toMin) * (value - fromMin) / (fromMax - fromMin);
    }

    public static final int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Computes the two fixed-point constants used by initArcSineTable.
     */
    private static void initStatics() {
        new Random();
        sqrtHalf = MainCanvas.fixedDivide(MainCanvas.toFixed(70710), MainCanvas.toFixed(100000));
        twoPi = MainCanvas.fixedDivide(MainCanvas.toFixed(62831), MainCanvas.toFixed(10000));
    }

    /**
     * The table holds a full turn in 256 steps with amplitude 32768. The first quarter is
     * generated, and the rest is filled by symmetry.
     */
    public static void initSineTable() {
        sineTable = new int[256];
        int sine = 0;
        int cosine = 32768;
        int index = 0;
        // Each step rotates the (cosine, sine) pair by the same small angle. Both updates use
        // integer shifts, so the values drift slightly from exact sines.
        for (index = 0; index < 64; ++index) {
            MainCanvas.sineTable[index] = sine;
            cosine -= sine * 804 >> 15;
            sine += cosine * 804 >> 15;
        }
        int peak = 32768;
        // Entry 64 is forced to the exact peak in place of the drifting generated value.
        MainCanvas.sineTable[index++] = peak;
        // Entries 65 to 128 mirror entries 63 down to 0, so entry 128 is 0.
        while (index <= 128) {
            MainCanvas.sineTable[index] = MainCanvas.sineTable[64 - (index - 64)];
            ++index;
        }
        // The second half negates the first, so entry 192 is -32768.
        while (index < 256) {
            MainCanvas.sineTable[index] = -MainCanvas.sineTable[index - 128];
            ++index;
        }
    }

    /**
     * The full turn is 65536. The high bits select a table entry and the low 8 bits blend linearly
     * towards the next one. For example, 16384 gives 32768 and 128 gives half of entry 1. Negative
     * angles wrap through the & 255 mask.
     */
    public static final int fixedSine(int angle) {
        if (sineTable == null) {
            MainCanvas.initSineTable();
        }
        int fraction = angle & 255;
        int step = angle >> 8;
        return (sineTable[step + 1 & 255] * fraction + sineTable[step & 255] * (256 - fraction)) >> 8;
    }

    /**
     * A quarter turn, 16384 units, ahead of fixedSine.
     */
    public static final int fixedCosine(int angle) {
        return MainCanvas.fixedSine(angle + 16384);
    }

    /**
     * Same overlap rule as intersects: rectangles that only touch do not overlap.
     */
    public static final boolean overlaps(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (y + height > otherY && y < otherY + otherHeight && x + width > otherX && x < otherX + otherWidth) {
            return true;
        }
        return false;
    }

    /**
     * Direction 0 stacks horizontal bands down the height, and any other direction lines up
     * vertical bands across the width. The last band is trimmed to fit. The extent must exceed 1
     * and sectionSize must be positive.
     */
    public static void drawGradientBox(Graphics graphics, int startColor, int endColor, int x, int y, int width, int height, int direction, int sectionSize) {
        int extent = direction == 0 ? height : width;
        new StringBuffer().append("ERROR: gradientBox(): section max size is bigger than ").append(direction == 0 ? "height." : "width.").toString();
        // Height 10 with sectionSize 4 gives bands at 0, 4 and 8 with heights 4, 4 and 2, and
        // blend weights 10, 5 and 1 out of 10.
        for (int i = 0; i < extent; i += sectionSize) {
            // The colour blends from startColor at the first band to endColor at the last, using
            // the distance from the far edge as the weight.
            graphics.setColor(MainCanvas.blendColor(startColor, endColor, extent * (extent - 1 - i) / (extent - 1), extent));
            if (direction == 0) {
                int sectionHeight = i + sectionSize > extent ? extent - i : sectionSize;
                graphics.fillRect(x, y + i, width, sectionHeight);
                continue;
            }
            int sectionWidth = i + sectionSize > extent ? extent - i : sectionSize;
            graphics.fillRect(x + i, y, sectionWidth, height);
        }
    }

    /**
     * Mixes two 0xRRGGBB colours per channel in the ratio weight:(total - weight). For example,
     * weight = total gives startColor and weight = 0 gives endColor. total must not be 0.
     */
    public static int blendColor(int startColor, int endColor, int weight, int total) {
        return (((startColor >> 16 & 255) * weight + (endColor >> 16 & 255) * (total - weight)) / total << 16 | ((startColor >> 8 & 255) * weight + (endColor >> 8 & 255) * (total - weight)) / total << 8 | ((startColor >> 0 & 255) * weight + (endColor >> 0 & 255) * (total - weight)) / total << 0) >> 0;
    }

    /**
     * Cursor layout: [0] the input stream, [1] the source array, [2] an output stream for write
     * cursors, [3] {length, offset} and [4] a flag that is true for read cursors.
     */
    public static void initBuffer(Object[] cursor) {
        cursor[3] = new int[1 + 1];
        cursor[4] = new boolean[1];
    }

    /**
     * The stream reads only the given slice of data, and the slice bounds are kept for streamSize
     * and toByteArray.
     */
    private static Object[] openStreamBuffer(byte[] data, int offset, int length) {
        Object[] cursor = new Object[5];
        MainCanvas.initBuffer(cursor);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, offset, length);
        cursor[0] = new DataInputStream(byteArrayInputStream);
        cursor[1] = data;
        ((int[])cursor[3])[0] = length;
        ((int[])cursor[3])[1] = offset;
        ((boolean[])cursor[4])[0] = true;
        return cursor;
    }

    /**
     * A read cursor reports its slice length. Otherwise the byte count written so far is returned.
     */
    public static final int streamSize(Object[] cursor) {
        if (((boolean[])cursor[4])[0]) {
            return ((int[])cursor[3])[0];
        }
        return ((ByteArrayOutputStream)cursor[2]).size();
    }

    /**
     * End of data is rethrown so that callers can stop reading. Other I/O errors come back as
     * false, and the sibling readers return 0.
     */
    public static final boolean readBoolean(Object[] cursor) throws EOFException {
        try {
            return ((DataInputStream)cursor[0]).readBoolean();
        }
        catch (EOFException eofException) {
            throw eofException;
        }
        catch (IOException iOException) {
            return false;
        }
    }

    public static final byte readSignedByte(Object[] cursor) throws EOFException {
        try {
            return ((DataInputStream)cursor[0]).readByte();
        }
        catch (EOFException eofException) {
            throw eofException;
        }
        catch (IOException iOException) {
            return 0;
        }
    }

    public static final int readUnsignedByte(Object[] cursor) throws EOFException {
        try {
            return ((DataInputStream)cursor[0]).readUnsignedByte();
        }
        catch (EOFException eofException) {
            throw eofException;
        }
        catch (IOException iOException) {
            return 0;
        }
    }

    public static final short readShort(Object[] cursor) throws EOFException {
        try {
            return ((DataInputStream)cursor[0]).readShort();
        }
        catch (EOFException eofException) {
            throw eofException;
        }
        catch (IOException iOException) {
            return 0;
        }
    }

    public static final int readInt(Object[] cursor) throws EOFException {
        try {
            return ((DataInputStream)cursor[0]).readInt();
        }
        catch (EOFException eofException) {
            throw eofException;
        }
        catch (IOException iOException) {
            return 0;
        }
    }

    /**
     * A read cursor spanning its whole array returns that array itself. Any other slice is copied
     * out. Write cursors return their written bytes.
     */
    private static byte[] toByteArray(Object[] cursor) {
        if (((boolean[])cursor[4])[0]) {
            if (((int[])cursor[3])[1] == 0 && ((int[])cursor[3])[0] == ((byte[])cursor[1]).length) {
                return (byte[])cursor[1];
            }
            byte[] copy = new byte[((int[])cursor[3])[0]];
            System.arraycopy(cursor[1], ((int[])cursor[3])[1], copy, 0, ((int[])cursor[3])[0]);
            return copy;
        }
        return ((ByteArrayOutputStream)cursor[2]).toByteArray();
    }

    /**
     * Buffer layout: [0] Graphics, set only for mutable images, [2] the image, [3] optional times
     * and [4] a clip {x, y, width, height}, where a zero width or height means no clip.
     */
    public static void initImageBuffer(Object[] buffer, Image image) {
        buffer[4] = new int[3 + 1];
        buffer[2] = image;
        if (image.isMutable()) {
            buffer[0] = image.getGraphics();
        }
    }

    /**
     * Creates a blank mutable image, so drawing into this buffer is always possible.
     */
    public static void initImageSize(Object[] buffer, int width, int height) {
        buffer[4] = new int[3 + 1];
        buffer[2] = Image.createImage(width, height);
        buffer[0] = ((Image)buffer[2]).getGraphics();
    }

    public static void initFromResource(Object[] buffer, int resourceId) {
        buffer[4] = new int[3 + 1];
        MainCanvas.initImageBuffer(buffer, MainCanvas.loadImage(resourceId));
    }

    /**
     * Copies times into slot 3, allocating an array only when the slot is empty. null clears the
     * slot.
     */
    public static final void setTimes(Object[] buffer, int[] times) {
        if (times != null) {
            int length = times.length;
            if (buffer[3] == null) {
                buffer[3] = new int[length];
            }
            int i = length;
            while (--i >= 0) {
                ((int[])buffer[3])[i] = times[i];
            }
        } else {
            buffer[3] = null;
        }
    }

    /**
     * Records the clip. On a mutable image it is also applied to the Graphics, or the whole image
     * is used when the width or height is 0.
     */
    public static final void setClipRect(Object[] buffer, int x, int y, int width, int height) {
        ((int[])buffer[4])[0] = x;
        ((int[])buffer[4])[1] = y;
        ((int[])buffer[4])[2] = width;
        ((int[])buffer[4])[3] = height;
        if (MainCanvas.isMutableImage(buffer)) {
            if (MainCanvas.hasClip(buffer)) {
                ((Graphics)buffer[0]).setClip(x, y, width, height);
            } else {
                ((Graphics)buffer[0]).setClip(0, 0, ((Image)buffer[2]).getWidth(), ((Image)buffer[2]).getHeight());
            }
        }
    }

    public static final void resetClip(Object[] buffer) {
        MainCanvas.setClipRect(buffer, 0, 0, 0, 0);
    }

    /**
     * A clip counts only when both its width and height are nonzero.
     */
    public static final boolean hasClip(Object[] buffer) {
        if (((int[])buffer[4])[2] != 0 && ((int[])buffer[4])[3] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the clip height when set, otherwise the image height. getBufferWidth follows the
     * same rule.
     */
    public static final int getBufferHeight(Object[] buffer) {
        if (((int[])buffer[4])[3] != 0) {
            return ((int[])buffer[4])[3];
        }
        return ((Image)buffer[2]).getHeight();
    }

    /**
     * Coordinates are relative to the clip origin when a clip is set: with the clip at (10, 20),
     * reading (5, 5) takes image pixels from (15, 25).
     */
    public static final void readPixels(Object[] buffer, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height) {
        if (MainCanvas.hasClip(buffer)) {
            x += ((int[])buffer[4])[0];
            y += ((int[])buffer[4])[1];
        }
        ((Image)buffer[2]).getRGB(rgbData, offset, scanLength, x, y, width, height);
    }

    public static final int getBufferWidth(Object[] buffer) {
        if (((int[])buffer[4])[2] != 0) {
            return ((int[])buffer[4])[2];
        }
        return ((Image)buffer[2]).getWidth();
    }

    public static final boolean isMutableImage(Object[] buffer) {
        return ((Image)buffer[2]).isMutable();
    }

}
