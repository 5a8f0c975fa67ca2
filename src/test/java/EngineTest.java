/*
 * Calls private static methods of AnimationPlayer through reflection, on the class that the
 * started game loaded, and checks page history, text wrapping, choice items, item removal, image
 * decoding, the decode queue and gradients. Each test starts the game, moves to a page with key
 * presses, and then calls the methods directly on that page's layout arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** The page, menu and image rules of AnimationPlayer that every page of the game rests on. */
public class EngineTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness and record
     * store.
     */
    private final Game game = new Game();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * The methods are static, so they are invoked with a null receiver; a throw inside arrives
     * wrapped by reflection.
     */
    private Object run(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = game.type("AnimationPlayer").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private void setStatic(String field, Object value) throws Exception {
        Field f = game.type("AnimationPlayer").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private Object[] scene() throws Exception {
        return (Object[]) game.get(game.midlet(), "currentScene");
    }

    private static int[] slots(Object[] layout) {
        // Slot 17 of a layout holds its int settings, such as slots 19, 31, 36 and 50 used below.
        return (int[]) layout[17];
    }

    @Test(timeout = 120000)
    public void backWithAnEmptyHistoryStaysAndTextPagesWrapAndMeasureChoices() throws Exception {
        game.start();
        assertTrue(game.waitPage(8));
        // The scene's int slots; index 7 must stay 0 before and after the -3 jump for the page to
        // count as unchanged.
        int[] s = (int[]) scene()[15];
        assertEquals(0, s[7]);
        run("jumpTo", new Class<?>[] {Object[].class, int.class}, scene(), -3);
        assertEquals(0, s[7]);
        assertEquals(8, game.page());

        game.toMenu();
        // From the main menu, three UP presses and a SELECT reach page 1, the info page.
        game.keys("UP", "UP", "UP", "SELECT");
        assertTrue(game.waitPage(1));
        Object[] text = (Object[]) scene()[18];
        // A character wider than the line takes a line of its own.
        setStatic("activeState", text[21]);
        assertArrayEquals(new String[] {"W", "W"}, (String[]) run("wrapText",
                new Class<?>[] {String.class, int.class, int.class, int.class}, "WW", 3, 0, 0));

        // A choice item on a text page (mode 1) is measured like one in a list.
        assertEquals(1, slots(text)[31]);
        run("setChoiceItem", new Class<?>[] {Object[].class, int.class, String.class, Image[].class, String[].class,
                Image[].class, int.class}, text, 0, "Sound", null, new String[] {"On", "Off"}, null, 0);
        // A 176 by 200 layout must give the first measured size a positive value, which shows the
        // choice item was measured.
        run("layout", new Class<?>[] {Object[].class, int.class, int.class, boolean.class}, text, 176, 200, false);
        assertTrue(((int[]) text[13])[0] > 0);
    }

    @Test(timeout = 120000)
    public void levelSelectItemsAreRemovedAndTheChoiceTextShowsAwayFromTheLeftEdge() throws Exception {
        game.start().toMenu();
        game.keys("DOWN", "DOWN", "SELECT");
        assertTrue(game.waitPage(15));
        Object[] list = (Object[]) scene()[18];
        // Item id 5 in slot 0 means the choice item is in slot 1.
        int item = ((int[]) list[6])[0] == 5 ? 0 : 1;
        assertEquals(8, slots(list)[19]);
        // The background colour is a known value, so any pixel of another colour counts as drawn.
        Image image = Image.createImage(240, 40);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 240, 40);
        run("drawChoiceValue", new Class<?>[] {Object[].class, Graphics.class, int.class, int.class, int.class, int.class,
                int.class}, list, g, item, 70, 10, 100, 20);
        int[] band = new int[20 * 20];
        // Samples a 20 by 20 square at x 110, which is 40 pixels into the 100-wide value box that
        // starts at x 70.
        image.getRGB(band, 0, 20, 110, 10, 20, 20);
        int drawn = 0;
        for (int pixel : band) {
            drawn += (pixel & 0xffffff) != 0x123456 ? 1 : 0;
        }
        assertTrue(drawn > 0);

        // Removing the selected items one by one leaves no selection on the empty slots.
        Class<?>[] remove = {Object[].class, int.class};
        // Each occupied slot is made the selection before it is removed, so the selection slot
        // must end at -1 and not on an empty slot.
        for (int i = 0; i < slots(list)[36]; i++) {
            if (((int[]) list[6])[i] != -1) {
                slots(list)[50] = i;
                run("removeItem", remove, list, i);
            }
        }
        assertEquals(-1, slots(list)[50]);
    }

    @Test(timeout = 120000)
    public void imagesQueuedOrBrokenAndGradientsOfOneRowAreHandled() throws Exception {
        game.start().toMenu();
        // An image block that does not decode gives no frame.
        assertNull(run("loadScaledFrame", new Class<?>[] {int.class, int.class, int.class}, 0x300000, 0, 1024));

        // An image queued after part of the queue was decoded is still ahead of the cursor.
        Class<?>[] enqueue = {int.class, int.class, int.class, int.class, int.class};
        run("clearQueue", new Class<?>[0]);
        // Queue entries take 5 ints, and the second int holds the second argument.
        run("enqueue", enqueue, 0, 50, 0, 0, 1);
        run("enqueue", enqueue, 1, 60, 0, 0, 1);
        // With the cursor past entry 0 (50), the entry for 40 is placed at index 1, ahead of 60 at
        // index 2, although 40 is below the 50 already decoded.
        setStatic("queueNext", 1);
        run("enqueue", enqueue, 2, 40, 0, 0, 1);
        int[] queue = (int[]) game.get(game.type("AnimationPlayer"), "decodeQueue");
        assertEquals(40, queue[5 + 1]);
        assertEquals(60, queue[10 + 1]);
        run("clearQueue", new Class<?>[0]);

        // A gradient one row high is filled with its first colour.
        Image image = Image.createImage(10, 1);
        run("fillGradientRect", new Class<?>[] {Graphics.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class}, image.getGraphics(), 0, 0, 10, 1, 0xff0000, 0x0000ff, 1);
        int[] row = new int[10];
        image.getRGB(row, 0, 10, 0, 0, 10, 1);
        // With a single row, the middle pixel must carry the start colour and not a blend.
        assertEquals(0xff0000, row[5] & 0xffffff);
    }
}
