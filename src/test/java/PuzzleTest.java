import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: with a best score of 110 the seven puzzles open; a wrong answer leads back to the list,
 * each right one is saved as solved and the cursor moves on; the total time enters the best times.
 */
public class PuzzleTest {
    /** Puzzle 6 takes any answer holding b, g and h, so it is typed in another order. */
    private static final String[] ANSWERS = {"10", "15", "8", "short", "22", "carrot", "hgb"};

    /** Stores the best score, then goes from the start to the game menu's Puzzles entry. */
    static void openPuzzles(int bestScore) {
        Emulator.start();
        SaveData.bestScores[0] = (byte) bestScore;
        SaveData.saveRecord();
        Emulator.toGameMenu();
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(13, 5000);
    }

    @Test
    public void solveAllSevenAndEnterBestTime() throws Exception {
        openPuzzles(110);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(15, 5000);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(31, 5000);
        type("11");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(15, 15000);
        assertEquals(0, Emulator.engine().selectedSlot);
        int typed = 2;
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.FIRE); // the cursor stands on the next unsolved puzzle
            Emulator.waitFor(31, 5000);
            assertTrue(Emulator.screenText().startsWith(ImageStore.getPart(ImageStore.getText(77), i)));
            type(ANSWERS[i]);
            typed += ANSWERS[i].length();
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(33, 15000);
            SaveData.loadRecord();
            assertEquals((1 << i + 1) - 1, SaveData.solvedSlots);
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitFor(i < 6 ? 15 : 34, 5000);
        }

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(35, 5000);
        Emulator.type("adam"); // one press a letter
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(37, 5000);
        assertTrue(Emulator.screenText().contains("Adam."));
        SaveData.loadRecord();
        assertEquals("Adam", SaveData.playerNames[0].trim());
        // The stopwatch ran on every puzzle screen, a second for each typed character at least.
        assertTrue(SaveData.times[0] >= 1000L * typed && SaveData.times[0] < 7 * 60000L);
        assertEquals(0, SaveData.solvedSlots);
    }

    /**
     * Types an answer with Emulator.type letter by letter. On a busy machine a slow frame can
     * spoil a multi-tap letter; such a letter is cleared and typed again.
     */
    private static void type(String text) {
        T9TextField field = Emulator.engine().answerField;
        for (int tries = 0; tries < 3 * text.length() && !field.getText().equalsIgnoreCase(text); tries++) {
            String typed = field.getText().toLowerCase();
            if (text.startsWith(typed)) {
                Emulator.type(text.substring(typed.length(), typed.length() + 1));
            } else {
                Emulator.press(-8);
                Emulator.sleep(500);
            }
        }
    }
}
