import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: below a best score of 110 Puzzles shows only the locked message; from 110 on it opens. */
public class PuzzleLockTest {

    @Test
    public void lockedBelow110() throws Exception {
        PuzzleTest.openPuzzles(109);
        assertTrue(Emulator.screenText().contains(ImageStore.getText(55)));
        Emulator.press(Emulator.RIGHT_SOFT); // Back, not on to the list
        Emulator.waitFor(4, 5000);

        // A best score above 127 is stored as a negative byte and still opens the puzzles.
        SaveData.bestScores[0] = (byte) 150;
        SaveData.saveRecord();
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(13, 5000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(15, 5000);
    }
}
