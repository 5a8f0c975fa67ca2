/*
 * Covers the options page: a language picked there is saved and read back by a later start over
 * the same record store, and reset data removes the stored progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Options. Language changed there is kept across starts; reset data. */
public class OptionsTest {
    /**
     * Not final, because the second start swaps in a new harness over the same store.
     */
    private Game game = new Game();

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private void toOptions() throws Exception {
        // From the main menu, three DOWN presses and a SELECT reach page 4.
        game.keys("DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue(game.waitPage(4));
    }

    @Test
    public void aLanguageChosenInOptionsIsKeptForTheNextStart() throws Exception {
        game.start().toMenu();
        assertEquals("Play", game.call("MainCanvas", "getString", 24));
        toOptions();
        game.press("SELECT");
        assertTrue(game.waitPage(9));
        // Picks the second language; string 24 then changes from "Play" to "Spielen".
        game.keys("DOWN", "SOFT1");
        assertTrue(game.waitFor(new Game.Check() {
            public boolean ok() throws Exception { return "Spielen".equals(game.call("MainCanvas", "getString", 24)); }
        }, 5000));
        // The first byte of the settings record holds the chosen language index, 1 here.
        assertEquals(1, game.record("settings")[0]);
        game.stop();

        // A new harness over the same store acts as the phone restarting the game.
        game = new Game(game.store).start().toMenu();
        assertEquals("Spielen", game.call("MainCanvas", "getString", 24));
    }

    @Test
    public void resetDataDeletesTheGameDataAndLocksTheStagesAgain() throws Exception {
        // Stored progress is written before the start as a boolean, an int of 3 and a boolean, so
        // the start must read 3 unlocked stages.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeInt(3);
        out.writeBoolean(false);
        RecordStore data = game.store.openRecordStore("gamedata", true);
        data.addRecord(bytes.toByteArray(), 0, bytes.size());
        game.start().toMenu();
        assertEquals(3, game.get(game.type("MainCanvas"), "stageUnlocked"));
        toOptions();
        // Second entry on the options page; afterwards the record is gone and only stage 1 is
        // unlocked.
        game.keys("DOWN", "SELECT");
        assertTrue(game.waitPage(0));
        assertNull(game.record("gamedata"));
        assertEquals(1, game.get(game.type("MainCanvas"), "stageUnlocked"));
    }
}
