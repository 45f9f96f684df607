import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
}
