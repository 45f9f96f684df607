import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the records menu shows both tables; a reset asks first, yes restores the defaults. */
public class RecordsTest {

    @Test
    public void tablesShowTheSavedEntriesAndResetOnlyWhenConfirmed() throws Exception {
        Emulator.start();
        SaveData.names[0] = "Ann";
        SaveData.bestScores[0] = (byte) 140;
        SaveData.playerNames[1] = "Bob";
        SaveData.times[1] = 95000L;
        SaveData.saveRecord();
        Emulator.toGameMenu();
        Emulator.press(Emulator.UP); // wraps round to the last entry, the records
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(14);
        Emulator.sleep(1000);

        // The high-score table shows the saved names and scores.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(38);
        String shown = Emulator.screenText();
        assertTrue(shown, shown.contains("Ann") && shown.contains("140") && shown.contains("60"));

        // Refused: the table stays as it was.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(8);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(38);
        SaveData.loadRecord();
        assertEquals("Ann", SaveData.names[0].trim());

        // Confirmed: the notice, then the defaults, saved.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(8);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(22);
        Emulator.waitFor(38, 5000);
        SaveData.loadRecord();
        assertEquals("aaaaa", SaveData.names[0].trim());
        assertEquals(100, SaveData.getBestScore(0));

        // Back to the records menu, then the best-times table.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(14);
        Emulator.sleep(1000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(37);
        shown = Emulator.screenText();
        assertTrue(shown, shown.contains("Bob") && shown.contains("1m,35s"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(8);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(37, 5000);
        SaveData.loadRecord();
        assertEquals("bbbbb", SaveData.playerNames[1].trim());
        assertEquals(8 * 60000L, SaveData.times[1]);
    }
}
