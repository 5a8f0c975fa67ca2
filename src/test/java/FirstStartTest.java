import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** First start. Splash, legal, first-run language choice, trial gate, main menu. */
public class FirstStartTest {
    @Test
    public void languageChosenOnFirstStartIsKeptForTheNext() throws Exception {
        Game game = new Game().start();
        // The first start runs splash 26, legal 27, then language choice 8.
        assertTrue(game.waitPage(26));
        assertTrue(game.waitPage(27));
        assertTrue(game.waitPage(8));
        // Nothing is stored until a language is confirmed.
        assertNull(game.record("settings"));
        // DOWN picks the second language; the German menu text below confirms it.
        game.keys("DOWN", "SOFT1");
        assertTrue(game.waitPage(31));
        game.press("SOFT1");
        assertTrue(game.waitPage(0));
        assertEquals("Spielen", game.call("MainCanvas", "getString", 24));
        // Byte 0 of record 1 of "settings" holds the language index.
        assertEquals(1, game.record("settings")[0]);
        game.stop();

        // Same record store, new class loader: a restart that keeps only what was stored.
        final Game again = new Game(game.store).start();
        // Counts every page seen on the way to the trial page 31; sized for page numbers up to 56.
        final int[] seen = new int[57];
        again.waitFor(new Game.Check() {
            public boolean ok() throws Exception {
                int page = again.page();
                if (page >= 0) {
                    seen[page]++;
                }
                return page == 31;
            }
        }, 20000);
        // With a stored language, page 8 is never shown.
        assertEquals(0, seen[8]);
        assertEquals("Spielen", again.call("MainCanvas", "getString", 24));
        again.stop();
    }

    @Test
    public void splashAndLegalAreSkippedWithFire() throws Exception {
        final Game game = new Game().start();
        assertTrue(game.waitPage(26));
        game.press("SELECT");
        assertTrue(game.waitPage(27));
        game.press("SELECT");
        assertTrue(game.waitFor(new Game.Check() {
            // One second is well short of the normal splash and legal times, so reaching page 8
            // shows both were skipped.
            public boolean ok() throws Exception { return game.page() == 8; }
        }, 1000));
        game.stop();
    }

    @Test(timeout = 120000)
    public void aCorruptGameDataRecordIsResetAtStart() throws Exception {
        Game game = new Game();
        RecordStore data = game.store.openRecordStore("gamedata", true);
        // A one-byte record is too short to read; the game resets it and only stage 1 stays
        // unlocked.
        data.addRecord(new byte[] {1}, 0, 1);
        game.start().toMenu();
        assertEquals(0, game.page());
        assertEquals(1, game.get(game.type("MainCanvas"), "stageUnlocked"));
        game.stop();
    }
}
