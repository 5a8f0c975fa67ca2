/*
 * Runs the game on one thread, started by the first startApp, and passes subclass state codes
 * through setState: 2 after loading, 0 and 1 around pauses, 3 on exit. Each frame it averages
 * recent frame times, checks for a long stall, advances the profile timer, polls input, calls
 * update, releases keys and flushes the frame. The lifecycle callbacks reach the loop only through
 * the paused, resumePending and destroyRequested flags, which the thread reads at set points in
 * each pass.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** Base MIDlet: game loop and platform helpers. */
public abstract class GameMidlet extends MIDlet implements Runnable {

    /** System.currentTimeMillis() at last frame. */
    private long lastTimeMillis;

    /**
     * Next slot of frameSamples to overwrite; the & 7 wrap keeps it within 0 to 7.
     */
    private int sampleIndex;
    /** ms per frame (8-slot averaging window). */
    private int[] frameSamples;
    /**
     * Sum of the eight samples, each clamped to 500 ms, so the reported average never exceeds 500.
     */
    private int sampleSum;

    private boolean started;
    private boolean initialized;
    public boolean destroyRequested;
    private boolean unconditionalDestroy;
    private boolean paused;
    private boolean resumePending;

    private static GameMidlet instance;
    private static Thread gameThread;

    /**
     * One-shot flags: each suppresses its check for a single frame and is then cleared by the
     * loop.
     */
    private static boolean skipIdleCheck;
    private static boolean skipLoadReport;

    private boolean stopped = false;

    public GameMidlet() {
        instance = this;
        MainCanvas.setMidlet(this);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public void run() {
        while (true) {
            try {
                if (!stopped) {
                    if (!initialized) {
                        frameSamples = new int[8];
                        MainCanvas.loadSettingsAndLanguages();
                        setState(2);
                        // Timing starts after loading, so the load is not counted as the first
                        // frame.
                        resetFrameTiming();
                        initialized = true;
                    }
                    if (resumePending) {
                        setState(1);
                        MainCanvas.releaseDownKeys(1);
                        paused = false;
                        resumePending = false;
                        MainCanvas.flushFrame();
                    }
                    // Frame work runs only while neither paused nor exiting, so the flags set by
                    // pauseApp or destroyApp take effect at the next pass.
                    if (!paused && !destroyRequested) {
                        int dt = averageFrameTime();
                        checkIdle();
                        if (!skipLoadReport) {
                            MainCanvas.getProfile().advanceTimer(getLastFrameTime());
                        }
                        skipLoadReport = false;
                        MainCanvas.pollInput();
                        update(dt);
                        MainCanvas.releaseDownKeys(2);
                        MainCanvas.flushFrame();
                    }
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (destroyRequested) {
                // For a conditional exit the loop itself reports state 3 and calls
                // notifyDestroyed. An unconditional destroyApp has already done so and is waiting
                // in join for this return.
                if (destroyRequested && !unconditionalDestroy) {
                    setState(3);
                    notifyDestroyed();
                }
                return;
            }
        }
    }

    public void destroyApp(boolean condition) throws MIDletStateChangeException {
        unconditionalDestroy = condition;
        destroyRequested = true;
        if (condition) {
            setState(3);
            try {
                if (gameThread != null) {
                    // join returns once run sees destroyRequested after finishing its current
                    // pass.
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
            }
        }
    }

    public void pauseApp() {
        // A resume the game thread has not taken yet is dropped, so the app stays paused.
        resumePending = false;
        if (!paused) {
            setState(0);
            MainCanvas.releaseDownKeys(0);
            paused = true;
        }
    }

    public void startApp() throws MIDletStateChangeException {
        if (started && paused) {
            // Resetting the clock keeps the paused interval from being measured as one long frame,
            // which would otherwise trip checkIdle.
            lastTimeMillis = System.currentTimeMillis();
            resumePending = true;
        } else if (!started) {
            // MainCanvas starts paused until the game thread finishes initializing.
            MainCanvas.setPaused(true);
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
            started = true;
        }
    }

    public abstract void render(Graphics g);

    public abstract void update(int dt);

    public abstract void handleInput(int key, int action);

    public abstract void setState(int state);

    /** Creates a default-filled state array. */
    public static Object[] newStateArray() {
        Object[] layout = new Object[32];
        AnimationPlayer.allocState(layout);
        return layout;
    }

    public final void resetFrameTiming() {
        lastTimeMillis = System.currentTimeMillis();
        sampleIndex = 0;
        int i = 0;
        do {
            frameSamples[i] = 0;
            i++;
        } while (i < 8);
        sampleSum = 0;
    }

    public final int averageFrameTime() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastTimeMillis);
        lastTimeMillis = now;
        // The old sample is clamped again here because the raw value is stored. A 1200 ms frame
        // adds 500 to the sum, yet getLastFrameTime still reports 1200.
        sampleSum -= Math.min(frameSamples[sampleIndex], 500);
        sampleSum += Math.min(elapsed, 500);
        frameSamples[sampleIndex] = elapsed;
        // Addition binds tighter than &, so 7 wraps to 0.
        sampleIndex = sampleIndex + 1 & 7;
        // Shifting by 3 divides by eight: eight 40 ms frames give 320 >> 3 = 40. Right after a
        // reset, zeros fill the other slots, so one 40 ms frame yields 5.
        return sampleSum >> 3;
    }

    public final int getLastFrameTime() {
        // The slot written last is one behind sampleIndex, so 0 wraps back to 7.
        int idx = sampleIndex - 1;
        if (idx < 0) {
            idx = 7;
        }
        return frameSamples[idx];
    }

    public static void setDisplay(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public static boolean requestUrl(String url) {
        try {
            skipNextIdleCheck();
            // A true result from platformRequest means the MIDlet must exit before the request is
            // handled. destroyApp(false) leaves that exit to the game loop.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void skipNextIdleCheck() {
        skipIdleCheck = true;
    }

    public final void checkIdle() {
        // A gap over 2000 ms replays the pause-then-resume state sequence, including the key
        // releases, without setting paused.
        if (!skipIdleCheck && getLastFrameTime() > 2000) {
            setState(0);
            MainCanvas.releaseDownKeys(0);
            setState(1);
            MainCanvas.releaseDownKeys(1);
        }
        skipIdleCheck = false;
    }

    public static void skipNextLoadReport() {
        skipLoadReport = true;
    }
}
