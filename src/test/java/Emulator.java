import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: wires MicroEmulator headless in the test's JVM, as org.microemu.app.Headless does,
 * starts CMIDlet with the JAD's properties and presses keys through the display like a player.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class). */
    public static synchronized void start() {
        if (CMIDlet.instance != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--resizableDevice", "176", "208",
                "--propertiesjad", "quiz.jad", "CMIDlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        waitFor(1, 120000);
    }

    /**
     * Waits until the state machine is in the given state of Engine's numbering and its menu, if
     * it has one, has slid in: keys that arrive earlier are not taken, as on the phone.
     */
    public static void waitFor(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (StateMachine.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + StateMachine.currentState + " instead of " + state);
            }
            sleep(20);
        }
        // A menu counts as slid in when it is ready twice, 300 ms apart: its items can be
        // selected from the moment it is built until its first slide-in frame.
        for (long settled = System.currentTimeMillis() + 5000; System.currentTimeMillis() < settled; ) {
            boolean ready = menuReady();
            sleep(ready ? 300 : 20);
            if (ready && menuReady()) {
                return;
            }
        }
    }

    private static boolean menuReady() {
        try {
            ItemContainer panel = panels()[0];
            for (int i = 0; panel != null && i < panel.itemCount; i++) {
                if (panel.getItem(i) instanceof ImageMenuItem && !panel.getItem(i).modifiable) {
                    return false;
                }
            }
            return StateMachine.pendingTransition == -1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(int state) {
        waitFor(state, 15000);
    }

    /** One press and release of a key, as the phone's keypad sends it. */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The key goes in between two frames, as a phone's event queue delivers it, so that
        // exactly one frame sees the press and every press is seen: the loop is held until the
        // event thread has handled both the press and the release, since a flag the release sets
        // while a frame clears the press's flags can set the press's flag again. A game the host
        // left paused stays paused.
        boolean held = GameCanvas.paused;
        GameCanvas.paused = true;
        waitFrames();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(CMIDlet.instance).callSerially(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        GameCanvas.paused = held;
        waitFrames();
        sleep(50);
    }

    /**
     * Waits until the game loop has begun two more rounds, so the round under way has ended (at
     * most a second: the loop stops when the game ends).
     */
    static void waitFrames() {
        try {
            Field field = GameCanvas.class.getDeclaredField("lastFrameTime");
            field.setAccessible(true);
            long end = System.currentTimeMillis() + 1000;
            for (int rounds = 0; rounds < 2; rounds++) {
                long frame = field.getLong(null);
                while (field.getLong(null) == frame && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses the key again while the given state is not reached within 3 s (a scene may still be building). */
    public static void pressUntil(int keyCode, int state) {
        for (int presses = 0; StateMachine.currentState != state; presses++) {
            if (presses == 5) {
                throw new AssertionError("state " + StateMachine.currentState + " instead of " + state);
            }
            press(keyCode);
            for (long end = System.currentTimeMillis() + 3000; StateMachine.currentState != state && System.currentTimeMillis() < end; ) {
                sleep(20);
            }
        }
        waitFor(state);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Starts the MIDlet if it is not running, skips the intro and waits for the main menu. */
    public static void toMainMenu() {
        start();
        press(FIRE);
        waitFor(2);
    }

    /** From the start, opens the main menu's first entry, the game menu. */
    public static void toGameMenu() {
        toMainMenu();
        press(FIRE);
        waitFor(4);
    }

    /** The engine that drives the canvas on screen. */
    public static Engine engine() {
        return ((GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()).engine;
    }

    /** The screen's three layers of widgets. */
    public static ItemContainer[] panels() throws Exception {
        Field field = Engine.class.getDeclaredField("panels");
        field.setAccessible(true);
        return (ItemContainer[]) field.get(null);
    }

    /** The widget added last to a layer of the screen (0 the content, 1 the soft-key strip). */
    public static TextWidget lastItem(int layer) throws Exception {
        ItemContainer panel = panels()[layer];
        return panel.getItem(panel.itemCount - 1);
    }

    /** The texts of every widget on the screen's three layers, one per line. */
    public static String screenText() throws Exception {
        StringBuilder texts = new StringBuilder();
        for (ItemContainer panel : panels()) {
            for (int i = 0; panel != null && i < panel.itemCount; i++) {
                if (panel.getItem(i).text != null) {
                    texts.append(panel.getItem(i).text).append('\n');
                }
            }
        }
        return texts.toString();
    }

    /**
     * Types on the keypad by multi-tap: a letter is its key pressed once per place on the key, a
     * digit (in a digits-only field) or a space one press. The pause lets the field commit it.
     */
    public static void type(String text) {
        String[] keys = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        for (char c : text.toLowerCase().toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                int place = keys[k].indexOf(c);
                if (place >= 0) {
                    press('0' + k, Character.isDigit(c) ? 1 : place + 1);
                    sleep(1000);
                    break;
                }
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
