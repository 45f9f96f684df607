import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job 6: game menu -> Training -> easy: 15 questions, each with a verdict, a miss followed by its
 * right answer, then the closing story; medium: the explanation opens from the question.
 */
public class TrainingTest {

    @Test
    public void easyRunOfFifteenThenMediumExplanation() throws Exception {
        Emulator.toGameMenu();
        Emulator.press(Emulator.DOWN, 2); // Training
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(11);
        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE); // easy

        // Every other question right (8 of 15). Any key ('0') moves on from a verdict or a shown answer.
        Set<Integer> cards = new HashSet<Integer>();
        int questions = 0;
        do {
            Emulator.waitFor(24);
            int card = Engine.currentCard;
            cards.add(card);
            boolean right = questions++ % 2 == 0;
            Emulator.press(Emulator.RIGHT, (card + (right ? 0 : 1)) % 4);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(25);
            assertEquals("verdict image", right ? 48 : 47, Emulator.lastItem(0).iconIndex);
            Emulator.press('0');
            if (!right) {
                Emulator.waitFor(26);
                String shown = ImageStore.getText(Engine.resources.getLabelTextId(card, card % 4));
                assertEquals("right answer after a miss", shown, Emulator.lastItem(0).text);
                Emulator.press('0');
            }
            Emulator.sleep(300);
        } while (StateMachine.currentState != 28 && questions < 16);
        assertEquals(15, questions);
        assertEquals("15 different easy cards", 15, cards.size());
        for (int card : cards) {
            assertTrue("easy card " + card, card >= 0 && card <= 25);
        }
        Emulator.waitFor(28);
        assertTrue("story for 6 to 10 right " + ImageStore.eventIndex, ImageStore.eventIndex == 25 || ImageStore.eventIndex == 26);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(4);

        // Medium: the explanation of the card on screen opens and closes; the menu key leaves.
        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE); // Training keeps the focus
        Emulator.waitFor(11);
        Emulator.sleep(1000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(24);
        int card = Engine.currentCard;
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(27);
        assertTrue(Emulator.screenText().contains(ImageStore.getText(Engine.resources.getExplanationId(card))));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(24);
        assertEquals(card, Engine.currentCard);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(4);
    }
}
