/*
 * Starts a level and checks that play freezes and then resumes on the same level object, both from
 * the pause key and when another screen hides the canvas. playerY is read twice 300 ms apart to
 * show whether the game loop is moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/** Pause and resume, from the pause key and when the phone hides the game. */
public class PauseTest {
    private final Game game = new Game();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private Object running() throws Exception {
        game.start().toMenu();
        Object level = game.play();
        // Two presses of 5 bring the level to state 2, where the player moves.
        game.keys("5", "5");
        assertTrue(game.waitField(level, "state", 2));
        return level;
    }

    @Test
    public void thePauseKeyOpensThePauseMenuAndResumeGoesOnWithTheSameRun() throws Exception {
        Object level = running();
        game.press("SOFT2");
        assertTrue(game.waitPage(2));
        int y = (Integer) game.get(level, "playerY");
        // An unchanged playerY after 300 ms shows the loop is stopped while paused.
        Thread.sleep(300);
        assertEquals(y, game.get(level, "playerY"));
        game.press("SELECT");
        assertTrue(game.waitPage(34));
        // Resume must keep the same level object, not build a new run.
        assertSame(level, game.sceneData()[3]);
        assertTrue(game.waitFor(new Game.Check() {
            public boolean ok() throws Exception { return (Integer) game.get(level, "playerY") != y; }
        }, 5000));
    }

    @Test
    public void aPhoneInterruptionStopsTheGameAndComesBackInThePauseMenu() throws Exception {
        final Object level = running();
        Display display = Display.getDisplay(game.midlet());
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, which sets the midlet's paused flag.
        display.setCurrent(new Form("Call"));
        assertTrue(game.waitFor(new Game.Check() {
            public boolean ok() throws Exception { return (Boolean) game.get(game.midlet(), "paused"); }
        }, 5000));
        int y = (Integer) game.get(level, "playerY");
        Thread.sleep(300);
        assertEquals(y, game.get(level, "playerY"));
        display.setCurrent(canvas);
        // Returning to the canvas lands in the pause menu on page 2, not straight back in play.
        assertTrue(game.waitPage(2));
        game.press("SELECT");
        assertTrue(game.waitPage(34));
        assertSame(level, game.sceneData()[3]);
    }
}
