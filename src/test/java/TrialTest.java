/*
 * Drives a Game through its trial gate from JUnit, starting it, optionally with a startup string,
 * then pressing keys, waiting for a page number and reading scene fields. The After hook stops
 * whichever Game the field holds at the end, including a replacement made mid-test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The trial gate. Launch count, play-time limit, expired screen, buy/exit screen. */
public class TrialTest {
    private Game game = new Game();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /**
     * Reads the "state" field from the second element of the current scene data.
     */
    private int trialState() throws Exception {
        return (Integer) game.get(game.sceneData()[1], "state");
    }

    @Test
    public void theLaunchAfterTheLastIsRefusedAndQuits() throws Exception {
        game.start("DCHOC-12: 1").toMenu();
        assertEquals(1, game.record("pc")[0]);
        game.stop();

        // Passing the first game's store carries its launch record over, so the count read below
        // rises from 1 to 2.
        game = new Game(game.store).start("DCHOC-12: 1");
        assertTrue(game.waitPage(31));
        assertEquals(1, trialState());
        assertEquals(2, game.record("pc")[0]);
        // SOFT1 must leave the game running for half a second; only SOFT2 ends it.
        game.press("SOFT1");
        Thread.sleep(500);
        assertFalse(game.destroyed());
        game.press("SOFT2");
        assertTrue(game.waitFor(new Game.Check() {
            public boolean ok() throws Exception { return game.destroyed(); }
        }, 5000));
    }

    @Test
    public void playTimePastTheLimitLeadsToTheExpiredScreen() throws Exception {
        game.start("DCHOC-11: 1").toMenu();
        game.play();
        game.keys("5", "5");
        assertTrue(game.waitPage(32));
        assertEquals(1, trialState());
        game.press("SOFT2");
        assertTrue(game.waitFor(new Game.Check() {
            public boolean ok() throws Exception { return game.destroyed(); }
        }, 5000));
    }

    @Test
    public void theTrialItemShowsTheBuyScreenAndBackReturns() throws Exception {
        game.start().toMenu();
        game.press("SELECT");
        assertTrue(game.waitPage(33));
        assertEquals(2, trialState());
        // Timing is off on the buy page and must be back on after returning to page 0.
        assertFalse((Boolean) game.get(game.sceneData()[1], "timing"));
        game.press("SOFT2");
        assertTrue(game.waitPage(0));
        assertTrue((Boolean) game.get(game.sceneData()[1], "timing"));
    }
}
