/*
 * Shows a set of link screens, one per configured link, plus an exit screen and an options screen,
 * all kept in static state. init reads a four-column layout table, builds the link list from an
 * app string split on "!.!" and creates one AnimationPlayer screen per non-null link. update runs
 * each tick: it picks the screen from mode, resets it when it changes and reacts to its result,
 * while handleKey moves mode with keys 4 and 6. Confirming starts a thread that runs run, which
 * requests currentUrl and falls back to the options screen. Leaving returns 2 and drops all
 * screens.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Link menu with screen building and navigation.
 */
public final class LinkMenu implements Runnable
{
    /**
     * The screen actually shown; update compares it by reference with the one mode asks for to
     * detect a change.
     */
    private static Object[]   menuScreen;
    private static Object[][] items;
    private static String     currentUrl;
    /**
     * The wanted screen: an item index when 0 or more, -1 for options, -2 for exit; update copies
     * it into selected only after resetting that screen, so selected lags by one update.
     */
    private static int        mode;
    private static int        selected;
    /**
     * The item index to return to after the exit screen has been confirmed.
     */
    private static int        savedSelected;
    public static int         elapsedTicks;

    // links for each menu item
    private static String[]   urls;
    private static Object[]   optionsScreen;
    private static Object[]   exitScreen;
    private static Image      leftArrow;
    private static Image      rightArrow;
    /**
     * The command id that confirms an item; init passes 34.
     */
    private static int        selectCommand;
    /**
     * Indexed [column][entry]; init uses row 1 for titles, row 3 for icons, row 0 for descriptions
     * and row 2 for backgrounds.
     */
    private static int[][]    layout;
    /**
     * The number of non-null links; the side arrows are loaded and drawn only when it exceeds 1.
     */
    private static int        itemCount;

    // tick update handler
    public static int update(int ticks)
    {
        GameMidlet.skipNextLoadReport();
        int result = 0;
        elapsedTicks += ticks;
        // For example, an empty link string yields zero links, so the menu exits on its first
        // update.
        if (urls.length == 0)
        {
            return 0x2;
        }
        Object[] menuState = null;
        // Negative values other than -1 and -2 leave menuState null.
        if (mode >= 0)
        {
            menuState = items[mode];
        }
        else if (mode == -1)
        {
            menuState = optionsScreen;
        }
        else if (mode == -2)
        {
            // exit screen
            menuState = exitScreen;
        }

        // the wanted screen is shown, handle its result
        if (menuScreen != null && menuScreen == menuState)
        {
            // fetch animation data for current frame
            final int[] choice = AnimationPlayer.updateLayout(menuScreen, ticks);
            if (choice != null)
            {
                // A negative selected means the options or exit screen is showing; on the options
                // screen any choice leaves the menu.
                if (selected < 0)
                {
                    if (selected == -2)
                    {
                        // The item screen comes back on the next update, unless the request thread
                        // has already set mode to -1 by then.
                        mode = savedSelected;
                        // The confirm screen offers only OK: the chosen link goes to the platform.
                        new Thread(new LinkMenu()).start();
                    }
                    else
                    {
                        // leave the menu
                        result = 2;
                    }
                }
                else if (choice[1] == selectCommand)
                {
                    // get url for clicked selection
                    currentUrl = urls[selected];
                    savedSelected = selected;
                    mode = -2;
                }
                else
                {
                    // leave the menu
                    result = 2;
                }
            }
        }
        else
        {
            // update selection
            selected = mode;
            menuScreen = menuState;
            AnimationPlayer.reset(menuScreen);
        }

        // leaving the menu, reset state and clear data
        if (result != 0)
        {
            // items is null after this, so init must run again before the next update.
            selected = 0;
            mode = 0;
            MainCanvas.clearCommands();
            menuScreen = null;
            items = null;
            optionsScreen = null;
            exitScreen = null;
            leftArrow = null;
            rightArrow = null;
        }
        return result;
    }

