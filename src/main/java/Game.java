/*
 * Runs a screen-driven quiz game on a MIDP canvas as a state machine whose numbered screens are
 * built, updated every tick and torn down by three parallel switches. tick() advances the Session
 * timers and lets the current screen read input flags in updateScreen. When pendingState names a
 * row of stateTable, tick moves to that row's target screen, calling exitScreen for the screen
 * being left and buildScreen for the new one. Screens draw through up to three Layer slots: slot 0
 * holds the content and slot 1 the soft-key bar, and paint and update walk them from slot 2 down
 * to 0. Screens pass control to each other almost entirely through BitFlags numbers and through
 * static fields shared with Images, SaveData and Session.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game {
    /**
     * Number of the screen now showing. buildScreen and updateScreen switch on it, and tick
     * replaces it with the second column of a stateTable row.
     */
    public static int screenState;
    /**
     * Screen shown before the last transition. exitScreen switches on it, and many buildScreen
     * cases choose their buttons, texts or resets from it.
     */
    public static int prevScreenState;
    /**
     * Row index into stateTable for a transition that tick carries out on its next call; -1 means
     * none. tick sets it back to -1 once the new screen is built.
     */
    public static int pendingState = -1;
    /**
     * Transition rows of three ints. tick takes the second value as the screen to enter and clears
     * the flag named by the third once that screen is built. The first column lists the screen a
     * row starts from, e.g. {3, 0, 79} leads from the start state 3 to the loading screen 0.
     */
    public static int[][] stateTable;
    public static Images storage;
    /**
     * Number of correct answers in the current training run. buildScreen case 27 adds one per
     * correct answer, and case 30 picks the closing dialog from it.
     */
    private int correctCount = 0;
    /**
     * Highlighted row remembered for each menu screen, indexed through getScreenIndex, so
     * buildMenu reopens a menu on the row last chosen there.
     */
    private static int[] selectedIndices = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean repainting = false;
    /**
     * Three drawing slots: 0 holds the screen content and 1 the soft-key bar built by showButtons.
     * tick updates and paint draws them from slot 2 down to slot 0, so slot 0 is always drawn
     * last, over the others.
     */
    private static Layer[] layers = new Layer[3];
    /**
     * Whole content area used to center and align nearly every element; the soft-key bar made by
     * showButtons sits just below it, from y 395.
     */
    public static final Rect fullRect = new Rect(0, 0, 352, 394);
    public final Rect menuRect;
    public final Rect listRect;
    public final Rect titleRect;
    public final Rect panelRect;
    public static boolean hardMode = false;
    /**
     * Set by updateScreen case 9 when flag 78 arrives there; buildScreen case 47 only shows the
     * reset notice, and updateScreen case 47 only waits, while it is true.
     */
    private boolean confirmPending;
    /**
     * Handle of the intro's one-shot timer; -1 once it has been cancelled.
     */
    private static int splashTimer;
    private boolean replayFlag;
    /**
     * Still-frame Hero made once and then reused by every menu and by the score screen, where it
     * is added as the layer's fourth-priority child.
     */
    private Hero scrollPanel;
    /**
     * Question slot shown on the answer screens; addItemRow and addLabelIcon read their content
     * from it.
     */
    public static int currentSlot = 0;
    /**
     * Highlighted answer on the question screens; the select handlers keep it within
     * 0..selectionCount-1 by wrapping.
     */
    public static int selectionIndex = 0;
    /**
     * Number of answers the current question offers, read from storage.getTimer for the slot; -1
     * before any question is shown.
     */
    public static int selectionCount = -1;
    /**
     * Answer picked for each of the ten questions of the current test world. handleLevelSelect
     * writes it and loadProgress restores it, so going back to a question shows the earlier pick.
     */
    public static int[] savedSelections = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Loading bar of the loading screen; its highlight rectangle is stretched to show progress.
     */
    public TextBox loadingBar;
    /**
     * Number of loading steps; updateScreen case 0 keeps loading until loadProgress equals it.
     */
    public int loadTotal;
    /**
     * Loading steps done so far.
     */
    public int loadProgress;
    /**
     * Credits header. The last loading step replaces %V, %N and %v with the MIDlet vendor, name
     * and version, and buildInfoPanel puts the result in front of text 17.
     */
    public String creditsText = "|MIDlet Vendor: %V|MIDlet Name: %N|MIDlet Version: %v||Credits:||";
    /**
     * Set when every puzzle has been solved and the puzzle record was wiped; buildScreen case 35
     * then offers the path onward to the founder screen.
     */
    private boolean masterReset = false;
    /**
     * Number of entries in the menu last built by buildMenu; handleScroll animates that many
     * children.
     */
    public int itemCount;
    /**
     * Handle of the menu slide-in timer, scheduled once with code 75 and then paused and restarted
     * by each menu; -1 until the first menu is built.
     */
    public int menuTimer = -1;
    /**
     * Each menu entry's start x minus 100; handleScroll adds the 100 back, so an entry's x is
     * always its start x minus the current slide distance.
     */
    private final int[] itemOffsets = new int[10];
    /**
     * Slide distances for a menu entry per animation step; an entry rests once it has moved the
     * last one, 200 px.
     */
    private final int[] scrollSteps = {
            0, 80, 120, 140, 160, 180, 200
    };
    /**
     * Vertical offsets of the two menu frame images per animation step; they start 200 px away
     * from their resting places and close to 0 over nine steps.
     */
    private final int[] bounceTable = {
            200, 200, 200, 160, 120, 80, 40, 20, 0
    };
    /**
     * Resting positions of the two menu frame images: row 0 for the top frame, row 1 for the
     * bottom one, whose y is filled in when a menu or the score screen is built.
     */
    private final int[][] scrollLimits;
    /**
     * Current step of the menu slide-in animation; handleScroll resets it to 0 when the animation
     * ends.
     */
    private int scrollStep;
    /**
     * Set on the continue menu (44). With optionFour saved, it makes the question screen move
     * straight on to the next world instead of showing questions.
     */
    public boolean exitRequested = false;
    /**
     * One of 0, 4 or 8, chosen at random for a new test; the world intro dialog number is
     * worldIndex plus this base.
     */
    public int levelBase;
    /**
     * Handle of the 1 ms repeating timer with code 78 that drives the dialog-board animation; -1
     * when no such timer exists.
     */
    private int idleTimer = -1;
    /**
     * Resting x,y of the two header images of a dialog board, recorded by buildBoard before the
     * images are pushed 100 px off screen.
     */
    private int[][] layerPositions;
    /**
     * Per-step offsets for the left header image and the left hero while sliding in; the 100s at
     * the end hold them at rest.
     */
    private int[] slideOffsets;
    /**
     * Rising offsets for the right hero; starting at 30 puts it 70 px low at first, so it rises
     * over fewer pixels than the left one.
     */
    private int[] slideOffsets2;
    /**
     * Falling offsets in steps of 10 from 78 to 0.
     */
    private int[] fadeOffsets;
    /**
     * Length of slideOffsets (12); phases 1 and 4 of updateBoard last that many ticks.
     */
    private final int slideCount;
    /**
     * Resting top-left corners of the left and right heroes on a dialog board.
     */
    private int[][] panelPositions;
    /**
     * Tick counter inside the current phase of the dialog-board animation; -1 before the first
     * tick.
     */
    private int slideIndex;
    /**
     * Phase of the dialog-board animation as a single bit, 1, 2, 4, 8, 16 and then 32, doubled
     * whenever a phase's tick count runs out; the dialog can only advance once it is 16 or more.
     */
    private int stage;
    /**
     * Resting positions of the left and right speaker images on a dialog board; the silent speaker
     * is parked 150 px beyond the screen edge.
     */
    private final int[][] buttonPositions;
    /**
     * Fill colors; only the first is used, for the dialog bar background.
     */
    private final int[] gradientColors;
    /**
     * Child most recently moved by an animation; several handlers reuse this field as scratch.
     */
    public TextBox leftSlider;
    /**
     * The right header image while updateBoard's first phase moves it.
     */
    public TextBox rightSlider;
    /**
     * Position of the current question within its world, 0 to 9.
     */
    public int levelIndex;
    /**
     * Current test world, 0 to 2; the test ends once it reaches 3.
     */
    public int worldIndex;
    /**
     * Set by the confirm screen to 1 or 2, so that the score table (40) or the time table (39)
     * restores its default entries the next time it is built.
     */
    public byte recordAction = 0;
    /**
     * Practice topic chosen on screen 11, 0 to 2; screen 21 picks its question slot from it.
     */
    public static int selectedTrack = 0;
    /**
     * Set while the practice browse screen is open and cleared by the verdict and menu screens;
     * the test screen restores its saved answers only when it is false.
     */
    public static boolean inputLocked = false;
    /**
     * Footer box where the select handlers draw the highlighted answer.
     */
    public static TextBox focusedItem;
    /**
     * Set when the player changes the sound setting on screen 23; buildScreen case 24 skips the
     * notice when it is still false.
     */
    public boolean soundToggled = false;
    /**
     * Test score shown on the result screens; buildScreen case 18 computes it from resultMask.
     */
    public int score;
    /**
     * Heights in pixels of the left half of the curve on the graph screen, one point every 6 px;
     * the right half is drawn mirrored.
     */
    public final int[] heightProfile = {0, 0, 2, 2, 4, 4, 6, 8, 10, 12, 14, 16, 18, 22, 28, 34, 44, 56, 70, 86, 104, 122, 134, 138, 140, 142};
    /**
     * Cleared when the main submenu opens and set by the graph screen; the score screen queues its
     * sound only while it is false.
     */
    public boolean graphShown = true;
    /**
     * Training difficulty, 0 to 2, or -1 while none is chosen.
     */
    public int difficultyChoice = -1;
    /**
     * Number of training questions shown so far, counted up by buildScreen case 26.
     */
    public int questionCount;
    /**
     * Handle of the one-shot notice or popup timer currently running; -1 when none.
     */
    private int gameTimer = -1;
    /**
     * Marks a wrong answer on the easiest training difficulty (0), which sends the popup on to the
     * screen that shows the right answer.
     */
    private boolean showCorrectAnswer;
    /**
     * Duel kind chosen on screen 13, 0 to 3, where 3 is the puzzle duel with typed answers and a
     * clock; -1 while none is chosen.
     */
    public int gameMode = -1;
    /**
     * Duel answers: index itemIndex for the first player and 10 + itemIndex for the second.
     */
    public static int[] selectedChoices = new int[20];
    /**
     * Duel question number, 0 up to 9.
     */
    public int itemIndex;
    /**
     * Which duel player is answering, 0 or 1.
     */
    public int subIndex;
    /**
     * First player's clock reading in seconds in the puzzle duel.
     */
    public static int playerTime = 0;
    /**
     * Second player's own time in seconds, computed as the whole clock reading minus baseTime.
     */
    public static int opponentTime = 0;
    /**
     * Saved copy of playerTime, subtracted from the running clock to give the second player's
     * time.
     */
    public static long baseTime = 0L;
    /**
     * One bit per correct answer: bits 0 to 29 for the three ten-question worlds of the test, or
     * bits 0 to 9 and 10 to 19 for the two duel players.
     */
    private static int resultMask = 0;
    /**
     * Handle of the 1-second repeating duel clock timer; -1 when none exists.
     */
    public static int bonusTimer = -1;
    /**
     * 'B' while the first duel player's clock runs, 'D' for the second, 'A' when neither does.
     */
    public static char timerMode = 'A';
    /**
     * Puzzle picked at random, 0 to 6, for the puzzle duel.
     */
    public int cardIndex;
    /**
     * Correct answers of the first duel player, scaled up for duel kinds 1 and 2.
     */
    public int correctA;
    /**
     * Correct answers of the second duel player, scaled the same way.
     */
    public int correctB;
    /**
     * Puzzle highlighted in the puzzle list, 0 to 6, wrapping at both ends.
     */
    public int levelCursor;
    /**
     * Rows the puzzle list shows at once (3).
     */
    public int visibleCount;
    /**
     * First puzzle row in the visible window.
     */
    public int firstVisible;
    /**
     * Last puzzle row in the visible window; it always stays firstVisible + 2.
     */
    public int lastVisible;
    /**
     * Handle of the puzzle stopwatch timer, or -1 when none exists.
     */
    private int stopwatchTimer;
    /**
     * Period in milliseconds of the puzzle stopwatch timer.
     */
    private int stopwatchLimit;
    /**
     * Box where the puzzle answer is typed.
     */
    public InputField answerField;
    /**
     * True while the shown puzzle is still unsolved, so the confirm key checks the typed answer
     * instead of closing the solved banner.
     */
    public boolean answerPending;
    /**
     * Result of the last answer check, chosen by which verdict image is shown and where the popup
     * leads.
     */
    public boolean answerCorrect;
    /**
     * Total puzzle time in milliseconds, taken when all seven puzzles are solved and then used for
     * the time table.
     */
    public static long elapsedMillis = 0L;
    /**
     * Handle of the 1 ms repeating timer for the puzzle verdict animation; -1 when none.
     */
    private int answerTimer;
    private InputField firstNameField;
    private InputField secondNameField;
    private String firstName;
    private String secondName;
    public boolean showingNames;
    private boolean nameEntered;
    private InputField scoreNameField;
    private InputField hallNameField;
    /**
     * Handle of the 30 ms repeating timer with code 44 for the practice verdict animation.
     */
    private int slotTimer;
    /**
     * Full width of the verdict popup, kept while its shown width is animated.
     */
    private int panelWidth;
    /**
     * Full height of the verdict popup.
     */
    private int panelHeight;
    /**
     * Widths subtracted from a verdict popup on successive ticks, so it opens in five steps from
     * 60 px narrow to full size.
     */
    private final int[] scrollDelays = {60, 40, 30, 20, 0};
    /**
     * Step in the popup animation; past scrollDelays.length it counts the ticks the popup stays
     * open.
     */
    private int scrollIndex;
    /**
     * Set once the intro has shown its corner button, so it is added only once.
     */
    public boolean hintShown;

    /**
     * Screen number now showing.
     */
    public final int getScreenState() {
        return screenState;
    }

    /**
     * Screen shown before the last transition.
     */
    public final int getPrevScreenState() {
        return prevScreenState;
    }

    /**
     * Builds the layers for the screen just entered; tick calls it after exitScreen, with
     * prevScreenState already naming the screen that was left. Each case builds its content in
     * slot 0, its soft keys through showButtons and usually a centre button through
     * addCornerButton, and starts any timer the matching updateScreen case waits for.
     */
    private final void buildScreen() {
        switch (screenState) {
            case 0: {
                clearLayers();
                Images.prepare();
                storage.loadResource(1, 5);
                TextBox splash;
                (splash = TextBox.createFromImage(5, 0)).bounds.center(fullRect, false);
                storage.loadResource(1, 87);
                storage.createImage(87);
                TextBox.createFromImage(87, 0);
                // The loading bar is the full width and 10 px tall; the next lines move it down to
                // y 342, that is 352 minus its height.
                loadingBar = new TextBox(new Rect(0, 0, 352, 10));
                int barHeight = loadingBar.bounds.bottom - loadingBar.bounds.top;
                loadingBar.bounds.translate(0, 352 - barHeight);
                loadingBar.setBackground(new Rect(0, 0, loadingBar.bounds.right - 1, barHeight - 1), 6861315, -1, 0);
                // The highlight starts with zero width; updateScreen case 0 stretches its right
                // edge as loading goes on.
                loadingBar.setHighlight(new Rect(0, 2, 0, barHeight - 2), 6861315, -1, 0, true);
                loadingBar.highlightRect.centerHorizontally(loadingBar.bounds, true);
                // Drawing of the bar is clipped, so the highlight never draws outside the bar.
                loadingBar.clipped = true;
                Layer splashLayer;
                (splashLayer = new Layer(4, fullRect, null, null)).add(splash, 5);
                splashLayer.add(loadingBar, 0);
                setLayer(splashLayer, 0);
                return;
            }
            case 1: {
                clearLayers();
                Layer introLayer = new Layer(4, fullRect, null, null);
                Hero intro;
                (intro = new Hero(new Rect(0, 0, 352, 396), true)).setSequence(Hero.introFrames, 4, 0);
                intro.unpause();
                introLayer.add(intro, 5);
                Hero logo;
                (logo = new Hero(new Rect(0, 0, 352, 416), true)).setSequence(Hero.logoFrames, 4, 0);
                logo.unpause();
                introLayer.add(logo, 5);
                setLayer(introLayer, 0);
                showButtons(null, -1, null, -1);
                // A 13-second one-shot timer with code 98, the trigger of row {1, 2, 98} that
                // leads to the main menu; updateScreen case 1 adds a corner button once 4000 ms
                // have passed.
                splashTimer = Session.schedule(13000, 98, false);
                Session.start(splashTimer);
                hintShown = false;
                Images.pendingSound = 0;
                GameCanvas.debugTag = "entrysplash";
                storage.playSound(Images.pendingSound);
                return;
            }
            case 2: {
                // If the intro was left by key, its timer is still armed; cancelling it keeps it
                // from firing again while the menu is open.
                if (splashTimer >= 0) {
                    Session.cancel(splashTimer);
                    splashTimer = -1;
                }
                clearLayers();
                Layer mainMenu = buildMenu(new int[]{41, 38, 27, 16, 18, 21}, new int[]{79, 96, 80, 81, 82, 83},
                        new int[]{48, 49, 50, 51, 52, 53}, 0);
                setLayer(mainMenu, 0);
                showButtons(null, -1, null, -1);
                addCornerButton(18, 94);
                // The menu layer starts inactive while handleScroll slides its entries in;
                // menuTimer drives that animation and handleScroll activates the layer when it
                // ends.
                mainMenu.setActive(false);
                Session.resume(menuTimer);
                Session.start(menuTimer);
                // Coming straight from the intro, the splash and intro raw image data are released
                // and System.gc is asked to reclaim them.
                if (getPrevScreenState() == 1) {
                    Images.rawData[5] = null;
                    Images.rawData[109] = null;
                    Images.rawData[110] = null;
                    Images.rawData[111] = null;
                    Images.rawData[112] = null;
                    Images.rawData[113] = null;
                    Images.rawData[114] = null;
                    Images.rawData[115] = null;
                    Images.rawData[116] = null;
                    Images.rawData[117] = null;
                    System.gc();
                    Images.pendingSound = 0;
                    return;
                }
                break;
            }
            case 4: {
                System.out.println("ENTRY SOUNDS");
                clearLayers();
                try {
                    // Resource streams 1 to 5 are closed here; loading has finished by the time
                    // this screen is entered through row {0, 4, 98}.
                    storage.closeStream(1);
                    storage.closeStream(2);
                    storage.closeStream(3);
                    storage.closeStream(4);
                    storage.closeStream(5);
                } catch (Exception closeEx) {
                    System.out.println("ERROR closing the streams");
                }
                // The left key sends action 62 and the right key 63; updateScreen case 4 turns 62
                // into unmuting and 63 into muting, and both into flag 98 for row {4, 24, 98}.
                showButtons(Images.getText(14), 62, Images.getText(8), 63);
                Layer soundLayer = new Layer(4, fullRect, null, null);
                setLayer(soundLayer, 0);
                TextBox soundBar;
                (soundBar = buildStripBar(200)).bounds.center(fullRect, false);
                soundLayer.add(soundBar, 5);
                soundLayer.add(soundBar, 5);
                TextBox question;
                (question = TextBox.createInArea(Images.getText(33), panelRect, 2, 16711935, -1, false)).bounds.center(fullRect, false);
                question.alignment = 1;
                soundLayer.add(question, 0);
                return;
            }
            case 5: {
                // Entering the submenu resets the duel, name and exit state left over from earlier
                // screens.
                graphShown = false;
                inputLocked = false;
                showingNames = false;
                exitRequested = false;
                // A duel clock that is still running is cancelled so it can't fire on later
                // screens.
                if (bonusTimer >= 0) {
                    Session.cancel(bonusTimer);
                    bonusTimer = -1;
                }
                InputField.resetFocus();
                // Reloads the saved test so the continue entry below knows whether one exists.
                loadProgress();
                Images.pendingSound = -1;
                clearLayers();
                int continueAction;
                // A -1 in the first saved answer slot means no test is in progress, so the first
                // entry starts a new one (130 leads to screen 10) instead of the continue menu
                // (126 leads to 44).
                if (SaveData.slotValues[0] == -1) {
                    continueAction = 130;
                } else {
                    continueAction = 126;
                }
                setLayer(buildMenu(new int[]{29, 24, 42, 15, 30, 25}, new int[]{continueAction, 87, 88, 89, 90, 91},
                        new int[]{56, 57, 58, 59, 60, 61}, 0), 0);
                showButtons(null, -1, Images.getText(1), 84);
                addCornerButton(18, 94);
                Session.resume(menuTimer);
                Session.start(menuTimer);
                return;
            }
            case 6:
                // Screens 6 to 8 are fixed text pages; buildInfoPanel clears the layers and adds a
                // back key sending 85.
                setLayer(buildInfoPanel(27, 28), 0);
                return;
            case 7:
                setLayer(buildInfoPanel(16, 17), 0);
                return;
            case 8:
                setLayer(buildInfoPanel(18, 19), 0);
                return;
            case 9: {
                clearLayers();
                int leftAction = 0;
                int rightAction = 0;
                int messageId = 23;
                // Coming from a test world (17) or the question screen (25), the answers so far
                // are saved before the question is asked.
                if (getPrevScreenState() == 25 || getPrevScreenState() == 17) {
                    saveProgress();
                }
                // The previous screen decides what the two keys send and which message shows; e.g.
                // from 39 the left key sends 73, which updateScreen case 9 turns into recordAction
                // 2 and flag 125 for row {9, 24, 125}.
                switch (getPrevScreenState()) {
                    case 2:
                        leftAction = 83;
                        rightAction = 86;
                        messageId = 22;
                        break;
                    case 16:
                        leftAction = 78;
                        rightAction = 139;
                        messageId = 80;
                        confirmPending = false;
                        break;
                    case 25:
                        leftAction = 109;
                        rightAction = 118;
                        // Leaving the question screen for this question clears optionFour in the
                        // saved record before the answers are saved.
                        SaveData.optionFour = false;
                        SaveData.saveRecord();
                        saveProgress();
                        break;
                    case 31:
                        leftAction = 109;
                        rightAction = 121;
                        break;
                    case 39:
                        leftAction = 73;
                        rightAction = 136;
                        messageId = 80;
                        // hardMode tells the following notice (case 24) which reset message to
                        // show and which action to send.
                        hardMode = false;
                        break;
                    case 40:
                        leftAction = 72;
                        rightAction = 135;
                        messageId = 80;
                        hardMode = true;
                        break;
                    default:
                        break;
                }
                showButtons(Images.getText(14), leftAction, Images.getText(8), rightAction);
                Layer confirmLayer = new Layer(4, fullRect, null, null);
                TextBox confirmBar;
                (confirmBar = buildStripBar(200)).bounds.center(fullRect, false);
                confirmLayer.add(confirmBar, 5);
                TextBox confirmText;
                (confirmText = TextBox.createInArea(Images.getText(messageId), panelRect, 2, 16711935, -1, false)).bounds.center(fullRect, false);
                confirmText.alignment = 1;
                confirmLayer.add(confirmText, 0);
                setLayer(confirmLayer, 0);
                return;
            }
            case 10: {
                GameCanvas.ready = false;
                // Left key 143 leads to the quit question (row {10, 48, 143}), right key 92 to the
                // first question (row {10, 25, 92}).
                showButtons(Images.getText(6), 143, Images.getText(7), 92);
                addCornerButton(18, 48);
                // levelBase picks one of three dialog sets at random; later world intros add
                // worldIndex to it to choose their dialog.
                int[] bases = {0, 4, 8};
                levelBase = bases[storage.randomBelow(bases.length)];
                SaveData.optionFour = false;
                // A best stored score below 110 selects dialog 0, otherwise dialog 4.
                if (SaveData.getScore(0) < 110) {
                    storage.selectDialog(0);
                } else {
                    storage.selectDialog(4);
                }
                clearLayers();
                showButtons(Images.getText(6), 143, Images.getText(7), 92);
                addCornerButton(18, 48);
                Layer introLayer = new Layer(20, fullRect, null, null);
                setLayer(introLayer, 0);
                buildBoard(introLayer);
                // A new test starts with no saved answers, at world 0, question 0.
                clearArray(savedSelections);
                levelIndex = 0;
                worldIndex = 0;
                // idleTimer ticks every 1 ms with code 78, the flag updateBoard animates on;
                // it is created once and then resumed, and -1 means it doesn't exist.
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                // slideIndex -1 and stage 1 restart the board animation; the first tick raises
                // slideIndex to 0.
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 11: {
                int trackChoice = 0;
                clearLayers();
                // The remembered topic becomes the initially highlighted row; a value outside 0 to
                // 2 leaves row 0.
                switch (selectedTrack) {
                    case 0:
                        trackChoice = 0;
                        break;
                    case 1:
                        trackChoice = 1;
                        break;
                    case 2:
                        trackChoice = 2;
                        break;
                    default:
                        break;
                }
                setLayer(buildMenu(new int[]{20, 31, 26}, new int[]{66, 67, 68}, new int[]{64, 65, 66}, trackChoice), 0);
                showButtons(null, -1, Images.getText(1), 85);
                addCornerButton(18, 94);
                // Queues sound 3; handleScroll plays whatever sound is queued.
                Images.pendingSound = 3;
                return;
            }
            case 12:
                // Training restarts with no difficulty chosen and no correct answers counted.
                difficultyChoice = -1;
                correctCount = 0;
                clearLayers();
                setLayer(buildMenu(new int[]{20, 31, 26}, new int[]{66, 67, 68}, new int[]{67, 68, 69}, 0), 0);
                showButtons(null, -1, Images.getText(1), 85);
                addCornerButton(18, 94);
                Images.pendingSound = 4;
                return;
            case 13:
                gameMode = -1;
                InputField.resetFocus();
                clearLayers();
                setLayer(buildMenu(new int[]{20, 31, 26, 30}, new int[]{66, 67, 68, 69}, new int[]{64, 65, 66, 60}, 0), 0);
                showButtons(null, -1, Images.getText(1), 85);
                addCornerButton(18, 94);
                itemIndex = 0;
                Images.pendingSound = 2;
                storage.playSound(Images.pendingSound);
                return;
            case 14: {
                // variant picks one of two story dialogs, 34 or 35.
                int variant = storage.randomBelow(2);
                SaveData.loadRecord();
                // With a best score under 110 the screen shows only the locked message;
                // updateScreen case 14 then ignores the board input.
                if (SaveData.getScore(0) < 110) {
                    clearLayers();
                    TextBox lockedBox = buildHeaderBar(100);
                    Layer lockedLayer = new Layer(2, fullRect, null, null);
                    setLayer(lockedLayer, 0);
                    lockedLayer.add(lockedBox, 0);
                    String lockedText = Images.getText(71);
                    Rect lockedArea;
                    (lockedArea = new Rect(lockedBox.bounds)).expand(-40, 0);
                    // extraLines counts wrapped lines beyond the first, and the text area is then
                    // shrunk vertically to that many lines before the text is laid out again with
                    // font 0.
                    int extraLines = TextMetrics.wrap(lockedText, lockedArea, 0).length - 1;
                    lockedBox.setTextInArea(lockedText, lockedArea, 2);
                    lockedArea.expand(0, -lockedBox.bounds.getHeight2() + extraLines * TextMetrics.lineHeights[2]);
                    lockedArea.center(lockedBox.bounds, false);
                    // The area is shifted 20 px left and 10 px down, inside the header image.
                    lockedArea.translate(-20, 10);
                    TextBox lockedBar;
                    (lockedBar = buildStripBar(200)).bounds.centerHorizontally(fullRect, false);
                    lockedLayer.add(lockedBar, 5);
                    lockedBox.setTextInArea(lockedText, lockedArea, 0);
                    lockedBox.alignment = 1;
                    lockedBox.bounds.centerHorizontally(fullRect, false);
                    lockedBox.bounds.translate(0, 50);
                    // Only a back key is offered; action 142 leads back to the submenu (row {14,
                    // 5, 142}).
                    showButtons(null, -1, Images.getText(1), 142);
                    return;
                }
                storage.selectDialog(34 + variant);
                clearLayers();
                showButtons(null, -1, Images.getText(7), 92);
                addCornerButton(18, 48);
                Layer storyLayer = new Layer(15, fullRect, null, null);
                setLayer(storyLayer, 0);
                buildBoard(storyLayer);
                levelIndex = 0;
                worldIndex = 0;
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 15:
                clearLayers();
                setLayer(buildMenu(new int[]{29, 30}, new int[]{113, 114}, new int[]{62, 63}, 0), 0);
                showButtons(null, -1, Images.getText(1), 85);
                addCornerButton(18, 94);
                return;
            case 16: {
                Images.pendingSound = 1;
                clearLayers();
                // The puzzle list has no dialog board, so a leftover animation timer is cancelled.
                if (idleTimer >= 0) {
                    Session.cancel(idleTimer);
                    idleTimer = -1;
                }
                // Keeps levelCursor inside the three-row window firstVisible..lastVisible; e.g.
                // cursor 5 with window 0-2 moves the window to 3-5.
                if (this.levelCursor < firstVisible) {
                    firstVisible = this.levelCursor;
                    lastVisible = firstVisible + 2;
                } else if (this.levelCursor > lastVisible) {
                    lastVisible = this.levelCursor;
                    firstVisible = lastVisible - 2;
                }
                int rowY = 70;
                // Rows are the row image's height apart plus 18 px of space.
                int rowHeight = 18 + Images.images[7].getHeight();
                // The tick mark is centred on the right edge of the row image: 18 plus the row
                // image width minus half the mark width.
                int markX = 18 + Images.images[7].getWidth() - Images.images[8].getWidth() / 2;
                Layer listLayer = new Layer(11, fullRect, null, null);
                setLayer(listLayer, 0);
                TextBox[] marks = new TextBox[visibleCount];
                MenuItem[] labels = new MenuItem[visibleCount];
                Rect labelBack = new Rect(40, 0, Images.images[9].getWidth() + 40, Images.images[9].getHeight());
                // markRect takes the size of image 89 and is recentred over each mark.
                Rect markRect = new Rect(89);
                labelBack.centerVertically(new Rect(7), false);
                for (int row = firstVisible; row <= lastVisible; row++) {
                    marks[row - firstVisible] = TextBox.createFromImage(8, 0);
                    marks[row - firstVisible].bounds.translate(markX, rowY);
                    markRect.center(marks[row - firstVisible].bounds, true);
                    // Bit row of SaveData.mode marks a solved puzzle; solved rows show image 89 in
                    // the mark, the others image 88.
                    marks[row - firstVisible].setHighlight(markRect, 16711935, (SaveData.mode & 1 << row) != 0 ? 89 : 88, 0, true);
                    // Each row's label is field row of text 93.
                    labels[row - firstVisible] = MenuItem.create(18, rowY, Images.getField(Images.getText(93), row), 7, 0, 18, 92, 2);
                    boolean selected;
                    // Only the row under the cursor is selected and draws its highlight image 10.
                    if (row == this.levelCursor) {
                        selected = true;
                        labels[row - firstVisible].setSelected(true);
                    } else {
                        selected = false;
                    }
                    labels[row - firstVisible].setHighlight(labelBack, 16711935, 10, 0, selected);
                    rowY += rowHeight;
                    listLayer.add(labels[row - firstVisible], 0);
                    listLayer.add(marks[row - firstVisible], 0);
                }
                TextBox listBar;
                (listBar = buildStripBar(200)).bounds.centerHorizontally(fullRect, false);
                listLayer.add(listBar, 5);
                // Left key 141 leads to the reset question (row {16, 9, 141}) and the corner key
                // 106 opens the highlighted puzzle (row {16, 33, 106}).
                showButtons(Images.getText(75), 141, Images.getText(1), 85);
                addCornerButton(18, 106);
                return;
            }
            case 17: {
                // Images 126 to 207 are dropped and System.gc is asked to reclaim them before the
                // board images are created.
                for (int i = 126; i <= 207; i++) {
                    Images.images[i] = null;
                }
                System.gc();
                showButtons(Images.getText(6), 143, Images.getText(7), 92);
                addCornerButton(18, 48);
                // When worldIndex + levelBase is 9, which only happens with base 8 in world 1, a
                // top stored score of at least 110 selects dialog 8 instead of 9.
                if (worldIndex + levelBase == 9 && SaveData.scores[0] >= 110) {
                    storage.selectDialog(8);
                } else {
                    storage.selectDialog(worldIndex + levelBase);
                }
                // optionFour is set and saved while the world intro shows; the question screen
                // clears it again when its questions appear.
                SaveData.optionFour = true;
                SaveData.saveRecord();
                clearLayers();
                showButtons(Images.getText(6), 143, Images.getText(7), 92);
                addCornerButton(18, 48);
                Layer worldLayer = new Layer(15, fullRect, null, null);
                setLayer(worldLayer, 0);
                buildBoard(worldLayer);
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 18: {
                for (int i = 126; i <= 207; i++) {
                    Images.images[i] = null;
                }
                System.gc();
                storage.selectDialog(worldIndex + levelBase);
                clearLayers();
                // Test score: 85 plus 1 per correct answer in world 0, 2 in world 1 and 4 in world
                // 2, so it ranges from 85 to 155; e.g. 7, 5 and 3 correct give 85 + 7 + 10 + 12 =
                // 114.
                score = 85;
                for (int i = 0; i < 30; i++) {
                    // Bit i of resultMask is question i mod 10 of world i / 10.
                    if ((resultMask & 1 << i) != 0) {
                        if (i < 10) {
                            score++;
                        } else if (i < 20) {
                            score += 2;
                        } else {
                            score += 4;
                        }
                    }
                }
                showButtons(null, -1, Images.getText(7), 92);
                addCornerButton(18, 48);
                Layer layer = new Layer(15, fullRect, null, null);
                setLayer(layer, 0);
                buildBoard(layer);
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                setLayer(layer, 0);
                return;
            }
            case 19: {
                clearLayers();
                // Entering the score screen wipes the saved test progress and saves that, so this
                // test can't be continued afterward.
                SaveData.resetProgress();
                SaveData.saveRecord();
                Layer recordLayer = new Layer(14, fullRect, null, null);
                int rowHeight = Images.images[6].getHeight() + 1;
                TextBox titleBox = TextBox.createFromImage(15, 0);
                TextBox bottomBox = TextBox.createFromImage(16, 0);
                int scoreY = Images.images[15].getHeight() + 1;
                int scoreX = fullRect.right - Images.images[17].getWidth();
                TextBox scoreBox;
                (scoreBox = TextBox.createFromImage(17, 0)).bounds.moveTo(scoreX, scoreY);
                // The bottom frame image is stretched upward by its height minus two rows and then
                // realigned with the bottom, with its back image moved to stay at the bottom edge.
                bottomBox.bounds.alignBottom(recordLayer.bounds);
                bottomBox.bounds.expand(0, Images.images[17].getHeight() - 2 - 2 * rowHeight);
                bottomBox.bounds.alignBottom(recordLayer.bounds);
                bottomBox.backRect.translate(0, bottomBox.bounds.getHeight2() - bottomBox.backRect.getHeight2());
                // Records the bottom frame's resting top in scrollLimits, as buildMenu does for
                // menus.
                scrollLimits[1][1] = bottomBox.bounds.top;
                // The shared still-frame Hero is created here only if no menu was built earlier.
                if (this.scrollPanel == null) {
                    this.scrollPanel = new Hero(new Rect(0, 10, 100, recordLayer.bounds.bottom), false);
                    this.scrollPanel.setSequence(Hero.stillFrames, 256, 0);
                    this.scrollPanel.baseX = 0;
                    this.scrollPanel.baseY = 0;
                }
                String scoreText = new StringBuffer().append("").append(score).toString();
                titleBox.alignment = 1;
                titleBox.setTextInArea(Images.getText(70), titleRect, 1);
                titleBox.textArea.translate(0, 10);
                // The score text is sized exactly to its width in font 4 and centred in the score
                // image, 15 px above the middle.
                scoreBox.setTextInArea(scoreText, new Rect(0, 0, TextMetrics.stringWidth(scoreText, 4), TextMetrics.lineHeight(4)), 4);
                scoreBox.textArea.center(scoreBox.bounds, true);
                scoreBox.textArea.translate(0, -15);
                recordLayer.add(scoreBox, 1);
                recordLayer.add(titleBox, 5);
                recordLayer.add(bottomBox, 5);
                recordLayer.add(this.scrollPanel, 4);
                setLayer(recordLayer, 0);
                // Left key 93 opens the graph screen (row {19, 20, 93}).
                showButtons(Images.getText(2), 93, null, -1);
                // scores holds bytes, so a stored score above 127 reads back negative and adding
                // 256 restores it; e.g. 150 is stored as -106, and -106 + 256 = 150. Reaching the
                // fifth entry gives key 92 for name entry (row {19, 45, 92}); otherwise 91 goes
                // straight to the score table (row {19, 40, 91}).
                if (SaveData.scores[4] <= score && (SaveData.scores[4] >= 0 || SaveData.scores[4] + 256 <= score)) {
                    addCornerButton(18, 92);
                } else {
                    addCornerButton(18, 91);
                }
                // Sound 5 is queued only when the screen was not reached through the graph;
                // updateScreen case 19 plays queued sounds.
                if (!graphShown) {
                    Images.pendingSound = 5;
                    return;
                }
                break;
            }
            case 20: {
                Layer graphLayer;
                (graphLayer = layers[0]).setActive(false);
                TextBox graphPanel;
                (graphPanel = new TextBox(new Rect(0, 0, 352, 360))).setBackground(graphPanel.bounds, 3564208, -1, 0);
                graphPanel.bounds.center(fullRect, false);
                graphLayer.add(graphPanel, 0);
                TextBox topEdge;
                (topEdge = TextBox.createFromImage(84, 0)).bounds.alignTop(graphPanel.bounds);
                graphLayer.add(topEdge, 0);
                TextBox bottomEdge;
                (bottomEdge = TextBox.createFromImage(85, 0)).bounds.alignBottom(graphPanel.bounds);
                graphLayer.add(bottomEdge, 0);
                // points is 26, so mirror = 2 × 25 × 6 = 300, the x where the mirrored half of the
                // curve ends.
                int points = heightProfile.length;
                int mirror = 2 * (points - 1) * 6;
                // Graph items are lifted by a third of the top edge image's height.
                int offsetY = -Images.images[84].getHeight() / 3;
                graphShown = true;
                // The grid image is drawn only once, into image slot 208, and reused on later
                // visits.
                if (Images.images[208] == null) {
                    Image image;
                    Graphics graphics = (image = Image.createImage(298, 154)).getGraphics();
                    int x = 7;
                    graphics.setColor(1917057);
                    graphics.fillRect(0, 0, 298, 154);
                    graphics.setColor(7182308);
                    // Vertical grid lines every 8 px starting at x 7, then horizontal ones every 8
                    // px upward from y 144.
                    for (; x < 298; x += 8) {
                        graphics.drawLine(x, 0, x, 154);
                    }
                    for (int y = 144; y > 0; y -= 8) {
                        graphics.drawLine(0, y, 298, y);
                    }
                    graphics.setColor(16777215);
                    // Each segment joins profile points i and i + 1, 6 px apart; the second call
                    // draws the same segment reflected about x 150, so the curve is symmetric.
                    for (int i = 0; i < points - 1; i++) {
                        graphics.drawLine(i * 6, 153 - heightProfile[i], (i + 1) * 6, 153 - heightProfile[i + 1]);
                        graphics.drawLine(mirror - i * 6, 153 - heightProfile[i], mirror - (i + 1) * 6, 153 - heightProfile[i + 1]);
                    }
                    // A two-pixel y axis, tick marks every 24 px up from y 128, a two-pixel x axis
                    // and x ticks every 32 px from x 23.
                    graphics.drawLine(0, 0, 0, 154);
                    graphics.drawLine(1, 0, 1, 154);
                    for (int y = 128; y > 0; y -= 24) {
                        graphics.drawLine(0, y, 8, y);
                        graphics.drawLine(0, y + 1, 8, y + 1);
                    }
                    graphics.drawLine(0, 153, 298, 153);
                    graphics.drawLine(0, 152, 298, 152);
                    for (int tick = 23; tick < 298; tick += 32) {
                        graphics.drawLine(tick, 153, tick, 145);
                        graphics.drawLine(tick + 1, 153, tick + 1, 145);
                    }
                    Images.images[208] = image;
                }
                TextBox grid;
                (grid = TextBox.createFromImage(208, 0)).bounds.center(graphPanel.bounds, false);
                grid.bounds.translate(20, offsetY);
                graphLayer.add(grid, 0);
                TextBox axisY;
                (axisY = TextBox.createFromImage(96, 0)).bounds.centerVertically(graphPanel.bounds, false);
                axisY.bounds.alignLeft(grid.bounds);
                axisY.bounds.translate(-Images.images[96].getWidth(), offsetY);
                graphLayer.add(axisY, 0);
                TextBox axisX;
                (axisX = TextBox.createFromImage(97, 0)).bounds.alignBottom(grid.bounds);
                axisX.bounds.alignLeft(grid.bounds);
                axisX.bounds.translate(15, Images.images[97].getHeight());
                graphLayer.add(axisX, 0);
                int position;
                // The marker's column is score × 35 × 8 / 175 / 6 in integer steps; past the last
                // profile point the index folds back onto the mirrored half. E.g. score 114 gives
                // 182 / 6 = 30 columns, index 2 × 25 − 30 = 20 and height 104; score 85 gives
                // column 22 and height 134.
                int profileIndex = (position = score * 35 * 8 / 175 / 6) >= points ? 2 * (points - 1) - position : position;
                TextBox marker;
                (marker = TextBox.createFromImage(94, 0)).bounds.alignLeft(grid.bounds);
                marker.bounds.alignBottom(grid.bounds);
                // The marker centre sits at column × 6 px from the grid's left edge and at the
                // curve's height above its bottom.
                marker.bounds.translate(position * 6 - Images.images[94].getWidth() / 2, -heightProfile[profileIndex] + Images.images[94].getHeight() / 2);
                graphLayer.add(marker, 0);
                TextBox caption;
                (caption = TextBox.createFromImage(98, 0)).bounds.alignLeft(graphPanel.bounds);
                caption.bounds.alignBottom(graphPanel.bounds);
                caption.bounds.translate(0, offsetY - 30);
                graphLayer.add(caption, 0);
                TextBox legend;
                (legend = TextBox.createFromImage(99, 0)).bounds.alignLeft(grid.bounds);
                legend.bounds.alignBottom(caption.bounds);
                graphLayer.add(legend, 0);
                // Back key 92 returns to the score screen (row {20, 19, 92}).
                showButtons(null, -1, Images.getText(1), 92);
                return;
            }
            case 21: {
                clearLayers();
                showButtons(null, -1, Images.getText(1), 85);
                addCornerButton(18, 94);
                Layer browseLayer = new Layer(18, fullRect, null, null);
                setLayer(browseLayer, 0);
                int slot = -1;
                // The chosen topic picks the practice question slot; a topic outside 0 to 2 leaves
                // slot -1.
                switch (selectedTrack) {
                    case 0:
                        slot = storage.pickSlot(0);
                        break;
                    case 1:
                        slot = storage.pickSlot(1);
                        break;
                    case 2:
                        slot = storage.pickSlot(2);
                        break;
                    default:
                        break;
                }
                selectionIndex = 0;
                // selectionCount comes from storage.getTimer for the slot and bounds the answer
                // wrapping in handleLevelSelect.
                selectionCount = storage.getTimer(slot);
                currentSlot = slot;
                TextBox strip = buildStripBar(170);
                browseLayer.add(strip, 5);
                TextBox footer = TextBox.createFromImage(79, 0);
                browseLayer.add(footer, 5);
                footer.bounds.alignRight(fullRect);
                footer.bounds.alignBottom(fullRect);
                TextBox nextArrow;
                (nextArrow = TextBox.createFromImage(10, 0)).bounds.alignRight(footer.bounds);
                nextArrow.bounds.centerVertically(footer.bounds, false);
                nextArrow.bounds.translate(-4, 0);
                browseLayer.add(nextArrow, 0);
                TextBox prevArrow;
                (prevArrow = TextBox.createFromImage(9, 0)).bounds.alignLeft(footer.bounds);
                prevArrow.bounds.centerVertically(footer.bounds, false);
                prevArrow.bounds.translate(4, 0);
                browseLayer.add(prevArrow, 0);
                // If the row for the chosen slot throws, slot 8 is shown instead.
                try {
                    addItemRow(slot, strip, browseLayer);
                } catch (Exception rowEx) {
                    slot = 8;
                    currentSlot = 8;
                    selectionCount = storage.getTimer(8);
                    addItemRow(8, strip, browseLayer);
                }
                // The footer shows the first answer of the slot, and the select handlers later
                // redraw it in place.
                addLabelIcon(slot, selectionIndex, footer);
                focusedItem = footer;
                return;
            }
            case 22: {
                inputLocked = false;
                // A correct practice answer selects one of five dialogs 12 to 16, a wrong one one
                // of six dialogs 17 to 22.
                if (storage.matchesState(currentSlot, selectionIndex)) {
                    storage.selectDialog(storage.randomBelow(5) + 12);
                } else {
                    storage.selectDialog(storage.randomBelow(6) + 17);
                }
                clearLayers();
                Layer reactionLayer = new Layer(15, fullRect, null, null);
                setLayer(reactionLayer, 0);
                buildBoard(reactionLayer);
                // Key 92 goes on to the next practice question (row {22, 11, 92}) and 95 back to
                // the submenu (row {22, 5, 95}).
                showButtons(Images.getText(0), 92, Images.getText(6), 95);
                addCornerButton(18, 48);
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 23:
                // The sound question only rebuilds when reached from the main menu.
                if (2 == getPrevScreenState()) {
                    clearLayers();
                    Layer shell = new Layer(3, fullRect, null, null);
                    setLayer(shell, 0);
                    shell.add(buildStripBar(220), 5);
                    String soundOff = Images.getText(10);
                    String soundOn = Images.getText(9);
                    String body = Images.getText(33);
                    // Text 33 names the muted setting; when sound is on, the first occurrence of
                    // that wording (text 10) is replaced with the other (text 9). The body must
                    // contain text 10 for this to work.
                    if (!storage.muted) {
                        int idx = body.indexOf(soundOff);
                        body = new StringBuffer().append(body.substring(0, idx)).append(soundOn)
                                .append(body.substring(idx + soundOff.length())).toString();
                    }
                    TextBox bodyBox;
                    (bodyBox = TextBox.createInArea(body, panelRect, 2, 16711935, -1, false)).bounds.center(fullRect, false);
                    bodyBox.alignment = 1;
                    shell.add(bodyBox, 0);
                    soundToggled = false;
                    // The left key always sends the action that changes the current setting: 62
                    // (unmute) when muted, 63 (mute) otherwise; the right key sends the other.
                    int left = storage.muted ? 62 : 63;
                    int right = storage.muted ? 63 : 62;
                    showButtons(Images.getText(14), left, Images.getText(8), right);
                    return;
                }
                break;
            case 24: {
                // If the sound question was left without a change, no notice is shown: a 2-second
                // timer is scheduled and updateScreen case 24 raises its code at once.
                if (getPrevScreenState() == 23 && !soundToggled) {
                    gameTimer = Session.schedule(2000, 147, false);
                    Session.start(gameTimer);
                    return;
                }
                // The soft-key bar is removed; the screen leaves when the 2-second timer fires, or
                // earlier when updateScreen case 24 sees flag 42.
                layers[1] = null;
                Layer noticeLayer;
                (noticeLayer = layers[0]).setActive(false);
                TextBox noticeBox = buildHeaderBar(200);
                noticeLayer.add(noticeBox, 0);
                int nextAction = -1;
                String notice = null;
                // The screen the notice follows decides the message and the action sent when it
                // ends; e.g. after the sound setup (4) it sends 112, row {24, 1, 112}, which
                // starts the intro.
                switch (getPrevScreenState()) {
                    case 4:
                        notice = Images.getText(storage.muted ? 39 : 40);
                        if (!storage.muted) {
                            Images.pendingSound = 10;
                            storage.playSound(Images.pendingSound);
                        }
                        nextAction = 112;
                        break;
                    case 9:
                        // After a reset question, hardMode chose the time-table reset (134 to
                        // screen 40) or the score-table reset (137 to screen 39)... as the rows
                        // {24, 40, 134} and {24, 39, 137} list.
                        if (!hardMode) {
                            nextAction = 137;
                            notice = Images.getText(84);
                            break;
                        }
                        nextAction = 134;
                        notice = Images.getText(83);
                        break;
                    case 23:
                        nextAction = 147;
                        notice = Images.getText(storage.muted ? 39 : 40);
                        if (!storage.muted) {
                            Images.pendingSound = 10;
                            storage.playSound(Images.pendingSound);
                        }
                        break;
                    default:
                        break;
                }
                Rect noticeArea;
                (noticeArea = new Rect(noticeBox.bounds)).expand(-20, 0);
                noticeBox.setTextInArea(notice, noticeArea, 2);
                // The text area is shrunk to two lines of font 2 and centred before the text is
                // laid out in font 0.
                noticeArea.expand(0, -noticeBox.bounds.getHeight2() + 2 * TextMetrics.lineHeights[2]);
                noticeArea.center(noticeBox.bounds, true);
                noticeBox.setTextInArea(notice, noticeArea, 0);
                noticeBox.alignment = 1;
                noticeBox.bounds.center(fullRect, false);
                gameTimer = Session.schedule(2000, nextAction, false);
                Session.start(gameTimer);
                return;
            }
            case 25: {
                // Coming from the continue menu with optionFour saved, nothing is built;
                // updateScreen case 25 then moves straight on to the next world.
                if (exitRequested) {
                    SaveData.loadRecord();
                    if (SaveData.optionFour) {
                        return;
                    }
                }
                // The continue menu (44) reloads the saved test before the question is shown.
                if (getPrevScreenState() == 44) {
                    loadProgress();
                }
                // Questions have no dialog board, so its animation timer is cancelled.
                if (idleTimer >= 0) {
                    Session.cancel(idleTimer);
                    idleTimer = -1;
                }
                clearLayers();
                // The previous-question key (99, row {25, 25, 99}) appears only once at least one
                // question of this world is behind.
                if (levelIndex != 0) {
                    showButtons(Images.getText(6), 109, Images.getText(1), 99);
                } else {
                    showButtons(Images.getText(6), 109, null, -1);
                }
                addCornerButton(18, 94);
                Layer questionLayer = new Layer(11, fullRect, null, null);
                setLayer(questionLayer, 0);
                TextBox strip;
                (strip = buildStripBar(170)).bounds.centerHorizontally(fullRect, true);
                questionLayer.add(strip, 5);
                selectionIndex = 0;
                // Outside practice mode and when not coming back from browsing, the question opens
                // on the answer saved earlier.
                if (!Images.practiceMode && !inputLocked) {
                    selectionIndex = savedSelections[levelIndex];
                }
                // The question slot comes from the current position in the shuffled order.
                currentSlot = storage.currentShuffled();
                selectionCount = storage.getTimer(currentSlot);
                // If the question row can't be built, its stack trace is printed and slot 8 is
                // shown instead.
                try {
                    addItemRow(currentSlot, strip, questionLayer);
                } catch (Exception rowEx) {
                    rowEx.printStackTrace();
                    currentSlot = 8;
                    selectionCount = storage.getTimer(currentSlot);
                    addItemRow(currentSlot, strip, questionLayer);
                }
                TextBox footer = TextBox.createFromImage(79, 0);
                questionLayer.add(footer, 5);
                footer.bounds.alignRight(fullRect);
                footer.bounds.alignBottom(fullRect);
                TextBox nextArrow;
                (nextArrow = TextBox.createFromImage(10, 0)).bounds.alignRight(footer.bounds);
                nextArrow.bounds.centerVertically(footer.bounds, false);
                nextArrow.bounds.translate(-4, 0);
                questionLayer.add(nextArrow, 0);
                TextBox prevArrow;
                (prevArrow = TextBox.createFromImage(9, 0)).bounds.alignLeft(footer.bounds);
                prevArrow.bounds.centerVertically(footer.bounds, false);
                prevArrow.bounds.translate(4, 0);
                questionLayer.add(prevArrow, 0);
                // Outside practice mode the current question's saved answer is set to 0 and
                // optionFour cleared, and both are saved.
                if (!Images.practiceMode) {
                    SaveData.optionFour = false;
                    SaveData.slotValues[levelIndex + 10 * worldIndex] = 0;
                    SaveData.saveRecord();
                }
                addLabelIcon(currentSlot, selectionIndex, footer);
                focusedItem = footer;
                return;
            }
            case 26:
                // Coming back from the explanation (29), the question stays as it was and only the
                // keys are rebuilt.
                if (29 != getPrevScreenState()) {
                    // From the difficulty menu (12) the first question is shown without advancing
                    // the shuffle; otherwise the count goes up and the shuffle moves on.
                    if (12 != getPrevScreenState()) {
                        questionCount++;
                        storage.nextShuffled();
                    }
                    clearLayers();
                    Layer retryLayer = new Layer(15, fullRect, null, null);
                    setLayer(retryLayer, 0);
                    TextBox stripBox;
                    (stripBox = buildStripBar(170)).bounds.centerHorizontally(fullRect, true);
                    retryLayer.add(stripBox, 5);
                    selectionIndex = 0;
                    currentSlot = storage.currentShuffled();
                    selectionCount = storage.getTimer(currentSlot);
                    addItemRow(currentSlot, stripBox, retryLayer);
                    TextBox footer = TextBox.createFromImage(79, 0);
                    retryLayer.add(footer, 5);
                    footer.bounds.alignRight(fullRect);
                    footer.bounds.alignBottom(fullRect);
                    TextBox footerRight;
                    (footerRight = TextBox.createFromImage(10, 0)).bounds.alignRight(footer.bounds);
                    footerRight.bounds.centerVertically(footer.bounds, false);
                    footerRight.bounds.translate(-4, 0);
                    retryLayer.add(footerRight, 0);
                    TextBox footerLeft;
                    (footerLeft = TextBox.createFromImage(9, 0)).bounds.alignLeft(footer.bounds);
                    footerLeft.bounds.centerVertically(footer.bounds, false);
                    footerLeft.bounds.translate(4, 0);
                    retryLayer.add(footerLeft, 0);
                    addLabelIcon(currentSlot, selectionIndex, footer);
                    // selectionIndex is reset again after the footer has been drawn.
                    selectionIndex = 0;
                    focusedItem = footer;
                }
                // Only medium difficulty (1) offers the explanation key, action 103 (row {26, 29,
                // 103}).
                if (1 == difficultyChoice) {
                    showButtons(Images.getText(6), 110, Images.getText(5), 103);
                } else {
                    showButtons(Images.getText(6), 110, null, -1);
                }
                addCornerButton(18, 94);
                return;
            case 27: {
                Layer answerLayer = layers[0];
                // The verdict is drawn over the question layer rather than on a new one.
                answerCorrect = storage.matchesState(currentSlot, selectionIndex);
                if (answerCorrect) {
                    correctCount++;
                }
                TextBox popupBox;
                if (answerCorrect) {
                    popupBox = TextBox.createFromImage(91, 0);
                } else {
                    popupBox = TextBox.createFromImage(90, 0);
                }
                // The popup's full size is kept in panelWidth and panelHeight, and its shown width
                // set to 0; updateScreen case 27 widens it each tick of a 30 ms timer with code
                // 78.
                panelHeight = popupBox.bounds.getHeight2();
                panelWidth = popupBox.bounds.getWidth2();
                answerLayer.add(popupBox, 0);
                popupBox.bounds.center(fullRect, false);
                popupBox.bounds.setSize(0, panelHeight);
                // showCorrectAnswer marks a wrong answer on the easiest difficulty (0); the popup then
                // ends with flag 102, row {27, 28, 102}, which shows the right answer.
                showCorrectAnswer = !answerCorrect && difficultyChoice == 0;
                gameTimer = Session.schedule(30, 78, true);
                Session.start(gameTimer);
                scrollIndex = 0;
                // The soft-key bar is removed so no key can act while the popup animates.
                layers[1] = null;
                // Sound 10 is queued for a correct answer and 11 for a wrong one; updateScreen
                // case 27 waits until it has played.
                Images.pendingSound = answerCorrect ? 10 : 11;
                return;
            }
            case 28: {
                Layer reviewLayer;
                (reviewLayer = layers[0]).removeFrom(1);
                TextBox reviewBox;
                (reviewBox = buildHeaderBar(100)).bounds.center(fullRect, false);
                reviewBox.bounds.translate(0, -5);
                reviewLayer.add(reviewBox, 0);
                // The right answer for the slot is drawn into the header box.
                int correctChoice = storage.getState(currentSlot);
                addLabelIcon(currentSlot, correctChoice, reviewBox);
                int nextAction;
                // After the fifteenth question (questionCount 14) the run ends with 105 and the
                // summary screen 30; otherwise 98 returns to screen 26 for the next question.
                if (14 == questionCount) {
                    nextAction = 105;
                } else {
                    nextAction = 98;
                }
                layers[1] = null;
                gameTimer = Session.schedule(2000, nextAction, false);
                Session.start(gameTimer);
                return;
            }
            case 29: {
                Layer explainLayer;
                (explainLayer = layers[0]).setActive(false);
                // Explanation text for the slot, laid out like the locked message: measured in
                // font 2, then fitted in font 0.
                String explanation = new String(Images.getText(storage.getExplanation(currentSlot)));
                TextBox explainBox = buildHeaderBar(100);
                explainLayer.add(explainBox, 0);
                Rect explainArea;
                (explainArea = new Rect(explainBox.bounds)).expand(-20, 0);
                int extraLines = TextMetrics.wrap(explanation, explainArea, 0).length - 1;
                explainBox.setTextInArea(explanation, explainArea, 2);
                explainArea.expand(0, -explainBox.bounds.getHeight2() + extraLines * TextMetrics.lineHeights[2]);
                explainArea.center(explainBox.bounds, false);
                explainArea.translate(-25, 5);
                explainBox.setTextInArea(explanation, explainArea, 0);
                explainBox.alignment = 1;
                explainBox.bounds.centerHorizontally(fullRect, false);
                explainBox.bounds.translate(0, 25);
                // Key 104 closes the explanation (row {29, 26, 104}).
                showButtons(null, -1, Images.getText(1), 104);
                return;
            }
            case 30: {
                int dialog = storage.randomBelow(2);
                // The closing dialog depends on correct answers: up to 5 gives 23 or 24, up to 10
                // gives 25 or 26, more gives 27, 28 or 29 by difficulty.
                if (correctCount <= 5) {
                    dialog += 23;
                } else if (correctCount <= 10) {
                    dialog += 25;
                } else {
                    switch (difficultyChoice) {
                        case 0:
                            dialog = 27;
                            break;
                        case 1:
                            dialog = 28;
                            break;
                        default:
                            dialog = 29;
                            break;
                    }
                }
                storage.selectDialog(dialog);
                clearLayers();
                showButtons(null, -1, Images.getText(6), 92);
                addCornerButton(18, 48);
                Layer summaryLayer = new Layer(15, fullRect, null, null);
                setLayer(summaryLayer, 0);
                buildBoard(summaryLayer);
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 31: {
                InputField.resetFocus();
                // The duel question screen has no dialog board, so its animation timer is
                // cancelled.
                if (idleTimer >= 0) {
                    Session.cancel(idleTimer);
                    idleTimer = -1;
                }
                clearLayers();
                // Left key 120 leads to the quit question (row {31, 9, 120}).
                showButtons(Images.getText(6), 120, null, -1);
                addCornerButton(18, 94);
                Layer battleLayer = new Layer(15, fullRect, null, null);
                setLayer(battleLayer, 0);
                TextBox battleBar;
                (battleBar = buildStripBar(170)).bounds.centerHorizontally(battleLayer.bounds, false);
                battleLayer.add(battleBar, 5);
                TextBox panel;
                (panel = TextBox.createFromImage(79, 0)).bounds.alignRight(fullRect);
                panel.bounds.alignBottom(fullRect);
                panel.bounds.translate(0, -4);
                battleLayer.add(panel, 5);
                // The puzzle duel (3) has no answer list, so no arrows are drawn.
                if (gameMode != 3) {
                    TextBox nextArrow;
                    (nextArrow = TextBox.createFromImage(10, 0)).bounds.alignRight(panel.bounds);
                    nextArrow.bounds.centerVertically(panel.bounds, false);
                    nextArrow.bounds.translate(-4, 0);
                    battleLayer.add(nextArrow, 0);
                    TextBox prevArrow;
                    (prevArrow = TextBox.createFromImage(9, 0)).bounds.alignLeft(panel.bounds);
                    prevArrow.bounds.centerVertically(panel.bounds, false);
                    prevArrow.bounds.translate(4, 0);
                    battleLayer.add(prevArrow, 0);
                }
                // The question opens on the answer this player picked before.
                if (subIndex == 0) {
                    selectionIndex = selectedChoices[itemIndex];
                } else {
                    selectionIndex = selectedChoices[10 + itemIndex];
                }
                currentSlot = storage.currentShuffled();
                System.out.println(new StringBuffer().append("Last state: ").append(getPrevScreenState()).toString());
                // When the second player comes back from the confirm screen (9), the shuffle steps
                // back one place first, so the same question shows again.
                if (subIndex == 1 && getPrevScreenState() == 9) {
                    storage.previousShuffled();
                    currentSlot = storage.currentShuffled();
                }
                // While the second player answers, the shuffle moves on, so the next item's first
                // player gets a new question.
                if (subIndex == 1) {
                    storage.nextShuffled();
                }
                selectionCount = storage.getTimer(currentSlot);
                int headerOffset = 10;
                // In the puzzle duel a clock image is added at the top right, and the prompt moves
                // down below it; timerMode tells updateScreen case 31 whose time to count.
                if (gameMode == 3) {
                    TextBox clockFrame;
                    (clockFrame = TextBox.createFromImage(92, 0)).bounds.alignRight(battleBar.bounds);
                    clockFrame.bounds.alignTop(battleBar.bounds);
                    headerOffset = clockFrame.bounds.getHeight2() + 1;
                    if (subIndex == 0) {
                        timerMode = 'B';
                    } else {
                        timerMode = 'D';
                    }
                    battleLayer.add(clockFrame, 2);
                }
                String prompt;
                // The prompt is built from fields 0 and 2 of text 96 around the 1-based question
                // number and the player's name, and its box is 3 px wider than the text.
                int boxWidth = TextMetrics.stringWidth(prompt = new StringBuffer().append(Images.getField(Images.getText(96), 0))
                        .append(itemIndex + 1).append(" ").append(Images.getField(Images.getText(96), 2)).append(" ")
                        .append(subIndex == 0 ? firstNameField.getText() : secondNameField.getText()).toString(), 0) + 3;
                TextBox promptBox;
                (promptBox = TextBox.createInArea(prompt, new Rect(0, 0, boxWidth, 100), 0, 16711935, -1, true)).bounds.centerHorizontally(battleLayer.bounds, false);
                promptBox.bounds.alignTop(fullRect);
                promptBox.bounds.translate(0, headerOffset);
                promptBox.setBackground(null, 16711935, -1, 0);
                battleLayer.add(promptBox, 0);
                if (gameMode != 3) {
                    addItemRow(currentSlot, battleBar, battleLayer);
                } else {
                    // The puzzle duel shows only the player's name as the prompt and puts puzzle
                    // cardIndex in its place: text, picture and a typed-answer field.
                    promptBox.bounds.moveTo(20, 0);
                    promptBox.setText(subIndex == 0 ? firstNameField.getText() : secondNameField.getText());
                    String body = Images.getText(Images.getRecordValue(this.cardIndex));
                    Rect bodyArea = new Rect(fullRect.left + 20, 60, fullRect.right - 55, 160);
                    TextBox bodyBox;
                    (bodyBox = new TextBox(battleBar.bounds)).setTextInArea(body, bodyArea, 0);
                    attachBubble(bodyBox, true);
                    layers[0].add(bodyBox, 0);
                    TextBox iconBox;
                    (iconBox = TextBox.createFromImage(Images.getRecordOffset(this.cardIndex), 0)).bounds.alignBottom(battleBar.bounds);
                    iconBox.bounds.centerHorizontally(battleBar.bounds, false);
                    battleLayer.add(iconBox, 0);
                    String answer = Images.getText(Images.getRecordFlag(this.cardIndex));
                    // The field is given room for as many characters as the expected answer has.
                    answerField = new InputField(new Rect(70, 0, 282, TextMetrics.lineHeight(2)));
                    answerField.maxLength = answer.length();
                    answerField.bounds.alignBottom(fullRect);
                    answerField.bounds.alignRight(fullRect);
                    answerField.bounds.translate(40, -20);
                    answerField.setActive(true);
                    answerField.setBackground(null, 16711935, -1, 0);
                    battleLayer.add(answerField, 0);
                    char expected;
                    // A lowercase first letter of the expected answer switches the field to input
                    // mode 5, a digit to mode 2; other answers keep the default mode.
                    if ((expected = answer.charAt(0)) >= 'a' && expected <= 'z') {
                        answerField.setInputMode(5);
                    } else if (expected >= '0' && expected <= '9') {
                        answerField.setInputMode(2);
                    }
                }
                if (gameMode != 3) {
                    addLabelIcon(currentSlot, selectionIndex, panel);
                }
                focusedItem = panel;
                return;
            }
            case 32: {
                // Counts correct answers per duel player from bits 0 to 9 and 10 to 19 of
                // resultMask.
                correctB = 0;
                correctA = 0;
                for (int i = 0; i < 10; i++) {
                    if ((resultMask & 1 << i) != 0) {
                        correctA++;
                    }
                    if ((resultMask & 1 << 10 + i) != 0) {
                        correctB++;
                    }
                }
                // Duel kind 1 doubles both counts and kind 2 multiplies them by four; e.g. 6
                // correct in kind 2 shows 24.
                if (gameMode == 1) {
                    correctA <<= 1;
                    correctB <<= 1;
                } else if (gameMode == 2) {
                    correctA <<= 2;
                    correctB <<= 2;
                }
                // Dialog 31 means the first player leads, 32 the second and 33 a tie.
                if (gameMode != 3) {
                    if (correctA > correctB) {
                        storage.selectDialog(31);
                    } else if (correctB > correctA) {
                        storage.selectDialog(32);
                    } else {
                        storage.selectDialog(33);
                    }
                } else if (correctA <= correctB && (correctA != correctB || playerTime >= opponentTime || correctA == 0)) {
                    if (correctB <= correctA && (correctA != correctB || playerTime <= opponentTime || correctA == 0)) {
                        storage.selectDialog(33);
                    } else {
                        storage.selectDialog(32);
                    }
                } else {
                    storage.selectDialog(31);
                }
                clearLayers();
                showButtons(null, -1, Images.getText(7), 92);
                addCornerButton(18, 48);
                // The result board uses a larger layer than the other dialog boards.
                Layer summaryLayer = new Layer(35, fullRect, null, null);
                setLayer(summaryLayer, 0);
                buildBoard(summaryLayer);
                // The duel clock stops counting from here on.
                timerMode = 'A';
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 33: {
                clearLayers();
                if (idleTimer >= 0) {
                    Session.cancel(idleTimer);
                    idleTimer = -1;
                }
                // The stopwatch is created once with period stopwatchLimit and code 44.
                if (stopwatchTimer < 0) {
                    stopwatchTimer = Session.schedule(stopwatchLimit, 44, true);
                }
                // Session.adjust sets the stopwatch to the play time saved in the record, so the
                // clock goes on from where it stood.
                Session.adjust(stopwatchTimer, (int) SaveData.totalPlayTime, stopwatchLimit, 44, true);
                Layer modeLayer = new Layer(15, fullRect, null, null);
                setLayer(modeLayer, 0);
                TextBox modeTitle;
                (modeTitle = TextBox.createText(Images.getField(Images.getText(93), this.levelCursor))).bounds.centerHorizontally(fullRect, false);
                // The puzzle name, field levelCursor of text 93, sits at the top left.
                modeTitle.bounds.moveTo(20, 6);
                modeTitle.setBackground(null, 16711935, -1, 0);
                modeLayer.add(modeTitle, 0);
                TextBox puzzleBar;
                (puzzleBar = buildStripBar(170)).bounds.centerHorizontally(fullRect, true);
                modeLayer.add(puzzleBar, 5);
                TextBox clockFrame;
                (clockFrame = TextBox.createFromImage(92, 0)).bounds.alignRight(fullRect);
                clockFrame.bounds.alignTop(fullRect);
                modeLayer.add(clockFrame, 0);
                // The stopwatch is paused on a puzzle already solved and runs on an unsolved one.
                if ((SaveData.mode & 1 << this.levelCursor) != 0) {
                    Session.pause(stopwatchTimer);
                } else {
                    Session.start(stopwatchTimer);
                }
                String puzzleText = Images.getText(Images.getRecordValue(this.levelCursor));
                Rect puzzleArea = new Rect(fullRect.left + 20, 60, fullRect.right - 50, 160);
                TextBox puzzleBox;
                (puzzleBox = new TextBox(puzzleBar.bounds)).setTextInArea(puzzleText, puzzleArea, 0);
                attachBubble(puzzleBox, true);
                layers[0].add(puzzleBox, 0);
                TextBox puzzleImage;
                (puzzleImage = TextBox.createFromImage(Images.getRecordOffset(this.levelCursor), 0)).bounds.alignBottom(puzzleBar.bounds);
                puzzleImage.bounds.centerHorizontally(puzzleBar.bounds, false);
                modeLayer.add(puzzleImage, 0);
                String expected = Images.getText(Images.getRecordFlag(this.levelCursor));
                // The answer field is as wide as the expected answer in "w" characters plus 3 px.
                answerField = new InputField(new Rect(0, 0, expected.length() * TextMetrics.textWidth("w", 0) + 3, TextMetrics.lineHeight(0)));
                answerField.maxLength = expected.length();
                answerField.bounds.alignBottom(fullRect);
                answerField.bounds.alignRight(fullRect);
                answerField.setActive(true);
                answerField.setBackground(null, 16711935, -1, 0);
                modeLayer.add(answerField, 1);
                char type;
                // Lowercase answers switch the field to input mode 5, digits to mode 2.
                if ((type = expected.charAt(0)) >= 'a' && type <= 'z') {
                    answerField.setInputMode(5);
                } else if (type >= '0' && type <= '9') {
                    answerField.setInputMode(2);
                }
                TextBox tray = TextBox.createFromImage(79, 0);
                modeLayer.add(tray, 5);
                tray.bounds.alignRight(fullRect);
                tray.bounds.alignBottom(fullRect);
                // The answer field is centred in the tray at the bottom right.
                answerField.bounds.center(tray.bounds, false);
                String solvedText = Images.getText(94);
                TextBox solvedBox;
                (solvedBox = buildHeaderBar(100)).setTextInArea(solvedText, new Rect(0, 0, TextMetrics.stringWidth(solvedText, 2), TextMetrics.lineHeight(2)), 2);
                solvedBox.textArea.center(solvedBox.bounds, true);
                solvedBox.bounds.center(fullRect, false);
                // An unsolved puzzle waits for an answer; a solved one shows the solved banner
                // instead.
                answerPending = (SaveData.mode & 1 << this.levelCursor) == 0;
                if ((SaveData.mode & 1 << this.levelCursor) != 0) {
                    modeLayer.add(solvedBox, 0);
                }
                // Back key 83 returns to the puzzle list (row {33, 16, 83}); the corner key 74
                // submits.
                showButtons(null, -1, Images.getText(1), 83);
                addCornerButton(18, 74);
                return;
            }
            case 34: {
                String answer = this.answerField.getText();
                Layer resultLayer = layers[0];
                // Images.matchesCode checks the typed text against puzzle levelCursor; a correct
                // answer sets its bit in SaveData.mode, and the record is saved either way.
                this.answerCorrect = Images.matchesCode(this.levelCursor, answer);
                Images.pendingSound = this.answerCorrect ? 10 : 11;
                if (this.answerCorrect) {
                    SaveData.mode |= 1 << this.levelCursor;
                }
                SaveData.saveRecord();
                TextBox resultFlag;
                if (this.answerCorrect) {
                    resultFlag = TextBox.createFromImage(91, 0);
                } else {
                    resultFlag = TextBox.createFromImage(90, 0);
                }
                resultLayer.add(resultFlag, 0);
                resultFlag.bounds.center(fullRect, false);
                this.panelHeight = resultFlag.bounds.getHeight2();
                this.panelWidth = resultFlag.bounds.getWidth2();
                // The verdict starts with no width; updateScreen case 34 widens it.
                resultFlag.bounds.setSize(0, -1);
                layers[1] = null;
                // The verdict animation timer (1 ms, code 78) is created once and then resumed.
                if (answerTimer < 0) {
                    answerTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(answerTimer);
                }
                scrollIndex = 0;
                this.slideIndex = -1;
                stage = 1;
                // After a correct answer the next unsolved puzzle is searched cyclically through 0
                // to 6; e.g. from 6 it goes on at 0. Coming back to levelCursor means all seven
                // are solved.
                if ((SaveData.mode & 1 << this.levelCursor) != 0) {
                    int next = this.levelCursor;
                    do {
                        if (7 == ++next) {
                            next = 0;
                        }
                    } while ((SaveData.mode & 1 << next) != 0 && next != this.levelCursor);
                    if (next == this.levelCursor) {
                        // With all puzzles solved the total time is taken from the stopwatch into
                        // elapsedMillis, and the puzzle record, the play time and the stopwatch
                        // are reset.
                        System.out.println("RESET MASTER !!!!");
                        this.levelCursor = 0;
                        this.masterReset = true;
                        SaveData.mode = 0;
                        SaveData.totalPlayTime = 0L;
                        elapsedMillis = Session.elapsedOf(stopwatchTimer);
                        Session.cancel(stopwatchTimer);
                        stopwatchTimer = -1;
                        System.out.println("TIMER RESETAT!!!!");
                    }
                }
                SaveData.saveRecord();
                System.out.println("entry problem result end");
                return;
            }
            case 35: {
                clearLayers();
                // One of six victory dialogs, 36 to 41.
                int dialog = storage.randomBelow(6);
                storage.selectDialog(dialog + 36);
                Layer winLayer = new Layer(15, fullRect, null, null);
                setLayer(winLayer, 0);
                buildBoard(winLayer);
                // The search for the next unsolved puzzle repeats here. When none is left, key 107
                // leads to the founder screen (row {35, 36, 107}); otherwise the cursor moves to
                // it and 92 returns to the list.
                if ((SaveData.mode & 1 << this.levelCursor) != 0) {
                    int next = this.levelCursor;
                    do {
                        if (7 == ++next) {
                            next = 0;
                        }
                    } while ((SaveData.mode & 1 << next) != 0 && next != this.levelCursor);
                    if (next == this.levelCursor) {
                        showButtons(null, -1, Images.getText(7), 107);
                        addCornerButton(18, 48);
                    } else {
                        this.levelCursor = next;
                        showButtons(null, -1, Images.getText(7), 92);
                        addCornerButton(18, 48);
                    }
                } else if (masterReset) {
                    showButtons(null, -1, Images.getText(7), 107);
                    addCornerButton(18, 48);
                }
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 36: {
                // The puzzle record is cleared on this screen too.
                this.levelCursor = 0;
                SaveData.mode = 0;
                clearLayers();
                storage.selectDialog(48 + storage.randomBelow(2));
                Layer founderLayer = new Layer(15, fullRect, null, null);
                setLayer(founderLayer, 0);
                buildBoard(founderLayer);
                int btn = 92;
                // Key 91 goes straight to the time table (row {36, 39, 91}) when the total time
                // exceeds the fifth best or the fifth entry is 0; otherwise 92 leads to name entry
                // (row {36, 37, 92}).
                if (elapsedMillis > SaveData.timeLimits[4] || SaveData.timeLimits[4] == 0L) {
                    btn = 91;
                }
                showButtons(null, -1, Images.getText(7), btn);
                addCornerButton(18, 48);
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 37: {
                clearLayers();
                Layer nameLayer = new Layer(4, fullRect, null, null);
                setLayer(nameLayer, 0);
                TextBox nbox;
                (nbox = TextBox.createText(Images.getText(81))).bounds.centerHorizontally(nameLayer.bounds, false);
                nbox.bounds.translate(60, 106);
                nbox.setBackground(null, 16711935, -1, 0);
                nbox.bounds.centerHorizontally(fullRect, false);
                nameLayer.add(nbox, 0);
                TextBox fieldFrame;
                (fieldFrame = TextBox.createFromImage(7, 0)).bounds.centerHorizontally(fullRect, false);
                fieldFrame.bounds.translate(-18, 180);
                nameLayer.add(fieldFrame, 2);
                // The name field fits ten W characters of font 0.
                hallNameField = new InputField(new Rect(114, 200, 114 + TextMetrics.textWidth("WWWWWWWWWW", 0), 222));
                hallNameField.setBackground(null, 16711935, -1, 0);
                hallNameField.setInputMode(71);
                hallNameField.setActive(true);
                nameLayer.add(hallNameField, 1);
                nameLayer.add(buildStripBar(220), 5);
                showButtons(null, -1, null, -1);
                // nameEntered makes updateScreen case 37 add the confirm key once, when the first
                // character is typed.
                nameEntered = false;
                return;
            }
            case 38: {
                Layer stubLayer;
                (stubLayer = layers[0]).setActive(false);
                TextBox placeBox = buildHeaderBar(200);
                stubLayer.add(placeBox, 0);
                Rect form;
                (form = new Rect("NOT YET IMPLEMENTED...", 0)).center(placeBox.bounds, false);
                form.translate(-placeBox.bounds.left, -placeBox.bounds.top);
                placeBox.setTextInArea("NOT YET IMPLEMENTED...", form, 0);
                layers[1] = null;
                System.gc();
                gameTimer = Session.schedule(2000, 104, false);
                Session.start(gameTimer);
                return;
            }
            case 39: {
                int row = 52 + Images.images[95].getHeight();
                int textLeft = 16 + Images.images[93].getWidth();
                clearLayers();
                // recordAction 2, set on the confirm screen, restores the default names and times
                // 7 to 11 minutes; e.g. entry 0 gets (7 + 0) × 60000 = 420000 ms.
                if (recordAction == 2) {
                    for (int i = 0; i < 5; i++) {
                        SaveData.rankNames[i] = new String(SaveData.defaultNames[i]);
                        SaveData.timeLimits[i] = (7 + i) * 60000;
                    }
                    SaveData.saveRecord();
                    recordAction = 0;
                }
                int useBack = 0;
                // Coming from name entry (37) or the founder screen (36), the right key and the
                // corner key both lead back to the submenu with 92.
                if (getPrevScreenState() == 37 || getPrevScreenState() == 36) {
                    useBack = 1;
                }
                showButtons(Images.getText(75), 116, useBack != 0 ? Images.getText(3) : Images.getText(1), useBack != 0 ? 92 : 115);
                if (useBack != 0) {
                    addCornerButton(18, 92);
                }
                Layer rankLayer = new Layer(9, fullRect, null, null);
                TextBox rankHeader = buildStripBar(220);
                rankLayer.add(rankHeader, 5);
                TextBox rankTitle;
                (rankTitle = TextBox.createFromImage(95, 0)).bounds.centerHorizontally(fullRect, false);
                rankTitle.bounds.translate(0, 44);
                rankLayer.add(rankTitle, 0);
                TextBox rankColumn;
                (rankColumn = TextBox.createFromImage(93, 0)).bounds.translate(16, 110);
                rankColumn.bounds.translate(0, -10);
                rankLayer.add(rankColumn, 0);
                TextBox[] rankItems = new TextBox[5];
                for (int i = 0; i < 5; i++) {
                    String line = SaveData.rankNames[i].trim();
                    // Each row is padded with dots between the name and the time. space is the
                    // room left after the name, and dots = (space − time width + 30) / dot width,
                    // of which ten fewer are added; e.g. 200, 60 and 4 px give 42 and 32 dots.
                    int space = rankHeader.bounds.getWidth2() - rankHeader.bounds.left - textLeft - TextMetrics.stringWidth(line, 0);
                    String duration = formatDuration((int) (SaveData.timeLimits[i] / 1000L));
                    int dots = (space - TextMetrics.stringWidth(duration, 0) + 30) / TextMetrics.stringWidth(".", 0);
                    for (int d = 0; d < dots - 10; d++) {
                        line = new StringBuffer().append(line).append(".").toString();
                    }
                    rankItems[i] = TextBox.createText(new StringBuffer().append(line).append(duration).toString());
                    rankItems[i].bounds.translate(textLeft, row);
                    rankItems[i].setBackground(null, 16711935, -1, 0);
                    row += 38;
                    rankLayer.add(rankItems[i], 0);
                }
                setLayer(rankLayer, 0);
                // Shown over the victory screen (35) the table is inactive and has no keys.
                if (getPrevScreenState() == 35) {
                    rankLayer.setActive(false);
                    layers[1] = null;
                    System.gc();
                }
                Images.pendingSound = 7;
                storage.playSound(Images.pendingSound);
                return;
            }
            case 40: {
                int row = 52 + Images.images[95].getHeight();
                int column = 16 + Images.images[93].getWidth();
                clearLayers();
                // recordAction 1 restores the default names with scores 100, 90, 80, 70 and 60,
                // and also clears the puzzle record and play time.
                if (recordAction == 1) {
                    for (int i = 0; i < 5; i++) {
                        SaveData.playerNames[i] = new String(SaveData.defaultNames[i]);
                        SaveData.scores[i] = (byte) (100 - i * 10);
                    }
                    SaveData.mode = 0;
                    SaveData.totalPlayTime = 0L;
                    SaveData.saveRecord();
                    recordAction = 0;
                }
                int fromGame = 0;
                // Coming from name entry (45) or the score screen (19), only a 92 key leads back
                // to the submenu.
                if (getPrevScreenState() == 45 || getPrevScreenState() == 19) {
                    fromGame = 1;
                }
                showButtons(fromGame != 0 ? null : Images.getText(75), fromGame != 0 ? -1 : 117,
                        fromGame != 0 ? Images.getText(6) : Images.getText(1), fromGame != 0 ? 92 : 115);
                if (fromGame != 0) {
                    addCornerButton(18, 92);
                }
                Layer scoreLayer = new Layer(9, fullRect, null, null);
                TextBox scoreHeader = buildStripBar(220);
                scoreLayer.add(scoreHeader, 5);
                TextBox titleBox;
                (titleBox = TextBox.createFromImage(95, 0)).bounds.centerHorizontally(fullRect, false);
                titleBox.bounds.translate(0, 44);
                scoreLayer.add(titleBox, 0);
                TextBox nameColumn;
                (nameColumn = TextBox.createFromImage(93, 0)).bounds.translate(16, 110);
                nameColumn.bounds.translate(0, -10);
                scoreLayer.add(nameColumn, 0);
                TextBox[] rows = new TextBox[5];
                for (int i = 0; i < 5; i++) {
                    String entry = SaveData.playerNames[i].trim();
                    // Dot leader as on the time table, with the score's width in place of the
                    // time's.
                    int dots = (scoreHeader.bounds.getWidth2() - scoreHeader.bounds.left - column
                            - TextMetrics.stringWidth(entry, 0)
                            - TextMetrics.stringWidth(new StringBuffer().append("").append(SaveData.getScore(i)).toString(), 0) + 30)
                            / TextMetrics.stringWidth(".", 0);
                    for (int d = 0; d < dots - 10; d++) {
                        entry = new StringBuffer().append(entry).append(".").toString();
                    }
                    rows[i] = TextBox.createText(new StringBuffer().append(entry).append(SaveData.getScore(i)).toString());
                    rows[i].bounds.translate(column, row);
                    rows[i].setBackground(null, 16711935, -1, 0);
                    row += 38;
                    scoreLayer.add(rows[i], 0);
                }
                setLayer(scoreLayer, 0);
                Images.stopSound();
                Images.pendingSound = 6;
                storage.playSound(Images.pendingSound);
                return;
            }
            case 41: {
                clearLayers();
                // The puzzle duel is locked for a best stored score under 110 and shows only the
                // locked message, with a back key 122 to the duel menu.
                if (SaveData.getScore(0) < 110 && gameMode == 3) {
                    TextBox lockedBox = buildHeaderBar(100);
                    Layer lockedLayer = new Layer(2, fullRect, null, null);
                    setLayer(lockedLayer, 0);
                    lockedLayer.add(lockedBox, 0);
                    String lockedText = Images.getText(71);
                    Rect lockedArea;
                    (lockedArea = new Rect(lockedBox.bounds)).expand(-40, 0);
                    int extraLines = TextMetrics.wrap(lockedText, lockedArea, 0).length - 1;
                    lockedBox.setTextInArea(lockedText, lockedArea, 2);
                    lockedArea.expand(0, -lockedBox.bounds.getHeight2() + extraLines * TextMetrics.lineHeights[2]);
                    lockedArea.center(lockedBox.bounds, false);
                    lockedArea.translate(-20, 10);
                    TextBox lockedBar;
                    (lockedBar = buildStripBar(200)).bounds.centerHorizontally(fullRect, false);
                    lockedLayer.add(lockedBar, 5);
                    lockedBox.setTextInArea(lockedText, lockedArea, 0);
                    lockedBox.alignment = 1;
                    lockedBox.bounds.centerHorizontally(fullRect, false);
                    lockedBox.bounds.translate(0, 50);
                    showButtons(null, -1, Images.getText(1), 122);
                    return;
                }
                showingNames = true;
                Layer inputLayer = new Layer(8, fullRect, null, null);
                setLayer(inputLayer, 0);
                TextBox heroBox;
                (heroBox = TextBox.createText(Images.getText(74))).bounds.centerHorizontally(fullRect, false);
                heroBox.bounds.translate(0, 25);
                inputLayer.add(heroBox, 0);
                heroBox.bounds.centerHorizontally(fullRect, false);
                String playerLabel = Images.getText(95);
                // The player word, text 95, is capitalised and numbered for the two labels.
                String cap = new StringBuffer().append(Character.toUpperCase(playerLabel.charAt(0)))
                        .append(playerLabel.substring(1)).toString();
                TextBox labelFirst;
                (labelFirst = TextBox.createText(new StringBuffer().append(cap).append(" 1:").toString())).bounds.centerHorizontally(fullRect, false);
                labelFirst.bounds.translate(60, 96);
                labelFirst.setBackground(null, 16711935, -1, 0);
                labelFirst.bounds.centerHorizontally(fullRect, false);
                inputLayer.add(labelFirst, 0);
                TextBox labelSecond;
                (labelSecond = TextBox.createText(new StringBuffer().append(cap).append(" 2:").toString())).bounds.centerHorizontally(fullRect, false);
                labelSecond.bounds.translate(60, 196);
                labelSecond.setBackground(null, 16711935, -1, 0);
                labelSecond.bounds.centerHorizontally(fullRect, false);
                inputLayer.add(labelSecond, 0);
                TextBox slotFirst;
                (slotFirst = TextBox.createFromImage(7, 0)).bounds.centerHorizontally(fullRect, false);
                slotFirst.bounds.translate(-18, 120);
                inputLayer.add(slotFirst, 2);
                TextBox slotSecond;
                (slotSecond = TextBox.createFromImage(7, 0)).bounds.centerHorizontally(fullRect, false);
                slotSecond.bounds.translate(-18, 220);
                inputLayer.add(slotSecond, 2);
                // From the duel menu (13) both names start from the default texts 78 and 79;
                // otherwise the names typed before are kept.
                if (getPrevScreenState() == 13) {
                    this.firstName = Images.getText(78);
                    this.secondName = Images.getText(79);
                }
                this.firstNameField = new InputField(new Rect(60, 140, 60 + TextMetrics.textWidth("WWWWWWWWWW", 0), 162));
                this.firstNameField.setBackground(null, 16711935, -1, 0);
                this.firstNameField.setInputMode(71);
                this.firstNameField.setActive(true);
                // The stored names get a capital first letter before they are put in the fields.
                this.firstName = new StringBuffer().append(Character.toUpperCase(this.firstName.charAt(0)))
                        .append(this.firstName.substring(1)).toString();
                if (this.firstName != null) {
                    this.firstNameField.updateText(this.firstName);
                    // The cursor is placed after the first name's text, and only the first field
                    // starts active.
                    this.firstNameField.cursor = this.firstNameField.getText().length();
                }
                this.secondNameField = new InputField(new Rect(60, 240, 60 + TextMetrics.textWidth("WWWWWWWWWW", 0), 262));
                this.secondNameField.setBackground(null, 16711935, -1, 0);
                this.secondNameField.setInputMode(71);
                this.secondName = new StringBuffer().append(Character.toUpperCase(this.secondName.charAt(0)))
                        .append(this.secondName.substring(1)).toString();
                if (this.secondName != null) {
                    this.secondNameField.updateText(this.secondName);
                }
                inputLayer.add(this.firstNameField, 1);
                inputLayer.add(this.secondNameField, 2);
                TextBox titleBox;
                (titleBox = buildStripBar(200)).bounds.centerHorizontally(fullRect, false);
                titleBox.bounds.centerVertically(fullRect, false);
                inputLayer.add(titleBox, 5);
                showButtons(null, -1, Images.getText(1), 85);
                // The corner key sends 78; updateScreen case 41 uses it to move to the second name
                // and then to start the duel.
                addCornerButton(18, 78);
                this.nameEntered = false;
                itemIndex = 0;
                // The puzzle for the puzzle duel is picked at random, 0 to 6.
                this.cardIndex = storage.randomBelow(7);
                return;
            }
            case 42: {
                clearLayers();
                storage.selectDialog(30);
                Layer duelIntroLayer = new Layer(15, fullRect, null, null);
                setLayer(duelIntroLayer, 0);
                showButtons(null, -1, Images.getText(7), 92);
                addCornerButton(18, 48);
                itemIndex = 0;
                // Dialog 30 plays on a board before the duel menu returns with 92 (row {42, 13,
                // 92}).
                buildBoard(duelIntroLayer);
                if (idleTimer == -1) {
                    idleTimer = Session.schedule(1, 78, true);
                } else {
                    Session.resume(idleTimer);
                }
                this.slideIndex = -1;
                stage = 1;
                return;
            }
            case 43: {
                Layer verdictLayer = layers[0];
                boolean correct;
                // Practice verdict: image 91 when storage.matchesState accepts the answer, 90
                // otherwise; the sound plays at once unless muted.
                TextBox verdict = TextBox.createFromImage((correct = storage.matchesState(currentSlot, selectionIndex)) ? 91 : 90, 0);
                if (!storage.muted) {
                    Images.pendingSound = correct ? 10 : 11;
                    storage.playSound(correct ? 10 : 11);
                }
                panelWidth = verdict.bounds.getWidth2();
                panelHeight = verdict.bounds.getHeight2();
                scrollIndex = 0;
                verdictLayer.add(verdict, 0);
                verdict.bounds.center(fullRect, false);
                // The verdict starts with no width; updateScreen case 43 widens it each tick of
                // the 30 ms timer with code 44.
                verdict.bounds.setSize(0, verdict.bounds.getHeight2());
                this.slotTimer = Session.schedule(30, 44, true);
                Session.start(this.slotTimer);
                layers[1] = null;
                return;
            }
            case 44:
                // exitRequested tells the question screen that it was reached from this menu.
                exitRequested = true;
                // Returning from the stub notice (38) keeps the menu already on screen.
                if (38 != getPrevScreenState()) {
                    clearLayers();
                    setLayer(buildMenu(new int[]{76, 77}, new int[]{127, 128}, new int[]{72, 73}, 0), 0);
                }
                showButtons(null, -1, Images.getText(1), 129);
                addCornerButton(18, 94);
                return;
            case 45: {
                clearLayers();
                if (!storage.muted) {
                    // Any music still playing is stopped unless muted.
                    Images.stopSound();
                }
                Layer nameLayer = new Layer(4, fullRect, null, null);
                setLayer(nameLayer, 0);
                TextBox promptBox;
                (promptBox = TextBox.createText(Images.getText(81))).bounds.centerHorizontally(nameLayer.bounds, false);
                promptBox.bounds.translate(60, 106);
                promptBox.setBackground(null, 16711935, -1, 0);
                promptBox.bounds.centerHorizontally(fullRect, false);
                nameLayer.add(promptBox, 0);
                TextBox fieldFrame;
                (fieldFrame = TextBox.createFromImage(7, 0)).bounds.centerHorizontally(fullRect, false);
                fieldFrame.bounds.translate(-18, 180);
                nameLayer.add(fieldFrame, 2);
                scoreNameField = new InputField(new Rect(114, 200, 114 + TextMetrics.textWidth("WWWWWWWWWW", 0), 222));
                scoreNameField.setBackground(null, 16711935, -1, 0);
                scoreNameField.setInputMode(71);
                scoreNameField.setActive(true);
                nameLayer.add(scoreNameField, 0);
                nameLayer.add(buildStripBar(220), 5);
                showButtons(null, -1, null, -1);
                nameEntered = false;
                return;
            }
            case 46: {
                clearLayers();
                layers[1] = null;
                Layer endLayer = new Layer(16, fullRect, null, null);
                setLayer(endLayer, 0);
                Images.pendingSound = 8;
                TextBox panelBg;
                (panelBg = new TextBox(new Rect(0, 0, 352, 401))).setBackground(panelBg.bounds, 3564208, -1, 0);
                panelBg.bounds.alignBottom(fullRect);
                endLayer.add(panelBg, 0);
                TextBox topEdge;
                (topEdge = TextBox.createFromImage(84, 0)).bounds.alignTop(panelBg.bounds);
                endLayer.add(topEdge, 0);
                TextBox bottomEdge;
                (bottomEdge = TextBox.createFromImage(85, 0)).bounds.alignBottom(panelBg.bounds);
                endLayer.add(bottomEdge, 0);
                TextBox winnerFrame;
                (winnerFrame = TextBox.createFromImage(86, 0)).bounds.alignTop(panelBg.bounds);
                winnerFrame.bounds.centerHorizontally(panelBg.bounds, false);
                winnerFrame.bounds.translate(0, 40);
                int leftWon = 0;
                int statusText;
                int hasWinner;
                // For the point duels the larger count wins and equal counts draw (text 89); text
                // 87 announces a winner.
                if (gameMode != 3) {
                    if (correctA > correctB) {
                        statusText = 87;
                        hasWinner = 1;
                        leftWon = 1;
                    } else if (correctA < correctB) {
                        statusText = 87;
                        hasWinner = 1;
                        leftWon = 0;
                    } else {
                        statusText = 89;
                        hasWinner = 0;
                    }
                } else if (correctA > correctB) {
                    statusText = 87;
                    hasWinner = 1;
                    leftWon = 1;
                } else if (correctA < correctB) {
                    statusText = 87;
                    hasWinner = 1;
                    leftWon = 0;
                } else if (correctA == 0) {
                    statusText = 88;
                    hasWinner = 0;
                } else if (playerTime < opponentTime) {
                    statusText = 87;
                    hasWinner = 1;
                    leftWon = 1;
                } else if (playerTime > opponentTime) {
                    statusText = 87;
                    hasWinner = 1;
                    leftWon = 0;
                } else {
                    statusText = 88;
                    hasWinner = 0;
                }
                TextBox statusBox;
                (statusBox = TextBox.createText(Images.getText(statusText))).bounds.centerVertically(winnerFrame.bounds, false);
                statusBox.bounds.centerHorizontally(panelBg.bounds, false);
                statusBox.bounds.translate(0, -30);
                // The winner frame and name appear only when someone won.
                if (hasWinner != 0) {
                    endLayer.add(winnerFrame, 0);
                }
                endLayer.add(statusBox, 0);
                if (hasWinner != 0) {
                    TextBox winnerName;
                    (winnerName = TextBox.createFromText(leftWon != 0 ? firstNameField.getText() : secondNameField.getText(), 2)).bounds.alignBottom(statusBox.bounds);
                    winnerName.bounds.centerHorizontally(statusBox.bounds, false);
                    winnerName.bounds.translate(0, 40);
                    endLayer.add(winnerName, 0);
                }
                TextBox playerCard;
                (playerCard = TextBox.createFromText(firstNameField.getText(), 0)).bounds.alignBottom(panelBg.bounds);
                playerCard.bounds.centerHorizontally(panelBg.bounds, false);
                playerCard.bounds.translate(-80, -170);
                endLayer.add(playerCard, 0);
                TextBox opponentCard;
                (opponentCard = TextBox.createFromText(secondNameField.getText(), 0)).bounds.alignBottom(panelBg.bounds);
                opponentCard.bounds.centerHorizontally(panelBg.bounds, false);
                opponentCard.bounds.translate(-80, -100);
                endLayer.add(opponentCard, 0);
                // Point duels show both scores in font 4 under the points label.
                if (gameMode != 3) {
                    TextBox pointsLabel;
                    (pointsLabel = TextBox.createInArea(Images.getText(91),
                            new Rect(0, 0, 10 + TextMetrics.stringWidth(Images.getText(91), 2), TextMetrics.lineHeight(0)),
                            0, 16711935, -1, true)).bounds.centerVertically(playerCard.bounds, false);
                    pointsLabel.bounds.centerHorizontally(panelBg.bounds, false);
                    pointsLabel.bounds.translate(88, -48);
                    endLayer.add(pointsLabel, 0);
                    TextBox scorePlayer;
                    (scorePlayer = TextBox.createFromText(new StringBuffer().append("").append(correctA).toString(), 4)).bounds.centerVertically(playerCard.bounds, false);
                    scorePlayer.bounds.centerHorizontally(pointsLabel.bounds, false);
                    endLayer.add(scorePlayer, 0);
                    TextBox scoreOpponent;
                    (scoreOpponent = TextBox.createFromText(new StringBuffer().append("").append(correctB).toString(), 4)).bounds.centerVertically(opponentCard.bounds, false);
                    scoreOpponent.bounds.centerHorizontally(pointsLabel.bounds, false);
                    endLayer.add(scoreOpponent, 0);
                    playerCard.bounds.translate(30, 0);
                    opponentCard.bounds.translate(30, 0);
                } else {
                    TextBox timeLabel;
                    (timeLabel = TextBox.createFromText(Images.getText(90), 0)).bounds.centerVertically(playerCard.bounds, false);
                    timeLabel.bounds.centerHorizontally(panelBg.bounds, false);
                    timeLabel.bounds.translate(30, -60);
                    endLayer.add(timeLabel, 0);
                    // The puzzle duel shows both times from formatTime in font 3, each box 3 px
                    // wider than its text.
                    int youWidth = TextMetrics.stringWidth(formatTime(true), 3) + 3;
                    TextBox youBox;
                    (youBox = new TextBox(new Rect(0, 0, youWidth, TextMetrics.lineHeight(3) + 1))).setTextInArea(formatTime(true), new Rect(0, 8, youWidth, TextMetrics.lineHeight(3) + 9), 3);
                    youBox.bounds.centerVertically(playerCard.bounds, false);
                    youBox.bounds.centerHorizontally(timeLabel.bounds, false);
                    youBox.bounds.translate(-10, -2);
                    endLayer.add(youBox, 0);
                    int compWidth = TextMetrics.stringWidth(formatTime(false), 3) + 3;
                    TextBox compBox;
                    (compBox = new TextBox(new Rect(0, 0, compWidth, TextMetrics.lineHeight(3) + 1))).setTextInArea(formatTime(false), new Rect(0, 8, compWidth, TextMetrics.lineHeight(3) + 9), 3);
                    compBox.bounds.centerVertically(opponentCard.bounds, false);
                    compBox.bounds.centerHorizontally(timeLabel.bounds, false);
                    compBox.bounds.translate(-10, -2);
                    endLayer.add(compBox, 0);
                    TextBox solvedLabel;
                    (solvedLabel = TextBox.createFromText(Images.getText(92), 0)).bounds.centerVertically(playerCard.bounds, false);
                    solvedLabel.bounds.alignRight(panelBg.bounds);
                    solvedLabel.bounds.translate(-10, -60);
                    endLayer.add(solvedLabel, 0);
                    TextBox leftRankBox;
                    (leftRankBox = TextBox.createFromImage(8, 0)).bounds.centerVertically(playerCard.bounds, false);
                    leftRankBox.bounds.centerHorizontally(solvedLabel.bounds, false);
                    leftRankBox.bounds.translate(-14, 0);
                    endLayer.add(leftRankBox, 0);
                    TextBox rightRankBox;
                    (rightRankBox = TextBox.createFromImage(8, 0)).bounds.centerVertically(opponentCard.bounds, false);
                    rightRankBox.bounds.centerHorizontally(solvedLabel.bounds, false);
                    rightRankBox.bounds.translate(-14, 0);
                    endLayer.add(rightRankBox, 0);
                    TextBox leftRankCode;
                    (leftRankCode = TextBox.createFromImage(correctA == 0 ? 88 : 89, 0)).bounds.center(leftRankBox.bounds, false);
                    endLayer.add(leftRankCode, 0);
                    TextBox rightRankCode;
                    (rightRankCode = TextBox.createFromImage(correctB == 0 ? 88 : 89, 0)).bounds.center(rightRankBox.bounds, false);
                    endLayer.add(rightRankCode, 0);
                }
                showButtons(null, -1, null, -1);
                // The corner key 138 leads back to the submenu (row {46, 5, 138}).
                addCornerButton(18, 138);
                break;
            }
            case 47:
                GameCanvas.debugTag = "mstconf";
                try {
                    // Without a pending confirmation nothing is built; updateScreen case 47 then
                    // leaves at once with 140.
                    if (!this.confirmPending) {
                        return;
                    }
                    // The soft-key bar is removed and the list layer deactivated while the notice
                    // shows.
                    layers[1] = null;
                    Layer confirmLayer;
                    (confirmLayer = layers[0]).setActive(false);
                    TextBox confirmHeader = buildHeaderBar(200);
                    confirmLayer.add(confirmHeader, 0);
                    String confirmMsg = Images.getText(85);
                    Rect confirmTextArea;
                    (confirmTextArea = new Rect(confirmHeader.bounds)).expand(-20, 0);
                    confirmHeader.setTextInArea(confirmMsg, confirmTextArea, 2);
                    // The text area is shrunk to three lines of font 2 before the text is laid out
                    // in font 0.
                    confirmTextArea.expand(0, -confirmHeader.bounds.getHeight2() + 3 * TextMetrics.lineHeights[2]);
                    confirmTextArea.center(confirmHeader.bounds, false);
                    confirmTextArea.translate(-15, 0);
                    confirmHeader.setTextInArea(confirmMsg, confirmTextArea, 0);
                    confirmHeader.alignment = 1;
                    confirmHeader.bounds.centerHorizontally(fullRect, false);
                    confirmHeader.bounds.translate(0, 30);
                    // The whole puzzle record and its play time are reset and saved, and after 2
                    // seconds 140 returns to the puzzle list (row {47, 16, 140}).
                    SaveData.mode = 0;
                    SaveData.totalPlayTime = 0L;
                    SaveData.saveRecord();
                    this.gameTimer = Session.schedule(2000, 140, false);
                    Session.start(this.gameTimer);
                    // Any exception while building the notice just leaves the screen as it is.
                    return;
                } catch (Exception confirmEx) {
                    return;
                }
            case 48: {
                Layer dialogLayer = new Layer(4, fullRect, null, null);
                TextBox dlgHeader;
                (dlgHeader = buildStripBar(200)).bounds.center(fullRect, false);
                dialogLayer.add(dlgHeader, 5);
                TextBox bodyBox;
                (bodyBox = TextBox.createInArea(Images.getText(23), panelRect, 2, 16711935, -1, false)).bounds.center(fullRect, false);
                bodyBox.alignment = 1;
                dialogLayer.add(bodyBox, 0);
                setLayer(dialogLayer, 0);
                int actionId = -1;
                // The yes key returns to the screen the question came from: 144 for the new test
                // intro (10) and 146 for a world intro (17); the no key 145 goes to the submenu.
                switch (getPrevScreenState()) {
                    case 10:
                        actionId = 144;
                        break;
                    case 17:
                        actionId = 146;
                        break;
                    default:
                        break;
                }
                showButtons(Images.getText(14), 145, Images.getText(8), actionId);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Runs once per tick for the current screen, reads input flags and the flags of timers, and
     * turns them into the flags that trigger stateTable rows; tick calls it before any transition
     * is handled.
     */
    public final void updateScreen() {
        switch (screenState) {
            case 0:
                // Loading goes on one step per tick until loadProgress equals loadTotal.
                if (loadTotal != loadProgress) {
                    try {
                        // First one loadStep per entry of the last resource pack, then the pending
                        // resources of group 0 one at a time, then those of groups 2 to 5 up to
                        // 100 tries per tick.
                        if (loadProgress < Images.packs[Images.packs.length - 1].length) {
                            storage.loadStep();
                            loadProgress++;
                        } else if (storage.hasPending(0)) {
                            if (storage.loadResource(0, -1)) {
                                loadProgress++;
                            }
                        } else if (storage.hasPending(2)) {
                            for (int i = 0; i < 100; i++) {
                                if (storage.loadResource(2, -1)) {
                                    loadProgress++;
                                }
                            }
                        } else if (storage.hasPending(3)) {
                            for (int i = 0; i < 100; i++) {
                                if (storage.loadResource(3, -1)) {
                                    loadProgress++;
                                }
                            }
                        } else if (storage.hasPending(4)) {
                            for (int i = 0; i < 100; i++) {
                                if (storage.loadResource(4, -1)) {
                                    loadProgress++;
                                }
                            }
                        } else if (storage.hasPending(5)) {
                            for (int i = 0; i < 100; i++) {
                                if (storage.loadResource(5, -1)) {
                                    loadProgress++;
                                }
                            }
                        } else {
                            // The last step opens the saved record and expands the credits
                            // placeholders, counting one more step.
                            SaveData.open();
                            StringBuffer buffer = new StringBuffer(creditsText);
                            // Expand the %V, %N and %v placeholders with the MIDlet properties
                            for (int i = 0; i < buffer.length(); i++) {
                                if (buffer.charAt(i) == '%') {
                                    if (buffer.charAt(i + 1) == 'V') {
                                        buffer.delete(i, i + 2);
                                        String appProperty;
                                        // A missing MIDlet property falls back to a built-in
                                        // string.
                                        if ((appProperty = ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Vendor")) == null) {
                                            appProperty = "Example Studio";
                                        }
                                        buffer.insert(i, appProperty);
                                    }
                                    if (buffer.charAt(i + 1) == 'N') {
                                        buffer.delete(i, i + 2);
                                        String appProperty;
                                        if ((appProperty = ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Name")) == null) {
                                            appProperty = "IQ Booster";
                                        }
                                        buffer.insert(i, appProperty);
                                    }
                                    if (buffer.charAt(i + 1) == 'v') {
                                        buffer.delete(i, i + 2);
                                        String appProperty;
                                        if ((appProperty = ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version")) == null) {
                                            appProperty = "1.0.1";
                                        }
                                        buffer.insert(i, appProperty);
                                    }
                                }
                            }
                            creditsText = buffer.toString();
                            loadProgress++;
                        }
                    } catch (Exception loadEx) {
                    }
                    // The bar's share is loadProgress × 100 / loadTotal percent of its width; e.g.
                    // 500 of 2000 steps is 25%, or 88 px of a 352 px bar, recentred afterward.
                    int percent = loadProgress * 100 / loadTotal;
                    int barWidth = loadingBar.bounds.left + (loadingBar.bounds.right - loadingBar.bounds.left) * percent / 100;
                    loadingBar.highlightRect.right = loadingBar.highlightRect.left + barWidth;
                    loadingBar.highlightRect.centerHorizontally(loadingBar.bounds, true);
                    return;
                }
                // Loading complete raises 98, row {0, 4, 98}, which opens the sound question.
                BitFlags.setFlag(98);
                return;
            case 1:
                // The corner key appears once more than 4000 ms of the intro have passed.
                if (!hintShown && Session.elapsedOf(splashTimer) > 4000) {
                    addCornerButton(18, 98);
                    hintShown = true;
                }
                break;
            case 2:
                handleScroll();
                return;
            case 4:
                // Sound on (62) and sound off (63) both turn into 98 after setting muted.
                if (BitFlags.replaceFlag(62, 98)) {
                    storage.muted = false;
                }
                if (BitFlags.replaceFlag(63, 98)) {
                    storage.muted = true;
                }
                GameCanvas.debugTag = "doSounds";
                return;
            case 5:
                selectedTrack = 0;
                handleScroll();
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                // Each confirmed question sets its follow-up: 72 and 73 choose which table the
                // next screen resets, 78 arms the puzzle reset, and 83 asks GameCanvas to exit.
                if (BitFlags.isFlag(72)) {
                    recordAction = 1;
                    BitFlags.setFlag(124);
                }
                if (BitFlags.isFlag(73)) {
                    recordAction = 2;
                    BitFlags.setFlag(125);
                }
                if (BitFlags.isFlag(78)) {
                    confirmPending = true;
                    BitFlags.setFlag(139);
                }
                if (BitFlags.isFlag(83)) {
                    GameCanvas.exitRequested = true;
                    return;
                }
                break;
            case 10:
                updateBoard();
                return;
            case 11:
                // Picking a topic records it and turns the pick into 94, which leads on to
                // browsing (row {11, 21, 94}).
                if (BitFlags.replaceFlag(66, 94)) {
                    selectedTrack = 0;
                }
                if (BitFlags.replaceFlag(67, 94)) {
                    selectedTrack = 1;
                }
                if (BitFlags.replaceFlag(68, 94)) {
                    selectedTrack = 2;
                }
                handleScroll();
                return;
            case 12:
                handleScroll();
                // Any of the three choices records the difficulty and raises 101 for row {12, 26,
                // 101}; questionCount starts again at 0.
                if (BitFlags.isFlag(66)) {
                    difficultyChoice = 0;
                }
                if (BitFlags.isFlag(67)) {
                    difficultyChoice = 1;
                }
                if (BitFlags.isFlag(68)) {
                    difficultyChoice = 2;
                }
                if (-1 != difficultyChoice) {
                    BitFlags.setFlag(101);
                    questionCount = 0;
                    return;
                }
                break;
            case 13:
                handleScroll();
                // Any of the four choices records the duel kind and raises 101 for row {13, 41,
                // 101}.
                if (BitFlags.isFlag(66)) {
                    gameMode = 0;
                }
                if (BitFlags.isFlag(67)) {
                    gameMode = 1;
                }
                if (BitFlags.isFlag(68)) {
                    gameMode = 2;
                }
                if (BitFlags.isFlag(69)) {
                    gameMode = 3;
                }
                if (-1 != gameMode) {
                    BitFlags.setFlag(101);
                    return;
                }
                break;
            case 14:
                // While locked, the story screen takes no board input.
                if (SaveData.getScore(0) < 110) {
                    return;
                }
                updateBoard();
                return;
            case 15:
                handleScroll();
                return;
            case 16: {
                int scrolled = 0;
                // The queued list sound is replayed on every tick until it has played.
                if (Images.pendingSound != -1) {
                    storage.playSound(Images.pendingSound);
                }
                // Down (13) becomes 59 and up (12) becomes 60. The flag is cleared only when the
                // window scrolls or the cursor is at an end; e.g. cursor 2 with window 0-2 moving
                // down gives cursor 3 and window 1-3.
                BitFlags.replaceFlag(13, 59);
                BitFlags.replaceFlag(12, 60);
                if (BitFlags.isFlag(59)) {
                    if (levelCursor < 6) {
                        if (++levelCursor > lastVisible) {
                            scrolled = 1;
                            firstVisible++;
                            lastVisible++;
                            BitFlags.clearFlag(59);
                        }
                    } else {
                        BitFlags.clearFlag(59);
                    }
                }
                if (BitFlags.isFlag(60)) {
                    if (levelCursor > 0) {
                        if (--levelCursor < firstVisible) {
                            scrolled = 1;
                            firstVisible--;
                            lastVisible--;
                            BitFlags.clearFlag(60);
                        }
                    } else {
                        BitFlags.clearFlag(60);
                    }
                }
                // On a scroll the existing rows are rewritten in place: labels are even children
                // and marks odd ones, so child i shows puzzle firstVisible + i / 2.
                if (scrolled != 0) {
                    Layer listLayer = layers[0];
                    Rect markRect = new Rect(89);
                    for (int i = 0; i < 2 * visibleCount; i += 2) {
                        TextBox mark = listLayer.get(i + 1);
                        markRect.center(mark.bounds, true);
                        mark.setHighlight(markRect, 16711935, (SaveData.mode & 1 << firstVisible + i / 2) != 0 ? 89 : 88, 0, true);
                        int labelWidth = TextMetrics.textWidth(Images.getField(Images.getText(93), firstVisible + i / 2), 0);
                        int width = Images.images[7].getWidth();
                        int height = Images.images[7].getHeight();
                        // The label is centred in the row image, assuming a 24 px line height.
                        Rect labelArea = new Rect((width - labelWidth) / 2, (height - 24) / 2, width, height);
                        listLayer.get(i).setTextInArea(Images.getField(Images.getText(93), firstVisible + i / 2), labelArea, 0);
                    }
                    return;
                }
                break;
            }
            case 17:
                updateBoard();
                return;
            case 18:
                update();
                return;
            case 19:
                if (Images.pendingSound != -1) {
                    storage.playSound(Images.pendingSound);
                    return;
                }
                break;
            case 20:
                return;
            case 21:
                // The confirm key (18) becomes 94; while it is set no new answer is picked, so
                // browsing can't change the answer about to be judged.
                BitFlags.replaceFlag(18, 94);
                inputLocked = true;
                if (!BitFlags.isFlag(94)) {
                    handleSelectInput();
                    return;
                }
                System.out.println("the select key was pressed.. no browsing for u");
                return;
            case 22:
                updateBoard();
                return;
            case 23:
                // Choosing sound on or off marks a change only if it differs from the current
                // setting, then raises 94 for row {23, 24, 94}; muting also stops the sound.
                if (BitFlags.isFlag(62)) {
                    if (storage.muted) {
                        soundToggled = true;
                    }
                    storage.muted = false;
                    BitFlags.replaceFlag(62, 94);
                }
                if (BitFlags.isFlag(63)) {
                    if (!storage.muted) {
                        soundToggled = true;
                    }
                    Images.stopSound();
                    storage.muted = true;
                    BitFlags.replaceFlag(63, 94);
                    return;
                }
                break;
            case 24:
                // An unchanged setting skips the notice by raising the notice timer's code at
                // once.
                if (getPrevScreenState() == 23 && !soundToggled) {
                    BitFlags.saveFlags();
                    BitFlags.setFlag(Session.getTimerCode(gameTimer));
                    BitFlags.restoreFlags(0);
                }
                // Flag 42 is turned into the notice timer's code, so a key ends the notice early.
                if (BitFlags.isFlag(42)) {
                    BitFlags.saveFlags();
                    BitFlags.replaceFlag(42, Session.getTimerCode(gameTimer));
                    BitFlags.restoreFlags(0);
                    return;
                }
                break;
            case 25: {
                // Reached from the continue menu with optionFour saved, the screen confirms at
                // once, moving on to the next world.
                if (exitRequested && SaveData.optionFour) {
                    BitFlags.setFlag(98);
                    exitRequested = false;
                }
                // The confirm key (18) becomes 98, which records the answer and moves to the next
                // question (row {25, 25, 98}).
                BitFlags.replaceFlag(18, 98);
                if (BitFlags.isFlag(98)) {
                    int shuffled = storage.currentShuffled();
                    int level = storage.getLevelOf(shuffled);
                    // The answer slot is levelIndex + 10 × the level of the current shuffled
                    // question; e.g. level 1, question 3 is slot 13.
                    int index = this.levelIndex + level * 10;
                    if (!Images.practiceMode) {
                        SaveData.slotValues[index] = (byte) selectionIndex;
                        SaveData.saveRecord();
                        // A correct answer sets that slot's bit in resultMask and a wrong one
                        // clears it; in both cases the question and the shuffle move on.
                        if (storage.matchesState(storage.currentShuffled(), selectionIndex)) {
                            if ((resultMask & 1 << index) >> index == 0) {
                                resultMask |= 1 << index;
                            }
                            this.levelIndex++;
                            storage.nextShuffled();
                        } else {
                            resultMask &= ~(1 << index);
                            this.levelIndex++;
                            storage.nextShuffled();
                        }
                    } else {
                        this.levelIndex++;
                        storage.nextShuffled();
                    }
                    // After the tenth question of a world, the next world's intro opens (97, row
                    // {25, 17, 97}); after the third world the test ends with 100 (row {25, 18,
                    // 100}).
                    if (!Images.practiceMode && this.levelIndex == 10) {
                        System.out.println(new StringBuffer().append("ev cleared NEXT, level: ").append(worldIndex + 1).toString());
                        BitFlags.clearFlag(98);
                        worldIndex++;
                        if (worldIndex >= 3) {
                            System.out.println("test over!");
                            BitFlags.setFlag(100);
                            return;
                        }
                        BitFlags.setFlag(97);
                        this.levelIndex = 0;
                        clearArray(savedSelections);
                    }
                }
                // Going back (99) steps the shuffle and the question number back, never below 0.
                if (BitFlags.isFlag(99) && 0 < this.levelIndex) {
                    storage.previousShuffled();
                    this.levelIndex--;
                }
                handleSelectInput();
                return;
            }
            case 26:
                // While the confirm key is held, no new answer is picked.
                if (!BitFlags.isFlag(94)) {
                    handleSelectInput();
                    return;
                }
                System.out.println("the select key was pressed.. no browsing for u");
                return;
            case 27:
                // Nothing moves until the queued verdict sound has played.
                if (Images.pendingSound != -1) {
                    storage.playSound(Images.pendingSound);
                }
                if (Images.pendingSound != -1) {
                    return;
                }
                // Flag 42 after the popup is fully open ends it early, with the same choice of
                // next screen as at the end of the animation below.
                if (BitFlags.isFlag(42) && scrollIndex >= scrollDelays.length) {
                    BitFlags.saveFlags();
                    if (showCorrectAnswer) {
                        BitFlags.setFlag(102);
                    } else if (14 == questionCount) {
                        BitFlags.setFlag(105);
                    } else {
                        BitFlags.setFlag(98);
                    }
                    Session.cancel(gameTimer);
                    gameTimer = -1;
                    BitFlags.restoreFlags(0);
                    return;
                }
                // Each tick of the popup timer widens the popup by one scrollDelays step; after
                // the fifth it stays open for 30 more ticks and then raises 102 or 98.
                if (BitFlags.isFlag(78) && Images.pendingSound == -1) {
                    if (scrollIndex < scrollDelays.length) {
                        Layer answerLayer;
                        TextBox popupBox;
                        (popupBox = (answerLayer = layers[0]).get(answerLayer.count - 1)).bounds.setSize(panelWidth - scrollDelays[scrollIndex], panelHeight);
                        scrollIndex++;
                    } else {
                        scrollIndex++;
                        if (scrollIndex - scrollDelays.length >= 30) {
                            Session.cancel(gameTimer);
                            gameTimer = -1;
                            if (showCorrectAnswer) {
                                BitFlags.setFlag(102);
                            } else {
                                BitFlags.setFlag(98);
                            }
                        }
                    }
                }
                // At the fifteenth question, 98 is turned into 105 so the run goes to the summary.
                if (BitFlags.isFlag(98) && 14 == questionCount) {
                    BitFlags.replaceFlag(98, 105);
                    return;
                }
                break;
            case 28:
                // Flag 42 triggers the review timer's code at once and cancels the timer.
                if (BitFlags.isFlag(42)) {
                    BitFlags.saveFlags();
                    BitFlags.setFlag(Session.getTimerCode(gameTimer));
                    Session.cancel(gameTimer);
                    gameTimer = -1;
                    BitFlags.restoreFlags(0);
                    return;
                }
                break;
            case 29:
                return;
            case 30:
                updateBoard();
                return;
            case 31:
                // In the puzzle duel the clock child (child 2) shows the running time: the first
                // player's while timerMode is 'B', the second player's otherwise.
                if (gameMode == 3) {
                    Layer battleLayer;
                    TextBox clock = (battleLayer = layers[0]).get(2);
                    long elapsed;
                    if ((elapsed = Session.elapsedOf(bonusTimer)) != -1L) {
                        // While the first player answers, the whole clock reading is stored as
                        // playerTime and baseTime; later readings minus baseTime give opponentTime.
                        if (timerMode == 'B') {
                            playerTime = (int) (elapsed / 1000L);
                            baseTime = playerTime;
                        } else {
                            opponentTime = (int) (elapsed / 1000L) - (int) baseTime;
                        }
                    }
                    int clockWidth = TextMetrics.textWidth(formatTime(timerMode == 'B'), 3);
                    Rect clockArea;
                    (clockArea = new Rect(0, 2, clockWidth, 24)).center(clock.bounds, true);
                    clock.setTextInArea(formatTime(timerMode == 'B'), clockArea, 3);
                    clock.textArea.translate(0, 4);
                }
                // The confirm key (94) judges the current answer: bit itemIndex for the first
                // player, bit 10 + itemIndex for the second. In the puzzle duel the typed text of
                // the last child of layer 0 is checked against cardIndex.
                if (BitFlags.isFlag(94)) {
                    switch (subIndex) {
                        case 0:
                            if (gameMode != 3) {
                                if (storage.matchesState(currentSlot, selectionIndex)) {
                                    resultMask |= 1 << itemIndex;
                                    break;
                                }
                                resultMask &= ~(1 << itemIndex);
                                break;
                            }
                            if (Images.matchesCode(this.cardIndex, layers[0].get(layers[0].count - 1).getText())) {
                                resultMask |= 1 << itemIndex;
                                break;
                            }
                            resultMask &= ~(1 << itemIndex);
                            break;
                        case 1:
                            if (gameMode != 3) {
                                if (storage.matchesState(currentSlot, selectionIndex)) {
                                    resultMask |= 1 << 10 + itemIndex;
                                    break;
                                }
                                resultMask &= ~(1 << 10 + itemIndex);
                                break;
                            }
                            if (Images.matchesCode(this.cardIndex, layers[0].get(layers[0].count - 1).getText())) {
                                resultMask |= 1 << 10 + itemIndex;
                                break;
                            }
                            resultMask &= ~(1 << 10 + itemIndex);
                            break;
                        default:
                            break;
                    }
                    // After both players answered, the next item begins; ten items, or one in the
                    // puzzle duel, turn 94 into 105 and end the duel (row {31, 32, 105}).
                    subIndex++;
                    if (2 == subIndex) {
                        subIndex = 0;
                        itemIndex++;
                        if (itemIndex == 10 || gameMode == 3 && itemIndex == 1) {
                            BitFlags.replaceFlag(94, 105);
                        }
                    }
                }
                // Going back (85) steps the shuffle back; from the first player of an item it
                // returns to the second player of the item before, but never below item 0.
                if (BitFlags.isFlag(85)) {
                    storage.previousShuffled();
                    if (subIndex >= 0) {
                        subIndex--;
                        if (-1 == subIndex) {
                            subIndex += 2;
                            if (0 < itemIndex) {
                                itemIndex--;
                            }
                        }
                    }
                }
                // The answer list is browsed only in the point duels; the puzzle duel uses the
                // text field.
                if (gameMode != 3) {
                    handleSubInput();
                    return;
                }
                break;
            case 32:
                updateBoard();
                return;
            case 33: {
                // On a solved puzzle the first submit press calls removeFrom(1) on the layer and
                // sets answerPending; a press with answerPending set becomes 94, which checks the
                // typed answer (row {33, 34, 94}).
                if (BitFlags.isFlag(74)) {
                    if (!answerPending) {
                        layers[0].removeFrom(1);
                    }
                    BitFlags.saveFlags();
                    if (answerPending) {
                        BitFlags.replaceFlag(74, 94);
                    }
                    answerPending = true;
                    BitFlags.restoreFlags(0);
                }
                // Left (14) and right (15) move to the previous (99) or next (98) puzzle, each
                // rebuilding the screen through rows {33, 33, 99} and {33, 33, 98}.
                BitFlags.replaceFlag(14, 99);
                BitFlags.replaceFlag(15, 98);
                Layer puzzleLayer;
                TextBox clock = (puzzleLayer = layers[0]).get(2);
                String time = "00:00";
                int elapsed;
                // The stopwatch shows as mm:ss; e.g. 125000 ms is 2 minutes 5 seconds, "02:05".
                if ((elapsed = Session.elapsedOf(stopwatchTimer)) != -1) {
                    int minutes = elapsed / 1000 / 60;
                    int seconds = elapsed / 1000 % 60;
                    time = new StringBuffer().append(minutes > 9 ? "" : "0").append(minutes % 100).append(":")
                            .append(seconds > 9 ? "" : "0").append(seconds % 100).toString();
                }
                int timeWidth = TextMetrics.textWidth(time, 3);
                Rect clockArea;
                (clockArea = new Rect(0, 3, timeWidth, 24)).center(clock.bounds, true);
                clock.setTextInArea(time, clockArea, 3);
                // The cursor wraps through 0 to 6 in both directions before the screen is rebuilt.
                if (BitFlags.isFlag(98)) {
                    levelCursor++;
                    if (7 == levelCursor) {
                        levelCursor = 0;
                    }
                }
                if (BitFlags.isFlag(99)) {
                    levelCursor--;
                    if (-1 == levelCursor) {
                        levelCursor += 7;
                        return;
                    }
                }
                break;
            }
            case 34:
                // The verdict sound is repeated until played; only then does the popup widen on
                // each tick of the 1 ms timer.
                if (Images.pendingSound != -1) {
                    storage.playSound(Images.pendingSound);
                }
                if (BitFlags.isFlag(78) && Images.pendingSound == -1) {
                    if (scrollIndex < scrollDelays.length) {
                        leftSlider = layers[0].get(layers[0].count - 1);
                        leftSlider.bounds.setSize(panelWidth - scrollDelays[scrollIndex], panelHeight);
                        scrollIndex++;
                    } else {
                        scrollIndex++;
                        // After opening, the verdict stays 30 ticks and then raises 102 for a
                        // correct answer (victory screen, row {34, 35, 102}) or 108 for a wrong
                        // one (row {34, 16, 108}).
                        if (scrollIndex - scrollDelays.length >= 30) {
                            if (answerTimer >= 0) {
                                Session.cancel(answerTimer);
                            }
                            answerTimer = -1;
                            if (answerCorrect) {
                                BitFlags.setFlag(102);
                            } else {
                                BitFlags.setFlag(108);
                            }
                        }
                    }
                }
                // Flag 42 after the verdict has opened ends it early with the same result.
                if (BitFlags.isFlag(42) && scrollIndex >= scrollDelays.length) {
                    BitFlags.saveFlags();
                    if (answerCorrect) {
                        BitFlags.setFlag(102);
                    } else {
                        BitFlags.setFlag(108);
                    }
                    if (answerTimer >= 0) {
                        Session.cancel(answerTimer);
                        answerTimer = -1;
                    }
                    BitFlags.restoreFlags(0);
                    return;
                }
                break;
            case 35:
                updateBoard();
                return;
            case 36:
                updateBoard();
                return;
            case 37: {
                String name;
                // The first letter of the typed name is always shown as a capital.
                if ((name = hallNameField.getText()).length() > 0) {
                    String capitalized = new StringBuffer().append(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString();
                    hallNameField.updateText(capitalized);
                }
                // The confirm key is added the first time the name holds a non-space character.
                if (hallNameField.getText().trim().length() > 0 && !nameEntered) {
                    addCornerButton(18, 92);
                    nameEntered = true;
                    return;
                }
                // An empty name turns flag 18 into -1, so the confirm key does nothing.
                if (hallNameField.getText().trim().length() == 0) {
                    BitFlags.replaceFlag(18, -1);
                    return;
                }
                BitFlags.replaceFlag(-1, 18);
                return;
            }
            case 39:
                return;
            case 40:
                return;
            case 41: {
                if (SaveData.getScore(0) < 110 && gameMode == 3) {
                    return;
                }
                // Back (85) raises 122, which returns to the duel menu (row {41, 13, 122}).
                if (BitFlags.isFlag(85)) {
                    BitFlags.saveFlags();
                    BitFlags.setFlag(122);
                    BitFlags.restoreFlags(0);
                }
                String first;
                char firstInitial;
                // Names that start with a lowercase letter are capitalised in their fields.
                if ((first = firstNameField.getText()).length() > 0 && Character.isLowerCase(firstInitial = first.charAt(0))) {
                    char upper = Character.toUpperCase(firstInitial);
                    String capitalized = new StringBuffer().append(upper).append(first.substring(1)).toString();
                    firstNameField.updateText(capitalized);
                }
                String second;
                char secondInitial;
                if ((second = secondNameField.getText()).length() > 0 && Character.isLowerCase(secondInitial = second.charAt(0))) {
                    char upper = Character.toUpperCase(secondInitial);
                    String capitalized = new StringBuffer().append(upper).append(second.substring(1)).toString();
                    secondNameField.updateText(capitalized);
                }
                // Up or down (13, 12) switches the active field; nameEntered follows whether the
                // second field is active.
                if (BitFlags.isFlag(13) || BitFlags.isFlag(12)) {
                    if (firstNameField.isActive()) {
                        secondNameField.setActive(true);
                        firstNameField.setActive(false);
                        nameEntered = true;
                    } else {
                        nameEntered = false;
                        firstNameField.setActive(true);
                        secondNameField.setActive(false);
                    }
                }
                // With the second field active, both names non-empty and different, the corner key
                // (78) becomes 119 and starts the duel (row {41, 31, 119}).
                if (nameEntered && secondNameField.isActive() && secondNameField.getText().trim().length() != 0
                        && firstNameField.getText().trim().length() != 0
                        && secondNameField.getText().trim().compareTo(firstNameField.getText().trim()) != 0) {
                    BitFlags.replaceFlag(78, 119);
                }
                // Otherwise the corner key only moves the input to the second name.
                if (BitFlags.isFlag(78)) {
                    nameEntered = true;
                    firstNameField.setActive(false);
                    secondNameField.setActive(true);
                    return;
                }
                break;
            }
            case 42:
                updateBoard();
                return;
            case 43:
                // Each tick of the 30 ms timer widens the practice verdict; after the fifth step
                // it stays 40 ticks and then raises 123 (row {43, 22, 123}).
                if (BitFlags.isFlag(44)) {
                    if (scrollIndex < scrollDelays.length) {
                        if (replayFlag) {
                            leftSlider = layers[0].get(layers[0].count - 1);
                        } else {
                            leftSlider = layers[0].get(layers[0].count - 1);
                        }
                        leftSlider.bounds.setSize(panelWidth - scrollDelays[scrollIndex], leftSlider.bounds.getHeight2());
                        scrollIndex++;
                    } else {
                        scrollIndex++;
                        if (scrollIndex - scrollDelays.length >= 40) {
                            Session.cancel(this.slotTimer);
                            this.slotTimer = -1;
                            BitFlags.setFlag(123);
                        }
                    }
                }
                // Flag 42 after the verdict has opened ends it early.
                if (BitFlags.isFlag(42) && scrollIndex >= scrollDelays.length) {
                    BitFlags.saveFlags();
                    BitFlags.setFlag(123);
                    Session.cancel(this.slotTimer);
                    this.slotTimer = -1;
                    BitFlags.restoreFlags(0);
                    return;
                }
                break;
            case 44:
                // Choosing a new test (127) wipes the saved test progress before moving on.
                if (BitFlags.isFlag(127)) {
                    SaveData.resetProgress();
                    SaveData.saveRecord();
                }
                handleScroll();
                return;
            case 45: {
                String name;
                char initial;
                // A lowercase first letter is replaced by its capital in the score name field.
                if ((name = scoreNameField.getText()) != null && name.trim().length() != 0
                        && Character.isLowerCase(initial = name.charAt(0))) {
                    String capitalized = new StringBuffer().append("").append(Character.toUpperCase(initial))
                            .append(name.substring(1)).toString();
                    scoreNameField.replaceText(capitalized, true);
                }
                if (scoreNameField.getText().trim().length() > 0 && !nameEntered) {
                    addCornerButton(18, 92);
                    nameEntered = true;
                    return;
                }
                if (scoreNameField.getText().trim().length() == 0) {
                    BitFlags.replaceFlag(18, -1);
                    return;
                }
                BitFlags.replaceFlag(-1, 18);
                return;
            }
            case 46:
                if (Images.pendingSound != -1) {
                    storage.playSound(Images.pendingSound);
                }
                // The confirm key (18) becomes 138 and returns to the submenu.
                if (BitFlags.isFlag(18)) {
                    BitFlags.saveFlags();
                    BitFlags.setFlag(138);
                    BitFlags.restoreFlags(0);
                    return;
                }
                break;
            case 47:
                // Without a pending confirmation the screen leaves at once with 140.
                if (!confirmPending) {
                    BitFlags.setFlag(140);
                    return;
                }
                // Flag 42 ends the notice early through the timer's code.
                if (gameTimer != -1 && BitFlags.isFlag(42)) {
                    BitFlags.saveFlags();
                    BitFlags.setFlag(Session.getTimerCode(gameTimer));
                    BitFlags.restoreFlags(0);
                    Session.cancel(gameTimer);
                    gameTimer = -1;
                    return;
                }
                break;
            case 48:
                return;
            default:
                break;
        }
    }

    /**
     * Tears down or commits the screen being left; tick calls it with prevScreenState already
     * naming that screen, before buildScreen builds the next one.
     */
    private final void exitScreen() {
        switch (prevScreenState) {
            case 10:
                // Leaving the new test intro draws a new question order and saves it in
                // slotStates; the per-question results start empty.
                storage.shuffleSelection(0, 0);
                for (int i = 0; i < 30; i++) {
                    SaveData.slotStates[i] = (byte) Images.shuffleOrder[i];
                }
                SaveData.saveRecord();
                resultMask = 0;
                return;
            case 12:
                // Leaving the difficulty menu draws the training questions with the chosen
                // difficulty as the first argument.
                switch (difficultyChoice) {
                    case 0:
                        storage.shuffleSelection(0, 1);
                        break;
                    case 1:
                        storage.shuffleSelection(1, 1);
                        break;
                    case 2:
                        storage.shuffleSelection(2, 1);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                // Leaving the duel menu forgets both players' answers.
                clearArray(selectedChoices);
                return;
            case 24: {
                if (getPrevScreenState() != 4) {
                    Layer noticeLayer;
                    (noticeLayer = layers[0]).removeFrom(1);
                    noticeLayer.setActive(true);
                    return;
                }
                break;
            }
            case 29: {
                Layer explainLayer;
                (explainLayer = layers[0]).removeFrom(1);
                explainLayer.setActive(true);
                return;
            }
            case 30:
                return;
            case 33:
                // Leaving a puzzle stops its stopwatch and saves the elapsed time into the record,
                // so the next visit carries on from there.
                Session.pause(stopwatchTimer);
                SaveData.totalPlayTime = Session.elapsedOf(stopwatchTimer);
                SaveData.saveRecord();
                InputField.resetFocus();
                return;
            case 37: {
                int rank = 0;
                // The new time is inserted before the first entry it beats or the first empty one
                // (0), and the lower entries shift down one place; e.g. 500000 ms against 420000,
                // 480000 and 540000 lands at rank 2. A time beating none of five full entries is
                // dropped.
                while (rank < 5) {
                    if (elapsedMillis >= SaveData.timeLimits[rank] && SaveData.timeLimits[rank] != 0L) {
                        rank++;
                        continue;
                    }
                    for (int i = 4; i > rank; i--) {
                        SaveData.rankNames[i] = SaveData.rankNames[i - 1];
                        SaveData.timeLimits[i] = SaveData.timeLimits[i - 1];
                    }
                    System.out.println(new StringBuffer().append("hall of fame, pozitia ").append(rank).toString());
                    SaveData.rankNames[rank] = hallNameField.getText().trim();
                    SaveData.timeLimits[rank] = elapsedMillis;
                    System.out.println(new StringBuffer().append("time e").append(elapsedMillis).append(" nameeditm ")
                            .append(hallNameField.getText()).toString());
                    break;
                }
                // After a hall-of-fame entry, the puzzle record, its play time and its stopwatch
                // are all reset.
                SaveData.totalPlayTime = 0L;
                Session.cancel(stopwatchTimer);
                stopwatchTimer = -1;
                for (int i = 0; i < 7; i++) {
                    SaveData.mode &= ~(1 << i);
                }
                SaveData.saveRecord();
                if (hallNameField != null) {
                    InputField.resetFocus();
                    return;
                }
                break;
            }
            case 38: {
                Layer stubLayer;
                (stubLayer = layers[0]).removeFrom(1);
                stubLayer.setActive(true);
                return;
            }
            case 41: {
                // A locked puzzle duel starts nothing.
                if (SaveData.getScore(0) < 110 && gameMode == 3) {
                    return;
                }
                showingNames = false;
                int variant = 0;
                // Duel kind 1 or 2 chooses variant 1 or 2 for the question draw; the puzzle duel
                // (3) starts or resumes the 1-second duel clock.
                switch (gameMode) {
                    case 1:
                        variant = 1;
                        break;
                    case 2:
                        variant = 2;
                        break;
                    case 3:
                        if (bonusTimer < 0) {
                            bonusTimer = Session.schedule(1000, 44, true);
                        } else {
                            Session.resume(bonusTimer);
                        }
                        Session.start(bonusTimer);
                        timerMode = 'A';
                        break;
                    default:
                        break;
                }
                // Questions for the duel are drawn with the variant and mode 2, and both players
                // start at item 0 with no results.
                storage.shuffleSelection(variant, 2);
                resultMask = 0;
                currentSlot = 0;
                itemIndex = 0;
                subIndex = 0;
                return;
            }
            case 43:
                return;
            case 45: {
                int rank = 0;
                // The new score goes before the first entry it equals or beats, and the lower
                // entries shift down; e.g. 114 against 120, 110 and 100 lands at rank 1. A score
                // lower than all five is dropped.
                while (rank < 5) {
                    if (score < SaveData.getScore(rank)) {
                        rank++;
                        continue;
                    }
                    for (int i = 4; i > rank; i--) {
                        SaveData.playerNames[i] = SaveData.playerNames[i - 1];
                        SaveData.scores[i] = SaveData.scores[i - 1];
                    }
                    SaveData.playerNames[rank] = scoreNameField.getText().trim();
                    // Scores are stored as bytes, so values above 127 read back negative;
                    // buildScreen case 19 undoes this by adding 256.
                    SaveData.scores[rank] = (byte) score;
                    break;
                }
                SaveData.saveRecord();
                if (scoreNameField != null) {
                    InputField.resetFocus();
                    // After the score entry, the focus and cursor of all input fields are reset.
                    InputField.focusIndex = -1;
                    InputField.cursorIndex = -1;
                    return;
                }
                break;
            }
            case 48:
                // Leaving the quit question removes its overlay children from child 2 onward.
                layers[0].removeFrom(2);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the fixed layout rectangles and animation tables, the transition table, and the
     * resource and save stores, then starts in state 3 with flag 79 raised, which row {3, 0, 79}
     * turns into the loading screen.
     */
    public Game() {
        listRect = new Rect(40, 98, 312, 347);
        titleRect = new Rect(128, 26, 288, 96);
        panelRect = new Rect(50, 140, 302, 276);
        confirmPending = false;
        replayFlag = false;
        // One loading step per entry of the last resource pack plus one closing step that opens
        // the saved record, added to a fixed count for the resource loads.
        loadTotal = 1739 + Images.packs[Images.packs.length - 1].length + 1;
        loadProgress = 0;
        // The bottom frame's resting y in scrollLimits is filled in when a menu is built.
        scrollLimits = new int[][]{{0, -1}, {0, 0}};
        layerPositions = new int[][]{{0, 0}, {0, 0}};
        slideOffsets = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100, 100};
        slideOffsets2 = new int[]{30, 40, 50, 60, 70, 80, 90, 100, 100, 100, 100, 100};
        fadeOffsets = new int[]{78, 68, 58, 48, 38, 28, 18, 8, 0, 0};
        slideCount = slideOffsets.length;
        panelPositions = new int[][]{{0, 0}, {176, 0}};
        buttonPositions = new int[][]{{20, 170}, {290, 170}};
        gradientColors = new int[]{10145026, 10998562, 12837225, 15004346, 16514551, 16777215};
        itemIndex = 0;
        subIndex = 0;
        correctA = 0;
        correctB = 0;
        levelCursor = 0;
        String[] puzzleNames = {"Hole", "Sticks", "Economy", "Star", "Trains", "Succesion", "Knight jump"};
        visibleCount = 3;
        firstVisible = 0;
        lastVisible = visibleCount - 1;
        stopwatchTimer = -1;
        stopwatchLimit = 1000;
        answerPending = false;
        answerTimer = -1;
        firstNameField = null;
        secondNameField = null;
        firstName = null;
        secondName = null;
        showingNames = false;
        slotTimer = -1;
        hintShown = false;
        // Row numbers, not screen numbers, are what pendingState holds, so the rows must keep
        // their order.
        stateTable = new int[][]{
                {3, 0, 79}, {2, 5, 79}, {2, 6, 80}, {2, 7, 81}, {2, 8, 82}, {2, 9, 83}, {5, 2, 84}, {6, 2, 85},
                {7, 2, 85}, {8, 2, 85}, {9, 2, 86}, {5, 11, 87}, {5, 12, 88}, {5, 42, 89}, {5, 14, 90}, {5, 15, 91},
                {15, 5, 85}, {14, 16, 92}, {12, 5, 85}, {18, 19, 92}, {19, 20, 93}, {19, 18, 85}, {11, 21, 94},
                {21, 43, 94}, {22, 11, 92}, {22, 5, 95}, {2, 23, 96}, {23, 2, 85}, {23, 24, 94}, {21, 11, 85},
                {11, 5, 85}, {10, 25, 92}, {17, 25, 92}, {25, 17, 97}, {25, 25, 98}, {25, 25, 99}, {25, 18, 100},
                {20, 19, 92}, {12, 26, 101}, {26, 27, 94}, {27, 28, 102}, {28, 26, 98}, {26, 29, 103},
                {29, 26, 104}, {27, 30, 105}, {30, 5, 92}, {27, 26, 98}, {26, 26, 85}, {28, 30, 105},
                {13, 41, 101}, {31, 31, 94}, {31, 31, 85}, {31, 32, 105}, {13, 5, 85}, {16, 33, 106},
                {33, 34, 94}, {34, 35, 102}, {35, 36, 107}, {36, 37, 92}, {37, 39, 92}, {33, 33, 98},
                {33, 33, 99}, {35, 16, 92}, {33, 16, 83}, {34, 16, 108}, {25, 9, 109}, {26, 5, 110},
                {5, 38, 111}, {38, 5, 104}, {4, 24, 98}, {24, 1, 112}, {15, 40, 113}, {15, 39, 114},
                {40, 15, 115}, {39, 15, 115}, {39, 9, 116}, {40, 9, 117}, {9, 25, 118}, {9, 5, 109},
                {41, 31, 119}, {31, 9, 120}, {9, 31, 121}, {41, 13, 122}, {42, 13, 92}, {43, 22, 123},
                {16, 5, 85}, {9, 24, 124}, {9, 24, 125}, {5, 44, 126}, {44, 10, 127}, {44, 25, 128},
                {44, 5, 129}, {5, 10, 130}, {19, 45, 92}, {45, 40, 92}, {10, 5, 131}, {17, 5, 132},
                {19, 40, 91}, {39, 5, 92}, {40, 5, 92}, {26, 12, 133}, {36, 39, 91}, {24, 40, 134},
                {9, 40, 135}, {9, 39, 136}, {24, 39, 137}, {0, 4, 98}, {32, 46, 92}, {46, 5, 138},
                {9, 47, 139}, {47, 16, 140}, {16, 9, 141}, {1, 2, 98}, {14, 5, 142}, {10, 48, 143},
                {48, 10, 144}, {48, 5, 145}, {17, 48, 143}, {48, 17, 146}, {24, 2, 147}
        };
        screenState = 3;
        BitFlags.setFlag(79);
        // A failure creating the resource store is only logged.
        try {
            storage = new Images();
        } catch (Exception createEx) {
            System.out.println("exception cresmanager constructor");
        }
        new SaveData();
        menuRect = new Rect(40, 48, 312, 322);
        menuRect.centerHorizontally(fullRect, false);
        // Sound starts muted until the sound question is answered.
        storage.muted = true;
    }

    /**
     * Places a layer in slot index; indexes 3 and above are ignored.
     */
    public final void setLayer(Layer layer, int index) {
        if (index < 3) {
            layers[index] = layer;
        }
    }

    /**
     * Empties all three slots and tells GameCanvas that the layers were cleared.
     */
    public final void clearLayers() {
        int i = 3;
        while (--i >= 0) {
            layers[i] = null;
        }
        GameCanvas.layersCleared = true;
    }

    /**
     * One frame of the game: timers, the screen's input handling, then any pending transition,
     * then the layers' own updates.
     */
    public final void tick() {
        Session.tick();
        updateScreen();
        GameCanvas.repaintEnabled = true;
        if (pendingState != -1) {
            // The old screen number becomes prevScreenState before the new one is read from the
            // row's second column.
            prevScreenState = screenState;
            screenState = stateTable[pendingState][1];
            repainting = true;
            GameCanvas.repaintEnabled = false;
            try {
                ((Canvas) CMIDlet.canvas).repaint();
                ((Canvas) CMIDlet.canvas).serviceRepaints();
            } catch (Exception repaintEx) {
            }
            // The store is told of the change first, then the old screen is torn down, the music
            // stopped, and the new screen built, in that order.
            storage.onStateChange(screenState, prevScreenState);
            exitScreen();
            Images.stopSound();
            buildScreen();
            // The row's trigger flag is cleared only after the new screen has been built.
            BitFlags.clearFlag(stateTable[pendingState][2]);
            pendingState = -1;
        }
        BitFlags.saveFlags();
        // Layers are updated from slot 2 down to slot 0, between BitFlags.saveFlags and
        // restoreFlags(0).
        int i = 3;
        while (--i >= 0) {
            if (null != layers[i]) {
                layers[i].update();
            }
        }
        BitFlags.restoreFlags(0);
    }

    /**
     * Draws the layers from slot 2 down to slot 0, so the content in slot 0 is always drawn last.
     */
    public final void paint(Graphics graphics) {
        int i = 3;
        while (--i >= 0) {
            if (null != layers[i]) {
                layers[i].paint(graphics);
            }
        }
    }

    /**
     * Replaces slot 1 with a new soft-key bar along the bottom, 395 to 416; a null label leaves
     * that side empty, and its action number is sent as a flag when the key is used.
     */
    public final void showButtons(String leftLabel, int leftId, String rightLabel, int rightId) {
        Layer buttonLayer = new Layer(3, new Rect(0, 395, 352, 416), null, null);
        setLayer(buttonLayer, 1);
        if (null != leftLabel) {
            buttonLayer.add(MenuItem.createLabel(leftLabel, leftId), 0);
        }
        if (null != rightLabel) {
            buttonLayer.add(MenuItem.createTitle(rightLabel, rightId), 0);
        }
    }

    /**
     * Adds a centre button to the soft-key bar that sends action for key; without a bar in slot 1
     * nothing is added, so it must follow showButtons.
     */
    public final void addCornerButton(int key, int action) {
        Layer buttonLayer = layers[1];
        if (null == buttonLayer) {
            return;
        }
        TextBox button;
        (button = MenuItem.create(0, 0, null, 78, 0, key, action, 0)).focusable = false;
        button.bounds.centerHorizontally(layers[1].bounds, false);
        buttonLayer.add(button, 0);
    }

    /**
     * Builds a header box from image 83 stretched by 150 (height 100) or 200 (height 200) px,
     * aligned to the top and centred. Any other height returns null.
     */
    public final TextBox buildHeaderBar(int height) {
        TextBox header = null;
        switch (height) {
            case 100: {
                Rect back;
                (back = new Rect(83)).expand(0, 150);
                (header = new TextBox(back)).setBackground(back, 4290003, 82, 0);
                header.setHighlight(new Rect(83), 16711935, 83, 0, true);
                header.highlightRect.alignBottom(back);
                header.highlightRect.alignRight(back);
                header.bounds.centerHorizontally(fullRect, false);
                header.bounds.alignTop(fullRect);
                break;
            }
            case 200: {
                Rect back;
                (back = new Rect(83)).expand(0, 200);
                (header = new TextBox(back)).setBackground(back, 4290003, 82, 0);
                header.setHighlight(new Rect(83), 16711935, 83, 0, true);
                header.highlightRect.alignBottom(back);
                header.highlightRect.alignRight(back);
                header.bounds.centerHorizontally(fullRect, false);
                header.bounds.alignTop(fullRect);
                break;
            }
            default:
                break;
        }
        return header;
    }

    /**
     * Builds the background strip from image 80: 246 px taller for 170, 320 px taller for any
     * other value, with image 81 at its bottom and the back image 40 px shorter than the box.
     */
    public final TextBox buildStripBar(int height) {
        TextBox title;
        switch (height) {
            case 170: {
                Rect base;
                (base = new Rect(80)).expand(0, 246);
                (title = new TextBox(base)).setBackground(base, 6861315, 80, 0);
                title.setHighlight(new Rect(81), 16711935, 81, 0, true);
                title.highlightRect.alignBottom(base);
                title.backRect.expand(0, -40);
                break;
            }
            default: {
                Rect base;
                (base = new Rect(80)).expand(0, 320);
                (title = new TextBox(base)).setBackground(base, 6861315, 80, 0);
                title.setHighlight(new Rect(81), 16711935, 81, 0, true);
                title.highlightRect.alignBottom(base);
                title.backRect.expand(0, -40);
                break;
            }
        }
        title.bounds.centerHorizontally(fullRect, false);
        title.bounds.alignTop(fullRect);
        return title;
    }

    /**
     * Maps a menu screen to its slot in selectedIndices: 2 to 0, 5 to 1, 15 to 2, 11 to 3, 12 to
     * 4, 13 to 5. Any other screen shares slot 0 with the main menu.
     */
    private final int getScreenIndex() {
        int stateIndex;
        switch (getScreenState()) {
            case 2:
                stateIndex = 0;
                break;
            case 5:
                stateIndex = 1;
                break;
            case 11:
                stateIndex = 3;
                break;
            case 12:
                stateIndex = 4;
                break;
            case 13:
                stateIndex = 5;
                break;
            case 15:
                stateIndex = 2;
                break;
            default:
                stateIndex = 0;
                break;
        }
        return stateIndex;
    }

    /**
     * Row last highlighted on the current menu screen.
     */
    private final int getSavedSelection() {
        return selectedIndices[getScreenIndex()];
    }

    /**
     * Builds a menu layer whose children are the top frame (child 0), one entry per label
     * (children 1 to n), the shared still Hero and the bottom frame (last child); handleScroll
     * relies on this order.
     */
    public final Layer buildMenu(int[] labelIds, int[] actionIds, int[] helpIds, int selectedIndex) {
        int rowHeight = Images.images[6].getHeight() + 1;
        int rowY = 140;
        int length;
        // Room for the entries plus the three fixed children, plus one more when there are fewer
        // than six entries; e.g. six labels give 9 and two give 6.
        int capacity = (length = labelIds.length) + (length < 6 ? 1 : 0) + 3;
        MenuItem[] entries = new MenuItem[length];
        int savedIndex = getSavedSelection();
        itemCount = length;
        Layer innerLayer = new Layer(capacity, fullRect, null, null);
        // The slide-in timer is created once, 35 ms with code 75, and reused by every menu.
        if (menuTimer == -1) {
            menuTimer = Session.schedule(35, 75, true);
        }
        TextBox titleFrame = TextBox.createFromImage(15, 0);
        TextBox titleCenter = TextBox.createFromImage(16, 0);
        titleFrame.bounds.translate(0, -141);
        titleCenter.bounds.alignBottom(innerLayer.bounds);
        // The bottom frame grows or shrinks with the number of rows: (2 − n) rows minus 10 px, so
        // a six-row menu makes it 4 rows plus 10 px shorter.
        titleCenter.bounds.expand(0, (2 - length) * rowHeight - 10);
        titleCenter.bounds.alignBottom(innerLayer.bounds);
        titleCenter.backRect.translate(0, titleCenter.bounds.getHeight2() - titleCenter.backRect.getHeight2());
        // The bottom frame's resting y is recorded before it is moved 188 px down; handleScroll
        // slides it back to that place.
        scrollLimits[1][1] = titleCenter.bounds.top;
        titleCenter.bounds.translate(0, 188);
        innerLayer.add(titleFrame, 5);
        for (int i = 0; i < length; i++) {
            // Entries start at x 368, past the right edge of the 352 px screen, and are slid in by
            // handleScroll.
            entries[i] = MenuItem.create(368, rowY, Images.getText(labelIds[i]), 6, 0, 18, actionIds[i], 1, i + 208 + 1);
            rowY += rowHeight;
            if (null == helpIds) {
                entries[i].label = null;
            } else if (helpIds.length > i) {
                entries[i].label = Images.getText(helpIds[i]);
            }
            // The remembered entry starts selected, and its help text is laid out in the top
            // frame; two-line texts move 4 px down.
            if (i == savedIndex) {
                entries[i].setSelected(true);
                titleFrame.alignment = 1;
                titleFrame.setTextInArea(entries[i].label, titleRect, 1);
                switch (titleFrame.lineCount) {
                    case 2:
                        titleFrame.textArea.translate(0, 4);
                        break;
                    default:
                        break;
                }
            }
            // Kept as start x minus 100; handleScroll adds the 100 back.
            itemOffsets[i] = entries[i].bounds.left - 100;
            innerLayer.add(entries[i], 0);
            scrollStep = 0;
        }
        Session.start(menuTimer);
        if (scrollPanel == null) {
            scrollPanel = new Hero(new Rect(0, 10, 200, innerLayer.bounds.bottom), false);
            scrollPanel.setSequence(Hero.stillFrames, 256, 0);
            scrollPanel.baseX = 0;
            scrollPanel.baseY = 0;
        }
        innerLayer.add(scrollPanel, 4);
        innerLayer.add(titleCenter, 5);
        return innerLayer;
    }

    /**
     * Builds a text page from a header strip, a title in font 2 and a body laid out in listRect
     * with bubble images 11 and 14 at its corners, placed in slot 0 with a back key 85.
     */
    public final Layer buildInfoPanel(int titleId, int textId) {
        clearLayers();
        showButtons(null, -1, Images.getText(1), 85);
        Layer infoLayer = new Layer(5, fullRect, null, null);
        TextBox headerPanel;
        (headerPanel = buildStripBar(200)).bounds.center(fullRect, false);
        infoLayer.add(headerPanel, 5);
        TextBox titleBox;
        (titleBox = TextBox.createFromText(Images.getText(titleId), 2)).bounds.alignRight(headerPanel.bounds);
        titleBox.bounds.translate(-5, 5);
        infoLayer.add(titleBox, 3);
        TextBox bodyBox;
        (bodyBox = new TextBox(headerPanel.bounds))
                .setTextInArea(textId != 17 ? Images.getText(textId) : new StringBuffer().append(creditsText).append(Images.getText(textId)).toString(), listRect, 0);
        bodyBox.bounds.left -= 10;
        bodyBox.textArea.translate(0, -10);
        bodyBox.setBackground(new Rect(1, 1, Images.images[11].getWidth() + 1, Images.images[11].getHeight() + 1), 16711935, 11, 0);
        bodyBox.backRect.alignTop(bodyBox.textArea);
        bodyBox.backRect.alignLeft(bodyBox.textArea);
        bodyBox.backRect.translate(-20, -40);
        bodyBox.ready = false;
        bodyBox.setHighlight(new Rect(1, 1, Images.images[11].getWidth() + 1, Images.images[11].getHeight() + 1), 16711935, 14, 0, false);
        bodyBox.backVisible = true;
        bodyBox.highlightRect.alignBottom(bodyBox.textArea);
        bodyBox.highlightRect.alignRight(bodyBox.textArea);
        bodyBox.highlightRect.translate(10, 30);
        infoLayer.add(bodyBox, 0);
        setLayer(infoLayer, 0);
        return infoLayer;
    }

    /**
     * Lays out one question in contentBox on targetLayer: a group 2 question as three images with
     * three text fields, any other as the question text over a row of evenly spaced answer images.
     */
    public final void addItemRow(int packedId, TextBox contentBox, Layer targetLayer) {
        String format = Images.getText(storage.getQuestionText(packedId));
        int optionCount = storage.getOptionCount(packedId);
        int totalWidth = 0;
        int iconHeight = 0;
        int[] optionImages = new int[optionCount];
        // Each answer image is created on first use; totalWidth and the tallest height set the
        // spacing below.
        for (int i = 0; i < optionCount; i++) {
            optionImages[i] = storage.getOption(packedId, i);
            if (Images.images[optionImages[i]] == null) {
                storage.createImage(optionImages[i]);
            }
            totalWidth += Images.images[optionImages[i]].getWidth();
            if (Images.images[optionImages[i]].getHeight() > iconHeight) {
                iconHeight = Images.images[optionImages[i]].getHeight();
            }
        }
        // The free width is split into equal gaps, one more than the images; e.g. 300 px for three
        // 60 px images gives 30 px gaps, with images at 30, 120 and 210.
        int gap = (contentBox.bounds.getWidth2() - totalWidth) / (optionCount + 1);
        int iconX = gap + contentBox.bounds.left;
        Rect rect = new Rect(contentBox.bounds);
        int titleShift = 0;
        // The duel question screen (31) moves the area down to leave room for the prompt, and the
        // images 7 px down.
        if (getScreenState() == 31) {
            rect.top += 15;
            rect.bottom += 7;
            titleShift = 7;
        }
        // Group 2 places image 0 at the left and images 1 and 2 at the right and bottom, all 3
        // steps from the edges, with fields 0 to 2 of the question text beside them.
        if (storage.getGroup(packedId) == 2) {
            TextBox title = TextBox.createFromImage(optionImages[0], 0);
            targetLayer.add(title, 0);
            title.bounds.alignLeft(contentBox.bounds);
            // step is a seventh of the height left after twice the first image's height.
            int step = (contentBox.bounds.getHeight2() - 2 * title.bounds.getHeight2()) / 7;
            title.bounds.translate(10, 3 * step);
            String firstText = Images.getField(format, 0);
            TextBox info = TextBox.createInArea(firstText, new Rect(new StringBuffer().append(firstText).append(" ").toString(), 0), 0, 16711935, -1, false);
            int labelShift = (title.bounds.getHeight2() - info.bounds.getHeight2()) / 2;
            info.bounds.centerHorizontally(contentBox.bounds, true);
            info.bounds.translate(0, 3 * step + labelShift);
            targetLayer.add(info, 0);
            TextBox choiceA = TextBox.createFromImage(optionImages[1], 0);
            targetLayer.add(choiceA, 0);
            choiceA.bounds.alignRight(contentBox.bounds);
            choiceA.bounds.translate(-10, 3 * step);
            TextBox choiceB = TextBox.createFromImage(optionImages[2], 0);
            targetLayer.add(choiceB, 0);
            choiceB.bounds.center(contentBox.bounds, true);
            choiceB.bounds.alignBottom(contentBox.bounds);
            choiceB.bounds.translate(0, -3 * step);
            String secondText = Images.getField(format, 1);
            Rect choiceABounds;
            (choiceABounds = new Rect(new StringBuffer().append(secondText).append(" ").toString(), 0)).expand(0, 2);
            TextBox choiceAText;
            (choiceAText = TextBox.createInArea(secondText, choiceABounds, 0, 16711935, -1, false)).bounds.alignBottom(contentBox.bounds);
            choiceAText.bounds.alignLeft(choiceB.bounds);
            choiceAText.bounds.translate(-choiceAText.bounds.getWidth2() - 10, -3 * step - labelShift);
            targetLayer.add(choiceAText, 0);
            String thirdText = Images.getField(format, 2);
            TextBox choiceBText;
            (choiceBText = TextBox.createInArea(thirdText, new Rect(new StringBuffer().append(thirdText).append(" ").toString(), 0), 0, 16711935, -1, false)).bounds
                    .alignBottom(contentBox.bounds);
            choiceBText.bounds.alignRight(choiceB.bounds);
            choiceBText.bounds.translate(choiceBText.bounds.getWidth2() + 10, -3 * step - labelShift);
            targetLayer.add(choiceBText, 0);
            return;
        }
        // The question text is centred in a menuRect-wide area at the top of the box.
        Rect textArea;
        (textArea = new Rect(menuRect)).centerHorizontally(rect, true);
        textArea.alignTop(rect);
        TextBox questionBox;
        (questionBox = new TextBox(rect)).setTextInArea(format, textArea, 0);
        // The area is sized to the wrapped lines plus one, in font 0.
        textArea.setSize(-1, (questionBox.lineCount + 1) * TextMetrics.lineHeight(0) + 1);
        int step;
        // Shrink the text area until the icon row gets at least half a line of spacing
        while ((step = (rect.getHeight2() - textArea.getHeight2() - iconHeight) / 7) < TextMetrics.lineHeight(0) / 2) {
            textArea.expand(0, -TextMetrics.lineHeight(0));
        }
        // The text starts three steps down, matching the three steps left above the image row.
        textArea.moveTo(textArea.left, 3 * step);
        questionBox.setTextInArea(format, textArea, 0);
        // The question box always goes into slot 0 and gets a speech bubble.
        layers[0].add(questionBox, 0);
        attachBubble(questionBox, true);
        for (int i = 0; i < optionCount; i++) {
            TextBox icon = TextBox.createFromImage(optionImages[i], 0);
            targetLayer.add(icon, 0);
            icon.bounds.alignBottom(contentBox.bounds);
            // Images sit three steps above the bottom of the box, moved down by titleShift on the
            // duel screen.
            icon.bounds.translate(iconX, -3 * step + titleShift);
            iconX += icon.bounds.getWidth2() + gap;
        }
    }

    /**
     * Draws answer choice of question slot into item: the text from getSlotValue and the image
     * from getSlotOption, creating the image on first use. An image id of -1 means no image, and
     * an empty text means no text.
     */
    public final void addLabelIcon(int slot, int choice, TextBox item) {
        String label = Images.getText(storage.getSlotValue(slot, choice));
        int iconId;
        if ((iconId = storage.getSlotOption(slot, choice)) >= 0 && Images.images[iconId] == null) {
            storage.createImage(iconId);
        }
        Rect itemBounds = new Rect(item.bounds);
        Rect iconBounds = null;
        if (-1 != iconId) {
            (iconBounds = new Rect(iconId)).centerVertically(itemBounds, true);
            iconBounds.centerHorizontally(itemBounds, true);
        }
        Rect labelBounds = null;
        if (!"".equals(label)) {
            (labelBounds = new Rect(label, 0)).centerVertically(itemBounds, true);
            labelBounds.centerHorizontally(itemBounds, true);
            // With both present, the text moves left by half the image width plus 5 and the image
            // right by half the text width plus 5; e.g. a 40 px image and 60 px text shift by 25
            // and 35.
            if (iconBounds != null) {
                labelBounds.translate(-(iconBounds.getWidth2() / 2) - 5, 0);
                iconBounds.translate(labelBounds.getWidth2() / 2 + 5, 0);
            }
        }
        if (labelBounds != null) {
            item.setTextInArea(label, labelBounds, 0);
        }
        if (iconBounds != null) {
            item.setHighlight(iconBounds, 16711935, iconId, 0, true);
        }
    }

    /**
     * Moves the answer with flag 70 (next) or 71 (previous), wrapping at both ends, and returns
     * true when it moved; e.g. with 4 answers, 3 goes to 0 and 0 back to 3.
     */
    public final boolean handleLevelSelect() {
        // On the test question screen the selection is first reloaded from the saved answer for
        // this question.
        if (!Images.practiceMode && getScreenState() == 25) {
            selectionIndex = savedSelections[levelIndex];
        }
        if (BitFlags.isFlag(70)) {
            selectionIndex++;
            if (selectionIndex == selectionCount) {
                selectionIndex = 0;
            }
            // Outside practice mode the new pick is remembered for the question.
            if (!Images.practiceMode) {
                savedSelections[levelIndex] = selectionIndex;
            }
            return true;
        }
        if (BitFlags.isFlag(71)) {
            selectionIndex--;
            if (-1 == selectionIndex) {
                selectionIndex += selectionCount;
            }
            if (!Images.practiceMode) {
                savedSelections[levelIndex] = selectionIndex;
            }
            return true;
        }
        return false;
    }

    /**
     * Same wrapping as handleLevelSelect, but stores the pick for the duel:
     * selectedChoices[itemIndex] for the first player and [10 + itemIndex] for the second.
     */
    public final boolean handleSubSelect() {
        if (BitFlags.isFlag(70)) {
            selectionIndex++;
            if (selectionIndex == selectionCount) {
                selectionIndex = 0;
            }
            if (subIndex == 0) {
                selectedChoices[itemIndex] = selectionIndex;
            } else {
                selectedChoices[10 + itemIndex] = selectionIndex;
            }
            return true;
        }
        if (BitFlags.isFlag(71)) {
            selectionIndex--;
            if (-1 == selectionIndex) {
                selectionIndex += selectionCount;
            }
            if (subIndex == 0) {
                selectedChoices[itemIndex] = selectionIndex;
            } else {
                selectedChoices[10 + itemIndex] = selectionIndex;
            }
            return true;
        }
        return false;
    }

    /**
     * Turns left (14) into 71 and right (15) into 70, moves the answer, and redraws the footer;
     * outside practice mode the pick is also written to the saved slot of this world.
     */
    public final void handleSelectInput() {
        BitFlags.replaceFlag(14, 71);
        BitFlags.replaceFlag(15, 70);
        if (handleLevelSelect()) {
            if (!Images.practiceMode) {
                SaveData.slotValues[levelIndex + 10 * worldIndex] = (byte) selectionIndex;
            }
            addLabelIcon(currentSlot, selectionIndex, focusedItem);
        }
    }

    /**
     * Duel version of handleSelectInput; only the answer display is updated.
     */
    public final void handleSubInput() {
        BitFlags.replaceFlag(14, 71);
        BitFlags.replaceFlag(15, 70);
        if (handleSubSelect()) {
            addLabelIcon(currentSlot, selectionIndex, focusedItem);
        }
    }

    /**
     * Runs the menu slide-in and follows the highlighted entry. Each flag 75 from menuTimer moves
     * the frames over the first nine steps and the entries over sixteen, then pauses the timer and
     * activates the menu.
     */
    public final void handleScroll() {
        // A queued menu sound is replayed each tick until played.
        if (Images.pendingSound != -1) {
            storage.playSound(Images.pendingSound);
        }
        if (!showingNames) {
            // While child 2, the second entry, still sits past the right edge, the menu stays
            // inactive and its timer runs.
            if (layers[0].get(2).bounds.left > 352) {
                Session.start(menuTimer);
                layers[0].setActive(false);
            }
            if (BitFlags.isFlag(75)) {
                layers[0].setActive(false);
                if (scrollStep < bounceTable.length) {
                    leftSlider = layers[0].get(0);
                    // The top frame comes down to its resting y and the bottom frame rises to its
                    // own, both from 200 px away.
                    leftSlider.bounds.moveTo(scrollLimits[0][0], scrollLimits[0][1] - bounceTable[scrollStep]);
                    leftSlider = layers[0].get(layers[0].count - 1);
                    leftSlider.bounds.moveTo(scrollLimits[1][0], scrollLimits[1][1] + bounceTable[scrollStep]);
                }
                if (scrollStep < 16) {
                    Layer targetLayer = layers[0];
                    for (int i = 0; i < itemCount; i++) {
                        TextBox item = targetLayer.get(1 + i);
                        int targetIndex;
                        // Entry i starts moving i steps later; e.g. at step 3 entry 0 is 140 px in
                        // (x 228) and entry 2 only 80 px (x 288). An entry rests at x 168 six
                        // steps after it starts.
                        if ((targetIndex = scrollStep - i) < 0) {
                            targetIndex = 0;
                        }
                        if (targetIndex >= scrollSteps.length) {
                            targetIndex = scrollSteps.length - 1;
                        }
                        item.bounds.moveTo(itemOffsets[i] + 100 - scrollSteps[targetIndex], item.bounds.top);
                    }
                    scrollStep++;
                    return;
                }
                // Resuming and then pausing leaves the timer paused, ready for the next menu.
                Session.resume(menuTimer);
                Session.pause(menuTimer);
                layers[0].setActive(true);
                scrollStep = 0;
            }
            // Down (13) and up (12) become 59 and 60 for the menu's own navigation.
            BitFlags.replaceFlag(13, 59);
            BitFlags.replaceFlag(12, 60);
            MenuItem selected;
            // With flag 47 and a selected entry that has help text, the row is remembered (the
            // layer index minus 1, because the top frame is child 0) and its help text is shown in
            // the top frame.
            if (BitFlags.isFlag(47) && (selected = (MenuItem) layers[0].getSelected()) != null && selected.label != null) {
                selectedIndices[getScreenIndex()] = layers[0].getIndex() - 1;
                layers[0].get(0).setTextInArea(selected.label, titleRect, 1);
                switch (layers[0].get(0).lineCount) {
                    case 2:
                        layers[0].get(0).textArea.translate(0, 4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Drives the dialog board on each flag 78 from idleTimer: headers slide in (12 ticks), the
     * panel moves in (1 tick), the heroes rise (12 ticks), the first line shows (15 ticks), and
     * then the heroes start. After that, flag 48 shows the next dialog line or, at the end,
     * presses a soft key.
     */
    public final void updateBoard() {
        if (BitFlags.isFlag(78)) {
            slideIndex++;
            switch (stage) {
                case 1:
                    // stage doubles when its phase's ticks run out, and slideIndex restarts at 0
                    // for the next phase, whose step then runs on the same tick.
                    if (slideIndex == slideCount) {
                        stage <<= 1;
                        slideIndex = 0;
                    }
                    break;
                case 2:
                    if (slideIndex == 1) {
                        stage <<= 1;
                        slideIndex = 0;
                    }
                    break;
                case 4:
                    if (slideIndex == slideCount) {
                        stage <<= 1;
                        slideIndex = 0;
                    }
                    break;
                case 8:
                    if (slideIndex == 15) {
                        stage <<= 1;
                        slideIndex = 0;
                    }
                    break;
                case 16:
                    if (slideIndex == 15) {
                        stage <<= 1;
                        slideIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            switch (stage) {
                case 1:
                    leftSlider = layers[0].get(0);
                    rightSlider = layers[0].get(1);
                    // Header images move from 90 px off their resting places to rest; e.g. at
                    // slideIndex 0 they are 90 px out, from index 9 on they rest.
                    leftSlider.bounds.moveTo(layerPositions[0][0] + slideOffsets[slideIndex] - 100, layerPositions[0][1]);
                    rightSlider.bounds.moveTo(layerPositions[1][0] - slideOffsets[slideIndex] + 100, layerPositions[1][1]);
                    break;
                case 2:
                    // The dialog panel and dialog bar, children 4 and 7, were placed 353 px to the
                    // right by buildBoard and move back in one step.
                    leftSlider = layers[0].get(4);
                    leftSlider.bounds.translate(-353, 0);
                    leftSlider = layers[0].get(7);
                    leftSlider.bounds.translate(-353, 0);
                    break;
                case 4: {
                    Hero leftCharacter;
                    (leftCharacter = (Hero) layers[0].get(2)).bounds.moveTo(panelPositions[0][0], panelPositions[0][1] + 100 - slideOffsets[slideIndex]);
                    Hero rightCharacter;
                    (rightCharacter = (Hero) layers[0].get(3)).bounds.moveTo(panelPositions[1][0], panelPositions[1][1] + 100 - slideOffsets2[slideIndex]);
                    break;
                }
                case 8:
                    if (slideIndex == 0) {
                        try {
                            boolean leftSpeaking;
                            // Dialog kind 1 puts the left speaker image in place and parks the
                            // right one 150 px off screen; any other kind does the reverse.
                            if (leftSpeaking = storage.getDialogKind() == 1) {
                                TextBox leftSpeaker;
                                (leftSpeaker = layers[0].get(5)).bounds.moveTo(buttonPositions[0][0], buttonPositions[0][1]);
                                TextBox rightSpeaker;
                                (rightSpeaker = layers[0].get(6)).bounds.moveTo(buttonPositions[1][0] + 150, buttonPositions[1][1]);
                            } else {
                                TextBox leftSpeaker;
                                (leftSpeaker = layers[0].get(5)).bounds.moveTo(buttonPositions[0][0] - 150, buttonPositions[0][1]);
                                TextBox rightSpeaker;
                                (rightSpeaker = layers[0].get(6)).bounds.moveTo(buttonPositions[1][0], buttonPositions[1][1]);
                            }
                            TextBox bubble = layers[0].get(8);
                            TextBox panel = layers[0].get(7);
                            Rect textArea = new Rect(60, 50, panel.bounds.getWidth2() - 50 - 10, panel.bounds.getHeight2() - 50);
                            bubble.reset(panel.bounds);
                            textArea.center(panel.bounds, false);
                            textArea.translate(0, 30);
                            String line = Images.getText(storage.getDialogValue());
                            if (getScreenState() == 18 && (score < 110 || score >= 110 && SaveData.getScore(0) >= 110)
                                    && (storage.getDialogValue() == 1344 || storage.getDialogValue() == 1382 || storage.getDialogValue() == 1365)) {
                                line = stripTrailingPunct(line.toCharArray());
                            }
                            textArea.center(panel.bounds, true);
                            textArea.translate(10, 20);
                            bubble.setTextInArea(line, textArea, 1);
                            // Fewer lines are pushed further down: 15 px for two lines, 10 for
                            // three, 5 for four.
                            switch (bubble.lineCount) {
                                case 2:
                                    bubble.textArea.translate(0, 15);
                                    break;
                                case 3:
                                    bubble.textArea.translate(0, 10);
                                    break;
                                case 4:
                                    bubble.textArea.translate(0, 5);
                                    break;
                                default:
                                    break;
                            }
                            bubble.alignment = 1;
                            attachBubble(bubble, leftSpeaking);
                            // Flag 49 plus the dialog's kind is raised for the line just shown.
                            BitFlags.setFlag(49 + storage.getKind());
                        } catch (Exception dialogEx) {
                        }
                    }
                    break;
                case 16: {
                    // The board stops its animation timer at this phase and starts both heroes.
                    if (idleTimer >= 0) {
                        Session.cancel(idleTimer);
                        idleTimer = -1;
                    }
                    Hero leftCharacter;
                    (leftCharacter = (Hero) layers[0].get(2)).unpause();
                    Hero rightCharacter;
                    (rightCharacter = (Hero) layers[0].get(3)).unpause();
                    break;
                }
                default:
                    break;
            }
        }
        // Leaving by key 92, 91, 95, 142, 143 or 17 also stops the animation timer.
        if ((BitFlags.isFlag(92) || BitFlags.isFlag(91) || BitFlags.isFlag(95) || BitFlags.isFlag(142) || BitFlags.isFlag(143)) && idleTimer >= 0) {
            Session.cancel(idleTimer);
            idleTimer = -1;
        }
        if (BitFlags.isFlag(17) && idleTimer >= 0) {
            Session.cancel(idleTimer);
            idleTimer = -1;
        }
        if (BitFlags.isFlag(48) && stage >= 16) {
            // Flag 48 shows the next dialog line while storage.advanceDialogLine returns true.
            if (storage.advanceDialogLine()) {
                int line = storage.getDialogValue();
                int rightSpeaking;
                if ((rightSpeaking = storage.getDialogKind() != 1 ? 1 : 0) == 0) {
                    TextBox leftSpeaker;
                    (leftSpeaker = layers[0].get(5)).bounds.moveTo(buttonPositions[0][0], buttonPositions[0][1]);
                    TextBox rightSpeaker;
                    (rightSpeaker = layers[0].get(6)).bounds.moveTo(buttonPositions[1][0] + 150, buttonPositions[1][1]);
                } else {
                    TextBox leftSpeaker;
                    (leftSpeaker = layers[0].get(5)).bounds.moveTo(buttonPositions[0][0] - 150, buttonPositions[0][1]);
                    TextBox rightSpeaker;
                    (rightSpeaker = layers[0].get(6)).bounds.moveTo(buttonPositions[1][0], buttonPositions[1][1]);
                }
                TextBox panel = layers[0].get(7);
                TextBox bubble;
                (bubble = layers[0].get(8)).reset(panel.bounds);
                Rect textArea = new Rect(60, 50, panel.bounds.getWidth2() - 50 - 10, panel.bounds.getHeight2() - 50);
                bubble.reset(panel.bounds);
                textArea.center(panel.bounds, true);
                textArea.translate(10, 20);
                bubble.alignment = 1;
                // When Images.dialogIndex is 31, 32 or 33, the line goes through
                // Images.formatMessage with both player names and correctA and correctB; otherwise
                // it is plain text.
                if (Images.dialogIndex != 31 && Images.dialogIndex != 32 && Images.dialogIndex != 33) {
                    String text = Images.getText(line);
                    if (getScreenState() == 18 && (score < 110 || score >= 110 && SaveData.getScore(0) >= 110)
                            && (storage.getDialogValue() == 1344 || storage.getDialogValue() == 1382 || storage.getDialogValue() == 1365)) {
                        text = stripTrailingPunct(text.toCharArray());
                    }
                    bubble.setTextInArea(text, textArea, 1);
                    switch (bubble.lineCount) {
                        case 2:
                            bubble.textArea.translate(0, 15);
                            break;
                        case 3:
                            bubble.textArea.translate(0, 10);
                            break;
                        case 4:
                            bubble.textArea.translate(0, 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    bubble.setTextInArea(Images.formatMessage(line, firstNameField.getText(), secondNameField.getText(), correctA, correctB), textArea, 1);
                    switch (bubble.lineCount) {
                        case 2:
                            bubble.textArea.translate(0, 15);
                            break;
                        case 3:
                            bubble.textArea.translate(0, 10);
                            break;
                        case 4:
                            bubble.textArea.translate(0, 5);
                            break;
                        default:
                            break;
                    }
                }
                attachBubble(bubble, rightSpeaking == 0);
                BitFlags.setFlag(49 + storage.getKind());
            } else {
                MenuItem button;
                // At the end of the dialog the right soft key is pressed, or the left one if the
                // right key's text is blank, by raising its action code; a missing key raises 92.
                if ((button = (MenuItem) layers[1].get(1)).getText().trim().length() == 0) {
                    button = (MenuItem) layers[1].get(0);
                }
                if (button == null) {
                    BitFlags.setFlag(92);
                } else {
                    BitFlags.setFlag(button.code);
                    System.out.println(button.getText());
                }
            }
        }
        // Once the heroes have started, a queued board sound is replayed until played.
        if (Images.pendingSound != -1 && stage >= 16) {
            storage.playSound(Images.pendingSound);
        }
    }

    /**
     * Frames box as a speech bubble: image 12 at the top corner and image 13 at the bottom corner
     * of its text area, on the right when pointRight is true, otherwise on the left, both pushed
     * 20 px further to that side.
     */
    private final void attachBubble(TextBox box, boolean pointRight) {
        box.setBackground(new Rect(1, 1, Images.images[12].getWidth() + 1, Images.images[12].getHeight() + 1), 16711935, 12, 0);
        box.backRect.alignTop(box.textArea);
        if (pointRight) {
            box.backRect.alignRight(box.textArea);
        } else {
            box.backRect.alignLeft(box.textArea);
        }
        box.ready = false;
        box.setHighlight(new Rect(1, 1, Images.images[12].getWidth() + 1, Images.images[12].getHeight() + 1), 16711935, 13, 0, false);
        if (box.backVisible2) {
            box.backVisible = true;
        }
        box.highlightRect.alignBottom(box.textArea);
        if (pointRight) {
            box.highlightRect.alignRight(box.textArea);
        } else {
            box.highlightRect.alignLeft(box.textArea);
        }
        if (pointRight) {
            box.highlightRect.translate(20, 0);
            box.backRect.translate(20, 0);
            return;
        }
        box.highlightRect.translate(-20, 0);
        box.backRect.translate(-20, 0);
    }

    /**
     * Cuts text after the last '.' or '!' before its final character; e.g. "Great. See you!"
     * becomes "Great.". With none found it keeps just the first character.
     */
    private final String stripTrailingPunct(char[] chars) {
        int end;
        for (end = chars.length - 2; chars[end] != '!' && chars[end] != '.' && end > 0; end--) {
        }
        return String.valueOf(chars, 0, end + 1);
    }

    /**
     * Fills boardLayer with the dialog board in a fixed child order that updateBoard relies
     * on: header images (0, 1), heroes (2, 3), dialog panel (4), speaker images (5, 6), dialog bar
     * (7) and bubble text (8). Everything starts off screen and the layer inactive, so the
     * animation can slide it in.
     */
    public final void buildBoard(Layer boardLayer) {
        // Every board image is created before use.
        for (int i = 0; i < Images.sectionNames.length; i++) {
            storage.createImage(Images.sectionNames[i]);
        }
        // Queues sound 9 for the board; updateBoard plays it once the heroes start.
        Images.pendingSound = 9;
        TextBox hudTop = TextBox.createFromImage(18, 0);
        TextBox hudBottom = TextBox.createFromImage(19, 0);
        TextBox leftHero = new Hero(new Rect(panelPositions[0][0], panelPositions[0][1], boardLayer.bounds.getWidth2() / 2, boardLayer.bounds.getHeight2() / 2), true);
        Rect leftFrame;
        (leftFrame = new Rect(108)).translate(0, 124);
        leftHero.setHighlight(leftFrame, 16711935, 108, 0, true);
        TextBox rightHero = new Hero(new Rect(panelPositions[1][0], panelPositions[1][1], boardLayer.bounds.getWidth2(), boardLayer.bounds.getHeight2() / 2), false);
        Rect rightFrame;
        (rightFrame = new Rect(107)).translate(46, rightHero.bounds.getHeight2() - rightFrame.bottom);
        rightHero.setHighlight(rightFrame, 16711935, 107, 0, true);
        TextBox dialogPanel = TextBox.createFromImage(22, 0);
        TextBox boardPanel = TextBox.createFromImage(20, 0);
        TextBox boardLabel = TextBox.createFromImage(21, 0);
        TextBox dialogBar;
        (dialogBar = new TextBox(new Rect(0, 0, fullRect.getWidth2(), fullRect.getHeight2() / 2 + 10))).bounds.alignBottom(fullRect);
        dialogBar.bounds.centerHorizontally(fullRect, false);
        dialogBar.setBackground(null, gradientColors[0], -1, 0);
        dialogPanel.bounds.center(dialogBar.bounds, false);
        dialogPanel.bounds.translate(5, 5);
        TextBox dialogText = new TextBox(dialogPanel.bounds);
        // Heroes start 200 px outside their sides, and the speaker images 150 px outside.
        leftHero.bounds.translate(-200, 0);
        rightHero.bounds.translate(200, 0);
        boardPanel.bounds.moveTo(buttonPositions[0][0] - 150, buttonPositions[0][1]);
        boardLabel.bounds.moveTo(buttonPositions[1][0] + 150, buttonPositions[1][1]);
        dialogPanel.bounds.translate(353, 0);
        BitFlags.setFlag(50);
        BitFlags.setFlag(54);
        hudTop.bounds.alignTop(boardLayer.bounds);
        hudTop.bounds.alignLeft(boardLayer.bounds);
        hudBottom.bounds.alignTop(boardLayer.bounds);
        hudBottom.bounds.alignRight(boardLayer.bounds);
        // The headers' resting x and y are recorded before they are moved 100 px out.
        layerPositions[0][0] = hudTop.bounds.left;
        layerPositions[1][0] = hudBottom.bounds.left;
        hudTop.bounds.translate(-100, 0);
        hudBottom.bounds.translate(100, 0);
        layerPositions[0][1] = hudTop.bounds.top;
        layerPositions[1][1] = hudBottom.bounds.top;
        dialogBar.bounds.translate(353, 0);
        boardLayer.add(hudTop, 3);
        boardLayer.add(hudBottom, 3);
        boardLayer.add(leftHero, 5);
        boardLayer.add(rightHero, 5);
        boardLayer.add(dialogPanel, 4);
        boardLayer.add(boardPanel, 2);
        boardLayer.add(boardLabel, 2);
        boardLayer.add(dialogBar, 5);
        boardLayer.add(dialogText, 0);
        layers[0].setActive(false);
    }

    /**
     * The world result screen runs the dialog board like the others.
     */
    public final void update() {
        updateBoard();
    }

    /**
     * Formats playerTime (true) or opponentTime (false) as minutes and two-digit seconds; e.g. 125
     * gives "2:05". Minutes are not padded.
     */
    public static final String formatTime(boolean showCurrent) {
        int value;
        int seconds = (value = showCurrent ? playerTime : opponentTime) % 60;
        String secText = seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString();
        return new StringBuffer().append("").append(value / 60).append(":").append(secText).toString();
    }

    /**
     * Formats seconds as hours, minutes and seconds, leaving out zero hours or minutes; e.g. 3725
     * gives "1h,2m,5s", 60 gives "1m,0s" and 0 gives "0s". Hours are shown as at most 200.
     */
    public static final String formatDuration(int seconds) {
        int hours = 0;
        int minutes = 0;
        int remaining = 0;
        hours = seconds / 3600;
        minutes = seconds % 3600 / 60;
        remaining = seconds % 60;
        String result = new StringBuffer().append("").append(remaining).append("s").toString();
        if (minutes != 0) {
            result = new StringBuffer().append("").append(minutes).append("m,").append(result).toString();
        }
        if (hours != 0) {
            if (hours > 200) {
                hours = 200;
            }
            result = new StringBuffer().append("").append(hours).append("h,").append(result).toString();
        }
        return result;
    }

    /**
     * Saves the question order (outside practice mode) and the results bitmask into the record,
     * then prints the stored order and answers.
     */
    public final void saveProgress() {
        if (!Images.practiceMode) {
            for (int i = 0; i < 30; ++i) {
                SaveData.slotStates[i] = (byte) Images.shuffleOrder[i];
            }
        }
        SaveData.credits = resultMask;
        SaveData.saveRecord();
        System.out.println("Saved the following records: ");
        int i;
        for (i = 0; i < 30; ++i) {
            System.out.print(new StringBuffer().append(" ").append(SaveData.slotStates[i]).toString());
        }
        System.out.println();
        for (i = 0; i < 30; ++i) {
            System.out.print(new StringBuffer().append(" ").append(SaveData.slotValues[i]).toString());
        }
    }

    /**
     * Loads the saved test: the last answered slot gives the world (slot / 10) and question (slot
     * % 10), e.g. slot 23 is world 2, question 3; then the question order and that world's ten
     * answers are restored, with -1 read as 0. Practice mode only resets Images.lastSlot.
     */
    public final void loadProgress() {
        // The shuffle position is set to 30 before the record is read.
        storage.shufflePos = 30;
        SaveData.loadRecord();
        int last = 0;
        for (int i = 0; i < 30; ++i) {
            if (SaveData.slotValues[i] != -1) {
                last = i;
            }
        }
        resultMask = SaveData.credits;
        if (!Images.practiceMode) {
            Images.lastSlot = last;
            levelIndex = last % 10;
            worldIndex = last / 10;
            for (int i = 0; i < 30; ++i) {
                Images.shuffleOrder[i] = SaveData.slotStates[i];
            }
            for (int i = 0; i < 10; ++i) {
                savedSelections[i] = SaveData.slotValues[i + worldIndex * 10] != -1 ? (int) SaveData.slotValues[i + worldIndex * 10] : 0;
            }
            return;
        }
        Images.lastSlot = 0;
    }

    /**
     * Sets every element of array to 0.
     */
    public final void clearArray(int[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
}
