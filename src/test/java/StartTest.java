import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the MIDlet starts, loads, plays the intro (skipped with fire) and shows the main menu. */
public class StartTest {

    @Test
    public void startReachesMainMenuAndSurvivesPause() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.FIRE);
        // The intro would end by itself after 8 s; fire skips it.
        Emulator.waitFor(2, 3000);
        Emulator.press(Emulator.DOWN);
        GameCanvas canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        int[] menu = menuPixels(canvas);

        // A host hides and shows the canvas: images freed while hidden are drawn again.
        canvas.hideNotify();
        Emulator.sleep(300);
        canvas.showNotify();
        assertArrayEquals(menu, menuPixels(canvas));

        // The emulator's window pauses the MIDlet on iconify and resumes it on restore.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.sleep(300);
        assertEquals(2, StateMachine.currentState);

        // The game takes keys again, and the menu kept its focus on the second entry: fire opens
        // the help page.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(5);
    }

    /**
     * The menu entries' part of the screen (the animated figure on the left is left out), drawn
     * as the canvas draws it while the game loop is held, so that no other paint runs beside it.
     */
    private static int[] menuPixels(GameCanvas canvas) {
        Image frame = Image.createImage(176, 208);
        GameCanvas.paused = true;
        Emulator.waitFrames();
        canvas.engine.paintPanels(frame.getGraphics());
        GameCanvas.paused = false;
        int[] pixels = new int[96 * 130];
        frame.getRGB(pixels, 0, 96, 80, 60, 96, 130);
        return pixels;
    }
}
