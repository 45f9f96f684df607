/*
 * Starts the emulated game once and checks that ImageStore reads the generated archives back with
 * the expected counts: all five groups report no further entries, all five fonts have a height,
 * images 6 to 163 load, each of the 180 cards has a round below 3, a right choice within its count
 * and a text, every puzzle accepts its own answer text, and event 49 exists while 50 does not.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The archives the build generates are read back by ImageStore with the counts it expects. */
public class ArchivesTest {

    @Test
    public void archivesReadBackWithTheExpectedCounts() {
        Emulator.start();
        ImageStore store = Engine.resources;
        for (int group = 0; group < 5; group++) {
            assertFalse(store.hasMore(group));
        }
        // Image ids run 0 to 163, so entry 164 of group 0 must fail to load.
        assertFalse(store.loadEntry(0, 164));
        for (int font = 0; font < 5; font++) {
            assertTrue(BitmapFont.heights[font] > 0);
        }
        for (int image = 6; image < 164; image++) {
            store.ensureImage(image);
            assertNotNull("image " + image, ImageStore.images[image]);
        }
        for (int card = 0; card < 180; card++) {
            assertTrue(store.getCardRound(card) >= 0 && store.getCardRound(card) < 3);
            assertTrue(store.getCorrectChoice(card) < store.getChoiceCount(card));
            assertNotNull(ImageStore.getText(store.getTextId(card)));
        }
        assertEquals(7, ImageStore.countParts(ImageStore.getText(77)));
        for (int puzzle = 0; puzzle < 7; puzzle++) {
            assertTrue(ImageStore.checkPuzzleAnswer(puzzle, ImageStore.getText(ImageStore.puzzleAnswerId(puzzle))));
        }
        assertTrue(store.selectEvent(49));
        assertFalse(store.selectEvent(50));
    }

    /** A seek forward in a part lands on its byte, though the resource stream skips less at once. */
    @Test
    public void seekForwardWithinAPart() throws Exception {
        MultiPartStream gfx = new MultiPartStream("gfx", 10771, 10771, 10);
        byte[] far = new byte[16];
        // Reading offset 0 first opens gfx.1, so the read at 9000 is a forward seek inside that
        // 10771-byte part.
        gfx.read(0, new byte[1]);
        gfx.read(9000, far);
        byte[] part = getClass().getResourceAsStream("/gfx.1").readAllBytes();
        assertArrayEquals(Arrays.copyOfRange(part, 9000, 9016), far);
    }
}
