import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 3: a whole IQ test through the MIDlet: story, 30 questions over three worlds, score, chart,
 * name entry and the high-score table in the RecordStore.
 */
public class IqTestTest {

    @Test
    public void scoreChartNameEntryAndTable() throws Exception {
        toGameMenu();
        setTable(150, 140, 100, 90, 80);
        Emulator.press(Emulator.FIRE);
        waitFor(9);
        Emulator.engine().storyOffset = 8; // the third set of stories between worlds
        // A best score of 150 (a negative byte) picks the story for good players.
        await(() -> Emulator.screenText().contains("Back again? Your best score is already very good."));
        // Fire shows the next line once the board is up, and leaves after the last one.
        pressUntil(Emulator.FIRE, () -> Emulator.screenText().contains("I want to beat it!"));
        pressUntil(Emulator.FIRE, () -> Emulator.screenText().contains("Then answer thirty questions"));
        pressUntil(Emulator.FIRE, () -> StateMachine.currentState == 23);
        settle();
        // 3, 4 and 5 right answers in worlds 1, 2 and 3: 85 + 3 + 2 * 4 + 4 * 5.
        playTest(new int[] {3, 4, 5});
        assertEquals(116, Emulator.engine().score);
        assertTrue(Emulator.screenText().contains("116"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitFor(19);
        Emulator.press(Emulator.RIGHT_SOFT);
        waitFor(18);
        Emulator.press(Emulator.FIRE);
        waitFor(43);
        Emulator.type("tad");
        Emulator.press(Emulator.FIRE);
        waitFor(38);
        assertTrue(Emulator.screenText().contains("Tad"));
        assertTable(new String[] {"aaaaa", "bbbbb", "Tad", "ccccc", "ddddd"}, 150, 140, 116, 100, 90);
        Emulator.press(Emulator.RIGHT_SOFT);
        waitFor(4);
    }

    @Test
    public void scoreBelowTheBestFiveSkipsTheNameEntry() throws Exception {
        toGameMenu();
        // 160 is stored as the byte -96: a signed comparison would let 85 in.
        setTable(200, 190, 180, 170, 160);
        Emulator.press(Emulator.FIRE);
        waitFor(9);
        Emulator.press(Emulator.RIGHT_SOFT);
        waitFor(23);
        playTest(new int[] {0, 0, 0});
        assertEquals(85, Emulator.engine().score);
        Emulator.press(Emulator.FIRE);
        waitFor(38);
        assertEquals(18, Emulator.engine().getState());
        assertTable(new String[] {"aaaaa", "bbbbb", "ccccc", "ddddd", "eeeee"}, 200, 190, 180, 170, 160);
        Emulator.press(Emulator.RIGHT_SOFT);
        waitFor(4);
    }

    /** Answers the first right[w] questions of world w right and the others wrong, then opens the score. */
    private static void playTest(int[] right) throws Exception {
        for (int world = 0; world < 3; world++) {
            for (int question = 0; question < 10; question++) {
                answer(question < right[world]);
            }
            waitFor(world < 2 ? 16 : 17);
            if (world == 0 && Emulator.engine().storyOffset == 8) {
                // With a best score of 110 or more, story 8 replaces 9.
                assertEquals(8, ImageStore.eventIndex);
            }
            Emulator.press(Emulator.RIGHT_SOFT);
            waitFor(world < 2 ? 23 : 18);
        }
    }

    /** Picks the right answer (card id mod 4) or the next one, confirms, and waits for the next screen. */
    static void answer(boolean right) throws Exception {
        settle();
        Engine engine = Emulator.engine();
        int question = engine.questionIdx + 10 * engine.roundIndex;
        choose((Engine.currentCard + (right ? 0 : 1)) % 4);
        // The question takes fire in its update, its tooltip in the widget pass after it: a press
        // that falls between the two is dropped (the tooltip's key does nothing here).
        pressUntil(Emulator.FIRE, () -> StateMachine.currentState != 23 || engine.questionIdx + 10 * engine.roundIndex != question);
    }

    /** Presses the key again while it shows no effect within 3 s. */
    static void pressUntil(int key, Callable<Boolean> done) throws Exception {
        for (int presses = 0; !done.call(); presses++) {
            assertTrue("no effect in state " + StateMachine.currentState, presses < 8);
            Emulator.press(key);
            for (int wait = 0; wait < 150 && !done.call(); wait++) {
                Emulator.sleep(20);
            }
        }
    }

    /** Browses right to the answer; a loaded machine may deliver two presses in one frame, which counts one. */
    static void choose(int choice) {
        for (int presses = 0; Engine.selection != choice; presses++) {
            assertTrue(presses < 12);
            Emulator.press(Emulator.RIGHT);
            Emulator.sleep(100);
        }
    }

    /** Emulator.waitFor with the longer wait that the stories of a whole test need. */
    static void waitFor(int state) {
        Emulator.waitFor(state, 30000);
    }

    static void settle() throws Exception {
        await(() -> StateMachine.pendingTransition == -1);
        Emulator.sleep(300);
    }

    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out in state " + StateMachine.currentState, System.currentTimeMillis() < end);
            Emulator.sleep(20);
        }
    }

    /** The game menu, from the start or from where the previous test left it. */
    static void toGameMenu() {
        if (StateMachine.currentState != 4) {
            Emulator.toGameMenu();
        }
        Emulator.waitFor(4);
    }

    private static void setTable(int... scores) {
        for (int i = 0; i < 5; i++) {
            SaveData.names[i] = SaveData.slotNames[i];
            SaveData.bestScores[i] = (byte) scores[i];
        }
        SaveData.saveRecord();
    }

    /** The table as the RecordStore holds it. */
    private static void assertTable(String[] names, int... scores) {
        SaveData.loadRecord();
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], SaveData.names[i].trim());
            assertEquals(scores[i], SaveData.getBestScore(i));
        }
    }
}
