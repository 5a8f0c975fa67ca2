import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void reachesMainMenu() throws Exception {
        Game game = new Game().start();
        try {
            assertTrue(game.waitPage(0));
        } finally {
            game.stop();
        }
    }
}
