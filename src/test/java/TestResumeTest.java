import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 4: quitting a question asks first ("no" keeps the question); a test left midway is
 * continued from the game menu at its question with its earlier answers.
 */
public class TestResumeTest {

    @Test
    public void leaveAndContinueKeepsTheAnswers() throws Exception {
        IqTestTest.toGameMenu();
        Emulator.press(Emulator.FIRE);
        IqTestTest.waitFor(9);
        Emulator.press(Emulator.RIGHT_SOFT);
        IqTestTest.waitFor(23);
        Engine engine = Emulator.engine();
        IqTestTest.answer(true);
        IqTestTest.answer(false);
        IqTestTest.answer(true);
        IqTestTest.settle();
        int card = Engine.currentCard;
        IqTestTest.choose(1);
        Emulator.press(Emulator.LEFT_SOFT);
        IqTestTest.waitFor(8);
        Emulator.press(Emulator.RIGHT_SOFT); // no
        IqTestTest.waitFor(23);
        assertEquals(card, Engine.currentCard);
        assertEquals(1, Engine.selection);
        Emulator.press(Emulator.LEFT_SOFT);
        IqTestTest.waitFor(8);
        Emulator.press(Emulator.LEFT_SOFT); // yes
        IqTestTest.waitFor(4);
        Emulator.sleep(1500);

        Emulator.press(Emulator.FIRE);
        IqTestTest.waitFor(42);
        IqTestTest.pressUntil(Emulator.DOWN, () -> Emulator.screenText().contains("Go on where you stopped"));
        Emulator.press(Emulator.FIRE); // continue
        IqTestTest.waitFor(23);
        assertEquals(3, engine.questionIdx);
        assertEquals(card, Engine.currentCard);
        // Back to question 3: its right answer is still chosen; it is changed to a wrong one.
        Emulator.press(Emulator.RIGHT_SOFT);
        IqTestTest.await(() -> engine.questionIdx == 2);
        IqTestTest.settle();
        assertEquals(Engine.currentCard % 4, Engine.selection);
        for (int question = 2; question < 10; question++) {
            IqTestTest.answer(false);
        }
        IqTestTest.waitFor(16);
        Emulator.press(Emulator.RIGHT_SOFT);
        IqTestTest.waitFor(23);
        // World 2 starts at its first question.
        assertEquals(0, engine.questionIdx);
        assertEquals(1, engine.roundIndex);
        for (int question = 0; question < 20; question++) {
            if (question == 10) {
                IqTestTest.waitFor(16);
                Emulator.press(Emulator.RIGHT_SOFT);
                IqTestTest.waitFor(23);
            }
            IqTestTest.answer(false);
        }
        IqTestTest.waitFor(17);
        Emulator.press(Emulator.RIGHT_SOFT);
        IqTestTest.waitFor(18);
        // Only question 1 stays right.
        assertEquals(86, engine.score);
    }

    /** Leaving the opening story stops its timer, so a later confirm screen waits for the player. */
    @Test
    public void leavingTheStoryLeavesNoTimerToAnswerALaterConfirmation() throws Exception {
        IqTestTest.toGameMenu();
        SaveData.solvedSlots = 5;
        Emulator.press(Emulator.FIRE);
        IqTestTest.waitFor(9);
        Emulator.press(Emulator.LEFT_SOFT);
        IqTestTest.waitFor(46);
        Emulator.press(Emulator.LEFT_SOFT); // yes
        IqTestTest.waitFor(4);
        Emulator.press(Emulator.UP); // the records
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(14);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(38);
        Emulator.press(Emulator.LEFT_SOFT); // reset the table?
        Emulator.sleep(1000);
        assertEquals(8, StateMachine.currentState);
        assertEquals(5, SaveData.solvedSlots);
        Emulator.press(Emulator.RIGHT_SOFT); // no
        Emulator.waitFor(38);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(14);
        Emulator.press(Emulator.RIGHT_SOFT);
        IqTestTest.waitFor(4);
        Emulator.press(Emulator.DOWN); // the focus back on the test
    }
}
