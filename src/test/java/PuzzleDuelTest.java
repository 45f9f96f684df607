import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the puzzle duel is locked below a best score of 110; at 110 both players solve one puzzle, the faster wins. */
public class PuzzleDuelTest {
    private static final String[] ANSWERS = {"10", "15", "8", "short", "22", "carrot", "bgh"};

    @Test
    public void lockedBelow110ThenTheFasterSolverWins() throws Exception {
        DuelTest.openDuelMenu();
        Emulator.press(Emulator.UP); // wraps to the puzzle duel
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(39, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(1000);
        assertEquals("Score 110 or more in the IQ test to open this.\nBack\n", Emulator.screenText());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(12, 5000);

        SaveData.bestScores[0] = (byte) 110;
        SaveData.saveRecord();
        // The puzzle is drawn on the names screen; back out until it has a digit answer, since
        // letters need multi-tap cycling, which loses keys on a loaded machine.
        String answer = "x";
        for (int tries = 0; tries < 20 && !Character.isDigit(answer.charAt(0)); tries++) {
            if (tries > 0) {
                Emulator.press(Emulator.RIGHT_SOFT);
                Emulator.waitFor(12, 5000);
            }
            Emulator.sleep(2500);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(39, 5000);
            answer = ANSWERS[Emulator.engine().puzzleIndex];
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(29, 5000);
        Emulator.type(answer);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(4000); // the second player takes longer
        Emulator.type(answer);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(30, 5000);
        for (int i = 0; i < 10 && StateMachine.currentState == 30; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.sleep(1000);
        }
        Emulator.waitFor(44, 5000);
        String[] summary = Emulator.screenText().split("\n");
        assertEquals("Winner: Alex Alex Sam Time", String.join(" ", java.util.Arrays.copyOf(summary, 5)));
        assertEquals("Solved", summary[7]);
        assertTrue(summary[5] + " < " + summary[6], seconds(summary[5]) + 3 <= seconds(summary[6]));
    }

    private static int seconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
