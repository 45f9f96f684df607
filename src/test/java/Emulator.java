import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;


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

    /** Waits until the state machine is in the given state of Engine's numbering. */
    public static void waitFor(int state, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (StateMachine.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + StateMachine.currentState + " instead of " + state);
            }
            sleep(20);
        }
        sleep(300);
    }

    public static void waitFor(int state) {
        waitFor(state, 15000);
    }

    /** One press and release of a key, as the phone's keypad sends it. */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(60);
        display.keyReleased(keyCode);
        sleep(120);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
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
