import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: a points duel at x2, names typed on the keypad, the same 10 questions in turn, to the summary. */
public class DuelTest {

    /** From the start to the duel menu: game menu, Duel, the intro story skipped. */
    static void openDuelMenu() {
        Emulator.toGameMenu();
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(40, 5000);
        Emulator.pressUntil(Emulator.RIGHT_SOFT, 12);
    }

    @Test
    public void mediumDuelNamesTheWinnerWithBothTotals() throws Exception {
        openDuelMenu();
        Emulator.press(Emulator.DOWN); // Medium: 2 points a question
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(39, 5000);
        Emulator.type("ada"); // replaces the default name
        Emulator.press(Emulator.FIRE); // on to the second name
        Emulator.type("pat");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(29, 5000);

        // Ada picks the right answer (card id mod 4); Pat keeps the first, right when id mod 4 is 0.
        int patRight = 0;
        for (int question = 1; question <= 10; question++) {
            int card = Engine.currentCard;
            assertTrue(Emulator.screenText(), Emulator.screenText().contains("Question " + question + " for Ada"));
            Emulator.press(Emulator.RIGHT, card % 4);
            Emulator.press(Emulator.FIRE);
            Emulator.sleep(300);
            assertTrue(Emulator.screenText(), Emulator.screenText().contains("Question " + question + " for Pat"));
            assertEquals(card, Engine.currentCard); // the same question for both
            patRight += card % 4 == 0 ? 1 : 0;
            Emulator.press(Emulator.FIRE);
            Emulator.sleep(300);
        }
        Emulator.waitFor(30, 5000);
        for (int i = 0; i < 10 && StateMachine.currentState == 30; i++) {
            Emulator.press(Emulator.FIRE); // the result story, line by line
            Emulator.sleep(1000);
        }
        Emulator.waitFor(44, 5000);
        assertEquals("Winner:\nAda\nAda\nPat\nPoints\n20\n" + 2 * patRight + "\n\n", Emulator.screenText());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(4, 5000);
    }
}
