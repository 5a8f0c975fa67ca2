/*
 * Drives start-up as a step machine: update calls runLoadStep once per tick, and render draws the
 * first half of a progress bar meanwhile. When the steps are done, the built scene becomes pending
 * and the next update swaps it in. After that, update, render, handleInput and setState all
 * forward to AnimationPlayer on currentScene. While sceneLoadPercent is not -1, render shows the
 * second half of the bar instead of the scene. setLanguage switches the string language and
 * rereads the soft-key command table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCPinata extends GameMidlet
{
    // member variables
    private Object[] loadedScene;
    /**
     * currentScene is what update, render and input act on; pendingScene is only set when loading
     * ends, and update copies it over by reference comparison.
     */
    private Object[] currentScene;
    private Object[] pendingScene;

    // loading state
    private boolean loaded;
    private boolean loading;
    /**
     * Fixed at 6 on the first call; loadStep is the index of the next step to run and also feeds
     * the progress bar in render.
     */
    private int loadSteps;
    private int loadStep;
    /**
     * Refreshed from AnimationPlayer.getProgressPercent on each update; any value other than -1
     * makes render draw the bar instead of painting the scene.
     */
    private int sceneLoadPercent;
    private boolean commandsLoaded;

    // fonts
    private Object[] smallFont;
    /**
     * Each is a three-slot array filled by AnimationPlayer.setFont in loadFonts; they stay null if
     * that step fails.
     */
    private Object[] mediumFont;
    private Object[] largeFont;

    // update dispatcher
    public final void update(int ticks)
    {
        // Until loading completes, each call runs at most one load step and never touches a scene.
        if (!loaded)
        {
            runLoadStep();
            return;
        }

        // switch to the pending scene
        if (pendingScene != currentScene)
        {
            currentScene = pendingScene;
        }
        if (currentScene != null)
        {
            AnimationPlayer.update(currentScene, ticks);
            // The percentage is only refreshed while it differs from -1, so once it becomes -1 it
            // stays there.
            if (sceneLoadPercent != -1)
            {
                sceneLoadPercent = AnimationPlayer.getProgressPercent(currentScene);
            }
        }
        return;
    }

    // loads assets in sequential steps, one step per call
    private void runLoadStep()
    {
        // first call only sets up the step counter
        if (!loading)
        {
            // With 6 steps, the first call only arms the counter, calls 2 to 7 run steps 0 to 5,
            // and the 8th call finishes, so loading spans eight update calls.
            loadSteps = 6;
            loadStep = 0;
            loading = true;
            return;
        }

        // run the next step while steps remain
        if (loadStep < loadSteps)
        {
            switch (loadStep)
            {
                case 0:
                    initEngine();
                    break;
                case 1:
                    loadFonts();
                    break;
                case 2:
                    loadSprites();
                    break;
                case 3:
                    // create scene data and scene
                    Object[] scene = new Object[19];
                    Object[] sceneData = new Object[17];
                    MainCanvas.initGame(sceneData, this, largeFont, mediumFont);
                    // The scene must be created after the fonts from step 1, because initGame
                    // reads largeFont and mediumFont.
                    AnimationPlayer.init(scene, 65536, sceneData);
                    // Kept out of currentScene, so nothing draws it or sends it input until the
                    // final call publishes it through pendingScene.
                    loadedScene = scene;
                    break;
                case 4:
                    loadCommands();
                    break;
                case 5:
                    // advance the player through all of its steps
                    for (int i = 0; i < AnimationPlayer.getQueueSize(); i++) {
                        AnimationPlayer.processQueued();
                    }
                    break;
                default:
                    break;
            }
            // The counter advances whether or not the step succeeded, because loadFonts and
            // loadCommands swallow their IOExceptions.
            ++loadStep;
            return;
        }

        // loading finished
        loaded = true;
        loading = false;
        // The scene is handed over through pendingScene, not set directly, so the switch happens
        // at the top of the next update.
        pendingScene = loadedScene;
        resetFrameTiming();
    }

    private static void initEngine()
    {
        AnimationPlayer.loadPalettes();
    }

    // creates the three text styles
    private void loadFonts()
    {
        try
        {
            // All three are monospace: small plain, small bold and medium bold.
            Font sysFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font sysFontBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font sysFontLg = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

            // set fonts
            Object[] fontSmall = new Object[3];
            // Colours follow the RGB values given: small is black, medium white and large yellow.
            AnimationPlayer.setFont(fontSmall, sysFont, 0x0, -1);
            smallFont = fontSmall;
            Object[] fontMedium = new Object[3];
            AnimationPlayer.setFont(fontMedium, sysFontBold, 0xffffff, 0);
            mediumFont = fontMedium;
            Object[] fontLarge = new Object[3];
            AnimationPlayer.setFont(fontLarge, sysFontLg, 0xffff00, 0);
            largeFont = fontLarge;
            AnimationPlayer.setDefaultStyles(largeFont, smallFont, mediumFont);
            return;
        }
        catch (IOException exception)
        {
            // ignored
        }
        return;
    }

    // creates the shared animation pair
    private static void loadSprites()
    {
        // Each call loads three frame ids, and the two players built from the frame sets are
        // registered together as the scroll arrows.
        Object[][] frames1 = AnimationPlayer.loadFrames(new int[]{0x50005, 0x50007, 0x50006});
        Object[][] frames2 = AnimationPlayer.loadFrames(new int[]{0x50008, 0x5000a, 0x50009});
        AnimationPlayer.setScrollArrows(new AnimationPlayer(frames1, true), new AnimationPlayer(frames2, true));
    }

    // reads the 11-byte soft-key command records
    private void loadCommands()
    {
        // The command table is read at most once until setLanguage clears the flag.
        if (commandsLoaded)
        {
            return;
        }

        byte[] data = MainCanvas.readResource(0x310003);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        int bytesRead = 0;
        int length = data.length;

        try
        {
            while (bytesRead < length)
            {
                // The fields are a 1-byte command id, a 4-byte label id, a 1-byte image type, a
                // 4-byte icon id and a 1-byte priority, for 11 bytes in total.
                final int commandId = stream.read();
                final int labelId = stream.readInt();
                final int type = stream.read();
                // Type 1 takes the icon from AnimationPlayer's images; any other type loads it
                // through MainCanvas.loadImage.
                final boolean spriteImage = type == 1 ? true : false;

                final int iconId = stream.readInt();
                final int priority = stream.read();
                // The loop stops once this count reaches the array length, so a trailing partial
                // record raises EOFException, which the catch absorbs.
                bytesRead += 11;

                Image icon = null;
                // An id of -1 registers the command with no icon.
                if (iconId != -1)
                {
                    if (spriteImage)
                    {
                        icon = AnimationPlayer.getImage(iconId);
                    }
                    else
                    {
                        icon = MainCanvas.loadImage(iconId);
                    }
                }
                MainCanvas.defineCommand(commandId, labelId, icon, priority);
            }
        }
        catch (IOException exception)
        {
            // ignored
        }
        // Set even after a read error, so a truncated table is not read again until setLanguage
        // clears the flag.
        commandsLoaded = true;
    }

    // rendering controller
    public final void render(Graphics graphics)
    {
        if (loading)
        {
            // Load steps fill the first half of the bar; for example, after 3 of 6 steps the bar
            // shows 3 * 50 / 6 = 25 percent.
            drawProgressBar(graphics, loadStep * 50 / loadSteps);
            return;
        }

        if (currentScene != null)
        {
            if (sceneLoadPercent != -1)
            {
                // second half of the progress bar
                drawProgressBar(graphics, 50 + (sceneLoadPercent >> 1));
                return;
            }
            AnimationPlayer.paintState(currentScene, graphics);
        }
        return;
    }

    // input dispatcher
    public final void handleInput(int key, int action)
    {
        // Keys are dropped during loading because there is no published scene yet.
        if (loading)
        {
            return;
        }

        if (currentScene != null)
        {
            AnimationPlayer.handleInput(currentScene, key, action);
        }
        return;
    }

    // state dispatcher
    public final void setState(int state)
    {
        if (loading)
        {
            return;
        }

        if (currentScene != null)
        {
            // State 1 stops the scene and state 5 disposes it; any other value does nothing, and
            // currentScene stays set after dispose.
            if (state == 1)
            {
                AnimationPlayer.stop(currentScene);
                return;
            }
            if (state == 5)
            {
                AnimationPlayer.dispose(currentScene);
            }
        }
        return;
    }

    // switches the language
    public final void setLanguage(int language)
    {
        if (loaded)
        {
            // The scene is restarted only once loading has finished, because before that
            // loadedScene may not exist yet.
            AnimationPlayer.start(loadedScene);
        }
        MainCanvas.setCurrentLanguage(language);
        // The flag is cleared so the next line reads the command records in the new language.
        commandsLoaded = false;
        loadCommands();
        return;
    }

    // draws a progress bar centred on a white screen
    public static void drawProgressBar(Graphics graphics, int progress)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());

        // outer bar
        final int barWidth = 88 * MainCanvas.getScreenWidth() / 176;
        int barHeight = 8 * MainCanvas.getScreenHeight() / 208;
        if (barHeight < 5)
        {
            barHeight = 5;
        }
        // Subtraction binds tighter than the shift, so this is (screen width - bar width) / 2.
        final int barLeft = MainCanvas.getScreenWidth() - barWidth >> 1;
        final int barTop = MainCanvas.getScreenHeight() - barHeight >> 1;

        // inner bar
        final int innerWidth = (barWidth - 4) * progress / 100;
        graphics.setColor(0x0);

        // draw
        graphics.drawRect(barLeft, barTop, barWidth - 1, barHeight - 1);
        graphics.fillRect(barLeft + 2, barTop + 2, innerWidth, barHeight - 4);
    }
}
