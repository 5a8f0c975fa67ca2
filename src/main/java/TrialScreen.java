/*
 * Enforces trial limits taken from app strings 10 to 12: string 10 turns trial mode on, string 11
 * gives a time limit in seconds, and string 12 gives a launch limit counted in record "pc". state
 * indexes three screens: 0 for info, 1 for expired and 2 for when the timer is stopped. update
 * builds the screens lazily, resets one when state changes and reads its soft-key result: 1 or 5
 * resumes timing and returns 4, while 6 expires the trial and destroys the app. handleKey and
 * advanceTimer change state from outside.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Trial mode handler with a small state machine coordinating screen rendering and input.
 */
public final class TrialScreen implements Runnable
{
    // states
    private Object[]   currentScreen;
    private Object[][] screens;
    private String     trialKey;
    /**
     * An index into screens: 0 for the info screen, 1 for the expired screen and 2 for the
     * stopped-timer screen.
     */
    private int        state      = 0;
    /**
     * Accumulated ticks while timing, compared with timeLimit in advanceTimer.
     */
    private int        elapsed;
    /**
     * 0 when string 11 is absent, which disables the time check.
     */
    private int        timeLimit;
    private boolean    timing;
    /**
     * The stored count, including the current launch.
     */
    private int        launches;
    /**
     * 0 disables launch counting.
     */
    private int        maxLaunches;
    private boolean    enabled;
    private boolean    expired;

    // constructor
    public TrialScreen()
    {
        trialKey = MainCanvas.getStringByIndex(10);
        enabled = (trialKey != null);

        // seconds to milliseconds
        String timeLimitStr = MainCanvas.getStringByIndex(11);
        if (timeLimitStr != null)
        {
            // For example, "30" becomes 30000; a non-numeric value throws NumberFormatException
            // out of the constructor.
            timeLimit = Integer.parseInt(timeLimitStr) * 1000;
        }

        // try loading launch counts
        String launchesStr = MainCanvas.getStringByIndex(12);
        if (launchesStr != null)
        {
            maxLaunches = Integer.parseInt(launchesStr);
            if (maxLaunches != 0)
            {
                // read existing launch counts
                byte[] result = MainCanvas.readRecord("pc");
                if (result != null)
                {
                    // Stored as one signed byte, so a count of 128 reads back as -128.
                    launches = result[0];
                }
                else
                {
                    result = new byte[1];
                }

                // increment launches, add result to record
                ++launches;
                result[0] = (byte) launches;
                // The count is written before the limit test, so every construction counts as a
                // launch.
                MainCanvas.writeRecordWithMode("pc", result, 1);

                // if our total launches is larger than limit, expire
                if (launches > maxLaunches)
                {
                    state = 1;
                }
            }
        }
    }

    // input controller
    public final boolean handleKey(int key)
    {
        if (!enabled)
        {
            return false;
        }
        if (key == 2)
        {
            // Key 2 clears the no-save flag and returns to whichever screen the launch count
            // allows; the swap happens on the next update.
            MainCanvas.setNoSave(false);

            // back out to expired or normal
            if (launches > maxLaunches)
            {
                state = 1;
            }
            else
            {
                state = 0;
            }
            return true;
        }
        if (key == 4)
        {
            // Key 4 pauses the timer and selects the stopped-timer screen.
            timing = false;
            state = 2;
            return true;
        }
        return false;
    }

    // updates the current trial screen and returns a result code
    public final int update(int ticks)
    {
        if (!enabled)
        {
            return 2;
        }

        // Once expired, every call returns 0 and no screen is driven.
        if (expired)
        {
            return 0;
        }

        int ticked = 0;
        if (screens == null)
        {
            buildScreens();
        }

        // the screen for the current state is shown, handle its result
        if (currentScreen != null && currentScreen == screens[state])
        {
            final int[] data = AnimationPlayer.updateLayout(currentScreen, ticks);
            if (data != null)
            {
                // Result 1 or 5 resumes timing and returns 4; 24 is ignored, 6 expires the trial,
                // and any other result has no effect.
                if (data[1] == 1)
                {
                    timing = true;
                    ticked = 4;
                }
                else if (data[1] != 24)
                {
                    if (data[1] == 0x5)
                    {
                        timing = true;
                        ticked = 4;
                    }
                    else if (data[1] == 0x6)
                    {
                        expired = true;
                    }
                }
            }
        }
        else {
            // grab the screen for the current state and reset it
            currentScreen = screens[state];
            AnimationPlayer.reset(currentScreen);
        }

        // leaving the trial screens, release them
        if (ticked != 0)
        {
            // Leaving resets to state 0 and drops the screens, which are built again on the next
            // update.
            state = 0;
            MainCanvas.clearCommands();
            currentScreen = null;
            screens = null;
        }

        // quit the application
        if (expired)
        {
            try
            {
                // destroyApp failures are swallowed, and this call still returns 0.
                GameMidlet.getInstance().destroyApp(false);
            }
            catch (Exception exception)
            {
                // ignored
            }
        }
        return ticked;
    }