    // paint handler
    public static void paint(Graphics graphics)
    {
        // paint goes by selected, not mode, so it always draws the screen update last reset.
        if (selected < 0)
        {
            if (selected == -1)
            {
                AnimationPlayer.paintAt(optionsScreen, graphics, 0, 0);
            }
            // exit screen
            if (selected == -2)
            {
                AnimationPlayer.paintAt(exitScreen, graphics, 0, 0);
            }
            return;
        }

        // draw menu if we have a screen
        if (menuScreen != null)
        {
            int offset = 0;
            if (itemCount > 1)
            {
                // The item screen shifts right to make room for the left arrow; buildMenuScreens
                // has already narrowed it by both arrow widths plus 10.
                offset = rightArrow.getWidth() + 5;
            }

            // draw screen, arrows move back and forth over time
            AnimationPlayer.paintAt(menuScreen, graphics, offset, 0);
            if (selected > -1 && itemCount > 1)
            {
                // i cycles 0 to 4, one step per 120 ticks; for example, at 360 ticks i = 3, which
                // puts the left arrow at x 2 and the right arrow 2 pixels from the right edge, so
                // both drift outward and then jump back.
                final int i = elapsedTicks / 120 % 5;
                graphics.drawImage(leftArrow, 5 - i, MainCanvas.getScreenHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                graphics.drawImage(rightArrow, MainCanvas.getScreenWidth() - 5 + i, MainCanvas.getScreenHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }

    // input handler
    public static void handleKey(int keyCode, int type)
    {
        if (menuScreen != null)
        {
            // Navigation needs the item table and an item screen; on the options or exit screen
            // the keys only reach that screen.
            if (items != null)
            {
                int key = 0;
                // Only a press (type 0) maps the key code; otherwise key stays 0 and no navigation
                // happens.
                if (type == 0)
                {
                    key = MainCanvas.mapKeyCode(keyCode);
                }
                if (selected >= 0)
                {
                    // previous item
                    if (key == Canvas.KEY_NUM4)
                    {
                        // Wraps around; with 3 items, going back from 0 gives 2, and going forward
                        // from 2 gives 0. Only mode changes here, and the screen swap waits for
                        // the next update.
                        --mode;
                        if (mode < 0)
                        {
                            mode = items.length - 1;
                        }
                    }
                    // next item
                    else if (key == Canvas.KEY_NUM6)
                    {
                        ++mode;
                        if (mode > items.length - 1)
                        {
                            mode = 0;
                        }
                    }
                }
            }
            // Every event also reaches the shown screen, which is how its soft keys produce the
            // choice that update reads.
            AnimationPlayer.handleEvent(menuScreen, keyCode, type);
        }
    }

    /**
     * Returns one entry per "!.!"-separated segment of string 5. A segment of "none" gives null,
     * "nolink" or an empty segment gives "nolink", and any other link gains whichever of the aid,
     * clk, car and lng parameters it lacks. A per-index app property can then replace each entry.
     */
    private static String[] buildUrls()
    {
        String property = MainCanvas.getStringByIndex(5);
        // A missing string gives a single null entry, so no item screens are built.
        if (property == null)
        {
            return new String[]
            { null };
        }

        // count the links separated by "!.!"
        int count = 0;
        int separator;
        // Counts segments; "a!.!b!.!c" gives 3, while "a!.!" gives 1 because the start passes the
        // end, and an empty string gives 0.
        for (int start = 0; start < property.length(); start = separator + "!.!".length())
        {
            count++;
            if ((separator = property.indexOf("!.!", start)) == -1)
            {
                break;
            }
        }

        final String[] links = new String[count];

        // start of the current link
        int start = 0;

        // language code
        final String language = MainCanvas.getString(155);

        // add properly formatted URLs to links
        for (int i = 0; i < count; i++)
        {
            int end = property.indexOf("!.!", start);
            if (end == -1)
            {
                end = property.length();
            }
            // Adjacent separators produce an empty segment, which becomes "nolink".
            if (start < end)
            {
                String link = property.substring(start, end);
                if ("none".equals(link))
                {
                    links[i] = null;
                }
                else if (!"nolink".equals(link))
                {
                    // add baseline params to link
                    if (link.indexOf("aid=") == -1)
                    {
                        link = link + "&aid=APP_ID";
                    }
                    if (link.indexOf("clk=") == -1)
                    {
                        link = link + "&clk=0";
                    }
                    if (link.indexOf("car=") == -1)
                    {
                        link = link + "&car=" + MainCanvas.getStringByIndex(2);
                    }
                    if (link.indexOf("lng") == -1)
                    {
                        link = link + "&lng=" + language;
                    }
                    links[i] = link;
                }
                else
                {
                    links[i] = "nolink";
                }
            }
            else
            {
                links[i] = "nolink";
            }

            // a per-item property overrides the link
            final String itemProperty = MainCanvas.getAppProperty("DCHOC-GMG-" + i);
            if (itemProperty != null && !itemProperty.equals(""))
            {
                String link = itemProperty.trim();
                if (link.equals("none") || link.equals(MainCanvas.getStringByIndex(25)))
                {
                    link = null;
                }
                links[i] = link;
            }
            // When the last segment ran to the end of the string, start passes the length, which
            // does no harm because the loop is bounded by count.
            start = end + "!.!".length();
        }
        return links;
    }

    // reads the menu layout table
    private static void loadLayout()
    {
        final byte[] data = MainCanvas.readResource(0x10003);
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        final DataInputStream dataStream = new DataInputStream(byteStream);
        try
        {
            // Read as a signed byte, so at most 127 entries fit; each entry is four ints, stored
            // column by column.
            final byte layoutSize = dataStream.readByte();

            // four ids per entry
            layout = new int[4][layoutSize];
            for (int k = 0; k < layoutSize; k++)
            {
                for (int n = 0; n < 4; n++)
                {
                    layout[n][k] = dataStream.readInt();
                }
            }
            dataStream.close();
            byteStream.close();
            return;
        }
        catch (IOException exception)
        {
            // On a read error the method returns without closing the streams, and layout may be
            // only partly filled.
            return;
        }
    }

    // main init call
    public static void init()
    {
        loadLayout();
        // Defines command 34 with label 154 and no icon; this is the Select command passed to
        // buildMenu below, with 5 as Back.
        MainCanvas.defineCommand(34, 154, null, 0);
        final String[] links = buildUrls();
        buildMenu(layout[0x1], layout[0x3], layout[0x0], layout[0x2], links, 34, 5);
        return;
    }

    private static void buildMenu(int[] titleIds, int[] iconIds, int[] descriptionIds, int[] backgroundIds, String[] urls, int selectCommand, int backCommand)
    {
        // Every id column must be at least as long as titleIds, and buildMenuScreens indexes these
        // arrays by link index, so the link list must not be longer.
        final int count = titleIds.length;
        final String[] title = new String[count];
        final Image[] icon = new Image[count];
        final String[] description = new String[count];
        final Image[] background = new Image[count];
        for (int i = 0; i < count; i++)
        {
            title[i] = MainCanvas.getString(titleIds[i]);
            icon[i] = MainCanvas.loadImage(iconIds[i]);

            description[i] = MainCanvas.getString(descriptionIds[i]);
            background[i] = MainCanvas.loadImage(backgroundIds[i]);
        }
        buildMenuScreens(title, icon, description, background, urls, selectCommand, backCommand);
        return;
    }

    private static void buildMenuScreens(String[] titles, Image[] icons, String[] descriptions, Image[] backgrounds, String[] urls, int selectCommand, int backCommand)
    {
        // Set to the full list here and then replaced below by a compacted copy. For example,
        // links {a, null, b} give itemCount 2, urls {a, b}, and screens built from indexes 0 and
        // 2.
        LinkMenu.urls = urls;
        itemCount = 0;
        for (int a = 0; a < urls.length; a++)
        {
            if (urls[a] != null)
            {
                itemCount++;
            }
        }

        LinkMenu.selectCommand = selectCommand;
        int arrowSpace = 0;
        if (itemCount > 1)
        {
            LinkMenu.leftArrow = MainCanvas.loadImage(65537);
            LinkMenu.rightArrow = MainCanvas.loadImage(65538);
            // Both arrow widths plus 5 pixels of padding on each side are taken off every item
            // screen's width.
            arrowSpace = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }

        // one entry per non-null link
        LinkMenu.urls = new String[itemCount];
        LinkMenu.items = new Object[itemCount][];

        int screenIndex = 0;

        // generate a menu screen for each link
        for (int i = 0; i < urls.length; i++)
        {
            if (urls[i] != null)
            {
                LinkMenu.urls[screenIndex] = urls[i];

                // This is passed to setupFrame and is 1 only when a background image exists.
                int hasImage = 0;
                Image icon = null;
                if (icons != null && icons[i] != null)
                {
                    icon = icons[i];
                }

                String itemTitle = null;
                if (titles != null && titles[i] != null)
                {
                    itemTitle = titles[i];
                }

                Image background = null;
                if (backgrounds != null && backgrounds[i] != null)
                {
                    background = backgrounds[i];
                    hasImage = 1;
                }

                String description = null;
                if (descriptions != null && descriptions[i] != null)
                {
                    final String text = descriptions[i];
                    // The description is suffixed with MainCanvas.getLevelText(2).
                    description = text + MainCanvas.getLevelText(2);
                }

                // create menu screen
                final Object[] menuScreen = GameMidlet.newStateArray();
                AnimationPlayer.setupFrame(menuScreen, 1, 2, hasImage);

                // set image, name, icon, text elements
                AnimationPlayer.setTitle(menuScreen, itemTitle, icon, 1);
                // With a background, item 0 holds the image and item 1 the text; without one, the
                // text goes in item 0.
                if (background != null)
                {
                    AnimationPlayer.setItem(menuScreen, 0, 1, null, new Image[]
                    { background }, 0);
                    AnimationPlayer.setItem(menuScreen, 1, 1, description, (Image[]) null, 0);
                }
                else
                {
                    AnimationPlayer.setItem(menuScreen, 0, 1, description, (Image[]) null, 0);
                }

                // align menu screen
                AnimationPlayer.setSoftKey(menuScreen, selectCommand, 0);
                AnimationPlayer.setSoftKey(menuScreen, backCommand, 1);
                AnimationPlayer.setSize(menuScreen, MainCanvas.getScreenWidth() - arrowSpace, MainCanvas.getScreenHeight());

                // add screen to item table
                LinkMenu.items[screenIndex++] = menuScreen;
            }
        }

        // exit screen
        final String title = MainCanvas.getString(52);
        final Object[] menuScreen = GameMidlet.newStateArray();
        AnimationPlayer.setupFrame(menuScreen, 1, 1, 0);
        AnimationPlayer.setTitle(menuScreen, title, (Image) null, 1);
        AnimationPlayer.setItem(menuScreen, 0, 1, MainCanvas.getString(156), (Image[]) null, 0);
        AnimationPlayer.setSoftKey(menuScreen, 1, 0);
        AnimationPlayer.setSize(menuScreen, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
        LinkMenu.exitScreen = menuScreen;

        // options screen
        final Object[] optionsScreen = GameMidlet.newStateArray();
        AnimationPlayer.setupFrame(optionsScreen, 1, 1, 0);
        AnimationPlayer.setTitle(optionsScreen, title, (Image) null, 1);
        AnimationPlayer.setItem(optionsScreen, 0, 1, MainCanvas.getString(157), (Image[]) null, 0);
        AnimationPlayer.setSoftKey(optionsScreen, 1, 0);
        AnimationPlayer.setSize(optionsScreen, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
        LinkMenu.optionsScreen = optionsScreen;
    }

    // requests the chosen url, shows the options screen if that fails
    public final void run()
    {
        // This runs on its own thread; on failure mode -1 makes the next update show the options
        // screen.
        if (!GameMidlet.requestUrl(currentUrl))
        {
            mode = -1;
        }
    }
}
