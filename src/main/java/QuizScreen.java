/*
 * Runs the game's screens as states of StateMachine. Each enter method rebuilds the display layers
 * from Sprites, Texts, Questions, Messages, Riddles and Records. The matching update method runs
 * every frame: it polls Events, moves items and posts the event that leads to the next state. The
 * panels array is the shared display: slot 0 holds the content, slot 1 the soft key bar built by
 * showMessage and showHint, and popups are appended to slot 0 and later dropped with removeLast.
 * Static fields questionId, answerIndex, answerCount and currentPanel tie the question builders to
 * handleInput, while answeredMask carries correct answers from the answering states to the scoring
 * states. Every message screen follows one order: setPanel a fresh panel, call buildScoreLayout,
 * set frameIndex to -1 and animPhase to 1, then let updateState10 step the animation on event 76.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen. Builds the panels shown in each state (loading, menus, questions,
 * result animations, score tables, duels and riddles) and updates them every frame.
 */
public final class QuizScreen extends StateMachine {
    /**
     * enterState12 resets it and enterPracticeVerdict increments it. enterPracticeResult then
     * picks the closing message from it, using thresholds of 5 and 10.
     */
    private int hitCount; // correct answers given in the current practice run
    public static Sound soundPlayer; // sound player
    /**
     * Slot 0 holds the content that almost every enter method rebuilds. Several states set slot 1
     * to null to hide the soft keys while a verdict, popup or chart is shown, and showHint does
     * nothing while slot 1 is empty.
     */
    private Panel[] panels; // display layers, drawn from the last to the first; 1 holds the soft keys
    public final Rect screenBounds; // full screen area
    public final Rect popupBounds; // question text box
    public final Rect contentBounds; // text area of the result frame
    public final Rect headerBounds; // title area of the result frame
    public final Rect hintBounds; // hint area in the menu header
    public final Rect menuBounds; // text area of the info screens
    /**
     * Static and shared between states. enterState1 creates it as a 10000 ms one-shot timer that
     * posts 77. enterState2 removes it and stores -1, so a later splash screen must create a new
     * one.
     */
    private static int bannerTimerId; // timer of the splash screen
    /**
     * Built once, on the first call of buildAnswerPanel or enterState19, and then reused. The same
     * item is added to every menu panel instead of building a new animation each time.
     */
    private AnimatedItem menuBackground; // animated menu background
    public static int questionId; // question being shown
    public static int answerIndex; // selected answer
    public static int answerCount; // number of answers of the current question
    public PanelItem feedbackBar; // loading progress bar
    /**
     * Loading ends only when loadedItems equals this count exactly. Each successful loadNext adds
     * one, and the final banner step adds one more, so the progress bar and event 77 both depend
     * on this total.
     */
    public int totalItems; // number of resources to load
    public int loadedItems; // resources loaded so far
    public String bannerFormat; // about text; %V, %N and %v are filled in after loading
    private boolean pendingStart; // set once the splash screen may be skipped
    private int tickTimerId; // timer that enables skipping the splash screen
    public int itemCount; // number of entries in the current menu
    public int slideTimerId; // timer of the menu slide-in animation
    /**
     * Filled by buildAnswerPanel for each entry as its laid-out left edge minus 100. updateState2
     * adds 100 back and subtracts the current slide offset to place the entry.
     */
    private final int[] itemBaseX; // final X position of each menu entry
    /**
     * Each row is one entry and each column one animation frame. Row k starts moving one frame
     * after row k-1, which staggers the entries as they slide in.
     */
    private final int[][] slideTable; // slide offsets per menu entry and frame
    private final int[] slideSteps; // slide offsets of the menu header and footer
    private final int[][] panelEdges; // final positions of the menu header and footer
    private int frameStep; // frame of the menu slide-in animation
    public boolean isQuizActive; // true while a resumed IQ test is running
    public int chosenVariant; // offset of the message set used by the IQ test
    private int waitTimerId; // timer of the message animation
    private int[][] titlePositions; // final positions of the two message titles
    private int[] animStepsA; // slide offsets of the message animation
    private int[] animStepsB; // slide offsets of the second sliding image
    private int[] fadeSteps;
    /**
     * Equals animStepsA.length, which is 12. updateState10 uses it as the frame count of phases 1
     * and 4.
     */
    private final int animLength; // frames of a sliding phase
    private int[][] labelPositions; // positions of the two sliding images
    private int frameIndex; // frame within the current animation phase
    private int animPhase; // current phase of the message animation (1, 2, 4, ... 64)
    private final int[][] buttonPositions; // positions of the two speakers
    /**
     * Only the last entry is read. Phase 8 of updateState10 uses it as the colour of the white
     * box, item 7.
     */
    private final int[] colorPalette;
    public PanelItem selectedPanelItem;
    public PanelItem secondSelectedItem; // items moved by the animations
    public int questionInSet; // question number within a set of 10
    public int setIndex; // which set (0-2) of the IQ test is running
    private int streak; // correct answers in a row
    /**
     * -1 means no timer. updateState25 removes this timer once stepCounter has counted past the
     * length of scoreThresholds.
     */
    public int pendingTimer;
    /**
     * updateState25 uses only its length, 11, as the limit for stepCounter.
     */
    private int[] scoreThresholds;
    public static boolean resettingScores; // true when the score table, not the time table, is being reset
    /**
     * Set by updateState9 before it posts 121. showScoreboard and enterState40 check it, reset the
     * chosen table and then set it back to 0.
     */
    public byte tableToReset; // record table to reset: 1 = scores, 2 = times
    public static int topicIndex; // selected question topic
    public static PanelItem currentPanel; // item that shows the selected answer
    public boolean lastAnswerCorrect; // was the last answer correct?
    public boolean soundChanged; // sound setting has changed
    public int totalScore; // IQ score of the last test
    public final int[] waveHeights; // heights of the IQ distribution curve
    public boolean chartShown;
    public int selectedOption; // selected practice difficulty
    public int questionsAsked; // questions asked in the current practice run
    private int countdownTimer; // timer of the timed message screens
    private boolean showExplanation; // show the explanation after a wrong answer
    public int modeSelection; // selected duel mode
    public int questionNumber; // question number of the duel
    public int answerPhase; // player answering in the duel (0 or 1)
    public static int firstPlayerTime; // seconds used by the first duel player
    public static int secondPlayerTime; // seconds used by the second duel player
    public static long timeOffset; // timer value when the first player finished
    /**
     * The IQ test uses bit questionInSet + 10 * level, which covers 0-29. The duel uses bits 0-9
     * for the first player and 10-19 for the second. exitState10 and exitState41 clear it before a
     * new run.
     */
    private static int answeredMask; // one bit per correctly answered question
    public static int sessionTimerId; // timer of the timed duel
    /**
     * enterDuelQuestion sets 'B' or 'D' for the player on turn. updateDuelQuestion writes the
     * session time into firstPlayerTime while it is 'B' and into secondPlayerTime otherwise.
     * enterDuelResult and exitState41 put it back to 'A'.
     */
    public static char timedPlayer; // whose duel time is running: 'A' none, 'B' first, 'D' second
    /**
     * enterState41 chooses it with Questions.random(7). Both players of the timed duel then see
     * the same riddle.
     */
    public int duelRiddle; // riddle used by the timed duel
    public int correctCount; // points of the first duel player
    public int wrongAnswerCount; // points of the second duel player
    public int selectedIndex; // selected riddle
    public int visiblePanelCount; // riddles shown at once
    public int scrollStart; // first riddle shown
    public int scrollEnd; // last riddle shown
    private int recordTimerId; // timer of the riddle challenge
    private int recordDuration; // tick length of the riddle timer
    public InputField timedInput; // riddle answer field
    public boolean noticeDismissed; // the solved-riddle notice has been dismissed
    private int verdictTimerId; // timer of the riddle verdict animation
    private boolean allRiddlesSolved; // all riddles are solved
    public boolean noTimeRecord; // riddle time is no record
    /**
     * Reused by several states. In updateState41 it tracks the focus on the second name field. In
     * updateState45 and updateState37 it records that the confirm hint has already been added.
     */
    private boolean nameEditFlag; // focus is on the second field / hint already shown
    private InputField nameField;
    private InputField rankField; // names of the two duel players
    private String savedName;
    private String savedRank; // default names of the duel players
    public boolean editingNames; // true while the player names are edited
    private InputField playerNameField; // name for the score table
    private InputField entryNameField; // name for the time table
    private int nameCountdownId; // timer of the verdict animation
    /**
     * Full width of the verdict image. The reveal steps draw it at verdictWidth minus the current
     * timeSteps entry.
     */
    private int verdictWidth;
    private int verdictHeight; // full height of the verdict image
    /**
     * A verdict 100 px wide is drawn at widths 40, 60, 70, 80 and 100 across the five reveal
     * steps, because each width is verdictWidth minus the entry.
     */
    private final int[] timeSteps; // width steps of the verdict reveal
    private int stepCounter; // frame of the verdict reveal

    static {
        questionId = 0;
        answerIndex = 0;
        // -1 means no question is shown yet. Every question screen sets it from
        // Questions.getAnswerCount before the arrow keys are used.
        answerCount = -1;
        resettingScores = false;
        topicIndex = 0;
        firstPlayerTime = 0;
        secondPlayerTime = 0;
        timeOffset = 0L;
        answeredMask = 0;
        // -1 means no duel timer exists. Code that removes the timer always stores -1 afterwards,
        // so the timer is never removed twice.
        sessionTimerId = -1;
        // 'A' means neither duel player's time is being tracked.
        timedPlayer = 'A';
    }

