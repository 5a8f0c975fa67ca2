/*
 * Checks the build code shown on the info page, the digit cheat sequence and its restart on a
 * wrong key, and exit from the main menu, each on a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Help and info with the build code, the cheat entry, and exit. */
public class HelpAndExitTest {
    private final Game game = new Game();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void theInfoPageShowsTheBuildCodeMadeFromSettingTwo() throws Exception {
        // The extra JAD property feeds the setting that ends the build code.
        game.start("DCHOC-2: 12").toMenu();
        game.keys("UP", "UP", "UP", "SELECT");
        assertTrue(game.waitPage(1));
        // Group 4 of the info layout's wrapped lines holds the build text, joined back into one
        // string.
        String[][] lines = (String[][]) ((Object[]) game.sceneData()[10])[18];
        StringBuilder text = new StringBuilder();
        for (String line : lines[4]) {
            text.append(line);
        }
        // 1141 * 10000 + 12 = 11410012, written in base 36 upper case.
        assertEquals("Info: build " + Integer.toString(1141 * 10000 + 12, 36).toUpperCase(), text.toString().trim());
    }

    @Test
    public void theCheatSequenceUnlocksTheStagesAndAWrongKeyStartsItAgain() throws Exception {
        game.start().toMenu();
        // The 1 breaks the sequence, so nothing unlocks and no overlay is set.
        game.keys("7", "3", "6", "4", "8", "4", "1", "6");
        assertNull(game.sceneData()[11]);
        assertEquals(1, game.get(game.type("MainCanvas"), "stageUnlocked"));
        // Entered again from its first key, the sequence unlocks all 10 stages and sets the
        // overlay slot.
        game.keys("7", "3", "6", "4", "8", "4", "6");
        Thread.sleep(200);
        assertNotNull(game.sceneData()[11]);
        assertEquals(10, game.get(game.type("MainCanvas"), "stageUnlocked"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        game.start().toMenu();
        game.press("SOFT2");
        assertTrue(game.waitFor(new Game.Check() {
            // Exit counts only when the midlet is destroyed and its game thread has ended.
            public boolean ok() throws Exception { return game.destroyed() && !((Thread) game.get(game.type("GameMidlet"), "gameThread")).isAlive(); }
        }, 5000));
        // page() reports 42 after exit.
        assertEquals(42, game.page());
    }
}
