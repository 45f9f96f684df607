/*
 * Drives every screen of a quiz game on a 176-pixel-wide display. Each screen is a pair of enter
 * and update methods (plus a few exit methods) that read the inherited state and previousState
 * fields to choose layouts and events. Each screen is built as Scene and MenuItem objects inside
 * SpriteMenu panels: slot 0 of panels holds the content and slot 1 the soft-key strip, and tick
 * and paint walk both. Screens hand control to each other only through numbered events posted to
 * and read from Events, and through timers whose firing arrives as events. State carries from
 * screen to screen in many fields such as cursor, answerBits, questionIndex, setIndex and
 * listCursor, and Records keeps results, answers, tables and puzzle progress across runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends TransitionStateMachine {

    /**
     * Right answers in the current training run. enterTrainingMenu resets it, enterTrainingVerdict
     * adds one per right answer, and enterTrainingEnd uses it to pick the closing story.
     */
    private int correctCount = 0;
    /**
     * Static so that static helpers and every screen reach the same sound player. The constructor
     * assigns it, and play is called on it while pendingSound and soundOn live as statics on
     * ScreenManager itself.
     */
    public static ScreenManager screenManager;
    /**
     * Remembered row per menu, indexed by menuSlot(), which maps previousState to 0..5. buildMenu
     * reads it to preselect a row. updateMenu writes the selected index minus one, because entry 0
     * of a built menu is the header, not a row.
     */
    private static int[] savedPositions = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Slot 0 is the screen's content and slot 1 the soft-key strip built by setSoftKeys. setPanel
     * silently ignores indices of 3 or more, and tick and paint skip null slots, so several
     * screens blank slot 1 to hide the soft keys.
     */
    private SpriteMenu[] panels = new SpriteMenu[3];
    /**
     * Rectangle values here read as left, top, right, bottom. The soft-key strip at 198..208 sits
     * just below this area, and the width-plus-one image rectangles in addSpeechBubble follow the
     * same pattern.
     */
    public final Rectangle screenBounds = new Rectangle(0, 0, 176, 197);
    public final Rectangle popupBounds;
    public final Rectangle listBounds = new Rectangle(20, 47, 156, 176);
    public final Rectangle titleBounds = new Rectangle(60, 10, 156, 32);
    public final Rectangle headerBounds = new Rectangle(72, 3, 146, 43);
    public final Rectangle dialogBounds;
    /**
     * Splash timeout timer created in enterSplash. enterMainMenu removes it only while it is
     * non-negative and then stores -1, so the removal happens once.
     */
    private static int splashTimer;
    /**
     * Created once, on first use by buildMenu or enterScore, and then added again to every menu
     * those methods build, so its frame state carries over between menus.
     */
    private AnimatedSprite list;
    /**
     * Holds a question id, not a level. It is passed to layoutQuestion, showAnswer,
     * Questions.isCorrect and Questions.correctAnswer, and it is set to 8 when a layout fails.
     */
    public static int questionId = 0;
    /**
     * Index of the answer currently shown in the answer box. cycleAnswer and cycleDuelAnswer keep
     * it in 0..cursorLimit-1 by wrapping at both ends.
     */
    public static int cursor = 0;
    public static int cursorLimit = -1;
    /**
     * Chosen answer index for each question of the current set, so stepping back shows the earlier
     * choice. It is cleared at each new set and rebuilt from Records.answers by loadProgress.
     */
    public static int[] savedCursors = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Bar built in enterLoading. Its overlay rectangle grows with the share of completedSteps in
     * totalSteps.
     */
    public Scene progressBar;
    public int totalSteps = 1945;
    public int completedSteps = 0;
    /**
     * The %V, %N and %v markers are replaced once, in the last loading step. buildInfoScreen then
     * puts the result in front of text 17.
     */
    public String footerText = "|MIDlet Vendor: %V|MIDlet Name: %N|MIDlet Version: %v||";
    /**
     * Becomes true when the 500-unit splash timer posts event 42. Until then updateSplash does not
     * turn the skip key's event 76 into 78, so an early key press cannot leave the splash.
     */
    private boolean skipAllowed = false;
    private int skipDelayTimer = -1;
    public int itemCount;
    /**
     * Id of a repeating timer that posts event 73, created lazily by buildMenu and reused
     * afterwards. Each 73 advances the menu slide-in by one step in updateMenu.
     */
    public int slideTimer = -1;
    /**
     * Each menu row's resting left edge minus 100, recorded by buildMenu so updateMenu can slide
     * rows in from the right.
     */
    private final int[] baseOffsets = new int[10];
    /**
     * Row i gives row i's inward shift for each animation step. Each row starts one step later
     * than the one above, so rows arrive one after another. Row 0 moves 40 pixels at step 1 and
     * the full 100 pixels from step 6 on.
     */
    private final int[][] slideCurves = {
        {0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100},
        {0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100, 100, 100},
        {0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100, 100},
        {0, 0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100, 100},
        {0, 0, 0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100, 100},
        {0, 0, 0, 0, 0, 0, 40, 60, 70, 80, 90, 100, 100, 100, 100, 100}
    };
    /**
     * Extra vertical offset of the menu header (upwards) and footer (downwards) during the first
     * nine slide steps. It falls from 100 to 0, closing both onto the screen.
     */
    private final int[] fallCurve = {100, 100, 100, 80, 60, 40, 20, 10, 0};
    /**
     * Resting positions of the menu header ([0]) and footer ([1]). buildMenu and enterScore
     * overwrite [1][1] with the footer's resting top.
     */
    private final int[][] slotOffsets = {
        {0, -1},
        {0, 0}
    };
    /**
     * Shared step counter for the header/footer fall and the row slide in updateMenu. It returns
     * to 0 when the slide finishes.
     */
    private int slideStep;
    public boolean resuming = false;
    public int startIndex;
    /**
     * Repeating 25-unit timer posting event 76, which paces the story animation in updateStory. It
     * is -1 when no such timer exists, and story screens restart it instead of creating a new one.
     */
    private int storyTimer = -1;
    /**
     * Resting positions of the left and right curtains, recorded in addStoryScene before the
     * curtains are pushed 100 pixels off screen.
     */
    private int[][] anchors = {{0, 0}, {0, 0}};
    /**
     * Per-step fraction, out of 100, of the slide already done. It is used by story phases 1 and
     * 4; its 12 entries set stepCount.
     */
    private int[] xSteps = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100, 100};
    private int[] ySteps = {30, 40, 50, 60, 70, 80, 90, 100, 100, 100, 100, 100};
    private int[] fadeSteps = {0x4e, 0x44, 0x3a, 0x30, 0x26, 0x1c, 0x12, 0x8, 0, 0};
    /**
     * 12 steps. Phases 1 and 4 of updateStory end when stepIndex reaches it.
     */
    private final int stepCount = xSteps.length;
    /**
     * Resting top-left corners of the two animated sprites in a story scene: the top one at x 0
     * and the bottom one at x 88.
     */
    private int[][] anchorPoints = {{0, 0}, {88, 0}};
    private int stepIndex;
    private int phase;

    /**
     * Resting positions of the left and right speakers. addStoryScene and updateStory park the
     * unused speaker 150 pixels outside its slot.
     */
    private final int[][] slotPositions = {
        {26, 100},
        {125, 100}
    };

    /**
     * updateStory phase 8 uses the last entry as the colour of item 7 of the story scene.
     */
    private final int[] palette = {
        10145026, 10998562, 12837225, 15004346, 16514551, 16777215
    };

    public Scene activeItem;
    public Scene secondItem;
    /**
     * Question number within the current set of ten, 0..9 in a test.
     */
    public int questionIndex;
    /**
     * Set number 0..2 in a test. answer slots are questionIndex + 10 * setIndex, so set 2,
     * question 4 is slot 24.
     */
    public int setIndex;
    private int streak;
    public int questionTimer = -1;
    /**
     * updateQuestion uses only its length, 11, as the upper bound for scrollPos.
     */
    private int[] durations = {50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 0};
    /**
     * Set by the confirm screens: state 40 sets it and state 39 clears it. enterNotice in state 9
     * reads it to choose event 131 with text 78, or event 132 with text 79.
     */
    public static boolean hardMode = false;
    /**
     * 1 asks enterScoreRecords, and 2 asks enterTimeRecords, to refill its table with defaults.
     * Each then sets it back to 0. Only updateConfirm requests a reset.
     */
    public byte tableReset = 0;
    public static int modeChoice = 0;
    /**
     * True while a sample question is open, so cycleAnswer does not write into savedCursors.
     * enterTestMenu and enterSampleStory clear it.
     */
    public static boolean skipSave = false;
    /**
     * Set by enterQuestion. Outside practice it makes cycleAnswer reload cursor from
     * savedCursors[questionIndex] on every call, keeping the array as the source of the shown
     * answer.
     */
    public static boolean restored = false;
    /**
     * The answer-box Scene that handleAnswerKeys and handleDuelAnswerKeys redraw through
     * showAnswer after each cursor change.
     */
    public static Scene lastPanel;
    public boolean answerCorrect;
    public boolean changed = false;
    public int score;
    /**
     * Left half of a bell-shaped score distribution: 26 heights, drawn 3 pixels apart by
     * enterScoreChart and mirrored about x = 75 for the right half.
     */
    public final int[] curve = {
        0, 0, 1, 1, 2, 2, 3, 4, 5, 6,
        7, 8, 9, 11, 14, 17, 22, 28, 35, 43,
        52, 61, 67, 69, 70, 71
    };
    public boolean firstRun = true;
    public int choice = -1;
    public int round;
    private int messageTimer;
    private boolean showSolution;
    public int playMode = -1;
    /**
     * Duel answer choices: slots 0..9 for the first player and 10..19 for the second, indexed by
     * questionSlot.
     */
    public static int[] savedAnswers = new int[20];
    public int questionSlot = 0;
    public int playerTurn = 0;
    /**
     * Duel puzzle times in whole seconds: timeA for the first player and timeB for the second.
     * elapsedBase is the stopwatch reading, in seconds, at which the first player's time was last
     * taken, and it is subtracted for the second player.
     */
    public static int timeA = 0;
    public static int timeB = 0;
    public static long elapsedBase = 0L;
    /**
     * One bit per question answered correctly. A test uses bits 0..29 (question plus ten times
     * level); a duel uses bits 0..9 for the first player and 10..19 for the second.
     */
    private static int answerBits = 0;
    public static int stopwatchTimer = -1;
    /**
     * 'A' when no player is timed, 'B' while the first player's puzzle is open and 'D' while the
     * second's is. updateDuelQuestion uses it to decide whether the stopwatch feeds timeA or
     * timeB.
     */
    public static char timedPlayer = 'A';
    public int puzzleIndex;
    public int leftCorrect = 0;
    public int rightCorrect = 0;
    /**
     * Selected puzzle 0..6 in the puzzle list. scrollTop..scrollBottom is the visible window of
     * visibleRows rows and always spans three rows.
     */
    public int listCursor = 0;
    public int visibleRows = 3;
    public int scrollTop = 0;
    public int scrollBottom = visibleRows - 1;
    /**
     * Puzzle clock, shared by all seven puzzles and carried across sessions through
     * Records.elapsed. It ticks every timeout units with event 42.
     */
    private int clockTimer = -1;
    private int timeout = 1000;
    public TextInput answerInput;
    /**
     * In the puzzle screen, false while an already solved puzzle is shown. The first confirm then
     * only changes the panel mode, and the next one submits.
     */
    public boolean submitReady = false;
    private int revealTimer = -1;
    /**
     * Set by enterPuzzleStory when every puzzle was solved and the set was reset. updateStory then
     * posts event 105 when the narration runs out.
     */
    private boolean puzzlesReset = false;
    public boolean newRecord;
    /**
     * Means different things on different screens. On the player names screen it is true once the
     * second name field has focus; on the name entry screens it is true once the confirm action
     * has been added.
     */
    private boolean dirty;
    /**
     * Duel name fields created by enterPlayerNames. The duel question titles, the result narration
     * and the summary read their text.
     */
    private TextInput fieldA = null;
    private TextInput fieldB = null;
    private String labelA = null;
    private String labelB = null;
    /**
     * True while the player names screen is open. updateMenu does nothing while it is set, and
     * startDuel clears it.
     */
    public boolean inSession = false;

    private TextInput scoreNameInput;
    private TextInput playerNameInput;
    private int countdownTimer = -1;
    /**
     * Full width and height of the verdict image. The reveal in the verdict screens grows the
     * image's width towards verdictWidth.
     */
    private int verdictWidth;
    private int verdictHeight;

    /**
     * Pixels of the verdict image still hidden at each reveal step: 60, 40, 30, 20 and finally 0
     * for the full width.
     */
    private final int[] scrollDelays = {60, 40, 30, 20, 0};
    private int scrollPos;

    /**
     * Builds the fixed layout rectangles, the shared ScreenManager and a Records object.
     * popupBounds is then centred horizontally on the 176-pixel screen, so its left edge depends
     * on its own width rather than on the 10 given here.
     */
    public GameScreen() {
        dialogBounds = new Rectangle(30, 80, 146, 155);
        screenManager = new ScreenManager();
        new Records();
        popupBounds = new Rectangle(10, 35, 150, 155);
        popupBounds.centerHorizontally(screenBounds, false);
    }

    /**
     * Slots 0..2 are accepted; any other index is dropped without error. A negative index would
     * still fail on the array access.
     */
    public final void setPanel(SpriteMenu panel, int index) {
        if (index < 3) {
            this.panels[index] = panel;
        }
    }

    /**
     * Drops all panels, then sets Engine.gcRequested and calls System.gc. Every full screen
     * rebuild starts here, so the previous screen's scenes can be reclaimed before new images and
     * texts are placed.
     */
    public final void clearPanels() {
        int i = 3;
        while (--i >= 0) {
            this.panels[i] = null;
        }
        Engine.gcRequested = true;
        System.gc();
    }

    /**
     * Timers.clear runs before the state machine's own tick. Panel updates then run from slot 2
     * down to 0, between Events.beginUpdate and Events.endUpdate(0), the same bracket other
     * methods use when posting events outside the normal flow.
     */
    public final void tick() {
        Timers.clear();
        super.tick();
        Events.beginUpdate();
        int index = 3;
        while (--index >= 0) {
            if (null != panels[index]) {
                panels[index].update();
            }
        }
        Events.endUpdate(0);
    }

    /**
     * CMIDlet.painting guards against a second paint starting while one is running; a call during
     * a paint returns at once. Panels are drawn from slot 2 down to 0, so slot 0's content is
     * drawn last.
     */
    public final void paint(Graphics graphics) {
        if (CMIDlet.painting) {
            return;
        }
        CMIDlet.painting = true;
        int index = 3;
        while (--index >= 0) {
            if (null != panels[index]) {
                panels[index].paint(graphics);
            }
        }
        CMIDlet.painting = false;
    }

    /**
     * Always replaces slot 1 with a fresh strip of capacity 3: left key, right key and at most one
     * action from addSoftKeyAction. A null text leaves that side empty, and the event passed with
     * it is then ignored.
     */
    public final void setSoftKeys(String leftText, int leftEvent, String rightText, int rightEvent) {
        SpriteMenu softKeys = new SpriteMenu(3, new Rectangle(0, 198, 176, 208), null, null);
        setPanel(softKeys, 1);
        if (null != leftText) {
            softKeys.add(MenuItem.leftSoftKey(leftText, 77, leftEvent), 0);
        }
        if (null != rightText) {
            softKeys.add(MenuItem.rightSoftKey(rightText, 78, rightEvent), 0);
        }
    }

    /**
     * Adds an invisible, unfocusable item that maps key to event on the current soft-key strip. It
     * does nothing when slot 1 is empty, so it must follow setSoftKeys on every screen that wants
     * it.
     */
    public final void addSoftKeyAction(int key, int event) {
        SpriteMenu softKeys = panels[1];
        if (null == softKeys) {
            return;
        }
        Scene action = MenuItem.create(0, 0, null, 79, key, event, 0);
        action.focusable = false;
        action.bounds.centerHorizontally(panels[1].bounds, false);
        softKeys.add(action, 0);
    }

    /**
     * Builds a menu of header, one row per title, the shared list sprite and the footer, all
     * placed for the slide-in that updateMenu plays. Rows start at x 184, off the 176-pixel
     * screen, and the header and footer start 100 pixels outside their resting places. The menu
     * starts inactive and becomes active when the animation ends. The row preselected comes from
     * savedMenuPosition().
     */
    public final SpriteMenu buildMenu(int[] titleIds, int[] events, int[] descriptionIds, int initialSelection) {
        int rowHeight = Images.images[6].getHeight() + 1;
        int y = 67;
        int length = titleIds.length;
        // The entries are header, rows, list and footer, which is length + 3; menus with fewer
        // than six rows get one spare. Six rows give 9, two rows give 6.
        int capacity = length + (length < 6 ? 1 : 0) + 3;
        MenuItem[] items = new MenuItem[length];
        int selected = savedMenuPosition();
        itemCount = length;
        SpriteMenu menu = new SpriteMenu(capacity, screenBounds, null, null);
        if (slideTimer == -1) {
            slideTimer = Timers.create(35, 73, true);
        }
        Scene header = Scene.fromImage(15);
        Scene footer = Scene.fromImage(16);
        header.bounds.translate(0, -101);
        footer.bounds.alignBottom(menu.bounds);
        // The footer grows or shrinks by one row height per row fewer or more than two. With six
        // rows it shrinks by four rows; the image is then shifted so its bottom stays at the
        // footer's bottom.
        footer.bounds.resize(0, (2 - length) * rowHeight);
        footer.bounds.alignBottom(menu.bounds);
        footer.imageRect.translate(0, footer.bounds.height() - footer.imageRect.height());
        // The resting top is recorded before the footer is pushed 100 pixels down, so updateMenu
        // can bring it back with fallCurve.
        slotOffsets[1][1] = footer.bounds.top;
        footer.bounds.translate(0, 100);
        menu.add(header, 5);
        for (int index = 0; index < length; index++) {
            items[index] = MenuItem.create(184, y, Texts.text(titleIds[index]), 6, 18, events[index], 1);
            y += rowHeight;
            if (null == descriptionIds) {
                items[index].description = null;
            } else if (descriptionIds.length > index) {
                items[index].description = Texts.text(descriptionIds[index]);
            }
            if (index == selected) {
                items[index].setSelected(true);
                header.textAlign = 1;
                header.setText(items[index].description, headerBounds, 1);
                // Longer descriptions get a smaller downward nudge: 15 pixels for two lines, 10
                // for three and 4 for four. Any other count stays where setText put it.
                switch (header.lineCount) {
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
            // With a row created at x 184 and its image at that left, the base is 84. updateMenu
            // places it at 84 + 100 - curve, which is 184 at curve 0 and 84 at curve 100.
            baseOffsets[index] = items[index].bounds.left - 100;
            menu.add(items[index], 0);
            slideStep = 0;
        }
        Timers.start(slideTimer);
        // Built once and reused by every later menu and by enterScore.
        if (list == null) {
            list = new AnimatedSprite(new Rectangle(0, 10, 100, menu.bounds.bottom), false);
            list.setFrames(AnimatedSprite.listFrames, 256, 0);
            list.currentFrame = 0;
            list.frameDelay = 0;
        }
        menu.add(list, 4);
        menu.add(footer, 5);
        menu.setActive(false);
        return menu;
    }

    /**
     * Clears all panels, adds a single right soft key posting event 85, and builds background,
     * right-aligned title and a body text with two decoration images: one hidden at the top left
     * and one visible at the bottom right. The menu is installed as panel 0 and also returned.
     */
    public final SpriteMenu buildInfoScreen(int titleId, int textId) {
        clearPanels();
        setSoftKeys(null, -1, Texts.text(1), 85);
        SpriteMenu menu = new SpriteMenu(5, screenBounds, null, null);
        Scene background = Scene.fromImage(81);
        background.bounds.centerIn(screenBounds, false);
        menu.add(background, 5);
        Scene title = Scene.fromText(Texts.text(titleId), titleBounds, 2, 16711935, -1);
        title.bounds.alignRight(screenBounds);
        menu.add(title, 3);
        Scene body = new Scene(background.bounds);
        // Only text 17 gets footerText in front of it, and footerText has its markers replaced
        // only after loading completes.
        body.setText(textId != 17 ? Texts.text(textId) : footerText + Texts.text(textId), listBounds, 0);
        body.bounds.left -= 5;
        body.textRect.translate(0, -5);
        body.setImage(new Rectangle(1, 1, Images.images[11].getWidth() + 1, Images.images[11].getHeight() + 1), 16711935, 11);
        body.imageRect.alignTop(body.textRect);
        body.imageRect.alignLeft(body.textRect);
        body.imageRect.translate(-10, -20);
        body.firstImageVisible = false;
        body.addImage(new Rectangle(1, 1, Images.images[12].getWidth() + 1, Images.images[12].getHeight() + 1), 16711935, 12, false);
        body.secondImageVisible = true;
        body.overlayRect.alignBottom(body.textRect);
        body.overlayRect.alignRight(body.textRect);
        body.overlayRect.translate(5, 15);
        menu.add(body, 0);
        setPanel(menu, 0);
        return menu;
    }

    /**
     * Lays a question's text and images inside area and adds them to menu, while the text scene
     * goes into panels[0]; every caller passes the menu it has just installed as panel 0, so both
     * are the same panel. Layout 2 arranges three images with three captions; all others stack a
     * wrapped text above a row of images.
     */
    public final void layoutQuestion(int question, Scene area, SpriteMenu menu) {
        String text = Texts.text(Questions.textId(question));
        if (Questions.layoutOf(question) == 1) {
            new Rectangle(popupBounds);
        }
        Texts.prepare(text);
        int imageCount = Questions.imageCount(question);
        int totalWidth = 0;
        int maxHeight = 0;
        int[] imageIds = new int[imageCount];
        for (int index = 0; index < imageCount; index++) {
            imageIds[index] = Questions.imageOf(question, index);
            totalWidth += Images.images[imageIds[index]].getWidth();
            if (Images.images[imageIds[index]].getHeight() > maxHeight) {
                maxHeight = Images.images[imageIds[index]].getHeight();
            }
        }
        // The free width is split into imageCount + 1 equal gaps. An area 150 wide with images 40
        // and 50 wide gives a gap of 20, so the images start 20 and 80 pixels in.
        int gap = (area.bounds.width() - totalWidth) / (imageCount + 1);
        int x = gap + area.bounds.left;
        Rectangle frame = new Rectangle(area.bounds);
        int lift = 0;
        // When the previous state was 31, the frame is moved down 15 at the top and 7 at the
        // bottom, and the images are lifted by 7.
        if (previousState == 31) {
            frame.top += 15;
            frame.bottom += 7;
            lift = 7;
        }
        if (Questions.layoutOf(question) == 2) {
            // three images placed on a triangle, each with its own caption
            Scene first = Scene.fromImage(imageIds[0]);
            menu.add(first, 0);
            first.bounds.alignLeft(area.bounds);
            // The height left after two image heights is split into seven parts. Images and
            // captions sit three parts in from the top or bottom edge.
            int spacing = (area.bounds.height() - 2 * first.bounds.height()) / 7;
            first.bounds.translate(10, 3 * spacing);
            String firstLabel = Texts.segment(text, 0);
            Scene firstCaption = Scene.fromText(firstLabel, new Rectangle(firstLabel + " ", 0), 0, 16711935, -1);
            // Vertical offset that centres a caption on an image's height. It is applied to all
            // three captions, although it is measured on the first image only.
            int captionOffset = (first.bounds.height() - firstCaption.bounds.height()) / 2;
            firstCaption.bounds.centerHorizontally(area.bounds, true);
            firstCaption.bounds.translate(0, 3 * spacing + captionOffset);
            menu.add(firstCaption, 0);
            Scene second = Scene.fromImage(imageIds[1]);
            menu.add(second, 0);
            second.bounds.alignRight(area.bounds);
            second.bounds.translate(-10, 3 * spacing);
            Scene third = Scene.fromImage(imageIds[2]);
            menu.add(third, 0);
            third.bounds.centerIn(area.bounds, true);
            third.bounds.alignBottom(area.bounds);
            third.bounds.translate(0, -3 * spacing);
            String secondLabel = Texts.segment(text, 1);
            Scene secondCaption = Scene.fromText(secondLabel, new Rectangle(secondLabel + " ", 0), 0, 16711935, -1);
            secondCaption.bounds.alignBottom(area.bounds);
            secondCaption.bounds.alignLeft(third.bounds);
            // The second caption ends 10 pixels left of the bottom image and the third starts 10
            // pixels right of it. Both are lifted by the same spacing as that image.
            secondCaption.bounds.translate(-secondCaption.bounds.width() - 10, -3 * spacing - captionOffset);
            menu.add(secondCaption, 0);
            String thirdLabel = Texts.segment(text, 2);
            Scene thirdCaption = Scene.fromText(thirdLabel, new Rectangle(thirdLabel + " ", 0), 0, 16711935, -1);
            thirdCaption.bounds.alignBottom(area.bounds);
            thirdCaption.bounds.alignRight(third.bounds);
            thirdCaption.bounds.translate(thirdCaption.bounds.width() + 10, -3 * spacing - captionOffset);
            menu.add(thirdCaption, 0);
            return;
        }
        Rectangle textArea = new Rectangle(popupBounds);
        textArea.centerHorizontally(frame, true);
        textArea.alignTop(frame);
        Scene questionText = new Scene(frame);
        questionText.setText(text, textArea, 0);
        // First the text height is measured at the popup width: one line more than the wrapped
        // count, plus one pixel.
        textArea.setSize(-1, (questionText.lineCount + 1) * Fonts.height(0) + 1);
        int spacing;
        // shrink the text area until there is room for the images below it
        while ((spacing = (frame.height() - textArea.height() - maxHeight) / 7) < Fonts.height(0) / 2) {
            textArea.resize(0, -Fonts.height(0));
        }
        // The text goes three parts below the frame top, and setText wraps it again into the
        // final, possibly shorter, area.
        textArea.moveTo(textArea.left, 3 * spacing);
        questionText.setText(text, textArea, 0);
        panels[0].add(questionText, 0);
        addSpeechBubble(questionText, true);
        for (int index = 0; index < imageCount; index++) {
            Scene image = Scene.fromImage(imageIds[index]);
            menu.add(image, 0);
            image.bounds.alignBottom(area.bounds);
            image.bounds.translate(x, -3 * spacing + lift);
            x += image.bounds.width() + gap;
        }
    }

    /**
     * Draws answer number answer of question into target as text, image or both, centred in
     * target. A missing image is signalled by id -1 and a missing text by an empty string; either
     * part is then left out.
     */
    public final void showAnswer(int question, int answer, Scene target) {
        String text = Texts.text(Questions.answerTextId(question, answer));
        int imageId = Questions.answerImageId(question, answer);
        Rectangle area = new Rectangle(target.bounds);
        Rectangle imageArea = null;
        if (-1 != imageId) {
            imageArea = new Rectangle(imageId);
            imageArea.centerVertically(area, true);
            imageArea.centerHorizontally(area, true);
        }
        Rectangle textArea = null;
        if (!"".equals(text)) {
            textArea = new Rectangle(text, 0);
            textArea.centerVertically(area, true);
            textArea.centerHorizontally(area, true);
            if (imageArea != null) {
                // With both parts present they are pushed apart by half of the other's width plus
                // 5. A 30-wide text and a 20-wide image end up side by side with a 10-pixel gap
                // across the centre.
                textArea.translate(-(imageArea.width() / 2) - 5, 0);
                imageArea.translate(textArea.width() / 2 + 5, 0);
            }
        }
        if (textArea != null) {
            target.setText(text, textArea, 0);
        }
        if (imageArea != null) {
            target.addImage(imageArea, 16711935, imageId, true);
        }
    }

    /**
     * Returns true when event 68 or 69 moved the cursor, so the caller redraws the answer. Outside
     * practice the new value is stored in savedCursors unless skipSave is set.
     */
    public final boolean cycleAnswer() {
        if (!Questions.practice && restored) {
            cursor = savedCursors[questionIndex];
        }
        if (Events.has(68)) {
            cursor++;
            // Wraps at both ends. With cursorLimit 4, moving forward from 3 gives 0, and moving
            // back from 0 gives -1 + 4 = 3.
            if (cursor == cursorLimit) {
                cursor = 0;
            }
            if (!Questions.practice && !skipSave) {
                savedCursors[questionIndex] = cursor;
            }
            return true;
        }
        if (Events.has(69)) {
            cursor--;
            if (-1 == cursor) {
                cursor += cursorLimit;
            }
            if (!Questions.practice && !skipSave) {
                savedCursors[questionIndex] = cursor;
            }
            return true;
        }
        return false;
    }

    /**
     * Same wrapping as cycleAnswer. The new choice is stored in savedAnswers at questionSlot for
     * the first player or at 10 + questionSlot for the second, so a player returning to a slot
     * sees their earlier choice.
     */
    public final boolean cycleDuelAnswer() {
        if (Events.has(68)) {
            cursor++;
            if (cursor == cursorLimit) {
                cursor = 0;
            }
            if (playerTurn == 0) {
                savedAnswers[questionSlot] = cursor;
            } else {
                savedAnswers[10 + questionSlot] = cursor;
            }
            return true;
        }
        if (Events.has(69)) {
            cursor--;
            if (-1 == cursor) {
                cursor += cursorLimit;
            }
            if (playerTurn == 0) {
                savedAnswers[questionSlot] = cursor;
            } else {
                savedAnswers[10 + questionSlot] = cursor;
            }
            return true;
        }
        return false;
    }

    /**
     * Keys 14 and 15 are bound to events 69 and 68 on every frame, so cycleAnswer sees them as
     * back and forward. A move redraws lastPanel for the current question.
     */
    public final void handleAnswerKeys() {
        Events.bind(14, 69);
        Events.bind(15, 68);
        if (cycleAnswer()) {
            showAnswer(questionId, cursor, lastPanel);
        }
    }

    public final void handleDuelAnswerKeys() {
        Events.bind(14, 69);
        Events.bind(15, 68);
        if (cycleDuelAnswer()) {
            showAnswer(questionId, cursor, lastPanel);
        }
    }

    /**
     * Shows the background and an empty progress bar, then opens every resource source. The actual
     * loading happens in small steps in updateLoading, which counts them in completedSteps.
     */
    public final void enterLoading() {
        ScreenManager.initialize();
        ScreenManager.soundOn = true;
        clearPanels();
        Images.loadImage(5);
        Scene background = Scene.fromImage(5);
        background.bounds.centerIn(screenBounds, false);
        progressBar = new Scene(new Rectangle(0, 0, 176, 10));
        int barHeight = progressBar.bounds.bottom - progressBar.bounds.top;
        progressBar.bounds.translate(0, 176 - barHeight - 10);
        // The outer rectangle frames the bar. The overlay starts with zero width and is widened by
        // updateLoading; clipImage is set on the bar.
        progressBar.setImage(new Rectangle(0, 0, progressBar.bounds.right - 1, barHeight - 1), 43537, -1);
        progressBar.addImage(new Rectangle(0, 2, 0, barHeight - 2), 43537, -1, true);
        progressBar.overlayRect.centerHorizontally(progressBar.bounds, true);
        progressBar.clipImage = true;
        SpriteMenu menu = new SpriteMenu(2, screenBounds, null, null);
        menu.add(background, 5);
        menu.add(progressBar, 0);
        setPanel(menu, 0);
        try {
            Texts.open();
            Images.open();
            ScreenManager.loadSounds();
            Questions.load();
            Narration.load();
            Puzzles.load();
        } catch (IOException e) {
        }
    }

    /**
     * Loads one step batch per frame in a fixed order: texts, images, sounds, questions,
     * narration, puzzles and then the final step. Texts and questions take up to 30 units a frame,
     * the others one. Once completedSteps equals totalSteps, event 78 is posted instead.
     */
    public final void updateLoading() {
        if (totalSteps != completedSteps) {
            try {
                if (Texts.isLoading()) {
                    for (int index = 0; index < 30; index++) {
                        if (Texts.loadNext()) {
                            completedSteps++;
                        }
                    }
                } else if (Images.isLoading()) {
                    if (Images.loadNext()) {
                        completedSteps++;
                    }
                } else if (ScreenManager.isLoading()) {
                    if (screenManager.loadNext()) {
                        completedSteps++;
                    }
                } else if (Questions.isLoading()) {
                    for (int index = 0; index < 30; index++) {
                        if (Questions.loadNext()) {
                            completedSteps++;
                        }
                    }
                } else if (Narration.isLoading()) {
                    if (Narration.loadNext()) {
                        completedSteps++;
                    }
                } else if (Puzzles.isLoading()) {
                    if (Puzzles.loadNext()) {
                        completedSteps++;
                    }
                } else {
                    // Runs after every source reports it is done. It sets up Records, fills in
                    // footerText and counts as the last step.
                    Records.initialize();
                    // fill the %V, %N and %v placeholders from the application properties
                    StringBuffer buffer = new StringBuffer(footerText);
                    // Each marker is cut out and replaced by the matching application property, or
                    // by a built-in fallback when the property is absent. Scanning goes on from
                    // the same index over the inserted text.
                    for (int index = 0; index < buffer.length(); index++) {
                        if (buffer.charAt(index) == '%') {
                            if (buffer.charAt(index + 1) == 'V') {
                                buffer.delete(index, index + 2);
                                String property;
                                if ((property = CMIDlet.instance.getAppProperty("MIDlet-Vendor")) == null) {
                                    property = "Northwind";
                                }
                                buffer.insert(index, property);
                            }
                            if (buffer.charAt(index + 1) == 'N') {
                                buffer.delete(index, index + 2);
                                String property;
                                if ((property = CMIDlet.instance.getAppProperty("MIDlet-Name")) == null) {
                                    property = "Northwind IQ Booster";
                                }
                                buffer.insert(index, property);
                            }
                            if (buffer.charAt(index + 1) == 'v') {
                                buffer.delete(index, index + 2);
                                String property;
                                if ((property = CMIDlet.instance.getAppProperty("MIDlet-Version")) == null) {
                                    property = "1.0.1";
                                }
                                buffer.insert(index, property);
                            }
                        }
                    }
                    footerText = buffer.toString();
                    completedSteps++;
                }
            } catch (IOException e) {}
            // completedSteps 973 of 1945 gives 50 percent, so on the 176-pixel bar fill = 0 + 176
            // * 50 / 100 = 88. The overlay is then recentred on the bar.
            int percent = completedSteps * 100 / totalSteps;
            int fill = progressBar.bounds.left + (progressBar.bounds.right - progressBar.bounds.left) * percent / 100;
            progressBar.overlayRect.right = progressBar.overlayRect.left + fill;
            progressBar.overlayRect.centerHorizontally(progressBar.bounds, true);
            return;
        }
        Events.post(78);
    }

    /**
     * Asks whether sound should be on: message 33 with left and right soft keys posting events 60
     * and 61.
     */
    public final void enterSoundPrompt() {
        clearPanels();
        setSoftKeys(Texts.text(14), 60, Texts.text(8), 61);
        SpriteMenu menu = new SpriteMenu(6, screenBounds, null, null);
        setPanel(menu, 0);
        Scene background = Scene.fromImage(81);
        background.bounds.centerIn(screenBounds, false);
        menu.add(background, 5);
        Scene message = Scene.fromText(Texts.text(33), dialogBounds, 2, 16711935, -1);
        message.bounds.centerIn(screenBounds, false);
        message.textAlign = 1;
        menu.add(message, 0);
    }

    /**
     * Event 60 turns sound off and event 61 turns it on; both are bound on to event 78 to leave
     * the prompt. Sound 14 is played after soundOn is cleared.
     */
    public final void updateSoundPrompt() {
        if (Events.bind(60, 78)) {
            ScreenManager.soundOn = false;
            screenManager.play(14);
        }
        if (Events.bind(61, 78)) {
            ScreenManager.soundOn = true;
        }
    }

    /**
     * buildInfoScreen already installs its menu as panel 0; setPanel stores the same menu there
     * again.
     */
    public final void enterAbout() {
        setPanel(buildInfoScreen(18, 19), 0);
    }

    /**
     * Consumes events 18, 40 and 78 left from before, so they cannot skip the splash at once. It
     * then starts two animated sprites and two timers: event 78 after 10000 units and event 42
     * after 500. Key 18 is mapped to event 76 for skipping.
     */
    public final void enterSplash() {
        clearPanels();
        Events.consume(18);
        Events.consume(40);
        Events.consume(78);
        SpriteMenu menu = new SpriteMenu(2, screenBounds, null, null);
        AnimatedSprite top = new AnimatedSprite(new Rectangle(0, 0, 176, 188), true);
        top.setFrames(AnimatedSprite.topFrames, 4, 0);
        top.start();
        menu.add(top, 0);
        AnimatedSprite bottom = new AnimatedSprite(new Rectangle(0, 0, 176, 208), true);
        bottom.setFrames(AnimatedSprite.bottomFrames, 4, 0);
        bottom.start();
        menu.add(bottom, 0);
        setPanel(menu, 0);
        setSoftKeys(null, -1, null, -1);
        addSoftKeyAction(18, 76);
        splashTimer = Timers.create(10000, 78, false);
        Timers.start(splashTimer);
        skipDelayTimer = Timers.create(500, 42, false);
        Timers.start(skipDelayTimer);
        skipAllowed = false;
        screenManager.play(2);
    }

    /**
     * Event 76 from the skip key is bound on to 78 only after the 500-unit timer has set
     * skipAllowed.
     */
    public final void updateSplash() {
        if (skipAllowed) {
            Events.bind(76, 78);
        }
        if (Events.has(42)) {
            skipAllowed = true;
        }
    }

    /**
     * Stops the splash timer and all sounds, builds the six-row main menu, restarts the title
     * timer that drives the slide-in, and keeps both panels inactive until updateMenu ends the
     * animation. Coming from state 1, sound 2 is queued to play after the slide.
     */
    public final void enterMainMenu() {
        if (splashTimer >= 0) {
            Timers.remove(splashTimer);
            splashTimer = -1;
        }
        ScreenManager.stopAll();
        clearPanels();
        SpriteMenu menu = buildMenu(new int[]{37, 34, 27, 16, 18, 21}, new int[]{79, 138, 80, 81, 82, 83},
                new int[]{43, 44, 45, 46, 47, 48}, 0);
        setPanel(menu, 0);
        setSoftKeys(null, -1, null, -1);
        addSoftKeyAction(18, 94);
        menu.setActive(false);
        panels[1].setActive(false);
        Timers.restart(slideTimer);
        Timers.start(slideTimer);
        if (state == 1) {
            ScreenManager.pendingSound = 2;
        }
    }

    /**
     * Shared update for every menu built with buildMenu. Each event 73 moves the header, footer
     * and rows one step; after the last step the panels become active and the row descriptions
     * follow the selection. Nothing runs while inSession is set.
     */
    public final void updateMenu() {
        // A queued sound plays once slideStep has passed all 16 steps of the slide.
        if (ScreenManager.pendingSound != -1 && slideStep >= slideCurves[0].length) {
            screenManager.play(ScreenManager.pendingSound);
        }
        if (!inSession) {
            // Item 2 is the second row. While it is still right of the screen's right edge, the
            // title timer is kept running and the menu inactive.
            if (panels[0].get(2).bounds.left > 176) {
                Timers.start(slideTimer);
                panels[0].setActive(false);
            }
            if (Events.has(73)) {
                panels[0].setActive(false);
                // Steps 0..8 move the header from y -101 to -1 and the footer from 100 below its
                // recorded top to that top, following fallCurve.
                if (slideStep < fallCurve.length) {
                    activeItem = panels[0].get(0);
                    activeItem.bounds.moveTo(slotOffsets[0][0], slotOffsets[0][1] - fallCurve[slideStep]);
                    activeItem = panels[0].get(panels[0].count - 1);
                    activeItem.bounds.moveTo(slotOffsets[1][0], slotOffsets[1][1] + fallCurve[slideStep]);
                }
                // Row i moves to baseOffsets[i] + 100 - slideCurves[i][step]. At step 3, row 0 is
                // 70 pixels in and row 2 has just started at 40.
                if (slideStep < slideCurves[0].length) {
                    SpriteMenu menu = panels[0];
                    for (int index = 0; index < itemCount; index++) {
                        Scene item = menu.get(1 + index);
                        item.bounds.moveTo(baseOffsets[index] + 100 - slideCurves[index][slideStep], item.bounds.top);
                    }
                    slideStep++;
                    return;
                }
                // After 16 steps the timer is reset and stopped, both panels become active, and
                // slideStep returns to 0 for the next menu.
                Timers.restart(slideTimer);
                Timers.stop(slideTimer);
                panels[0].setActive(true);
                slideStep = 0;
                panels[1].setActive(true);
            }
            // While the header item has focus, keys 13 and 12 are bound to events 57 and 58.
            if (panels[0].get(0).hasFocus) {
                Events.bind(13, 57);
                Events.bind(12, 58);
            }
            MenuItem selected;
            // Event 45 saves the new row, one less than the menu index because the header is entry
            // 0, and shows the row's description in the header with the same line-count nudges as
            // buildMenu.
            if (Events.has(45) && (selected = (MenuItem) panels[0].getSelected()) != null && selected.description != null) {
                savedPositions[menuSlot()] = panels[0].getSelectedIndex() - 1;
                panels[0].get(0).setText(selected.description, headerBounds, 1);
                switch (panels[0].get(0).lineCount) {
                    case 2:
                        panels[0].get(0).textRect.translate(0, 15);
                        return;
                    case 3:
                        panels[0].get(0).textRect.translate(0, 10);
                        return;
                    case 4:
                        panels[0].get(0).textRect.translate(0, 4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void enterHelp() {
        setPanel(buildInfoScreen(27, 28), 0);
    }

    /**
     * Resets the flags of a running test and stops any duel stopwatch. The test menu is rebuilt
     * except in state 38, where the existing menu is kept and only the soft keys are replaced.
     */
    public final void enterTestMenu() {
        firstRun = false;
        skipSave = false;
        restored = false;
        resuming = false;
        if (stopwatchTimer >= 0) {
            Timers.remove(stopwatchTimer);
            stopwatchTimer = -1;
        }
        TextInput.releaseAll();
        if (38 != state) {
            clearPanels();
            loadProgress();
            int firstEvent;
            // When no answer has been stored, the first row posts event 127; once any answer
            // exists it posts 123.
            if (Records.answers[0] == -1) {
                firstEvent = 127;
            } else {
                firstEvent = 123;
            }
            setPanel(buildMenu(new int[]{29, 24, 38, 15, 30, 25}, new int[]{firstEvent, 87, 88, 89, 90, 91},
                    new int[]{51, 52, 53, 54, 55, 56}, 0), 0);
        }
        setSoftKeys(null, -1, Texts.text(1), 84);
        addSoftKeyAction(18, 94);
    }

    public final void updateTestMenu() {
        modeChoice = 0;
        updateMenu();
    }

    public final void updateSubMenu() {
        updateMenu();
    }

    /**
     * Marks that a saved test may be resumed. enterQuestion then reloads Records and skips
     * building the screen if resumeFlag is 1. The menu is not rebuilt in state 38.
     */
    public final void enterResumeMenu() {
        resuming = true;
        if (38 != state) {
            clearPanels();
            setPanel(buildMenu(new int[]{71, 72}, new int[]{124, 125}, new int[]{67, 68}, 0), 0);
        }
        setSoftKeys(null, -1, Texts.text(1), 126);
        addSoftKeyAction(18, 94);
    }

    /**
     * Starts a fresh test with its opening story. State 48 only gets its soft keys again.
     * Otherwise the story variant depends on the best stored score, all stored answers are wiped
     * and saved, and the story timer is restarted with the animation at its first step.
     */
    public final void enterTestIntro() {
        setSoftKeys(Texts.text(6), 140, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        if (state == 48) {
            return;
        }
        int[] starts = {0, 4, 8};
        // One of 0, 4 or 8 is chosen at random. Later story choices add setIndex to it, so one
        // test shows consecutive narrations.
        startIndex = starts[Questions.random(starts.length)];
        if (Records.scores[0] < 110) {
            Narration.select(0);
        } else {
            Narration.select(4);
        }
        clearPanels();
        setSoftKeys(Texts.text(6), 140, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        clear(savedCursors);
        clearRecords();
        Records.save();
        questionIndex = 0;
        setIndex = 0;
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        // -1 because updateStory increments before acting, so the first event 76 shows step 0.
        stepIndex = -1;
        phase = 1;
    }

    /**
     * Runs the story scene built by addStoryScene. Each event 76 advances one step through phases
     * 1, 2, 4, 8, 16 and 32, each doubling the phase when its step count is reached. Once phase 32
     * is reached, event 46 shows the next narration line, or posts the leaving events when there
     * is none.
     */
    public final void updateStory() {
        if (Events.has(76)) {
            stepIndex++;
            // each phase doubles the phase value once its steps are done
            switch (phase) {
                case 1:
                    if (stepIndex == stepCount) {
                        phase <<= 1;
                        stepIndex = 0;
                    }
                    break;
                case 2:
                    if (stepIndex == 1) {
                        phase <<= 1;
                        stepIndex = 0;
                    }
                    break;
                case 4:
                    if (stepIndex == stepCount) {
                        phase <<= 1;
                        stepIndex = 0;
                    }
                    break;
                case 8:
                    if (stepIndex == 15) {
                        phase <<= 1;
                        stepIndex = 0;
                    }
                    break;
                case 16:
                    if (stepIndex == 15) {
                        phase <<= 1;
                        stepIndex = 0;
                    }
                    break;
                case 32:
                    if (stepIndex == 15) {
                        phase <<= 1;
                        stepIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            switch (phase) {
                case 1:
                    activeItem = panels[0].get(0);
                    secondItem = panels[0].get(1);
                    // Curtains slide inward by the xSteps fraction. At step 0 the left one is 90
                    // pixels left of its anchor; from step 9 on both rest at their anchors.
                    activeItem.bounds.moveTo(anchors[0][0] + xSteps[stepIndex] - 100, anchors[0][1]);
                    secondItem.bounds.moveTo(anchors[1][0] - xSteps[stepIndex] + 100, anchors[1][1]);
                    break;
                case 2:
                    // Runs once. It brings the stage (item 4) and item 7 back by the 177 pixels
                    // addStoryScene pushed them right.
                    activeItem = panels[0].get(4);
                    activeItem.bounds.translate(-177, 0);
                    activeItem = panels[0].get(7);
                    activeItem.bounds.translate(-177, 0);
                    break;
                case 4:
                    {
                        AnimatedSprite top = (AnimatedSprite) panels[0].get(2);
                        // The two animated sprites rise into place from 100 pixels below their
                        // anchors, the top one following xSteps and the bottom one ySteps.
                        top.bounds.moveTo(anchorPoints[0][0], anchorPoints[0][1] + 100 - xSteps[stepIndex]);
                        AnimatedSprite bottom = (AnimatedSprite) panels[0].get(3);
                        bottom.bounds.moveTo(anchorPoints[1][0], anchorPoints[1][1] + 100 - ySteps[stepIndex]);
                        break;
                    }
                case 8:
                    activeItem = panels[0].get(7);
                    activeItem.color = palette[palette.length - 1];
                    break;
                case 16:
                    // Only on the first tick of phase 16. The speaker chosen by
                    // Narration.outcome() is moved into its slot and the other parked outside. The
                    // first narration text is set into the bubble, the bubble images are placed on
                    // the speaker's side, and event 47 + Narration.soundOffset() is posted.
                    if (stepIndex == 0) {
                        try {
                            boolean leftSpeaker = Narration.outcome() == 1;
                            if (leftSpeaker) {
                                Scene speaker = panels[0].get(5);
                                speaker.bounds.moveTo(slotPositions[0][0], slotPositions[0][1]);
                                Scene other = panels[0].get(6);
                                other.bounds.moveTo(slotPositions[1][0] + 150, slotPositions[1][1]);
                            } else {
                                Scene speaker = panels[0].get(5);
                                speaker.bounds.moveTo(slotPositions[0][0] - 150, slotPositions[0][1]);
                                Scene other = panels[0].get(6);
                                other.bounds.moveTo(slotPositions[1][0], slotPositions[1][1]);
                            }
                            Scene bubble = panels[0].get(8);
                            Scene stage = panels[0].get(4);
                            Rectangle textArea = new Rectangle(34, 30, stage.bounds.width() - 30 - 4, stage.bounds.height() - 30);
                            bubble.setFrame(stage.bounds);
                            textArea.centerIn(stage.bounds, true);
                            textArea.translate(0, 10);
                            String text = Texts.text(Narration.textId());
                            // For texts 1339, 1377 and 1360 after state 18 with a score below 110,
                            // the text is cut after its last full sentence.
                            if (previousState == 18 && score < 110 && (Narration.textId() == 1339 || Narration.textId() == 1377 || Narration.textId() == 1360)) {
                                text = trimToLastSentence(text.toCharArray());
                            }
                            textArea.centerIn(stage.bounds, true);
                            textArea.translate(0, 10);
                            bubble.setText(text, textArea, 1);
                            switch (bubble.lineCount) {
                                case 2:
                                    bubble.textRect.translate(0, 15);
                                    break;
                                case 3:
                                    bubble.textRect.translate(0, 10);
                                    break;
                                case 4:
                                    bubble.textRect.translate(0, 5);
                                    break;
                                default:
                                    break;
                            }
                            bubble.textAlign = 1;
                            addSpeechBubble(bubble, leftSpeaker);
                            Events.post(47 + Narration.soundOffset());
                        } catch (Exception e) {}
                    }
                    break;
                case 32:
                    {
                        // Phase 32 removes the story timer and starts both animated sprites.
                        if (storyTimer > 0) {
                            Timers.remove(storyTimer);
                            storyTimer = -1;
                        }
                        AnimatedSprite top = (AnimatedSprite) panels[0].get(2);
                        top.start();
                        AnimatedSprite bottom = (AnimatedSprite) panels[0].get(3);
                        bottom.start();
                        break;
                    }
                default:
                    break;
            }
        }
        // Events 92, 91, 95, 139, 140 and 17 also remove the story timer.
        if ((Events.has(92) || Events.has(91) || Events.has(95) || Events.has(139) || Events.has(140)) && storyTimer > 0) {
            Timers.remove(storyTimer);
            storyTimer = -1;
        }
        if (Events.has(17) && storyTimer > 0) {
            Timers.remove(storyTimer);
            storyTimer = -1;
        }
        // Event 46, from key 18, shows the next narration line once the intro animation reached
        // phase 32. Narrations 31, 32 and 33 are the duel results; their text comes from
        // Narration.formatResult with both names and both counts.
        if (Events.has(46) && phase >= 32) {
            if (Narration.hasText()) {
                int textId = Narration.textId();
                boolean leftSpeaker = Narration.outcome() == 1;
                if (leftSpeaker) {
                    Scene speaker = panels[0].get(5);
                    speaker.bounds.moveTo(slotPositions[0][0], slotPositions[0][1]);
                    Scene other = panels[0].get(6);
                    other.bounds.moveTo(slotPositions[1][0] + 150, slotPositions[1][1]);
                } else {
                    Scene speaker = panels[0].get(5);
                    speaker.bounds.moveTo(slotPositions[0][0] - 150, slotPositions[0][1]);
                    Scene other = panels[0].get(6);
                    other.bounds.moveTo(slotPositions[1][0], slotPositions[1][1]);
                }
                Scene stage = panels[0].get(4);
                Scene bubble = panels[0].get(8);
                bubble.setFrame(stage.bounds);
                Rectangle textArea = new Rectangle(34, 30, stage.bounds.width() - 30 - 4, stage.bounds.height() - 30);
                bubble.setFrame(stage.bounds);
                textArea.centerIn(stage.bounds, true);
                textArea.translate(0, 10);
                bubble.textAlign = 1;
                if (Narration.current != 31 && Narration.current != 32 && Narration.current != 33) {
                    String text = Texts.text(textId);
                    if (previousState == 18 && score < 110 && (Narration.textId() == 1339 || Narration.textId() == 1377 || Narration.textId() == 1360)) {
                        text = trimToLastSentence(text.toCharArray());
                    }
                    bubble.setText(text, textArea, 1);
                    switch (bubble.lineCount) {
                        case 2:
                            bubble.textRect.translate(0, 15);
                            break;
                        case 3:
                            bubble.textRect.translate(0, 10);
                            break;
                        case 4:
                            bubble.textRect.translate(0, 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    bubble.setText(Narration.formatResult(textId, fieldA.getText(), fieldB.getText(), leftCorrect, rightCorrect), textArea, 1);
                    switch (bubble.lineCount) {
                        case 2:
                            bubble.textRect.translate(0, 15);
                            break;
                        case 3:
                            bubble.textRect.translate(0, 10);
                            break;
                        case 4:
                            bubble.textRect.translate(0, 5);
                            break;
                        default:
                            break;
                    }
                }
                addSpeechBubble(bubble, leftSpeaker);
                Events.post(47 + Narration.soundOffset());
            } else {
                // With no narration left, event 105 is posted first when all puzzles were just
                // reset, then 91 when newRecord is set and 92 otherwise.
                if (puzzlesReset) {
                    Events.post(105);
                }
                if (!newRecord) {
                    Events.post(92);
                } else {
                    Events.post(91);
                }
            }
        }
        // Event 77 plays sound 11 and arms a new 10000-unit timer posting 77 again. addStoryScene
        // arms the first one after 1500 units.
        if (Events.has(77)) {
            screenManager.play(11);
            Timers.start(Timers.create(10000, 77, false));
        }
    }

    /**
     * Scans backwards from the second-to-last character to the last '!' or '.' and keeps
     * everything up to it. "Well done. Try again!" becomes "Well done."
     */
    private final String trimToLastSentence(char[] chars) {
        int end;
        for (end = chars.length - 2; chars[end] != '!' && chars[end] != '.' && end > 0; end--) {}
        return String.valueOf(chars, 0, end + 1);
    }

    /**
     * Adds image 13 at the top and image 14 at the bottom of the text, on the right when flipped
     * and on the left otherwise, then moves both 9 pixels further out on that side. The top image
     * starts hidden, and the bottom one is shown only if the scene is animated.
     */
    private final void addSpeechBubble(Scene bubble, boolean flipped) {
        bubble.setImage(new Rectangle(1, 1, Images.images[13].getWidth() + 1, Images.images[13].getHeight() + 1), 16711935, 13);
        bubble.imageRect.alignTop(bubble.textRect);
        if (flipped) {
            bubble.imageRect.alignRight(bubble.textRect);
        } else {
            bubble.imageRect.alignLeft(bubble.textRect);
        }
        bubble.firstImageVisible = false;
        bubble.addImage(new Rectangle(1, 1, Images.images[14].getWidth() + 1, Images.images[14].getHeight() + 1), 16711935, 14, false);
        if (bubble.animated) {
            bubble.secondImageVisible = true;
        }
        bubble.overlayRect.alignBottom(bubble.textRect);
        if (flipped) {
            bubble.overlayRect.alignRight(bubble.textRect);
        } else {
            bubble.overlayRect.alignLeft(bubble.textRect);
        }
        if (flipped) {
            bubble.overlayRect.translate(9, 0);
            bubble.imageRect.translate(9, 0);
            return;
        }
        bubble.overlayRect.translate(-9, 0);
        bubble.imageRect.translate(-9, 0);
    }

    /**
     * Starts question order 0 with argument 0 (the test caller, beside 1 for training and 2 for
     * duels). It copies the first 30 question entries into Records.results, saves them and clears
     * every correct-answer bit.
     */
    public final void resetTest() {
        Questions.start(0, 0);
        for (int index = 0; index < 30; index++) {
            Records.results[index] = (byte) Questions.answers[index];
        }
        Records.save();
        answerBits = 0;
    }

    /**
     * Builds one test question. Outside practice the stored choice is shown, and Records.answers
     * marks this slot as reached (0) with every later slot unset (-1). loadProgress finds the
     * resume point from those marks.
     */
    public final void enterQuestion() {
        if (resuming) {
            Records.load();
            if (Records.resumeFlag == 1) {
                return;
            }
        }
        // Coming from state 44, progress is reloaded from Records before questionIndex and
        // setIndex are used.
        if (state == 44) {
            loadProgress();
        }
        restored = true;
        if (storyTimer > 0) {
            Timers.remove(storyTimer);
            storyTimer = -1;
        }
        streak %= 5;
        clearPanels();
        // The back key, posting event 97, appears only after the first question of a set.
        if (questionIndex != 0) {
            setSoftKeys(Texts.text(6), 107, Texts.text(1), 97);
        } else {
            setSoftKeys(Texts.text(6), 107, null, -1);
        }
        addSoftKeyAction(18, 94);
        SpriteMenu menu = new SpriteMenu(11, screenBounds, null, null);
        setPanel(menu, 0);
        Scene area = Scene.fromImage(82);
        area.bounds.centerHorizontally(screenBounds, true);
        menu.add(area, 5);
        cursor = 0;
        if (!Questions.practice && !skipSave) {
            cursor = savedCursors[questionIndex];
        }
        questionId = Questions.current();
        cursorLimit = Questions.answerCount(questionId);
        // If laying out the current question throws, question 8 is laid out instead and kept as
        // questionId.
        try {
            layoutQuestion(questionId, area, menu);
        } catch (Exception e) {
            e.printStackTrace();
            questionId = 8;
            cursorLimit = Questions.answerCount(questionId);
            layoutQuestion(questionId, area, menu);
        }
        Scene answerBox = Scene.fromImage(80);
        menu.add(answerBox, 5);
        answerBox.bounds.alignRight(screenBounds);
        answerBox.bounds.alignBottom(screenBounds);
        Scene rightArrow = Scene.fromImage(10);
        rightArrow.bounds.alignRight(answerBox.bounds);
        rightArrow.bounds.centerVertically(answerBox.bounds, false);
        rightArrow.bounds.translate(-4, 0);
        menu.add(rightArrow, 0);
        Scene leftArrow = Scene.fromImage(9);
        leftArrow.bounds.alignLeft(answerBox.bounds);
        leftArrow.bounds.centerVertically(answerBox.bounds, false);
        leftArrow.bounds.translate(4, 0);
        menu.add(leftArrow, 0);
        // Slot = questionIndex + 10 * setIndex. Set 1, question 3 marks slot 13 with 0 and sets
        // slots 14..29 to -1.
        Records.answers[questionIndex + 10 * setIndex] = 0;
        for (int index = questionIndex + 10 * setIndex + 1; index < 30; index++) {
            Records.answers[index] = -1;
        }
        Records.save();
        showAnswer(questionId, cursor, answerBox);
        lastPanel = answerBox;
    }

    /**
     * When a resumed test left resumeFlag at 1, event 78 is posted at once and resuming is
     * cleared. Event 78 stores the answer, updates the correct-answer bits and moves to the next
     * question; event 97 steps back one question, never below 0.
     */
    public final void updateQuestion() {
        if (resuming && Records.resumeFlag == 1) {
            Events.post(78);
            resuming = false;
        }
        Events.bind(18, 78);
        if (Events.has(76)) {
            if (scrollPos < durations.length) {
                scrollPos++;
            } else if (questionTimer >= 0) {
                Timers.remove(questionTimer);
                questionTimer = -1;
            }
        }
        if (Events.has(78)) {
            int level = Questions.levelOf(Questions.current());
            // The bit and record index combine questionIndex with the question's level times ten,
            // so level 2, question 4 uses index 24.
            int index = questionIndex + level * 10;
            if (!Questions.practice) {
                Records.answers[index] = (byte) cursor;
                Records.save();
                System.out.println("answrms: " + Records.answers[index]);
                if (Questions.isCorrect(Questions.current(), cursor)) {
                    // The bit is set only if it was clear, so answering a question again does not
                    // add to streak twice.
                    if ((answerBits & 1 << index) >> index == 0) {
                        answerBits |= 1 << index;
                        streak++;
                    }
                    streak++;
                    questionIndex++;
                    Questions.next();
                } else {
                    answerBits &= ~(1 << index);
                    streak = 0;
                    questionIndex++;
                    Questions.next();
                }
            } else {
                questionIndex++;
                Questions.next();
            }
            // After the tenth question of a set, 78 is consumed. The next set is announced with
            // event 96 and its choices are cleared; after the third set event 98 is posted.
            if (!Questions.practice && questionIndex == 10) {
                Events.consume(78);
                setIndex++;
                if (setIndex < 3) {
                    Events.post(96);
                    questionIndex = 0;
                    clear(savedCursors);
                } else {
                    Events.post(98);
                }
            }
        }
        if (Events.has(97) && 0 < questionIndex) {
            Questions.previous();
            questionIndex--;
        }
        handleAnswerKeys();
    }

    /**
     * Builds a yes/no dialog whose events and message depend on state. States 25 and 17 first save
     * progress. States 39 and 40 also set hardMode, which enterNotice later reads.
     */
    public final void enterConfirm() {
        clearPanels();
        int leftEvent = 0;
        int rightEvent = 0;
        int messageId = 22;
        if (state == 25 || state == 17) {
            saveProgress();
        }
        switch (state) {
            case 2:
                messageId = 23;
                leftEvent = 83;
                rightEvent = 86;
                break;
            case 16:
                leftEvent = 135;
                rightEvent = 137;
                messageId = 75;
                break;
            case 25:
                leftEvent = 107;
                rightEvent = 116;
                break;
            case 31:
                leftEvent = 107;
                rightEvent = 119;
                break;
            case 39:
                leftEvent = 71;
                rightEvent = 132;
                messageId = 75;
                hardMode = false;
                break;
            case 40:
                leftEvent = 70;
                rightEvent = 131;
                messageId = 75;
                hardMode = true;
                break;
            default:
                break;
        }
        setSoftKeys(Texts.text(14), leftEvent, Texts.text(8), rightEvent);
        SpriteMenu menu = new SpriteMenu(4, screenBounds, null, null);
        Scene background = Scene.fromImage(81);
        background.bounds.centerIn(screenBounds, false);
        menu.add(background, 5);
        Scene message = Scene.fromText(Texts.text(messageId), dialogBounds, 2, 16711935, -1);
        message.bounds.centerIn(screenBounds, false);
        message.textAlign = 1;
        menu.add(message, 0);
        setPanel(menu, 0);
    }

    /**
     * Event 70 asks enterScoreRecords and event 71 asks enterTimeRecords to reset their table;
     * both continue with event 122. Event 83 sets Engine.exitRequested.
     */
    public final void updateConfirm() {
        if (Events.has(70)) {
            tableReset = 1;
            Events.post(122);
        }
        if (Events.has(71)) {
            tableReset = 2;
            Events.post(122);
        }
        if (Events.has(83)) {
            Engine.exitRequested = true;
        }
    }

    public final void enterInstructions() {
        setPanel(buildInfoScreen(16, 17), 0);
    }

    /**
     * Builds the three-row level menu and queues sound 5. The selected row follows modeChoice when
     * it is 0..2; saved cursors are cleared first.
     */
    public final void enterLevelMenu() {
        clear(savedCursors);
        int selected = 0;
        clearPanels();
        switch (modeChoice) {
            case 0:
                selected = 0;
                break;
            case 1:
                selected = 1;
                break;
            case 2:
                selected = 2;
                break;
            default:
                break;
        }
        setPanel(buildMenu(new int[]{20, 31, 26}, new int[]{64, 65, 66}, new int[]{59, 60, 61}, selected), 0);
        setSoftKeys(null, -1, Texts.text(1), 85);
        addSoftKeyAction(18, 94);
        ScreenManager.pendingSound = 5;
    }

    /**
     * Each row's event is bound on to 94 and records which level was chosen in modeChoice, which
     * enterSampleQuestion reads.
     */
    public final void updateLevelMenu() {
        if (Events.bind(64, 94)) {
            modeChoice = 0;
        }
        if (Events.bind(65, 94)) {
            modeChoice = 1;
        }
        if (Events.bind(66, 94)) {
            modeChoice = 2;
        }
        updateMenu();
    }

    /**
     * Shows one question picked for modeChoice with its answer box. Layout failures fall back to
     * question 8. The saved cursors are not used here.
     */
    public final void enterSampleQuestion() {
        clearPanels();
        setSoftKeys(null, -1, Texts.text(1), 85);
        addSoftKeyAction(18, 94);
        SpriteMenu menu = new SpriteMenu(20, screenBounds, null, null);
        setPanel(menu, 0);
        int question = -1;
        switch (modeChoice) {
            case 0:
                question = Questions.pick(0);
                break;
            case 1:
                question = Questions.pick(1);
                break;
            case 2:
                question = Questions.pick(2);
                break;
            default:
                break;
        }
        cursor = 0;
        cursorLimit = Questions.answerCount(question);
        questionId = question;
        Scene area = Scene.fromImage(82);
        area.bounds.centerHorizontally(screenBounds, true);
        menu.add(area, 5);
        Scene answerBox = Scene.fromImage(80);
        menu.add(answerBox, 5);
        answerBox.bounds.alignRight(screenBounds);
        answerBox.bounds.alignBottom(screenBounds);
        Scene rightArrow = Scene.fromImage(10);
        rightArrow.bounds.alignRight(answerBox.bounds);
        rightArrow.bounds.centerVertically(answerBox.bounds, false);
        rightArrow.bounds.translate(-4, 0);
        menu.add(rightArrow, 0);
        Scene leftArrow = Scene.fromImage(9);
        leftArrow.bounds.alignLeft(answerBox.bounds);
        leftArrow.bounds.centerVertically(answerBox.bounds, false);
        leftArrow.bounds.translate(4, 0);
        menu.add(leftArrow, 0);
        try {
            layoutQuestion(question, area, menu);
        } catch (Exception e) {
            question = 8;
            questionId = 8;
            cursorLimit = Questions.answerCount(8);
            layoutQuestion(8, area, menu);
        }
        showAnswer(question, cursor, answerBox);
        lastPanel = answerBox;
    }

    /**
     * skipSave stays set while the sample question is open, so moving the answer does not touch
     * savedCursors.
     */
    public final void updateSampleQuestion() {
        Events.bind(18, 94);
        skipSave = true;
        handleAnswerKeys();
    }

    /**
     * answerCorrect picks narration 12..16 after a right sample answer and 17..22 after a wrong
     * one. The rest matches the other story screens: a new story scene, soft keys, the story timer
     * and phase 1.
     */
    public final void enterSampleStory() {
        skipSave = false;
        cursor = 0;
        if (answerCorrect) {
            Narration.select(Questions.random(5) + 12);
        } else {
            Narration.select(Questions.random(6) + 17);
        }
        clearPanels();
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        setSoftKeys(Texts.text(0), 92, Texts.text(6), 95);
        addSoftKeyAction(18, 46);
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    public final void updateSampleStory() {
        updateStory();
    }

    public final void enterDuelMenu() {
        clearPanels();
        setPanel(buildMenu(new int[]{29, 30}, new int[]{111, 112}, new int[]{57, 58}, 0), 0);
        setSoftKeys(null, -1, Texts.text(1), 85);
        addSoftKeyAction(18, 94);
    }

    public final void updateDuelMenu() {
        updateMenu();
    }

    /**
     * Rebuilt only in state 2. Message 33 is reworded when sound is off by replacing the first
     * occurrence of text 10 with text 9. The soft key events are swapped so the left key always
     * toggles from the current setting.
     */
    public final void enterSoundSettings() {
        if (2 == state) {
            clearPanels();
            SpriteMenu menu = new SpriteMenu(6, screenBounds, null, null);
            setPanel(menu, 0);
            Scene background = Scene.fromImage(81);
            background.bounds.centerIn(screenBounds, false);
            menu.add(background, 5);
            String onText = Texts.text(10);
            String offText = Texts.text(9);
            String message = Texts.text(33);
            if (!ScreenManager.soundOn) {
                int start = message.indexOf(onText);
                message = message.substring(0, start) + offText + message.substring(start + onText.length());
            }
            Scene messageItem = Scene.fromText(message, dialogBounds, 2, 16711935, -1);
            messageItem.bounds.centerIn(screenBounds, false);
            messageItem.textAlign = 1;
            menu.add(messageItem, 0);
            changed = false;
            int leftEvent = ScreenManager.soundOn ? 60 : 61;
            int rightEvent = ScreenManager.soundOn ? 61 : 60;
            setSoftKeys(Texts.text(14), leftEvent, Texts.text(8), rightEvent);
        }
    }

    /**
     * changed becomes true only when the setting actually flips. enterNotice and updateNotice use
     * it to skip the notice in state 23.
     */
    public final void updateSoundSettings() {
        if (Events.bind(60, 94)) {
            if (ScreenManager.soundOn) {
                changed = true;
            }
            ScreenManager.soundOn = false;
        }
        if (Events.bind(61, 94)) {
            if (!ScreenManager.soundOn) {
                changed = true;
            }
            ScreenManager.soundOn = true;
        }
    }

    /**
     * Adds a message over the current content, deactivates it and removes the soft keys. A
     * 2000-unit timer then posts the state's follow-up event. In state 23 with no change nothing
     * is built, and updateNotice moves on at once.
     */
    public final void enterNotice() {
        if (state == 23 && !changed) {
            return;
        }
        panels[1] = null;
        SpriteMenu menu = panels[0];
        menu.setActive(false);
        Scene message = Scene.fromImage(83);
        menu.add(message, 0);
        int event = -1;
        String text = null;
        switch (state) {
            case 4:
                event = 110;
                text = Texts.text(ScreenManager.soundOn ? 35 : 36);
                break;
            case 9:
                if (hardMode) {
                    event = 131;
                    text = Texts.text(78);
                    break;
                }
                event = 132;
                text = Texts.text(79);
                break;
            case 23:
                event = 92;
                text = Texts.text(ScreenManager.soundOn ? 35 : 36);
                if (!ScreenManager.soundOn) {
                    screenManager.play(14);
                }
                break;
            default:
                break;
        }
        Rectangle textArea = new Rectangle(message.bounds);
        textArea.resize(-20, 0);
        message.setText(text, textArea, 2);
        // The first setText is used only for its size. The area is then cut to two lines of font 2
        // and centred inside the message image.
        textArea.resize(0, -message.bounds.height() + 2 * Fonts.lineHeights[2]);
        textArea.centerIn(message.bounds, false);
        message.setText(text, textArea, 0);
        message.textAlign = 1;
        message.bounds.centerHorizontally(screenBounds, false);
        message.bounds.translate(0, 30);
        messageTimer = Timers.create(2000, event, false);
        Timers.start(messageTimer);
    }

    /**
     * Key 40 posts the timer's event at once and removes the timer, so the notice can be skipped.
     */
    public final void updateNotice() {
        if (!changed && state == 23) {
            Events.post(92);
        }
        if (messageTimer != -1 && Events.has(40)) {
            Events.post(Timers.eventOf(messageTimer));
            Timers.remove(messageTimer);
            messageTimer = -1;
        }
    }

    /**
     * Reactivates the content panel except in state 4, removes a pending notice timer, prints the
     * stored records, and consumes events 16, 40, 17 and 18 so they do not reach the next screen.
     */
    public final void exitNotice() {
        if (state != 4) {
            SpriteMenu menu = panels[0];
            menu.setMode(1);
            menu.setActive(true);
        }
        if (messageTimer != -1) {
            Timers.remove(messageTimer);
            messageTimer = -1;
        }
        System.out.println("Saved the following records: ");
        for (int index = 0; index < 30; index++) {
            System.out.print(" " + Records.results[index]);
        }
        System.out.println();
        for (int index = 0; index < 30; index++) {
            System.out.print(" " + Records.answers[index]);
        }
        Events.consume(16);
        Events.consume(40);
        Events.consume(17);
        Events.consume(18);
    }

    /**
     * Clears resumeFlag and shows the story between sets. The narration is setIndex + startIndex,
     * except that slot 9 switches to narration 8 when the best stored score is at least 110. State
     * 48 only gets its soft keys again.
     */
    public final void enterNextStory() {
        for (int index = 0; index < 10; index++) {
            System.out.println(" " + savedCursors[index]);
        }
        Records.resumeFlag = 0;
        Records.save();
        setSoftKeys(Texts.text(6), 140, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        if (state == 48) {
            return;
        }
        if (setIndex + startIndex == 9 && Records.scores[0] >= 110) {
            Narration.select(8);
        } else {
            Narration.select(setIndex + startIndex);
        }
        clearPanels();
        setSoftKeys(Texts.text(6), 140, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    /**
     * Adds the story items in a fixed order that updateStory relies on: 0 and 1 the curtains, 2
     * and 3 the animated sprites, 4 the stage, 5 and 6 the speakers, 7 the shade and 8 the text
     * bubble. Everything starts off screen for the phase animation. Events 48 and 52 are posted
     * and sound 11 is queued.
     */
    public final void addStoryScene(SpriteMenu menu) {
        ScreenManager.pendingSound = 11;
        Scene leftCurtain = Scene.fromImage(19);
        Scene rightCurtain = Scene.fromImage(20);
        Scene top = new AnimatedSprite(new Rectangle(anchorPoints[0][0], anchorPoints[0][1], menu.bounds.width() / 2, menu.bounds.height() / 2), true);
        Rectangle topImage = new Rectangle(188);
        topImage.translate(0, 62);
        top.addImage(topImage, 16711935, 188, true);
        Scene bottom = new AnimatedSprite(new Rectangle(anchorPoints[1][0], anchorPoints[1][1], menu.bounds.width(), menu.bounds.height() / 2), false);
        Rectangle bottomImage = new Rectangle(187);
        bottomImage.translate(23, bottom.bounds.height() - bottomImage.bottom);
        bottom.addImage(bottomImage, 16711935, 187, true);
        Scene stage = Scene.fromImage(23);
        Scene leftSpeaker = Scene.fromImage(21);
        Scene rightSpeaker = Scene.fromImage(22);
        Scene shade = new Scene(new Rectangle(0, 0, screenBounds.width(), screenBounds.height() / 2 + 5));
        shade.bounds.alignBottom(screenBounds);
        shade.bounds.centerHorizontally(screenBounds, false);
        shade.setImage(null, 16777215, -1);
        stage.bounds.centerHorizontally(screenBounds, false);
        stage.bounds.alignBottom(screenBounds);
        Scene bubble = new Scene(stage.bounds);
        // Start positions: sprites 100 pixels sideways, speakers 150 outside their slots, and
        // stage and shade 177 pixels right. updateStory brings each one back in its phase.
        top.bounds.translate(-100, 0);
        bottom.bounds.translate(100, 0);
        leftSpeaker.bounds.moveTo(slotPositions[0][0] - 150, slotPositions[0][1]);
        rightSpeaker.bounds.moveTo(slotPositions[1][0] + 150, slotPositions[1][1]);
        stage.bounds.translate(177, 0);
        Events.post(48);
        Events.post(52);
        leftCurtain.bounds.alignTop(menu.bounds);
        leftCurtain.bounds.alignLeft(menu.bounds);
        rightCurtain.bounds.alignTop(menu.bounds);
        rightCurtain.bounds.alignRight(menu.bounds);
        // Resting x is read after alignment but before the curtains move out, and resting y after.
        anchors[0][0] = leftCurtain.bounds.left;
        anchors[1][0] = rightCurtain.bounds.left;
        leftCurtain.bounds.translate(-100, 0);
        rightCurtain.bounds.translate(100, 0);
        anchors[0][1] = leftCurtain.bounds.top;
        anchors[1][1] = rightCurtain.bounds.top;
        shade.bounds.translate(177, 0);
        menu.add(leftCurtain, 3);
        menu.add(rightCurtain, 3);
        menu.add(top, 5);
        menu.add(bottom, 5);
        menu.add(stage, 4);
        menu.add(leftSpeaker, 2);
        menu.add(rightSpeaker, 2);
        menu.add(shade, 5);
        menu.add(bubble, 0);
        panels[0].setActive(false);
        Timers.start(Timers.create(1500, 77, false));
    }

    public final void updateNextStory() {
        updateStory();
    }

    /**
     * Counts the test's correct-answer bits with rising weights on a base of 85: 1 point in the
     * first set, 2 in the second and 4 in the third. All correct gives 85 + 10 + 20 + 40 = 155;
     * none gives 85. The closing narration is then shown like the other stories.
     */
    public final void enterResultStory() {
        score = 85;
        // later sets are worth more points per correct answer
        for (int index = 0; index < 30; index++) {
            if ((answerBits & 1 << index) != 0) {
                if (index < 10) {
                    score++;
                } else if (index < 20) {
                    score += 2;
                } else {
                    score += 4;
                }
            }
        }
        Narration.select(setIndex + startIndex);
        clearPanels();
        setSoftKeys(null, -1, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
        setPanel(menu, 0);
    }

    public final void updateResultStory() {
        updateNextStory();
    }

    /**
     * Shows the test score in a box under the header. It wipes the stored per-question results
     * first, so a later resume starts over. The score is compared with the fifth stored score to
     * choose between events 91 and 92 for key 18.
     */
    public final void enterScore() {
        clearPanels();
        clearRecords();
        SpriteMenu menu = new SpriteMenu(14, screenBounds, null, null);
        int rowHeight = Images.images[6].getHeight() + 1;
        Scene header = Scene.fromImage(15);
        Scene footer = Scene.fromImage(16);
        int top = Images.images[15].getHeight() + 1;
        int left = screenBounds.right - Images.images[17].getWidth();
        Scene scoreBox = Scene.fromImage(17);
        scoreBox.bounds.moveTo(left, top);
        footer.bounds.alignBottom(menu.bounds);
        // The footer is sized so that the score box plus two menu rows fit above it, then anchored
        // to the bottom again.
        footer.bounds.resize(0, Images.images[17].getHeight() - 2 - 2 * rowHeight);
        footer.bounds.alignBottom(menu.bounds);
        footer.imageRect.translate(0, footer.bounds.height() - footer.imageRect.height());
        slotOffsets[1][1] = footer.bounds.top;
        if (list == null) {
            list = new AnimatedSprite(new Rectangle(0, 10, 100, menu.bounds.bottom), false);
            list.setFrames(AnimatedSprite.listFrames, 256, 0);
            list.currentFrame = 0;
            list.frameDelay = 0;
        }
        String scoreText = "" + score;
        header.textAlign = 1;
        header.setText(Texts.text(65), headerBounds, 1);
        header.textRect.translate(0, 10);
        scoreBox.setText(scoreText, new Rectangle(0, 0, Fonts.width(scoreText, 4), Fonts.height(4)), 4);
        scoreBox.textRect.centerIn(scoreBox.bounds, true);
        menu.add(scoreBox, 1);
        menu.add(header, 5);
        menu.add(footer, 5);
        menu.add(list, 4);
        setPanel(menu, 0);
        setSoftKeys(Texts.text(2), 93, null, -1);
        if (Records.scores[4] > score) {
            addSoftKeyAction(18, 91);
        } else {
            addSoftKeyAction(18, 92);
        }
        if (!firstRun) {
            screenManager.play(7);
        }
    }

    /**
     * Draws the score distribution chart over the score screen and marks where score falls on it.
     * The chart image is rendered once into Images.images[206] and reused afterwards.
     */
    public final void enterScoreChart() {
        SpriteMenu menu = panels[0];
        menu.setActive(false);
        Scene panel = new Scene(new Rectangle(0, 0, 176, 180));
        panel.setImage(panel.bounds, 3564208, -1);
        panel.bounds.centerIn(screenBounds, false);
        menu.add(panel, 0);
        Scene topEdge = Scene.fromImage(84);
        topEdge.bounds.alignTop(panel.bounds);
        menu.add(topEdge, 0);
        Scene bottomEdge = Scene.fromImage(85);
        bottomEdge.bounds.alignBottom(panel.bounds);
        menu.add(bottomEdge, 0);
        int length = curve.length;
        // 150, the x about which the 26-point half curve is mirrored to draw the right half.
        int mirrorX = 2 * (length - 1) * 3;
        int offsetY = -Images.images[84].getHeight() / 3;
        firstRun = true;
        if (Images.images[206] == null) {
            // draw the score distribution chart once and cache it
            Image image = Image.createImage(149, 77);
            Graphics graphics = image.getGraphics();
            int x = 3;
            graphics.setColor(1917057);
            graphics.fillRect(0, 0, 149, 77);
            graphics.setColor(7182308);
            // Grid lines every 4 pixels in both directions, then the curve in white on top.
            for (; x < 149; x += 4) {
                graphics.drawLine(x, 0, x, 77);
            }
            for (int y = 71; y > 0; y -= 4) {
                graphics.drawLine(0, y, 149, y);
            }
            graphics.setColor(16777215);
            for (int point = 0; point < length - 1; point++) {
                graphics.drawLine(point * 3, 76 - curve[point], (point + 1) * 3, 76 - curve[point + 1]);
                graphics.drawLine(mirrorX - point * 3, 76 - curve[point], mirrorX - (point + 1) * 3, 76 - curve[point + 1]);
            }
            // Two-pixel axes along the left and bottom edges, with ticks every 12 pixels up the
            // side and every 16 along the bottom.
            graphics.drawLine(0, 0, 0, 77);
            graphics.drawLine(1, 0, 1, 77);
            for (int y = 63; y > 0; y -= 12) {
                graphics.drawLine(0, y, 4, y);
                graphics.drawLine(0, y + 1, 4, y + 1);
            }
            graphics.drawLine(0, 76, 149, 76);
            graphics.drawLine(0, 75, 149, 75);
            for (int tick = 11; tick < 149; tick += 16) {
                graphics.drawLine(tick, 76, tick, 72);
                graphics.drawLine(tick + 1, 76, tick + 1, 72);
            }
            Images.images[206] = image;
        }
        Scene chart = Scene.fromImage(206);
        chart.bounds.centerIn(panel.bounds, false);
        chart.bounds.translate(10, offsetY);
        menu.add(chart, 0);
        Scene verticalLabel = Scene.fromImage(94);
        verticalLabel.bounds.centerVertically(panel.bounds, false);
        verticalLabel.bounds.alignLeft(chart.bounds);
        verticalLabel.bounds.translate(-Images.images[94].getWidth(), offsetY);
        menu.add(verticalLabel, 0);
        Scene horizontalLabel = Scene.fromImage(95);
        horizontalLabel.bounds.alignBottom(chart.bounds);
        horizontalLabel.bounds.alignLeft(chart.bounds);
        horizontalLabel.bounds.translate(7, Images.images[95].getHeight());
        menu.add(horizontalLabel, 0);
        // Maps the score to a curve point 3 pixels apart. Score 110 gives 110 * 140 / 175 = 88,
        // and 88 / 3 = 29, that is 87 pixels across.
        int position = score * 35 * 4 / 175 / 3;
        // Points past the left half read the mirrored height. Point 29 uses curve[2 * 25 - 29] =
        // curve[21], which is 61.
        int curveIndex = position >= length ? 2 * (length - 1) - position : position;
        Scene marker = Scene.fromImage(92);
        marker.bounds.alignLeft(chart.bounds);
        marker.bounds.alignBottom(chart.bounds);
        marker.bounds.translate(position * 3 - Images.images[92].getWidth() / 2, -curve[curveIndex] + Images.images[92].getHeight() / 2);
        menu.add(marker, 0);
        Scene legend = Scene.fromImage(96);
        legend.bounds.alignLeft(panel.bounds);
        legend.bounds.alignBottom(panel.bounds);
        legend.bounds.translate(0, offsetY);
        menu.add(legend, 0);
        Scene caption = Scene.fromImage(97);
        caption.bounds.alignLeft(chart.bounds);
        caption.bounds.alignBottom(legend.bounds);
        menu.add(caption, 0);
        setSoftKeys(null, -1, Texts.text(1), 92);
    }

    /**
     * Resets the training run, including cursor, choice and correctCount, builds the three-level
     * menu and queues sound 6.
     */
    public final void enterTrainingMenu() {
        cursor = 0;
        choice = -1;
        correctCount = 0;
        clearPanels();
        setPanel(buildMenu(new int[]{20, 31, 26}, new int[]{64, 65, 66}, new int[]{62, 63, 64}, 0), 0);
        setSoftKeys(null, -1, Texts.text(1), 85);
        addSoftKeyAction(18, 94);
        ScreenManager.pendingSound = 6;
    }

    /**
     * A row's event sets choice. Once a choice exists, event 99 is posted and round restarts at 0;
     * startTraining later uses the choice.
     */
    public final void updateTrainingMenu() {
        updateMenu();
        if (Events.has(64)) {
            choice = 0;
        }
        if (Events.has(65)) {
            choice = 1;
        }
        if (Events.has(66)) {
            choice = 2;
        }
        if (-1 != choice) {
            Events.post(99);
            round = 0;
        }
    }

    /**
     * The chosen level starts question order 1, the argument used only for training.
     */
    public final void startTraining() {
        switch (choice) {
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

    /**
     * State 29 keeps the existing screen and only replaces the soft keys. State 12 builds the
     * screen for the current question without advancing; any other state counts a new round and
     * moves to the next question first.
     */
    public final void enterTrainingQuestion() {
        if (29 != state) {
            if (12 != state) {
                round++;
                Questions.next();
            }
            clearPanels();
            SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
            setPanel(menu, 0);
            Scene area = Scene.fromImage(82);
            area.bounds.centerHorizontally(screenBounds, true);
            menu.add(area, 5);
            cursor = 0;
            questionId = Questions.current();
            cursorLimit = Questions.answerCount(questionId);
            layoutQuestion(questionId, area, menu);
            Scene answerBox = Scene.fromImage(80);
            menu.add(answerBox, 5);
            answerBox.bounds.alignRight(screenBounds);
            answerBox.bounds.alignBottom(screenBounds);
            Scene rightArrow = Scene.fromImage(10);
            rightArrow.bounds.alignRight(answerBox.bounds);
            rightArrow.bounds.centerVertically(answerBox.bounds, false);
            rightArrow.bounds.translate(-4, 0);
            menu.add(rightArrow, 0);
            Scene leftArrow = Scene.fromImage(9);
            leftArrow.bounds.alignLeft(answerBox.bounds);
            leftArrow.bounds.centerVertically(answerBox.bounds, false);
            leftArrow.bounds.translate(4, 0);
            menu.add(leftArrow, 0);
            showAnswer(questionId, cursor, answerBox);
            cursor = 0;
            lastPanel = answerBox;
        }
        // Only level 1 gets a second soft key, posting event 101.
        if (1 == choice) {
            setSoftKeys(Texts.text(6), 108, Texts.text(5), 101);
        } else {
            setSoftKeys(Texts.text(6), 108, null, -1);
        }
        addSoftKeyAction(18, 94);
    }

    public final void updateTrainingQuestion() {
        handleAnswerKeys();
    }

    /**
     * Judges the shown answer, counts it, and adds the verdict image with zero width for
     * updateTrainingVerdict to reveal. A wrong answer on level 0 sets showSolution. A 30-unit
     * repeating timer posting 76 drives the reveal, and the verdict sound is queued.
     */
    public final void enterTrainingVerdict() {
        SpriteMenu menu = panels[0];
        answerCorrect = Questions.isCorrect(questionId, cursor);
        if (answerCorrect) {
            correctCount++;
        }
        Scene verdict;
        if (answerCorrect) {
            verdict = Scene.fromImage(89);
        } else {
            verdict = Scene.fromImage(88);
        }
        verdictHeight = verdict.bounds.height();
        verdictWidth = verdict.bounds.width();
        menu.add(verdict, 0);
        verdict.bounds.centerIn(screenBounds, false);
        verdict.bounds.setSize(0, verdictHeight);
        showSolution = !answerCorrect && choice == 0;
        messageTimer = Timers.create(30, 76, true);
        Timers.start(messageTimer);
        scrollPos = 0;
        panels[1] = null;
        ScreenManager.pendingSound = answerCorrect ? 14 : 15;
    }

    /**
     * Nothing else happens while a sound is still pending. Key 40 skips ahead once the image is
     * fully shown. Otherwise each event 76 widens the image through scrollDelays and then waits 40
     * more ticks before moving on: to the solution (100) when showSolution is set, to the end
     * (103) after round 14, or to the next question (78).
     */
    public final void updateTrainingVerdict() {
        if (ScreenManager.pendingSound != -1) {
            screenManager.play(ScreenManager.pendingSound);
        }
        if (ScreenManager.pendingSound != -1) {
            return;
        }
        if (Events.has(40) && scrollPos >= scrollDelays.length) {
            Events.beginUpdate();
            if (showSolution) {
                Events.post(100);
            } else if (14 == round) {
                Events.post(103);
            } else {
                Events.post(78);
            }
            Timers.remove(messageTimer);
            messageTimer = -1;
            Events.endUpdate(0);
            return;
        }
        if (Events.has(76) && ScreenManager.pendingSound == -1) {
            if (scrollPos < scrollDelays.length) {
                SpriteMenu menu = panels[0];
                Scene verdict = menu.get(menu.count - 1);
                verdict.bounds.setSize(verdictWidth - scrollDelays[scrollPos], verdictHeight);
                scrollPos++;
            } else {
                scrollPos++;
                if (scrollPos - scrollDelays.length >= 40) {
                    Timers.remove(messageTimer);
                    messageTimer = -1;
                    if (showSolution) {
                        Events.post(100);
                    } else {
                        Events.post(78);
                    }
                }
            }
        }
        // After round 14, event 78 is bound on to 103 so the run ends instead of starting a
        // fifteenth question.
        if (Events.has(78) && 14 == round) {
            Events.bind(78, 103);
        }
    }

    /**
     * Shows the right answer in a message box for 2000 units. The follow-up is event 103 after
     * round 14 and 78 otherwise; key 40 posts it early.
     */
    public final void enterCorrectAnswer() {
        SpriteMenu menu = panels[0];
        Scene answer = Scene.fromImage(83);
        answer.bounds.centerIn(screenBounds, false);
        answer.bounds.translate(0, -5);
        menu.add(answer, 0);
        int correct = Questions.correctAnswer(questionId);
        showAnswer(questionId, correct, answer);
        int event;
        if (14 == round) {
            event = 103;
        } else {
            event = 78;
        }
        panels[1] = null;
        messageTimer = Timers.create(2000, event, false);
        Timers.start(messageTimer);
    }

    public final void updateCorrectAnswer() {
        if (Events.has(40)) {
            Events.beginUpdate();
            Events.post(Timers.eventOf(messageTimer));
            Timers.remove(messageTimer);
            messageTimer = -1;
            Events.endUpdate(0);
        }
    }

    /**
     * Shows the question's explanation over the content. The box is reduced to as many lines of
     * font 2 as the wrap produces beyond the first, then centred and moved down 5. The right soft
     * key posts event 102.
     */
    public final void enterExplanation() {
        SpriteMenu menu = panels[0];
        menu.setActive(false);
        String text = Texts.text(Questions.explanationId(questionId));
        Scene message = Scene.fromImage(83);
        menu.add(message, 0);
        Rectangle textArea = new Rectangle(message.bounds);
        textArea.resize(-20, 0);
        int extraLines = Fonts.wrap(text, textArea, 0).length - 1;
        message.setText(text, textArea, 2);
        textArea.resize(0, -message.bounds.height() + extraLines * Fonts.lineHeights[2]);
        textArea.centerIn(message.bounds, false);
        textArea.translate(0, 5);
        message.setText(text, textArea, 0);
        message.textAlign = 1;
        message.bounds.centerHorizontally(screenBounds, false);
        message.bounds.translate(0, 25);
        setSoftKeys(null, -1, Texts.text(1), 102);
    }

    public final void exitExplanation() {
        SpriteMenu menu = panels[0];
        menu.setMode(1);
        menu.setActive(true);
    }

    /**
     * Picks the closing story from correctCount: 0..5 gives 23 or 24, 6..10 gives 25 or 26, and
     * more gives 27, 28 or 29 by level. Eight right answers give 25 plus 0 or 1.
     */
    public final void enterTrainingEnd() {
        int story = Questions.random(2);
        if (correctCount <= 5) {
            story += 23;
        } else if (correctCount <= 10) {
            story += 25;
        } else {
            switch (choice) {
                case 0:
                    story = 27;
                    break;
                case 1:
                    story = 28;
                    break;
                default:
                    story = 29;
                    break;
            }
        }
        Narration.select(story);
        clearPanels();
        setSoftKeys(null, -1, Texts.text(6), 92);
        addSoftKeyAction(18, 46);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    public final void updateTrainingEnd() {
        updateStory();
    }

    /**
     * Starts a new duel setup: no mode chosen, text inputs released, four-row mode menu, first
     * player and first slot, stopwatch removed, and sound 4 queued.
     */
    public final void enterDuelSetup() {
        playMode = -1;
        TextInput.releaseAll();
        clearPanels();
        setPanel(buildMenu(new int[]{20, 31, 26, 30}, new int[]{64, 65, 66, 67}, new int[]{59, 60, 61, 55}, 0), 0);
        setSoftKeys(null, -1, Texts.text(1), 85);
        addSoftKeyAction(18, 94);
        questionSlot = 0;
        playerTurn = 0;
        if (stopwatchTimer >= 0) {
            Timers.remove(stopwatchTimer);
            stopwatchTimer = -1;
        }
        ScreenManager.pendingSound = 4;
    }

    /**
     * Rows map to playMode 0..3, and mode 3 also zeroes both player times. Any choice posts event
     * 99.
     */
    public final void updateDuelSetup() {
        updateMenu();
        if (Events.has(64)) {
            playMode = 0;
        }
        if (Events.has(65)) {
            playMode = 1;
        }
        if (Events.has(66)) {
            playMode = 2;
        }
        if (Events.has(67)) {
            playMode = 3;
            timeA = 0;
            timeB = 0;
        }
        if (-1 != playMode) {
            Events.post(99);
        }
    }

    public final void resetDuelAnswers() {
        clear(savedAnswers);
    }

    /**
     * Minutes and two-digit seconds: 75 seconds gives "1:15" and 5 gives "0:05".
     */
    public static final String formatPlayerTime(boolean firstPlayer) {
        int seconds = firstPlayer ? timeA : timeB;
        int remainder = seconds % 60;
        return "" + seconds / 60 + ":" + (remainder < 10 ? "0" + remainder : "" + remainder);
    }

    /**
     * Leaves out zero hours and minutes: 500 seconds gives "8m,20s" and 3725 gives "1h,2m,5s".
     * Hours are capped at 200.
     */
    public static final String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds % 3600 / 60;
        int seconds = totalSeconds % 60;
        String text = "" + seconds + "s";
        if (minutes != 0) {
            text = "" + minutes + "m," + text;
        }
        if (hours != 0) {
            if (hours > 200) {
                hours = 200;
            }
            text = "" + hours + "h," + text;
        }
        return text;
    }

    /**
     * Builds one duel turn. In modes 0..2 it shows the question with answer arrows and the
     * player's saved choice. In mode 3 it shows the stopwatch, the puzzle text and picture, and a
     * text input sized to the answer length. The title names the slot and the current player.
     */
    public final void enterDuelQuestion() {
        TextInput.releaseAll();
        if (storyTimer >= 0) {
            Timers.remove(storyTimer);
            storyTimer = -1;
        }
        clearPanels();
        setSoftKeys(Texts.text(6), 118, null, -1);
        addSoftKeyAction(18, 94);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        Scene area = Scene.fromImage(82);
        area.bounds.centerHorizontally(menu.bounds, false);
        menu.add(area, 5);
        Scene answerBox = Scene.fromImage(80);
        answerBox.bounds.alignRight(screenBounds);
        answerBox.bounds.alignBottom(screenBounds);
        answerBox.bounds.translate(0, -4);
        menu.add(answerBox, 5);
        if (playMode != 3) {
            Scene rightArrow = Scene.fromImage(10);
            rightArrow.bounds.alignRight(answerBox.bounds);
            rightArrow.bounds.centerVertically(answerBox.bounds, false);
            rightArrow.bounds.translate(-4, 0);
            menu.add(rightArrow, 0);
            Scene leftArrow = Scene.fromImage(9);
            leftArrow.bounds.alignLeft(answerBox.bounds);
            leftArrow.bounds.centerVertically(answerBox.bounds, false);
            leftArrow.bounds.translate(4, 0);
            menu.add(leftArrow, 0);
        }
        if (playerTurn == 0) {
            cursor = savedAnswers[questionSlot];
        } else {
            cursor = savedAnswers[10 + questionSlot];
        }
        // Question 8 stays as the fallback if reading the question order throws.
        questionId = 8;
        try {
            questionId = Questions.current();
            // Both players get the same question in a slot. The second player's turn reads it and
            // then moves the order on for the next slot; entering from state 9, it first steps
            // back one.
            if (playerTurn == 1 && state == 9) {
                Questions.previous();
                questionId = Questions.current();
            }
            if (playerTurn == 1) {
                Questions.next();
            }
        } catch (Exception e) {}
        cursorLimit = Questions.answerCount(questionId);
        int nameTop = 5;
        if (playMode == 3) {
            Scene clock = Scene.fromImage(90);
            clock.bounds.alignRight(area.bounds);
            clock.bounds.alignTop(area.bounds);
            nameTop = clock.bounds.height() + 1;
            if (playerTurn == 0) {
                timedPlayer = 'B';
            } else {
                timedPlayer = 'D';
            }
            menu.add(clock, 2);
        }
        String title = Texts.textPart(91, 0) + (questionSlot + 1) + " " + Texts.textPart(91, 2) + " "
                + (playerTurn == 0 ? fieldA.getText() : fieldB.getText());
        int titleWidth = Fonts.width(title, 0) + 3;
        Scene titleBar = Scene.fromText(title, new Rectangle(0, 0, titleWidth, 100), 0, 16711935, -1);
        titleBar.bounds.centerHorizontally(menu.bounds, false);
        titleBar.bounds.alignTop(screenBounds);
        titleBar.bounds.translate(0, nameTop);
        titleBar.setImage(null, 16711935, -1);
        menu.add(titleBar, 0);
        if (playMode != 3) {
            layoutQuestion(questionId, area, menu);
        } else {
            titleBar.bounds.moveTo(10, 0);
            titleBar.setCaption(playerTurn == 0 ? fieldA.getText() : fieldB.getText());
            String puzzleText = Texts.text(Puzzles.textId(puzzleIndex));
            Rectangle textArea = new Rectangle(screenBounds.left + 10, 30, screenBounds.right - 25, 80);
            Scene puzzle = new Scene(area.bounds);
            puzzle.setText(puzzleText, textArea, 0);
            addSpeechBubble(puzzle, true);
            panels[0].add(puzzle, 0);
            Scene picture = Scene.fromImage(Puzzles.imageId(puzzleIndex));
            picture.bounds.alignBottom(area.bounds);
            picture.bounds.centerHorizontally(area.bounds, false);
            menu.add(picture, 0);
            String answer = Texts.text(Puzzles.answerId(puzzleIndex));
            answerInput = new TextInput(new Rectangle(10, 0, 106, 12));
            answerInput.maxLength = answer.length();
            answerInput.bounds.alignBottom(screenBounds);
            answerInput.bounds.alignRight(screenBounds);
            answerInput.bounds.translate(20, -10);
            answerInput.setSelected(true);
            answerInput.setImage(null, 16711935, -1);
            menu.add(answerInput, 0);
            char first;
            // The answer's first character picks the input mode: a lowercase letter gives mode 5
            // and a digit gives mode 2; anything else keeps the default.
            if ((first = answer.charAt(0)) >= 'a' && first <= 'z') {
                answerInput.setInputMode(5);
            } else if (first >= '0' && first <= '9') {
                answerInput.setInputMode(2);
            }
        }
        if (playMode != 3) {
            showAnswer(questionId, cursor, answerBox);
        }
        lastPanel = answerBox;
    }

    /**
     * In mode 3 the stopwatch is shown every frame. Event 94 judges the current player's answer
     * into answerBits and passes the turn; event 85 steps back a turn. Other modes also handle the
     * answer keys.
     */
    public final void updateDuelQuestion() {
        if (playMode == 3) {
            SpriteMenu menu = panels[0];
            Scene clock = menu.get(2);
            long elapsed;
            // Stopwatch readings are in thousandths. The first player's time is the full reading;
            // the second's is the reading minus elapsedBase. If the first player finished at 42
            // seconds, a reading of 70000 gives timeB 28.
            if ((elapsed = Timers.elapsed(stopwatchTimer)) != -1L) {
                if (timedPlayer == 'B') {
                    timeA = (int) (elapsed / 1000L);
                    elapsedBase = timeA;
                } else {
                    timeB = (int) (elapsed / 1000L) - (int) elapsedBase;
                }
            }
            int width = Fonts.stringWidth(formatPlayerTime(timedPlayer == 'B'), 3);
            Rectangle textArea = new Rectangle(0, 2, width, 11);
            textArea.centerIn(clock.bounds, true);
            clock.setText(formatPlayerTime(timedPlayer == 'B'), textArea, 3);
        }
        if (Events.has(94)) {
            switch (playerTurn) {
                case 0:
                    if (playMode != 3) {
                        if (Questions.isCorrect(questionId, cursor)) {
                            answerBits |= 1 << questionSlot;
                            break;
                        }
                        answerBits &= ~(1 << questionSlot);
                        break;
                    }
                    // In mode 3 the text input is the last item added to the panel, so its text is
                    // checked as the puzzle answer.
                    if (Puzzles.check(puzzleIndex, panels[0].get(panels[0].count - 1).getText())) {
                        answerBits |= 1 << questionSlot;
                        break;
                    }
                    answerBits &= ~(1 << questionSlot);
                    break;
                case 1:
                    if (playMode != 3) {
                        if (Questions.isCorrect(questionId, cursor)) {
                            answerBits |= 1 << 10 + questionSlot;
                            break;
                        }
                        answerBits &= ~(1 << 10 + questionSlot);
                        break;
                    }
                    if (Puzzles.check(puzzleIndex, panels[0].get(panels[0].count - 1).getText())) {
                        answerBits |= 1 << 10 + questionSlot;
                        break;
                    }
                    answerBits &= ~(1 << 10 + questionSlot);
                    break;
                default:
                    break;
            }
            // After both players have answered, the slot advances. The duel ends, through event 94
            // bound to 103, after ten slots, or after one in mode 3.
            playerTurn++;
            if (2 == playerTurn) {
                playerTurn = 0;
                questionSlot++;
                if (questionSlot == 10 || playMode == 3 && questionSlot == 1) {
                    Events.bind(94, 103);
                }
            }
        }
        // Steps the question order and the turn back together. Going back from the first player
        // moves to the second player of the previous slot, if any.
        if (Events.has(85)) {
            Questions.previous();
            if (playerTurn >= 0) {
                playerTurn--;
                if (-1 == playerTurn) {
                    playerTurn += 2;
                    if (0 < questionSlot) {
                        questionSlot--;
                    }
                }
            }
        }
        if (playMode != 3) {
            handleDuelAnswerKeys();
        }
    }

    /**
     * Counts each player's correct bits, doubles them in mode 1 and quadruples them in mode 2, and
     * picks narration 31 (first ahead), 32 (second ahead) or 33 (tie). Six right answers in mode 2
     * count as 24.
     */
    public final void enterDuelResult() {
        rightCorrect = 0;
        leftCorrect = 0;
        for (int index = 0; index < 10; index++) {
            if ((answerBits & 1 << index) != 0) {
                leftCorrect++;
            }
            if ((answerBits & 1 << 10 + index) != 0) {
                rightCorrect++;
            }
        }
        if (playMode == 1) {
            leftCorrect <<= 1;
            rightCorrect <<= 1;
        } else if (playMode == 2) {
            leftCorrect <<= 2;
            rightCorrect <<= 2;
        }
        if (leftCorrect > rightCorrect) {
            Narration.select(31);
        } else if (rightCorrect > leftCorrect) {
            Narration.select(32);
        } else {
            Narration.select(33);
        }
        clearPanels();
        setSoftKeys(null, -1, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        SpriteMenu menu = new SpriteMenu(35, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        timedPlayer = 'A';
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    public final void updateDuelResult() {
        updateStory();
    }

    /**
     * With a best stored score below 110 it only shows message 66 with a key posting 139, and
     * updateBonus then does nothing. Otherwise one of narrations 34 and 35 plays as a story and
     * the test counters are reset.
     */
    public final void enterBonus() {
        int variant = Questions.random(2);
        if (Records.scores[0] < 110) {
            clearPanels();
            Scene message = Scene.fromImage(83);
            SpriteMenu menu = new SpriteMenu(2, screenBounds, null, null);
            setPanel(menu, 0);
            menu.add(message, 0);
            String text = Texts.text(66);
            Rectangle textArea = new Rectangle(message.bounds);
            textArea.resize(-20, 0);
            int extraLines = Fonts.wrap(text, textArea, 0).length - 1;
            message.setText(text, textArea, 2);
            textArea.resize(0, -message.bounds.height() + extraLines * Fonts.lineHeights[2]);
            textArea.centerIn(message.bounds, false);
            textArea.translate(0, 5);
            Scene background = Scene.fromImage(81);
            background.bounds.centerHorizontally(screenBounds, false);
            menu.add(background, 5);
            message.setText(text, textArea, 0);
            message.textAlign = 1;
            message.bounds.centerHorizontally(screenBounds, false);
            message.bounds.translate(0, 25);
            setSoftKeys(null, -1, Texts.text(1), 139);
            return;
        }
        Narration.select(34 + variant);
        clearPanels();
        setSoftKeys(null, -1, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        questionIndex = 0;
        setIndex = 0;
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    public final void updateBonus() {
        if (Records.scores[0] < 110) {
            return;
        }
        updateStory();
    }

    /**
     * Builds the puzzle list window. The window is first moved so listCursor is visible: a cursor
     * of 5 with window 0..2 gives window 3..5. Each row adds a button item and a solved mark, so
     * buttons sit at even indices and marks at odd ones, and updatePuzzleMenu relies on that.
     */
    public final void enterPuzzleMenu() {
        ScreenManager.pendingSound = 3;
        clearPanels();
        if (storyTimer >= 0) {
            Timers.remove(storyTimer);
            storyTimer = -1;
        }
        if (listCursor < scrollTop) {
            scrollTop = listCursor;
            scrollBottom = scrollTop + 2;
        } else if (listCursor > scrollBottom) {
            scrollBottom = listCursor;
            scrollTop = scrollBottom - 2;
        }
        int y = 35;
        // Rows are one button height plus 9 pixels apart. The mark is centred on the button's
        // right edge, 9 pixels in.
        int rowStep = 9 + Images.images[7].getHeight();
        int markX = 9 + Images.images[7].getWidth() - Images.images[8].getWidth() / 2;
        SpriteMenu menu = new SpriteMenu(11, screenBounds, null, null);
        setPanel(menu, 0);
        Scene[] marks = new Scene[visibleRows];
        MenuItem[] items = new MenuItem[visibleRows];
        Rectangle buttonImage = new Rectangle(20, 0, Images.images[10].getWidth() + 20, Images.images[10].getHeight());
        Rectangle markImage = new Rectangle(87);
        buttonImage.centerVertically(new Rectangle(7), false);
        for (int row = scrollTop; row <= scrollBottom; row++) {
            marks[row - scrollTop] = Scene.fromImage(8);
            marks[row - scrollTop].bounds.translate(markX, y);
            markImage.centerIn(marks[row - scrollTop].bounds, true);
            marks[row - scrollTop].addImage(markImage, 16711935, Records.solved[row] ? 87 : 86, true);
            items[row - scrollTop] = MenuItem.create(9, y, Texts.textPart(88, row), 7, 18, 92, 2);
            boolean selected;
            if (row == listCursor) {
                selected = true;
                items[row - scrollTop].setSelected(true);
            } else {
                selected = false;
            }
            items[row - scrollTop].addImage(buttonImage, 16711935, 10, selected);
            y += rowStep;
            menu.add(items[row - scrollTop], 0);
            menu.add(marks[row - scrollTop], 0);
        }
        Scene background = Scene.fromImage(81);
        background.bounds.centerHorizontally(screenBounds, false);
        menu.add(background, 5);
        setSoftKeys(Texts.text(70), 134, Texts.text(1), 85);
        addSoftKeyAction(18, 104);
    }

    /**
     * Keys 13 and 12 are bound to events 57 (down) and 58 (up). The cursor stays in 0..6. When it
     * leaves the window, the window shifts one row and the move event is consumed. The visible
     * rows are then relabelled in place instead of rebuilt.
     */
    public final void updatePuzzleMenu() {
        boolean scrolled = false;
        if (ScreenManager.pendingSound != -1) {
            screenManager.play(ScreenManager.pendingSound);
        }
        Events.bind(13, 57);
        Events.bind(12, 58);
        if (Events.has(57)) {
            if (listCursor < 6) {
                if (++listCursor > scrollBottom) {
                    scrolled = true;
                    scrollTop++;
                    scrollBottom++;
                    Events.consume(57);
                }
            } else {
                Events.consume(57);
            }
        }
        if (Events.has(58)) {
            if (listCursor > 0) {
                if (--listCursor < scrollTop) {
                    scrolled = true;
                    scrollTop--;
                    scrollBottom--;
                    Events.consume(58);
                }
            } else {
                Events.consume(58);
            }
        }
        if (scrolled) {
            // items alternate: button at even index, solved mark at odd index
            SpriteMenu menu = panels[0];
            Rectangle markImage = new Rectangle(87);
            for (int index = 0; index < 2 * visibleRows; index += 2) {
                Scene mark = menu.get(index + 1);
                markImage.centerIn(mark.bounds, true);
                mark.addImage(markImage, 16711935, Records.solved[scrollTop + index / 2] ? 87 : 86, true);
                int textWidth = Fonts.stringWidth(Texts.textPart(88, scrollTop + index / 2), 0);
                int width = Images.images[7].getWidth();
                int height = Images.images[7].getHeight();
                // Centres the row label on the button image, taking the text height as 11.
                Rectangle textArea = new Rectangle((width - textWidth) / 2, (height - 11) / 2, width, height);
                menu.get(index).setText(Texts.textPart(88, scrollTop + index / 2), textArea, 0);
            }
        }
    }

    /**
     * Opens puzzle listCursor. The shared clock resumes from Records.elapsed and runs only while
     * this puzzle is unsolved. An answer input sized to the answer's length is added; a solved
     * puzzle also shows the solved label, and submitReady starts false for it.
     */
    public final void enterPuzzle() {
        clearPanels();
        if (storyTimer >= 0) {
            Timers.remove(storyTimer);
            storyTimer = -1;
        }
        if (clockTimer < 0) {
            clockTimer = Timers.create(timeout, 42, true);
        }
        Timers.configure(clockTimer, (int) Records.elapsed, timeout, 42, true);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        Scene title = Scene.fromLabel(Texts.textPart(88, listCursor));
        title.bounds.centerHorizontally(menu.area, false);
        title.bounds.moveTo(10, 3);
        title.setImage(null, 16711935, -1);
        menu.add(title, 0);
        Scene area = Scene.fromImage(82);
        area.bounds.centerHorizontally(screenBounds, true);
        menu.add(area, 5);
        Scene clock = Scene.fromImage(90);
        clock.bounds.alignRight(screenBounds);
        clock.bounds.alignTop(screenBounds);
        menu.add(clock, 0);
        if (Records.solved[listCursor]) {
            Timers.stop(clockTimer);
        } else {
            Timers.start(clockTimer);
        }
        String puzzleText = Texts.text(Puzzles.textId(listCursor));
        Rectangle textArea = new Rectangle(screenBounds.left + 10, 30, screenBounds.right - 25, 80);
        Scene puzzle = new Scene(area.bounds);
        puzzle.setText(puzzleText, textArea, 0);
        addSpeechBubble(puzzle, true);
        panels[0].add(puzzle, 0);
        Scene picture = Scene.fromImage(Puzzles.imageId(listCursor));
        picture.bounds.alignBottom(area.bounds);
        picture.bounds.centerHorizontally(area.bounds, false);
        menu.add(picture, 0);
        String answer = Texts.text(Puzzles.answerId(listCursor));
        answerInput = new TextInput(new Rectangle(10, 0, 106, 12));
        answerInput.maxLength = answer.length();
        answerInput.bounds.alignBottom(screenBounds);
        answerInput.bounds.alignRight(screenBounds);
        answerInput.bounds.translate(20, -10);
        answerInput.setSelected(true);
        answerInput.setImage(null, 16711935, -1);
        menu.add(answerInput, 1);
        char first;
        if ((first = answer.charAt(0)) >= 'a' && first <= 'z') {
            answerInput.setInputMode(5);
        } else if (first >= '0' && first <= '9') {
            answerInput.setInputMode(2);
        }
        Scene answerBox = Scene.fromImage(80);
        menu.add(answerBox, 5);
        answerBox.bounds.alignRight(screenBounds);
        answerBox.bounds.alignBottom(screenBounds);
        String solvedText = Texts.text(89);
        Scene solvedLabel = Scene.fromImage(83);
        solvedLabel.setText(solvedText, new Rectangle(0, 0, Fonts.width(solvedText, 2), Fonts.height(2)), 2);
        solvedLabel.textRect.centerIn(solvedLabel.bounds, true);
        solvedLabel.bounds.centerIn(screenBounds, false);
        submitReady = !Records.solved[listCursor];
        if (Records.solved[listCursor]) {
            menu.add(solvedLabel, 0);
        }
        setSoftKeys(null, -1, Texts.text(1), 83);
        addSoftKeyAction(18, 72);
    }

    /**
     * Key 18's event 72 submits the answer through Events.bind(72, 94). On a solved puzzle the
     * first 72 only sets the panel's mode to 1. Keys 14 and 15 step through puzzles 0..6 with
     * wrap, and the clock label is redrawn every frame.
     */
    public final void updatePuzzle() {
        if (Events.has(72)) {
            if (!submitReady) {
                this.panels[0].setMode(1);
            }
            Events.beginUpdate();
            if (submitReady) {
                Events.bind(72, 94);
            }
            submitReady = true;
            Events.endUpdate(0);
        }
        Events.bind(14, 97);
        Events.bind(15, 78);
        SpriteMenu menu = this.panels[0];
        Scene clock = menu.get(2);
        String time = "00:00";
        int elapsed;
        // A reading of 125000 thousandths gives "02:05". Both fields get a leading zero below 10
        // and are kept to two digits.
        if ((elapsed = Timers.elapsed(clockTimer)) != -1) {
            int minutes = elapsed / 1000 / 60;
            int seconds = elapsed / 1000 % 60;
            time = (minutes > 9 ? "" : "0") + minutes % 100 + ":" + (seconds > 9 ? "" : "0") + seconds % 100;
        }
        int width = Fonts.stringWidth(time, 3);
        Rectangle textArea = new Rectangle(0, 3, width, 11);
        textArea.centerIn(clock.bounds, true);
        clock.setText(time, textArea, 3);
        if (Events.has(78)) {
            listCursor++;
            if (7 == listCursor) {
                listCursor = 0;
            }
        }
        if (Events.has(97)) {
            listCursor--;
            if (-1 == listCursor) {
                listCursor += 7;
            }
        }
    }

    /**
     * The clock is stopped and its reading stored in Records.elapsed, so the next enterPuzzle
     * resumes from it.
     */
    public final void exitPuzzle() {
        Timers.stop(clockTimer);
        Records.elapsed = Timers.elapsed(clockTimer);
        Records.save();
        TextInput.releaseAll();
    }

    /**
     * Checks the typed answer and saves a solve before showing the verdict. The verdict image
     * starts at zero width for the reveal in updatePuzzleVerdict, driven by a 25-unit repeating
     * timer posting 76.
     */
    public final void enterPuzzleVerdict() {
        String guess = answerInput.getText();
        SpriteMenu menu = panels[0];
        answerCorrect = Puzzles.check(listCursor, guess);
        ScreenManager.pendingSound = answerCorrect ? 14 : 15;
        if (answerCorrect) {
            Records.solved[listCursor] = true;
        }
        Records.save();
        Scene verdict;
        if (answerCorrect) {
            verdict = Scene.fromImage(89);
        } else {
            verdict = Scene.fromImage(88);
        }
        menu.add(verdict, 0);
        verdict.bounds.centerIn(screenBounds, false);
        verdictHeight = verdict.bounds.height();
        verdictWidth = verdict.bounds.width();
        verdict.bounds.setSize(0, -1);
        panels[1] = null;
        if (revealTimer < 0) {
            revealTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(revealTimer);
        }
        scrollPos = 0;
        stepIndex = -1;
        phase = 1;
    }

    /**
     * Same reveal as the training verdict, but the screen moves on after 30 ticks: event 100 when
     * right and 106 when wrong. Key 40 skips once the image is fully shown.
     */
    public final void updatePuzzleVerdict() {
        if (ScreenManager.pendingSound != -1) {
            screenManager.play(ScreenManager.pendingSound);
        }
        if (Events.has(76) && ScreenManager.pendingSound == -1) {
            if (scrollPos < scrollDelays.length) {
                activeItem = panels[0].get(panels[0].count - 1);
                activeItem.bounds.setSize(verdictWidth - scrollDelays[scrollPos], verdictHeight);
                scrollPos++;
            } else {
                scrollPos++;
                if (scrollPos - scrollDelays.length >= 30) {
                    if (revealTimer >= 0) {
                        Timers.remove(revealTimer);
                    }
                    revealTimer = -1;
                    if (answerCorrect) {
                        Events.post(100);
                    } else {
                        Events.post(106);
                    }
                }
            }
        }
        if (Events.has(40) && scrollPos >= scrollDelays.length) {
            Events.beginUpdate();
            if (answerCorrect) {
                Events.post(100);
            } else {
                Events.post(106);
            }
            if (revealTimer >= 0) {
                Timers.remove(revealTimer);
                revealTimer = -1;
            }
            Events.endUpdate(0);
        }
    }

    /**
     * Plays one of narrations 36..41. After a solve the cursor moves to the next unsolved puzzle.
     * If all seven are solved, the set is reset, puzzlesReset is raised and the key posts 105
     * instead of 92.
     */
    public final void enterPuzzleStory() {
        clearPanels();
        Narration.select(Questions.random(6) + 36);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        puzzlesReset = false;
        if (Records.solved[listCursor]) {
            // move on to the next unsolved puzzle, or start over when all are solved
            int next = listCursor;
            // Cyclic search from the next puzzle. With solved flags T, T, F and the cursor at 0,
            // it checks 1, then stops at 2. Returning to the start means every puzzle is solved.
            do {
                if (7 == ++next) {
                    next = 0;
                }
            } while (Records.solved[next] && next != listCursor);
            if (next == listCursor) {
                puzzlesReset = true;
                listCursor = 0;
                for (int index = 0; index < 7; index++) {
                    Records.solved[index] = false;
                }
                Records.save();
                setSoftKeys(null, -1, Texts.text(7), 105);
                addSoftKeyAction(18, 46);
            } else {
                listCursor = next;
                setSoftKeys(null, -1, Texts.text(7), 92);
                addSoftKeyAction(18, 46);
            }
        }
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    public final void updatePuzzleStory() {
        updateStory();
    }

    /**
     * Plays one of narrations 48 and 49. The clock reading is compared with the fifth stored time,
     * an empty fifth slot also counting; when the test passes, newRecord is set, the key posts 91
     * and the stored clock restarts from zero.
     */
    public final void enterPuzzleEnd() {
        clearPanels();
        Narration.select(48 + Questions.random(2));
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        addStoryScene(menu);
        int event = 92;
        newRecord = false;
        if (Timers.elapsed(clockTimer) > Records.times[4] || Records.times[4] == 0L) {
            event = 91;
            newRecord = true;
            Records.elapsed = 0L;
            Timers.restart(clockTimer);
        }
        setSoftKeys(null, -1, Texts.text(7), event);
        addSoftKeyAction(18, 46);
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    public final void updatePuzzleEnd() {
        updateStory();
    }

    /**
     * Lists five best puzzle times, each name padded with dots up to its time. A pending reset
     * (tableReset 2) first refills the table with default names and times of 7 to 11 minutes. From
     * states 37 and 36 the right key reads text 3 and posts 92.
     */
    public final void enterTimeRecords() {
        int top = 26 + Images.images[93].getHeight();
        int left = 8 + Images.images[91].getWidth();
        clearPanels();
        if (tableReset == 2) {
            for (int index = 0; index < 5; index++) {
                Records.timeNames[index] = new String(Records.defaultNames[index]);
                Records.times[index] = (7 + index) * 60000;
            }
            Records.save();
            tableReset = 0;
        }
        boolean fromGame = false;
        if (state == 37 || state == 36) {
            fromGame = true;
        }
        setSoftKeys(Texts.text(70), 114, fromGame ? Texts.text(3) : Texts.text(1), fromGame ? 92 : 113);
        SpriteMenu menu = new SpriteMenu(9, screenBounds, null, null);
        Scene background = Scene.fromImage(81);
        background.bounds.centerHorizontally(menu.bounds, false);
        menu.add(background, 5);
        Scene header = Scene.fromImage(93);
        header.bounds.centerHorizontally(screenBounds, false);
        header.bounds.translate(0, 18);
        menu.add(header, 0);
        Scene icon = Scene.fromImage(91);
        icon.bounds.translate(8, 50);
        menu.add(icon, 0);
        Scene[] rows = new Scene[5];
        for (int index = 0; index < 5; index++) {
            String name = Records.timeNames[index].trim();
            // Dots fill the gap between name and time. 60 pixels free after the name, a 30-pixel
            // time and 3-pixel dots give 10 dots.
            int space = background.bounds.width() - background.bounds.left - left;
            int free = space - Fonts.width(name, 0);
            String time = formatDuration((int) (Records.times[index] / 1000L));
            int dots = (free - Fonts.width(time, 0)) / Fonts.width(".", 0);
            for (int dot = 0; dot < dots; dot++) {
                name = name + ".";
            }
            rows[index] = Scene.fromLabel(name + time);
            rows[index].bounds.translate(left, top);
            rows[index].setImage(null, 16711935, -1);
            top += 18;
            menu.add(rows[index], 0);
        }
        setPanel(menu, 0);
        // In state 35 the list is shown inactive and without soft keys.
        if (state == 35) {
            menu.setActive(false);
            panels[1] = null;
        }
        ScreenManager.pendingSound = 9;
    }

    public final void updateTimeRecords() {
        if (ScreenManager.pendingSound != -1) {
            screenManager.play(ScreenManager.pendingSound);
        }
    }

    /**
     * Lists the five best scores the same way as enterTimeRecords. A pending reset (tableReset 1)
     * sets scores 100 down to 60 with default names, and also clears all solved puzzles and the
     * puzzle clock.
     */
    public final void enterScoreRecords() {
        int top = 26 + Images.images[93].getHeight();
        int left = 8 + Images.images[91].getWidth();
        clearPanels();
        if (tableReset == 1) {
            for (int index = 0; index < 5; index++) {
                Records.scoreNames[index] = new String(Records.defaultNames[index]);
                Records.scores[index] = 100 - index * 10;
            }
            for (int index = 0; index < 7; index++) {
                Records.solved[index] = false;
            }
            Records.elapsed = 0L;
            Records.save();
            tableReset = 0;
        }
        boolean fromGame = false;
        if (state == 45 || state == 19) {
            fromGame = true;
        }
        setSoftKeys(fromGame ? null : Texts.text(70), fromGame ? -1 : 115, fromGame ? Texts.text(6) : Texts.text(1), fromGame ? 92 : 113);
        SpriteMenu menu = new SpriteMenu(9, screenBounds, null, null);
        Scene background = Scene.fromImage(81);
        background.bounds.centerHorizontally(menu.bounds, false);
        menu.add(background, 5);
        Scene header = Scene.fromImage(93);
        header.bounds.centerHorizontally(screenBounds, false);
        header.bounds.translate(0, 18);
        menu.add(header, 0);
        Scene icon = Scene.fromImage(91);
        icon.bounds.translate(8, 50);
        menu.add(icon, 0);
        Scene[] rows = new Scene[5];
        for (int index = 0; index < 5; index++) {
            String name = Records.scoreNames[index].trim();
            int space = background.bounds.width() - background.bounds.left - left;
            int free = space - Fonts.width(name, 0);
            int dots = (free - Fonts.width("" + Records.scores[index], 0)) / Fonts.width(".", 0);
            for (int dot = 0; dot < dots; dot++) {
                name = name + ".";
            }
            rows[index] = Scene.fromLabel(name + Records.scores[index]);
            rows[index].bounds.translate(left, top);
            rows[index].setImage(null, 16711935, -1);
            top += 18;
            menu.add(rows[index], 0);
        }
        setPanel(menu, 0);
        ScreenManager.pendingSound = 8;
    }

    public final void updateScoreRecords() {
        if (ScreenManager.pendingSound != -1) {
            screenManager.play(ScreenManager.pendingSound);
        }
    }

    /**
     * Shows a fixed message over the inactive content and, after 2000 units, posts event 102.
     * exitNotImplemented then reactivates the panel.
     */
    public final void enterNotImplemented() {
        SpriteMenu menu = panels[0];
        menu.setActive(false);
        Scene message = Scene.fromImage(83);
        menu.add(message, 0);
        message.bounds.centerIn(screenBounds, false);
        Rectangle textArea = new Rectangle("NOT YET IMPLEMENTED...", 0);
        textArea.centerIn(message.bounds, false);
        // The text rectangle is made relative to the message image, since setText positions inside
        // the scene.
        textArea.translate(-message.bounds.left, -message.bounds.top);
        message.setText("NOT YET IMPLEMENTED...", textArea, 0);
        panels[1] = null;
        messageTimer = Timers.create(2000, 102, false);
        Timers.start(messageTimer);
    }

    public final void exitNotImplemented() {
        SpriteMenu menu = panels[0];
        menu.setMode(1);
        menu.setActive(true);
    }

    /**
     * Event 19 ends the frame at once. Event 85 leaves through 120. Both names get a capital first
     * letter as they are typed. Keys 13 and 12 move focus between the fields. The screen continues
     * with event 117 only when the second field has focus, both names are non-blank and they
     * differ.
     */
    public final void updatePlayerNames() {
        if (Records.scores[0] < 110 && playMode == 3) {
            return;
        }
        if (Events.has(19)) {
            System.out.println("c");
            return;
        }
        if (Events.has(85)) {
            Events.beginUpdate();
            Events.post(120);
            Events.endUpdate(0);
        }
        String first;
        char firstChar;
        if ((first = fieldA.getText()).length() > 0 && Character.isLowerCase(firstChar = first.charAt(0))) {
            char upper = Character.toUpperCase(firstChar);
            String capitalized = upper + first.substring(1);
            fieldA.setText(capitalized);
        }
        String second;
        char secondChar;
        if ((second = fieldB.getText()).length() > 0 && Character.isLowerCase(secondChar = second.charAt(0))) {
            char upper = Character.toUpperCase(secondChar);
            String capitalized = upper + second.substring(1);
            fieldB.setText(capitalized);
        }
        if (Events.has(13) || Events.has(12)) {
            if (fieldA.isSelected()) {
                fieldB.setSelected(true);
                fieldA.setSelected(false);
                dirty = true;
            } else {
                dirty = false;
                fieldA.setSelected(true);
                fieldB.setSelected(false);
            }
        }
        if (dirty && fieldB.isSelected() && fieldB.getText().trim().length() != 0 && fieldA.getText().trim().length() != 0
                && fieldB.getText().compareTo(fieldA.getText()) != 0) {
            Events.bind(76, 117);
        }
        // Event 76 from key 18 moves focus to the second field and marks it as reached.
        if (Events.has(76)) {
            dirty = true;
            fieldA.setSelected(false);
            fieldB.setSelected(true);
        }
    }

    /**
     * With mode 3 and a best stored score below 110, only message 66 is shown, with a key posting
     * 120. Otherwise two name fields ten wide characters wide are built, the first focused. In
     * state 13 they are prefilled from texts 73 and 74, and a random puzzle is picked for mode 3.
     */
    public final void enterPlayerNames() {
        clearPanels();
        if (Records.scores[0] < 110 && playMode == 3) {
            Scene message = Scene.fromImage(83);
            SpriteMenu menu = new SpriteMenu(2, screenBounds, null, null);
            setPanel(menu, 0);
            menu.add(message, 0);
            String text = Texts.text(66);
            Rectangle textArea = new Rectangle(message.bounds);
            textArea.resize(-20, 0);
            int extraLines = Fonts.wrap(text, textArea, 0).length - 1;
            message.setText(text, textArea, 2);
            textArea.resize(0, -message.bounds.height() + extraLines * Fonts.lineHeights[2]);
            textArea.centerIn(message.bounds, false);
            textArea.translate(0, 5);
            Scene background = Scene.fromImage(81);
            background.bounds.centerHorizontally(screenBounds, false);
            menu.add(background, 5);
            message.setText(text, textArea, 0);
            message.textAlign = 1;
            message.bounds.centerHorizontally(screenBounds, false);
            message.bounds.translate(0, 25);
            setSoftKeys(null, -1, Texts.text(1), 120);
            return;
        }
        inSession = true;
        SpriteMenu menu = new SpriteMenu(8, screenBounds, null, null);
        setPanel(menu, 0);
        Scene title = Scene.fromLabel(Texts.text(69));
        title.bounds.centerHorizontally(menu.area, false);
        title.bounds.translate(0, 5);
        menu.add(title, 0);
        title.bounds.centerHorizontally(screenBounds, false);
        Scene firstLabel = Scene.fromLabel(Texts.text(90) + " 1:");
        firstLabel.bounds.centerHorizontally(menu.area, false);
        firstLabel.bounds.translate(30, 33);
        firstLabel.setImage(null, 16711935, -1);
        firstLabel.bounds.centerHorizontally(screenBounds, false);
        menu.add(firstLabel, 0);
        Scene secondLabel = Scene.fromLabel(Texts.text(90) + " 2:");
        secondLabel.bounds.centerHorizontally(menu.area, false);
        secondLabel.bounds.translate(30, 83);
        secondLabel.setImage(null, 16711935, -1);
        secondLabel.bounds.centerHorizontally(screenBounds, false);
        menu.add(secondLabel, 0);
        Scene firstFrame = Scene.fromImage(7);
        firstFrame.bounds.centerHorizontally(screenBounds, false);
        firstFrame.bounds.translate(-9, 45);
        menu.add(firstFrame, 2);
        Scene secondFrame = Scene.fromImage(7);
        secondFrame.bounds.centerHorizontally(screenBounds, false);
        secondFrame.bounds.translate(-9, 95);
        menu.add(secondFrame, 2);
        // labelA and labelB keep their values between visits, so names typed earlier are not
        // restored, but the defaults come back after state 13.
        if (state == 13) {
            labelA = Texts.text(73);
            labelB = Texts.text(74);
        }
        fieldA = new TextInput(new Rectangle(30, 55, 30 + Fonts.stringWidth("WWWWWWWWWW", 0), 66));
        fieldA.setImage(null, 16711935, -1);
        fieldA.setInputMode(71);
        fieldA.setSelected(true);
        if (labelA != null) {
            fieldA.setText(labelA);
            fieldA.caretPosition = labelA.length();
        }
        fieldB = new TextInput(new Rectangle(30, 105, 30 + Fonts.stringWidth("WWWWWWWWWW", 0), 116));
        fieldB.setImage(null, 16711935, -1);
        fieldB.setInputMode(71);
        if (labelB != null) {
            fieldB.setText(labelB);
        }
        menu.add(fieldA, 1);
        menu.add(fieldB, 2);
        Scene background = Scene.fromImage(81);
        background.bounds.centerHorizontally(menu.area, false);
        background.bounds.centerVertically(menu.area, false);
        menu.add(background, 5);
        setSoftKeys(null, -1, Texts.text(1), 85);
        addSoftKeyAction(18, 76);
        dirty = false;
        questionSlot = 0;
        puzzleIndex = Questions.random(7);
    }

    /**
     * Picks the question level from playMode: 0 and 3 use level 0. In mode 3 the stopwatch is
     * started from zero with event 42 every 1000 units. The duel order then starts with argument 2
     * and all correct bits are cleared.
     */
    public final void startDuel() {
        if (Records.scores[0] < 110 && playMode == 3) {
            return;
        }
        inSession = false;
        int level = 0;
        switch (playMode) {
            case 1:
                level = 1;
                break;
            case 2:
                level = 2;
                break;
            case 3:
                if (stopwatchTimer < 0) {
                    stopwatchTimer = Timers.create(1000, 42, true);
                } else {
                    Timers.restart(stopwatchTimer);
                }
                Timers.start(stopwatchTimer);
                timedPlayer = 'A';
                break;
            default:
                break;
        }
        Questions.start(level, 2);
        answerBits = 0;
    }

    /**
     * Prompts for a name for the score table. The confirm action is added by updateScoreName only
     * once a non-blank name is typed.
     */
    public final void enterScoreName() {
        clearPanels();
        SpriteMenu menu = new SpriteMenu(5, screenBounds, null, null);
        setPanel(menu, 0);
        Scene prompt = Scene.fromLabel(Texts.text(76));
        prompt.bounds.centerHorizontally(menu.area, false);
        prompt.bounds.translate(30, 53);
        prompt.setImage(null, 16711935, -1);
        prompt.bounds.centerHorizontally(screenBounds, false);
        menu.add(prompt, 0);
        Scene frame = Scene.fromImage(7);
        frame.bounds.centerHorizontally(screenBounds, false);
        frame.bounds.translate(-9, 70);
        menu.add(frame, 2);
        scoreNameInput = new TextInput(new Rectangle(35, 80, 35 + Fonts.stringWidth("WWWWWWWWWW", 0), 91));
        scoreNameInput.setSelected(true);
        scoreNameInput.setImage(null, 16711935, -1);
        scoreNameInput.setInputMode(71);
        menu.add(scoreNameInput, 1);
        Scene background = Scene.fromImage(82);
        background.bounds.centerHorizontally(menu.area, false);
        background.bounds.centerVertically(menu.area, false);
        menu.add(background, 5);
        setSoftKeys(null, -1, null, -1);
        dirty = false;
    }

    /**
     * Capitalises the first letter each frame. The first non-blank name adds the key-18 action
     * once, guarded by dirty; after that, Events.bind(92, -1) runs while the name is blank and
     * Events.bind(-1, 92) otherwise.
     */
    public final void updateScoreName() {
        String name;
        if ((name = scoreNameInput.getText()).length() > 0) {
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
        }
        scoreNameInput.setText(name);
        if (scoreNameInput.getText().trim().length() > 0 && !dirty) {
            addSoftKeyAction(18, 92);
            dirty = true;
            return;
        }
        if (scoreNameInput.getText().trim().length() == 0) {
            Events.bind(92, -1);
            return;
        }
        Events.bind(-1, 92);
    }

    /**
     * Inserts score before the first lower stored score, shifting the rest down and dropping the
     * fifth. With 100, 90, 80, 70, 60, score 85 goes to slot 2, giving 100, 90, 85, 80, 70. A tie
     * goes ahead of the equal entry; a score below all five is not stored.
     */
    public final void saveScoreRecord() {
        int slot = 0;
        while (slot < 5) {
            if (score < Records.scores[slot]) {
                slot++;
                continue;
            }
            for (int index = 4; index > slot; index--) {
                Records.scoreNames[index] = Records.scoreNames[index - 1];
                Records.scores[index] = Records.scores[index - 1];
            }
            Records.scoreNames[slot] = scoreNameInput.getText().trim();
            Records.scores[slot] = score;
            break;
        }
        Records.save();
        TextInput.releaseAll();
    }

    /**
     * Same prompt as enterScoreName, for the puzzle time table.
     */
    public final void enterTimeName() {
        clearPanels();
        SpriteMenu menu = new SpriteMenu(5, screenBounds, null, null);
        setPanel(menu, 0);
        Scene prompt = Scene.fromLabel("Your Name:");
        prompt.bounds.centerHorizontally(menu.area, false);
        prompt.bounds.translate(30, 53);
        prompt.setImage(null, 16711935, -1);
        prompt.bounds.centerHorizontally(screenBounds, false);
        menu.add(prompt, 0);
        Scene frame = Scene.fromImage(7);
        frame.bounds.centerHorizontally(screenBounds, false);
        frame.bounds.translate(-9, 70);
        menu.add(frame, 2);
        playerNameInput = new TextInput(new Rectangle(35, 80, 35 + Fonts.stringWidth("WWWWWWWWWW", 0), 91));
        playerNameInput.setSelected(true);
        playerNameInput.setImage(null, 16711935, -1);
        playerNameInput.setInputMode(71);
        menu.add(playerNameInput, 1);
        Scene background = Scene.fromImage(82);
        background.bounds.centerHorizontally(menu.area, false);
        background.bounds.centerVertically(menu.area, false);
        menu.add(background, 5);
        setSoftKeys(null, -1, null, -1);
        dirty = false;
    }

    /**
     * Same handling as updateScoreName, applied to playerNameInput.
     */
    public final void updateTimeName() {
        String name;
        if ((name = playerNameInput.getText()).length() > 0) {
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
        }
        playerNameInput.setText(name);
        if (playerNameInput.getText().trim().length() > 0 && !dirty) {
            addSoftKeyAction(18, 92);
            dirty = true;
            return;
        }
        if (playerNameInput.getText().trim().length() == 0) {
            Events.bind(92, -1);
            return;
        }
        Events.bind(-1, 92);
    }

    /**
     * Inserts the clock reading before the first longer time or empty (zero) slot. With the
     * defaults of 7 to 11 minutes, 500000 thousandths goes to slot 2 and the 11-minute entry drops
     * out. Afterwards the clock is removed and its stored reading cleared, so the next puzzle run
     * starts from zero.
     */
    public final void saveTimeRecord() {
        int slot = 0;
        while (slot < 5) {
            if (Timers.elapsed(clockTimer) >= Records.times[slot] && Records.times[slot] != 0L) {
                slot++;
                continue;
            }
            for (int index = 4; index > slot; index--) {
                Records.timeNames[index] = Records.timeNames[index - 1];
                Records.times[index] = Records.times[index - 1];
            }
            Records.timeNames[slot] = playerNameInput.getText().trim();
            Records.times[slot] = Timers.elapsed(clockTimer);
            break;
        }
        Records.elapsed = 0L;
        Timers.remove(clockTimer);
        clockTimer = -1;
        Records.save();
        TextInput.releaseAll();
    }

    public final void updateFinalStory() {
        updateStory();
    }

    /**
     * Clears animated on every item of the content panel.
     */
    private final void deactivateItems() {
        SpriteMenu menu = this.panels[0];
        int count = menu.count;
        for (int index = 0; index < count; index++) {
            menu.get(index).animated = false;
        }
    }

    /**
     * Judges the shown answer and starts the verdict reveal with a 30-unit timer posting 42. The
     * image starts at zero width, the soft keys are removed and the verdict sound is queued.
     */
    public final void enterDuelVerdict() {
        SpriteMenu menu = panels[0];
        deactivateItems();
        answerCorrect = Questions.isCorrect(questionId, cursor);
        ScreenManager.pendingSound = answerCorrect ? 14 : 15;
        Scene verdict = Scene.fromImage(answerCorrect ? 89 : 88);
        verdictWidth = verdict.bounds.width();
        verdictHeight = verdict.bounds.height();
        scrollPos = 0;
        verdict.bounds.centerIn(screenBounds, false);
        verdict.bounds.setSize(0, verdict.bounds.height());
        menu.add(verdict, 0);
        countdownTimer = Timers.create(30, 42, true);
        panels[1] = null;
        Timers.start(countdownTimer);
    }

    /**
     * Same reveal as the other verdicts, driven by event 42. After the image is fully shown it
     * waits 40 more ticks, or until key 40, and then posts 121.
     */
    public final void updateDuelVerdict() {
        if (ScreenManager.pendingSound != -1) {
            screenManager.play(ScreenManager.pendingSound);
        }
        if (Events.has(42) && ScreenManager.pendingSound == -1) {
            if (scrollPos < scrollDelays.length) {
                activeItem = panels[0].get(panels[0].count - 1);
                activeItem.bounds.setSize(verdictWidth - scrollDelays[scrollPos], activeItem.bounds.height());
                scrollPos++;
            } else {
                scrollPos++;
                if (scrollPos - scrollDelays.length >= 40) {
                    Timers.remove(countdownTimer);
                    countdownTimer = -1;
                    Events.post(121);
                }
            }
        }
        if (Events.has(40) && scrollPos >= scrollDelays.length) {
            Events.beginUpdate();
            Events.post(121);
            Timers.remove(countdownTimer);
            countdownTimer = -1;
            Events.endUpdate(0);
        }
    }

    /**
     * Plays narration 30 as a story and resets questionSlot to the first slot.
     */
    public final void enterDuelStory() {
        clearPanels();
        Narration.select(30);
        SpriteMenu menu = new SpriteMenu(15, screenBounds, null, null);
        setPanel(menu, 0);
        setSoftKeys(null, -1, Texts.text(7), 92);
        addSoftKeyAction(18, 46);
        questionSlot = 0;
        addStoryScene(menu);
        if (storyTimer == -1) {
            storyTimer = Timers.create(25, 76, true);
        } else {
            Timers.restart(storyTimer);
        }
        stepIndex = -1;
        phase = 1;
    }

    /**
     * Copies the question order into Records.results outside practice, stores answerBits and
     * saves, then prints the stored arrays.
     */
    public final void saveProgress() {
        if (!Questions.practice) {
            for (int index = 0; index < 30; index++) {
                Records.results[index] = (byte) Questions.answers[index];
            }
        }
        Records.resultBits = answerBits;
        Records.save();
        System.out.println("Saved the following records: ");
        for (int index = 0; index < 30; index++) {
            System.out.print(" " + Records.results[index]);
        }
        System.out.println();
        for (int index = 0; index < 30; index++) {
            System.out.print(" " + Records.answers[index]);
        }
    }

    /**
     * Reloads the saved test and finds the last slot marked in Records.answers, which
     * enterQuestion marks as reached. Outside practice it resumes there: slot 23 gives set 2,
     * question 3. It also restores the question order and that set's chosen answers.
     */
    public final void loadProgress() {
        Questions.questionCount = 30;
        Records.load();
        for (int index = 0; index < 30; index++) {
            System.out.print(" " + Records.answers[index]);
        }
        System.out.println();
        System.out.println("Loaded the following records: ");
        for (int index = 0; index < 30; index++) {
            System.out.print(" " + Records.results[index]);
        }
        System.out.println();
        for (int index = 0; index < 30; index++) {
            System.out.print(" " + Records.answers[index]);
        }
        int last = 0;
        for (int index = 0; index < 30; index++) {
            if (Records.answers[index] != -1) {
                last = index;
            }
        }
        answerBits = Records.resultBits;
        System.out.println("Last test length: " + last);
        if (!Questions.practice) {
            Questions.position = last;
            questionIndex = last % 10;
            setIndex = last / 10;
            for (int index = 0; index < 30; index++) {
                Questions.answers[index] = Records.results[index];
            }
            for (int index = 0; index < 10; index++) {
                // Unset slots (-1) show answer 0 when revisited.
                savedCursors[index] = Records.answers[index + setIndex * 10] != -1 ? (int) Records.answers[index + setIndex * 10] : 0;
            }
            return;
        }
        Questions.position = 0;
    }

    public final void clear(int[] values) {
        for (int index = 0; index < values.length; index++) {
            values[index] = 0;
        }
    }

    /**
     * Adds a summary over the duel result. Outside mode 3 the counts decide and a tie shows
     * message 84. In mode 3 equal counts fall back to time: both wrong, or equal times, give
     * message 83; otherwise the lower time wins. The winner's name appears under the trophy, and
     * both player times are cleared afterwards.
     */
    public final void enterDuelSummary() {
        SpriteMenu menu = panels[0];
        panels[1] = null;
        ScreenManager.pendingSound = 10;
        Scene panel = new Scene(new Rectangle(0, 0, 176, 188));
        panel.setImage(panel.bounds, 3564208, -1);
        panel.bounds.alignBottom(screenBounds);
        menu.add(panel, 0);
        Scene topEdge = Scene.fromImage(84);
        topEdge.bounds.alignTop(panel.bounds);
        menu.add(topEdge, 0);
        Scene bottomEdge = Scene.fromImage(85);
        bottomEdge.bounds.alignBottom(panel.bounds);
        menu.add(bottomEdge, 0);
        Scene trophy = Scene.fromImage(18);
        trophy.bounds.alignTop(panel.bounds);
        trophy.bounds.centerHorizontally(panel.bounds, false);
        trophy.bounds.translate(0, 20);
        boolean firstWins = false;
        int messageId;
        boolean hasWinner;
        if (playMode != 3) {
            if (leftCorrect > rightCorrect) {
                messageId = 82;
                hasWinner = true;
                firstWins = true;
            } else if (leftCorrect < rightCorrect) {
                messageId = 82;
                hasWinner = true;
                firstWins = false;
            } else {
                messageId = 84;
                hasWinner = false;
            }
        } else if (leftCorrect > rightCorrect) {
            messageId = 82;
            hasWinner = true;
            firstWins = true;
        } else if (leftCorrect < rightCorrect) {
            messageId = 82;
            hasWinner = true;
            firstWins = false;
        } else if (leftCorrect == 0) {
            messageId = 83;
            hasWinner = false;
        } else if (timeA < timeB) {
            messageId = 82;
            hasWinner = true;
            firstWins = true;
        } else if (timeA > timeB) {
            messageId = 82;
            hasWinner = true;
            firstWins = false;
        } else {
            messageId = 83;
            hasWinner = false;
        }
        Scene message = Scene.fromLabel(Texts.text(messageId));
        message.bounds.centerVertically(trophy.bounds, false);
        message.bounds.centerHorizontally(panel.bounds, false);
        message.bounds.translate(0, -15);
        if (hasWinner) {
            menu.add(trophy, 0);
        }
        menu.add(message, 0);
        if (hasWinner) {
            Scene winnerName = Scene.fromText(firstWins ? fieldA.getText() : fieldB.getText(),
                    new Rectangle(0, 0, 5 + Fonts.width(firstWins ? fieldA.getText() : fieldB.getText(), 2), 25), 2, 16711935, -1);
            winnerName.bounds.alignBottom(message.bounds);
            winnerName.bounds.centerHorizontally(message.bounds, false);
            winnerName.bounds.translate(0, 20);
            menu.add(winnerName, 0);
        }
        Scene firstName = Scene.fromString(fieldA.getText(), 0);
        firstName.bounds.alignBottom(panel.bounds);
        firstName.bounds.centerHorizontally(panel.bounds, false);
        firstName.bounds.translate(-40, -85);
        menu.add(firstName, 0);
        Scene secondName = Scene.fromString(fieldB.getText(), 0);
        secondName.bounds.alignBottom(panel.bounds);
        secondName.bounds.centerHorizontally(panel.bounds, false);
        secondName.bounds.translate(-40, -50);
        menu.add(secondName, 0);
        // Outside mode 3 the scores appear beside the names, which shift 20 pixels right to make
        // room. Mode 3 shows each player's time and a solved or unsolved mark instead.
        if (playMode != 3) {
            Scene scoreTitle = Scene.fromText(Texts.text(86), new Rectangle(0, 0, 5 + Fonts.width(Texts.text(86), 2), Fonts.height(0)), 0, 16711935, -1);
            scoreTitle.bounds.centerVertically(firstName.bounds, false);
            scoreTitle.bounds.centerHorizontally(panel.bounds, false);
            scoreTitle.bounds.translate(40, -30);
            menu.add(scoreTitle, 0);
            Scene firstScore = Scene.fromString("" + leftCorrect, 4);
            firstScore.bounds.centerVertically(firstName.bounds, false);
            firstScore.bounds.centerHorizontally(scoreTitle.bounds, false);
            menu.add(firstScore, 0);
            Scene secondScore = Scene.fromString("" + rightCorrect, 4);
            secondScore.bounds.centerVertically(secondName.bounds, false);
            secondScore.bounds.centerHorizontally(scoreTitle.bounds, false);
            menu.add(secondScore, 0);
            firstName.bounds.translate(20, 0);
            secondName.bounds.translate(20, 0);
        } else {
            Scene timeTitle = Scene.fromString(Texts.text(85), 0);
            timeTitle.bounds.centerVertically(firstName.bounds, false);
            timeTitle.bounds.centerHorizontally(panel.bounds, false);
            timeTitle.bounds.translate(20, -30);
            menu.add(timeTitle, 0);
            int firstWidth = Fonts.width(formatPlayerTime(true), 3) + 3;
            Scene firstTime = new Scene(new Rectangle(0, 0, firstWidth, 20));
            firstTime.setText(formatPlayerTime(true), new Rectangle(0, 4, firstWidth, Fonts.height(3) + 4), 3);
            firstTime.bounds.centerVertically(firstName.bounds, false);
            firstTime.bounds.centerHorizontally(timeTitle.bounds, false);
            firstTime.bounds.translate(0, 3);
            menu.add(firstTime, 0);
            int secondWidth = Fonts.width(formatPlayerTime(false), 3) + 3;
            Scene secondTime = new Scene(new Rectangle(0, 0, secondWidth, 20));
            secondTime.setText(formatPlayerTime(false), new Rectangle(0, 4, secondWidth, Fonts.height(3) + 4), 3);
            secondTime.bounds.centerVertically(secondName.bounds, false);
            secondTime.bounds.centerHorizontally(timeTitle.bounds, false);
            secondTime.bounds.translate(0, 3);
            menu.add(secondTime, 0);
            Scene solvedTitle = Scene.fromString(Texts.text(87), 0);
            solvedTitle.bounds.centerVertically(firstName.bounds, false);
            solvedTitle.bounds.alignRight(panel.bounds);
            solvedTitle.bounds.translate(0, -30);
            menu.add(solvedTitle, 0);
            Scene firstMark = Scene.fromImage(8);
            firstMark.bounds.centerVertically(firstName.bounds, false);
            firstMark.bounds.centerHorizontally(solvedTitle.bounds, false);
            firstMark.bounds.translate(-2, 0);
            menu.add(firstMark, 0);
            Scene secondMark = Scene.fromImage(8);
            secondMark.bounds.centerVertically(secondName.bounds, false);
            secondMark.bounds.centerHorizontally(solvedTitle.bounds, false);
            secondMark.bounds.translate(-2, 0);
            menu.add(secondMark, 0);
            Scene firstTick = Scene.fromImage(leftCorrect == 0 ? 86 : 87);
            firstTick.bounds.centerIn(firstMark.bounds, false);
            menu.add(firstTick, 0);
            Scene secondTick = Scene.fromImage(rightCorrect == 0 ? 86 : 87);
            secondTick.bounds.centerIn(secondMark.bounds, false);
            menu.add(secondTick, 0);
        }
        timeB = 0;
        timeA = 0;
        setSoftKeys(null, -1, null, -1);
        addSoftKeyAction(18, 133);
    }

    /**
     * Key 40 leaves early through event 133, the same event as the key-18 action.
     */
    public final void updateDuelSummary() {
        if (ScreenManager.pendingSound != -1) {
            screenManager.play(ScreenManager.pendingSound);
        }
        if (Events.has(40)) {
            Events.beginUpdate();
            Events.post(133);
            Events.endUpdate(0);
        }
    }

    /**
     * Clears every solved flag and the stored puzzle clock, saves, and shows message 80 for 2000
     * units before event 136. Key 40 posts it early.
     */
    public final void enterPuzzleReset() {
        panels[1] = null;
        SpriteMenu menu = panels[0];
        menu.setActive(false);
        Scene message = Scene.fromImage(83);
        menu.add(message, 0);
        String text = Texts.text(80);
        Rectangle textArea = new Rectangle(message.bounds);
        textArea.resize(-20, 0);
        message.setText(text, textArea, 2);
        textArea.resize(0, -message.bounds.height() + 2 * Fonts.lineHeights[2]);
        textArea.centerIn(message.bounds, false);
        message.setText(text, textArea, 0);
        message.textAlign = 1;
        message.bounds.centerHorizontally(screenBounds, false);
        message.bounds.translate(0, 30);
        for (int index = 0; index < 7; index++) {
            Records.solved[index] = false;
        }
        Records.elapsed = 0L;
        Records.save();
        messageTimer = Timers.create(2000, 136, false);
        Timers.start(messageTimer);
    }

    public final void updatePuzzleReset() {
        if (messageTimer != -1 && Events.has(40)) {
            Events.beginUpdate();
            Events.post(Timers.eventOf(messageTimer));
            Events.endUpdate(0);
            Timers.remove(messageTimer);
            messageTimer = -1;
        }
    }

    /**
     * Shows message 22 over a blank page. In state 10 the confirm key posts 141. In state 17 it
     * posts 142 and also stores resumeFlag 1 and the current progress, so a later resume skips
     * straight past the question screen.
     */
    public final void enterExitPrompt() {
        SpriteMenu menu = panels[0];
        panels[1] = null;
        Scene background = new Scene(screenBounds);
        background.setImage(screenBounds, 16777215, -1);
        background.addImage(new Rectangle(81), 16777215, 81, true);
        background.overlayRect.centerIn(screenBounds, false);
        Scene message = Scene.fromText(Texts.text(22), dialogBounds, 2, 16711935, -1);
        message.bounds.centerIn(screenBounds, false);
        message.textAlign = 1;
        menu.add(background, 0);
        menu.add(message, 0);
        int event = -1;
        switch (state) {
            case 10:
                event = 141;
                break;
            case 17:
                event = 142;
                Records.resumeFlag = 1;
                Records.save();
                saveProgress();
                break;
            default:
                break;
        }
        setSoftKeys(Texts.text(14), 85, Texts.text(8), event);
    }

    public final void exitExitPrompt() {
        panels[0].setMode(2);
    }

    /**
     * Marks all 30 answer and result slots unset (-1), clears the stored correct bits and saves.
     */
    private final void clearRecords() {
        for (int index = 0; index < 30; index++) {
            Records.results[index] = -1;
            Records.answers[index] = -1;
        }
        Records.resultBits = 0;
        Records.save();
    }

    /**
     * Maps previousState to the remembered-row slot: states 2, 5, 15, 11, 12 and 13 give 0, 1, 2,
     * 3, 4 and 5, and any other state shares slot 0 with state 2.
     */
    private final int menuSlot() {
        int slot;
        switch (previousState) {
            case 2:
                slot = 0;
                break;
            case 5:
                slot = 1;
                break;
            case 11:
                slot = 3;
                break;
            case 12:
                slot = 4;
                break;
            case 13:
                slot = 5;
                break;
            case 15:
                slot = 2;
                break;
            default:
                slot = 0;
                break;
        }
        return slot;
    }

    private final int savedMenuPosition() {
        return savedPositions[menuSlot()];
    }
}
