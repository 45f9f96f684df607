import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: game menu -> Practice -> a level -> one question of that level's group -> verdict ->
 * reaction story; the left soft key leads back to the level choice, the right one to the game menu.
 */
public class PracticeTest {

    @Test
    public void rightThenWrongAnswerWithStoriesAndBothWaysOut() throws Exception {
        Emulator.toGameMenu();
        Emulator.press(Emulator.DOWN); // Practice
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(10);
        Emulator.sleep(1000);
        Emulator.press(Emulator.DOWN); // medium
        Emulator.press(Emulator.FIRE);

        // A right answer: the right choice of a card is its id mod 4.
        answer(true);
        assertTrue("right story " + ImageStore.eventIndex, ImageStore.eventIndex >= 12 && ImageStore.eventIndex <= 16);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(10);

        // Another question of the same level, answered wrong.
        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE);
        answer(false);
        assertTrue("wrong story " + ImageStore.eventIndex, ImageStore.eventIndex >= 17 && ImageStore.eventIndex <= 22);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(4);
    }

    /** Answers the medium question on screen and waits for the reaction story. */
    private static void answer(boolean right) throws Exception {
        Emulator.waitFor(20);
        int card = Engine.currentCard;
        assertTrue("medium practice card " + card, card >= 26 && card <= 45);
        Emulator.press(Emulator.RIGHT, (card + (right ? 0 : 1)) % 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(41);
        assertEquals("verdict image", right ? 48 : 47, Emulator.lastItem(0).iconIndex);
        Emulator.waitFor(21);
    }
}
