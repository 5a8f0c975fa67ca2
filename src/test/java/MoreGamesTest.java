/*
 * Opens the offers page from the main menu, moves to the second offer and checks that only a
 * second SELECT sends a platform request, while the page stays put.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** More games. Browse the offers and open one. */
public class MoreGamesTest {
    private final Game game = new Game();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void theConfirmedSecondOfferGoesToThePlatform() throws Exception {
        game.start().toMenu();
        game.keys("DOWN", "SELECT");
        assertTrue(game.waitPage(30));
        Thread.sleep(300);
        // The first SELECT on the offer must not request anything yet.
        game.keys("RIGHT", "SELECT");
        Thread.sleep(300);
        assertTrue(game.urls.isEmpty());
        game.press("SELECT");
        assertTrue(game.waitFor(new Game.Check() {
            public boolean ok() { return !game.urls.isEmpty(); }
        }, 5000));
        String url = game.urls.get(0);
        // The harness records each platformRequest URL instead of opening it.
        assertTrue(url, url.startsWith("http://localhost:8080/games?id=swing&"));
        assertEquals(30, game.page());
    }
}
