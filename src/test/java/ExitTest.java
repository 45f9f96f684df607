import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the main menu's last entry asks for confirmation; no returns, yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenEnds() {
        Emulator.toMainMenu();
        Emulator.press(Emulator.UP); // wraps round to the last entry
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(8);
        Emulator.press(Emulator.RIGHT_SOFT); // no
        Emulator.waitFor(2);
        assertEquals(8, Emulator.engine().getState());

        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE); // the exit entry kept its focus
        Emulator.waitFor(8);
        Emulator.press(Emulator.LEFT_SOFT); // yes
        Emulator.sleep(1000);
        assertTrue(GameCanvas.quitRequested);
        // The game loop has ended and the host has destroyed the MIDlet.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertNotEquals("GameCanvas", frame.getClassName());
            }
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CMIDlet);
    }
}