    // paint handler
    public final void paint(Graphics graphics)
    {
        if (!enabled)
        {
            return;
        }
        if (currentScreen != null)
        {
            AnimationPlayer.paintAt(currentScreen, graphics, 0, 0);
        }
    }

    // input handler
    public final void pointerEvent(int action, int keyCode)
    {
        if (!enabled || expired)
        {
            return;
        }
        if (currentScreen != null)
        {
            // Skipped once expired, so no further choices arrive while the app is being destroyed.
            AnimationPlayer.handleEvent(currentScreen, action, keyCode);
        }
    }

    public final void run()
    {
    }

    // generates screens for trial mode
    public final void buildScreens()
    {
        // get messages
        String msg1 = MainCanvas.getString(158);

        // append the remaining launch count
        String msg2 = null;
        if (maxLaunches > 0)
        {
            // Shows the launches left; for example, limit 3 and launches 2 give 3 - 2 + 1 = 2. The
            // separator is the two characters backslash and n, not a newline.
            msg1 = msg1 + "\\n" + MainCanvas.formatMessage(MainCanvas.getString(159), new String[]
            {
                    maxLaunches - launches + 1 + ""
            });
            // Over the limit, string 160 is used; otherwise, or with no launch limit, string 161.
            if (launches > maxLaunches)
            {
                msg2 = MainCanvas.getString(160);
            }
            else
            {
                msg2 = MainCanvas.getString(161);
            }
        }
        else
        {
            msg2 = MainCanvas.getString(161);
        }

        String msg4 = MainCanvas.getString(163);
        // Joins the status line and string 163 for the expired screen.
        String msg5 = msg2 + "\\n" + msg4;

        // one screen per state
        screens = new Object[3][];

        // 0 = launch info screen
        String text = MainCanvas.getString(164);
        screens[0] = GameMidlet.newStateArray();
        AnimationPlayer.setupFrame(screens[0], 1, 2, 0);
        AnimationPlayer.setTitle(screens[0], text, (Image) null, 1);
        AnimationPlayer.setItem(screens[0], 1, 1, msg1, (Image[]) null, 0);
        AnimationPlayer.setSoftKey(screens[0], 1, 0);
        AnimationPlayer.setSize(screens[0], MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());

        // 1 = expired screen
        screens[1] = GameMidlet.newStateArray();
        AnimationPlayer.setupFrame(screens[1], 1, 2, 0);
        AnimationPlayer.setTitle(screens[1], text, (Image) null, 1);
        AnimationPlayer.setItem(screens[1], 1, 1, msg5, (Image[]) null, 0);
        // Command 6 on the expired screen makes update expire the trial and quit.
        AnimationPlayer.setSoftKey(screens[1], 6, 1);
        AnimationPlayer.setSize(screens[1], MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());

        // 2 = screen after the timer was stopped
        screens[2] = GameMidlet.newStateArray();
        AnimationPlayer.setupFrame(screens[2], 1, 2, 0);
        AnimationPlayer.setTitle(screens[2], text, (Image) null, 1);
        AnimationPlayer.setItem(screens[2], 1, 1, msg4, (Image[]) null, 0);
        // When over the limit, the stopped screen offers 6 (quit); otherwise it offers 5, which
        // resumes timing.
        if (launches > maxLaunches)
        {
            AnimationPlayer.setSoftKey(screens[2], 6, 1);
        }
        else
        {
            AnimationPlayer.setSoftKey(screens[2], 5, 1);
        }
        AnimationPlayer.setSize(screens[2], MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
    }

    // updates timer
    public final void advanceTimer(int ticks)
    {
        if (timing && timeLimit != 0)
        {
            elapsed += ticks;
            // Strictly greater: with a 30000 limit, the state changes only once elapsed passes
            // 30000, then timing stops and the midlet is asked to enter state 5.
            if (elapsed > timeLimit)
            {
                state = 1;
                timing = false;
                GameMidlet.getInstance().setState(0x5);
            }
        }
    }

    // returns the title text, or null when trial mode is off
    public final String getTitle()
    {
        if (!enabled)
        {
            return null;
        }
        // String 51 is returned only in trial mode.
        return MainCanvas.getString(51);
    }

    // returns 4 in trial mode, 2 otherwise
    public final int getType()
    {
        if (enabled)
        {
            return 4;
        }
        return 2;
    }
}
