import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the three info pages open from the main menu, scroll, and back returns to the entry. */
public class InfoPagesTest {

    @Test
    public void infoPagesOpenScrollAndReturn() throws Exception {
        Emulator.toMainMenu();
        int[][] pages = {{5, 28}, {6, 17}, {7, 19}};
        for (int entry = 0; entry < pages.length; entry++) {
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(pages[entry][0]);
            String shown = Emulator.screenText();
            assertTrue(shown, shown.contains(ImageStore.getText(pages[entry][1]).substring(0, 12)));
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitFor(2);
            Emulator.sleep(1000);
        }

        // The credits page begins with the JAD's vendor, name and version, and scrolls.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);
        String shown = Emulator.screenText();
        int body = shown.indexOf(ImageStore.getText(17).substring(0, 12));
        assertTrue(shown, shown.indexOf("Quiz Developers") >= 0 && shown.indexOf("IQ Quiz") >= 0
                && shown.indexOf("1.0.0") >= 0 && shown.indexOf("1.0.0") < body);
        TextWidget page = pageWithText();
        Emulator.press(Emulator.DOWN, 2);
        assertNotEquals(0, page.firstLine);
        Emulator.press(Emulator.UP, 2);
        assertEquals(0, page.firstLine);

        // Back returns to the main menu with the credits entry still chosen.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(2);
        Emulator.sleep(1000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);
    }

    private static TextWidget pageWithText() throws Exception {
        ItemContainer panel = Emulator.panels()[0];
        for (int i = 0; i < panel.itemCount; i++) {
            if (panel.getItem(i).scrollable) {
                return panel.getItem(i);
            }
        }
        throw new AssertionError("no scrolling text on the page");
    }
}
