import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the duel starts only when both names are filled in and differ. */
public class DuelNamesTest {

    @Test
    public void emptyOrRepeatedNameDoesNotStartTheDuel() throws Exception {
        DuelTest.openDuelMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(39, 5000);
        assertEquals("Enter your names\nPlayer 1:\nPlayer 2:\nAlex\nSam\nBack\n\n", Emulator.screenText());

        Emulator.press(-8); // clear empties the first name
        Emulator.press(Emulator.FIRE); // to the second name
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(1000);
        assertEquals(39, StateMachine.currentState);
        assertEquals("Enter your names\nPlayer 1:\nPlayer 2:\n\nSam\nBack\n\n", Emulator.screenText());

        Emulator.press(Emulator.UP);
        Emulator.type("pat");
        Emulator.press(Emulator.DOWN);
        Emulator.type("pat");
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(1000);
        assertEquals(39, StateMachine.currentState);
        assertEquals("Enter your names\nPlayer 1:\nPlayer 2:\nPat\nPat\nBack\n\n", Emulator.screenText());

        // A deleted letter ends its cycle: the same key inserts a new one.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.DOWN);
        Emulator.type("ad");
        Emulator.press('2');
        Emulator.press(-8);
        Emulator.press('2');
        assertEquals("Enter your names\nPlayer 1:\nPlayer 2:\nPat\nAda\nBack\n\n", Emulator.screenText());

        // Two different names start it.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(29, 5000);
    }
}
