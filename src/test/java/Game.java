import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: starts the shipped MIDlet in a headless MicroEmulator from the shipped JAD, each start in
 * a fresh class loader (as a phone starts a fresh VM) over one record store, presses the device's
 * buttons and reads back the page the game shows and what it stores.
 */
public final class Game {
    public final MemoryRecordStoreManager store;
    public final List<String> urls = new ArrayList<String>();
    private Common common;
    private MIDlet midlet;

    public Game() {
        this(new MemoryRecordStoreManager());
    }

    public Game(MemoryRecordStoreManager store) {
        this.store = store;
    }

    /** Starts the MIDlet; extra lines ("Name: value") are added to the shipped JAD. */
    public Game start(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        // The JAD path is relative to the working directory, so tests must run from the project
        // root.
        StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/DCPinata.jad").toPath()), "UTF-8"));
        for (String line : jadLines) {
            text.append(line).append('\n');
        }
        FileWriter w = new FileWriter(jad);
        w.write(text.toString());
        w.close();
        final J2SEInputMethod input = new J2SEInputMethod();
        final J2SEFontManager fonts = new J2SEFontManager();
        // A phone's screen takes a frame time to show each flush; without that the game loop,
        // which counts at least 1 ms a frame, runs many times faster than real time.
        final DisplayComponent component = new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int width, int height) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the display thread can still see it and stop.
                    Thread.currentThread().interrupt();
                }
                super.repaintRequest(x, y, width, height);
            }
        };
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come through the running MIDlet's class, so they are read from the app
            // classpath loaded for this start.
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            // Records each platform request and reports that the MIDlet need not exit; tests read
            // the list afterwards.
            public boolean platformRequest(String url) { urls.add(url); return false; }
        };
        common = new Common(context);
        common.setRecordStoreManager(store);
        DeviceEntry device = new DeviceEntry("DCPinata", null, "org/microemu/device/default/dcpinata.xml", true, false);
        common.initParams(new ArrayList<String>(Arrays.asList("--appclasspath", new File("target/classes").toURI().toString(),
                "--propertiesjad", jad.getPath(), "DCPinata")), device, J2SEDevice.class);
        common.initMIDlet(true);
        // Taken right after init; type(), page() and the rest depend on it, so they only work
        // after start.
        midlet = MIDletBridge.getCurrentMIDlet();
        return this;
    }

    /** Presses and releases a device button: "SOFT1", "SOFT2", "SELECT", "UP", "0".."9" ... */
    public void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                // Holding and releasing for 120 ms each spans several 16 ms frames, so the game
                // sees the press and the release on different frames.
                Thread.sleep(120);
                input.buttonReleased(button, '\0');
                Thread.sleep(120);
                return;
            }
        }
        // An unknown button name throws instead of doing nothing.
        throw new IllegalArgumentException(name);
    }

    public void keys(String... names) throws Exception {
        for (String name : names) {
            press(name);
        }
    }

    /** The game's own classes, as this start loaded them. */
    public Class<?> type(String name) throws Exception {
        // A class loaded from the test classpath would be a separate copy with its own statics;
        // this one is the game's.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object get(Object target, String field) throws Exception {
        // Passing a Class reads a static field; instance fields are searched up through the
        // superclasses.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    public Object call(String type, String method, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            // Matches on name and argument count only; the first overload found is called, and it
            // must be static.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** sceneData of MainCanvas: [9] int slots, [16] flags, [3] the running game. */
    public Object[] sceneData() throws Exception {
        Object[] scene = (Object[]) get(midlet, "currentScene");
        return scene == null ? null : (Object[]) scene[6];
    }

    /** The page the scene shows and takes keys on: -1 while none, or while a page change loads. */
    public int page() throws Exception {
        Object[] scene = (Object[]) get(midlet, "currentScene");
        if (scene == null) {
            return -1;
        }
        int[] s = (int[]) scene[15];
        // A page counts only when slot 1 is -1 and slot 13 is none of 1 to 4; otherwise a change
        // is still under way.
        return s[1] == -1 && s[13] != 1 && s[13] != 2 && s[13] != 3 && s[13] != 4 ? s[0] : -1;
    }

    public boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            // Polls every 50 ms and checks once more after the deadline, so a state reached at the
            // last moment still counts.
            Thread.sleep(50);
        }
        return check.ok();
    }

    /** Waits for a page, then for its menu to settle, as a player waits before pressing on. */
    public boolean waitPage(final int page) throws Exception {
        boolean shown = waitFor(new Check() {
            public boolean ok() throws Exception { return page() == page; }
        }, 20000);
        // The 400 ms settle is spent even when the page never came; the result still tells whether
        // it did.
        Thread.sleep(400);
        return shown;
    }

    /** From a start to the main menu: English on a first start, then past the trial info screen. */
    public Game toMenu() throws Exception {
        waitFor(new Check() {
            // A first start stops at language choice 8; later starts go straight to the trial page
            // 31.
            public boolean ok() throws Exception { return page() == 8 || page() == 31; }
        }, 20000);
        if (page() == 8) {
            // SOFT1 confirms the first language, English.
            press("SOFT1");
            waitPage(31);
        }
        press("SOFT1");
        waitPage(0);
        return this;
    }

    /** Main menu -> Play -> level select -> Start: the running GameScreen. */
    public Object play() throws Exception {
        keys("DOWN", "DOWN", "SELECT");
        waitPage(15);
        keys("DOWN", "DOWN", "SELECT");
        waitPage(34);
        return sceneData()[3];
    }

    public boolean waitField(final Object target, final String field, final int value) throws Exception {
        return waitFor(new Check() {
            public boolean ok() throws Exception { return ((Integer) get(target, field)) == value; }
        }, 60000);
    }

    public void set(Object target, String field, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    public boolean destroyed() throws Exception {
        return (Boolean) get(midlet, "destroyRequested");
    }

    public byte[] record(String name) throws Exception {
        for (String s : store.listRecordStores()) {
            if (s.equals(name)) {
                RecordStore rs = store.openRecordStore(name, false);
                // Only record ID 1 is read; a missing or empty store gives null.
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            }
        }
        return null;
    }

    public void stop() throws Exception {
        // Safe to call twice or without a start; the exit test leaves the MIDlet already
        // destroyed.
        if (midlet != null && !destroyed()) {
            Method m = type("GameMidlet").getDeclaredMethod("destroyApp", boolean.class);
            m.invoke(midlet, Boolean.TRUE);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }
}
