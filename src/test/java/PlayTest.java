/*
 * Drives a level through the harness: key presses step the level's state field, and values written
 * straight into its coins, enemies, hazards, kills and timers check each reaction. Positions are
 * 8-bit fixed point, so 10 << 8 is 10 pixels. The last tests check stage unlocking through the
 * menus and the range of randomRange.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Play a level from the level select to the results and back. */
public class PlayTest {
    private final Game game = new Game();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void playsALevelToTheResultsAndBackWithoutSavingInTrial() throws Exception {
        game.start().toMenu();
        Object level = game.play();
        // The level steps through states 100, 9, 2 and 101, each reached from the one before by
        // the presses below.
        assertTrue(game.waitField(level, "state", 100));
        game.press("5");
        assertTrue(game.waitField(level, "state", 9));
        game.press("5");
        assertTrue(game.waitField(level, "state", 2));
        game.keys("4", "6");
        assertTrue(game.waitField(level, "state", 101));
        game.press("5");
        assertTrue(game.waitPage(15));
        // In trial no record store with the QGD_ prefix may be created by the run.
        for (String store : game.store.listRecordStores()) {
            assertTrue(store, !store.startsWith("QGD_"));
        }
    }

    @Test
    public void coinsEnemiesAndHazardsChangeThePlay() throws Exception {
        game.start().toMenu();
        Object level = game.play();
        game.keys("5", "5");
        assertTrue(game.waitField(level, "state", 2));
        int x = (Integer) game.get(level, "playerX");
        int y = (Integer) game.get(level, "playerY");
        int[] coin = ((int[][]) game.get(level, "coins"))[0];
        // Places the coin 10 pixels right and below the player, inside its reach, so the level
        // moves to state 3 and marks the coin.
        coin[1] = y + (10 << 8);
        coin[0] = x + (10 << 8);
        assertTrue(game.waitField(level, "state", 3));
        assertTrue(coin[3] > 0);

        int[] enemy = ((int[][]) game.get(level, "enemies"))[0];
        x = (Integer) game.get(level, "playerX");
        y = (Integer) game.get(level, "playerY");
        enemy[1] = y + (10 << 8);
        enemy[0] = x + (10 << 8);
        assertTrue(game.waitField(level, "kills", 1));
        assertTrue(enemy[3] > 0);

        assertTrue(game.waitField(level, "state", 2));
        final int[] hazard = ((int[][]) game.get(level, "hazards"))[0];
        // Clears the hazard's third field so it can fire again.
        hazard[2] = 0;
        int before = (Integer) game.get(level, "velocityY");
        x = (Integer) game.get(level, "playerX");
        y = (Integer) game.get(level, "playerY");
        // Offsetting by the hazard bounds lines the hazard box up with the player.
        hazard[1] = y - ((Integer) game.get(level, "hazardBoundsY") << 8);
        hazard[0] = x - ((Integer) game.get(level, "hazardBoundsX") << 8);
        assertTrue(game.waitFor(new Game.Check() {
            public boolean ok() { return hazard[3] == 1; }
        }, 5000));
        // Hitting the hazard should push the player upward unless the player was already rising.
        assertTrue((Integer) game.get(level, "velocityY") < 0 || before <= 0);
    }

    @Test
    public void theResultsTimeTakesAHundredPerKill() throws Exception {
        game.start().toMenu();
        Object level = game.play();
        game.keys("5", "5");
        assertTrue(game.waitField(level, "state", 2));
        game.set(level, "kills", 3);
        game.set(level, "playTime", 5000);
        // State 8 ends the run at once with the values set above.
        game.set(level, "state", 8);
        assertTrue(game.waitField(level, "state", 101));
        int[] result = (int[]) ((Object[]) game.get(level, "progress"))[1];
        assertEquals(3, result[3]);
        // 3 kills take 300 off the time, so 5000 becomes 4700 if playTime is unchanged.
        assertEquals((Integer) game.get(level, "playTime") - 300, result[2]);
    }

    @Test
    public void aLockedStageIsRefusedUntilTheStageBeforeIsPlayed() throws Exception {
        game.start().toMenu();
        game.keys("UP", "SELECT");
        assertTrue(game.waitPage(5));
        // The second stage is still locked, so the page stays at 5 after a second.
        game.keys("DOWN", "SELECT");
        Thread.sleep(1000);
        assertEquals(5, game.page());
        game.keys("UP", "SELECT");
        assertTrue(game.waitPage(15));
        game.keys("DOWN", "DOWN", "SELECT");
        assertTrue(game.waitPage(34));
        Object level = game.sceneData()[3];
        game.keys("5", "5");
        assertTrue(game.waitField(level, "state", 2));
        game.set(level, "state", 8);
        assertTrue(game.waitField(level, "state", 101));
        game.press("5");
        assertTrue(game.waitPage(15));
        // Finishing the first stage unlocks stage 2, which the same menu path then opens.
        assertEquals(2, game.get(game.type("MainCanvas"), "stageUnlocked"));
        game.press("SOFT2");
        assertTrue(game.waitPage(0));
        game.keys("UP", "SELECT");
        assertTrue(game.waitPage(5));
        game.keys("DOWN", "SELECT");
        assertTrue(game.waitPage(15));
    }

    @Test(timeout = 120000)
    public void theHazardHeightsOfALowLevelCanBeDrawn() throws Exception {
        game.start().toMenu();
        Object level = game.play();
        // The hazards of a level 1000 high start between 500 and 900.
        Method range = level.getClass().getDeclaredMethod("randomRange", int.class, int.class);
        range.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            // randomRange must stay within both of its bounds, checked over ten draws with 500 and
            // 900.
            int height = (Integer) range.invoke(level, 500, 1000 - 100);
            assertTrue(height >= 500 && height <= 900);
        }
    }
}