    /**
     * Sets up the layout areas and the animation tables.
     */
    public QuizScreen() {
        hitCount = 0;
        panels = new Panel[3];
        // The soft key bar built by showMessage starts at y 198, just below this area, so content
        // and keys do not overlap.
        screenBounds = new Rect(0, 0, 208, 197);
        contentBounds = new Rect(20, 47, 188, 176);
        headerBounds = new Rect(60, 10, 188, 32);
        hintBounds = new Rect(92, 3, 166, 43);
        menuBounds = new Rect(30, 80, 178, 155);
        // The loading counter must reach exactly this value before updateState0 posts event 77.
        totalItems = 1945;
        loadedItems = 0;
        // The tokens %V, %N and %v are replaced once in updateState0 with the MIDlet vendor, name
        // and version. buildResultPanel prefixes the result to text 18.
        bannerFormat = "|MIDlet Vendor: %V|MIDlet Name: %N|MIDlet Version: %v||";
        pendingStart = false;
        tickTimerId = -1;
        slideTimerId = -1;
        // Ten slots, but slideTable has only six rows. Menus passed to buildAnswerPanel therefore
        // hold at most six entries.
        itemBaseX = new int[10];
        // Slide table: for each item, X offset at each animation step
        slideTable = new int[][]{{0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100},
                                {0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100, 100, 100},
                                {0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100, 100},
                                {0, 0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100},
                                {0, 0, 0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100},
                                {0, 0, 0, 0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100}};
        // Nine frames move the menu header and footer from 100 px outside their final places down
        // to 0. updateState2 reads one entry per tick.
        slideSteps = new int[]{100, 100, 100, 80, 60, 40, 20, 10, 0};
        // The header ends at x 0, y -1. The footer's final top is written into panelEdges[1][1]
        // each time buildAnswerPanel or enterState19 lays it out.
        panelEdges = new int[][]{{0, -1}, {0, 0}};
        isQuizActive = false;
        waitTimerId = -1;
        titlePositions = new int[][]{{0, 0}, {0, 0}};
        // Phase 1 moves the titles by (entry - 100), so the first frame starts 90 px away and
        // frames 9-11 rest at the final place. Phase 4 uses the same table for the left image.
        animStepsA = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100, 100};
        animStepsB = new int[]{30, 40, 50, 60, 70, 80, 90, 100, 100, 100, 100, 100};
        fadeSteps = new int[]{78, 68, 58, 48, 38, 28, 18, 8, 0, 0};
        animLength = animStepsA.length;
        // Top-left corners of the two sliding images. Phase 4 slides each image up from 100 px
        // below this point.
        labelPositions = new int[][]{{0, 0}, {104, 0}};
        // Final places of the left and right speaker. Whichever speaker is not talking is parked
        // 150 px outside the screen.
        buttonPositions = new int[][]{{26, 100}, {125, 100}};
        colorPalette = new int[]{10145026, 10998562, 12837225, 15004346, 16514551, 16777215};
        pendingTimer = -1;
        // Eleven entries. updateState25 uses the length to limit its stepCounter.
        scoreThresholds = new int[]{50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 0};
        tableToReset = 0;
        soundChanged = false;
        // The left half of the bell curve in 26 samples. enterState20 draws it 3 px apart and
        // mirrors it to make the right half, so the last value, 71, is the peak.
        waveHeights = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9, 11, 14, 17, 22, 28, 35, 43, 52, 61, 67, 69, 70, 71};
        chartShown = true;
        selectedOption = -1;
        modeSelection = -1;
        questionNumber = 0;
        answerPhase = 0;
        correctCount = 0;
        wrongAnswerCount = 0;
        selectedIndex = 0;
        visiblePanelCount = 3;
        scrollStart = 0;
        // With three rows visible the first window of the riddle list covers riddles 0-2.
        scrollEnd = visiblePanelCount - 1;
        recordTimerId = -1;
        recordDuration = 1000;
        noticeDismissed = false;
        verdictTimerId = -1;
        allRiddlesSolved = false;
        nameField = null;
        rankField = null;
        savedName = null;
        savedRank = null;
        editingNames = false;
        nameCountdownId = -1;
        // Five reveal steps for the verdict images. The image widens as each entry is subtracted
        // from its full width.
        timeSteps = new int[]{60, 40, 30, 20, 0};
        // A single player shared by all states. Update methods call soundPlayer.play with
        // Sound.pendingSound once an animation allows it.
        soundPlayer = new Sound();
        new Records();
        // Assigned last and centred on screenBounds. drawQuestion uses it as the starting size of
        // the question text box.
        popupBounds = new Rect(10, 35, 150, 155);
        popupBounds.centerHorizontally(screenBounds, false);
    }

    /**
     * Index 3 or above is ignored without an error. Slot 1 is the soft key bar, which showMessage
     * fills through this method.
     */
    public final void setPanel(Panel panel, int index) {
        if (index < 3) panels[index] = panel;
    }

    public final void clearPanels() {
        // Drops all three layers. The enter method that called it must install new ones before the
        // next paint.
        for (int i = 3; --i >= 0; ) panels[i] = null;
        // Every layer has been replaced, so the whole screen is marked for redrawing rather than
        // only the changed items.
        Screen.fullRepaint = true;
        // Asks for a collection so the memory of the dropped panels can be reclaimed before the
        // next state builds its own.
        System.gc();
    }

    public final void tryTransition() {
        // Runs before the base transition, so timers from the old state are reset before the new
        // state's enter method creates or starts its own.
        Timers.resetAll();
        super.tryTransition();
        // Every layer the new state built is refreshed between beginUpdate and endUpdate(0).
        Events.beginUpdate();
        for (int i = 3; --i >= 0; ) {
            if (null != panels[i]) panels[i].refresh();
        }
        Events.endUpdate(0);
    }

    /**
     * Draws all panel layers.
     *
     * @param graphics The canvas to draw on
     */
    public final void paintPanels(Graphics graphics) {
        // Ignore re-entrant calls
        if (CMIDlet.painting) return;
        // The flag is set for the duration of the paint. A call made while it is set returns at
        // once, so the layers are never painted twice at the same time.
        CMIDlet.painting = true;
        // Counts down from 2 to 0, so slot 0 is drawn last and lies on top of the soft key bar and
        // of slot 2.
        for (int i = 3; --i >= 0; ) {
            if (null != panels[i]) panels[i].paint(graphics);
        }
        CMIDlet.painting = false;
    }

    /**
     * Builds the soft key bar with an optional left and right key.
     */
    public final void showMessage(String leftLabel, int leftEvent, String rightLabel, int rightEvent) {
        // Capacity 3 leaves room for the left key, the right key and the centre hint added by
        // showHint. Each call replaces slot 1 completely, so any earlier hint is lost.
        Panel panel = new Panel(3, new Rect(0, 198, 208, 208), null, null);
        setPanel(panel, 1);
        // A null label leaves that side empty. showMessage(null, -1, null, -1) therefore gives a
        // bar that carries only the centre hint.
        if (null != leftLabel) panel.add(MenuItem.leftSoftKey(leftLabel, 77, leftEvent), 0);
        if (null != rightLabel) panel.add(MenuItem.rightSoftKey(rightLabel, 78, rightEvent), 0);
    }

    /**
     * Adds the centre key to the soft key bar.
     */
    public final void showHint(int hintTxt, int callbackState) {
        // Must be called after showMessage for the same screen. The hint is added to the existing
        // bar, and nothing is shown while slot 1 is null.
        Panel panel = panels[1];
        if (null == panel) return;
        PanelItem hint = MenuItem.create(0, 0, null, 79, hintTxt, callbackState, 0);
        // The centre key is not selectable, so it never takes focus from the left or right key.
        hint.selectable = false;
        hint.bounds.centerHorizontally(panels[1].bounds, false);
        panel.add(hint, 0);
    }

    /**
     * Builds a menu panel that slides in.
     *
     * @param labelTexts Text ids of the entries
     * @param events     Events posted by the entries
     * @param hintTexts  Text ids of the hints shown in the header (may be null)
     * @param selected   Entry selected at the start
     */
    public final Panel buildAnswerPanel(int[] labelTexts, int[] events, int[] hintTexts, int selected) {
        // One row is the height of sprite 6, the entry background, plus 1 px of spacing.
        int rowHeight = Sprites.images[6].getHeight() + 1;
        int yPos = 67;
        int entryCount = labelTexts.length;
        // Entries plus header, footer and the animated background, plus one spare slot for menus
        // with fewer than six entries. For example, 6 entries give 9 slots and 2 entries give 6.
        int panelItemCount = entryCount + (entryCount < 6 ? 1 : 0) + 3;
        MenuItem[] rows = new MenuItem[entryCount];
        itemCount = entryCount;
        Panel panel = new Panel(panelItemCount, screenBounds, null, null);
        // The 35 ms repeating timer that posts 73 is created only once and reused by every menu.
        // Later calls only restart it.
        if (slideTimerId == -1) slideTimerId = Timers.create(35, 73, true);
        PanelItem header = PanelItem.fromSprite(15);
        PanelItem footer = PanelItem.fromSprite(16);
        // The header starts 101 px above its place. updateState2 brings it down to y -1 through
        // slideSteps.
        header.bounds.translate(0, -101);
        footer.bounds.alignBottom(panel.bounds);
        // Changes the footer height by (2 - entryCount) rows, for example four rows less for a
        // six-entry menu. The footer is aligned to the bottom both before and after, so it keeps
        // touching the screen bottom.
        footer.bounds.growBy(0, (2 - entryCount) * rowHeight);
        footer.bounds.alignBottom(panel.bounds);
        // Keeps the footer image on the bottom edge of the resized footer area.
        footer.imageRect.translate(0, footer.bounds.getHeight2() - footer.imageRect.getHeight2());
        // The final top is recorded before the footer is pushed 100 px down. updateState2 moves it
        // back towards this value.
        panelEdges[1][1] = footer.bounds.top;
        footer.bounds.translate(0, 100);
        // Order of adding matters. The header is item 0, entries are items 1..n, and the footer is
        // added last, because updateState2 uses getItem(0), getItem(1 + idx) and getItem(itemCount
        // - 1).
        panel.add(header, 5);
        for (int idx = 0; idx < entryCount; idx++) {
            // Entries start at x 200, almost outside the 208 px screen, and sit rowHeight apart
            // from y 67 downward.
            rows[idx] = MenuItem.create(200, yPos, Texts.get(labelTexts[idx]), 6, 18, events[idx], 1);
            yPos += rowHeight;
            // A null hint array clears every hint. When the array is shorter than the entries, the
            // extra entries keep the hint that MenuItem.create set.
            if (null == hintTexts) {
                rows[idx].hint = null;
            } else if (hintTexts.length > idx) {
                // Only the entry matching selected writes its hint into the header, so the header
                // opens with the starting selection's hint.
                rows[idx].hint = Texts.get(hintTexts[idx]);
            }
            if (idx == selected) {
                rows[idx].setSelected(true);
                header.textAlign = 1;
                header.setText(rows[idx].hint, hintBounds, 1);
                // Move the hint down depending on its number of lines
                switch (header.lineCount) {
                    // Hints with fewer lines are pushed further down: 15 px for two lines, 10 for
                    // three, 4 for four. This keeps the header text visually centred.
                    case 2:
                        header.textRect.translate(0, 15);
                        break;
                    case 3:
                        header.textRect.translate(0, 10);
                        break;
                    case 4:
                        header.textRect.translate(0, 4);
                        break;
                    default:
                        break;
                }
            }
            // Example: an entry laid out at x 200 gets a base of 100. updateState2 then places it
            // at 100 + 100 - offset, ending at x 100 when the offset reaches 100.
            itemBaseX[idx] = rows[idx].bounds.left - 100;
            panel.add(rows[idx], 0);
            // Restarts the slide at frame 0 for the new menu, even if an earlier slide was
            // interrupted.
            frameStep = 0;
        }
        // The timer is running from this point, but the enter method that called this still sets
        // the panel inactive until updateState2 finishes the slide.
        Timers.start(slideTimerId);
        if (menuBackground == null) {
            menuBackground = new AnimatedItem(new Rect(0, 10, 100, panel.bounds.bottom), false);
            menuBackground.setFrames(AnimatedItem.menuFrames, 256, 0);
            menuBackground.offsetX = 0;
            menuBackground.offsetY = 0;
        }
        // The shared background is added after the entries and before the footer, so the footer
        // stays the last item.
        panel.add(menuBackground, 4);
        panel.add(footer, 5);
        return panel;
    }

    /**
     * Shows an info screen with a title and a framed text.
     *
     * @param iTxt           Text id of the title
     * @param descriptionTxt Text id of the body; 18 is prefixed with the about text
     */
    public final Panel buildResultPanel(int iTxt, int descriptionTxt) {
        clearPanels();
        // Clears every layer first, then gives the info screen only a right key (text 1) that
        // posts 84.
        showMessage(null, -1, Texts.get(1), 84);
        Panel panel = new Panel(5, screenBounds, null, null);
        PanelItem frame = PanelItem.fromSprite(81);
        frame.bounds.center(screenBounds, false);
        panel.add(frame, 5);
        // Title drawn into headerBounds and aligned to the right screen edge.
        PanelItem title = PanelItem.fromText(Texts.get(iTxt), headerBounds, 2, 16711935, -1);
        title.bounds.alignRight(screenBounds);
        panel.add(title, 3);
        PanelItem body = new PanelItem(frame.bounds);
        // Text id 18 is the about body. Only it gets the substituted banner in front, so the
        // banner shows only after loading has filled it in.
        body.setText(descriptionTxt != 18 ? Texts.get(descriptionTxt)
                : new StringBuffer().append(bannerFormat).append(Texts.get(descriptionTxt)).toString(), contentBounds, 0);
        // The text area is widened 5 px to the left and the text raised 5 px inside the frame
        // sprite.
        body.bounds.left -= 5;
        body.textRect.translate(0, -5);
        // Corner decorations around the text
        body.setImage(new Rect(1, 1, Sprites.images[11].getWidth() + 1, Sprites.images[11].getHeight() + 1), 16711935, 11);
        body.imageRect.alignTop(body.textRect);
        body.imageRect.alignLeft(body.textRect);
        body.imageRect.translate(-10, -20);
        body.imageFlipped = false;
        // The second corner is placed at the bottom-right of the text, flipped, and moved 5 px
        // left and 3 px down.
        body.setOverlay(new Rect(1, 1, Sprites.images[12].getWidth() + 1, Sprites.images[12].getHeight() + 1), 16711935, 12, false);
        body.overlayFlipped = true;
        body.overlayRect.alignBottom(body.textRect);
        body.overlayRect.alignRight(body.textRect);
        body.overlayRect.translate(-5, 3);
        panel.add(body, 0);
        // Installs the panel itself. Callers that also call setPanel with the returned panel set
        // the same slot again.
        setPanel(panel, 0);
        return panel;
    }

    /**
     * Lays out the text and the images of a question inside the given frame.
     */
    public final void drawQuestion(int question, PanelItem popupFrame, Panel quizPanel) {
        // The question text is resolved once. In layout 2 it is split into parts, and otherwise it
        // is wrapped as one block.
        String questionText = Texts.get(Questions.getQuestionText(question));
        // Parses the text before Texts.part is used in layout 2 to fetch the three labels.
        Texts.parse(questionText);
        // Total width and tallest height of the images are measured first. Both spacing formulas
        // below need them.
        int imageCount = Questions.getImageCount(question);
        int totalImageWidth = 0;
        int maxImageHeight = 0;
        int[] imageIds = new int[imageCount];
        for (int idx = 0; idx < imageCount; idx++) {
            imageIds[idx] = Questions.getImage(question, idx);
            totalImageWidth += Sprites.images[imageIds[idx]].getWidth();
            if (Sprites.images[imageIds[idx]].getHeight() > maxImageHeight) {
                maxImageHeight = Sprites.images[imageIds[idx]].getHeight();
            }
        }
        // Equal gaps between the images and the frame edges
        int gap = (popupFrame.bounds.getWidth2() - totalImageWidth) / (imageCount + 1);
        // Example: a 180 px frame holding images 40 and 60 px wide gives a gap of (180 - 100) / 3
        // = 26. The images then start 26 px and 92 px from the frame's left edge.
        int imageX = gap + popupFrame.bounds.left;
        Rect area = new Rect(popupFrame.bounds);
        int imageYOffset = 0;
        // In state 31 the text area is shifted 15 px down at the top and 7 px at the bottom, and
        // the images move down 7 px to match.
        if (state == 31) {
            area.top += 15;
            area.bottom += 7;
            imageYOffset = 7;
        }
        // Layout 2 needs at least three images and three text parts. The first image is on the
        // left, the second on the right and the third centred at the bottom, with a label beside
        // each.
        if (Questions.getLayout(question) == 2) {
            // Three images with a text part next to each
            PanelItem firstImage = PanelItem.fromSprite(imageIds[0]);
            // Added before positioning; the later bound changes still apply to the added item.
            quizPanel.add(firstImage, 0);
            firstImage.bounds.alignLeft(popupFrame.bounds);
            // Spacing divides the free height left by two image rows into seven parts. Three of
            // them are used above the top row and below the bottom row.
            int spacing = (popupFrame.bounds.getHeight2() - 2 * firstImage.bounds.getHeight2()) / 7;
            firstImage.bounds.translate(10, 3 * spacing);
            String firstLabel = Texts.part(questionText, 0);
            // Sized to the text plus a trailing space, so the label box fits the string without
            // wrapping.
            PanelItem firstText = PanelItem.fromText(firstLabel,
                    new Rect(new StringBuffer().append(firstLabel).append(" ").toString(), 0), 0, 16711935, -1);
            // Offset that centres a label vertically against the image beside it.
            int textOffset = (firstImage.bounds.getHeight2() - firstText.bounds.getHeight2()) / 2;
            // The first label is centred horizontally in the frame, between the left and right
            // images.
            firstText.bounds.centerHorizontally(popupFrame.bounds, true);
            firstText.bounds.translate(0, 3 * spacing + textOffset);
            quizPanel.add(firstText, 0);
            PanelItem secondImage = PanelItem.fromSprite(imageIds[1]);
            quizPanel.add(secondImage, 0);
            // The second image is mirrored against the first: right edge of the frame, 10 px
            // inward.
            secondImage.bounds.alignRight(popupFrame.bounds);
            secondImage.bounds.translate(-10, 3 * spacing);
            PanelItem thirdImage = PanelItem.fromSprite(imageIds[2]);
            quizPanel.add(thirdImage, 0);
            thirdImage.bounds.center(popupFrame.bounds, true);
            thirdImage.bounds.alignBottom(popupFrame.bounds);
            thirdImage.bounds.translate(0, -3 * spacing);
            String secondLabel = Texts.part(questionText, 1);
            PanelItem secondText = PanelItem.fromText(secondLabel,
                    new Rect(new StringBuffer().append(secondLabel).append(" ").toString(), 0), 0, 16711935, -1);
            secondText.bounds.alignBottom(popupFrame.bounds);
            secondText.bounds.alignLeft(thirdImage.bounds);
            // Places the second label to the left of the bottom image with a 10 px gap, moving it
            // up by the same spacing and offset as the image.
            secondText.bounds.translate(-secondText.bounds.getWidth2() - 10, -3 * spacing - textOffset);
            quizPanel.add(secondText, 0);
            String thirdLabel = Texts.part(questionText, 2);
            PanelItem thirdText = PanelItem.fromText(thirdLabel,
                    new Rect(new StringBuffer().append(thirdLabel).append(" ").toString(), 0), 0, 16711935, -1);
            thirdText.bounds.alignBottom(popupFrame.bounds);
            thirdText.bounds.alignRight(thirdImage.bounds);
            // Places the third label to the right of the bottom image with a 10 px gap, mirroring
            // the second label.
            thirdText.bounds.translate(thirdText.bounds.getWidth2() + 10, -3 * spacing - textOffset);
            quizPanel.add(thirdText, 0);
            return;
        }
        // Default layout: the text box has the size of popupBounds, sits centred at the top of the
        // area, and the images form one row below it.
        Rect textRect = new Rect(popupBounds);
        textRect.centerHorizontally(area, true);
        textRect.alignTop(area);
        PanelItem questionItem = new PanelItem(area);
        questionItem.setText(questionText, textRect, 0);
        // The box height is set to lineCount + 1 lines of font 0 plus 1 px, based on the first
        // wrap.
        textRect.setSize(-1, (questionItem.lineCount + 1) * Fonts.getHeight(0) + 1);
        int rowGap;
        // rowGap is a seventh of the height left after the text and the tallest image. The text
        // box loses one font-0 line per pass until rowGap reaches half a line height.
        while ((rowGap = (area.getHeight2() - textRect.getHeight2() - maxImageHeight) / 7) < Fonts.getHeight(0) / 2) {
            // Shrink the text box by one line until the images fit
            textRect.growBy(0, -Fonts.getHeight(0));
        }
        // moveTo sets an absolute y of three row gaps. The text is then wrapped again into the
        // final box.
        textRect.moveTo(textRect.left, 3 * rowGap);
        questionItem.setText(questionText, textRect, 0);
        // Added to panels[0], not to quizPanel. Every caller in this class installs quizPanel as
        // slot 0 before calling, so both refer to the same panel.
        panels[0].add(questionItem, 0);
        // true places the corner images on the right of the text box.
        decorateFrame(questionItem, true);
        // Images in a row at the bottom of the frame
        for (int idx = 0; idx < imageCount; idx++) {
            // Each image is bottom-aligned in the frame and lifted by three row gaps, minus the
            // state 31 shift.
            PanelItem image = PanelItem.fromSprite(imageIds[idx]);
            quizPanel.add(image, 0);
            image.bounds.alignBottom(popupFrame.bounds);
            // imageX accumulates from the left gap, so each image starts one gap after the
            // previous image's right edge.
            image.bounds.translate(imageX, -3 * rowGap + imageYOffset);
            imageX += image.bounds.getWidth2() + gap;
        }
    }

    /**
     * Shows the text and the image of an answer side by side, centred in the given item.
     *
     * @param qIdx       The question
     * @param ansIdx     The answer
     * @param answerArea The item to draw in
     */
    public final void drawAnswer(int qIdx, int ansIdx, PanelItem answerArea) {
        // An index above the answer count returns without touching the item, so the previous
        // answer stays on screen.
        if (ansIdx > Questions.getAnswerCount(qIdx)) {
            System.out.println("Bug Fix!!!");
            System.out.println(new StringBuffer().append("qID : ").append(qIdx).append("  ===  aID : ").append(ansIdx).toString());
            return;
        }
        // If getAnswerText throws, the id stays 0 and text 0 is shown.
        int answerText = 0;
        try {
            answerText = Questions.getAnswerText(qIdx, ansIdx);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exceptie showAnswer : ").append(e.toString()).toString());
            System.out.println(new StringBuffer().append("qID : ").append(qIdx).append("  ===  aID : ").append(ansIdx).toString());
        }
        String text = Texts.get(answerText);
        // -1 means the answer has no image. Otherwise the sprite id is passed to the Rect
        // constructor to size the image rectangle.
        int iconSpriteId = Questions.getAnswerImage(qIdx, ansIdx);
        Rect fullRect = new Rect(answerArea.bounds);
        Rect iconRect = null;
        // Both rectangles are first centred in the full item. They are moved apart only when both
        // exist.
        if (-1 != iconSpriteId) {
            iconRect = new Rect(iconSpriteId);
            iconRect.centerVertically(fullRect, true);
            iconRect.centerHorizontally(fullRect, true);
        }
        Rect textRect = null;
        // An empty answer text produces no text rectangle, so setText is skipped below.
        if (!"".equals(text)) {
            textRect = new Rect(text, 0);
            textRect.centerVertically(fullRect, true);
            textRect.centerHorizontally(fullRect, true);
            if (null != iconRect) {
                // Both text and image exist: shift them apart so they don't overlap
                textRect.translate(-(iconRect.getWidth2() / 2) - 5, 0);
                // Example: text 50 px and image 30 px wide. The text moves left 20 px and the
                // image right 30 px, which leaves a 10 px gap between them around the centre.
                iconRect.translate(textRect.getWidth2() / 2 + 5, 0);
            }
        }
        // Text and image are written only when present. An item that had text before keeps that
        // text when the new answer has none.
        if (null != textRect) answerArea.setText(text, textRect, 0);
        if (null != iconRect) answerArea.setOverlay(iconRect, 16711935, iconSpriteId, true);
    }

    /**
     * Returns true when the selection changed, so the caller knows to redraw the answer.
     */
    public final boolean handleArrowKeys() {
        // Event 68 moves to the next answer and 69 to the previous one. Only one of them is
        // handled per frame.
        if (Events.poll(68)) {
            // Example with four answers: index 3 becomes 4, equals answerCount and wraps to 0.
            answerIndex++;
            // Wrap around to the first answer
            if (answerIndex == answerCount) answerIndex = 0;
            return true;
        } else if (Events.poll(69)) {
            // Going back from 0 gives -1, and adding answerCount wraps it to the last answer, for
            // example 3 out of 4.
            answerIndex--;
            // Wrap around to the last answer
            if (-1 == answerIndex) answerIndex += answerCount;
            return true;
        }
        return false;
    }

    /**
     * Needs questionId and currentPanel to be set by the current state's enter method before it
     * runs.
     */
    public final void handleInput() {
        // Key events 14 and 15 are turned into 69 and 68 first, so handleArrowKeys sees them in
        // the same frame.
        Events.remap(14, 69);
        Events.remap(15, 68);
        // Redraws only after a change, reusing currentPanel instead of building a new item.
        if (handleArrowKeys())
            drawAnswer(questionId, answerIndex, currentPanel);
    }

    public final void enterState0() {
        // Sound is set up and muted before anything plays. enterState4 or updateState4 decides the
        // setting later.
        Sound.init();
        Sound.muted = true;
        clearPanels();
        // The logo sprite is loaded on its own right away, so the loading screen can show it
        // before the other resources.
        Sprites.load(5);
        PanelItem logo = PanelItem.fromSprite(5);
        logo.bounds.center(screenBounds, false);
        // A 10 px high bar across the full 208 px width.
        feedbackBar = new PanelItem(new Rect(0, 0, 208, 10));
        // Position the bar 10 pixels from the bottom
        int barH = feedbackBar.bounds.bottom - feedbackBar.bounds.top;
        // For the 10 px bar this moves it to y 188, so its bottom lies 10 px above y 208.
        feedbackBar.bounds.translate(0, 208 - barH - 10);
        // The image rect is the full bar outline. The overlay starts 0 px wide and is widened by
        // updateState0 as items load.
        feedbackBar.setImage(new Rect(0, 0, feedbackBar.bounds.right - 1, barH - 1), 43537, -1);
        feedbackBar.setOverlay(new Rect(0, 2, 0, barH - 2), 43537, -1, true);
        feedbackBar.overlayRect.centerHorizontally(feedbackBar.bounds, true);
        // Always redrawn, because the overlay width changes every frame without the item being
        // replaced.
        feedbackBar.alwaysRedraw = true;
        Panel panelA = new Panel(2, screenBounds, null, null);
        panelA.add(logo, 5);
        panelA.add(feedbackBar, 0);
        setPanel(panelA, 0);
        // These calls come before updateState0, which steps each loader through isLoading and
        // loadNext. An IOException here is caught and ignored.
        try {
            Texts.load();
            Sprites.load();
            Sound.load();
            Questions.load();
            Messages.load();
            Riddles.load();
        } catch (IOException ex) {
        }
    }

    /**
     * Loads the resources step by step and updates the progress bar.
     * When everything is loaded, event 77 is posted.
     */
    public final void updateState0() {
        // One loader is worked on per frame, in a fixed order: texts, sprites, sounds, questions,
        // messages, riddles, then the final step.
        if (totalItems != loadedItems) {
            try {
                if (Texts.isLoading()) {
                    // Texts and questions load up to 30 items per frame, while the other loaders
                    // load one item per frame.
                    for (int i = 0; i < 30; i++) {
                        if (Texts.loadNext()) { loadedItems++; }
                    }
                } else if (Sprites.isLoading()) {
                    if (Sprites.loadNext()) { loadedItems++; }
                } else if (Sound.isLoading()) {
                    if (soundPlayer.loadNext()) { loadedItems++; }
                } else if (Questions.isLoading()) {
                    for (int i = 0; i < 30; i++) {
                        if (Questions.loadNext()) { loadedItems++; }
                    }
                } else if (Messages.isLoading()) {
                    if (Messages.loadNext()) { loadedItems++; }
                } else if (Riddles.isLoading()) {
                    if (Riddles.loadNext()) { loadedItems++; }
                } else {
                    // Final step, reached once every loader reports it is done. It prepares the
                    // records, fills in the banner and adds the last counted item.
                    Records.prepare();
                    // Replace %V, %N, %v tokens in the banner text with the MIDlet properties
                    StringBuffer stringBuffer = new StringBuffer(this.bannerFormat);
                    // After a token is replaced, the following checks look at the text just
                    // inserted, so only one token per '%' is handled. The loop bound grows with
                    // the inserted text.
                    for (int i = 0; i < stringBuffer.length(); i++) {
                        if (stringBuffer.charAt(i) == '%') {
                            // Each token is two characters. Deleting them and inserting at the
                            // same index puts the property where the token was.
                            if (stringBuffer.charAt(i + 1) == 'V') {
                                stringBuffer.delete(i, i + 2);
                                // getAppProperty returns null when the property is not defined. In
                                // that case a fixed fallback string is used.
                                String vendor = CMIDlet.instance.getAppProperty("MIDlet-Vendor");
                                if (null == vendor) vendor = "Acme Games";
                                stringBuffer.insert(i, vendor);
                            }
                            if (stringBuffer.charAt(i + 1) == 'N') {
                                stringBuffer.delete(i, i + 2);
                                String name = CMIDlet.instance.getAppProperty("MIDlet-Name");
                                if (null == name) name = "Acme Games IQ Booster";
                                stringBuffer.insert(i, name);
                            }
                            if (stringBuffer.charAt(i + 1) == 'v') {
                                stringBuffer.delete(i, i + 2);
                                String version = CMIDlet.instance.getAppProperty("MIDlet-Version");
                                if (null == version) version = "1.0.1";
                                stringBuffer.insert(i, version);
                            }
                        }
                    }
                    // The filled banner replaces the template, so the tokens are resolved only
                    // once.
                    this.bannerFormat = stringBuffer.toString();
                    // This increment is the item that makes loadedItems reach totalItems. From the
                    // next frame on, event 77 is posted.
                    loadedItems++;
                }
            } catch (IOException e) {
            }
            // Example: 973 of 1945 loaded gives 973 * 100 / 1945 = 50 percent.
            int percentage = loadedItems * 100 / totalItems;
            // For a bar from x 0 to 208 at 50 percent this gives 104.
            int extendX = feedbackBar.bounds.left + (feedbackBar.bounds.right - feedbackBar.bounds.left) * percentage / 100;
            // The overlay is given that width and then re-centred on the bar, so the bar grows
            // outward from the middle.
            feedbackBar.overlayRect.right = feedbackBar.overlayRect.left + extendX;
            feedbackBar.overlayRect.centerHorizontally(feedbackBar.bounds, true);
        } else {
            // Posted on every frame after loading finishes, until the state changes.
            Events.post(77);
        }
    }

    public final void enterState4() {
        clearPanels();
        // Left key (text 15) posts 60 and right key (text 9) posts 61. updateState4 turns both
        // into 77.
        showMessage(Texts.get(15), 60, Texts.get(9), 61);
        Panel panelA = new Panel(6, screenBounds, null, null);
        setPanel(panelA, 0);
        PanelItem frame = PanelItem.fromSprite(81);
        frame.bounds.center(screenBounds, false);
        panelA.add(frame, 5);
        PanelItem text = PanelItem.fromText(Texts.get(34), menuBounds, 2, 16711935, -1);
        text.bounds.center(screenBounds, false);
        text.textAlign = 1;
        panelA.add(text, 0);
    }

    public final void updateState4() {
        // The key press both sets the sound setting and advances with event 77 in the same frame.
        if (Events.remap(60, 77)) Sound.muted = false;
        if (Events.remap(61, 77)) Sound.muted = true;
    }

    public final void enterState8() {
        // Info screen with title text 19 and body text 20.
        setPanel(buildResultPanel(19, 20), 0);
    }

    public final void enterState1() {
        clearPanels();
        // Stale events 18, 40 and 77 are cancelled, so a key pressed during loading cannot skip
        // the splash screen at once.
        Events.cancel(18);
        Events.cancel(40);
        Events.cancel(77);
        Panel panelA = new Panel(2, screenBounds, null, null);
        AnimatedItem back = new AnimatedItem(new Rect(0, 0, 208, 188), true);
        back.setFrames(AnimatedItem.splashBack, 4, 0);
        // Both splash layers use toggle on their animation right after their frames are set.
        back.toggle();
        panelA.add(back, 0);
        AnimatedItem front = new AnimatedItem(new Rect(0, 0, 208, 208), true);
        front.setFrames(AnimatedItem.splashFront, 4, 0);
        front.toggle();
        panelA.add(front, 0);
        setPanel(panelA, 0);
        // The bar has no left or right key, only the centre hint posting 76 that is added next.
        showMessage(null, -1, null, -1);
        showHint(18, 76);
        // The splash screen ends on its own after 10 s, when this one-shot timer posts 77.
        bannerTimerId = Timers.create(10000, 77, false);
        Timers.start(bannerTimerId);
        // For the first 500 ms event 76 is not turned into 77. This one-shot timer posts 42 to
        // allow skipping.
        tickTimerId = Timers.create(500, 42, false);
        Timers.start(tickTimerId);
        pendingStart = false;
        // The splash music starts here. enterState2 stops it when the main menu appears.
        soundPlayer.play(2);
    }

    public final void updateState1() {
        // The remap is done before event 42 is polled. Skipping therefore works from the frame
        // after pendingStart is set.
        if (pendingStart) Events.remap(76, 77);
        // Once the tick timer fires, the splash screen may be skipped
        if (Events.poll(42)) pendingStart = true;
    }

    public final void enterState2() {
        // The auto-advance timer is removed, so it cannot post 77 while the menu is shown.
        if (bannerTimerId >= 0) {
            Timers.remove(bannerTimerId);
            bannerTimerId = -1;
        }
        Sound.stop();
        clearPanels();
        // Six entries. The first posts 78, the others 137 and 79-82. Their hints are texts 44-49.
        Panel panelA = buildAnswerPanel(new int[]{38, 35, 28, 17, 19, 22},
                                       new int[]{78, 137, 79, 80, 81, 82},
                                       new int[]{44, 45, 46, 47, 48, 49},
                                       0);
        setPanel(panelA, 0);
        showMessage(null, -1, null, -1);
        showHint(18, 93);
        // Both layers stay inactive until updateState2 has finished the slide, so keys cannot
        // choose an entry too early.
        panelA.setActive(false);
        panels[1].setActive(false);
        // Resetting and starting the slide timer here also covers the case where buildAnswerPanel
        // reused an already running timer.
        Timers.reset(slideTimerId);
        Timers.start(slideTimerId);
        // The menu music is queued only when coming from the splash screen. updateState2 plays it
        // once the slide has ended.
        if (previousState == 1) Sound.pendingSound = 2;
    }

    /**
     * Runs the menu slide-in animation and shows the hint of the selected entry.
     */
    public final void updateState2() {
        // frameStep reaches 16 after the last slide step and drops to 0 on the next tick. The
        // queued sound is played in that window.
        if (Sound.pendingSound != -1 && frameStep >= slideTable[0].length) soundPlayer.play(Sound.pendingSound);
        // Shared by every slide-in menu. While the duel name fields are edited (editingNames), nothing
        // here runs.
        if (!editingNames) {
            // Item 2 is the second entry. If it lies beyond the right edge the slide timer is
            // restarted and the panel made inactive again.
            if (panels[0].getItem(2).bounds.left > 208) {
                Timers.start(slideTimerId);
                panels[0].setActive(false);
            }
            // Each 73 tick from the slide timer advances the slide by one frame.
            if (Events.poll(73)) {
                panels[0].setActive(false);
                if (frameStep < slideSteps.length) {
                    // Slide the header and the footer
                    selectedPanelItem = panels[0].getItem(0);
                    // Example: on frame 3 the offset is 80, so the header sits at y -81 and the
                    // footer 80 px below its final top.
                    selectedPanelItem.bounds.moveTo(panelEdges[0][0], panelEdges[0][1] - slideSteps[frameStep]);
                    selectedPanelItem = panels[0].getItem(panels[0].itemCount - 1);
                    selectedPanelItem.bounds.moveTo(panelEdges[1][0], panelEdges[1][1] + slideSteps[frameStep]);
                }
                // The entries need all 16 frames, so they keep moving after the header and footer
                // settle on frame 9.
                if (frameStep < slideTable[0].length) {
                    Panel panel = panels[0];
                    // Each entry slides in from the right side of the screen
                    for (int idx = 0; idx < itemCount; idx++) {
                        PanelItem entry = panel.getItem(1 + idx);
                        // Example: entry 0 on frame 1 has offset 40 and sits 60 px right of its
                        // final x. From frame 6 on the offset is 100 and it rests at itemBaseX +
                        // 0.
                        entry.bounds.moveTo(itemBaseX[idx] + 100 - slideTable[idx][frameStep], entry.bounds.top);
                    }
                    frameStep++;
                    // Returns while sliding, so the key remapping and hint updates below wait
                    // until the menu has arrived.
                    return;
                }
                // The 17th tick stops the timer and enables input on the menu and on the soft key
                // bar.
                Timers.reset(slideTimerId);
                Timers.pause(slideTimerId);
                panels[0].setActive(true);
                frameStep = 0;
                panels[1].setActive(true);
            }
            // Key events 13 and 12 are turned into 57 and 58 for the menu.
            Events.remap(13, 57);
            Events.remap(12, 58);
            MenuItem answerFrame;
            // On event 45 the header shows the hint of the newly selected entry. Entries without a
            // hint leave the header unchanged.
            if (Events.poll(45) && (answerFrame = (MenuItem) panels[0].getSelected()) != null && answerFrame.hint != null) {
                // The same line-count offsets as in buildAnswerPanel are used: 15, 10 or 4 px down
                // for 2, 3 or 4 lines.
                panels[0].getItem(0).setText(answerFrame.hint, hintBounds, 1);
                switch (panels[0].getItem(0).lineCount) {
                    case 2:
                        panels[0].getItem(0).textRect.translate(0, 15);
                        return;
                    case 3:
                        panels[0].getItem(0).textRect.translate(0, 10);
                        return;
                    case 4:
                        panels[0].getItem(0).textRect.translate(0, 4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void enterState6() {
        setPanel(buildResultPanel(28, 29), 0);
    }

    public final void enterState5() {
        // chartShown false makes enterState19 play sound 7 when the next score screen opens.
        chartShown = false;
        isQuizActive = false;
        // The timed-duel timer is removed when returning to this menu, so it cannot keep running
        // in the background.
        if (sessionTimerId >= 0) {
            Timers.remove(sessionTimerId);
            sessionTimerId = -1;
        }
        InputField.reset();
        // Coming back from state 38 keeps the current panel and rebuilds only the soft keys.
        if (38 != previousState) {
            clearPanels();
            // The saved test is reloaded so the first entry can tell whether a test is in
            // progress.
            loadRecords();
            int firstEvent;
            // Records.answers[0] == -1 means no answer has been stored since resetRecords. The
            // first entry then posts 126 instead of 122.
            if (Records.answers[0] == -1) {
                firstEvent = 126;
            } else {
                firstEvent = 122;
            }
            setPanel(buildAnswerPanel(new int[]{30, 25, 39, 16, 31, 26},
                                            new int[]{firstEvent, 86, 87, 88, 89, 90},
                                            new int[]{52, 53, 54, 55, 56, 57},
                                            0), 0);
        }
        // The right key (text 1) posts 83 and the centre hint posts 93.
        showMessage(null, -1, Texts.get(1), 83);
        showHint(18, 93);
    }

    public final void updateState5() {
        // The topic is reset on every frame of this menu, so states opened from here start with
        // topic 0.
        topicIndex = 0;
        updateState2();
    }

    public final void updateState44() {
        updateState2();
    }

    public final void enterState44() {
        // Marks the test as resumed. enterState25 and updateState25 then check Records.finished.
        isQuizActive = true;
        // Coming back from state 38 keeps the two-entry panel as it is.
        if (38 != previousState) {
            clearPanels();
            setPanel(buildAnswerPanel(new int[]{72, 73},
                                                new int[]{123, 124},
                                                new int[]{68, 69},
                                                0),
                                0);
        }
        // The right key posts 125 to leave this menu.
        showMessage(null, -1, Texts.get(1), 125);
        showHint(18, 93);
    }

    public final void enterState10() {
        // These keys are replaced by the same call after clearPanels below.
        showMessage(Texts.get(7), 139, Texts.get(8), 91);
        showHint(18, 46);
        // The offset is 0, 4 or 8. enterState17 and enterState18 add setIndex to it to choose the
        // message set of each test stage.
        int[] numArray = {0, 4, 8};
        chosenVariant = numArray[Questions.random(numArray.length)];
        System.out.println(new StringBuffer().append("chosenVariant : ").append(chosenVariant).toString());
        // Players whose best score is below 110 get message set 0, others set 4.
        if (Records.scores[0] < 110) Messages.select(0);
        else Messages.select(4);
        clearPanels();
        showMessage(Texts.get(7), 139, Texts.get(8), 91);
        showHint(18, 46);
        Panel panelA = new Panel(15, screenBounds, null, null);
        setPanel(panelA, 0);
        // The items of the message animation are added before the stored answers are cleared.
        buildScoreLayout(panelA);
        // A new test starts, so the saved answers and question order are cleared and saved at
        // once.
        resetRecords();
        Records.save();
        questionInSet = 0;
        setIndex = 0;
        // The 25 ms repeating timer that posts 76 is created on first use and afterwards only
        // reset.
        if (waitTimerId == -1) waitTimerId = Timers.create(25, 76, true);
        else Timers.reset(waitTimerId);
        // frameIndex starts at -1 because updateState10 increments it before using it, so the
        // first tick draws frame 0.
        frameIndex = -1;
        animPhase = 1;
    }

    /**
     * Drives the message animation. It runs through the phases 1, 2, 4, 8, 16 and 32.
     */
    public final void updateState10() {
        // Each 76 tick first checks whether the current phase is complete and then draws the frame
        // of the resulting phase.
        if (Events.poll(76)) {
            frameIndex++;
            // Phase lengths: 1 and 4 take 12 frames (animLength), 2 takes one frame, and 8, 16 and
            // 32 take 15 frames each.
            switch (animPhase) {
                case 1:
                    // At the end of a phase, shifting left moves the single set bit to the next
                    // phase, and the frame count restarts at 0.
                    if (frameIndex == animLength) {
                        animPhase <<= 1;
                        frameIndex = 0;
                    }
                    break;
                case 2:
                    if (frameIndex == 1) {
                        animPhase <<= 1;
                        frameIndex = 0;
                    }
                    break;
                case 4:
                    if (frameIndex == animLength) {
                        animPhase <<= 1;
                        frameIndex = 0;
                    }
                    break;
                case 8:
                    if (frameIndex == 15) {
                        animPhase <<= 1;
                        frameIndex = 0;
                    }
                    break;
                case 16:
                    if (frameIndex == 15) {
                        animPhase <<= 1;
                        frameIndex = 0;
                    }
                    break;
                case 32:
                    if (frameIndex == 15) {
                        animPhase <<= 1;
                        frameIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            // The items read below are those added by buildScoreLayout: 0 and 1 titles, 2 and 3
            // sliding images, 4 message frame, 5 and 6 speakers, 7 white box, 8 message text.
            switch (animPhase) {
                case 1:
                    // Slide the two titles in
                    selectedPanelItem = panels[0].getItem(0);
                    // Example: frame 0 uses step 10, so the left title starts 90 px left of its
                    // final x. From frame 9 the step is 100 and both titles rest in place.
                    secondSelectedItem = panels[0].getItem(1);
                    selectedPanelItem.bounds.moveTo(titlePositions[0][0] + animStepsA[frameIndex] - 100, titlePositions[0][1]);
                    secondSelectedItem.bounds.moveTo(titlePositions[1][0] - animStepsA[frameIndex] + 100, titlePositions[1][1]);
                    break;
                case 2:
                    // Bring the message frame and the white box into view
                    selectedPanelItem = panels[0].getItem(4);
                    // Runs once because phase 2 lasts one frame. It undoes the 209 px right shift
                    // that buildScoreLayout applied to the frame and the white box.
                    selectedPanelItem.bounds.translate(-209, 0);
                    selectedPanelItem = panels[0].getItem(7);
                    selectedPanelItem.bounds.translate(-209, 0);
                    break;
                case 4: {
                    // Slide the two images in
                    AnimatedItem leftSlide = (AnimatedItem) panels[0].getItem(2);
                    leftSlide.bounds.moveTo(labelPositions[0][0],
                                        labelPositions[0][1] + 100 - animStepsA[frameIndex]);
                    // The right image uses animStepsB, which starts 20 px further along than
                    // animStepsA. It therefore arrives two frames sooner.
                    AnimatedItem rightSlide = (AnimatedItem) panels[0].getItem(3);
                    rightSlide.bounds.moveTo(labelPositions[1][0],
                                        labelPositions[1][1] + 100 - animStepsB[frameIndex]);
                    break;
                }
                case 8:
                    selectedPanelItem = panels[0].getItem(7);
                    // Repeated on each of the 15 frames of this phase, with the same colour each
                    // time.
                    selectedPanelItem.color = colorPalette[colorPalette.length - 1];
                    break;
                case 16:
                    // Show the speaker and the message
                    if (frameIndex == 0) {
                        // Any exception while building the first message is caught and ignored,
                        // and the animation continues.
                        try {
                            // Side 1 means the left speaker talks. The other speaker is moved 150
                            // px outside the screen.
                            boolean firstSpeaker = Messages.getSide() == 1;
                            if (firstSpeaker) {
                                PanelItem leftSpeaker = panels[0].getItem(5);
                                leftSpeaker.bounds.moveTo(buttonPositions[0][0], buttonPositions[0][1]);
                                PanelItem rightSpeaker = panels[0].getItem(6);
                                rightSpeaker.bounds.moveTo(buttonPositions[1][0] + 150, buttonPositions[1][1]);
                            } else {
                                PanelItem leftSpeaker = panels[0].getItem(5);
                                leftSpeaker.bounds.moveTo(buttonPositions[0][0] - 150, buttonPositions[0][1]);
                                PanelItem rightSpeaker = panels[0].getItem(6);
                                rightSpeaker.bounds.moveTo(buttonPositions[1][0], buttonPositions[1][1]);
                            }
                            PanelItem result = panels[0].getItem(8);
                            PanelItem panel = panels[0].getItem(4);
                            // The message area is inset from the frame (left 34, top 30, and 30 px
                            // on the right and bottom sides), then centred in the frame and moved
                            // 10 px down.
                            Rect area = new Rect(34, 30,
                                              panel.bounds.getWidth2() - 30 - 4,
                                              panel.bounds.getHeight2() - 30);
                            result.setFrame(panel.bounds);
                            area.center(panel.bounds, true);
                            area.translate(0, 10);
                            // Texts 1339, 1377 and 1360 are cut after their last '!' or '.' on the
                            // final score screen (state 18) when the score is below 110.
                            String msg = Texts.get(Messages.getTextId());
                            if (state == 18 && totalScore < 110
                                    && (Messages.getTextId() == 1339 || Messages.getTextId() == 1377
                                        || Messages.getTextId() == 1360)) {
                                msg = trimAtPunctuation(msg.toCharArray());
                            }
                            area.center(panel.bounds, true);
                            area.translate(0, 10);
                            result.setText(msg, area, 1);
                            // Short messages are pushed down: 15 px for two lines, 10 for three, 5
                            // for four.
                            switch (result.lineCount) {
                                case 2:
                                    result.textRect.translate(0, 15);
                                    break;
                                case 3:
                                    result.textRect.translate(0, 10);
                                    break;
                                case 4:
                                    result.textRect.translate(0, 5);
                                    break;
                                default:
                                    break;
                            }
                            result.textAlign = 1;
                            // The corner images go on the side of the talking speaker.
                            decorateFrame(result, firstSpeaker);
                            // The event posted here depends on the message's sound offset.
                            Events.post(47 + Messages.getSoundOffset());
                        } catch (Exception ex) {
                        }
                    }
                    break;
                case 32: {
                    // Phase 32 is the last phase reached. Its first frame removes the tick timer,
                    // so no further 76 ticks arrive and the phase never ends.
                    if (waitTimerId > 0) {
                        Timers.remove(waitTimerId);
                        waitTimerId = -1;
                    }
                    AnimatedItem leftSlide = (AnimatedItem) panels[0].getItem(2);
                    // Both sliding images are toggled once when the animation stops.
                    leftSlide.toggle();
                    AnimatedItem rightSlide = (AnimatedItem) panels[0].getItem(3);
                    rightSlide.toggle();
                    break;
                }
                default:
                    break;
            }
        }
        // Events 91, 90, 94, 138, 139 and 17 stop the tick timer, so the animation halts wherever it is.
        if ((Events.poll(91) || Events.poll(90) || Events.poll(94) || Events.poll(138) || Events.poll(139)) && waitTimerId > 0) {
            Timers.remove(waitTimerId);
            waitTimerId = -1;
        }
        if (Events.poll(17) && waitTimerId > 0) {
            Timers.remove(waitTimerId);
            waitTimerId = -1;
        }
        // Show the next message, or leave when there is none
        if (Events.poll(46) && animPhase >= 32) {
            // Key 46 works only once the animation has reached phase 32. It advances to the next
            // message of the selected set, or ends the screen when none is left.
            if (Messages.next()) {
                int resultCode = Messages.getTextId();
                // The speaker shown is chosen for each message, the same way as in phase 16.
                boolean firstSpeaker = Messages.getSide() == 1;
                if (firstSpeaker) {
                    PanelItem leftSpeaker = panels[0].getItem(5);
                    leftSpeaker.bounds.moveTo(buttonPositions[0][0], buttonPositions[0][1]);
                    PanelItem rightSpeaker = panels[0].getItem(6);
                    rightSpeaker.bounds.moveTo(buttonPositions[1][0] + 150, buttonPositions[1][1]);
                } else {
                    PanelItem leftSpeaker = panels[0].getItem(5);
                    leftSpeaker.bounds.moveTo(buttonPositions[0][0] - 150, buttonPositions[0][1]);
                    PanelItem rightSpeaker = panels[0].getItem(6);
                    rightSpeaker.bounds.moveTo(buttonPositions[1][0], buttonPositions[1][1]);
                }
                PanelItem closePanel = panels[0].getItem(4);
                PanelItem resultText = panels[0].getItem(8);
                resultText.setFrame(closePanel.bounds);
                Rect resultArea = new Rect(34, 30,
                                                closePanel.bounds.getWidth2() - 30 - 4,
                                                closePanel.bounds.getHeight2() - 30);
                resultText.setFrame(closePanel.bounds);
                resultArea.center(closePanel.bounds, true);
                resultArea.translate(0, 10);
                resultText.textAlign = 1;
                // Messages 31-33 are the duel results. They are filled in with both player names
                // and their points, while all other messages are plain texts.
                if (Messages.current != 31 && Messages.current != 32 && Messages.current != 33) {
                    // Texts 1339, 1377 and 1360 are cut at their last sentence only on state 18
                    // with a score below 110, as in phase 16.
                    String resultMsg = Texts.get(resultCode);
                    if (state == 18 && totalScore < 110
                            && (Messages.getTextId() == 1339 || Messages.getTextId() == 1377
                                || Messages.getTextId() == 1360)) {
                        // Cut the message after its last sentence
                        resultMsg = trimAtPunctuation(resultMsg.toCharArray());
                    }
                    resultText.setText(resultMsg, resultArea, 1);
                    switch (resultText.lineCount) {
                        case 2:
                            resultText.textRect.translate(0, 15);
                            break;
                        case 3:
                            resultText.textRect.translate(0, 10);
                            break;
                        case 4:
                            resultText.textRect.translate(0, 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Duel results name the players and their points
                    resultText.setText(
                        Messages.format(resultCode, nameField.getText(), rankField.getText(), correctCount, wrongAnswerCount),
                        resultArea, 1);
                    // Formatted duel text gets the same line-count offsets as plain messages.
                    switch (resultText.lineCount) {
                        case 2:
                            resultText.textRect.translate(0, 15);
                            break;
                        case 3:
                            resultText.textRect.translate(0, 10);
                            break;
                        case 4:
                            resultText.textRect.translate(0, 5);
                            break;
                        default:
                            break;
                    }
                }
                decorateFrame(resultText, firstSpeaker);
                Events.post(47 + Messages.getSoundOffset());
            } else {
                // allRiddlesSolved and noTimeRecord are set only by enterState35 and enterState36. In the
                // other message screens they keep the values left by the riddle states.
                if (allRiddlesSolved) Events.post(104);
                // 91 is the usual way out. 90 is posted instead when enterState36 has set
                // noTimeRecord.
                if (!noTimeRecord) Events.post(91);
                else Events.post(90);
            }
        }
        // The queued sound waits until the speakers appear in phase 16.
        if (Sound.pendingSound != -1 && animPhase >= 16) soundPlayer.play(Sound.pendingSound);
    }

    /**
     * Returns the text up to and including the last '!' or '.' before the final character. If no
     * such mark is found, the loop stops at index 0 and only the first character is kept.
     */
    private final String trimAtPunctuation(char[] cs) {
        // The final character is skipped, so a message ending in '!' is cut at the mark before it.
        int lastIdx = cs.length - 2; // start before the last character
        while ('!' != cs[lastIdx] && '.' != cs[lastIdx] && lastIdx > 0) lastIdx--;
        // Example: "Good. Try!" starts the scan at 'y', stops at the '.' at index 4 and returns
        // "Good.".
        return String.valueOf(cs, 0, lastIdx + 1);
    }

    /**
     * Adds the corner decorations around the text of an item.
     *
     * @param dynamicFrame The item to decorate
     * @param flip         If true, the corners are placed on the right side
     */
    private final void decorateFrame(PanelItem dynamicFrame, boolean flip) {
        // The top corner image is sized from sprite 13 with a 1 px margin on each side.
        dynamicFrame.setImage(
            new Rect(1, 1, Sprites.images[13].getWidth() + 1, Sprites.images[13].getHeight() + 1),
            16711935, 13);
        dynamicFrame.imageRect.alignTop(dynamicFrame.textRect);
        // flip true puts both corners on the right edge of the text, false on the left.
        if (flip) dynamicFrame.imageRect.alignRight(dynamicFrame.textRect);
        else dynamicFrame.imageRect.alignLeft(dynamicFrame.textRect);
        dynamicFrame.imageFlipped = false;
        // The bottom corner image comes from sprite 14.
        dynamicFrame.setOverlay(new Rect(1, 1, Sprites.images[14].getWidth() + 1, Sprites.images[14].getHeight() + 1),
            16711935, 14, false);
        // The overlay is flipped only when the item is active when this runs.
        if (dynamicFrame.active) {
            dynamicFrame.overlayFlipped = true;
        }
        dynamicFrame.overlayRect.alignBottom(dynamicFrame.textRect);
        if (flip) dynamicFrame.overlayRect.alignRight(dynamicFrame.textRect);
        else dynamicFrame.overlayRect.alignLeft(dynamicFrame.textRect);
        // The corners are pushed 7 px outward, past the text edge on the chosen side.
        if (flip) {
            dynamicFrame.overlayRect.translate(7, 0);
            dynamicFrame.imageRect.translate(7, 0);
        } else {
            dynamicFrame.overlayRect.translate(-7, 0);
            dynamicFrame.imageRect.translate(-7, 0);
        }
    }

    /**
     * Starts a fresh question run and clears every correct-answer bit when leaving the first test
     * message.
     */
    public final void exitState10() {
        Questions.start(0, 0);
        answeredMask = 0;
    }

    public final void enterState25() {
        // For a resumed test that is already finished, nothing is built. updateState25 posts 77 on
        // its first frame instead.
        if (isQuizActive) {
            Records.load();
            if (Records.finished == 1) return;
        }
        // Coming from the resume menu, the saved position, set and correct bits are restored
        // before the question is drawn.
        if (previousState == 44) loadRecords();
        if (waitTimerId > 0) {
            Timers.remove(waitTimerId);
            waitTimerId = -1;
        }
        // Keeps streak within 0-4 across sets.
        streak %= 5;
        clearPanels();
        // The back key (text 1, event 96) is offered only after the first question of a set, since
        // updateState25 cannot go back before question 0.
        if (questionInSet != 0) showMessage(Texts.get(7), 106, Texts.get(1), 96);
        else showMessage(Texts.get(7), 106, null, -1);
        showHint(18, 93);
        // Eleven slots: frame, text, images, answer box and the two arrows.
        Panel panelA = new Panel(11, screenBounds, null, null);
        setPanel(panelA, 0);
        // Question frame sprite 82 goes on layer 5, behind the text and images added by
        // drawQuestion.
        PanelItem questionFrame = PanelItem.fromSprite(82);
        questionFrame.bounds.centerHorizontally(screenBounds, true);
        panelA.add(questionFrame, 5);
        // The answer index and count are reset before drawing, so the arrows start at the first
        // answer of the new question.
        answerIndex = 0;
        questionId = Questions.currentQuestion();
        answerCount = Questions.getAnswerCount(questionId);
        // If the question cannot be drawn, question 8 is drawn instead and becomes questionId.
        try {
            drawQuestion(questionId, questionFrame, panelA);
        } catch (Exception ex) {
            ex.printStackTrace();
            questionId = 8;
            answerCount = Questions.getAnswerCount(questionId);
            drawQuestion(questionId, questionFrame, panelA);
        }
        // Answer box sprite 80 sits in the bottom-right corner, with an arrow sprite 4 px inside
        // each side.
        PanelItem answerPanel = PanelItem.fromSprite(80);
        panelA.add(answerPanel, 5);
        answerPanel.bounds.alignRight(screenBounds);
        answerPanel.bounds.alignBottom(screenBounds);
        PanelItem leftArrow = PanelItem.fromSprite(10);
        leftArrow.bounds.alignRight(answerPanel.bounds);
        leftArrow.bounds.centerVertically(answerPanel.bounds, false);
        leftArrow.bounds.translate(-4, 0);
        panelA.add(leftArrow, 0);
        PanelItem rightArrow = PanelItem.fromSprite(9);
        rightArrow.bounds.alignLeft(answerPanel.bounds);
        rightArrow.bounds.centerVertically(answerPanel.bounds, false);
        rightArrow.bounds.translate(4, 0);
        panelA.add(rightArrow, 0);
        // Outside practice mode, the slot for this question is set to 0 and saved, which marks the
        // question as reached.
        if (!Questions.practiceMode) Records.answers[questionInSet + 10 * setIndex] = 0;
        Records.save();
        // currentPanel must point at this box, because handleInput redraws into it.
        drawAnswer(questionId, answerIndex, answerPanel);
        currentPanel = answerPanel;
    }

    /**
     * Handles answering the IQ test questions and going back to the previous one.
     */
    public final void updateState25() {
        if (isQuizActive && Records.finished == 1) {
            Events.post(77);
            isQuizActive = false;
        }
        // The centre key (18) confirms the shown answer as event 77.
        Events.remap(18, 77);
        // While ticks arrive, stepCounter counts up to 11. After that the pending timer, if any,
        // is removed.
        if (Events.poll(76)) {
            if (stepCounter < scoreThresholds.length) {
                stepCounter++;
            } else if (pendingTimer >= 0) {
                Timers.remove(pendingTimer);
                pendingTimer = -1;
            }
        }
        if (Events.poll(77)) {
            // The stored answer slot is questionInSet + 10 * level. For example, question 3 of
            // level 1 uses slot 13.
            int level = Questions.getLevel(Questions.currentQuestion());
            int bitIndex = questionInSet + level * 10;
            if (!Questions.practiceMode) {
                // The chosen answer index is stored and saved right away, so an interrupted test
                // can be resumed.
                Records.answers[bitIndex] = (byte) answerIndex;
                Records.save();
                System.out.println(new StringBuffer().append("answrms: ").append(Records.answers[bitIndex]).toString());
                if (Questions.isCorrect(Questions.currentQuestion(), answerIndex)) {
                    // The bit is set only if it was clear, and streak gets an extra point then.
                    // Answering again after going back does not add the extra point twice.
                    if (0 == ((answeredMask & 1 << bitIndex) >> bitIndex)) {
                        answeredMask |= 1 << bitIndex;
                        streak++;
                    }
                    streak++;
                    questionInSet++;
                    Questions.next();
                } else {
                    // A wrong answer clears the bit even if it was set by an earlier answer to the
                    // same question.
                    answeredMask &= ~(1 << bitIndex);
                    streak = 0;
                    questionInSet++;
                    Questions.next();
                }
            } else {
                // In practice mode nothing is stored. The run only advances to the next question.
                questionInSet++;
                Questions.next();
            }
            // After ten questions, event 77 is cancelled so no further answer is taken. setIndex
            // counts the finished sets.
            if (!Questions.practiceMode && questionInSet == 10) {
                // A set of 10 questions is done
                Events.cancel(77);
                setIndex++;
                if (setIndex < 3) {
                    // Sets 0 and 1 lead to 95 and the next set starts at question 0. After set 2,
                    // event 97 ends the test.
                    Events.post(95);
                    questionInSet = 0;
                } else {
                    Events.post(97);
                }
            }
        }
        // Going back is possible only within the current set.
        if (Events.poll(96) && 0 < questionInSet) {
            Questions.previous();
            questionInSet--;
        }
        // Arrow handling comes last, after the confirm and back events of this frame.
        handleInput();
    }

    public final void enterState9() {
        clearPanels();
        int leftEvent = 0;
        int rightEvent = 0;
        // questionTextId is a text id. The other two values are the event ids of the left and
        // right keys.
        int questionTextId = 23;
        // Progress is saved before the confirmation, so leaving from here keeps the current test.
        persistRecords();
        // The previous state decides what the two keys post and which text asks the question.
        switch (previousState) {
            case 2:
                leftEvent = 82;
                rightEvent = 85;
                break;
            case 16:
                leftEvent = 134;
                rightEvent = 136;
                questionTextId = 76;
                break;
            case 25:
                leftEvent = 106;
                rightEvent = 115;
                questionTextId = 24;
                break;
            case 31:
                leftEvent = 106;
                rightEvent = 118;
                questionTextId = 24;
                break;
            case 39:
                leftEvent = 71;
                rightEvent = 131;
                questionTextId = 76;
                // resettingScores records which table is being reset. enterState24 uses it to choose
                // event 130 or 131.
                resettingScores = false;
                break;
            case 40:
                leftEvent = 70;
                rightEvent = 130;
                questionTextId = 76;
                resettingScores = true;
                break;
            default:
                break;
        }
        // Left key text 15, right key text 9.
        showMessage(Texts.get(15), leftEvent, Texts.get(9), rightEvent);
        Panel panelA = new Panel(4, screenBounds, null, null);
        PanelItem frame = PanelItem.fromSprite(81);
        frame.bounds.center(screenBounds, false);
        panelA.add(frame, 5);
        // The question text is centred in menuBounds within the frame sprite.
        PanelItem text = PanelItem.fromText(Texts.get(questionTextId), menuBounds, 2, 16711935, -1);
        text.bounds.center(screenBounds, false);
        text.textAlign = 1;
        panelA.add(text, 0);
        setPanel(panelA, 0);
    }

    public final void updateState9() {
        // Event 70 chooses the score table and 71 the time table. Both continue with 121.
        if (Events.poll(70)) {
            tableToReset = 1;
            Events.post(121);
        }
        if (Events.poll(71)) {
            tableToReset = 2;
            Events.post(121);
        }
        // Event 82 asks the application to close.
        if (Events.poll(82)) Screen.exitRequested = true;
    }

    public final void enterState7() {
        // About screen. Text 18 gets the banner filled in during loading.
        setPanel(buildResultPanel(17, 18), 0);
    }

    public final void enterState11() {
        int selectedOptionIndex = 0;
        clearPanels();
        // The current topic becomes the selected entry. A value outside 0-2 leaves entry 0
        // selected.
        switch (topicIndex) {
            case 0:
                selectedOptionIndex = 0;
                break;
            case 1:
                selectedOptionIndex = 1;
                break;
            case 2:
                selectedOptionIndex = 2;
                break;
            default:
                break;
        }
        setPanel(buildAnswerPanel(new int[]{21, 32, 27},
                                            new int[]{64, 65, 66},
                                            new int[]{60, 61, 62},
                                            selectedOptionIndex),
                           0);
        showMessage(null, -1, Texts.get(1), 84);
        showHint(18, 93);
        // Sound 5 plays once the slide has finished.
        Sound.pendingSound = 5;
    }

    public final void updateState11() {
        // Choosing entry 64, 65 or 66 stores topic 0, 1 or 2 and continues as event 93.
        if (Events.remap(64, 93)) topicIndex = 0;
        if (Events.remap(65, 93)) topicIndex = 1;
        if (Events.remap(66, 93)) topicIndex = 2;
        updateState2();
    }

    public final void enterState21() {
        clearPanels();
        showMessage(null, -1, Texts.get(1), 84);
        showHint(18, 93);
        Panel questionPanel = new Panel(20, screenBounds, null, null);
        setPanel(questionPanel, 0);
        int topicQuestion = -1;
        // Takes the question of the chosen topic. A topic outside 0-2 leaves -1.
        switch (topicIndex) {
            case 0:
                topicQuestion = Questions.getTopicQuestion(0);
                break;
            case 1:
                topicQuestion = Questions.getTopicQuestion(1);
                break;
            case 2:
                topicQuestion = Questions.getTopicQuestion(2);
                break;
            default:
                break;
        }
        answerIndex = 0;
        // answerCount is read before the question is drawn, so the arrows wrap correctly from the
        // start.
        answerCount = Questions.getAnswerCount(topicQuestion);
        questionId = topicQuestion;
        PanelItem questionFrame = PanelItem.fromSprite(82);
        questionFrame.bounds.centerHorizontally(screenBounds, true);
        questionPanel.add(questionFrame, 5);
        PanelItem answerPanel = PanelItem.fromSprite(80);
        questionPanel.add(answerPanel, 5);
        answerPanel.bounds.alignRight(screenBounds);
        answerPanel.bounds.alignBottom(screenBounds);
        PanelItem leftArrow = PanelItem.fromSprite(10);
        leftArrow.bounds.alignRight(answerPanel.bounds);
        leftArrow.bounds.centerVertically(answerPanel.bounds, false);
        leftArrow.bounds.translate(-4, 0);
        questionPanel.add(leftArrow, 0);
        PanelItem rightArrow = PanelItem.fromSprite(9);
        rightArrow.bounds.alignLeft(answerPanel.bounds);
        rightArrow.bounds.centerVertically(answerPanel.bounds, false);
        rightArrow.bounds.translate(4, 0);
        questionPanel.add(rightArrow, 0);
        // If drawing fails, question 8 is shown instead and becomes questionId, and its answers are
        // drawn below.
        try {
            drawQuestion(topicQuestion, questionFrame, questionPanel);
        } catch (Exception ex) {
            topicQuestion = 8;
            questionId = 8;
            answerCount = Questions.getAnswerCount(8);
            drawQuestion(8, questionFrame, questionPanel);
        }
        drawAnswer(topicQuestion, answerIndex, answerPanel);
        currentPanel = answerPanel;
    }

    public final void updateState21() {
        // The centre key continues with 93 instead of checking the answer here.
        Events.remap(18, 93);
        handleInput();
    }

    public final void enterState22() {
        answerIndex = 0;
        // The message set depends on whether the last answer was correct: base 12 after a correct
        // answer, base 17 after a wrong one, plus a Questions.random offset.
        if (lastAnswerCorrect) Messages.select(Questions.random(5) + 12);
        else Messages.select(Questions.random(6) + 17);
        clearPanels();
        Panel resultPanel = new Panel(15, screenBounds, null, null);
        setPanel(resultPanel, 0);
        // The feedback uses the same animated layout as the other message screens.
        buildScoreLayout(resultPanel);
        showMessage(Texts.get(0), 91, Texts.get(7), 94);
        showHint(18, 46);
        // The shared tick timer is created once and reset on later uses.
        if (waitTimerId == -1) waitTimerId = Timers.create(25, 76, true);
        else Timers.reset(waitTimerId);
        frameIndex = -1;
        animPhase = 1;
    }

    public final void updateState22() {
        this.updateState10();
    }

    public final void enterState15() {
        clearPanels();
        // Two entries posting 110 and 111, with hints 58 and 59.
        setPanel(buildAnswerPanel(new int[]{30, 31},
                                            new int[]{110, 111},
                                            new int[]{58, 59},
                                            0), 0);
        showMessage(null, -1, Texts.get(1), 84);
        showHint(18, 93);
    }

    public final void updateState15() {
        updateState2();
    }

    public final void enterState23() {
        // Built only when coming from the main menu. Other entries keep the screen as it is.
        if (2 == previousState) {
            clearPanels();
            Panel resultPanel = new Panel(6, screenBounds, null, null);
            setPanel(resultPanel, 0);
            PanelItem frame = PanelItem.fromSprite(81);
            frame.bounds.center(screenBounds, false);
            resultPanel.add(frame, 5);
            // Text 34 contains text 11. When sound is on, that part is replaced by text 10 so the
            // text shows the current setting.
            String descTemplate = Texts.get(11);
            String descOn = Texts.get(10);
            String description = Texts.get(34);
            if (!Sound.muted) {
                int i = description.indexOf(descTemplate);
                description = new StringBuffer().append(description.substring(0, i)).append(descOn)
                        .append(description.substring(i + descTemplate.length())).toString();
            }
            PanelItem text = PanelItem.fromText(description, menuBounds, 2, 16711935, -1);
            text.bounds.center(screenBounds, false);
            text.textAlign = 1;
            resultPanel.add(text, 0);
            soundChanged = false;
            // The left key always switches the setting (60 turns sound on, 61 off), and the right
            // key posts the value already in effect.
            int option1Id = Sound.muted ? 60 : 61;
            int option2Id = Sound.muted ? 61 : 60;
            showMessage(Texts.get(15), option1Id, Texts.get(9), option2Id);
        }
    }

    public final void updateState23() {
        if (Events.remap(60, 93)) {
            // soundChanged is set only when the value actually changes. enterState24 skips its
            // notice otherwise.
            if (Sound.muted) { soundChanged = true; }
            Sound.muted = false;
        }
        if (Events.remap(61, 93)) {
            if (!Sound.muted) { soundChanged = true; }
            Sound.muted = true;
        }
    }

    public final void enterState24() {
        // Coming from the sound menu without a change, no notice is built. updateState24 then
        // posts 91 directly.
        if (previousState == 23 && !soundChanged) { return; }
        // Slot 1 is dropped so the soft keys disappear while the notice is shown.
        panels[1] = null;
        Panel panelA = panels[0];
        panelA.setActive(false);
        // The notice box is appended last to the current content, and exitState24 removes it with
        // removeLast(1).
        PanelItem messageBox = PanelItem.fromSprite(83);
        panelA.add(messageBox, 0);
        int nextEvent = -1;
        String warningMsg = null;
        // The event fired after the notice depends on where the change came from. The text shows
        // the new sound setting or the reset message 79.
        switch (previousState) {
            case 4:
                nextEvent = 109;
                warningMsg = Texts.get(Sound.muted ? 36 : 37);
                break;
            case 9:
                if (resettingScores) {
                    nextEvent = 130;
                } else {
                    nextEvent = 131;
                }
                warningMsg = Texts.get(79);
                break;
            case 23:
                nextEvent = 91;
                warningMsg = Texts.get(Sound.muted ? 36 : 37);
                break;
            default:
                break;
        }
        // Fit the text box to two lines
        Rect area = new Rect(messageBox.bounds);
        area.growBy(-20, 0);
        // The area starts as the box bounds narrowed by 20 px. The first setText wraps the text in
        // it.
        messageBox.setText(warningMsg, area, 2);
        // The area's height drops by the box height and gains two entries of Fonts.lineHeights[2].
        // Since it started at the box height, exactly two lines remain.
        area.growBy(0, -messageBox.bounds.getHeight2() + 2 * Fonts.lineHeights[2]);
        area.center(messageBox.bounds, false);
        messageBox.setText(warningMsg, area, 0);
        messageBox.textAlign = 1;
        messageBox.bounds.centerHorizontally(screenBounds, false);
        messageBox.bounds.translate(0, 30);
        // The notice closes itself after 2 s by firing the chosen event.
        countdownTimer = Timers.create(2000, nextEvent, false);
        Timers.start(countdownTimer);
    }

    public final void updateState24() {
        // Finishes the skipped notice right away.
        if (!soundChanged && previousState == 23) Events.post(91);
        // Event 40 fires the timer's event at once and removes the timer, so the notice can be
        // left before the 2 s pass.
        if (countdownTimer != -1 && Events.poll(40)) {
            Events.post(Timers.getEvent(countdownTimer));
            Timers.remove(countdownTimer);
            countdownTimer = -1;
        }
    }

    public final void exitState24() {
        // Coming from state 4 no notice box was appended to a kept panel, so there is nothing to
        // remove.
        if (previousState != 4) {
            Panel panelA = panels[0];
            panelA.removeLast(1);
            panelA.setActive(true);
        }
        // If the notice was left before the timer fired, the timer is removed here so it cannot
        // fire in the next state.
        if (countdownTimer != -1) {
            Timers.remove(countdownTimer);
            countdownTimer = -1;
        }
        System.out.println("Saved the following records: ");
        for (int i = 0; i < 30; i++)
            System.out.print(new StringBuffer().append(" ").append(Records.order[i]).toString());
        System.out.println();
        for (int i = 0; i < 30; i++)
            System.out.print(new StringBuffer().append(" ").append(Records.answers[i]).toString());
        // Events left over from this screen are cancelled so they do not act in the next state.
        Events.cancel(16);
        Events.cancel(40);
        Events.cancel(17);
        Events.cancel(18);
    }

    public final void enterState17() {
        // Marks the test as unfinished and saves that before the message between sets is shown.
        Records.finished = 0;
        Records.save();
        showMessage(Texts.get(7), 139, Texts.get(8), 91);
        showHint(18, 46);
        // Coming from state 48 the message panel already exists. Only the soft keys are rebuilt.
        if (previousState == 48) return;
        System.out.println(new StringBuffer().append("levelIQBQuestion : ").append(setIndex).toString());
        // The message set is setIndex + chosenVariant. For players with a best score of at least
        // 110, the value 9 is replaced by 10; for example, variant 8 in set 1 gives 10.
        if (Records.scores[0] < 110) {
            Messages.select(setIndex + chosenVariant);
        } else if (setIndex + chosenVariant != 9) {
            Messages.select(setIndex + chosenVariant);
        } else {
            Messages.select(10);
        }
        // The earlier soft keys are replaced after clearPanels, just as in enterState10.
        clearPanels();
        showMessage(Texts.get(7), 139, Texts.get(8), 91);
        showHint(18, 46);
        Panel panelA = new Panel(15, screenBounds, null, null);
        setPanel(panelA, 0);
        buildScoreLayout(panelA);
        // The shared tick timer is created once, reset later, and the animation restarts at phase
        // 1.
        if (waitTimerId == -1) waitTimerId = Timers.create(25, 76, true);
        else Timers.reset(waitTimerId);
        frameIndex = -1;
        animPhase = 1;
    }

    /**
     * Adds the items of the message animation: two titles, two sliding images, the message
     * frame, two speakers, a white box and the message text.
     *
     * @param resultPanel The panel to add these items to
     */
    public final void buildScoreLayout(Panel resultPanel) {
        // Sound 11 is queued for every message screen. updateState10 plays it from phase 16 on.
        Sound.pendingSound = 11;
        PanelItem leftTitle = PanelItem.fromSprite(19);
        PanelItem rightTitle = PanelItem.fromSprite(20);
        // The left image covers a quarter of the panel: half its width and half its height,
        // starting at labelPositions[0].
        PanelItem leftSlide = new AnimatedItem(new Rect(labelPositions[0][0], labelPositions[0][1],
                resultPanel.bounds.getWidth2() / 2, resultPanel.bounds.getHeight2() / 2), true);
        // The image rect comes from sprite 188 and is moved 62 px down inside its item.
        Rect leftImage = new Rect(188);
        leftImage.translate(0, 62);
        leftSlide.setOverlay(leftImage, 16711935, 188, true);
        PanelItem rightSlide = new AnimatedItem(new Rect(labelPositions[1][0], labelPositions[1][1],
                resultPanel.bounds.getWidth2(), resultPanel.bounds.getHeight2() / 2), false);
        Rect rightImage = new Rect(187);
        // The right image rect is moved 23 px in and down to the bottom edge of its item.
        rightImage.translate(23, rightSlide.bounds.getHeight2() - rightImage.bottom);
        rightSlide.setOverlay(rightImage, 16711935, 187, true);
        PanelItem messageFrame = PanelItem.fromSprite(23);
        PanelItem leftSpeaker = PanelItem.fromSprite(21);
        PanelItem rightSpeaker = PanelItem.fromSprite(22);
        // The white box spans the screen width and half the height plus 5 px. It is
        // bottom-aligned, with its colour set to white through setImage.
        PanelItem whiteBox = new PanelItem(new Rect(0, 0, screenBounds.getWidth2(), screenBounds.getHeight2() / 2 + 5));
        whiteBox.bounds.alignBottom(screenBounds);
        whiteBox.bounds.centerHorizontally(screenBounds, false);
        // updateState10 later replaces this colour in phase 8 with the last colorPalette entry.
        whiteBox.setImage(null, 16777215, -1);
        messageFrame.bounds.centerHorizontally(screenBounds, false);
        messageFrame.bounds.alignBottom(screenBounds);
        PanelItem messageText = new PanelItem(messageFrame.bounds);
        // Start positions outside the screen
        leftSlide.bounds.translate(-100, 0);
        rightSlide.bounds.translate(100, 0);
        // Both speakers start 150 px outside the screen. Phase 16 brings in the one who talks.
        leftSpeaker.bounds.moveTo(buttonPositions[0][0] - 150, buttonPositions[0][1]);
        rightSpeaker.bounds.moveTo(buttonPositions[1][0] + 150, buttonPositions[1][1]);
        // The frame and the white box are pushed 209 px right, just beyond the 208 px screen.
        // Phase 2 moves them back in one step.
        messageFrame.bounds.translate(209, 0);
        // Events 48 and 52 are posted each time the layout is built.
        Events.post(48);
        Events.post(52);
        leftTitle.bounds.alignTop(resultPanel.bounds);
        leftTitle.bounds.alignLeft(resultPanel.bounds);
        rightTitle.bounds.alignTop(resultPanel.bounds);
        rightTitle.bounds.alignRight(resultPanel.bounds);
        // Remember where the titles end up
        titlePositions[0][0] = leftTitle.bounds.left;
        // The final title places are stored before the titles are moved 100 px outward. Phase 1
        // moves them back towards these points.
        titlePositions[1][0] = rightTitle.bounds.left;
        leftTitle.bounds.translate(-100, 0);
        rightTitle.bounds.translate(100, 0);
        // The vertical places are stored after the horizontal shift, which does not change them.
        titlePositions[0][1] = leftTitle.bounds.top;
        titlePositions[1][1] = rightTitle.bounds.top;
        whiteBox.bounds.translate(209, 0);
        // The order of adding fixes the item indexes 0-8 that updateState10 reads. Adding items in
        // a different order breaks the animation.
        resultPanel.add(leftTitle, 3);
        resultPanel.add(rightTitle, 3);
        resultPanel.add(leftSlide, 5);
        resultPanel.add(rightSlide, 5);
        resultPanel.add(messageFrame, 4);
        resultPanel.add(leftSpeaker, 2);
        resultPanel.add(rightSpeaker, 2);
        resultPanel.add(whiteBox, 5);
        // The message text is added last, as item 8, and covers the frame area.
        resultPanel.add(messageText, 0);
        // Relies on resultPanel already being in slot 0. Every caller in this class calls setPanel
        // before this. Input stays off during the animation.
        panels[0].setActive(false);
    }

    public final void updateState17() {
        this.updateState10();
    }

    public final void enterState18() {
        // Scoring starts at 85. Correct answers in set 1 (bits 0-9) add 1, set 2 adds 2 and set 3
        // adds 4, so the maximum is 85 + 10 + 20 + 40 = 155.
        totalScore = 85;
        // Each correct answer adds points, more in the later sets
        for (int index = 0; index < 30; index++) {
            // Example: 7, 5 and 2 correct answers per set give 85 + 7 + 10 + 8 = 110.
            if ((answeredMask & 1 << index) != 0) {
                if (index < 10) totalScore++;
                else if (index < 20) totalScore += 2;
                else totalScore += 4;
            }
        }
        System.out.println(new StringBuffer().append("levelIQBQuestion : ").append(setIndex).toString());
        // The final message set is setIndex + chosenVariant. After three sets setIndex is 3,
        // giving 3, 7 or 11.
        Messages.select(setIndex + chosenVariant);
        clearPanels();
        showMessage(null, -1, Texts.get(8), 91);
        showHint(18, 46);
        Panel sum = new Panel(15, screenBounds, null, null);
        setPanel(sum, 0);
        buildScoreLayout(sum);
        // The shared tick timer is reused, and the animation restarts at phase 1.
        if (waitTimerId == -1) waitTimerId = Timers.create(25, 76, true);
        else Timers.reset(waitTimerId);
        frameIndex = -1;
        animPhase = 1;
        // The same panel is installed a second time.
        setPanel(sum, 0);
    }

    public final void updateState18() {
        updateState17();
    }

    public final void enterState19() {
        clearPanels();
        // The stored answers are cleared once the score is shown, so the finished test can no
        // longer be resumed.
        resetRecords();
        // Built without buildAnswerPanel, so the header and footer are placed directly without
        // sliding.
        Panel panelA = new Panel(14, screenBounds, null, null);
        int rowHeight = Sprites.images[6].getHeight() + 1;
        PanelItem header = PanelItem.fromSprite(15);
        PanelItem footer = PanelItem.fromSprite(16);
        // The score box sits under the header at the right screen edge.
        int scoreY = Sprites.images[15].getHeight() + 1;
        int scoreX = screenBounds.right - Sprites.images[17].getWidth();
        PanelItem scoreBox = PanelItem.fromSprite(17);
        scoreBox.bounds.moveTo(scoreX, scoreY);
        footer.bounds.alignBottom(panelA.bounds);
        // The footer height changes by the score box height minus 2 px and two rows, then the
        // footer is bottom-aligned again.
        footer.bounds.growBy(0, Sprites.images[17].getHeight() - 2 - 2 * rowHeight);
        footer.bounds.alignBottom(panelA.bounds);
        footer.imageRect.translate(0, footer.bounds.getHeight2() - footer.imageRect.getHeight2());
        // The footer's final top is recorded in panelEdges[1][1], matching what buildAnswerPanel
        // records.
        panelEdges[1][1] = footer.bounds.top;
        // Same lazily built background as the menus. It is created here if no menu was built
        // before.
        if (menuBackground == null) {
            menuBackground = new AnimatedItem(new Rect(0, 10, 100, panelA.bounds.bottom), false);
            menuBackground.setFrames(AnimatedItem.menuFrames, 256, 0);
            menuBackground.offsetX = 0;
            menuBackground.offsetY = 0;
        }
        // The score is drawn with font 4 in a box measured exactly to the string.
        String score = new StringBuffer().append("").append(totalScore).toString();
        header.textAlign = 1;
        header.setText(Texts.get(66), hintBounds, 1);
        header.textRect.translate(0, 10);
        scoreBox.setText(score, new Rect(0, 0, Fonts.stringWidth(score, 4), Fonts.getHeight(4)), 4);
        scoreBox.textRect.center(scoreBox.bounds, true);
        panelA.add(scoreBox, 1);
        panelA.add(header, 5);
        panelA.add(footer, 5);
        panelA.add(menuBackground, 4);
        setPanel(panelA, 0);
        // Left key (text 3) posts 92 to show the chart.
        showMessage(Texts.get(3), 92, null, -1);
        // If the fifth best score is higher, the score does not enter the table and the hint posts
        // 90. Otherwise it posts 91 for the name entry.
        if (Records.scores[4] > totalScore) showHint(18, 90);
        else showHint(18, 91);
        // Sound 7 plays only when chartShown is false, that is when coming from a test started
        // from the IQ menu rather than after viewing the chart.
        if (!chartShown) soundPlayer.play(7);
    }

    /**
     * Draws the IQ distribution curve with a marker at the player's score.
     */
    public final void enterState20() {
        // The chart is drawn over the existing score screen, and that screen is made inactive.
        Panel sum = panels[0];
        sum.setActive(false);
        PanelItem background = new PanelItem(new Rect(0, 0, 208, 180));
        background.setImage(background.bounds, 3564208, -1);
        background.bounds.center(screenBounds, false);
        sum.add(background, 0);
        PanelItem topBorder = PanelItem.fromSprite(84);
        topBorder.bounds.alignTop(background.bounds);
        sum.add(topBorder, 0);
        PanelItem bottomBorder = PanelItem.fromSprite(85);
        bottomBorder.bounds.alignBottom(background.bounds);
        sum.add(bottomBorder, 0);
        // 26 samples and mirrorX = 2 * 25 * 3 = 150. The left half runs from x 0 to 75 and the
        // mirrored half from 150 back to 75.
        int curveLength = waveHeights.length;
        int mirrorX = 2 * (curveLength - 1) * 3;
        // Every chart item is lifted by a third of the top border sprite's height.
        int yOffset = -Sprites.images[84].getHeight() / 3;
        // Marks that the chart has been shown, which later stops enterState19 from playing sound
        // 7.
        chartShown = true;
        // The 149 x 77 chart is drawn once into a new image and kept in Sprites.images[206]. Later
        // visits reuse it.
        if (Sprites.images[206] == null) {
            // Render the chart once and keep it as sprite 206
            Image image = Image.createImage(149, 77);
            // Drawing goes into the off-screen image's own Graphics, not onto the screen.
            Graphics graphics = image.getGraphics();
            int x = 3;
            graphics.setColor(1917057);
            graphics.fillRect(0, 0, 149, 77);
            graphics.setColor(7182308);
            // Vertical grid lines every 4 px from x 3, and horizontal lines every 4 px from y 71
            // upward.
            for (; x < 149; x += 4) {
                graphics.drawLine(x, 0, x, 77);
            }
            for (int y = 71; y > 0; y -= 4) {
                graphics.drawLine(0, y, 149, y);
            }
            graphics.setColor(16777215);
            // The curve is drawn from both sides towards the middle
            for (int idx = 0; idx < curveLength - 1; idx++) {
                // Each sample is 3 px apart and its height is measured up from y 76. The second
                // line draws the same segment mirrored around x 75.
                graphics.drawLine(idx * 3, 76 - waveHeights[idx], (idx + 1) * 3, 76 - waveHeights[idx + 1]);
                graphics.drawLine(mirrorX - idx * 3, 76 - waveHeights[idx], mirrorX - (idx + 1) * 3, 76 - waveHeights[idx + 1]);
            }
            // Two 1 px lines at x 0 and 1 form the y axis, and tick marks every 12 px from y 63
            // upward are two lines thick.
            graphics.drawLine(0, 0, 0, 77);
            graphics.drawLine(1, 0, 1, 77);
            for (int y = 63; y > 0; y -= 12) {
                graphics.drawLine(0, y, 4, y);
                graphics.drawLine(0, y + 1, 4, y + 1);
            }
            // The x axis is two lines thick along the bottom, with ticks every 16 px from x 11.
            graphics.drawLine(0, 76, 149, 76);
            graphics.drawLine(0, 75, 149, 75);
            for (int tickX = 11; tickX < 149; tickX += 16) {
                graphics.drawLine(tickX, 76, tickX, 72);
                graphics.drawLine(tickX + 1, 76, tickX + 1, 72);
            }
            // Stored so that later visits skip all the drawing above.
            Sprites.images[206] = image;
        }
        // The chart is centred on the background, then moved 10 px right and up by yOffset.
        PanelItem chart = PanelItem.fromSprite(206);
        chart.bounds.center(background.bounds, false);
        chart.bounds.translate(10, yOffset);
        sum.add(chart, 0);
        PanelItem yAxisLabel = PanelItem.fromSprite(94);
        yAxisLabel.bounds.centerVertically(background.bounds, false);
        yAxisLabel.bounds.alignLeft(chart.bounds);
        yAxisLabel.bounds.translate(-Sprites.images[94].getWidth(), yOffset);
        sum.add(yAxisLabel, 0);
        PanelItem xAxisLabel = PanelItem.fromSprite(95);
        xAxisLabel.bounds.alignBottom(chart.bounds);
        xAxisLabel.bounds.alignLeft(chart.bounds);
        xAxisLabel.bounds.translate(7, Sprites.images[95].getHeight());
        sum.add(xAxisLabel, 0);
        // Maps the score to a sample index using integer division. 100 gives 14000 / 175 / 3 = 26,
        // 85 gives 22 and 155 gives 41.
        int markerPos = totalScore * 35 * 4 / 175 / 3;
        // Indexes past the peak fold back onto the mirrored half. For example, 26 becomes 50 - 26
        // = 24 (height 70) and 41 becomes 9 (height 6).
        int heightIndex = markerPos >= curveLength ? 2 * (curveLength - 1) - markerPos : markerPos;
        PanelItem marker = PanelItem.fromSprite(92);
        marker.bounds.alignLeft(chart.bounds);
        marker.bounds.alignBottom(chart.bounds);
        // The marker is centred on x = markerPos * 3 (78 px for a score of 100) and raised to the
        // curve height at that point.
        marker.bounds.translate(markerPos * 3 - Sprites.images[92].getWidth() / 2,
                -waveHeights[heightIndex] + Sprites.images[92].getHeight() / 2);
        sum.add(marker, 0);
        PanelItem caption = PanelItem.fromSprite(96);
        caption.bounds.alignLeft(background.bounds);
        caption.bounds.alignBottom(background.bounds);
        caption.bounds.translate(15, yOffset - 5);
        sum.add(caption, 0);
        PanelItem legend = PanelItem.fromSprite(97);
        legend.bounds.alignLeft(chart.bounds);
        legend.bounds.alignBottom(caption.bounds);
        sum.add(legend, 0);
        // Only a right key (text 1) that posts 91.
        showMessage(null, -1, Texts.get(1), 91);
    }

    public final void enterState12() {
        // A new practice run clears the chosen level and the correct-answer count.
        answerIndex = 0;
        selectedOption = -1;
        hitCount = 0;
        clearPanels();
        setPanel(
            buildAnswerPanel(
                new int[]{21, 32, 27},
                new int[]{64, 65, 66},
                new int[]{63, 64, 65},
                0),
            0);
        showMessage(null, -1, Texts.get(1), 84);
        showHint(18, 93);
        // Sound 6 plays once the menu has slid in.
        Sound.pendingSound = 6;
    }

    public final void updateState12() {
        // Menu sliding runs first, so the choice events below come from a fully built menu.
        updateState2();
        if (Events.poll(64)) selectedOption = 0;
        if (Events.poll(65)) selectedOption = 1;
        if (Events.poll(66)) selectedOption = 2;
        // Once a level is chosen, event 98 is posted on every frame until the state changes, and
        // the question count restarts at 0.
        if (-1 != selectedOption) {
            Events.post(98);
            questionsAsked = 0;
        }
    }

    public final void exitState12() {
        // Starts the questions for the chosen level. With no choice (-1), no run is started.
        switch (selectedOption) {
            case 0:
                Questions.start(0, 1);
                return;
            case 1:
                Questions.start(1, 1);
                return;
            case 2:
                Questions.start(2, 1);
                break;
            default:
                break;
        }
    }

    public final void enterPracticeQuestion() {
        // Coming back from state 29 the question screen is kept, and only the soft keys are
        // rebuilt.
        if (29 != previousState) {
            // The first question after the level menu is shown without advancing. Every later one
            // advances the run and counts one more question.
            if (12 != previousState) {
                questionsAsked++;
                Questions.next();
            }
            // Built in the same layout as the IQ test question, with a 15-item panel.
            clearPanels();
            Panel panel = new Panel(15, screenBounds, null, null);
            setPanel(panel, 0);
            PanelItem questionFrame = PanelItem.fromSprite(82);
            questionFrame.bounds.centerHorizontally(screenBounds, true);
            panel.add(questionFrame, 5);
            answerIndex = 0;
            questionId = Questions.currentQuestion();
            answerCount = Questions.getAnswerCount(questionId);
            // Unlike the test, there is no fallback question if drawing fails here.
            drawQuestion(questionId, questionFrame, panel);
            PanelItem answerPanel = PanelItem.fromSprite(80);
            panel.add(answerPanel, 5);
            answerPanel.bounds.alignRight(screenBounds);
            answerPanel.bounds.alignBottom(screenBounds);
            PanelItem leftArrow = PanelItem.fromSprite(10);
            leftArrow.bounds.alignRight(answerPanel.bounds);
            leftArrow.bounds.centerVertically(answerPanel.bounds, false);
            leftArrow.bounds.translate(-4, 0);
            panel.add(leftArrow, 0);
            PanelItem rightArrow = PanelItem.fromSprite(9);
            rightArrow.bounds.alignLeft(answerPanel.bounds);
            rightArrow.bounds.centerVertically(answerPanel.bounds, false);
            rightArrow.bounds.translate(4, 0);
            panel.add(rightArrow, 0);
            drawAnswer(questionId, answerIndex, answerPanel);
            // Reset again after drawing, so the first arrow press starts from answer 0.
            answerIndex = 0;
            currentPanel = answerPanel;
        }
        // Only level 1 offers the extra key (text 6, event 100). The other levels get just the
        // confirm key.
        if (1 == selectedOption) {
            showMessage(Texts.get(7), 107, Texts.get(6), 100);
        } else {
            showMessage(Texts.get(7), 107, null, -1);
        }
        showHint(18, 93);
    }

    public final void updatePracticeQuestion() {
        handleInput();
    }

    public final void enterPracticeVerdict() {
        Panel panel = panels[0];
        // The verdict is decided once on entry, from the answer shown when the state was entered.
        lastAnswerCorrect = Questions.isCorrect(questionId, answerIndex);
        if (lastAnswerCorrect) {
            hitCount++;
        }
        PanelItem verdict;
        if (lastAnswerCorrect) {
            verdict = PanelItem.fromSprite(89);
        } else {
            verdict = PanelItem.fromSprite(88);
        }
        // Full size of the verdict image is stored before its width is set to 0 for the reveal.
        verdictHeight = verdict.bounds.getHeight2();
        verdictWidth = verdict.bounds.getWidth2();
        panel.add(verdict, 0);
        // Centred at full size first, so the narrowing below keeps the centred left edge.
        verdict.bounds.center(screenBounds, false);
        verdict.bounds.setSize(0, verdictHeight);
        // The explanation is offered only after a wrong answer on level 0.
        showExplanation = !lastAnswerCorrect && selectedOption == 0;
        // A 30 ms repeating timer posts 76 and drives the reveal.
        countdownTimer = Timers.create(30, 76, true);
        Timers.start(countdownTimer);
        stepCounter = 0;
        // The soft keys are hidden while the verdict is shown.
        panels[1] = null;
        // Sound 14 plays for a correct answer and 15 for a wrong one.
        Sound.pendingSound = lastAnswerCorrect ? 14 : 15;
    }

    public final void updatePracticeVerdict() {
        if (Sound.pendingSound != -1) {
            soundPlayer.play(Sound.pendingSound);
        }
        // Event 40 skips the wait once the image is fully shown. Otherwise nothing happens on 40.
        if (Events.poll(40) && stepCounter >= timeSteps.length) {
            Events.beginUpdate();
            // An explanation comes first. Otherwise the 15th question, with questionsAsked 14, ends
            // the run with 102, and any other question continues with 77.
            if (showExplanation) {
                Events.post(99);
            } else if (14 == questionsAsked) {
                Events.post(102);
            } else {
                Events.post(77);
            }
            // The timer is removed inside the same update block as the posted event.
            Timers.remove(countdownTimer);
            countdownTimer = -1;
            Events.endUpdate(0);
            return;
        }
        // The reveal waits until the verdict sound has been handed to the player.
        if (Events.poll(76) && Sound.pendingSound == -1) {
            if (stepCounter < timeSteps.length) {
                // Reveal the verdict image step by step
                Panel panel = panels[0];
                // The verdict is the last item of the content panel, as enterPracticeVerdict
                // appended it.
                PanelItem verdict = panel.getItem(panel.itemCount - 1);
                // Width steps follow verdictWidth - timeSteps; for a 100 px image they are 40, 60, 70,
                // 80 and 100 px.
                verdict.bounds.setSize(verdictWidth - timeSteps[stepCounter], verdictHeight);
                stepCounter++;
            } else {
                // After the reveal, 30 more ticks (about 900 ms at 30 ms each) pass before
                // continuing on its own.
                stepCounter++;
                if (stepCounter - timeSteps.length >= 30) {
                    Timers.remove(countdownTimer);
                    countdownTimer = -1;
                    if (showExplanation) {
                        Events.post(99);
                    } else {
                        Events.post(77);
                    }
                }
            }
        }
        // On the last question, a 77 seen here is turned into 102 so the run ends.
        if (Events.poll(77) && 14 == questionsAsked) {
            Events.remap(77, 102);
        }
    }

    public final void enterPracticeAnswer() {
        Panel panel = panels[0];
        PanelItem messageBox = PanelItem.fromSprite(83);
        messageBox.bounds.center(screenBounds, false);
        messageBox.bounds.translate(0, -5);
        panel.add(messageBox, 0);
        // The box shows the correct answer using the same layout code as the answer selector.
        int correctAnswer = Questions.getCorrectAnswer(questionId);
        drawAnswer(questionId, correctAnswer, messageBox);
        int nextEvent;
        // The 15th question (questionsAsked 14) ends the run instead of going on.
        if (14 == questionsAsked) {
            nextEvent = 102;
        } else {
            nextEvent = 77;
        }
        panels[1] = null;
        // The notice continues by itself after 2 s with the chosen event.
        countdownTimer = Timers.create(2000, nextEvent, false);
        Timers.start(countdownTimer);
    }

    public final void updatePracticeAnswer() {
        // Event 40 fires the timer's event at once and removes the timer, letting the player skip
        // the 2 s.
        if (Events.poll(40)) {
            Events.beginUpdate();
            Events.post(Timers.getEvent(countdownTimer));
            Timers.remove(countdownTimer);
            countdownTimer = -1;
            Events.endUpdate(0);
        }
    }

    public final void enterExplanation() {
        Panel panel = panels[0];
        // The question stays visible but inactive under the explanation box.
        panel.setActive(false);
        // The explanation id belongs to the current questionId.
        String explanation = new String(Texts.get(Questions.getExplanation(questionId)));
        PanelItem messageBox = PanelItem.fromSprite(83);
        panel.add(messageBox, 0);
        Rect area = new Rect(messageBox.bounds);
        area.growBy(-20, 0);
        // The explanation is wrapped once only to count its lines. Four wrapped lines give 3, and
        // the box is cut to that many line heights.
        int lines = Fonts.wrap(explanation, area, 0).length - 1;
        messageBox.setText(explanation, area, 2);
        // The area started at the box height, so after this change it is exactly that many entries
        // of Fonts.lineHeights[2] high.
        area.growBy(0, -messageBox.bounds.getHeight2() + lines * Fonts.lineHeights[2]);
        area.center(messageBox.bounds, false);
        area.translate(0, 5);
        messageBox.setText(explanation, area, 0);
        messageBox.textAlign = 1;
        messageBox.bounds.centerHorizontally(screenBounds, false);
        // The box is centred horizontally and moved 25 px below the top of the screen.
        messageBox.bounds.translate(0, 25);
        // The right key (text 1) posts 101 to close the explanation.
        showMessage(null, -1, Texts.get(1), 101);
    }

    public final void exitExplanation() {
        Panel panel = panels[0];
        // Removes the explanation box appended by enterExplanation and gives input back to the
        // question.
        panel.removeLast(1);
        panel.setActive(true);
    }

    public final void enterPracticeResult() {
        // A random offset is added to the base of the chosen result message.
        int message = Questions.random(2);
        // Up to 5 correct answers use base 23, up to 10 use base 25, and more use base 27. On
        // level 2 more than 10 always gives message 29.
        if (hitCount <= 5) {
            message += 23;
        } else if (hitCount <= 10) {
            message += 25;
        } else if (selectedOption == 2) {
            message = 29;
        } else {
            message += 27;
        }
        // For example, 12 correct answers on level 2 select message 29, whatever the random
        // offset.
        Messages.select(message);
        clearPanels();
        showMessage(null, -1, Texts.get(8), 91);
        showHint(18, 46);
        Panel panel = new Panel(15, screenBounds, null, null);
        setPanel(panel, 0);
        buildScoreLayout(panel);
        if (waitTimerId == -1) {
            waitTimerId = Timers.create(25, 76, true);
        } else {
            Timers.reset(waitTimerId);
        }
        frameIndex = -1;
        animPhase = 1;
    }

    public final void updatePracticeResult() {
        updateState10();
    }

    public final void enterDuelMenu() {
        // A new duel starts with the first player and no mode chosen.
        answerPhase = 0;
        modeSelection = -1;
        InputField.reset();
        clearPanels();
        // Four entries post 64-67. The fourth (mode 3) is the timed duel.
        setPanel(buildAnswerPanel(new int[]{21, 32, 27, 31}, new int[]{64, 65, 66, 67}, new int[]{60, 61, 62, 56}, 0), 0);
        showMessage(null, -1, Texts.get(1), 84);
        showHint(18, 93);
        questionNumber = 0;
        answerPhase = 0;
        // A timed duel still running from before is stopped.
        if (sessionTimerId >= 0) {
            Timers.remove(sessionTimerId);
            sessionTimerId = -1;
        }
        // Sound 4 plays once the menu has slid in.
        Sound.pendingSound = 4;
    }

    public final void updateDuelMenu() {
        // The slide runs first, then the mode choice is read from the menu events.
        updateState2();
        if (Events.poll(64)) {
            modeSelection = 0;
        }
        if (Events.poll(65)) {
            modeSelection = 1;
        }
        if (Events.poll(66)) {
            modeSelection = 2;
        }
        if (Events.poll(67)) {
            modeSelection = 3;
            // Only the timed duel resets the players' times here.
            firstPlayerTime = 0;
            secondPlayerTime = 0;
        }
        // Once a mode is chosen, event 98 is posted every frame until the state changes.
        if (-1 != modeSelection) {
            Events.post(98);
        }
    }

    /**
     * Formats the time of a duel player as m:ss.
     */
    public static final String formatPlayerTime(boolean firstPlayer) {
        // Example: 125 seconds give "2:05".
        int seconds = firstPlayer ? firstPlayerTime : secondPlayerTime;
        // Seconds below 10 get a leading zero, so the result always has two digits after the
        // colon.
        int rest = seconds % 60;
        return new StringBuffer().append("").append(seconds / 60).append(":")
                .append(rest < 10 ? new StringBuffer().append("0").append(rest).toString()
                : new StringBuffer().append("").append(rest).toString()).toString();
    }

    /**
     * Formats a number of seconds as "[h,][m,]s", hours capped at 200.
     */
    public static final String formatDuration(int seconds) {
        // Example: 3725 seconds give 1 h, 2 m and 5 s, formatted as "1h,2m,5s".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int rest = seconds % 60;
        String text = new StringBuffer().append("").append(rest).append("s").toString();
        // Parts that are 0 are left out, except the seconds. 65 s give "1m,5s" and 0 gives "0s".
        if (minutes != 0) {
            text = new StringBuffer().append("").append(minutes).append("m,").append(text).toString();
        }
        if (hours != 0) {
            // Hours are capped at 200 in the text. The minutes and seconds are kept.
            if (hours > 200) {
                hours = 200;
            }
            text = new StringBuffer().append("").append(hours).append("h,").append(text).toString();
        }
        return text;
    }

    public final void enterDuelQuestion() {
        // Input state from the name entry is reset before a new question.
        InputField.reset();
        // The message tick timer is stopped so no 76 events reach the question screen.
        if (waitTimerId >= 0) {
            Timers.remove(waitTimerId);
            waitTimerId = -1;
        }
        clearPanels();
        // Left key text 7 posts 117. The centre hint posts 93 to confirm.
        showMessage(Texts.get(7), 117, null, -1);
        showHint(18, 93);
        Panel panel = new Panel(15, screenBounds, null, null);
        setPanel(panel, 0);
        PanelItem questionFrame = PanelItem.fromSprite(82);
        questionFrame.bounds.centerHorizontally(panel.bounds, false);
        panel.add(questionFrame, 5);
        PanelItem answerPanel = PanelItem.fromSprite(80);
        answerPanel.bounds.alignRight(screenBounds);
        answerPanel.bounds.alignBottom(screenBounds);
        answerPanel.bounds.translate(0, -4);
        panel.add(answerPanel, 5);
        // The timed duel answers by typing, so no arrows are added. The timer box then becomes
        // item 2, which updateDuelQuestion reads.
        if (modeSelection != 3) {
            PanelItem leftArrow = PanelItem.fromSprite(10);
            leftArrow.bounds.alignRight(answerPanel.bounds);
            leftArrow.bounds.centerVertically(answerPanel.bounds, false);
            leftArrow.bounds.translate(-4, 0);
            panel.add(leftArrow, 0);
            PanelItem rightArrow = PanelItem.fromSprite(9);
            rightArrow.bounds.alignLeft(answerPanel.bounds);
            rightArrow.bounds.centerVertically(answerPanel.bounds, false);
            rightArrow.bounds.translate(4, 0);
            panel.add(rightArrow, 0);
        }
        // Question 8 is used if reading the current question throws.
        questionId = 8;
        try {
            // The second player answers the same question as the first one
            if (previousState == 9 && answerPhase == 1) {
                // The second player gets the same question again after returning from the
                // confirmation screen.
                Questions.position--;
            }
            questionId = Questions.currentQuestion();
            // Both players read the current question. Only the second player's read advances the
            // run, so each pair of turns shares one question.
            if (answerPhase == 1) {
                Questions.next();
            }
        } catch (Exception e) {
        }
        answerCount = Questions.getAnswerCount(questionId);
        // The title normally sits 5 px from the top. In the timed duel it goes below the timer
        // box.
        int titleY = 5;
        if (modeSelection == 3) {
            PanelItem timerBox = PanelItem.fromSprite(90);
            timerBox.bounds.alignRight(questionFrame.bounds);
            timerBox.bounds.alignTop(questionFrame.bounds);
            titleY = timerBox.bounds.getHeight2() + 1;
            // Chooses which player's time updateDuelQuestion records.
            if (answerPhase == 0) {
                timedPlayer = 'B';
            } else {
                timedPlayer = 'D';
            }
            // Added on layer 2 as the third item, since no arrows were added before it.
            panel.add(timerBox, 2);
        }
        // Title built from parts 0 and 2 of text 91, the question number counted from 1, and the
        // name of the player on turn.
        String title = new StringBuffer().append(Texts.getPart(91, 0)).append(questionNumber + 1).append(" ")
                .append(Texts.getPart(91, 2)).append(" ")
                .append(answerPhase == 0 ? nameField.getText() : rankField.getText()).toString();
        int titleWidth = Fonts.stringWidth(title, 0) + 3;
        // Sized to the text width plus 3 px.
        PanelItem titleItem = PanelItem.fromText(title, new Rect(0, 0, titleWidth, 100), 0, 16711935, -1);
        titleItem.bounds.centerHorizontally(panel.bounds, false);
        titleItem.bounds.alignTop(screenBounds);
        titleItem.bounds.translate(0, titleY);
        titleItem.setImage(null, 16711935, -1);
        panel.add(titleItem, 0);
        if (modeSelection != 3) {
            drawQuestion(questionId, questionFrame, panel);
        } else {
            // Timed duel: a riddle with a text answer
            titleItem.bounds.moveTo(10, 0);
            // In the timed duel the title moves to the top-left corner and shows only the player's
            // name.
            titleItem.setLabel(answerPhase == 0 ? nameField.getText() : rankField.getText());
            // The riddle is the one picked in enterState41, the same one for both players.
            String riddleText = Texts.get(Riddles.getQuestionText(duelRiddle));
            Rect textArea = new Rect(screenBounds.left + 10, 30, screenBounds.right - 25, 80);
            PanelItem riddleItem = new PanelItem(questionFrame.bounds);
            riddleItem.setText(riddleText, textArea, 0);
            decorateFrame(riddleItem, true);
            // Added to panels[0], which is the panel built above.
            panels[0].add(riddleItem, 0);
            PanelItem riddleImage = PanelItem.fromSprite(Riddles.getImage(duelRiddle));
            riddleImage.bounds.alignBottom(questionFrame.bounds);
            riddleImage.bounds.centerHorizontally(questionFrame.bounds, false);
            panel.add(riddleImage, 0);
            String answerHint = Texts.get(Riddles.getAnswerText(duelRiddle));
            // The field accepts as many characters as the expected answer has.
            timedInput = new InputField(new Rect(10, 0, 138, 12));
            timedInput.maxLength = answerHint.length();
            timedInput.bounds.alignBottom(screenBounds);
            timedInput.bounds.alignRight(screenBounds);
            timedInput.bounds.translate(20, -10);
            timedInput.setFocused(true);
            timedInput.setImage(null, 16711935, -1);
            // The field is added last. updateDuelQuestion reads the typed text from the panel's
            // last item.
            panel.add(timedInput, 0);
            // The first character of the answer chooses the input mode: 5 for a lowercase letter,
            // 2 for a digit. Other answers keep the default mode.
            char firstChar = answerHint.charAt(0);
            if (firstChar >= 'a' && firstChar <= 'z') {
                timedInput.setInputMode(5);
            } else if (firstChar >= '0' && firstChar <= '9') {
                timedInput.setInputMode(2);
            }
        }
        // The answer box is filled only in the multiple-choice modes.
        answerIndex = 0;
        if (modeSelection != 3) {
            drawAnswer(questionId, answerIndex, answerPanel);
        }
        currentPanel = answerPanel;
    }

    public final void updateDuelQuestion() {
        if (modeSelection == 3) {
            Panel panel = panels[0];
            // Item 2 is the timer box, because the timed duel adds no arrows before it.
            PanelItem timerBox = panel.getItem(2);
            long elapsed;
            // getElapsed returns -1 when the timer has no value. The times then stay as they are.
            if ((elapsed = Timers.getElapsed(sessionTimerId)) != -1L) {
                if (timedPlayer == 'B') {
                    // The first player's time is the whole elapsed time in seconds, also kept in
                    // timeOffset.
                    firstPlayerTime = (int) (elapsed / 1000L);
                    timeOffset = firstPlayerTime;
                } else {
                    // The second player's time is measured from where the first one stopped. For
                    // example, 110 s elapsed and a first time of 47 give 63 s.
                    secondPlayerTime = (int) (elapsed / 1000L) - (int) timeOffset;
                }
            }
            // The time text is measured with font 3 and centred in the timer box on every frame.
            int timeWidth = Fonts.textWidth(formatPlayerTime(timedPlayer == 'B'), 3);
            Rect timeArea = new Rect(0, 2, timeWidth, 11);
            timeArea.center(timerBox.bounds, true);
            timerBox.setText(formatPlayerTime(timedPlayer == 'B'), timeArea, 3);
        }
        if (Events.poll(93)) {
            // Record the answer of the current player: bits 0-9 first player, 10-19 second
            switch (answerPhase) {
                // Player 1 uses bit questionNumber. Each answer sets or clears it, so a repeated
                // answer overwrites the earlier result.
                case 0:
                    if (modeSelection != 3) {
                        if (Questions.isCorrect(questionId, answerIndex)) {
                            answeredMask |= 1 << questionNumber;
                            break;
                        }
                        answeredMask &= ~(1 << questionNumber);
                        break;
                    }
                    // The timed duel checks the typed text of the last panel item against the
                    // riddle.
                    if (Riddles.check(duelRiddle, panels[0].getItem(panels[0].itemCount - 1).getText())) {
                        answeredMask |= 1 << questionNumber;
                        break;
                    }
                    answeredMask &= ~(1 << questionNumber);
                    break;
                case 1:
                    if (modeSelection != 3) {
                        if (Questions.isCorrect(questionId, answerIndex)) {
                            // Player 2 uses bit 10 + questionNumber. Java gives + a higher
                            // precedence than <<, so this shifts by 10 + questionNumber.
                            answeredMask |= 1 << 10 + questionNumber;
                            break;
                        }
                        answeredMask &= ~(1 << 10 + questionNumber);
                        break;
                    }
                    if (Riddles.check(duelRiddle, panels[0].getItem(panels[0].itemCount - 1).getText())) {
                        answeredMask |= 1 << 10 + questionNumber;
                        break;
                    }
                    answeredMask &= ~(1 << 10 + questionNumber);
                    break;
                default:
                    break;
            }
            // Turns alternate between 0 and 1. After both players, the next question number
            // starts.
            answerPhase++;
            if (2 == answerPhase) {
                answerPhase = 0;
                questionNumber++;
                // The duel ends after 10 questions, or after the single riddle of the timed duel,
                // by turning the confirm into 102.
                if (questionNumber == 10 || modeSelection == 3 && questionNumber == 1) {
                    Events.remap(93, 102);
                }
            }
        }
        // Event 84 goes back one turn. Going back from player 1 returns to player 2 of the
        // previous question, and questionNumber never drops below 0.
        if (Events.poll(84)) {
            Questions.previous();
            if (answerPhase >= 0) {
                answerPhase--;
                if (-1 == answerPhase) {
                    answerPhase += 2;
                    if (0 < questionNumber) {
                        questionNumber--;
                    }
                }
            }
        }
        // Arrow keys are handled only in the multiple-choice modes.
        if (modeSelection != 3) {
            handleInput();
        }
    }

    public final void enterDuelResult() {
        // correctCount and wrongAnswerCount hold the points of the first and the second player.
        wrongAnswerCount = 0;
        correctCount = 0;
        // Counts the set bits among 0-9 for the first player and 10-19 for the second.
        for (int idx = 0; idx < 10; idx++) {
            if ((answeredMask & 1 << idx) != 0) {
                correctCount++;
            }
            if ((answeredMask & 1 << 10 + idx) != 0) {
                wrongAnswerCount++;
            }
        }
        // Mode 1 doubles the points and mode 2 quadruples them. For example, 6 and 4 correct in
        // mode 2 give 24 against 16.
        if (modeSelection == 1) {
            correctCount <<= 1;
            wrongAnswerCount <<= 1;
        } else if (modeSelection == 2) {
            correctCount <<= 2;
            wrongAnswerCount <<= 2;
        }
        // Message 31 is chosen when the first player leads, 32 when the second leads, and 33 on a
        // tie.
        if (correctCount > wrongAnswerCount) {
            Messages.select(31);
        } else if (wrongAnswerCount > correctCount) {
            Messages.select(32);
        } else {
            Messages.select(33);
        }
        clearPanels();
        showMessage(null, -1, Texts.get(8), 91);
        showHint(18, 46);
        // Thirty-five slots, more than the other message screens, because enterState46 later
        // appends the result items to this panel.
        Panel panel = new Panel(35, screenBounds, null, null);
        setPanel(panel, 0);
        buildScoreLayout(panel);
        // Time tracking for both players ends here.
        timedPlayer = 'A';
        if (waitTimerId == -1) {
            waitTimerId = Timers.create(25, 76, true);
        } else {
            Timers.reset(waitTimerId);
        }
        frameIndex = -1;
        animPhase = 1;
    }

    public final void updateDuelResult() {
        updateState10();
    }

    public final void enterBonusMessage() {
        // The random offset chooses between two bonus messages.
        int offset = Questions.random(2);
        // Below a best score of 110 a locked notice with text 67 is shown. The right key posts
        // 138.
        if (Records.scores[0] < 110) {
            // Locked until a score of 110 is reached
            clearPanels();
            // The notice box is sized to the wrapped line count of the text, as in
            // enterExplanation.
            PanelItem messageBox = PanelItem.fromSprite(83);
            Panel panel = new Panel(2, screenBounds, null, null);
            setPanel(panel, 0);
            panel.add(messageBox, 0);
            String lockedText = Texts.get(67);
            Rect area = new Rect(messageBox.bounds);
            area.growBy(-20, 0);
            int lines = Fonts.wrap(lockedText, area, 0).length - 1;
            messageBox.setText(lockedText, area, 2);
            area.growBy(0, -messageBox.bounds.getHeight2() + lines * Fonts.lineHeights[2]);
            area.center(messageBox.bounds, false);
            area.translate(0, 5);
            PanelItem frame = PanelItem.fromSprite(81);
            frame.bounds.centerHorizontally(screenBounds, false);
            panel.add(frame, 5);
            messageBox.setText(lockedText, area, 0);
            messageBox.textAlign = 1;
            messageBox.bounds.centerHorizontally(screenBounds, false);
            messageBox.bounds.translate(0, 25);
            showMessage(null, -1, Texts.get(1), 138);
            return;
        }
        // Message 34 plus the offset.
        Messages.select(34 + offset);
        clearPanels();
        showMessage(null, -1, Texts.get(8), 91);
        showHint(18, 46);
        Panel panel = new Panel(15, screenBounds, null, null);
        setPanel(panel, 0);
        buildScoreLayout(panel);
        // The IQ test counters are reset with the bonus messages.
        questionInSet = 0;
        setIndex = 0;
        if (waitTimerId == -1) {
            waitTimerId = Timers.create(25, 76, true);
        } else {
            Timers.reset(waitTimerId);
        }
        frameIndex = -1;
        animPhase = 1;
    }

    public final void updateBonusMessage() {
        // Locked screens have no animation to run.
        if (Records.scores[0] < 110) {
            return;
        }
        updateState10();
    }

    public final void enterRiddleMenu() {
        // Sound 3 is queued. updateState16 plays it.
        Sound.pendingSound = 3;
        clearPanels();
        // The message tick timer is removed so it does not post 76 on the list.
        if (waitTimerId >= 0) {
            Timers.remove(waitTimerId);
            waitTimerId = -1;
        }
        // Keep the selected riddle inside the visible range
        if (selectedIndex < scrollStart) {
            // Example: with window 0-2 and riddle 5 selected, the window becomes 3-5.
            scrollStart = selectedIndex;
            scrollEnd = scrollStart + 2;
        } else if (selectedIndex > scrollEnd) {
            scrollEnd = selectedIndex;
            scrollStart = scrollEnd - 2;
        }
        int rowY = 35;
        // Rows are the height of sprite 7 plus 9 px apart, starting at y 35.
        int rowHeight = 9 + Sprites.images[7].getHeight();
        // The icon is centred on x 9 + the width of sprite 7.
        int iconX = 9 + Sprites.images[7].getWidth() - Sprites.images[8].getWidth() / 2;
        Panel panel = new Panel(11, screenBounds, null, null);
        setPanel(panel, 0);
        // The arrays have visiblePanelCount slots and are indexed from scrollStart, so the window
        // must span exactly three riddles.
        PanelItem[] icons = new PanelItem[visiblePanelCount];
        MenuItem[] entries = new MenuItem[visiblePanelCount];
        // The selection marker (sprite 10) is 20 px inside the entry, and its height is centred on
        // the height of sprite 7.
        Rect selectionRect = new Rect(20, 0, Sprites.images[10].getWidth() + 20, Sprites.images[10].getHeight());
        Rect checkRect = new Rect(87);
        selectionRect.centerVertically(new Rect(7), false);
        // Each row adds its entry and then its icon. Entries are items 0, 2, 4 and icons items 1,
        // 3, 5, and updateState16 relies on that order.
        for (int idx = scrollStart; idx <= scrollEnd; idx++) {
            icons[idx - scrollStart] = PanelItem.fromSprite(8);
            icons[idx - scrollStart].bounds.translate(iconX, rowY);
            checkRect.center(icons[idx - scrollStart].bounds, true);
            // Solved riddles show sprite 87 and unsolved ones sprite 86.
            icons[idx - scrollStart].setOverlay(checkRect, 16711935, Records.solved[idx] ? 87 : 86, true);
            // The riddle names are parts of text 88. Every entry posts 91.
            entries[idx - scrollStart] = MenuItem.create(9, rowY, Texts.getPart(88, idx), 7, 18, 91, 2);
            boolean selected;
            if (idx == selectedIndex) {
                selected = true;
                entries[idx - scrollStart].setSelected(true);
            } else {
                selected = false;
            }
            // The marker is shown on the selected row only.
            entries[idx - scrollStart].setOverlay(selectionRect, 16711935, 10, selected);
            rowY += rowHeight;
            panel.add(entries[idx - scrollStart], 0);
            panel.add(icons[idx - scrollStart], 0);
        }
        // The frame is added last, on layer 5.
        PanelItem frame = PanelItem.fromSprite(81);
        frame.bounds.centerHorizontally(screenBounds, false);
        panel.add(frame, 5);
        // Left key text 71 posts 133. Right key text 1 posts 84.
        showMessage(Texts.get(71), 133, Texts.get(1), 84);
        // The centre hint posts 103.
        showHint(18, 103);
    }

    /**
     * Scrolls the riddle list and updates the entries when the visible range changes.
     */
    public final void updateState16() {
        int scrollChanged = 0;
        // The queued sound is passed to the player on every frame while it is pending.
        if (Sound.pendingSound != -1) soundPlayer.play(Sound.pendingSound);
        // Key events 13 and 12 are turned into 57 and 58.
        Events.remap(13, 57);
        Events.remap(12, 58);
        if (Events.poll(57)) {
            // Seven riddles, 0-6. Moving down past riddle 6 is cancelled.
            if (selectedIndex < 6) {
                selectedIndex++;
                // When the selection leaves the window, the window slides by one and the event is
                // cancelled. The rows are then relabelled instead of moving the selection.
                if (selectedIndex > scrollEnd) {
                    scrollChanged = 1;
                    scrollStart++;
                    scrollEnd++;
                    Events.cancel(57);
                }
            } else {
                Events.cancel(57);
            }
        }
        if (Events.poll(58)) {
            if (selectedIndex > 0) {
                selectedIndex--;
                if (selectedIndex < scrollStart) {
                    scrollChanged = 1;
                    scrollStart--;
                    scrollEnd--;
                    Events.cancel(58);
                }
            } else {
                Events.cancel(58);
            }
        }
        // On a scroll, the icons and names of the three rows are redrawn in place for the new
        // window.
        if (scrollChanged != 0) {
            Panel sum = panels[0];
            Rect area = new Rect(87);
            // Steps by 2: item idx is the entry and idx + 1 its icon, in the order enterRiddleMenu
            // added them.
            for (int idx = 0; idx < 2 * visiblePanelCount; idx += 2) {
                PanelItem optionIcon = sum.getItem(idx + 1);
                area.center(optionIcon.bounds, true);
                optionIcon.setOverlay(area, 16711935, Records.solved[scrollStart + idx / 2] ? 87 : 86, true);
                // The name is centred horizontally in the width of sprite 7, assuming an 11 px
                // high text.
                int textWidth = Fonts.textWidth(Texts.getPart(88, scrollStart + idx / 2), 0);
                int frameWidth = Sprites.images[7].getWidth();
                int frameHeight = Sprites.images[7].getHeight();
                Rect textArea = new Rect((frameWidth - textWidth) / 2,
                                                (frameHeight - 11) / 2,
                                                frameWidth,
                                                frameHeight);
                sum.getItem(idx).setText(Texts.getPart(88, scrollStart + idx / 2), textArea, 0);
            }
        }
    }

    public final void enterState13() {
        // The riddle screen is rebuilt from scratch each time it is entered.
        clearPanels();
        if (waitTimerId >= 0) {
            Timers.remove(waitTimerId);
            waitTimerId = -1;
        }
        // The riddle timer is created once with a 1000 ms tick that posts 42.
        if (recordTimerId < 0)
            recordTimerId = Timers.create(recordDuration, 42, true);
        // The timer is configured to start from the saved time in Records.elapsed. The clock thus
        // continues across visits and sessions.
        Timers.configure(recordTimerId, (int) Records.elapsed, recordDuration, 42, true);
        Panel panel = new Panel(15, screenBounds, null, null);
        setPanel(panel, 0);
        // Item 0 is the riddle title, item 1 the frame and item 2 the timer box that updateState13
        // reads.
        PanelItem title = PanelItem.fromLabel(Texts.getPart(88, selectedIndex));
        title.bounds.centerHorizontally(panel.area, false);
        title.bounds.moveTo(10, 3);
        title.setImage(null, 16711935, -1);
        panel.add(title, 0);
        PanelItem questionFrame = PanelItem.fromSprite(82);
        questionFrame.bounds.centerHorizontally(screenBounds, true);
        panel.add(questionFrame, 5);
        PanelItem timerBox = PanelItem.fromSprite(90);
        timerBox.bounds.alignRight(screenBounds);
        timerBox.bounds.alignTop(screenBounds);
        panel.add(timerBox, 0);
        // The clock runs only while the selected riddle is unsolved.
        if (Records.solved[selectedIndex]) Timers.pause(recordTimerId);
        else Timers.start(recordTimerId);
        String questionText = Texts.get(Riddles.getQuestionText(selectedIndex));
        Rect frameRect = new Rect(screenBounds.left + 10, 30, screenBounds.right - 25, 80);
        PanelItem riddleItem = new PanelItem(questionFrame.bounds);
        riddleItem.setText(questionText, frameRect, 0);
        decorateFrame(riddleItem, true);
        panels[0].add(riddleItem, 0);
        PanelItem questionImage = PanelItem.fromSprite(Riddles.getImage(selectedIndex));
        questionImage.bounds.alignBottom(questionFrame.bounds);
        questionImage.bounds.centerHorizontally(questionFrame.bounds, false);
        panel.add(questionImage, 0);
        String answerHint = Texts.get(Riddles.getAnswerText(selectedIndex));
        timedInput = new InputField(new Rect(10, 0, 138, 12));
        // The input field accepts as many characters as the expected answer has.
        timedInput.maxLength = answerHint.length();
        timedInput.bounds.alignBottom(screenBounds);
        timedInput.bounds.alignRight(screenBounds);
        timedInput.bounds.translate(20, -10);
        timedInput.setFocused(true);
        timedInput.setImage(null, 16711935, -1);
        panel.add(timedInput, 1);
        char cs;
        // The first character of the answer chooses the input mode: 5 for a lowercase letter, 2
        // for a digit.
        if ((cs = answerHint.charAt(0)) >= 'a' && cs <= 'z') timedInput.setInputMode(5);
        else if (cs >= '0' && cs <= '9') timedInput.setInputMode(2);
        PanelItem answerPanel = PanelItem.fromSprite(80);
        panel.add(answerPanel, 5);
        answerPanel.bounds.alignRight(screenBounds);
        answerPanel.bounds.alignBottom(screenBounds);
        // A notice (text 89) is prepared. It is added only if this riddle is already solved.
        String solvedText = Texts.get(89);
        PanelItem solvedNotice = PanelItem.fromSprite(83);
        solvedNotice.setText(solvedText, new Rect(0, 0, Fonts.stringWidth(solvedText, 2), Fonts.getHeight(2)), 2);
        solvedNotice.textRect.center(solvedNotice.bounds, true);
        solvedNotice.bounds.center(screenBounds, false);
        // noticeDismissed is false exactly when the notice is shown. The first press of 72 then only
        // closes the notice.
        noticeDismissed = !Records.solved[selectedIndex];
        if (Records.solved[selectedIndex]) panel.add(solvedNotice, 0);
        // Left key text 2 posts 19. Right key text 1 posts 82. The centre hint posts 72.
        showMessage(Texts.get(2), 19, Texts.get(1), 82);
        showHint(18, 72);
    }

    public final void updateState13() {
        if (Events.poll(72)) {
            // The first press removes the solved notice, the last item. Later presses are turned
            // into 93 to submit the answer.
            if (!noticeDismissed) panels[0].removeLast(1);
            Events.beginUpdate();
            if (noticeDismissed) Events.remap(72, 93);
            noticeDismissed = true;
            Events.endUpdate(0);
        }
        // Key events 14 and 15 are turned into 96 and 77 to step through the riddles.
        Events.remap(14, 96);
        Events.remap(15, 77);
        Panel sum = panels[0];
        // Item 2 is the timer box added in enterState13.
        PanelItem timerBox = sum.getItem(2);
        String timerText = "00:00";
        int elapsed;
        // "00:00" is shown when the timer has no value.
        if ((elapsed = (int) Timers.getElapsed(recordTimerId)) != -1) {
            // Example: 754000 ms give 12 minutes and 34 seconds, shown as "12:34". Values below 10
            // get a leading zero.
            int minutes = elapsed / 1000 / 60;
            int seconds = elapsed / 1000 % 60;
            timerText = new StringBuffer().append(minutes > 9 ? "" : "0").append(minutes % 100)
                            .append(":").append(seconds > 9 ? "" : "0")
                            .append(seconds % 100).toString();
        }
        int timeWidth = Fonts.textWidth(timerText, 3);
        Rect timeArea = new Rect(0, 3, timeWidth, 11);
        timeArea.center(timerBox.bounds, true);
        timerBox.setText(timerText, timeArea, 3);
        if (Events.poll(77)) {
            selectedIndex++;
            // The riddle index wraps from 6 to 0, and from 0 back to 6 when going down.
            if (7 == selectedIndex) selectedIndex = 0;
        }
        if (Events.poll(96)) {
            selectedIndex--;
            if (-1 == selectedIndex) selectedIndex += 7;
        }
    }

    public final void exitState33() {
        // The clock is paused and its time saved, so enterState13 resumes from it.
        Timers.pause(recordTimerId);
        Records.elapsed = Timers.getElapsed(recordTimerId);
        Records.save();
        InputField.reset();
    }

    public final void enterState34() {
        String userInput = timedInput.getText();
        Panel sum = panels[0];
        // The typed text is checked once on entry. A correct answer marks the riddle solved and is
        // saved at once.
        lastAnswerCorrect = Riddles.check(selectedIndex, userInput);
        Sound.pendingSound = lastAnswerCorrect ? 14 : 15;
        if (lastAnswerCorrect) Records.solved[selectedIndex] = true;
        Records.save();
        PanelItem verdict;
        if (lastAnswerCorrect) {
            verdict = PanelItem.fromSprite(89);
        } else {
            verdict = PanelItem.fromSprite(88);
        }
        sum.add(verdict, 0);
        verdict.bounds.center(screenBounds, false);
        verdictHeight = verdict.bounds.getHeight2();
        verdictWidth = verdict.bounds.getWidth2();
        // The verdict starts 0 px wide. Its full size was stored just before.
        verdict.bounds.setSize(0, -1);
        panels[1] = null;
        // The 25 ms repeating timer that posts 76 is created once and then only reset.
        if (verdictTimerId < 0) verdictTimerId = Timers.create(25, 76, true);
        else Timers.reset(verdictTimerId);
        stepCounter = 0;
        frameIndex = -1;
        animPhase = 1;
    }

    public final void updateState34() {
        if (Sound.pendingSound != -1) { soundPlayer.play(Sound.pendingSound); }
        // The reveal waits until the verdict sound has been handed to the player.
        if (Events.poll(76) && Sound.pendingSound == -1) {
            // Five width steps follow verdictWidth - timeSteps, as in the practice verdict.
            if (stepCounter < timeSteps.length) {
                selectedPanelItem = panels[0].getItem(panels[0].itemCount - 1);
                selectedPanelItem.bounds.setSize(verdictWidth - timeSteps[stepCounter], verdictHeight);
                stepCounter++;
            } else {
                stepCounter++;
                // After the reveal, 30 more ticks pass. Then 99 follows a correct answer and 105 a
                // wrong one.
                if ((stepCounter - timeSteps.length) >= 30) {
                    if (verdictTimerId >= 0) Timers.remove(verdictTimerId);
                    verdictTimerId = -1;
                    if (lastAnswerCorrect) Events.post(99);
                    else Events.post(105);
                }
            }
        }
        // Event 40 skips the wait once the image is fully shown.
        if (Events.poll(40) && stepCounter >= timeSteps.length) {
            Events.beginUpdate();
            if (lastAnswerCorrect) Events.post(99);
            else Events.post(105);
            if (verdictTimerId >= 0) { Timers.remove(verdictTimerId); verdictTimerId = -1; }
            Events.endUpdate(0);
        }
    }

    public final void enterState35() {
        clearPanels();
        // The message is chosen as 36 plus a random offset.
        Messages.select(Questions.random(6) + 36);
        Panel sum = new Panel(15, screenBounds, null, null);
        setPanel(sum, 0);
        buildScoreLayout(sum);
        // allRiddlesSolved stays false unless the search below finds every riddle solved. updateState10
        // posts 104 at the end when it is set.
        allRiddlesSolved = false;
        if (Records.solved[selectedIndex]) {
            // Look for the next unsolved riddle
            int idx = selectedIndex;
            // Walks forward from the current riddle with wrap-around. The search stops at the
            // first unsolved riddle or on returning to the start.
            while (true) {
                if (7 == ++idx) idx = 0;
                if (!Records.solved[idx] || idx == selectedIndex) break;
            }
            // Returning to the start means all seven riddles are solved. The right key then posts
            // 104 instead of 91.
            if (idx == selectedIndex) {
                allRiddlesSolved = true; // all riddles are solved
                showMessage(null, -1, Texts.get(8), 104);
                showHint(18, 46);
            } else {
                // For example, with riddles 1, 2 and 3 solved and riddle 1 selected, the search
                // stops at 4, which becomes the selected riddle.
                selectedIndex = idx;
                showMessage(null, -1, Texts.get(8), 91);
                showHint(18, 46);
            }
        }
        // The shared tick timer is reused, and the animation restarts at phase 1.
        if (waitTimerId == -1) waitTimerId = Timers.create(25, 76, true);
        else Timers.reset(waitTimerId);
        frameIndex = -1;
        animPhase = 1;
    }

    public final void updateState35() { this.updateState10(); }

    public final void enterState36() {
        selectedIndex = 0;
        // All riddles are marked unsolved and the selection returns to the first riddle.
        for (int idx = 0; idx < 7; idx++) Records.solved[idx] = false;
        clearPanels();
        // The message is chosen as 48 plus a random offset.
        Messages.select(48 + Questions.random(2));
        Panel sum = new Panel(15, screenBounds, null, null);
        setPanel(sum, 0);
        buildScoreLayout(sum);
        int timeMsg = 91;
        noTimeRecord = false;
        // noTimeRecord is set when the clock exceeds the fifth best time, or when that slot holds 0.
        // The clock and the saved time then restart at 0.
        if (Timers.getElapsed(recordTimerId) > Records.times[4] || Records.times[4] == 0L) {
            timeMsg = 90;
            noTimeRecord = true;
            Records.elapsed = 0L;
            Timers.reset(recordTimerId);
        }
        // The right key posts 90 when noTimeRecord is set and 91 otherwise, matching the event
        // updateState10 posts at the end.
        showMessage(null, -1, Texts.get(8), timeMsg);
        showHint(18, 46);
        if (waitTimerId == -1) waitTimerId = Timers.create(25, 76, true);
        else Timers.reset(waitTimerId);
        frameIndex = -1;
        animPhase = 1;
    }

    public final void updateState36() {
        this.updateState10();
    }

    /**
     * Shows the table of the five best riddle times.
     */
    public final void showScoreboard() {
        // The rows start below the heading sprite 93, 26 px down, and sit right of sprite 91.
        int rowY = 26 + Sprites.images[93].getHeight();
        int rightMargin = 12 + Sprites.images[91].getWidth();
        clearPanels();
        // Resetting the time table fills in the default names and times of 7 to 11 minutes, stored
        // in milliseconds.
        if (tableToReset == 2) {
            // Reset the time table
            for (int idx = 0; idx < 5; idx++) {
                Records.timeNames[idx] = new String(Records.defaultNames[idx]);
                Records.times[idx] = (7 + idx) * 60000;
            }
            Records.save();
            // tableToReset is cleared after the reset so the table is not reset again on the next
            // visit.
            tableToReset = 0;
        }
        boolean warnTimes = false;
        // After the riddle flow (states 36 and 37) the right key shows text 4 and posts 91 instead
        // of 112.
        if (previousState == 37 || previousState == 36) warnTimes = true;
        showMessage(
            Texts.get(71),
            113,
            warnTimes ? Texts.get(4) : Texts.get(1),
            warnTimes ? 91 : 112);
        Panel panelA = new Panel(9, screenBounds, null, null);
        PanelItem frame = PanelItem.fromSprite(81);
        frame.bounds.centerHorizontally(panelA.bounds, false);
        panelA.add(frame, 5);
        PanelItem heading = PanelItem.fromSprite(93);
        heading.bounds.centerHorizontally(screenBounds, false);
        heading.bounds.translate(0, 18);
        panelA.add(heading, 0);
        PanelItem scoreItem = PanelItem.fromSprite(91);
        scoreItem.bounds.translate(12, 49);
        panelA.add(scoreItem, 0);
        PanelItem[] scoreLabels = new PanelItem[5];
        for (int idx = 0; idx < 5; idx++) {
            String name = Records.timeNames[idx].trim();
            // Each row is padded with dots so the name and the time fill the same width.
            int nameWidth = frame.bounds.getWidth2() - frame.bounds.left - rightMargin;
            int nameSpace = nameWidth - Fonts.stringWidth(name, 0);
            String timeText = formatDuration((int) (Records.times[idx] / 1000L));
            int timeSpace = nameSpace - Fonts.stringWidth(timeText, 0);
            // Example: 120 px for the row, a 40 px name, a 30 px time and a 3 px dot give 16 dots.
            int dots = timeSpace / Fonts.stringWidth(".", 0);
            // Fill the space between name and time with dots
            for (int fill = 0; fill < dots; fill++) name = new StringBuffer().append(name).append(".").toString();
            // The label is the name, the dots and the time, for example "Ann....2m,5s".
            scoreLabels[idx] = PanelItem.fromLabel(new StringBuffer().append(name).append(timeText).toString());
            scoreLabels[idx].bounds.translate(rightMargin, rowY);
            scoreLabels[idx].setImage(null, 16711935, -1);
            rowY += 18;
            panelA.add(scoreLabels[idx], 0);
        }
        setPanel(panelA, 0);
        // Coming from state 35 the table is shown inactive and without soft keys.
        if (previousState == 35) {
            panelA.setActive(false);
            panels[1] = null;
        }
        // Sound 9 plays through updateState39.
        Sound.pendingSound = 9;
    }

    public final void updateState39() { if (Sound.pendingSound != -1) { soundPlayer.play(Sound.pendingSound); } }

    /**
     * Shows the table of the five best IQ scores.
     */
    public final void enterState40() {
        int rowY = 26 + Sprites.images[93].getHeight();
        int rightMargin = 12 + Sprites.images[91].getWidth();
        clearPanels();
        // Resetting the score table also resets the riddles and the saved riddle time. The scores
        // become 100, 90, 80, 70 and 60.
        if (tableToReset == 1) {
            // Reset the score table and the riddles
            for (int idx = 0; idx < 5; idx++) {
                Records.scoreNames[idx] = new String(Records.defaultNames[idx]);
                Records.scores[idx] = 100 - idx * 10;
            }
            for (int idx = 0; idx < 7; idx++) Records.solved[idx] = false;
            Records.elapsed = 0L;
            Records.save();
            tableToReset = 0;
        }
        boolean newRecord = false;
        // After the name entry (45) or the score screen (19) only a confirm key (text 7, event 91)
        // is shown.
        if (previousState == 45 || previousState == 19) newRecord = true;
        showMessage(
            newRecord ? null : Texts.get(71),
            newRecord ? -1 : 114,
            newRecord ? Texts.get(7) : Texts.get(1),
            newRecord ? 91 : 112);
        if (newRecord) showHint(18, 91);
        Panel panelA = new Panel(9, screenBounds, null, null);
        PanelItem frame = PanelItem.fromSprite(81);
        frame.bounds.centerHorizontally(panelA.bounds, false);
        panelA.add(frame, 5);
        PanelItem heading = PanelItem.fromSprite(93);
        heading.bounds.centerHorizontally(screenBounds, false);
        heading.bounds.translate(0, 18);
        panelA.add(heading, 0);
        PanelItem scoreItem = PanelItem.fromSprite(91);
        scoreItem.bounds.translate(12, 49);
        panelA.add(scoreItem, 0);
        PanelItem[] scoreLabels = new PanelItem[5];
        for (int idx = 0; idx < 5; idx++) {
            String name = Records.scoreNames[idx].trim();
            int nameWidth = frame.bounds.getWidth2() - frame.bounds.left - rightMargin;
            int nameSpace = nameWidth - Fonts.stringWidth(name, 0);
            int scoreSpace = nameSpace - Fonts.stringWidth(new StringBuffer().append("").append(Records.scores[idx]).toString(), 0);
            // Each row is padded with dots as in the time table, then the score is appended.
            int dots = scoreSpace / Fonts.stringWidth(".", 0);
            for (int fill = 0; fill < dots; fill++) name = new StringBuffer().append(name).append(".").toString();
            scoreLabels[idx] = PanelItem.fromLabel(new StringBuffer().append(name).append(Records.scores[idx]).toString());
            scoreLabels[idx].bounds.translate(rightMargin, rowY);
            scoreLabels[idx].setImage(null, 16711935, -1);
            rowY += 18;
            panelA.add(scoreLabels[idx], 0);
        }
        setPanel(panelA, 0);
        // Sound 8 plays through updateState40.
        Sound.pendingSound = 8;
    }

    public final void updateState40() { if (Sound.pendingSound != -1) soundPlayer.play(Sound.pendingSound); }

    public final void enterState38() {
        Panel sum = panels[0];
        sum.setActive(false);
        PanelItem messageBox = PanelItem.fromSprite(83);
        sum.add(messageBox, 0);
        messageBox.bounds.center(screenBounds, false);
        Rect textRect = new Rect("NOT YET IMPLEMENTED...", 0);
        textRect.center(messageBox.bounds, false);
        textRect.translate(-messageBox.bounds.left, -messageBox.bounds.top);
        messageBox.setText("NOT YET IMPLEMENTED...", textRect, 0);
        panels[1] = null;
        countdownTimer = Timers.create(2000, 101, false);
        Timers.start(countdownTimer);
    }

    public final void exitState38() {
        Panel sum = panels[0];
        sum.removeLast(1);
        sum.setActive(true);
    }

    /**
     * Handles editing the names of the two duel players.
     */
    public final void updateState41() {
        // The locked timed-duel notice has nothing to edit.
        if (Records.scores[0] < 110 && modeSelection == 3) return;
        // Event 84 is turned into 119, which leaves the name entry.
        if (Events.poll(84)) {
            Events.beginUpdate();
            Events.post(119);
            Events.endUpdate(0);
        }
        // Capitalise the first letter of each name
        String nameText;
        // The first letter of each name is turned to uppercase while typing.
        if ((nameText = nameField.getText()).length() > 0) {
            char firstChar;
            if (Character.isLowerCase(firstChar = nameText.charAt(0))) {
                char upper = Character.toUpperCase(firstChar);
                String capitalized = new StringBuffer().append(upper).append(nameText.substring(1)).toString();
                nameField.setInput(capitalized);
            }
        } else if (nameField.getText().trim().length() == 0) Events.remap(91, -1);
        else Events.remap(-1, 91);
        String rankText;
        if ((rankText = rankField.getText()).length() > 0) {
            char firstChar;
            if (Character.isLowerCase(firstChar = rankText.charAt(0))) {
                char upper = Character.toUpperCase(firstChar);
                String capitalized = new StringBuffer().append(upper).append(rankText.substring(1)).toString();
                rankField.setInput(capitalized);
            }
        } else if (rankField.getText().trim().length() == 0) Events.remap(91, -1);
        else Events.remap(-1, 91);
        // Keys 13 and 12 move the focus between the two name fields.
        if (Events.poll(13) || Events.poll(12)) {
            if (nameField.isFocused()) {
                rankField.setFocused(true);
                nameField.setFocused(false);
                nameEditFlag = true;
            } else {
                nameEditFlag = false;
                nameField.setFocused(true);
                rankField.setFocused(false);
            }
        }
        // Event 76 starts the duel only when the second field has focus, both names are non-empty
        // and the two names differ. Otherwise 76 moves the focus to the second field.
        if (nameEditFlag && rankField.isFocused() && rankField.getText().length() != 0 && nameField.getText().length() != 0
                && rankField.getText().compareTo(nameField.getText()) != 0)
            Events.remap(76, 116);
        if (Events.poll(76)) {
            nameEditFlag = true;
            nameField.setFocused(false);
            rankField.setFocused(true);
        }
    }

    public final void enterState41() {
        clearPanels();
        // Below a best score of 110 the timed duel is locked. Instead a notice with text 67 is
        // shown, and its right key posts 119.
        if (Records.scores[0] < 110 && modeSelection == 3) {
            // The timed duel is locked until a score of 110 is reached
            PanelItem messageBox = PanelItem.fromSprite(83);
            Panel lockedPanel = new Panel(2, screenBounds, null, null);
            setPanel(lockedPanel, 0);
            lockedPanel.add(messageBox, 0);
            String lockedText = Texts.get(67);
            Rect lockedArea = new Rect(messageBox.bounds);
            lockedArea.growBy(-20, 0);
            int lines = Fonts.wrap(lockedText, lockedArea, 0).length - 1;
            messageBox.setText(lockedText, lockedArea, 2);
            lockedArea.growBy(0, -messageBox.bounds.getHeight2() + lines * Fonts.lineHeights[2]);
            lockedArea.center(messageBox.bounds, false);
            lockedArea.translate(0, 5);
            PanelItem frame = PanelItem.fromSprite(81);
            frame.bounds.centerHorizontally(screenBounds, false);
            lockedPanel.add(frame, 5);
            messageBox.setText(lockedText, lockedArea, 0);
            messageBox.textAlign = 1;
            messageBox.bounds.centerHorizontally(screenBounds, false);
            messageBox.bounds.translate(0, 25);
            showMessage(null, -1, Texts.get(1), 119);
            return;
        }
        // editingNames stops updateState2 from running its menu code while the names are edited.
        editingNames = true;
        Panel menuPanel = new Panel(8, screenBounds, null, null);
        setPanel(menuPanel, 0);
        PanelItem titleItem = PanelItem.fromLabel(Texts.get(70));
        titleItem.bounds.centerHorizontally(menuPanel.area, false);
        titleItem.bounds.translate(0, 25);
        menuPanel.add(titleItem, 0);
        titleItem.bounds.centerHorizontally(screenBounds, false);
        // The field labels are text 90 followed by " 1:" and " 2:".
        PanelItem nameFieldLabel = PanelItem.fromLabel(new StringBuffer().append(Texts.get(90)).append(" 1:").toString());
        nameFieldLabel.bounds.centerHorizontally(menuPanel.area, false);
        nameFieldLabel.bounds.translate(50, 53);
        nameFieldLabel.setImage(null, 16711935, -1);
        nameFieldLabel.bounds.centerHorizontally(screenBounds, false);
        menuPanel.add(nameFieldLabel, 0);
        PanelItem rankFieldLabel = PanelItem.fromLabel(new StringBuffer().append(Texts.get(90)).append(" 2:").toString());
        rankFieldLabel.bounds.centerHorizontally(menuPanel.area, false);
        rankFieldLabel.bounds.translate(50, 103);
        rankFieldLabel.setImage(null, 16711935, -1);
        rankFieldLabel.bounds.centerHorizontally(screenBounds, false);
        menuPanel.add(rankFieldLabel, 0);
        PanelItem firstBox = PanelItem.fromSprite(7);
        firstBox.bounds.centerHorizontally(screenBounds, false);
        firstBox.bounds.translate(-9, 65);
        menuPanel.add(firstBox, 2);
        PanelItem secondBox = PanelItem.fromSprite(7);
        secondBox.bounds.centerHorizontally(screenBounds, false);
        secondBox.bounds.translate(-9, 115);
        menuPanel.add(secondBox, 2);
        // Coming from the riddle screen, the default names become texts 74 and 75. Otherwise the
        // previous defaults, if any, are kept.
        if (previousState == 13) {
            savedName = Texts.get(74);
            savedRank = Texts.get(75);
        }
        // Each field is as wide as ten 'W' characters.
        nameField = new InputField(new Rect(50, 75, 50 + Fonts.textWidth("WWWWWWWWWW", 0), 86));
        nameField.setImage(null, 16711935, -1);
        nameField.setInputMode(71);
        nameField.setFocused(true);
        // A saved default name is put into the field when one exists.
        if (savedName != null) { nameField.setInput(savedName); }
        rankField = new InputField(new Rect(50, 125, 50 + Fonts.textWidth("WWWWWWWWWW", 0), 136));
        rankField.setImage(null, 16711935, -1);
        rankField.setInputMode(71);
        if (savedRank != null) { rankField.setInput(savedRank); }
        menuPanel.add(nameField, 1);
        menuPanel.add(rankField, 2);
        PanelItem frame = PanelItem.fromSprite(81);
        frame.bounds.centerHorizontally(menuPanel.area, false);
        frame.bounds.centerVertically(menuPanel.area, false);
        menuPanel.add(frame, 5);
        showMessage(null, -1, Texts.get(1), 84);
        // The centre hint posts 76, which updateState41 either turns into 116 or uses to move
        // focus.
        showHint(18, 76);
        nameEditFlag = false;
        questionNumber = 0;
        // The riddle for the timed duel is chosen once per duel.
        duelRiddle = Questions.random(7);
    }

    public final void exitState41() {
        // Nothing was set up on the locked notice, so there is nothing to clean up.
        if (Records.scores[0] < 110 && modeSelection == 3) return;
        // Stop the timers of the input fields
        if (nameField != null) {
            // InputField keeps its cursor and blink timers in static fields. Removing them once is
            // enough, and the second block removes them again.
            Timers.remove(InputField.cursorTimer);
            InputField.cursorTimer = -1;
            Timers.remove(InputField.blinkTimer);
            InputField.blinkTimer = -1;
        }
        if (rankField != null) {
            Timers.remove(InputField.cursorTimer);
            InputField.cursorTimer = -1;
            Timers.remove(InputField.blinkTimer);
            InputField.blinkTimer = -1;
        }
        // The names are no longer edited, so updateState2 runs its menu code again.
        editingNames = false;
        int category = 0;
        // Modes 1 and 2 draw from question categories 1 and 2. Modes 0 and 3 use category 0.
        switch (modeSelection) {
            case 1:
                category = 1;
                break;
            case 2:
                category = 2;
                break;
            case 3:
                // The timed duel's 1 s repeating timer is created on first use, otherwise reset,
                // and started here.
                if (sessionTimerId < 0) sessionTimerId = Timers.create(1000, 42, true);
                else Timers.reset(sessionTimerId);
                Timers.start(sessionTimerId);
                // No player's time is tracked until enterDuelQuestion sets 'B'.
                timedPlayer = 'A';
                break;
            default:
                break;
        }
        // The questions of the chosen category are started, and the correct bits are cleared for
        // the new duel.
        Questions.start(category, 2);
        answeredMask = 0;
    }

    public final void enterState45() {
        clearPanels();
        Panel sum = new Panel(5, screenBounds, null, null);
        setPanel(sum, 0);
        PanelItem label = PanelItem.fromLabel(Texts.get(77));
        label.bounds.centerHorizontally(sum.area, false);
        label.bounds.translate(30, 53);
        label.setImage(null, 16711935, -1);
        label.bounds.centerHorizontally(screenBounds, false);
        sum.add(label, 0);
        PanelItem box = PanelItem.fromSprite(7);
        box.bounds.centerHorizontally(screenBounds, false);
        box.bounds.translate(-9, 70);
        sum.add(box, 2);
        // The field is ten 'W' characters wide and uses input mode 7.
        playerNameField = new InputField(new Rect(50, 80, 50 + Fonts.textWidth("WWWWWWWWWW", 0), 91));
        playerNameField.setFocused(true);
        playerNameField.setInputMode(7);
        playerNameField.setImage(null, 16711935, -1);
        sum.add(playerNameField, 1);
        PanelItem frame = PanelItem.fromSprite(82);
        frame.bounds.centerHorizontally(sum.area, false);
        frame.bounds.centerVertically(sum.area, false);
        sum.add(frame, 5);
        // An empty soft key bar. updateState45 adds the confirm hint once a name has been typed.
        showMessage(null, -1, null, -1);
        // Reset so the hint can be added once for this entry.
        nameEditFlag = false;
    }

    public final void updateState45() {
        String name;
        // The first letter is uppercased and written back on every frame.
        if ((name = playerNameField.getText()).length() > 0) {
            name = new StringBuffer().append(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString();
        }
        playerNameField.setInput(name);
        // The confirm hint is added the first time the name is non-empty.
        if (playerNameField.getText().trim().length() > 0 && !nameEditFlag) {
            showHint(18, 91);
            nameEditFlag = true;
            return;
        }
        // An empty name disables event 91 through the remap, so nothing can be confirmed.
        if (playerNameField.getText().trim().length() == 0) {
            Events.remap(91, -1);
            return;
        }
        Events.remap(-1, 91);
    }

    public final void exitState45() {
        // Insert the score into the table of the five best scores
        int idx = 0;
        // Finds the first table row whose score is not higher than the new one. Equal scores go
        // above the older entry.
        while (idx < 5) {
            if (totalScore < Records.scores[idx]) {
                idx++;
                continue;
            }
            // Rows from idx down move one place, and the fifth row falls off. For example, 105
            // into 120, 110, 100, 90, 80 lands at row 2 and 80 is dropped.
            for (int i = 4; i > idx; i--) {
                Records.scoreNames[i] = Records.scoreNames[i - 1];
                Records.scores[i] = Records.scores[i - 1];
            }
            // If the score is below all five entries, the loop ends without a change and only the
            // save runs.
            Records.scoreNames[idx] = playerNameField.getText().trim();
            Records.scores[idx] = totalScore;
            break;
        }
        Records.save();
        // The static cursor and blink timers of the input field are removed.
        if (playerNameField != null) {
            Timers.remove(InputField.cursorTimer);
            InputField.cursorTimer = -1;
            Timers.remove(InputField.blinkTimer);
            InputField.blinkTimer = -1;
        }
    }

    public final void enterState37() {
        clearPanels();
        Panel sum = new Panel(5, screenBounds, null, null);
        setPanel(sum, 0);
        PanelItem label = PanelItem.fromLabel("Your Name:");
        label.bounds.centerHorizontally(sum.area, false);
        label.bounds.translate(30, 53);
        label.setImage(null, 16711935, -1);
        label.bounds.centerHorizontally(screenBounds, false);
        sum.add(label, 0);
        PanelItem box = PanelItem.fromSprite(7);
        box.bounds.centerHorizontally(screenBounds, false);
        box.bounds.translate(-9, 70);
        sum.add(box, 2);
        // The name field for the time table, also ten 'W' characters wide.
        entryNameField = new InputField(new Rect(50, 80, 50 + Fonts.textWidth("WWWWWWWWWW", 0), 91));
        entryNameField.setFocused(true);
        entryNameField.setImage(null, 16711935, -1);
        sum.add(entryNameField, 1);
        PanelItem frame = PanelItem.fromSprite(82);
        frame.bounds.centerHorizontally(sum.area, false);
        frame.bounds.centerVertically(sum.area, false);
        sum.add(frame, 5);
        // An empty soft key bar. The confirm hint appears once a name is typed.
        showMessage(null, -1, null, -1);
        nameEditFlag = false;
    }

    public final void updateState37() {
        String name;
        if ((name = entryNameField.getText()).length() > 0) {
            name = new StringBuffer().append(name.substring(0, 1).toUpperCase()).append(name.substring(1)).toString();
        }
        // The first letter is uppercased and written back on every frame, as in updateState45.
        entryNameField.setInput(name);
        if (entryNameField.getText().trim().length() > 0 && !nameEditFlag) {
            showHint(18, 91);
            nameEditFlag = true;
            return;
        }
        if (entryNameField.getText().trim().length() == 0) {
            Events.remap(91, -1);
            return;
        }
        Events.remap(-1, 91);
    }

    public final void exitState37() {
        // Insert the time into the table of the five best times
        int idx = 0;
        // Skips rows with an equal or faster time. A 0 in a row counts as empty and is taken at
        // once.
        while (idx < 5) {
            // Example: times of 7, 8, 9, 10 and 11 minutes and a new time of 8.5 minutes give row
            // 2. Equal times go below the older entry.
            if (Timers.getElapsed(recordTimerId) >= Records.times[idx] && Records.times[idx] != 0L) {
                idx++;
                continue;
            }
            for (int i = 4; i > idx; i--) {
                Records.timeNames[i] = Records.timeNames[i - 1];
                Records.times[i] = Records.times[i - 1];
            }
            Records.timeNames[idx] = entryNameField.getText().trim();
            // The clock value is read again here, after the loop.
            Records.times[idx] = Timers.getElapsed(recordTimerId);
            break;
        }
        // The run is finished, so the saved time is cleared and the riddle timer removed.
        // enterState13 will create a new one.
        Records.elapsed = 0L;
        Timers.remove(recordTimerId);
        recordTimerId = -1;
        Records.save();
        if (entryNameField != null) {
            Timers.remove(InputField.cursorTimer);
            InputField.cursorTimer = -1;
            Timers.remove(InputField.blinkTimer);
            InputField.blinkTimer = -1;
        }
    }

    public final void updateState42() {
        // Shares the message animation of updateState10.
        updateState10();
    }

    /**
     * Clears the active flag of all items of the main panel.
     */
    private final void clearPanelStates() {
        Panel sum = panels[0];
        int count = sum.itemCount;
        // Every item of the content panel is made inactive, without changing the panel's own
        // active flag.
        for (int idx = 0; idx < count; idx++) sum.getItem(idx).active = false;
    }

    public final void enterState43() {
        Panel sum = panels[0];
        clearPanelStates();
        // The verdict is taken from the answer shown when this state is entered.
        lastAnswerCorrect = Questions.isCorrect(questionId, answerIndex);
        Sound.pendingSound = lastAnswerCorrect ? 14 : 15;
        // Sprite 89 is used for a correct answer and 88 for a wrong one.
        PanelItem verdict = PanelItem.fromSprite(lastAnswerCorrect ? 89 : 88);
        verdictWidth = verdict.bounds.getWidth2();
        verdictHeight = verdict.bounds.getHeight2();
        stepCounter = 0;
        verdict.bounds.center(screenBounds, false);
        // Only the width is set to 0. The height is kept for the reveal.
        verdict.bounds.setSize(0, verdict.bounds.getHeight2());
        sum.add(verdict, 0);
        // A 30 ms repeating timer that posts 42 drives the reveal. The soft keys are hidden while
        // it runs.
        nameCountdownId = Timers.create(30, 42, true);
        panels[1] = null;
        Timers.start(nameCountdownId);
    }

    public final void updateState43() {
        if (Sound.pendingSound != -1) {
            soundPlayer.play(Sound.pendingSound);
        }
        // The reveal waits until the verdict sound has been handed to the player.
        if (Events.poll(42) && Sound.pendingSound == -1) {
            if (stepCounter < timeSteps.length) {
                selectedPanelItem = panels[0].getItem(panels[0].itemCount - 1);
                selectedPanelItem.bounds.setSize(verdictWidth - timeSteps[stepCounter], selectedPanelItem.bounds.getHeight2());
                stepCounter++;
            } else {
                stepCounter++;
                // After the five width steps, 40 more ticks pass before event 120 continues.
                if (stepCounter - timeSteps.length >= 40) {
                    Timers.remove(nameCountdownId);
                    nameCountdownId = -1;
                    Events.post(120);
                }
            }
        }
        // Event 40 skips the wait once the image is fully shown.
        if (Events.poll(40) && stepCounter >= timeSteps.length) {
            Events.beginUpdate();
            Events.post(120);
            Timers.remove(nameCountdownId);
            nameCountdownId = -1;
            Events.endUpdate(0);
        }
    }

    public final void enterState42() {
        clearPanels();
        // Message set 30 is shown.
        Messages.select(30);
        Panel sum = new Panel(15, screenBounds, null, null);
        setPanel(sum, 0);
        showMessage(null, -1, Texts.get(8), 91);
        showHint(18, 46);
        // The duel question counter is reset when this screen opens.
        questionNumber = 0;
        buildScoreLayout(sum);
        if (waitTimerId == -1) waitTimerId = Timers.create(25, 76, true);
        else Timers.reset(waitTimerId);
        frameIndex = -1;
        animPhase = 1;
    }

    public final void persistRecords() {
        // The question order is copied only for the IQ test, since practice runs do not use the
        // saved order.
        if (!Questions.practiceMode) {
            for (int idx = 0; idx < 30; idx++) Records.order[idx] = (byte) Questions.order[idx];
        }
        // The correct-answer bits are saved in every mode.
        Records.correctMask = answeredMask;
        Records.save();
        System.out.println("Saved the following records: ");
        for (int idx = 0; idx < 30; idx++) {
            System.out.print(new StringBuffer().append(" ").append(Records.order[idx]).toString());
        }
        System.out.println();
        for (int idx = 0; idx < 30; idx++) {
            System.out.print(new StringBuffer().append(" ").append(Records.answers[idx]).toString());
        }
    }

    public final void loadRecords() {
        // The test length is fixed at 30 questions before the saved data is read.
        Questions.sessionLength = 30;
        Records.load();
        System.out.println("Loaded the following records: ");
        for (int i = 0; i < 30; i++) System.out.print(new StringBuffer().append(" ").append(Records.order[i]).toString());
        System.out.println();
        for (int i = 0; i < 30; i++) System.out.print(new StringBuffer().append(" ").append(Records.answers[i]).toString());
        int newIndex = 0;
        // The position is the last slot holding an answer, not the number of answers. For example,
        // answers up to slot 13 give position 13.
        for (int idx = 0; idx < 30; idx++) if (Records.answers[idx] != -1) newIndex = idx;
        // The saved correct bits are restored as well, so enterState18 scores the whole test.
        answeredMask = Records.correctMask;
        System.out.println(new StringBuffer().append("Last test length: ").append(newIndex).toString());
        if (!Questions.practiceMode) {
            // Position 13 resumes at question 3 of set 1.
            Questions.position = newIndex;
            questionInSet = newIndex % 10;
            setIndex = newIndex / 10;
            // The saved order is copied back so the resumed test shows the same questions.
            for (int i = 0; i < 30; i++) Questions.order[i] = Records.order[i];
            return;
        }
        // Practice mode starts from the first question.
        Questions.position = 0;
    }

    /**
     * Shows the duel result: the winner and the points or times of both players.
     */
    public final void enterState46() {
        // The result items are appended to the duel result panel that enterDuelResult built with
        // 35 slots.
        Panel sum = panels[0];
        // Sound 10 plays through updateState46.
        Sound.pendingSound = 10;
        panels[1] = null;
        showMessage(null, -1, Texts.get(7), 91);
        showHint(18, 46);
        // The background covers the screen area below the top 20 px, and border sprites 84 and 85
        // mark its edges.
        PanelItem background = new PanelItem(new Rect(0, 0, 208, 188));
        background.setImage(background.bounds, 3564208, -1);
        background.bounds.alignBottom(screenBounds);
        sum.add(background, 0);
        PanelItem topBorder = PanelItem.fromSprite(84);
        topBorder.bounds.alignTop(background.bounds);
        sum.add(topBorder, 0);
        PanelItem bottomBorder = PanelItem.fromSprite(85);
        bottomBorder.bounds.alignBottom(background.bounds);
        sum.add(bottomBorder, 0);
        // The cup is shown only when there is a winner.
        PanelItem cup = PanelItem.fromSprite(18);
        cup.bounds.alignTop(background.bounds);
        cup.bounds.centerHorizontally(background.bounds, false);
        cup.bounds.translate(0, 20);
        int firstWins = 0;
        int headline;
        int hasWinner;
        // Headline and winner are text ids chosen by comparing the players. Text 82 is used for a
        // winner and 84 for a tie in the point modes.
        if (modeSelection != 3) {
            // In the point modes the higher total wins.
            if (correctCount > wrongAnswerCount) {
                headline = 82;
                hasWinner = 1;
                firstWins = 1;
            } else if (correctCount < wrongAnswerCount) {
                headline = 82;
                hasWinner = 1;
                firstWins = 0;
            } else {
                headline = 84;
                hasWinner = 0;
            }
        } else if (correctCount > wrongAnswerCount) {
            headline = 82;
            hasWinner = 1;
            firstWins = 1;
        } else if (correctCount < wrongAnswerCount) {
            headline = 82;
            hasWinner = 1;
            firstWins = 0;
        } else if (correctCount == 0) {
            headline = 83;
            hasWinner = 0;
        } else if (firstPlayerTime < secondPlayerTime) {
            // Same points: the faster player wins
            headline = 82;
            hasWinner = 1;
            firstWins = 1;
        } else if (firstPlayerTime > secondPlayerTime) {
            headline = 82;
            hasWinner = 1;
            firstWins = 0;
        } else {
            headline = 83;
            hasWinner = 0;
        }
        // In the timed duel the higher points win. If both have 0, text 83 is shown with no
        // winner. Equal points go to the faster time, and equal times give no winner.
        PanelItem headlineItem = PanelItem.fromLabel(Texts.get(headline));
        headlineItem.bounds.centerVertically(cup.bounds, false);
        headlineItem.bounds.centerHorizontally(background.bounds, false);
        headlineItem.bounds.translate(0, -15);
        // The cup is added only when someone won.
        if (hasWinner != 0) sum.add(cup, 0);
        sum.add(headlineItem, 0);
        if (hasWinner != 0) {
            // The winner's name is shown 20 px below the headline.
            PanelItem winnerItem = PanelItem.fromText(firstWins != 0 ? nameField.getText() : rankField.getText(),
                    new Rect(0, 0, 5 + Fonts.stringWidth(firstWins != 0 ? nameField.getText() : rankField.getText(), 2), 25),
                    2, 16711935, -1);
            winnerItem.bounds.alignBottom(headlineItem.bounds);
            winnerItem.bounds.centerHorizontally(headlineItem.bounds, false);
            winnerItem.bounds.translate(0, 20);
            sum.add(winnerItem, 0);
        }
        // The first player's row is 85 px above the bottom and the second's 50 px above.
        PanelItem firstName = PanelItem.fromString(nameField.getText(), 0);
        firstName.bounds.alignBottom(background.bounds);
        firstName.bounds.centerHorizontally(background.bounds, false);
        firstName.bounds.translate(-40, -85);
        sum.add(firstName, 0);
        PanelItem secondName = PanelItem.fromString(rankField.getText(), 0);
        secondName.bounds.alignBottom(background.bounds);
        secondName.bounds.centerHorizontally(background.bounds, false);
        secondName.bounds.translate(-40, -50);
        sum.add(secondName, 0);
        // The point modes show the points under heading text 86. Both names are then moved 20 px
        // right.
        if (modeSelection != 3) {
            PanelItem pointsHeading = PanelItem.fromText(Texts.get(86),
                    new Rect(0, 0, 5 + Fonts.stringWidth(Texts.get(86), 2), Fonts.getHeight(0)), 0, 16711935, -1);
            pointsHeading.bounds.centerVertically(firstName.bounds, false);
            pointsHeading.bounds.centerHorizontally(background.bounds, false);
            pointsHeading.bounds.translate(40, -30);
            sum.add(pointsHeading, 0);
            PanelItem firstPoints = PanelItem.fromString(new StringBuffer().append("").append(correctCount).toString(), 4);
            firstPoints.bounds.centerVertically(firstName.bounds, false);
            firstPoints.bounds.centerHorizontally(pointsHeading.bounds, false);
            sum.add(firstPoints, 0);
            PanelItem secondPoints = PanelItem.fromString(new StringBuffer().append("").append(wrongAnswerCount).toString(), 4);
            secondPoints.bounds.centerVertically(secondName.bounds, false);
            secondPoints.bounds.centerHorizontally(pointsHeading.bounds, false);
            sum.add(secondPoints, 0);
            firstName.bounds.translate(20, 0);
            secondName.bounds.translate(20, 0);
        } else {
            // The timed duel shows each player's time under text 85 and a solved mark under text
            // 87: sprite 87 for a player with points, 86 otherwise.
            PanelItem timeHeading = PanelItem.fromString(Texts.get(85), 0);
            timeHeading.bounds.centerVertically(firstName.bounds, false);
            timeHeading.bounds.centerHorizontally(background.bounds, false);
            timeHeading.bounds.translate(20, -30);
            sum.add(timeHeading, 0);
            // The widths are measured from the formatted m:ss texts with font 3, plus 3 px.
            int firstWidth = Fonts.stringWidth(formatPlayerTime(true), 3) + 3;
            PanelItem firstTime = new PanelItem(new Rect(0, 0, firstWidth, 20));
            firstTime.setText(formatPlayerTime(true), new Rect(0, 4, firstWidth, Fonts.getHeight(3) + 4), 3);
            firstTime.bounds.centerVertically(firstName.bounds, false);
            firstTime.bounds.centerHorizontally(timeHeading.bounds, false);
            firstTime.bounds.translate(0, 3);
            sum.add(firstTime, 0);
            int secondWidth = Fonts.stringWidth(formatPlayerTime(false), 3) + 3;
            PanelItem secondTime = new PanelItem(new Rect(0, 0, secondWidth, 20));
            secondTime.setText(formatPlayerTime(false), new Rect(0, 4, secondWidth, Fonts.getHeight(3) + 4), 3);
            secondTime.bounds.centerVertically(secondName.bounds, false);
            secondTime.bounds.centerHorizontally(timeHeading.bounds, false);
            secondTime.bounds.translate(0, 3);
            sum.add(secondTime, 0);
            PanelItem solvedHeading = PanelItem.fromString(Texts.get(87), 0);
            solvedHeading.bounds.centerVertically(firstName.bounds, false);
            solvedHeading.bounds.alignRight(background.bounds);
            solvedHeading.bounds.translate(0, -30);
            sum.add(solvedHeading, 0);
            PanelItem firstBox = PanelItem.fromSprite(8);
            firstBox.bounds.centerVertically(firstName.bounds, false);
            firstBox.bounds.centerHorizontally(solvedHeading.bounds, false);
            firstBox.bounds.translate(-2, 0);
            sum.add(firstBox, 0);
            PanelItem secondBox = PanelItem.fromSprite(8);
            secondBox.bounds.centerVertically(secondName.bounds, false);
            secondBox.bounds.centerHorizontally(solvedHeading.bounds, false);
            secondBox.bounds.translate(-2, 0);
            sum.add(secondBox, 0);
            PanelItem firstMark = PanelItem.fromSprite(correctCount == 0 ? 86 : 87);
            firstMark.bounds.center(firstBox.bounds, false);
            sum.add(firstMark, 0);
            PanelItem secondMark = PanelItem.fromSprite(wrongAnswerCount == 0 ? 86 : 87);
            secondMark.bounds.center(secondBox.bounds, false);
            sum.add(secondMark, 0);
        }
        // The times are cleared only after both have been written into the result items.
        secondPlayerTime = 0;
        firstPlayerTime = 0;
    }

    public final void updateState46() {
        // The queued sound is passed to the player on every frame while it is pending.
        if (Sound.pendingSound != -1) soundPlayer.play(Sound.pendingSound);
        // Event 40 continues with 132.
        if (Events.poll(40)) {
            Events.beginUpdate();
            Events.post(132);
            Events.endUpdate(0);
        }
    }

    public final void enterState47() {
        // The soft keys are hidden while the notice is shown.
        panels[1] = null;
        Panel sum = panels[0];
        sum.setActive(false);
        PanelItem messageBox = PanelItem.fromSprite(83);
        sum.add(messageBox, 0);
        String message = Texts.get(80);
        Rect msgRect = new Rect(messageBox.bounds);
        msgRect.growBy(-20, 0);
        messageBox.setText(message, msgRect, 2);
        // The area started at the box bounds narrowed by 20 px. This height change leaves exactly
        // two entries of Fonts.lineHeights[2].
        msgRect.growBy(0, -messageBox.bounds.getHeight2() + 2 * Fonts.lineHeights[2]);
        msgRect.center(messageBox.bounds, false);
        messageBox.setText(message, msgRect, 0);
        messageBox.textAlign = 1;
        messageBox.bounds.centerHorizontally(screenBounds, false);
        messageBox.bounds.translate(0, 30);
        // All riddles and the saved riddle time are reset and saved with the notice.
        for (int idx = 0; idx < 7; idx++) Records.solved[idx] = false;
        Records.elapsed = 0L;
        Records.save();
        // The notice continues by itself after 2 s with event 135.
        countdownTimer = Timers.create(2000, 135, false);
        Timers.start(countdownTimer);
    }

    public final void updateState47() {
        // Event 40 fires the timer's event early and removes the timer.
        if (countdownTimer != -1 && Events.poll(40)) {
            Events.beginUpdate();
            Events.post(Timers.getEvent(countdownTimer));
            Events.endUpdate(0);
            Timers.remove(countdownTimer);
            countdownTimer = -1;
        }
    }

    public final void enterFinalScreen() {
        // The closing screen is appended to the current content panel, and the soft keys are
        // replaced.
        Panel panel = panels[0];
        panels[1] = null;
        PanelItem background = new PanelItem(screenBounds);
        background.setImage(screenBounds, 16777215, -1);
        // A white background with the frame sprite 81 as a centred overlay.
        background.setOverlay(new Rect(81), 16777215, 81, true);
        background.overlayRect.center(screenBounds, false);
        // After the first test message (10) or a message between sets (17), text 24 is shown.
        // Otherwise text 23.
        int textId = 23;
        switch (previousState) {
            case 10:
                textId = 24;
                break;
            case 17:
                textId = 24;
                break;
            default:
                break;
        }
        PanelItem text = PanelItem.fromText(Texts.get(textId), menuBounds, 2, 16711935, -1);
        text.bounds.center(screenBounds, false);
        text.textAlign = 1;
        panel.add(background, 0);
        panel.add(text, 0);
        int rightEvent = -1;
        // The right key posts 140 when coming from state 10 and 141 when coming from state 17.
        // From other states it has no event.
        switch (previousState) {
            case 10:
                rightEvent = 140;
                break;
            case 17:
                rightEvent = 141;
                // Leaving between sets marks the test as finished and saves the progress.
                Records.finished = 1;
                Records.save();
                persistRecords();
                break;
            default:
                break;
        }
        // Left key text 15 posts 84.
        showMessage(Texts.get(15), 84, Texts.get(9), rightEvent);
    }

    public final void enterState48() {
        // Removes the last two items of the content panel, the number enterFinalScreen appends.
        // enterState17 then keeps the rest when coming from state 48.
        panels[0].removeLast(2);
    }

    /**
     * Clears all stored test answers.
     */
    private final void resetRecords() {
        // All 30 slots of the question order and the answers are set to -1, which loadRecords and
        // enterState5 read as empty.
        for (int idx = 0; idx < 30; idx++) {
            Records.order[idx] = -1;
            Records.answers[idx] = -1;
        }
        // The correct bits are cleared and everything is saved at once.
        Records.correctMask = 0;
        Records.save();
    }
}
