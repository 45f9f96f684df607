import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The closing story of a training run by the number of right answers: up to 5 (events 23, 24),
 * up to 10 (25, 26), more (27, 28, 29 for easy, medium, hard).
 */
public class TrainingBandsTest {

    @Test
    public void closingStoryBands() throws Exception {
        Emulator.toMainMenu();
        // The host pauses the game, so the screen is built here without the game thread.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.sleep(300);
        Engine engine = Emulator.engine();
        Field rightAnswers = Engine.class.getDeclaredField("correctAnswers");
        rightAnswers.setAccessible(true);
        int[][] cases = { // right answers, level, first and last event
            {0, 0, 23, 24}, {5, 2, 23, 24}, {6, 0, 25, 26}, {10, 2, 25, 26},
            {11, 0, 27, 27}, {11, 1, 28, 28}, {15, 2, 29, 29}};
        for (int[] c : cases) {
            rightAnswers.setInt(engine, c[0]);
            engine.testDifficulty = c[1];
            engine.enterTestResult();
            assertTrue(c[0] + " right on level " + c[1] + ": event " + ImageStore.eventIndex,
                    ImageStore.eventIndex >= c[2] && ImageStore.eventIndex <= c[3]);
        }
    }
}
