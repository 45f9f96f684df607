import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The timers behind every screen: they count from the first update and restart to their interval. */
public class ClockTest {

    @Test
    public void timersCountFromTheFirstUpdateAndRestartToTheirInterval() {
        int repeating = Clock.start(1000, 70, true);
        int oneShot = Clock.start(1000, 71, false);
        Clock.resume(oneShot);
        Clock.update();
        assertTrue(Clock.getElapsed(repeating) >= 0 && Clock.getElapsed(repeating) < 1000);
        assertFalse(KeyFlags.isKeyDown(70));

        Clock.restart(oneShot);
        Clock.update();
        assertFalse(KeyFlags.isKeyDown(71));
    }
}
