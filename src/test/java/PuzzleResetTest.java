/*
 * Solves the first puzzle, then opens the reset question twice: No leaves the saved progress
 * alone, Yes shows the reset notice and then clears both the solved puzzles and the time in the
 * RecordStore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: from the puzzle list, progress is reset only after Yes, and the reset notice shows. */
public class PuzzleResetTest {

    @Test
    public void resetAfterConfirmation() throws Exception {
        PuzzleTest.openPuzzles(120);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(15, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(31, 5000);
        // "10" is the first puzzle's answer, as in PuzzleTest's list.
        Emulator.type("10");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(33, 15000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(15, 5000);

        Emulator.press(Emulator.LEFT_SOFT); // Reset
        Emulator.waitFor(8, 5000);
        Emulator.press(Emulator.RIGHT_SOFT); // No
        Emulator.waitFor(15, 5000);
        SaveData.loadRecord();
        // solvedSlots holds one bit per puzzle, so 1 means only the first puzzle is solved and No
        // kept it.
        assertEquals(1, SaveData.solvedSlots);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(8, 5000);
        Emulator.press(Emulator.LEFT_SOFT); // Yes
        Emulator.waitFor(45, 5000);
        assertTrue(Emulator.screenText().contains(ImageStore.getText(69)));
        // No key is pressed here; the list returns without one.
        Emulator.waitFor(15, 5000); // the notice closes by itself
        SaveData.loadRecord();
        assertEquals(0, SaveData.solvedSlots);
        assertEquals(0L, SaveData.elapsedTime);
    }
}
