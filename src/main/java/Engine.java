/*
 * Drives every screen of a menu-and-quiz game on a 176-pixel-wide display, one enter, update and
 * exit method per screen, each running on top of the StateMachine it extends. Screens are
 * assembled as widgets in up to three ItemContainer layers held in panels; commitPendingTransition
 * passes input to those layers and paintPanels draws them. Screens hand control onward by raising
 * numbered key flags through KeyFlags, either directly or from Clock timers whose key comes back
 * through Clock.getEventKey. Static fields such as selection, choiceCount, currentCard, answers,
 * savedChoices, answerMask and the timer handles carry state from one screen to the next. SaveData
 * holds what is persisted, and ImageStore supplies images, texts, cards and events. Many update
 * methods fetch widgets by position with getItem, so they only work after the matching enter
 * method has added its widgets in the expected order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enter methods often branch on getState() to adapt a screen to the state it came from.
 * slotForScreen and layoutCard instead branch on getCurrentState().
 */
public final class Engine extends StateMachine {
    // ===== Resources & Scores =====
    public static ImageStore resources;
    /**
     * Counts correct answers in the test mode. enterTestMenu sets it to 0, enterTestAnswer adds
     * one per correct verdict, and enterTestResult splits it into three bands: up to 5, up to 10,
     * and more.
     */
    private int correctAnswers = 0;
    /**
     * Remembered focus per menu, indexed by slotForScreen, so only slots 0 to 5 are used.
     * updateMenu stores focus index minus one here, because item 0 of a menu container is the
     * hint label; buildMenu reads it back through savedFocus to preselect an item. enterMainMenu
     * clears slots 1 to 5 and enterGameMenu clears slots 2 to 5.
     */
    private static int[] menuFocus = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean showLoadingPicture = false;

    // ===== Display Constants =====
    private static ItemContainer[] panels = new ItemContainer[3];
    /**
     * Region arguments are left, top, right and bottom, so this covers 176 by 196 pixels. showHint
     * places its strip just below, at rows 197 to 208.
     */
    public static final Region screenBounds = new Region(0, 0, 176, 196);
    /**
     * Assigned in the constructor and centred horizontally on screenBounds there. layoutCard
     * copies it as the starting box for a card's question text.
     */
    public final Region menuBounds;
    /**
     * Wrapping area for the body text of buildInfoPanel.
     */
    public final Region listBounds = new Region(20, 47, 156, 176);
    /**
     * Area into which menu captions are wrapped on the hint label, by buildMenu, updateMenu and
     * enterScore.
     */
    public final Region headerBounds = new Region(73, 13, 143, 53);
    /**
     * Box for the message text in enterConfirm and enterInfoNotice.
     */
    public final Region panelBounds = new Region(30, 70, 146, 138);
    /**
     * True when the score table is to be reset, false for the time table. Set by enterConfirm
     * when the previous state was 38 or 37. enterModeMessage
     * reads it to choose between texts 68 and 67 and the keys 133 and 130.
     */
    public static boolean resetScoreTable = false;
    /**
     * Set by updateConfirm on key 76 and cleared by enterConfirm (coming from 15) and by
     * enterResetNotice. enterResetNotice only builds its dialog while it is set.
     */
    private boolean confirmOpen = false;
    /**
     * Handle of the one-shot timer that enterIntro starts with key 95. enterMainMenu stops it and
     * stores -1.
     */
    private static int introTimerId;
    /**
     * Created once and then shared by every menu built by buildMenu and by enterScore. Because the
     * same AnimatedSprite object is added again each time, its animation carries over from screen
     * to screen.
     */
    private AnimatedSprite sideAnimation;
    /**
     * Id of the card now shown. layoutLabel, isCorrectChoice and getChoiceCount are all called with
     * it.
     */
    public static int currentCard = 0;
    /**
     * Index of the choice now shown on the card. stepSavedChoice and stepDuelChoice keep it in the
     * range 0 to choiceCount - 1 by wrapping at both ends.
     */
    public static int selection = 0;
    /**
     * Number of choices on the current card, read from resources whenever a card is laid out.
     */
    public static int choiceCount = -1;
    /**
     * Selection remembered for each of the 10 questions of the current round, indexed by
     * questionIdx. loadProgress refills it from SaveData.answers, turning -1 into 0, and it is
     * zeroed whenever a new round starts.
     */
    public static int[] answers = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // ===== Instance Fields =====
    public TextWidget progressBar;
    /**
     * Bar target for the loading loop in updateLoading: the fixed 1713, plus the size of the last
     * ImageStore group, plus one for the final step that formats creditsText. updateLoading raises
     * key 90 only once progress equals this exactly.
     */
    public int progressTotal = 1713 + ImageStore.groupMembers[ImageStore.groupMembers.length - 1].length + 1;
    /**
     * Steps completed by updateLoading so far. It drives the width of the progressBar highlight.
     */
    public int progress = 0;
    /**
     * Holds %V, %N and %v placeholders until loading completes, when updateLoading replaces them with
     * MIDlet properties. buildInfoPanel places the result before text 17.
     */
    public String creditsText = "|MIDlet Vendor: %V|MIDlet Name: %N|MIDlet Version: %v||Credits:||";
    /**
     * Number of items in the menu built most recently. updateMenu slides exactly this many
     * items, read from container positions 1 to itemCount.
     */
    public int itemCount;
    /**
     * Repeating Clock timer with key 73. buildMenu starts it only while this is -1. Each tick of
     * key 73 advances one frame of the slide-in in updateMenu, which pauses the timer once the
     * slide-in is done.
     */
    public int slideTimerId = -1;

    // ===== Animation & Menu Arrays =====
    private final int[] itemOffsets = new int[10];
    /**
     * Eased distances for the menu slide-in: an item moves 0, 40, 60, 70, 80, 90 and finally 100
     * pixels as its step index climbs from 0 to 6.
     */
    private final int[] scrollSteps = {0, 40, 60, 70, 80, 90, 100};
    /**
     * Nine frames of the hint label and scroll icon sliding in, starting 100 pixels away and
     * ending at 0.
     */
    private final int[] slideOffsets = {100, 100, 100, 80, 60, 40, 20, 10, 0};
    /**
     * Resting top-left positions: row 0 is the hint label at (0, -1), and row 1 is the scroll
     * icon, whose y buildMenu and enterScore fill in before moving the icon 100 pixels down.
     */
    private final int[][] restPositions = {{0, -1}, {0, 0}};
    /**
     * Frame counter of the menu slide-in, 0 to 16. buildMenu resets it, and updateMenu resets it
     * once the animation completes.
     */
    private int animStep;
    /**
     * Set by enterResumeMenu. When it is set, enterQuizQuestion reloads the record and stops early in hard
     * mode, and updateQuizQuestion raises key 95 once and clears it; otherwise enterQuizQuestion clears it.
     * enterGameMenu also clears it.
     */
    public boolean resumePending = false;
    /**
     * One of 0, 4 or 8, chosen at random in enterQuizStart. enterRoundResult and enterFinalResult
     * add roundIndex to it to pick the event to show.
     */
    public int storyOffset;
    /**
     * Handle of the repeating timer started with Clock.start(30, 76, true). Each key 76 it raises
     * advances the card-scene animation in updateScene by one frame. Phase 32 of that animation
     * stops it, and so do several enter methods; -1 means no timer is running.
     */
    private int sceneTimerId = -1;

    // ===== Arrangement Arrays =====
    private int[][] labelPositions = {{0, 0}, {0, 0}};
    /**
     * Twelve frames for phases 1 and 4 of updateScene; stepCount is taken from this length. In
     * phase 1, frame k places a label stepOffsets[k] - 100 from rest, so from -90 up to 0.
     */
    private int[] stepOffsets = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100, 100};
    /**
     * Frames for the right sprite in phase 4. It runs 20 pixels ahead of stepOffsets, so it
     * reaches its rest position two frames before the left sprite does.
     */
    private int[] stepOffsetsB = {30, 40, 50, 60, 70, 80, 90, 100, 100, 100, 100, 100};
    private int[] levelPoints = {78, 68, 58, 48, 38, 28, 18, 8, 0, 0};
    private final int stepCount = stepOffsets.length;
    /**
     * Resting top-left positions of the two AnimatedSprites that setupCardScene creates as items 2
     * and 3.
     */
    private int[][] spritePositions = {{0, 0}, {88, 0}};
    /**
     * Frame index within the current phase of updateScene. Starting it at -1 makes the first
     * tick land on frame 0.
     */
    private int sceneFrame;
    /**
     * One-hot phase of the card-scene animation: 1 labels, 2 card and background, 4 sprites, 8
     * background colour, 16 event text, 32 finish. After 32 it becomes 64, which no case handles,
     * so later ticks do nothing.
     */
    private int scenePhase;
    /**
     * Resting positions of the two pointer widgets, items 5 and 6. Whichever pointer is not in use
     * is parked 150 pixels further out, off screen.
     */
    private final int[][] sidePositions = {{26, 100}, {125, 100}};
    /**
     * colors[0] is the fill colour that setupCardScene and phase 8 of updateScene apply to the
     * scene background.
     */
    private final int[] colors = {10145026, 10998562, 12837225, 15004346, 16514551, 16777215};

    // ===== Quiz State =====
    public TextWidget focusItem;
    public TextWidget secondItem;
    /**
     * Question within the current round, 0 to 9. Combined with roundIndex as questionIdx + 10 *
     * roundIndex, it indexes the 30 entries of SaveData.answers; for example question 4 of round 1
     * is entry 14.
     */
    public int questionIdx;
    /**
     * Round of the quiz, 0 to 2. updateQuizQuestion raises key 97 after the tenth question of the third
     * round.
     */
    public int roundIndex;
    /**
     * Pending table reset chosen in updateConfirm: 1 resets the score table in enterScoreRecords
     * and 2 resets the time table in enterTimeRecords. Each of those sets it back to 0 after
     * saving.
     */
    public byte pendingReset = 0;
    /**
     * Difficulty tab 0 to 2, set by updateDifficultyMenu. enterPractice reads it to pick a
     * practice card, and updateGameMenu forces it back to 0.
     */
    public static int practiceDifficulty = 0;
    /**
     * Set by updatePractice so that enterQuizQuestion does not restore the selection from answers.
     * enterPracticeResult and enterGameMenu clear it.
     */
    public static boolean practiceMode = false;
    /**
     * Overlay widget that shows the current choice. handleChoice and handleDuelChoice relabel it
     * through layoutLabel each time the selection changes.
     */
    public static TextWidget answerStrip;
    /**
     * Final quiz result from enterFinalResult: 85 plus weighted correct answers. enterScore,
     * enterChart and exitScoreName use it.
     */
    public int score;

    /**
     * Curve points of the score chart
     */
    public final int[] chartValues = {0, 0, 1, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9, 11, 14, 17, 22, 28, 35, 43, 52, 61, 67, 69, 70, 71};

    // ===== Menu State =====
    public int testDifficulty = -1;
    /**
     * Number of questions seen in the test mode. enterTestQuestion increments it, and when it
     * reaches 14 the test moves on with key 102 instead of 95.
     */
    public int tries;
    /**
     * Handle of the timer for the current dialog or verdict animation. The update methods read its
     * key through Clock.getEventKey and store -1 after stopping it.
     */
    private int dialogId = -1;
    /**
     * True when a test answer was wrong while testDifficulty is 0. The test then goes on with key 99
     * instead of 95 or 102.
     */
    private boolean showSolution;
    public int selectedOption = -1;
    /**
     * Duel selections: entries 0 to 9 belong to the first player and 10 to 19 to the second,
     * indexed by duelQuestion. exitDuelMenu clears it.
     */
    public static int[] savedChoices = new int[20];
    /**
     * Current duel question. It advances after both players have answered and ends the duel at 10,
     * or at 1 in puzzle mode.
     */
    public int duelQuestion = 0;
    /**
     * 0 while the first player answers and 1 while the second answers. It selects both the
     * savedChoices half and the answerMask bit range.
     */
    public int answerPhase = 0;
    /**
     * Puzzle-duel time of the first player in seconds, measured while timerMode is 'B'.
     * formatTime(true) prints it.
     */
    public static int player1Time = 0;
    /**
     * Puzzle-duel time of the second player in seconds: total elapsed time minus timeOffset,
     * measured while timerMode is 'D'.
     */
    public static int player2Time = 0;
    /**
     * The first player's last measured seconds, subtracted from the shared timer to get the second
     * player's time.
     */
    public static long timeOffset = 0L;
    /**
     * Correctness bits. The quiz uses bits 0 to 29 at questionIdx + 10 * cardRound. Duels use bits
     * 0 to 9 for the first player and 10 to 19 for the second. saveProgress and loadProgress move
     * it to and from SaveData.answerMask.
     */
    private static int answerMask = 0;

    /**
     * Timer event ID, -1 if no timer event active
     */
    public static int duelTimerId = -1;

    /**
     * Which player's time is being measured ('B' or 'D'), 'A' when idle
     */
    public static char timerMode = 'A';

    /**
     * Random puzzle 0 to 6, chosen in enterPlayerNames, used by the puzzle duel.
     */
    public int puzzleIndex;
    /**
     * Duel totals of the first player (player1Points) and second player (player2Points), computed by
     * enterDuelResult from answerMask and scaled by mode.
     */
    public int player1Points = 0;
    public int player2Points = 0;
    /**
     * Puzzle slot 0 to 6. updateSlotPuzzle cycles it with wrap-around and enterSlotResult moves it
     * to the next unsolved slot.
     */
    public int selectedSlot = 0;
    /**
     * Number of slot rows visible at once. firstVisible and lastVisible always span exactly this
     * many, 0 to 2 at start.
     */
    public int visibleRows = 3;
    public int firstVisible = 0;
    public int lastVisible = visibleRows - 1;
    /**
     * Handle of the repeating timer with key 42 that measures total puzzle time. exitSlotPuzzle
     * saves its elapsed value to SaveData.elapsedTime, and enterSlotPuzzle restores from it.
     */
    private int recordTimer = -1;
    private int timerDuration = 1000;
    /**
     * Text field of the puzzle being answered. enterSlotAnswer reads it to check the solution.
     */
    public T9TextField answerField;
    /**
     * True when the selected slot is unsolved. When it is false, the solved notice sits on top of
     * the panel, and the first key 72 removes that notice instead of submitting an answer.
     */
    public boolean slotAvailable = false;
    public boolean correct;
    /**
     * Timer that animates the slot verdict and ends the verdict screen, with key 76 every 30.
     */
    private int slotVerdictTimerId = -1;
    private T9TextField player1Field = null;
    private T9TextField player2Field = null;
    private String player1Name = null;
    private String player2Name = null;
    /**
     * While this is true, updateMenu does nothing, so menu keys do not act behind the
     * player-name screen.
     */
    public boolean inNameMenu = false;
    /**
     * In updatePlayerNames it records that focus has reached the second name field. In the
     * name-entry screens it records that the confirm tooltip is already showing, so it is not
     * added again every frame.
     */
    private boolean inputFlag;
    private T9TextField nameField;
    private T9TextField recordNameField;
    /**
     * Handle of the repeating timer with key 42 that drives updateDemoAnswer.
     */
    private int demoTimerId = -1;
    /**
     * Full size of the verdict image, kept so the update methods can grow the image back to this
     * width.
     */
    private int verdictWidth;
    private int verdictHeight;
    /**
     * Amount subtracted from the verdict width on successive frames, so the image widens step by
     * step. For a verdict 80 wide the widths passed are 20, 40, 50, 60 and 80.
     */
    private final int[] verdictShrink = {60, 40, 30, 20, 0};
    /**
     * Frames counted since the verdict appeared: the first verdictShrink.length frames animate the
     * width, and later frames count down to automatic advance.
     */
    private int stepCounter;

    // ===== Constructor =====
    public Engine() {
        String[] puzzleNames = {"Hole", "Sticks", "Economy", "Star", "Trains", "Succesion", "Knight jump"};
        // Any exception from building ImageStore is swallowed here.
        try {
            resources = new ImageStore();
        } catch (Exception exception) {
        }
        new SaveData();
        // menuBounds is final, so it can only be created in the constructor; it is then centred
        // horizontally on the screen.
        menuBounds = new Region(20, 22, 156, 127);
        menuBounds.centerHorizontally(screenBounds, false);
        // enterScoreName calls ImageStore.initialize only when busy is false.
        resources.busy = true;
    }

    // ===== Public Methods =====
    public final void setPanel(ItemContainer panel, int index) {
        // Indexes of 3 or more are ignored.
        if (index < 3) {
            panels[index] = panel;
        }
    }

    /**
     * Empties all three layers and sets GameCanvas.useAltKeys. Nearly every screen that builds
     * from scratch calls this first, so a screen's panels never outlive it unless another screen
     * deliberately adds to them.
     */
    public final void clearPanels() {
        for (int index = 3; --index >= 0; ) {
            panels[index] = null;
        }
        GameCanvas.useAltKeys = true;
    }

    // ========== MAIN GAME ENGINE ==========
    public final void commitPendingTransition() {
        // Clock.update runs before the transition is committed, so timers that fire this frame can
        // raise their keys in time to be seen.
        Clock.update();
        super.commitPendingTransition();
        // Panel input handling is wrapped in KeyFlags.saveKeys and restoreKeys(0). Layers are
        // visited from index 2 down to 0.
        KeyFlags.saveKeys();
        for (int index = 3; --index >= 0; ) {
            if (null != panels[index]) {
                panels[index].handleInput();
            }
        }
        KeyFlags.restoreKeys(0);
    }

    /**
     * Draws layer 2, then 1, then 0, so the main content is painted last and covers the hint strip
     * wherever the two overlap.
     */
    public final void paintPanels(Graphics graphics) {
        for (int index = 3; --index >= 0; ) {
            if (null != panels[index]) {
                panels[index].paint(graphics);
            }
        }
    }

    /**
     * Replaces layer 1 with a new three-slot strip. Either line can be skipped by passing null;
     * line1 goes through createLabel2 and line2 through createLabel. The third slot is left for
     * showTooltip.
     */
    public final void showHint(String line1, int key1, String line2, int key2) {
        ItemContainer panel = new ItemContainer(3, new Region(0, 197, 176, 208), null, null);
        setPanel(panel, 1);
        if (null != line1) {
            panel.add(ImageMenuItem.createLabel2(line1, key1), 0);
        }
        if (null != line2) {
            panel.add(ImageMenuItem.createLabel(line2, key2), 0);
        }
    }

    /**
     * Adds an image widget that can never be selected, so it raises its key whatever the focus,
     * centred horizontally, to the hint strip. It does nothing when
     * layer 1 is null, as it is on screens that cleared it. When the strip already holds more than
     * two items, the last one, an earlier tooltip, is removed first so the three-slot container
     * never overflows.
     */
    public final void showTooltip(int triggerKey, int postedKey) {
        ItemContainer panel = panels[1];
        if (null == panel) {
            return;
        }
        TextWidget tip = ImageMenuItem.createItem(0, 0, null, 36, 0, triggerKey, postedKey, 0);
        tip.modifiable = false;
        tip.area.centerHorizontally(panels[1].bounds, false);
        if (panel.itemCount > 2) {
            panel.removeLast(1);
        }
        panel.add(tip, 0);
    }

    /**
     * Plain image-40 widget, used as the backdrop of overlay dialogs such as enterModeMessage.
     */
    public final TextWidget makeDialogBox() {
        return TextWidget.createImageWidget(40, 0);
    }

    /**
     * Builds a frame widget from image 38, with image 39 as a highlight aligned to its bottom,
     * then centres it horizontally and aligns it to the screen top. Height 170 grows the region by 123
     * vertically and every other height by 168, so callers pass 170 for the shorter card frame and 200
     * or 220 for the tall backdrop.
     */
    public final TextWidget makeFrame(int height) {
        TextWidget frame;
        switch (height) {
            default:
                Region region = new Region(38);
                region.grow(0, 168);
                frame = new TextWidget(region);
                frame.setIcon(region, 6861315, 38, 0);
                frame.setHighlight(new Region(39), 16711935, 39, 0, true);
                frame.highlightArea.alignBottom(region);
                // Shrinks the icon area by 20 vertically inside the grown region.
                frame.iconArea.grow(0, -20);
                break;
            case 170:
                region = new Region(38);
                region.grow(0, 123);
                frame = new TextWidget(region);
                frame.setIcon(region, 6861315, 38, 0);
                frame.setHighlight(new Region(39), 16711935, 39, 0, true);
                frame.highlightArea.alignBottom(region);
                frame.iconArea.grow(0, -20);
                break;
        }
        frame.area.centerHorizontally(screenBounds, false);
        frame.area.alignTop(screenBounds);
        return frame;
    }

    /**
     * Maps the current state to a slot of menuFocus: 2 to 0, 4 to 1, 14 to 2, 10 to 3, 11 to 4 and 12
     * to 5. Any other state shares slot 0 with state 2.
     */
    private final int slotForScreen() {
        int index;
        switch (getCurrentState()) {
            case 2:
                index = 0;
                break;
            case 4:
                index = 1;
                break;
            case 14:
                index = 2;
                break;
            case 10:
                index = 3;
                break;
            case 11:
                index = 4;
                break;
            case 12:
                index = 5;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Remembered focus for the current screen; buildMenu marks this item as selected.
     */
    private final int savedFocus() {
        return menuFocus[slotForScreen()];
    }

    /**
     * Builds a sliding menu container. Position 0 is the hint label, positions 1 to itemCount are
     * the items, and then come the side animation and the scroll icon, in that order, because
     * updateMenu finds them by these positions. Items start at x 184, off the right edge, and
     * the hint label and scroll icon start out of view, so that updateMenu can slide everything
     * in.
     */
    public final ItemContainer buildMenu(int[] labelIds, int[] itemKeys, int[] captionIds, int headerLabel) {
        int lineH = ImageStore.images[6].getHeight() + 1;
        int baseX = 184;
        int itemCount = labelIds.length;
        int itemY = 67;
        // Items, plus one spare slot when there are fewer than six, plus three for hint label,
        // side animation and scroll icon. Five items give 5 + 1 + 3 = 9 slots.
        int containerCapacity = itemCount + (itemCount < 6 ? 1 : 0) + 3;
        ImageMenuItem[] menuItems = new ImageMenuItem[itemCount];
        int selected = savedFocus();
        this.itemCount = itemCount;
        ItemContainer container = new ItemContainer(containerCapacity, screenBounds, null, null);
        // The hint timer is created only once and reused by every menu built later.
        if (slideTimerId == -1) {
            slideTimerId = Clock.start(35, 73, true);
        }
        TextWidget hintLabel = TextWidget.createImageWidget(15, 0);
        TextWidget scrollIcon = TextWidget.createImageWidget(16, 0);
        hintLabel.area.translate(0, -101);
        scrollIcon.area.alignBottom(container.bounds);
        // Stretches the scroll icon by (2 - itemCount) line heights minus one, so it shrinks as
        // items are added. Five items change its height by -3 * lineH - 1. Aligning to the bottom
        // again keeps its lower edge fixed.
        scrollIcon.area.grow(0, (2 - itemCount) * lineH - 1);
        scrollIcon.area.alignBottom(container.bounds);
        scrollIcon.iconArea.translate(0, scrollIcon.area.height() - scrollIcon.iconArea.height());
        // The resting top is saved before the icon is moved 100 down, so slideOffsets can bring it
        // back up.
        restPositions[1][1] = scrollIcon.area.top;
        scrollIcon.area.translate(0, 100);
        // The hint label must be the first item added: updateMenu reads it as item 0.
        container.add(hintLabel, 5);
        // Items are stacked from y 67 in steps of lineH. Captions become null when no caption ids
        // are given; when the caption array is shorter, later items keep whatever caption
        // createItem set.
        for (int i = 0; i < itemCount; i++) {
            menuItems[i] = ImageMenuItem.createItem(baseX, itemY, ImageStore.getText(labelIds[i]), 6, 0, 18, itemKeys[i], 1);
            itemY += lineH;
            if (null == captionIds) {
                menuItems[i].caption = null;
            } else if (captionIds.length > i) {
                menuItems[i].caption = ImageStore.getText(captionIds[i]);
            }
            // The preselected item also fills the hint label with its caption. A caption that
            // wraps onto two lines is moved down 4 pixels.
            if (i == selected) {
                menuItems[i].setSelected(true);
                hintLabel.alignment = 1;
                hintLabel.setText(menuItems[i].caption, headerBounds, 1);
                switch (hintLabel.lineCount) {
                    default:
                        break;
                    case 2:
                        hintLabel.textArea.translate(0, 4);
                        break;
                }
            }
            // Offset relative to the built position, later used by updateMenu to place the item
            // at each frame.
            itemOffsets[i] = menuItems[i].area.left - 100;
            container.add(menuItems[i], 0);
            animStep = 0;
        }
        // Starts the key-73 ticks that run the slide-in.
        Clock.resume(slideTimerId);
        // Created only on the first call. Later menus reuse the same sprite and its running
        // sequence.
        if (sideAnimation == null) {
            sideAnimation = new AnimatedSprite(new Region(0, 10, 100, container.bounds.bottom), false);
            sideAnimation.setSequence(AnimatedSprite.finalFrames, 256, 0);
            sideAnimation.offsetX = 0;
            sideAnimation.offsetY = 0;
        }
        // The side animation and scroll icon go after the items, so the icon is the last item, which
        // updateMenu reads as itemCount - 1.
        container.add(sideAnimation, 4);
        container.add(scrollIcon, 5);
        return container;
    }

    /**
     * Builds a full-screen info page from a frame, a label at the frame's right and a body text
     * with corner images 11 and 14. It clears all layers first and installs itself as layer 0.
     */
    public final ItemContainer buildInfoPanel(int label, int detail) {
        clearPanels();
        showHint(null, -1, ImageStore.getText(1), 83);
        ItemContainer container = new ItemContainer(5, screenBounds, null, null);
        TextWidget title = makeFrame(200);
        title.area.center(screenBounds, false);
        container.add(title, 5);
        TextWidget mainLabel = TextWidget.createLabel(ImageStore.getText(label), 2);
        mainLabel.area.alignRight(title.area);
        mainLabel.area.translate(-5, 5);
        container.add(mainLabel, 3);
        TextWidget details = new TextWidget(title.area);
        // Detail 17 is shown after creditsText. If the loading in updateLoading has completed, the
        // placeholders in creditsText have already been filled in.
        details.setText(detail != 17 ? ImageStore.getText(detail) : new StringBuffer().append(creditsText).append(ImageStore.getText(detail)).toString(), listBounds, 0);
        details.area.left -= 5;
        details.textArea.translate(0, -5);
        details.setIcon(new Region(1, 1, ImageStore.images[11].getWidth() + 1, ImageStore.images[11].getHeight() + 1), 16711935, 11, 0);
        details.iconArea.alignTop(details.textArea);
        details.iconArea.alignLeft(details.textArea);
        details.iconArea.translate(-10, -20);
        details.iconVisible = false;
        details.setHighlight(new Region(1, 1, ImageStore.images[11].getWidth() + 1, ImageStore.images[11].getHeight() + 1), 16711935, 14, 0, false);
        details.highlightVisible = true;
        details.highlightArea.alignBottom(details.textArea);
        details.highlightArea.alignRight(details.textArea);
        details.highlightArea.translate(5, 15);
        container.add(details, 0);
        setPanel(container, 0);
        return container;
    }

    /**
     * Lays out a card's question text and images in target's area. Layout 2 places three images
     * with a caption each. Every other layout puts the text on top and spreads the images along
     * the bottom. Missing images are loaded first, because their sizes drive the layout. The
     * question text goes into panels[0], not container, so callers must install container as layer
     * 0 first, as every caller here does.
     */
    public final void layoutCard(int cardId, TextWidget target, ItemContainer container) {
        String questionText = ImageStore.getText(resources.getTextId(cardId));
        int imageCount = resources.getImageCount(cardId);
        int totalImgWidth = 0;
        int maxImgHeight = 0;
        int[] imgIds = new int[imageCount];
        for (int i = 0; i < imageCount; i++) {
            imgIds[i] = resources.getImageId(cardId, i);
            if (ImageStore.images[imgIds[i]] == null) {
                resources.ensureImage(imgIds[i]);
            }
            totalImgWidth += ImageStore.images[imgIds[i]].getWidth();
            if (ImageStore.images[imgIds[i]].getHeight() > maxImgHeight) {
                maxImgHeight = ImageStore.images[imgIds[i]].getHeight();
            }
        }
        // Equal gaps around and between the images: gap = (target width - total image width) /
        // (count + 1). A target 150 wide with two 40-wide images gives 23, so the images start 23
        // and 86 pixels from the left.
        int imgSpacing = (target.area.width() - totalImgWidth) / (imageCount + 1);
        int imgX = imgSpacing + target.area.left;
        Region cardArea = new Region(target.area);
        int verticalBias = 0;
        // In state 29 the card area moves down and grows, and images are lifted 7 pixels less.
        if (getCurrentState() == 29) {
            cardArea.top += 15;
            cardArea.bottom += 7;
            verticalBias = 7;
        }
        if (resources.getLayout(cardId) == 2) {
            // Three images with one caption each
            TextWidget leftImg = TextWidget.createImageWidget(imgIds[0], 0);
            container.add(leftImg, 0);
            leftImg.area.alignLeft(target.area);
            // One seventh of the height left after two image rows. Rows are placed 3 units from
            // the top and 3 units from the bottom.
            int spacingY = (target.area.height() - 2 * leftImg.area.height()) / 7;
            leftImg.area.translate(10, 3 * spacingY);

            String labelText = ImageStore.getPart(questionText, 0);
            TextWidget topCaption = TextWidget.createBox(labelText, new Region(new StringBuffer().append(labelText).append(" ").toString(), 0), 0, 16711935, -1, false);
            // Centres the caption box vertically on the top image row. The same offset is used for
            // the bottom captions.
            int labelOffsetY = (leftImg.area.height() - topCaption.area.height()) / 2;
            topCaption.area.centerHorizontally(target.area, true);
            topCaption.area.translate(0, 3 * spacingY + labelOffsetY);
            container.add(topCaption, 0);

            TextWidget rightImg = TextWidget.createImageWidget(imgIds[1], 0);
            container.add(rightImg, 0);
            rightImg.area.alignRight(target.area);
            rightImg.area.translate(-10, 3 * spacingY);

            TextWidget bottomImg = TextWidget.createImageWidget(imgIds[2], 0);
            container.add(bottomImg, 0);
            bottomImg.area.center(target.area, true);
            bottomImg.area.alignBottom(target.area);
            bottomImg.area.translate(0, -3 * spacingY);

            String caption1 = ImageStore.getPart(questionText, 1);
            TextWidget capBox1 = TextWidget.createBox(caption1, new Region(new StringBuffer().append(caption1).append(" ").toString(), 0), 0, 16711935, -1, false);
            capBox1.area.alignBottom(target.area);
            capBox1.area.alignLeft(bottomImg.area);
            // The left caption ends 10 pixels before the bottom image's left edge.
            capBox1.area.translate(-capBox1.area.width() - 10, -3 * spacingY - labelOffsetY);
            container.add(capBox1, 0);

            String caption2 = ImageStore.getPart(questionText, 2);
            TextWidget capBox2 = TextWidget.createBox(caption2, new Region(new StringBuffer().append(caption2).append(" ").toString(), 0), 0, 16711935, -1, false);
            capBox2.area.alignBottom(target.area);
            capBox2.area.alignRight(bottomImg.area);
            // The right caption starts 10 pixels after the bottom image's right edge.
            capBox2.area.translate(capBox2.area.width() + 10, -3 * spacingY - labelOffsetY);
            container.add(capBox2, 0);
            return;
        }

        Region textBox = new Region(menuBounds);
        textBox.centerHorizontally(cardArea, true);
        textBox.alignTop(cardArea);
        TextWidget mainText = new TextWidget(cardArea);
        mainText.setText(questionText, textBox, 0);
        // Height of the wrapped text plus one spare line, so that the gap check below works with
        // the real size of the text.
        textBox.resize(-1, (mainText.lineCount + 1) * BitmapFont.getHeight(0) + 1);
        int gapY;
        // Shrink the text box until there is room for the images below it
        while ((gapY = (cardArea.height() - textBox.height() - maxImgHeight) / 7) < BitmapFont.getHeight(0) / 2) {
            textBox.grow(0, -BitmapFont.getHeight(0));
        }
        // Starts the text 3 gap units from the top. The same 3 units separate the images from the
        // bottom edge.
        textBox.moveTo(textBox.left, 3 * gapY);
        mainText.setText(questionText, textBox, 0);
        // The text is added to layer 0 and then given its corner images on the right side.
        panels[0].add(mainText, 0);
        addScrollCorners(mainText, true);

        // Distribute images along the bottom
        for (int i = 0; i < imageCount; i++) {
            // Each image is aligned to the bottom of target, lifted 3 gap units (less
            // verticalBias), and moved right by the running x, which advances by the image width
            // plus the gap.
            TextWidget imgWidget = TextWidget.createImageWidget(imgIds[i], 0);
            container.add(imgWidget, 0);
            imgWidget.area.alignBottom(target.area);
            imgWidget.area.translate(imgX, -3 * gapY + verticalBias);
            imgX += imgWidget.area.width() + imgSpacing;
        }
    }

    /**
     * Shows the text and decoration image of choice anchor of a card inside target. When both
     * exist, they sit side by side around the centre: the text moves left by half the icon width
     * plus 5 and the icon moves right by half the text width plus 5. A 20-wide icon with 40-wide
     * text moves the text by -15 and the icon by +25. When the text is empty, setText is skipped
     * and target keeps its previous text.
     */
    public final void layoutLabel(int cardId, int anchor, TextWidget target) {
        String labelText = ImageStore.getText(resources.getLabelTextId(cardId, anchor));
        int decorId;
        // A decoration id of -1 means no image; an image that has an id but is not loaded yet is
        // loaded before its size is measured.
        if ((decorId = resources.getLabelImageId(cardId, anchor)) >= 0 && ImageStore.images[decorId] == null) {
            resources.ensureImage(decorId);
        }
        Region targetRegion = new Region(target.area);
        Region iconRegion = null;
        if (-1 != decorId) {
            iconRegion = new Region(decorId);
            iconRegion.centerVertically(targetRegion, true);
            iconRegion.centerHorizontally(targetRegion, true);
        }
        Region labelRegion = null;
        if (!"".equals(labelText)) {
            labelRegion = new Region(labelText, 0);
            labelRegion.centerVertically(targetRegion, true);
            labelRegion.centerHorizontally(targetRegion, true);
            if (iconRegion != null) {
                labelRegion.translate(-(iconRegion.width() / 2) - 5, 0);
                iconRegion.translate(labelRegion.width() / 2 + 5, 0);
            }
        }
        if (labelRegion != null) {
            target.setText(labelText, labelRegion, 0);
        }
        if (iconRegion != null) {
            target.setHighlight(iconRegion, 16711935, decorId, 0, true);
        }
    }

    /**
     * Steps the selection on key 68 (forward) or key 69 (back), wrapping at both ends: with
     * choiceCount 4, 3 goes to 0 and 0 goes to 3. Unless the deck is shuffled, it records the
     * result in answers. Returns true only if the selection moved.
     */
    public final boolean stepSavedChoice() {
        // In state 23 the selection is first reloaded from answers, so stepping starts from the
        // stored choice for this question.
        if (!ImageStore.shuffled && getCurrentState() == 23) {
            selection = answers[questionIdx];
        }
        if (KeyFlags.isKeyDown(68)) {
            selection++;
            if (selection == choiceCount) {
                selection = 0;
            }
            if (!ImageStore.shuffled) {
                answers[questionIdx] = selection;
            }
            return true;
        }
        if (KeyFlags.isKeyDown(69)) {
            selection--;
            if (-1 == selection) {
                selection += choiceCount;
            }
            if (!ImageStore.shuffled) {
                answers[questionIdx] = selection;
            }
            return true;
        }
        return false;
    }

    /**
     * Same wrap-around stepping as stepSavedChoice, but the result is stored in savedChoices: the
     * first half while the first player answers, the second half (offset 10) while the second
     * player answers.
     */
    public final boolean stepDuelChoice() {
        if (KeyFlags.isKeyDown(68)) {
            selection++;
            if (selection == choiceCount) {
                selection = 0;
            }
            if (answerPhase == 0) {
                savedChoices[duelQuestion] = selection;
            } else {
                savedChoices[10 + duelQuestion] = selection;
            }
            return true;
        }
        if (KeyFlags.isKeyDown(69)) {
            selection--;
            if (-1 == selection) {
                selection += choiceCount;
            }
            if (answerPhase == 0) {
                savedChoices[duelQuestion] = selection;
            } else {
                savedChoices[10 + duelQuestion] = selection;
            }
            return true;
        }
        return false;
    }

    /**
     * Calls consumeKey with 14/69 and 15/68; the second number of each pair is a flag that
     * stepSavedChoice tests. When the selection moves, the choice is written into SaveData.answers
     * at questionIdx + 10 * roundIndex (not when shuffled), and the overlay is relabelled.
     */
    public final void handleChoice() {
        KeyFlags.consumeKey(14, 69);
        KeyFlags.consumeKey(15, 68);
        if (stepSavedChoice()) {
            if (!ImageStore.shuffled) {
                SaveData.answers[questionIdx + 10 * roundIndex] = (byte) selection;
            }
            layoutLabel(currentCard, selection, answerStrip);
        }
    }

    /**
     * Duel counterpart of handleChoice: the same key pairs, stepping through stepDuelChoice, with
     * nothing written to SaveData.
     */
    public final void handleDuelChoice() {
        KeyFlags.consumeKey(14, 69);
        KeyFlags.consumeKey(15, 68);
        if (stepDuelChoice()) {
            layoutLabel(currentCard, selection, answerStrip);
        }
    }

    /**
     * Loading screen: title image 5 and a progress bar in progressBar. The bar is 10 high at rows 166
     * to 176; its highlight starts 0 wide and updateLoading widens it.
     */
    public final void enterLoading() {
        clearPanels();
        resources.loadEntry(0, 5);
        TextWidget title = TextWidget.createImageWidget(5, 0);
        title.area.center(screenBounds, false);
        resources.loadEntry(0, 44);
        resources.ensureImage(44);
        TextWidget.createImageWidget(44, 0);
        progressBar = new TextWidget(new Region(0, 0, 176, 10));
        int progHeight = progressBar.area.bottom - progressBar.area.top;
        // 176 - 10 moves the 10-pixel bar to the bottom of the top 176 rows.
        progressBar.area.translate(0, 176 - progHeight);
        progressBar.setIcon(new Region(0, 0, progressBar.area.right - 1, progHeight - 1), 6861315, -1, 0);
        progressBar.setHighlight(new Region(0, 2, 0, progHeight - 2), 6861315, -1, 0, true);
        progressBar.highlightArea.centerHorizontally(progressBar.area, true);
        progressBar.outlined = true;
        ItemContainer splashPanel = new ItemContainer(4, screenBounds, null, null);
        splashPanel.add(title, 5);
        splashPanel.add(progressBar, 0);
        setPanel(splashPanel, 0);
    }

    /**
     * Runs one slice of loading per call, until progress equals progressTotal, then raises key 90.
     * It first loads the last group one entry per call, then up to 100 entries per call from
     * groups 1 to 4 in turn, and finally opens the store and fills in creditsText. Exceptions are
     * swallowed, so a failing slice does not stop the bar from being redrawn.
     */
    public final void updateLoading() {
        if (progress != progressTotal) {
            try {
                // Each call loads one member of the last group, so this phase takes as many calls
                // as that group has members.
                if (progress < ImageStore.groupMembers[ImageStore.groupMembers.length - 1].length) {
                    resources.loadNext();
                    progress++;
                } else if (resources.hasMore(1)) {
                    for (int i = 0; i < 100; i++) {
                        if (resources.loadEntry(1, -1)) {
                            progress++;
                        }
                    }
                } else if (resources.hasMore(2)) {
                    for (int i = 0; i < 100; i++) {
                        if (resources.loadEntry(2, -1)) {
                            progress++;
                        }
                    }
                } else if (resources.hasMore(3)) {
                    for (int i = 0; i < 100; i++) {
                        if (resources.loadEntry(3, -1)) {
                            progress++;
                        }
                    }
                } else if (resources.hasMore(4)) {
                    for (int i = 0; i < 100; i++) {
                        if (resources.loadEntry(4, -1)) {
                            progress++;
                        }
                    }
                } else {
                    // Last loading step: opens the store, then replaces each % placeholder by
                    // deleting the two-character pair and inserting the property value at the same
                    // index. If a property is missing, a fixed fallback string is used instead.
                    SaveData.openStore();
                    StringBuffer buffer = new StringBuffer(creditsText);

                    /**
                     * Replace: %V -> vendor property
                     *          %N -> name property
                     *          %v -> version property
                     * with fallbacks when a property is missing
                     */
                    for (int i = 0; i < buffer.length(); i++) {
                        if (buffer.charAt(i) == '%') {
                            if (buffer.charAt(i + 1) == 'V') {
                                buffer.delete(i, i + 2);
                                String vendor = CMIDlet.instance.getAppProperty("MIDlet-Vendor");
                                if (vendor == null) {
                                    vendor = "Example Vendor";
                                }
                                buffer.insert(i, vendor);
                            }
                            if (buffer.charAt(i + 1) == 'N') {
                                buffer.delete(i, i + 2);
                                String name = CMIDlet.instance.getAppProperty("MIDlet-Name");
                                if (name == null) {
                                    name = "IQ Booster";
                                }
                                buffer.insert(i, name);
                            }
                            if (buffer.charAt(i + 1) == 'v') {
                                buffer.delete(i, i + 2);
                                String version = CMIDlet.instance.getAppProperty("MIDlet-Version");
                                if (version == null) {
                                    version = "1.0.1";
                                }
                                buffer.insert(i, version);
                            }
                        }
                    }

                    creditsText = buffer.toString();
                    // This single increment is the +1 included in progressTotal.
                    progress++;
                }
            } catch (Exception ex) {
            }

            // The bar highlight is sized from the percentage and then re-centred, so it grows
            // outward from the middle. For a 176-wide progressBar at 50 percent, barWidth is 88, and the
            // highlight spans 88 pixels around the centre.
            int pct = progress * 100 / progressTotal;
            int barWidth = progressBar.area.left + (progressBar.area.right - progressBar.area.left) * pct / 100;
            progressBar.highlightArea.right = progressBar.highlightArea.left + barWidth;
            progressBar.highlightArea.centerHorizontally(progressBar.area, true);
        } else {
            // Loading is complete, so key 90 is raised to leave this screen.
            KeyFlags.setKey(90);
        }
    }

    public final void enterAboutIqPage() {
        setPanel(buildInfoPanel(18, 19), 0);
    }

    public final void enterIntro() {
        clearPanels();
        // The intro animation draws the title group's images 66 to 74.
        resources.switchGroup(1, 0);
        ItemContainer panel = new ItemContainer(4, screenBounds, null, null);
        AnimatedSprite sprite = new AnimatedSprite(new Region(0, 0, 176, 188), true);
        sprite.setSequence(AnimatedSprite.idleFrames, 4, 0);
        sprite.resume();
        panel.add(sprite, 5);
        AnimatedSprite actionSprite = new AnimatedSprite(new Region(0, 0, 176, 208), true);
        actionSprite.setSequence(AnimatedSprite.actionFrames, 4, 0);
        actionSprite.resume();
        panel.add(actionSprite, 5);
        setPanel(panel, 0);
        showHint(null, -1, null, -1);
        showTooltip(18, 95);
        // One-shot timer that raises key 95 after 8000 unless enterMainMenu stops it first.
        introTimerId = Clock.start(8000, 95, false);
        Clock.resume(introTimerId);
    }

    /**
     * Main menu. It clears remembered focus for slots 1 to 5, stops the timer from enterIntro,
     * and builds a five-item sliding menu whose items stay inactive until updateMenu finishes
     * the slide-in.
     */
    public final void enterMainMenu() {
        for (int i = 1; i <= 5; i++) {
            menuFocus[i] = 0;
        }
        if (introTimerId >= 0) {
            Clock.stop(introTimerId);
            introTimerId = -1;
        }
        ImageStore.imageData[5] = null;
        clearPanels();
        ItemContainer menuPanel = buildMenu(new int[]{32, 27, 16, 18, 21}, new int[]{77, 78, 79, 80, 81}, new int[]{34, 35, 36, 37, 38}, 0);
        setPanel(menuPanel, 0);
        showHint(null, -1, null, -1);
        showTooltip(18, 92);
        // Items are disabled for the slide-in; updateMenu enables them after frame 16.
        menuPanel.setAllActive(false);
        Clock.restart(slideTimerId);
        Clock.resume(slideTimerId);
        // When arriving from state 1, image 5 and images 66 to 74 and their data are dropped and
        // System.gc is requested, freeing what the title screen used.
        if (getState() == 1) {
            ImageStore.imageData[5] = null;
            ImageStore.imageData[66] = null;
            ImageStore.imageData[67] = null;
            ImageStore.imageData[68] = null;
            ImageStore.imageData[69] = null;
            ImageStore.imageData[70] = null;
            ImageStore.imageData[71] = null;
            ImageStore.imageData[72] = null;
            ImageStore.imageData[73] = null;
            ImageStore.imageData[74] = null;
            ImageStore.images[5] = null;
            ImageStore.images[66] = null;
            ImageStore.images[67] = null;
            ImageStore.images[68] = null;
            ImageStore.images[69] = null;
            ImageStore.images[70] = null;
            ImageStore.images[71] = null;
            ImageStore.images[72] = null;
            ImageStore.images[73] = null;
            ImageStore.images[74] = null;
            System.gc();
        }
    }

    // ===== State Updates/Enters (transitions) =====
    public final void updateMenu() {
        // Shared update for every sliding menu. It plays the slide-in on the hint timer's key 73,
        // converts keys 13 and 12 into 57 and 58, and on key 45 stores the focused index and shows
        // its caption. It relies on buildMenu's order: item 0 is the hint label, items 1 to
        // itemCount are the entries, and the scroll icon is last.
        if (!inNameMenu) {
            // Item 2 still off the right edge means the slide-in has not finished, so the ticks
            // keep running and input stays disabled.
            if (panels[0].getItem(2).area.left > 176) {
                Clock.resume(slideTimerId);
                panels[0].setAllActive(false);
            }
            if (KeyFlags.isKeyDown(73)) {
                panels[0].setAllActive(false);
                // The hint label and scroll icon use the first nine frames to approach their
                // resting places from 100 pixels away.
                if (animStep < slideOffsets.length) {
                    focusItem = panels[0].getItem(0);
                    focusItem.area.moveTo(restPositions[0][0], restPositions[0][1] - slideOffsets[animStep]);
                    focusItem = panels[0].getItem(panels[0].itemCount - 1);
                    focusItem.area.moveTo(restPositions[1][0], restPositions[1][1] + slideOffsets[animStep]);
                }
                // Item i starts i frames late and needs six more frames to arrive. Six items
                // therefore finish by frame 11, and the 16-frame budget leaves room for up to 10
                // items.
                if (animStep < 16) {
                    // Slide the menu items in one after another
                    ItemContainer menuPanel = panels[0];
                    for (int i = 0; i < itemCount; i++) {
                        TextWidget item = menuPanel.getItem(1 + i);
                        int stepIdx = animStep - i;
                        if (stepIdx < 0) {
                            stepIdx = 0;
                        }
                        if (stepIdx >= scrollSteps.length) {
                            stepIdx = scrollSteps.length - 1;
                        }
                        item.area.moveTo(itemOffsets[i] + 100 - scrollSteps[stepIdx], item.area.top);
                    }
                    animStep++;
                    return;
                }
                // Animation done: the timer is rewound and paused for the next menu, and the items
                // are enabled.
                Clock.restart(slideTimerId);
                Clock.pause(slideTimerId);
                panels[0].setAllActive(true);
                animStep = 0;
            }
            KeyFlags.consumeKey(13, 57);
            KeyFlags.consumeKey(12, 58);
            ImageMenuItem menuItem;
            // Only items that have a caption update the remembered focus and the hint text.
            if (KeyFlags.isKeyDown(45) && (menuItem = (ImageMenuItem) panels[0].getFocusedItem()) != null && menuItem.caption != null) {
                // Focus index minus one, because item 0 of the container is the hint label.
                menuFocus[slotForScreen()] = panels[0].getFocusIndex() - 1;
                panels[0].getItem(0).setText(menuItem.caption, headerBounds, 1);
                switch (panels[0].getItem(0).lineCount) {
                    default:
                        break;
                    case 2:
                        panels[0].getItem(0).textArea.translate(0, 4);
                        break;
                }
            }
        }
    }

    public final void enterHelpPage() {
        setPanel(buildInfoPanel(27, 28), 0);
    }

    /**
     * Game menu. It resets menu focus for slots 2 to 5, leaves name entry, stops the duel timer,
     * reloads saved progress and builds a six-item menu.
     */
    public final void enterGameMenu() {
        for (int i = 2; i <= 5; i++) {
            menuFocus[i] = 0;
        }
        practiceMode = false;
        inNameMenu = false;
        resumePending = false;
        if (duelTimerId >= 0) {
            Clock.stop(duelTimerId);
            duelTimerId = -1;
        }
        T9TextField.releaseTimers();
        loadProgress();
        ImageStore.emptyIds = -1;
        clearPanels();
        int firstItemKey;
        // The first item raises key 126 instead of 122 when the first stored answer is -1, the
        // value that loadProgress treats as unanswered.
        if (SaveData.answers[0] == -1) {
            firstItemKey = 126;
        } else {
            firstItemKey = 122;
        }
        setPanel(buildMenu(new int[]{29, 24, 33, 15, 30, 25}, new int[]{firstItemKey, 85, 86, 87, 88, 89}, new int[]{40, 41, 42, 43, 44, 45}, 0), 0);
        showHint(null, -1, ImageStore.getText(1), 82);
        showTooltip(18, 92);
        Clock.restart(slideTimerId);
        Clock.resume(slideTimerId);
    }

    /**
     * Always resets the difficulty tab to 0, then runs the shared menu update.
     */
    public final void updateGameMenu() {
        practiceDifficulty = 0;
        updateMenu();
    }

    /**
     * Key 123 clears the stored answers and saves before the shared menu update runs.
     */
    public final void updateResumeMenu() {
        if (KeyFlags.isKeyDown(123)) {
            SaveData.resetAnswers();
            SaveData.saveRecord();
        }
        updateMenu();
    }

    /**
     * When arriving from state 36, the existing menu stays and only the hint strip is replaced.
     */
    public final void enterResumeMenu() {
        resumePending = true;
        if (36 != getState()) {
            clearPanels();
            setPanel(buildMenu(new int[]{60, 61}, new int[]{123, 124}, new int[]{56, 57}, 0), 0);
        }
        showHint(null, -1, ImageStore.getText(1), 125);
        showTooltip(18, 92);
    }

    /**
     * Starts a new quiz session: a random starting event offset, an opening event picked by the
     * best stored score, a fresh card scene, and cleared answers and counters. It also restarts
     * the animation timer for updateScene.
     */
    public final void enterQuizStart() {
        GameCanvas.cheatEnabled = false;
        showHint(ImageStore.getText(6), 139, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        // Random starting point: beginning, middle or near the end
        int[] points = {0, 4, 8};
        // storyOffset is 0, 4 or 8 with equal chance, as randomBelow(3) indexes the three points.
        storyOffset = points[resources.randomBelow(points.length)];
        SaveData.hardMode = false;
        // Event 4 instead of event 0 once the best stored score reaches 110. getBestScore
        // reads the byte score table as unsigned.
        if (SaveData.getBestScore(0) < 110) {
            resources.selectEvent(0);
        } else {
            resources.selectEvent(4);
        }
        clearPanels();
        showHint(ImageStore.getText(6), 139, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        ItemContainer menuPanel = new ItemContainer(20, screenBounds, null, null);
        setPanel(menuPanel, 0);
        setupCardScene(menuPanel);
        // A new session starts with no remembered choices and at question 0 of round 0.
        clearArray(answers);
        questionIdx = 0;
        roundIndex = 0;
        // The same repeating timer is reused if it still exists; otherwise a new one is started
        // with key 76.
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        // Starting at -1 with phase 1 makes the first tick draw frame 0 of phase 1.
        sceneFrame = -1;
        scenePhase = 1;
    }

    /**
     * Plays the card scene that setupCardScene built, one frame per key 76, and then shows events
     * one after another. It reaches every widget by position: 0 and 1 labels, 2 and 3 sprites, 4
     * card, 5 and 6 pointers, 7 background, 8 text. Key 17 and the keys that leave the scene stop
     * the timer. After the intro, key 46 shows the next event, or when none are left, passes on the
     * key of the hint strip's item.
     */
    public final void updateScene() {
        TextWidget cardItem;
        if (KeyFlags.isKeyDown(76)) {
            // The frame index is advanced before the phase check, so the tick that switches phases
            // draws frame 0 of the new phase. Phase 1 uses frames 0 to 11, phase 2 a single frame,
            // phase 4 frames 0 to 11, phase 8 a single frame, and phases 16 and 32 frames 0 to 14.
            sceneFrame++;

            /**
             * Advance the animation phase: 1, 2, 4, 8, 16, 32
             */
            switch (scenePhase) {
                default:
                    break;
                case 1:
                    if (sceneFrame == stepCount) {
                        scenePhase <<= 1;
                        sceneFrame = 0;
                    }
                    break;
                case 2:
                    if (sceneFrame == 1) {
                        scenePhase <<= 1;
                        sceneFrame = 0;
                    }
                    break;
                case 4:
                    if (sceneFrame == stepCount) {
                        scenePhase <<= 1;
                        sceneFrame = 0;
                    }
                    break;
                case 8:
                    scenePhase <<= 1;
                    sceneFrame = 0;
                    break;
                case 16:
                    if (sceneFrame == 15) {
                        scenePhase <<= 1;
                        sceneFrame = 0;
                    }
                    break;
                case 32:
                    if (sceneFrame == 15) {
                        scenePhase <<= 1;
                        sceneFrame = 0;
                    }
                    break;
            }

            // Draws the frame for the phase reached.
            switch (scenePhase) {
                default:
                    break;
                case 1:
                    // Moves the two labels inward together, by stepOffsets[k] - 100 relative to
                    // their resting positions.
                    focusItem = panels[0].getItem(0);
                    secondItem = panels[0].getItem(1);
                    focusItem.area.moveTo(labelPositions[0][0] + stepOffsets[sceneFrame] - 100, labelPositions[0][1]);
                    secondItem.area.moveTo(labelPositions[1][0] - stepOffsets[sceneFrame] + 100, labelPositions[1][1]);
                    break;
                case 2:
                    // The card and background were placed 177 pixels to the right by
                    // setupCardScene; a single step brings both into view.
                    focusItem = panels[0].getItem(4);
                    focusItem.area.translate(-177, 0);
                    focusItem = panels[0].getItem(7);
                    focusItem.area.translate(-177, 0);
                    break;
                case 4:
                    // Both sprites rise from 100 pixels below. The right one follows stepOffsetsB
                    // and arrives two frames early.
                    panels[0].getItem(2).area.moveTo(spritePositions[0][0], spritePositions[0][1] + 100 - stepOffsets[sceneFrame]);
                    panels[0].getItem(3).area.moveTo(spritePositions[1][0], spritePositions[1][1] + 100 - stepOffsetsB[sceneFrame]);
                    break;
                case 8:
                    // Item 7 is the background widget.
                    focusItem = panels[0].getItem(7);
                    focusItem.backColor = colors[0];
                    break;
                case 16:
                    // Only frame 0 of phase 16 acts: it shows the first event's text. The
                    // remaining 14 frames just hold the display.
                    if (sceneFrame == 0) {
                        try {
                            boolean isRight;

                            // When getEventTime() returns 1, the left pointer is shown and the
                            // right one is parked 150 pixels off screen; otherwise the other way
                            // round. addScrollCorners puts the text's corner images on the matching
                            // side.
                            if (isRight = resources.getEventTime() == 1) {
                                TextWidget leftPointer = panels[0].getItem(5);
                                leftPointer.area.moveTo(sidePositions[0][0], sidePositions[0][1]);
                                cardItem = panels[0].getItem(6);
                                cardItem.area.moveTo(sidePositions[1][0] + 150, sidePositions[1][1]);
                            } else {
                                TextWidget leftPointer = panels[0].getItem(5);
                                leftPointer.area.moveTo(sidePositions[0][0] - 150, sidePositions[0][1]);
                                cardItem = panels[0].getItem(6);
                                cardItem.area.moveTo(sidePositions[1][0], sidePositions[1][1]);
                            }
                            TextWidget textItem = panels[0].getItem(8);
                            cardItem = panels[0].getItem(7);
                            // Text box 20 pixels narrower and 10 shorter than the card, centred on
                            // it and then moved 30 down.
                            Region textRegion = new Region(20, 10, cardItem.area.width() - 10 - 10, cardItem.area.height() - 10);
                            textItem.area.alignTop(cardItem.area);
                            textRegion.center(cardItem.area, false);
                            textRegion.translate(0, 30);
                            String eventText = ImageStore.getText(resources.getEventLength());
                            // In state 17 three particular event texts are cut back to their last
                            // full sentence. This happens when the score is below 110, or when it
                            // is not but the best stored score has also reached 110.
                            if (getCurrentState() == 17 && (score < 110 || score >= 110 && SaveData.getBestScore(0) >= 110) && (resources.getEventLength() == 1328 || resources.getEventLength() == 1368 || resources.getEventLength() == 1349)) {
                                eventText = trimToSentence(eventText.toCharArray());
                            }
                            textRegion.center(cardItem.area, true);
                            textRegion.translate(0, 30);
                            textItem.setText(eventText, textRegion, 1);
                            // Text that wraps into fewer lines is moved further down, 15, 10 or 5
                            // pixels for 2, 3 or 4 lines, so it stays roughly centred on the card.
                            switch (textItem.lineCount) {
                                default:
                                    break;
                                case 2:
                                    textItem.textArea.translate(0, 15);
                                    break;
                                case 3:
                                    textItem.textArea.translate(0, 10);
                                    break;
                                case 4:
                                    textItem.textArea.translate(0, 5);
                                    break;
                            }
                            textItem.alignment = 1;
                            addScrollCorners(textItem, isRight);
                            // Raises the key for the event's target, offset from 47.
                            KeyFlags.setKey(47 + resources.getEventTarget());
                        } catch (Exception ex) {
                        }
                    }
                    break;
                case 32:
                    // Frame 0 of phase 32 stops the animation timer, so no more ticks arrive from
                    // it. Then both sprites start to animate.
                    if (sceneTimerId >= 0) {
                        Clock.stop(sceneTimerId);
                        sceneTimerId = -1;
                    }
                    ((AnimatedSprite) panels[0].getItem(2)).resume();
                    ((AnimatedSprite) panels[0].getItem(3)).resume();
                    break;
            }
        }

        /**
         * Stop the animation timer on select or back, and on every other key that leaves the scene
         */
        if ((KeyFlags.isKeyDown(90) || KeyFlags.isKeyDown(89) || KeyFlags.isKeyDown(93) || KeyFlags.isKeyDown(138) || KeyFlags.isKeyDown(139)) && sceneTimerId >= 0) {
            Clock.stop(sceneTimerId);
            sceneTimerId = -1;
        }
        // Keys 90 and 17 both end the animation timer, if it is running.
        if (KeyFlags.isKeyDown(17) && sceneTimerId >= 0) {
            Clock.stop(sceneTimerId);
            sceneTimerId = -1;
        }

        /**
         * Show the next event once the intro animation is done
         */
        if (KeyFlags.isKeyDown(46) && scenePhase >= 32) {
            // After the intro, each key 46 shows the next event in the same layout. When
            // advanceEvent reports no more events, the next key comes from the hint strip instead.
            if (resources.advanceEvent()) {
                int eventLength = resources.getEventLength();
                // When getEventTime() is 1, the left pointer shows and the corner images go
                // on the right, as for the first event.
                boolean isRight = resources.getEventTime() == 1;

                if (isRight) {
                    TextWidget leftPointer = panels[0].getItem(5);
                    leftPointer.area.moveTo(sidePositions[0][0], sidePositions[0][1]);
                    cardItem = panels[0].getItem(6);
                    cardItem.area.moveTo(sidePositions[1][0] + 150, sidePositions[1][1]);
                } else {
                    TextWidget leftPointer = panels[0].getItem(5);
                    leftPointer.area.moveTo(sidePositions[0][0] - 150, sidePositions[0][1]);
                    cardItem = panels[0].getItem(6);
                    cardItem.area.moveTo(sidePositions[1][0], sidePositions[1][1]);
                }
                cardItem = panels[0].getItem(7);
                TextWidget textItem = panels[0].getItem(8);
                textItem.area.alignTop(cardItem.area);
                Region textRegion = new Region(20, 10, cardItem.area.width() - 10 - 10, cardItem.area.height() - 10);
                textItem.area.alignTop(cardItem.area);
                textRegion.center(cardItem.area, true);
                textRegion.translate(0, 30);
                textItem.alignment = 1;
                // Events 31 to 33 are duel results. Their text is formatted with both player names
                // and both totals.
                if (ImageStore.eventIndex == 31 || ImageStore.eventIndex == 32 || ImageStore.eventIndex == 33) {
                    textItem.setText(ImageStore.formatText(eventLength, player1Field.getText(), player2Field.getText(), player1Points, player2Points), textRegion, 1);
                    switch (textItem.lineCount) {
                        default:
                            break;
                        case 2:
                            textItem.textArea.translate(0, 15);
                            break;
                        case 3:
                            textItem.textArea.translate(0, 10);
                            break;
                        case 4:
                            textItem.textArea.translate(0, 5);
                            break;
                    }
                } else {
                    String eventText = ImageStore.getText(eventLength);
                    if (getCurrentState() == 17 && (score < 110 || score >= 110 && SaveData.getBestScore(0) >= 110) && (resources.getEventLength() == 1328 || resources.getEventLength() == 1368 || resources.getEventLength() == 1349)) {
                        eventText = trimToSentence(eventText.toCharArray());
                    }
                    textItem.setText(eventText, textRegion, 1);
                    switch (textItem.lineCount) {
                        default:
                            break;
                        case 2:
                            textItem.textArea.translate(0, 15);
                            break;
                        case 3:
                            textItem.textArea.translate(0, 10);
                            break;
                        case 4:
                            textItem.textArea.translate(0, 5);
                            break;
                    }
                }
                addScrollCorners(textItem, isRight);
                KeyFlags.setKey(47 + resources.getEventTarget());
            } else {
                ImageMenuItem menuItem;
                // Uses the second hint-strip item unless its text is blank, in which case the
                // first item is used. The chosen item's postedKey is raised as the next key.
                if ((menuItem = (ImageMenuItem) panels[1].getItem(1)).getText().trim().length() == 0) {
                    menuItem = (ImageMenuItem) panels[1].getItem(0);
                }
                if (menuItem == null) {
                    KeyFlags.setKey(90);
                } else {
                    KeyFlags.setKey(menuItem.postedKey);
                    System.out.println(menuItem.getText());
                }
            }
        }
    }

    /**
     * Adds corner images to a text widget: image 12 at the text's top and image 13 at its bottom,
     * both on the right when isRight is true and on the left otherwise. They are pushed 9 pixels
     * outward on the right or 7 on the left. The lower image is shown only when the widget is
     * scrollable.
     */
    private final void addScrollCorners(TextWidget item, boolean isRight) {
        item.setIcon(new Region(1, 1, ImageStore.images[12].getWidth() + 1, ImageStore.images[12].getHeight() + 1), 16711935, 12, 0);
        item.iconArea.alignTop(item.textArea);
        if (isRight) {
            item.iconArea.alignRight(item.textArea);
        } else {
            item.iconArea.alignLeft(item.textArea);
        }
        item.iconVisible = false;
        item.setHighlight(new Region(1, 1, ImageStore.images[12].getWidth() + 1, ImageStore.images[12].getHeight() + 1), 16711935, 13, 0, false);
        if (item.scrollable) {
            item.highlightVisible = true;
        }
        item.highlightArea.alignBottom(item.textArea);
        if (isRight) {
            item.highlightArea.alignRight(item.textArea);
        } else {
            item.highlightArea.alignLeft(item.textArea);
        }
        if (isRight) {
            item.highlightArea.translate(9, 0);
            item.iconArea.translate(9, 0);
        } else {
            item.highlightArea.translate(-7, 0);
            item.iconArea.translate(-7, 0);
        }
    }

    /**
     * Cuts text back to its last '.' or '!', searching backwards from the second-to-last
     * character, so a mark that ends the text is never used as the cut. For "Hi. Go!" the search
     * starts at 'o' and stops at index 2, giving "Hi.". If no mark is found before index 0, only
     * the first character is kept.
     */
    private final String trimToSentence(char[] text) {
        int i;
        for (i = text.length - 2; text[i] != '!' && text[i] != '.' && i > 0; i--) {
        }
        return String.valueOf(text, 0, i + 1);
    }

    /**
     * Copies the first 30 entries of the card order into SaveData.cardOrder and saves, then clears
     * every correctness bit before the first question.
     */
    public final void exitQuizStart() {
        resources.setMode(0, 0);
        for (int i = 0; i < 30; i++) {
            SaveData.cardOrder[i] = (byte) ImageStore.order[i];
        }
        SaveData.saveRecord();
        answerMask = 0;
    }

    /**
     * Builds the quiz question screen. In hard mode with a pending restore, it reloads the record
     * and stops without building. The card comes from resources; if its layout throws, card 8 is
     * shown instead. Unless shuffled, the stored answer for this question is reset to 0 and saved
     * before the choice overlay is labelled.
     */
    public final void enterQuizQuestion() {
        if (resumePending) {
            SaveData.loadRecord();
            if (SaveData.hardMode) {
                return;
            }
            resumePending = false;
        }
        // Coming from state 42, saved progress is restored before the card is read.
        if (getState() == 42) {
            loadProgress();
        }
        if (sceneTimerId >= 0) {
            Clock.stop(sceneTimerId);
            sceneTimerId = -1;
        }
        clearPanels();
        // The back hint appears only after the first question, because updateQuizQuestion ignores key
        // 96 at question 0.
        if (questionIdx != 0) {
            showHint(ImageStore.getText(6), 106, ImageStore.getText(1), 96);
        } else {
            showHint(ImageStore.getText(6), 106, null, -1);
        }
        showTooltip(18, 92);
        ItemContainer menuPanel = new ItemContainer(11, screenBounds, null, null);
        setPanel(menuPanel, 0);
        TextWidget target = makeFrame(170);
        target.area.centerHorizontally(screenBounds, true);
        menuPanel.add(target, 5);
        selection = 0;
        // The stored choice is restored only in an unshuffled game that is not a practice replay.
        if (!ImageStore.shuffled && !practiceMode) {
            selection = answers[questionIdx];
        }
        currentCard = resources.getCurrentCard();
        choiceCount = resources.getChoiceCount(currentCard);
        // If layoutCard throws, the stack trace is printed and card 8 is laid out instead; currentCard
        // follows that card.
        try {
            layoutCard(currentCard, target, menuPanel);
        } catch (Exception ex) {
            ex.printStackTrace();
            currentCard = 8;
            layoutCard(currentCard, target, menuPanel);
        }
        TextWidget overlay = TextWidget.createImageWidget(37, 0);
        menuPanel.add(overlay, 5);
        overlay.area.alignRight(screenBounds);
        overlay.area.alignBottom(screenBounds);
        TextWidget nextArrow = TextWidget.createImageWidget(10, 0);
        nextArrow.area.alignRight(overlay.area);
        nextArrow.area.centerVertically(overlay.area, false);
        nextArrow.area.translate(-2, 0);
        menuPanel.add(nextArrow, 0);
        TextWidget prevArrow = TextWidget.createImageWidget(9, 0);
        prevArrow.area.alignLeft(overlay.area);
        prevArrow.area.centerVertically(overlay.area, false);
        prevArrow.area.translate(2, 0);
        menuPanel.add(prevArrow, 0);
        if (!ImageStore.shuffled) {
            SaveData.hardMode = false;
            SaveData.answers[questionIdx + 10 * roundIndex] = 0;
            SaveData.saveRecord();
        }
        // The overlay becomes answerStrip, so handleChoice relabels this widget as the selection
        // moves.
        layoutLabel(currentCard, selection, overlay);
        answerStrip = overlay;
    }

    public final void enterAboutPage() {
        setPanel(buildInfoPanel(16, 17), 0);
    }

    /**
     * Answers quiz questions. Key 18 is passed to consumeKey as 95, and 95 confirms the answer.
     * Unless shuffled, confirming stores the choice, sets or clears the question's bit in
     * answerMask, moves to the next card, and after question 10 either starts the next round (key
     * 94) or ends the quiz (key 97) after round 3. Key 96 steps back while questionIdx is above 0.
     */
    public final void updateQuizQuestion() {
        // A pending restore in hard mode confirms once automatically and then clears the pending
        // flag.
        if (resumePending && SaveData.hardMode) {
            KeyFlags.setKey(95);
            resumePending = false;
        }
        KeyFlags.consumeKey(18, 95);
        if (KeyFlags.isKeyDown(95)) {
            int cardId = resources.getCurrentCard();
            int cardRound = resources.getCardRound(cardId);
            // The bit index uses the card's own round from getCardRound rather than roundIndex.
            // Question 3 of a round-2 card gives bit 23.
            int progressIndex = questionIdx + cardRound * 10;
            if (!ImageStore.shuffled) {
                SaveData.answers[progressIndex] = (byte) selection;
                SaveData.saveRecord();
                System.out.println(new StringBuffer().append("answrms: ").append(SaveData.answers[progressIndex]).toString());
                if (resources.isCorrectChoice(resources.getCurrentCard(), selection)) {
                    // Sets the bit if it is clear; a bit that is already set stays set.
                    if ((answerMask & 1 << progressIndex) >> progressIndex == 0) {
                        answerMask |= 1 << progressIndex;
                    }
                    questionIdx++;
                    resources.nextCard();
                } else {
                    // A wrong answer clears the bit, so changing an earlier answer updates the
                    // mask.
                    answerMask &= ~(1 << progressIndex);
                    questionIdx++;
                    resources.nextCard();
                }
            } else {
                questionIdx++;
                resources.nextCard();
            }
            // The round check runs only in an unshuffled game. Key 95 is cleared so that this
            // frame's confirm does not also act on the next screen.
            if (!ImageStore.shuffled && questionIdx == 10) {
                KeyFlags.clearKey(95);
                roundIndex++;
                if (roundIndex < 3) {
                    KeyFlags.setKey(94);
                    questionIdx = 0;
                    clearArray(answers);
                } else {
                    KeyFlags.setKey(97);
                }
            }
        }
        if (KeyFlags.isKeyDown(96) && 0 < questionIdx) {
            resources.prevCard();
            questionIdx--;
        }
        handleChoice();
    }

    /**
     * Confirmation screen whose hint labels and message are chosen by the state being left.
     * Leaving 37 or 38 sets resetScoreTable; leaving 23 clears hard mode and saves; leaving 15 closes
     * the reset confirmation. Unknown states keep the defaults: no hint key and message 22.
     */
    public final void enterConfirm() {
        clearPanels();
        int yesKey = 0;
        int noKey = 0;
        int messageId = 22;

        // Progress is saved here when arriving from 23 or 16. Coming from 23 it is saved once more
        // in the switch, after hard mode has been cleared.
        if (getState() == 23 || getState() == 16) {
            saveProgress();
        }

        /**
         * Pick the soft key labels and message based on the previous state
         */
        switch (getState()) {
            default:
                break;
            case 2:
                yesKey = 81;
                noKey = 84;
                messageId = 23;
                break;
            case 37:
                yesKey = 71;
                noKey = 132;
                messageId = 64;
                resetScoreTable = false;
                break;
            case 38:
                yesKey = 70;
                noKey = 131;
                messageId = 64;
                resetScoreTable = true;
                break;
            case 23:
                yesKey = 106;
                noKey = 114;
                SaveData.hardMode = false;
                SaveData.saveRecord();
                saveProgress();
                break;
            case 29:
                yesKey = 106;
                noKey = 117;
                break;
            case 15:
                yesKey = 76;
                noKey = 135;
                messageId = 64;
                confirmOpen = false;
                break;
        }

        /**
         * Hint text and confirmation screen
         */
        showHint(ImageStore.getText(14), yesKey, ImageStore.getText(8), noKey);
        ItemContainer panel = new ItemContainer(4, screenBounds, null, null);
        TextWidget title = makeFrame(200);
        title.area.center(screenBounds, false);
        panel.add(title, 5);
        TextWidget message = TextWidget.createBox(ImageStore.getText(messageId), panelBounds, 2, 16711935, -1, false);
        message.area.center(screenBounds, false);
        message.alignment = 1;
        panel.add(message, 0);
        setPanel(panel, 0);
    }

    /**
     * Routes the choices of a confirm screen. Key 70 marks the score table for reset and raises
     * 120. Key 71 marks the time table and raises 121. Key 76 marks the time table, opens the
     * reset confirmation and raises 135. Key 81 sets GameCanvas.quitRequested.
     */
    public final void updateConfirm() {
        if (KeyFlags.isKeyDown(70)) {
            pendingReset = 1;
            KeyFlags.setKey(120);
        }
        if (KeyFlags.isKeyDown(71)) {
            pendingReset = 2;
            KeyFlags.setKey(121);
        }
        if (KeyFlags.isKeyDown(76)) {
            pendingReset = 2;
            confirmOpen = true;
            KeyFlags.setKey(135);
        }
        if (KeyFlags.isKeyDown(81)) {
            GameCanvas.quitRequested = true;
        }
    }

    /**
     * Difficulty menu with three items. The preselected item comes from menuFocus, through
     * slotForScreen, not from choice.
     */
    public final void enterDifficultyMenu() {
        int choice = 0;
        clearPanels();
        switch (practiceDifficulty) {
            case 0:
                choice = 0;
                break;
            case 1:
                choice = 1;
                break;
            case 2:
                choice = 2;
                break;
            default:
                break;
        }
        setPanel(buildMenu(new int[]{20, 31, 26}, new int[]{64, 65, 66}, new int[]{48, 49, 50}, choice), 0);
        showHint(null, -1, ImageStore.getText(1), 83);
        showTooltip(18, 92);
    }

    /**
     * consumeKey's return value tells which of keys 64 to 66 was taken as 92, and that sets
     * practiceDifficulty before the shared menu update runs.
     */
    public final void updateDifficultyMenu() {
        if (KeyFlags.consumeKey(64, 92)) {
            practiceDifficulty = 0;
        }
        if (KeyFlags.consumeKey(65, 92)) {
            practiceDifficulty = 1;
        }
        if (KeyFlags.consumeKey(66, 92)) {
            practiceDifficulty = 2;
        }
        updateMenu();
    }

    /**
     * Practice question: a random card for the current difficulty, with choice arrows. If practiceDifficulty
     * is outside 0 to 2 the card id stays -1. When laying out the card throws, card 8 is shown
     * instead.
     */
    public final void enterPractice() {
        clearPanels();
        showHint(null, -1, ImageStore.getText(1), 83);
        showTooltip(18, 92);
        ItemContainer panel = new ItemContainer(18, screenBounds, null, null);
        setPanel(panel, 0);
        int cardId = -1;
        switch (practiceDifficulty) {
            case 0:
                cardId = resources.pickPracticeCard(0);
                break;
            case 1:
                cardId = resources.pickPracticeCard(1);
                break;
            case 2:
                cardId = resources.pickPracticeCard(2);
                break;
            default:
                break;
        }
        selection = 0;
        choiceCount = resources.getChoiceCount(cardId);
        currentCard = cardId;
        TextWidget target = makeFrame(170);
        panel.add(target, 5);
        TextWidget overlay = TextWidget.createImageWidget(37, 0);
        panel.add(overlay, 5);
        overlay.area.alignRight(screenBounds);
        overlay.area.alignBottom(screenBounds);
        TextWidget nextArrow = TextWidget.createImageWidget(10, 0);
        nextArrow.area.alignRight(overlay.area);
        nextArrow.area.centerVertically(overlay.area, false);
        nextArrow.area.translate(-2, 0);
        panel.add(nextArrow, 0);
        TextWidget prevArrow = TextWidget.createImageWidget(9, 0);
        prevArrow.area.alignLeft(overlay.area);
        prevArrow.area.centerVertically(overlay.area, false);
        prevArrow.area.translate(2, 0);
        panel.add(prevArrow, 0);
        // Only this second call to layoutCard is outside a try, so a card-8 failure propagates.
        try {
            layoutCard(cardId, target, panel);
        } catch (Exception ex) {
            cardId = 8;
            layoutCard(8, target, panel);
        }
        layoutLabel(cardId, selection, overlay);
        answerStrip = overlay;
    }

    /**
     * Marks the run as a replay and converts key 18 into 92 before handling the choice keys.
     */
    public final void updatePractice() {
        KeyFlags.consumeKey(18, 92);
        practiceMode = true;
        handleChoice();
    }

    /**
     * A correct practice answer shows one of events 12 to 16; a wrong one shows one of events 17
     * to 22. Both are followed by the card scene animation.
     */
    public final void enterPracticeResult() {
        practiceMode = false;
        if (resources.isCorrectChoice(currentCard, selection)) {
            resources.selectEvent(resources.randomBelow(5) + 12);
        } else {
            resources.selectEvent(resources.randomBelow(6) + 17);
        }
        clearPanels();
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        showHint(ImageStore.getText(0), 90, ImageStore.getText(6), 93);
        showTooltip(18, 46);
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    public final void updatePracticeResult() {
        updateScene();
    }

    /**
     * Two-item mode menu, updated by the shared menu logic.
     */
    public final void enterModeMenu() {
        clearPanels();
        setPanel(buildMenu(new int[]{29, 30}, new int[]{109, 110}, new int[]{46, 47}, 0), 0);
        showHint(null, -1, ImageStore.getText(1), 83);
        showTooltip(18, 92);
    }

    public final void updateModeMenu() {
        updateMenu();
    }

    /**
     * Lays a message dialog over the current menu without rebuilding it. The hint strip is removed
     * and the menu disabled. From state 8 the text and the key raised after 2000 depend on
     * resetScoreTable; any other previous state leaves the message null and the key -1.
     */
    public final void enterModeMessage() {
        panels[1] = null;
        ItemContainer panel;
        (panel = panels[0]).setAllActive(false);
        TextWidget box = makeDialogBox();
        panel.add(box, 0);
        int nextKey = -1;
        String message = null;
        switch (getState()) {
            case 8:
                if (!resetScoreTable) {
                    nextKey = 133;
                    message = ImageStore.getText(68);
                    break;
                }
                nextKey = 130;
                message = ImageStore.getText(67);
                break;
            default:
                break;
        }
        Region textRegion;
        (textRegion = new Region(box.area)).grow(-20, 0);
        box.setText(message, textRegion, 2);
        // Shrinks the text box to two line spacings of font 2 and centres it, so the message sits
        // in the middle of the dialog.
        textRegion.grow(0, -box.area.height() + 2 * BitmapFont.heights[2]);
        textRegion.center(box.area, false);
        box.setText(message, textRegion, 0);
        box.alignment = 1;
        box.area.center(screenBounds, false);
        // The one-shot timer raises nextKey after 2000 unless updateModeMessage skips ahead.
        dialogId = Clock.start(2000, nextKey, false);
        Clock.resume(dialogId);
    }

    public final void updateModeMessage() {
        // Key 40 skips the wait: it is passed to consumeKey together with the key the dialog timer
        // would raise.
        if (KeyFlags.isKeyDown(40)) {
            KeyFlags.saveKeys();
            KeyFlags.consumeKey(40, Clock.getEventKey(dialogId));
            KeyFlags.restoreKeys(0);
        }
    }

    /**
     * Removes the dialog box that enterModeMessage added last and enables the menu again.
     */
    public final void exitModeMessage() {
        ItemContainer panel;
        (panel = panels[0]).removeLast(1);
        panel.setAllActive(true);
    }

    /**
     * Shows the event after a round. It frees images 83 to 163, picks event roundIndex +
     * storyOffset (event 8 replaces 9 once the best stored score reaches 110), and sets and saves
     * hard mode before building the card scene.
     */
    public final void enterRoundResult() {
        for (int i = 83; i <= 163; i++) {
            ImageStore.images[i] = null;
        }
        System.gc();
        showHint(ImageStore.getText(6), 139, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        if (roundIndex + storyOffset == 9 && SaveData.getBestScore(0) >= 110) {
            resources.selectEvent(8);
        } else {
            resources.selectEvent(roundIndex + storyOffset);
        }
        SaveData.hardMode = true;
        SaveData.saveRecord();
        clearPanels();
        showHint(ImageStore.getText(6), 139, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    /**
     * Builds the nine-item card scene in the fixed order that updateScene indexes: labels 0 and
     * 1, sprites 2 and 3, card 4, pointers 5 and 6, background 7 and text 8. Everything starts off
     * screen: labels 100 and sprites 100 outside their rest positions, pointers 150 out, and card
     * and background 177 to the right. Images in ImageStore.sceneImages are loaded first.
     */
    public final void setupCardScene(ItemContainer panel) {
        for (int i = 0; i < ImageStore.sceneImages.length; i++) {
            resources.ensureImage(ImageStore.sceneImages[i]);
        }
        TextWidget leftLabel = TextWidget.createImageWidget(18, 0);
        TextWidget rightLabel = TextWidget.createImageWidget(19, 0);
        // The left sprite covers half the panel and the right sprite covers full width. Their
        // highlight images 65 and 64 are placed inside them.
        TextWidget leftSprite = new AnimatedSprite(new Region(spritePositions[0][0], spritePositions[0][1], panel.bounds.width() / 2, panel.bounds.height() / 2), true);
        Region leftFrame;
        (leftFrame = new Region(65)).translate(0, 62);
        leftSprite.setHighlight(leftFrame, 16711935, 65, 0, true);
        TextWidget rightSprite = new AnimatedSprite(new Region(spritePositions[1][0], spritePositions[1][1], panel.bounds.width(), panel.bounds.height() / 2), false);
        Region rightFrame;
        (rightFrame = new Region(64)).translate(23, rightSprite.area.height() - rightFrame.bottom);
        rightSprite.setHighlight(rightFrame, 16711935, 64, 0, true);
        TextWidget card = TextWidget.createImageWidget(22, 0);
        TextWidget leftPointer = TextWidget.createImageWidget(20, 0);
        TextWidget rightPointer = TextWidget.createImageWidget(21, 0);
        TextWidget background;
        (background = new TextWidget(new Region(0, 0, screenBounds.width(), screenBounds.height() / 2 + 5))).area.alignBottom(screenBounds);
        background.area.centerHorizontally(screenBounds, false);
        background.setIcon(null, colors[0], -1, 0);
        card.area.center(background.area, false);
        card.area.translate(0, 5);
        TextWidget cardText = new TextWidget(card.area);
        leftSprite.area.translate(-100, 0);
        rightSprite.area.translate(100, 0);
        leftPointer.area.moveTo(sidePositions[0][0] - 150, sidePositions[0][1]);
        rightPointer.area.moveTo(sidePositions[1][0] + 150, sidePositions[1][1]);
        card.area.translate(177, 0);
        // Keys 48 and 52 are raised every time a scene is built.
        KeyFlags.setKey(48);
        KeyFlags.setKey(52);
        leftLabel.area.alignBottom(panel.bounds);
        leftLabel.area.alignLeft(panel.bounds);
        rightLabel.area.alignBottom(panel.bounds);
        rightLabel.area.alignRight(panel.bounds);
        // Resting positions are taken after alignment but before the 100-pixel offset, so phase 1
        // of updateScene can slide the labels back to them.
        labelPositions[0][0] = leftLabel.area.left;
        labelPositions[1][0] = rightLabel.area.left;
        leftLabel.area.translate(-100, 0);
        rightLabel.area.translate(100, 0);
        labelPositions[0][1] = leftLabel.area.top;
        labelPositions[1][1] = rightLabel.area.top;
        background.area.translate(177, 0);
        panel.add(leftLabel, 3);
        panel.add(rightLabel, 3);
        panel.add(leftSprite, 5);
        panel.add(rightSprite, 5);
        panel.add(card, 4);
        panel.add(leftPointer, 2);
        panel.add(rightPointer, 2);
        panel.add(background, 5);
        panel.add(cardText, 0);
        // The whole scene stays inactive while it animates.
        panels[0].setAllActive(false);
    }

    public final void updateRoundResult() {
        updateScene();
    }

    /**
     * Works out the final quiz score and shows the closing event. Each correct bit in answerMask
     * adds 1, 2 or 4 points for round 1, 2 or 3, on top of 85. The range is 85 to 155; answering
     * 7, 5 and 3 correctly gives 85 + 7 + 10 + 12 = 114.
     */
    public final void enterFinalResult() {
        for (int i = 83; i <= 163; i++) {
            ImageStore.images[i] = null;
        }
        System.gc();
        resources.selectEvent(roundIndex + storyOffset);
        clearPanels();
        // Later rounds weigh more
        score = 85;
        // Bits 0 to 9 are round 1, 10 to 19 round 2 and 20 to 29 round 3.
        for (int i = 0; i < 30; i++) {
            if ((answerMask & 1 << i) != 0) {
                if (i < 10) {
                    score++;
                } else if (i < 20) {
                    score += 2;
                } else {
                    score += 4;
                }
            }
        }
        showHint(null, -1, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    public final void updateFinalResult() {
        updateRoundResult();
    }

    /**
     * Score screen. It clears the cached chart image, so enterChart draws it again, resets the
     * stored answers, and shows the score in font 4 at the top right below the hint label. The
     * tooltip key depends on whether the score beats the fifth stored high score.
     */
    public final void enterScore() {
        ImageStore.images[164] = null;
        clearPanels();
        SaveData.resetAnswers();
        SaveData.saveRecord();
        ItemContainer panel = new ItemContainer(14, screenBounds, null, null);
        ImageStore.images[6].getHeight();
        TextWidget hintLabel = TextWidget.createImageWidget(15, 0);
        TextWidget scrollIcon = TextWidget.createImageWidget(16, 0);
        int scoreY = ImageStore.images[15].getHeight() + 1;
        int scoreX = screenBounds.right - ImageStore.images[17].getWidth();
        TextWidget scoreBox;
        (scoreBox = TextWidget.createImageWidget(17, 0)).area.moveTo(scoreX, scoreY);
        scrollIcon.area.alignBottom(panel.bounds);
        // Stretches the scroll icon to fill the screen height left below the hint label and score
        // box.
        scrollIcon.area.grow(0, -scrollIcon.area.height() - scoreBox.area.height() - hintLabel.area.height() - 2 + screenBounds.height());
        scrollIcon.area.alignBottom(panel.bounds);
        scrollIcon.iconArea.translate(0, scrollIcon.area.height() - scrollIcon.iconArea.height());
        restPositions[1][1] = scrollIcon.area.top;
        if (sideAnimation == null) {
            sideAnimation = new AnimatedSprite(new Region(0, 10, 100, panel.bounds.bottom), false);
            sideAnimation.setSequence(AnimatedSprite.finalFrames, 256, 0);
            sideAnimation.offsetX = 0;
            sideAnimation.offsetY = 0;
        }
        String scoreText = new StringBuffer().append("").append(score).toString();
        hintLabel.alignment = 1;
        hintLabel.setText(ImageStore.getText(54), headerBounds, 1);
        hintLabel.textArea.translate(0, 5);
        scoreBox.setText(scoreText, new Region(0, 0, BitmapFont.textWidth(scoreText, 4), BitmapFont.getHeight(4)), 4);
        scoreBox.textArea.center(scoreBox.area, true);
        panel.add(scoreBox, 1);
        panel.add(hintLabel, 5);
        panel.add(scrollIcon, 5);
        panel.add(sideAnimation, 4);
        setPanel(panel, 0);
        showHint(ImageStore.getText(2), 91, null, -1);
        // The stored scores are signed bytes, values above 127 come back negative
        if (SaveData.bestScores[4] <= score && (SaveData.bestScores[4] >= 0 || SaveData.bestScores[4] + 256 <= score)) {
            // The fifth high score is a signed byte, so a stored 150 reads as -106. In that case
            // it is compared as -106 + 256 = 150: a score of 140 fails the test and takes key 89,
            // while a score of 155 passes and takes 90.
            showTooltip(18, 90);
            return;
        }
        showTooltip(18, 89);
    }

    /**
     * Overlays a chart panel on the score screen. The chart is a 149-by-77 image with a grid and a
     * symmetric curve, drawn once and cached as image 164. A marker is placed on the curve at the
     * column that matches the score.
     */
    public final void enterChart() {
        ItemContainer panel;
        (panel = panels[0]).setAllActive(false);
        TextWidget frame;
        (frame = new TextWidget(new Region(0, 0, 176, 180))).setIcon(frame.area, 3564208, -1, 0);
        frame.area.center(screenBounds, false);
        panel.add(frame, 0);
        TextWidget topEdge;
        (topEdge = TextWidget.createImageWidget(41, 0)).area.alignTop(frame.area);
        topEdge.area.translate(0, -5);
        panel.add(topEdge, 0);
        TextWidget bottomEdge;
        (bottomEdge = TextWidget.createImageWidget(42, 0)).area.alignBottom(frame.area);
        panel.add(bottomEdge, 0);
        int length = chartValues.length;
        // The curve has 26 points, 3 pixels apart, so it spans 75 pixels. It is mirrored around x
        // = 75, making mirrorX 2 * 25 * 3 = 150.
        int mirrorX = 2 * (length - 1) * 3;
        int offsetY = -ImageStore.images[41].getHeight() / 3;
        if (ImageStore.images[164] == null) {
            // Draw the chart grid and the curve once and cache it
            Image image;
            Graphics graphics = (image = Image.createImage(149, 77)).getGraphics();
            int x = 3;
            graphics.setColor(1917057);
            graphics.fillRect(0, 0, 149, 77);
            graphics.setColor(7182308);
            // Grid lines every 4 pixels in both directions.
            for (; x < 149; x += 4) {
                graphics.drawLine(x, 0, x, 77);
            }
            for (int y = 71; y > 0; y -= 4) {
                graphics.drawLine(0, y, 149, y);
            }
            graphics.setColor(16777215);
            for (int i = 0; i < length - 1; i++) {
                // Each segment is drawn twice, once forward from the left and once mirrored from
                // the right, so the two halves meet at the peak in the middle.
                graphics.drawLine(i * 3, 76 - chartValues[i], (i + 1) * 3, 76 - chartValues[i + 1]);
                graphics.drawLine(mirrorX - i * 3, 76 - chartValues[i], mirrorX - (i + 1) * 3, 76 - chartValues[i + 1]);
            }
            graphics.drawLine(0, 0, 0, 77);
            graphics.drawLine(1, 0, 1, 77);
            // Double-width axes on the left and bottom edges, with ticks every 12 rows from row 63
            // up and every 16 columns from column 11.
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
            // Cached here; enterScore sets this entry to null, so the image is redrawn each time
            // the score screen is entered.
            ImageStore.images[164] = image;
        }
        TextWidget chart;
        (chart = TextWidget.createImageWidget(164, 0)).area.center(frame.area, false);
        chart.area.translate(10, offsetY);
        panel.add(chart, 0);
        TextWidget yAxis;
        (yAxis = TextWidget.createImageWidget(53, 0)).area.centerVertically(frame.area, false);
        yAxis.area.alignLeft(chart.area);
        yAxis.area.translate(-ImageStore.images[53].getWidth() - 2, offsetY);
        panel.add(yAxis, 0);
        TextWidget xAxis;
        (xAxis = TextWidget.createImageWidget(54, 0)).area.alignBottom(chart.area);
        xAxis.area.alignLeft(chart.area);
        xAxis.area.translate(7, ImageStore.images[54].getHeight() + 2);
        panel.add(xAxis, 0);
        int column;
        // Maps the score to a column, score * 140 / 175 / 3 with integer division. Columns past
        // the peak read the mirrored point. A score of 85 gives column 22 and height 67; a score
        // of 100 gives column 26, which reads point 24 with height 70.
        int curveIndex = (column = score * 35 * 4 / 175 / 3) >= length ? 2 * (length - 1) - column : column;
        TextWidget marker;
        (marker = TextWidget.createImageWidget(51, 0)).area.alignLeft(chart.area);
        marker.area.alignBottom(chart.area);
        // Centres the marker image on the curve point, 3 pixels per column across and the point's
        // height up from the chart bottom.
        marker.area.translate(column * 3 - ImageStore.images[51].getWidth() / 2, -chartValues[curveIndex] + ImageStore.images[51].getHeight() / 2);
        panel.add(marker, 0);
        TextWidget legend;
        (legend = TextWidget.createImageWidget(55, 0)).area.alignLeft(frame.area);
        legend.area.alignBottom(frame.area);
        legend.area.translate(0, offsetY);
        panel.add(legend, 0);
        TextWidget legendText;
        (legendText = TextWidget.createImageWidget(56, 0)).area.alignLeft(chart.area);
        legendText.area.alignBottom(legend.area);
        panel.add(legendText, 0);
        showHint(null, -1, ImageStore.getText(1), 90);
    }

    /**
     * Test-mode menu with three difficulties. It resets the choice and the count of correct
     * answers.
     */
    public final void enterTestMenu() {
        testDifficulty = -1;
        correctAnswers = 0;
        clearPanels();
        setPanel(buildMenu(new int[]{20, 31, 26}, new int[]{64, 65, 66}, new int[]{51, 52, 53}, 0), 0);
        showHint(null, -1, ImageStore.getText(1), 83);
        showTooltip(18, 92);
    }

    public final void updateTestMenu() {
        updateMenu();
        if (KeyFlags.isKeyDown(64)) {
            testDifficulty = 0;
        }
        if (KeyFlags.isKeyDown(65)) {
            testDifficulty = 1;
        }
        if (KeyFlags.isKeyDown(66)) {
            testDifficulty = 2;
        }
        // Any choice raises key 98 and resets the number of tries for a new test.
        if (-1 != testDifficulty) {
            KeyFlags.setKey(98);
            tries = 0;
        }
    }

    /**
     * Sets the card source to the chosen difficulty with mode 1.
     */
    public final void exitTestMenu() {
        switch (testDifficulty) {
            case 0:
                resources.setMode(0, 1);
                return;
            case 1:
                resources.setMode(1, 1);
                return;
            case 2:
                resources.setMode(2, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a test question. Returning from state 27 keeps the current screen. Returning from
     * state 11 rebuilds it without counting a try or advancing the card. Menu choice 1 adds a
     * second hint.
     */
    public final void enterTestQuestion() {
        if (27 != getState()) {
            if (11 != getState()) {
                tries++;
                resources.nextCard();
            }
            clearPanels();
            ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
            setPanel(panel, 0);
            TextWidget target;
            (target = makeFrame(170)).area.centerHorizontally(screenBounds, true);
            panel.add(target, 5);
            selection = 0;
            currentCard = resources.getCurrentCard();
            choiceCount = resources.getChoiceCount(currentCard);
            layoutCard(currentCard, target, panel);
            TextWidget overlay = TextWidget.createImageWidget(37, 0);
            panel.add(overlay, 5);
            overlay.area.alignRight(screenBounds);
            overlay.area.alignBottom(screenBounds);
            TextWidget nextArrow;
            (nextArrow = TextWidget.createImageWidget(10, 0)).area.alignRight(overlay.area);
            nextArrow.area.centerVertically(overlay.area, false);
            nextArrow.area.translate(-2, 0);
            panel.add(nextArrow, 0);
            TextWidget prevArrow;
            (prevArrow = TextWidget.createImageWidget(9, 0)).area.alignLeft(overlay.area);
            prevArrow.area.centerVertically(overlay.area, false);
            prevArrow.area.translate(2, 0);
            panel.add(prevArrow, 0);
            layoutLabel(currentCard, selection, overlay);
            selection = 0;
            answerStrip = overlay;
        }
        if (1 == testDifficulty) {
            showHint(ImageStore.getText(6), 107, ImageStore.getText(5), 100);
        } else {
            showHint(ImageStore.getText(6), 107, null, -1);
        }
        showTooltip(18, 92);
    }

    public final void updateTestQuestion() {
        handleChoice();
    }

    /**
     * Shows the verdict image (48 for correct, 47 for wrong) at zero width. A repeating timer with
     * key 76 lets updateTestAnswer widen it. The hint strip is removed so the verdict stands
     * alone.
     */
    public final void enterTestAnswer() {
        ItemContainer panel = panels[0];
        correct = resources.isCorrectChoice(currentCard, selection);
        if (correct) {
            correctAnswers++;
        }
        TextWidget verdict;
        if (correct) {
            verdict = TextWidget.createImageWidget(48, 0);
        } else {
            verdict = TextWidget.createImageWidget(47, 0);
        }
        verdictHeight = verdict.area.height();
        verdictWidth = verdict.area.width();
        panel.add(verdict, 0);
        verdict.area.center(screenBounds, false);
        verdict.area.resize(0, verdictHeight);
        // A wrong answer at difficulty 0 goes on to the solution screen, key 99, instead of the
        // next question.
        showSolution = !correct && testDifficulty == 0;
        dialogId = Clock.start(30, 76, true);
        Clock.resume(dialogId);
        stepCounter = 0;
        panels[1] = null;
    }

    /**
     * Does nothing while ImageStore.emptyIds is set. Key 40 moves on early once the verdict is
     * fully shown. Timer ticks widen the verdict over five frames and then count 30 more before
     * moving on. The next key is 99 after a wrong try at difficulty 0, 102 after 14 tries, and 95
     * otherwise.
     */
    public final void updateTestAnswer() {
        if (ImageStore.emptyIds != -1) {
            return;
        }
        if (KeyFlags.isKeyDown(40) && stepCounter >= verdictShrink.length) {
            KeyFlags.saveKeys();
            if (showSolution) {
                KeyFlags.setKey(99);
            } else if (14 == tries) {
                KeyFlags.setKey(102);
            } else {
                KeyFlags.setKey(95);
            }
            Clock.stop(dialogId);
            dialogId = -1;
            KeyFlags.restoreKeys(0);
            return;
        }
        if (KeyFlags.isKeyDown(76) && ImageStore.emptyIds == -1) {
            if (stepCounter < verdictShrink.length) {
                ItemContainer panel;
                TextWidget verdict;
                (verdict = (panel = panels[0]).getItem(panel.itemCount - 1)).area.resize(verdictWidth - verdictShrink[stepCounter], verdictHeight);
                stepCounter++;
            } else {
                stepCounter++;
                if (stepCounter - verdictShrink.length >= 30) {
                    Clock.stop(dialogId);
                    dialogId = -1;
                    if (showSolution) {
                        KeyFlags.setKey(99);
                    } else {
                        KeyFlags.setKey(95);
                    }
                }
            }
        }
        // The automatic advance raises 95 even after 14 tries, so the 95 is passed to consumeKey
        // as 102, which ends the test.
        if (KeyFlags.isKeyDown(95) && 14 == tries) {
            KeyFlags.consumeKey(95, 102);
        }
    }

    /**
     * Replaces the verdict with a box showing the card's correct choice. After 2000 it goes on to
     * the next question, or with key 102 to the end after 14 tries.
     */
    public final void enterTestSolution() {
        ItemContainer panel;
        (panel = panels[0]).removeLast(1);
        TextWidget box;
        (box = TextWidget.createImageWidget(40, 0)).area.center(screenBounds, false);
        box.area.translate(0, -5);
        panel.add(box, 0);
        int correctChoice = resources.getCorrectChoice(currentCard);
        layoutLabel(currentCard, correctChoice, box);
        int nextKey;
        if (14 == tries) {
            nextKey = 102;
        } else {
            nextKey = 95;
        }
        panels[1] = null;
        dialogId = Clock.start(2000, nextKey, false);
        Clock.resume(dialogId);
    }

    /**
     * Key 40 raises the dialog timer's key at once and stops the timer.
     */
    public final void updateTestSolution() {
        if (KeyFlags.isKeyDown(40)) {
            KeyFlags.saveKeys();
            KeyFlags.setKey(Clock.getEventKey(dialogId));
            Clock.stop(dialogId);
            dialogId = -1;
            KeyFlags.restoreKeys(0);
        }
    }

    /**
     * Shows the current card's explanation in a box over the disabled question screen.
     */
    public final void enterExplanation() {
        ItemContainer panel;
        (panel = panels[0]).setAllActive(false);
        String explanation = new String(ImageStore.getText(resources.getExplanationId(currentCard)));
        TextWidget box = TextWidget.createImageWidget(40, 0);
        panel.add(box, 0);
        Region textRegion;
        (textRegion = new Region(box.area)).grow(-20, 0);
        // Number of wrapped lines minus one. The box height is set to that many line spacings of
        // font 2, so longer texts get taller boxes.
        int extraLines = BitmapFont.wrapIndices(explanation, textRegion, 0).length - 1;
        box.setText(explanation, textRegion, 2);
        textRegion.grow(0, -box.area.height() + extraLines * BitmapFont.heights[2]);
        textRegion.center(box.area, false);
        textRegion.translate(0, 5);
        box.setText(explanation, textRegion, 0);
        box.alignment = 1;
        box.area.centerHorizontally(screenBounds, false);
        box.area.translate(0, 25);
        showHint(null, -1, ImageStore.getText(1), 101);
    }

    /**
     * Removes the explanation box and enables the question screen again.
     */
    public final void exitExplanation() {
        ItemContainer panel;
        (panel = panels[0]).removeLast(1);
        panel.setAllActive(true);
    }

    /**
     * Picks the closing event from the number of correct answers: 5 or fewer gives event 23 or 24,
     * 6 to 10 gives 25 or 26, and more gives 27, 28 or 29 by difficulty.
     */
    public final void enterTestResult() {
        int eventId = resources.randomBelow(2);
        if (correctAnswers <= 5) {
            eventId += 23;
        } else if (correctAnswers <= 10) {
            eventId += 25;
        } else {
            switch (testDifficulty) {
                case 0:
                    eventId = 27;
                    break;
                case 1:
                    eventId = 28;
                    break;
                default:
                    eventId = 29;
                    break;
            }
        }
        resources.selectEvent(eventId);
        clearPanels();
        showHint(null, -1, ImageStore.getText(6), 90);
        showTooltip(18, 46);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    public final void updateTestResult() {
        updateScene();
    }

    /**
     * Duel mode menu: three difficulties plus item 3, which starts the puzzle duel.
     */
    public final void enterDuelMenu() {
        selectedOption = -1;
        T9TextField.releaseTimers();
        clearPanels();
        setPanel(buildMenu(new int[]{20, 31, 26, 30}, new int[]{64, 65, 66, 67}, new int[]{48, 49, 50, 44}, 0), 0);
        showHint(null, -1, ImageStore.getText(1), 83);
        showTooltip(18, 92);
        duelQuestion = 0;
    }

    /**
     * Any choice raises key 98.
     */
    public final void updateDuelMenu() {
        updateMenu();
        if (KeyFlags.isKeyDown(64)) {
            selectedOption = 0;
        }
        if (KeyFlags.isKeyDown(65)) {
            selectedOption = 1;
        }
        if (KeyFlags.isKeyDown(66)) {
            selectedOption = 2;
        }
        if (KeyFlags.isKeyDown(67)) {
            selectedOption = 3;
        }
        if (-1 != selectedOption) {
            KeyFlags.setKey(98);
        }
    }

    public final void exitDuelMenu() {
        clearArray(savedChoices);
    }

    /**
     * Formats a duel time as m:ss, with seconds padded to two digits. 125 seconds gives "2:05".
     * true selects player1Time, the first player's time.
     */
    public static final String formatTime(boolean first) {
        int seconds;
        int rest = (seconds = first ? player1Time : player2Time) % 60;
        return new StringBuffer().append("").append(seconds / 60).append(":")
                .append(rest < 10 ? new StringBuffer().append("0").append(rest).toString()
                : new StringBuffer().append("").append(rest).toString()).toString();
    }

    /**
     * Formats seconds as hours, minutes and seconds, leaving out a zero hour or minute part and
     * capping hours at 200. 3725 gives "1h,2m,5s", 65 gives "1m,5s", and 3605 gives "1h,5s".
     */
    public static final String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds % 3600 / 60;
        int seconds = totalSeconds % 60;
        String text = new StringBuffer().append("").append(seconds).append("s").toString();
        if (minutes != 0) {
            text = new StringBuffer().append("").append(minutes).append("m,").append(text).toString();
        }
        if (hours != 0) {
            if (hours > 200) {
                hours = 200;
            }
            text = new StringBuffer().append("").append(hours).append("h,").append(text).toString();
        }
        return text;
    }

    /**
     * Builds one duel turn. A card with choice arrows is laid out for difficulty duels; a puzzle
     * with a text field and a clock is laid out for option 3. The heading names the question
     * number and the player whose turn it is. The selection comes from that player's half of
     * savedChoices.
     */
    public final void enterDuelQuestion() {
        T9TextField.releaseTimers();
        if (sceneTimerId >= 0) {
            Clock.stop(sceneTimerId);
            sceneTimerId = -1;
        }
        clearPanels();
        showHint(ImageStore.getText(6), 116, null, -1);
        showTooltip(18, 92);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        TextWidget target;
        (target = makeFrame(170)).area.centerHorizontally(panel.bounds, false);
        panel.add(target, 5);
        TextWidget overlay;
        (overlay = TextWidget.createImageWidget(37, 0)).area.alignRight(screenBounds);
        overlay.area.alignBottom(screenBounds);
        overlay.area.translate(0, -4);
        panel.add(overlay, 5);
        if (selectedOption != 3) {
            TextWidget nextArrow;
            (nextArrow = TextWidget.createImageWidget(10, 0)).area.alignRight(overlay.area);
            nextArrow.area.centerVertically(overlay.area, false);
            nextArrow.area.translate(-2, 0);
            panel.add(nextArrow, 0);
            TextWidget prevArrow;
            (prevArrow = TextWidget.createImageWidget(9, 0)).area.alignLeft(overlay.area);
            prevArrow.area.centerVertically(overlay.area, false);
            prevArrow.area.translate(2, 0);
            panel.add(prevArrow, 0);
        }
        if (answerPhase == 0) {
            selection = savedChoices[duelQuestion];
        } else {
            selection = savedChoices[10 + duelQuestion];
        }
        // currentCard is read before any card movement. In the second player's turn the card pointer is
        // then advanced, so the next question has its card ready while this turn still shows the
        // current one.
        currentCard = resources.getCurrentCard();
        System.out.println(new StringBuffer().append("Last state: ").append(getState()).toString());
        // Coming back from state 8 in the second player's turn, the pointer is moved back first so
        // the same card is shown again.
        if (answerPhase == 1 && getState() == 8) {
            resources.prevCard();
            currentCard = resources.getCurrentCard();
        }
        if (answerPhase == 1) {
            resources.nextCard();
        }
        choiceCount = resources.getChoiceCount(currentCard);
        int labelOffsetY = 5;
        // Puzzle duels add a clock image as item 2, because no arrows are added, and measure the
        // current player as 'B' or 'D'.
        if (selectedOption == 3) {
            TextWidget clock;
            (clock = TextWidget.createImageWidget(49, 0)).area.alignRight(target.area);
            clock.area.alignTop(target.area);
            labelOffsetY = clock.area.height() + 1;
            if (answerPhase == 0) {
                timerMode = 'B';
            } else {
                timerMode = 'D';
            }
            panel.add(clock, 2);
        }
        String playerText;
        // Heading text: part 0 of text 80, the question number counting from 1, part 2, then the
        // player's name. Its box is 3 pixels wider than the measured text.
        int labelWidth = BitmapFont.textWidth(playerText = new StringBuffer().append(ImageStore.getPart(ImageStore.getText(80), 0)).append(duelQuestion + 1).append(" ")
                .append(ImageStore.getPart(ImageStore.getText(80), 2)).append(" ").append(answerPhase == 0 ? player1Field.getText() : player2Field.getText()).toString(), 0) + 3;
        TextWidget playerLabel;
        (playerLabel = TextWidget.createBox(playerText, new Region(0, 0, labelWidth, 100), 0, 16711935, -1, true)).area.centerHorizontally(panel.bounds, false);
        playerLabel.area.alignTop(screenBounds);
        playerLabel.area.translate(0, labelOffsetY);
        playerLabel.setIcon(null, 16711935, -1, 0);
        panel.add(playerLabel, 0);
        if (selectedOption != 3) {
            layoutCard(currentCard, target, panel);
        } else {
            playerLabel.area.moveTo(10, 0);
            playerLabel.setText(answerPhase == 0 ? player1Field.getText() : player2Field.getText());
            String question = ImageStore.getText(ImageStore.puzzleTextId(puzzleIndex));
            Region textRegion = new Region(screenBounds.left + 10, 30, screenBounds.right - 25, 80);
            TextWidget questionText;
            (questionText = new TextWidget(target.area)).setText(question, textRegion, 0);
            addScrollCorners(questionText, true);
            panels[0].add(questionText, 0);
            TextWidget puzzleImage;
            (puzzleImage = TextWidget.createImageWidget(ImageStore.puzzleImageId(puzzleIndex), 0)).area.alignBottom(target.area);
            puzzleImage.area.centerHorizontally(target.area, false);
            panel.add(puzzleImage, 0);
            String solution = ImageStore.getText(ImageStore.puzzleAnswerId(puzzleIndex));
            // The field is added last, so updateDuelQuestion can read the typed answer as the last
            // item. Its length is capped at the solution's length.
            answerField = new T9TextField(new Region(10, 0, 106, 12));
            answerField.maxLength = solution.length();
            answerField.area.alignBottom(screenBounds);
            answerField.area.alignRight(screenBounds);
            answerField.area.translate(20, -10);
            answerField.setSelected(true);
            answerField.setIcon(null, 16711935, -1, 0);
            panel.add(answerField, 0);
            // Pick the input mode from the kind of answer expected
            char firstChar;
            // A lowercase first character selects input mode 5 and a digit selects mode 2; any
            // other character keeps the field's default mode.
            if ((firstChar = solution.charAt(0)) >= 'a' && firstChar <= 'z') {
                answerField.setInputMode(5);
            } else if (firstChar >= '0' && firstChar <= '9') {
                answerField.setInputMode(2);
            }
        }
        if (selectedOption != 3) {
            layoutLabel(currentCard, selection, overlay);
        }
        answerStrip = overlay;
    }

    /**
     * Runs a duel turn. In puzzle mode it updates the clock for the current player from the shared
     * timer. Key 92 grades the answer into the player's bit and hands the turn over, ending the
     * duel after 10 questions, or after 1 in puzzle mode, by passing the key to consumeKey as 102.
     * Key 83 goes back one turn.
     */
    public final void updateDuelQuestion() {
        if (selectedOption == 3) {
            ItemContainer panel;
            TextWidget clockLabel = (panel = panels[0]).getItem(2);
            long elapsed;
            // The shared timer counts both turns. The first player's seconds are also saved as
            // timeOffset, and the second player's time is what has elapsed since. For example, 40
            // seconds at the hand-over and 95 later give the second player 55.
            if ((elapsed = Clock.getElapsed(duelTimerId)) != -1L) {
                if (timerMode == 'B') {
                    player1Time = (int) (elapsed / 1000L);
                    timeOffset = player1Time;
                } else {
                    player2Time = (int) (elapsed / 1000L) - (int) timeOffset;
                }
            }
            int textWidth = BitmapFont.textWidth(formatTime(timerMode == 'B'), 3);
            Region textRegion;
            (textRegion = new Region(0, 2, textWidth, 11)).center(clockLabel.area, true);
            clockLabel.setText(formatTime(timerMode == 'B'), textRegion, 3);
        }
        if (KeyFlags.isKeyDown(92)) {
            switch (answerPhase) {
                case 0:
                    // Difficulty duels grade the selection with isCorrectChoice; puzzle duels compare
                    // the text of the last item, the answer field, with the solution.
                    if (selectedOption != 3) {
                        if (resources.isCorrectChoice(currentCard, selection)) {
                            answerMask |= 1 << duelQuestion;
                            break;
                        }
                        answerMask &= ~(1 << duelQuestion);
                        break;
                    }
                    if (ImageStore.checkPuzzleAnswer(puzzleIndex, panels[0].getItem(panels[0].itemCount - 1).getText())) {
                        answerMask |= 1 << duelQuestion;
                        break;
                    }
                    answerMask &= ~(1 << duelQuestion);
                    break;
                case 1:
                    if (selectedOption != 3) {
                        if (resources.isCorrectChoice(currentCard, selection)) {
                            // Shift binds more loosely than addition, so this is bit 10 +
                            // duelQuestion, the second player's half.
                            answerMask |= 1 << 10 + duelQuestion;
                            break;
                        }
                        answerMask &= ~(1 << 10 + duelQuestion);
                        break;
                    }
                    if (ImageStore.checkPuzzleAnswer(puzzleIndex, panels[0].getItem(panels[0].itemCount - 1).getText())) {
                        answerMask |= 1 << 10 + duelQuestion;
                        break;
                    }
                    answerMask &= ~(1 << 10 + duelQuestion);
                    break;
                default:
                    break;
            }
            // After both players have answered, the turn returns to the first player on the next
            // question.
            answerPhase++;
            if (2 == answerPhase) {
                answerPhase = 0;
                duelQuestion++;
                if (duelQuestion == 10 || selectedOption == 3 && duelQuestion == 1) {
                    KeyFlags.consumeKey(92, 102);
                }
            }
        }
        if (KeyFlags.isKeyDown(83)) {
            resources.prevCard();
            if (answerPhase >= 0) {
                answerPhase--;
                // Going back from the first player's turn lands on the second player's turn of the
                // previous question. At question 0 the question number stays 0.
                if (-1 == answerPhase) {
                    answerPhase += 2;
                    if (0 < duelQuestion) {
                        duelQuestion--;
                    }
                }
            }
        }
        if (selectedOption != 3) {
            handleDuelChoice();
        }
    }

    /**
     * Counts each player's correct bits out of 10 and scales them by difficulty: doubled for
     * option 1, multiplied by four for option 2. Events 31, 32 or 33 mark a first-player win, a
     * second-player win or a draw. The large container leaves room for the scene and the formatted
     * result text.
     */
    public final void enterDuelResult() {
        player2Points = 0;
        player1Points = 0;
        for (int i = 0; i < 10; i++) {
            if ((answerMask & 1 << i) != 0) {
                player1Points++;
            }
            if ((answerMask & 1 << 10 + i) != 0) {
                player2Points++;
            }
        }
        if (selectedOption == 1) {
            player1Points <<= 1;
            player2Points <<= 1;
        } else if (selectedOption == 2) {
            player1Points <<= 2;
            player2Points <<= 2;
        }
        if (player1Points > player2Points) {
            resources.selectEvent(31);
        } else if (player2Points > player1Points) {
            resources.selectEvent(32);
        } else {
            resources.selectEvent(33);
        }
        clearPanels();
        showHint(null, -1, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        ItemContainer panel = new ItemContainer(35, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        timerMode = 'A';
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    public final void updateDuelResult() {
        updateScene();
    }

    /**
     * Bonus scene. Below a best stored score of 110 it shows only a locked message (text 55).
     * Otherwise it shows event 34 or 35 in a card scene and resets the quiz position.
     */
    public final void enterBonusScene() {
        int variant = resources.randomBelow(2);
        SaveData.loadRecord();
        if (SaveData.getBestScore(0) < 110) {
            clearPanels();
            TextWidget box = TextWidget.createImageWidget(40, 0);
            ItemContainer panel = new ItemContainer(2, screenBounds, null, null);
            setPanel(panel, 0);
            panel.add(box, 0);
            String message = ImageStore.getText(55);
            Region textRegion;
            (textRegion = new Region(box.area)).grow(-20, 0);
            int extraLines = BitmapFont.wrapIndices(message, textRegion, 0).length - 1;
            box.setText(message, textRegion, 2);
            textRegion.grow(0, -box.area.height() + extraLines * BitmapFont.heights[2]);
            textRegion.center(box.area, false);
            textRegion.translate(0, 5);
            TextWidget title;
            (title = makeFrame(200)).area.centerHorizontally(screenBounds, false);
            panel.add(title, 5);
            box.setText(message, textRegion, 0);
            box.alignment = 1;
            box.area.centerHorizontally(screenBounds, false);
            box.area.translate(0, 25);
            showHint(null, -1, ImageStore.getText(1), 138);
            return;
        }
        resources.selectEvent(34 + variant);
        clearPanels();
        showHint(null, -1, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        questionIdx = 0;
        roundIndex = 0;
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    /**
     * The locked variant has no card scene, so the scene animation is skipped there.
     */
    public final void updateBonusScene() {
        if (SaveData.getBestScore(0) < 110) {
            return;
        }
        updateScene();
    }

    /**
     * Puzzle slot list with a three-row window over seven slots. Each row is a slot name followed
     * by a marker: image 46 when the slot's bit in SaveData.solvedSlots is set, 45 otherwise. Rows
     * are added as name-marker pairs, which updateSlotMenu depends on.
     */
    public final void enterSlotMenu() {
        // Coming from state 13 or 45 the list starts again at slot 0.
        if (getState() == 13 || getState() == 45) {
            selectedSlot = 0;
        }
        clearPanels();
        if (sceneTimerId >= 0) {
            Clock.stop(sceneTimerId);
            sceneTimerId = -1;
        }
        // Keep the selected slot inside the visible window
        if (selectedSlot < firstVisible) {
            // Moves the window so that it contains the selected slot. For slot 5 with rows 0 to 2
            // showing, it becomes rows 3 to 5.
            firstVisible = selectedSlot;
            lastVisible = firstVisible + 2;
        } else if (selectedSlot > lastVisible) {
            lastVisible = selectedSlot;
            firstVisible = lastVisible - 2;
        }
        int rowY = 35;
        // Rows start at y 35 and are spaced by the frame image height plus 9.
        int rowHeight = 9 + ImageStore.images[7].getHeight();
        int markerX = 9 + ImageStore.images[7].getWidth() - ImageStore.images[8].getWidth() / 2;
        ItemContainer panel = new ItemContainer(11, screenBounds, null, null);
        setPanel(panel, 0);
        TextWidget[] markers = new TextWidget[visibleRows];
        ImageMenuItem[] slotItems = new ImageMenuItem[visibleRows];
        Region focusRegion = new Region(20, 0, ImageStore.images[9].getWidth() + 20, ImageStore.images[9].getHeight());
        Region markRegion = new Region(46);
        focusRegion.centerVertically(new Region(7), false);
        for (int slot = firstVisible; slot <= lastVisible; slot++) {
            markers[slot - firstVisible] = TextWidget.createImageWidget(8, 0);
            markers[slot - firstVisible].area.translate(markerX, rowY);
            markRegion.center(markers[slot - firstVisible].area, true);
            markers[slot - firstVisible].setHighlight(markRegion, 16711935, (SaveData.solvedSlots & 1 << slot) != 0 ? 46 : 45, 0, true);
            slotItems[slot - firstVisible] = ImageMenuItem.createItem(9, rowY, ImageStore.getPart(ImageStore.getText(77), slot), 7, 0, 18, 90, 2);
            boolean isSelected;
            if (slot == selectedSlot) {
                isSelected = true;
                slotItems[slot - firstVisible].setSelected(true);
            } else {
                isSelected = false;
            }
            slotItems[slot - firstVisible].setHighlight(focusRegion, 16711935, 10, 0, isSelected);
            rowY += rowHeight;
            panel.add(slotItems[slot - firstVisible], 0);
            panel.add(markers[slot - firstVisible], 0);
        }
        TextWidget title;
        (title = makeFrame(200)).area.centerHorizontally(screenBounds, false);
        panel.add(title, 5);
        showHint(ImageStore.getText(59), 137, ImageStore.getText(1), 83);
        showTooltip(18, 103);
    }

    /**
     * Slot list navigation. Key 57 moves down as far as slot 6 and key 58 moves up as far as slot
     * 0. Moving past the window's edge shifts the window by one and relabels every row in place
     * instead of rebuilding the screen. At either end the key is cleared.
     */
    public final void updateSlotMenu() {
        int scrolled = 0;
        KeyFlags.consumeKey(13, 57);
        KeyFlags.consumeKey(12, 58);

        /**
         * Key 57 moves the selection down, scrolling the window when needed
         */
        if (KeyFlags.isKeyDown(57)) {
            if (selectedSlot < 6) {
                if (++selectedSlot > lastVisible) {
                    scrolled = 1;
                    firstVisible++;
                    lastVisible++;
                    KeyFlags.clearKey(57);
                }
            } else {
                KeyFlags.clearKey(57);
            }
        }

        /**
         * Key 58 moves the selection up, scrolling the window when needed
         */
        if (KeyFlags.isKeyDown(58)) {
            if (selectedSlot > 0) {
                if (--selectedSlot < firstVisible) {
                    scrolled = 1;
                    firstVisible--;
                    lastVisible--;
                    KeyFlags.clearKey(58);
                }
            } else {
                KeyFlags.clearKey(58);
            }
        }

        /**
         * Relabel the rows after scrolling
         */
        if (scrolled != 0) {
            // Rows occupy items 0 to 5 as name-marker pairs, so item i is a name and item i + 1
            // its marker for i = 0, 2, 4.
            ItemContainer panel = panels[0];
            Region markRegion = new Region(46);
            for (int i = 0; i < 2 * visibleRows; i += 2) {
                TextWidget marker = panel.getItem(i + 1);
                markRegion.center(marker.area, true);
                marker.setHighlight(markRegion, 16711935, (SaveData.solvedSlots & 1 << firstVisible + i / 2) != 0 ? 46 : 45, 0, true);
                int textWidth = BitmapFont.textWidth(ImageStore.getPart(ImageStore.getText(77), firstVisible + i / 2), 0);
                int imgWidth = ImageStore.images[7].getWidth();
                int imgHeight = ImageStore.images[7].getHeight();
                // Centres the name in the frame image. A 100-wide frame and 40-wide text start the
                // text at x 30.
                Region textRegion = new Region((imgWidth - textWidth) / 2, (imgHeight - 11) / 2, imgWidth, imgHeight);
                panel.getItem(i).setText(ImageStore.getPart(ImageStore.getText(77), firstVisible + i / 2), textRegion, 0);
            }
        }
    }

    /**
     * Shows one puzzle slot: its title, the question with corner images, the puzzle image, an
     * answer field sized to the solution, and a running clock. The record timer is created once,
     * restored from SaveData.elapsedTime, and runs only while the slot is unsolved. A solved slot
     * also gets a notice box added last.
     */
    public final void enterSlotPuzzle() {
        clearPanels();
        if (sceneTimerId >= 0) {
            Clock.stop(sceneTimerId);
            sceneTimerId = -1;
        }
        if (recordTimer < 0) {
            recordTimer = Clock.start(timerDuration, 42, true);
        }
        // Restores the elapsed time, so the total keeps accumulating across visits.
        Clock.configure(recordTimer, (int) SaveData.elapsedTime, timerDuration, 42, true);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        TextWidget slotTitle;
        (slotTitle = TextWidget.createText(ImageStore.getPart(ImageStore.getText(77), selectedSlot))).area.centerHorizontally(screenBounds, false);
        slotTitle.area.moveTo(10, 3);
        slotTitle.setIcon(null, 16711935, -1, 0);
        panel.add(slotTitle, 0);
        TextWidget target;
        (target = makeFrame(170)).area.centerHorizontally(screenBounds, true);
        panel.add(target, 5);
        TextWidget clock;
        (clock = TextWidget.createImageWidget(49, 0)).area.alignRight(screenBounds);
        clock.area.alignTop(screenBounds);
        panel.add(clock, 0);
        if ((SaveData.solvedSlots & 1 << selectedSlot) != 0) {
            Clock.pause(recordTimer);
        } else {
            Clock.resume(recordTimer);
        }
        String question = ImageStore.getText(ImageStore.puzzleTextId(selectedSlot));
        Region textRegion = new Region(screenBounds.left + 10, 30, screenBounds.right - 25, 80);
        TextWidget questionText;
        (questionText = new TextWidget(target.area)).setText(question, textRegion, 0);
        addScrollCorners(questionText, true);
        panels[0].add(questionText, 0);
        TextWidget puzzleImage;
        (puzzleImage = TextWidget.createImageWidget(ImageStore.puzzleImageId(selectedSlot), 0)).area.alignBottom(target.area);
        puzzleImage.area.centerHorizontally(target.area, false);
        panel.add(puzzleImage, 0);
        String solution = ImageStore.getText(ImageStore.puzzleAnswerId(selectedSlot));
        // Room for as many characters as the solution has, measured with "w", plus 3 pixels.
        answerField = new T9TextField(new Region(0, 0, solution.length() * BitmapFont.textWidth("w", 0) + 3, BitmapFont.getHeight(0)));
        answerField.maxLength = solution.length();
        answerField.area.alignBottom(screenBounds);
        answerField.area.alignRight(screenBounds);
        answerField.setSelected(true);
        answerField.setIcon(null, 16711935, -1, 0);
        panel.add(answerField, 1);
        // Pick the input mode from the kind of answer expected
        char firstChar;
        if ((firstChar = solution.charAt(0)) >= 'a' && firstChar <= 'z') {
            answerField.setInputMode(5);
        } else if (firstChar >= '0' && firstChar <= '9') {
            answerField.setInputMode(2);
        }
        TextWidget overlay = TextWidget.createImageWidget(37, 0);
        panel.add(overlay, 5);
        overlay.area.alignRight(screenBounds);
        overlay.area.alignBottom(screenBounds);
        answerField.area.center(overlay.area, false);
        String solvedText = ImageStore.getText(78);
        TextWidget solvedBox;
        (solvedBox = TextWidget.createImageWidget(40, 0)).setText(solvedText, new Region(0, 0, BitmapFont.textWidth(solvedText, 2), BitmapFont.getHeight(2)), 2);
        solvedBox.textArea.center(solvedBox.area, true);
        solvedBox.area.center(screenBounds, false);
        // The notice box for a solved slot is added last, so the first key 72 can remove it with
        // removeLast.
        slotAvailable = (SaveData.solvedSlots & 1 << selectedSlot) == 0;
        if ((SaveData.solvedSlots & 1 << selectedSlot) != 0) {
            panel.add(solvedBox, 0);
        }
        showHint(null, -1, ImageStore.getText(1), 81);
        showTooltip(18, 72);
    }

    /**
     * Key 72 submits the answer, passed to consumeKey as 92, when the slot is open. For a solved
     * slot it only removes the notice and opens the slot for another try. Keys 14 and 15 are
     * passed to consumeKey as 96 and 95, which cycle the slot with wrap-around from 6 to 0. The
     * clock, item 2, shows the record timer as mm:ss.
     */
    public final void updateSlotPuzzle() {
        if (KeyFlags.isKeyDown(72)) {
            if (!slotAvailable) {
                panels[0].removeLast(1);
            }
            KeyFlags.saveKeys();
            if (slotAvailable) {
                KeyFlags.consumeKey(72, 92);
            }
            slotAvailable = true;
            KeyFlags.restoreKeys(0);
        }
        KeyFlags.consumeKey(14, 96);
        KeyFlags.consumeKey(15, 95);
        ItemContainer panel;
        TextWidget clockLabel = (panel = panels[0]).getItem(2);
        String timeText = "00:00";
        int textHeight = BitmapFont.getHeight(3);
        int elapsed;
        if ((elapsed = Clock.getElapsed(recordTimer)) != -1) {
            int minutes = elapsed / 1000 / 60;
            int seconds = elapsed / 1000 % 60;
            // Minutes and seconds are padded to two digits and kept below 100. For 754000 ms, 754
            // seconds show as "12:34".
            timeText = new StringBuffer().append(minutes > 9 ? "" : "0").append(minutes % 100).append(":").append(seconds > 9 ? "" : "0")
                    .append(seconds % 100).toString();
        }
        int textWidth = BitmapFont.textWidth(timeText, 3);
        Region textRegion;
        (textRegion = new Region(0, 0, textWidth, textHeight)).center(clockLabel.area, true);
        clockLabel.setText(timeText, textRegion, 3);
        if (KeyFlags.isKeyDown(95)) {
            selectedSlot++;
            if (7 == selectedSlot) {
                selectedSlot = 0;
            }
        }
        if (KeyFlags.isKeyDown(96)) {
            selectedSlot--;
            if (-1 == selectedSlot) {
                selectedSlot += 7;
            }
        }
    }

    /**
     * Saves the record time whenever the slot screen is left, so it survives a restart.
     */
    public final void exitSlotPuzzle() {
        Clock.pause(recordTimer);
        SaveData.elapsedTime = Clock.getElapsed(recordTimer);
        SaveData.saveRecord();
        T9TextField.releaseTimers();
    }

    /**
     * Checks the typed answer and marks the slot solved on success, saving in both cases. The
     * verdict starts at zero width. The repeating timer with key 76 widens it and then moves on.
     */
    public final void enterSlotAnswer() {
        String entered = answerField.getText();
        ItemContainer panel = panels[0];
        correct = ImageStore.checkPuzzleAnswer(selectedSlot, entered);
        if (correct) {
            SaveData.solvedSlots |= 1 << selectedSlot;
        }
        SaveData.saveRecord();
        TextWidget verdict;
        if (correct) {
            verdict = TextWidget.createImageWidget(48, 0);
        } else {
            verdict = TextWidget.createImageWidget(47, 0);
        }
        panel.add(verdict, 0);
        verdict.area.center(screenBounds, false);
        verdictHeight = verdict.area.height();
        verdictWidth = verdict.area.width();
        verdict.area.resize(0, -1);
        panels[1] = null;
        if (slotVerdictTimerId < 0) {
            slotVerdictTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(slotVerdictTimerId);
        }
        stepCounter = 0;
        sceneFrame = -1;
        scenePhase = 1;
    }

    /**
     * The verdict widens over five ticks. After 30 more ticks, or sooner on key 40 once it is
     * fully shown, key 99 is raised for a correct answer and 105 for a wrong one, and the timer is
     * stopped.
     */
    public final void updateSlotAnswer() {
        if (KeyFlags.isKeyDown(76) && ImageStore.emptyIds == -1) {
            if (stepCounter < verdictShrink.length) {
                focusItem = panels[0].getItem(panels[0].itemCount - 1);
                focusItem.area.resize(verdictWidth - verdictShrink[stepCounter], verdictHeight);
                stepCounter++;
            } else {
                stepCounter++;
                if (stepCounter - verdictShrink.length >= 30) {
                    if (slotVerdictTimerId >= 0) {
                        Clock.stop(slotVerdictTimerId);
                    }
                    slotVerdictTimerId = -1;
                    if (correct) {
                        KeyFlags.setKey(99);
                    } else {
                        KeyFlags.setKey(105);
                    }
                }
            }
        }
        if (KeyFlags.isKeyDown(40) && stepCounter >= verdictShrink.length) {
            KeyFlags.saveKeys();
            if (correct) {
                KeyFlags.setKey(99);
            } else {
                KeyFlags.setKey(105);
            }
            if (slotVerdictTimerId >= 0) {
                Clock.stop(slotVerdictTimerId);
                slotVerdictTimerId = -1;
            }
            KeyFlags.restoreKeys(0);
        }
    }

    /**
     * Shows one of events 36 to 41. When the current slot is solved, it moves the selection to the
     * next unsolved slot with wrap-around. When every slot is solved, the search comes back to the
     * start, and hint key 104 is shown instead of 90.
     */
    public final void enterSlotResult() {
        clearPanels();
        int variant = resources.randomBelow(6);
        resources.selectEvent(variant + 36);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        if ((SaveData.solvedSlots & 1 << this.selectedSlot) != 0) {
            // Look for the next unsolved slot
            int slot = this.selectedSlot;
            // With slots 0 to 2 solved and slot 1 selected, the search passes slot 2 and stops at
            // slot 3.
            do {
                if (7 == ++slot) {
                    slot = 0;
                }
            } while ((SaveData.solvedSlots & 1 << slot) != 0 && slot != this.selectedSlot);
            if (slot == this.selectedSlot) {
                showHint(null, -1, ImageStore.getText(7), 104);
                showTooltip(18, 46);
            } else {
                this.selectedSlot = slot;
                showHint(null, -1, ImageStore.getText(7), 90);
                showTooltip(18, 46);
            }
        }
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    public final void updateSlotResult() {
        updateScene();
    }

    /**
     * Clears all solved slots and shows event 48 or 49. Key 89 replaces the default 90, and the
     * record time is reset and saved, when the elapsed time exceeds the fifth stored time or that
     * entry is 0.
     */
    public final void enterSlotsComplete() {
        selectedSlot = 0;
        SaveData.solvedSlots = 0;
        clearPanels();
        resources.selectEvent(48 + resources.randomBelow(2));
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        setupCardScene(panel);
        int nextKey = 90;
        if (Clock.getElapsed(recordTimer) > SaveData.times[4] || SaveData.times[4] == 0L) {
            nextKey = 89;
            SaveData.elapsedTime = 0L;
            Clock.restart(recordTimer);
            SaveData.saveRecord();
        }
        showHint(null, -1, ImageStore.getText(7), nextKey);
        showTooltip(18, 46);
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    public final void updateSlotsComplete() {
        updateScene();
    }

    /**
     * Best-times table. It is reset to default names and times of 7 to 11 minutes when pendingReset is
     * 2. Each row is a name padded with dots and followed by the time from formatDuration. Coming
     * from 34 or 35 the hint and tooltip change; coming from 33 the table is shown inactive and
     * without a hint strip.
     */
    public final void enterTimeRecords() {
        int rowY = 26 + ImageStore.images[52].getHeight();
        int rowX = 8 + ImageStore.images[50].getWidth();
        clearPanels();
        if (pendingReset == 2) {
            for (int i = 0; i < 5; i++) {
                SaveData.playerNames[i] = new String(SaveData.slotNames[i]);
                // Times are kept in milliseconds: 7 minutes is 420000.
                SaveData.times[i] = (7 + i) * 60000;
            }
            SaveData.saveRecord();
            pendingReset = 0;
        }
        int fromMenu = 0;
        if (getState() == 35 || getState() == 34) {
            fromMenu = 1;
        }
        showHint(ImageStore.getText(59), 112, fromMenu != 0 ? ImageStore.getText(3) : ImageStore.getText(1), fromMenu != 0 ? 90 : 111);
        if (fromMenu != 0) {
            showTooltip(18, 90);
        }
        ItemContainer panel = new ItemContainer(9, screenBounds, null, null);
        TextWidget background = makeFrame(220);
        panel.add(background, 5);
        TextWidget title;
        (title = TextWidget.createImageWidget(52, 0)).area.centerHorizontally(screenBounds, false);
        title.area.translate(0, 18);
        panel.add(title, 0);
        TextWidget icon;
        (icon = TextWidget.createImageWidget(50, 0)).area.translate(8, 50);
        panel.add(icon, 0);
        TextWidget[] rows = new TextWidget[5];
        for (int i = 0; i < 5; i++) {
            String name = SaveData.playerNames[i].trim();
            int nameSpace = background.area.width() - background.area.left - rowX - BitmapFont.textWidth(name, 0);
            String time = formatDuration((int) (SaveData.times[i] / 1000L));
            // Fill the gap between name and time with dots
            int dotCount = (nameSpace - BitmapFont.textWidth(time, 0) + 30) / BitmapFont.textWidth(".", 0);
            // With dotCount computed as (free space + 30) / dot width, appending dotCount - 10
            // dots with a dot width of 3 exactly fills the free space. 60 free pixels give 30 - 10
            // = 20 dots.
            for (int dot = 0; dot < dotCount - 10; dot++) {
                name = new StringBuffer().append(name).append(".").toString();
            }
            rows[i] = TextWidget.createText(new StringBuffer().append(name).append(time).toString());
            rows[i].area.translate(rowX, rowY);
            rows[i].setIcon(null, 16711935, -1, 0);
            rowY += 18;
            panel.add(rows[i], 0);
        }
        setPanel(panel, 0);
        if (getState() == 33) {
            panel.setAllActive(false);
            panels[1] = null;
            System.gc();
        }
    }

    /**
     * High-score table. It is reset to default names with scores 100 down to 60 when pendingReset is
     * 1; that reset also clears puzzle progress. Names are padded with dots, and scores are
     * right-aligned in a separate column. Coming from 18 or 43 the hint texts change.
     */
    public final void enterScoreRecords() {
        int rowY = 26 + ImageStore.images[52].getHeight();
        int rowX = 8 + ImageStore.images[50].getWidth();
        clearPanels();
        if (pendingReset == 1) {
            for (int i = 0; i < 5; i++) {
                SaveData.names[i] = new String(SaveData.slotNames[i]);
                // Stored as bytes and read back through getBestScore, so scores up to 255
                // display correctly.
                SaveData.bestScores[i] = (byte) (100 - i * 10);
            }
            SaveData.solvedSlots = 0;
            SaveData.elapsedTime = 0L;
            SaveData.saveRecord();
            pendingReset = 0;
        }
        int fromGame = 0;
        if (getState() == 43 || getState() == 18) {
            fromGame = 1;
        }
        showHint(fromGame != 0 ? null : ImageStore.getText(59), fromGame != 0 ? -1 : 113, fromGame != 0 ? ImageStore.getText(6) : ImageStore.getText(1), fromGame != 0 ? 90 : 111);
        if (fromGame != 0) {
            showTooltip(18, 90);
        }
        ItemContainer panel = new ItemContainer(19, screenBounds, null, null);
        TextWidget background = makeFrame(220);
        panel.add(background, 5);
        TextWidget title;
        (title = TextWidget.createImageWidget(52, 0)).area.centerHorizontally(screenBounds, false);
        title.area.translate(0, 18);
        panel.add(title, 0);
        TextWidget icon;
        (icon = TextWidget.createImageWidget(50, 0)).area.translate(8, 50);
        panel.add(icon, 0);
        TextWidget[] nameRows = new TextWidget[5];
        TextWidget[] scoreRows = new TextWidget[5];
        for (int i = 0; i < 5; i++) {
            String name = SaveData.names[i].trim();
            int nameSpace = background.area.width() - background.area.left - rowX - BitmapFont.textWidth(name, 0);
            // Fill the gap between name and score with dots
            int dotCount = (nameSpace - BitmapFont.textWidth(new StringBuffer().append("").append(SaveData.getBestScore(i)).toString(), 0) + 30) / BitmapFont.textWidth(".", 0);
            for (int dot = 0; dot < dotCount - 10; dot++) {
                name = new StringBuffer().append(name).append(".").toString();
            }
            nameRows[i] = TextWidget.createText(name);
            nameRows[i].area.translate(rowX, rowY);
            scoreRows[i] = TextWidget.createText(new StringBuffer().append("").append(SaveData.getBestScore(i)).toString());
            scoreRows[i].area.alignRight(background.area);
            scoreRows[i].area.translate(-12, rowY);
            scoreRows[i].setIcon(null, 16711935, -1, 0);
            nameRows[i].setIcon(null, 16711935, -1, 0);
            rowY += 18;
            panel.add(nameRows[i], 0);
            panel.add(scoreRows[i], 0);
        }
        setPanel(panel, 0);
    }

    public final void enterNotImplemented() {
        ItemContainer panel;
        (panel = panels[0]).setAllActive(false);
        TextWidget box = makeDialogBox();
        panel.add(box, 0);
        Region textRegion;
        (textRegion = new Region("NOT YET IMPLEMENTED...", 0)).center(box.area, false);
        textRegion.translate(-box.area.left, -box.area.top);
        box.setText("NOT YET IMPLEMENTED...", textRegion, 0);
        panels[1] = null;
        System.gc();
        dialogId = Clock.start(2000, 101, false);
        Clock.resume(dialogId);
    }

    public final void exitNotImplemented() {
        ItemContainer panel;
        (panel = panels[0]).removeLast(1);
        panel.setAllActive(true);
    }

    /**
     * Name entry for a duel. Keys 12 and 13 toggle focus between the fields. Key 76 moves to the
     * second field. Key 83 raises 118. The screen goes on (76 passed to consumeKey as 115) only
     * when the second field has focus, both names are non-empty and the two differ. It does
     * nothing on the locked puzzle variant.
     */
    public final void updatePlayerNames() {
        if (SaveData.getBestScore(0) < 110 && selectedOption == 3) {
            return;
        }
        if (KeyFlags.isKeyDown(83)) {
            KeyFlags.saveKeys();
            KeyFlags.setKey(118);
            KeyFlags.restoreKeys(0);
        }
        // Toggle the focus between the two name fields
        if (KeyFlags.isKeyDown(13) || KeyFlags.isKeyDown(12)) {
            if (player1Field.isFocused()) {
                player2Field.setSelected(true);
                player1Field.setSelected(false);
                inputFlag = true;
            } else {
                inputFlag = false;
                player1Field.setSelected(true);
                player2Field.setSelected(false);
            }
        }
        if (inputFlag && player2Field.isFocused() && player2Field.getText().length() != 0 && player1Field.getText().length() != 0 && player2Field.getText().compareTo(player1Field.getText()) != 0) {
            KeyFlags.consumeKey(76, 115);
        }
        if (KeyFlags.isKeyDown(76)) {
            inputFlag = true;
            player1Field.setSelected(false);
            player2Field.setSelected(true);
        }
    }

    /**
     * Shows the locked message (text 55) when the puzzle duel is chosen below a best score of 110.
     * Otherwise it builds two name fields filled with the stored names, capitalised, with default
     * names taken from texts 62 and 63 when coming from state 12. It also picks the puzzle for a
     * puzzle duel.
     */
    public final void enterPlayerNames() {
        clearPanels();
        if (SaveData.getBestScore(0) < 110 && selectedOption == 3) {
            TextWidget box = TextWidget.createImageWidget(40, 0);
            ItemContainer panel = new ItemContainer(2, screenBounds, null, null);
            setPanel(panel, 0);
            panel.add(box, 0);
            String message = ImageStore.getText(55);
            Region textRegion;
            (textRegion = new Region(box.area)).grow(-20, 0);
            int extraLines = BitmapFont.wrapIndices(message, textRegion, 0).length - 1;
            box.setText(message, textRegion, 2);
            textRegion.grow(0, -box.area.height() + extraLines * BitmapFont.heights[2]);
            textRegion.center(box.area, false);
            textRegion.translate(0, 5);
            TextWidget title;
            (title = makeFrame(200)).area.centerHorizontally(screenBounds, false);
            panel.add(title, 5);
            box.setText(message, textRegion, 0);
            box.alignment = 1;
            box.area.centerHorizontally(screenBounds, false);
            box.area.translate(0, 25);
            showHint(null, -1, ImageStore.getText(1), 118);
            return;
        }
        // Disables the shared menu update while names are typed.
        inNameMenu = true;
        ItemContainer panel = new ItemContainer(8, screenBounds, null, null);
        setPanel(panel, 0);
        TextWidget title;
        (title = TextWidget.createText(ImageStore.getText(58))).area.centerHorizontally(screenBounds, false);
        title.area.translate(0, 5);
        panel.add(title, 0);
        title.area.centerHorizontally(screenBounds, false);
        String playerWord = ImageStore.getText(79);
        String capitalized = new StringBuffer().append(Character.toUpperCase(playerWord.charAt(0))).append(playerWord.substring(1)).toString();
        TextWidget label1;
        (label1 = TextWidget.createText(new StringBuffer().append(capitalized).append(" 1:").toString())).area.centerHorizontally(screenBounds, false);
        label1.area.translate(30, 33);
        label1.setIcon(null, 16711935, -1, 0);
        label1.area.centerHorizontally(screenBounds, false);
        panel.add(label1, 0);
        TextWidget label2;
        (label2 = TextWidget.createText(new StringBuffer().append(capitalized).append(" 2:").toString())).area.centerHorizontally(screenBounds, false);
        label2.area.translate(30, 83);
        label2.setIcon(null, 16711935, -1, 0);
        label2.area.centerHorizontally(screenBounds, false);
        panel.add(label2, 0);
        TextWidget frame1;
        (frame1 = TextWidget.createImageWidget(7, 0)).area.centerHorizontally(screenBounds, false);
        frame1.area.translate(-9, 45);
        panel.add(frame1, 2);
        TextWidget frame2;
        (frame2 = TextWidget.createImageWidget(7, 0)).area.centerHorizontally(screenBounds, false);
        frame2.area.translate(-9, 95);
        panel.add(frame2, 2);
        if (getState() == 12) {
            player1Name = ImageStore.getText(62);
            player2Name = ImageStore.getText(63);
        }
        player1Field = new T9TextField(new Region(30, 55, 30 + BitmapFont.textWidth("WWWWWWWWWW", 0), 66));
        player1Field.setIcon(null, 16711935, -1, 0);
        player1Field.setInputMode(71);
        player1Field.setSelected(true);
        player1Name = new StringBuffer().append(Character.toUpperCase(player1Name.charAt(0))).append(player1Name.substring(1)).toString();
        if (player1Name != null) {
            player1Field.setCapitalizedText(player1Name);
            // Puts the cursor after the prefilled first name so typing appends to it.
            player1Field.cursorPos = player1Field.getText().length();
        }
        player2Field = new T9TextField(new Region(30, 105, 30 + BitmapFont.textWidth("WWWWWWWWWW", 0), 116));
        player2Field.setIcon(null, 16711935, -1, 0);
        player2Field.setInputMode(71);
        player2Name = new StringBuffer().append(Character.toUpperCase(player2Name.charAt(0))).append(player2Name.substring(1)).toString();
        if (player2Name != null) {
            player2Field.setCapitalizedText(player2Name);
        }
        panel.add(player1Field, 1);
        panel.add(player2Field, 2);
        TextWidget background;
        (background = makeFrame(200)).area.centerHorizontally(screenBounds, false);
        background.area.centerVertically(screenBounds, false);
        panel.add(background, 5);
        showHint(null, -1, ImageStore.getText(1), 83);
        showTooltip(18, 76);
        inputFlag = false;
        duelQuestion = 0;
        puzzleIndex = resources.randomBelow(7);
    }

    /**
     * Sets the card source for the chosen duel difficulty. For a puzzle duel it starts or restarts
     * the repeating timer with key 42 that both players' times are read from. All duel counters
     * and the correctness mask are cleared.
     */
    public final void exitPlayerNames() {
        if (SaveData.getBestScore(0) < 110 && selectedOption == 3) {
            return;
        }
        inNameMenu = false;
        int mode = 0;
        switch (selectedOption) {
            case 1:
                mode = 1;
                break;
            case 2:
                mode = 2;
                break;
            case 3:
                if (duelTimerId < 0) {
                    duelTimerId = Clock.start(1000, 42, true);
                } else {
                    Clock.restart(duelTimerId);
                }
                Clock.resume(duelTimerId);
                timerMode = 'A';
                break;
            default:
                break;
        }
        resources.setMode(mode, 2);
        answerMask = 0;
        currentCard = 0;
        duelQuestion = 0;
        answerPhase = 0;
    }

    /**
     * Name prompt for a new high score, with a text field that starts focused.
     */
    public final void enterScoreName() {
        clearPanels();
        if (!resources.busy) {
            ImageStore.initialize();
        }
        ItemContainer panel = new ItemContainer(4, screenBounds, null, null);
        setPanel(panel, 0);
        TextWidget prompt;
        (prompt = TextWidget.createText("Your Name:")).area.centerHorizontally(panel.bounds, false);
        prompt.area.translate(30, 53);
        prompt.setIcon(null, 16711935, -1, 0);
        prompt.area.centerHorizontally(screenBounds, false);
        panel.add(prompt, 0);
        TextWidget frame;
        (frame = TextWidget.createImageWidget(7, 0)).area.centerHorizontally(screenBounds, false);
        frame.area.translate(-9, 90);
        panel.add(frame, 2);
        nameField = new T9TextField(new Region(37, 100, 37 + BitmapFont.textWidth("WWWWWWW", 0), 111));
        nameField.setIcon(null, 16711935, -1, 0);
        nameField.setInputMode(71);
        nameField.setSelected(true);
        panel.add(nameField, 0);
        panel.add(makeFrame(220), 5);
        showHint(null, -1, null, -1);
        inputFlag = false;
    }

    /**
     * Shows the confirm tooltip once the name is not blank and removes it again (key -1) when the
     * name is blank. inputFlag keeps the tooltip from being added every frame.
     */
    public final void updateScoreName() {
        if (nameField.getText().trim().length() > 0 && !inputFlag) {
            showTooltip(18, 90);
            inputFlag = true;
            return;
        }
        if (nameField.getText().trim().length() == 0) {
            showTooltip(18, -1);
            inputFlag = false;
        }
    }

    /**
     * Inserts the score into the five-entry table, which is ordered highest first. It finds the
     * first entry the score is not below, shifts the lower entries down so the last one drops off,
     * and stores the name with its first letter upper case and the rest lower case. With stored
     * 120, 110, 100, 90 and 80, a score of 105 goes into place 2. A score below all five is not
     * added.
     */
    public final void exitScoreName() {
        int rank = 0;
        while (rank < 5) {
            if (score < SaveData.getBestScore(rank)) {
                rank++;
                continue;
            }
            for (int i = 4; i > rank; i--) {
                SaveData.names[i] = SaveData.names[i - 1];
                SaveData.bestScores[i] = SaveData.bestScores[i - 1];
            }
            String entered = nameField.getText().trim();
            String name = new StringBuffer().append(entered.length() > 0 ? entered.substring(0, 1).toUpperCase() : "")
                    .append(entered.length() > 1 ? entered.substring(1).toLowerCase() : "").toString();
            SaveData.names[rank] = name;
            SaveData.bestScores[rank] = (byte) score;
            break;
        }
        SaveData.saveRecord();
        // Afterwards, shared T9 key state is released so the next text field starts clean.
        if (nameField != null) {
            T9TextField.releaseTimers();
            T9TextField.pressedKey = -1;
            T9TextField.pressCount = -1;
        }
    }

    /**
     * Name prompt for a new best time, with a wider field than the score prompt.
     */
    public final void enterTimeName() {
        clearPanels();
        ItemContainer panel = new ItemContainer(4, screenBounds, null, null);
        setPanel(panel, 0);
        TextWidget prompt;
        (prompt = TextWidget.createText("Your Name:")).area.centerHorizontally(panel.bounds, false);
        prompt.area.translate(30, 53);
        prompt.setIcon(null, 16711935, -1, 0);
        prompt.area.centerHorizontally(screenBounds, false);
        panel.add(prompt, 0);
        TextWidget frame;
        (frame = TextWidget.createImageWidget(7, 0)).area.centerHorizontally(screenBounds, false);
        frame.area.translate(-9, 90);
        panel.add(frame, 2);
        recordNameField = new T9TextField(new Region(57, 100, 57 + BitmapFont.textWidth("WWWWWWWWWW", 0), 111));
        recordNameField.setIcon(null, 16711935, -1, 0);
        recordNameField.setInputMode(71);
        recordNameField.setSelected(true);
        panel.add(recordNameField, 1);
        panel.add(makeFrame(220), 5);
        showHint(null, -1, null, -1);
        inputFlag = false;
    }

    /**
     * Same tooltip handling as updateScoreName. Once a non-blank name has been acknowledged, key
     * 90 is also passed to consumeKey with -1 on every later frame.
     */
    public final void updateTimeName() {
        if (recordNameField.getText().trim().length() > 0 && !inputFlag) {
            showTooltip(18, 90);
            inputFlag = true;
            return;
        }
        if (recordNameField.getText().trim().length() == 0) {
            showTooltip(18, -1);
            return;
        }
        KeyFlags.consumeKey(-1, 90);
    }

    /**
     * Inserts the record time into the five-entry table, which is ordered fastest first. An entry
     * of 0 counts as empty and is always replaced. Afterwards the record timer, elapsed time and
     * all seven solved-slot bits are cleared and saved.
     */
    public final void exitTimeName() {
        int rank = 0;
        while (rank < 5) {
            if (Clock.getElapsed(recordTimer) >= SaveData.times[rank] && SaveData.times[rank] != 0L) {
                rank++;
                continue;
            }
            for (int i = 4; i > rank; i--) {
                SaveData.playerNames[i] = SaveData.playerNames[i - 1];
                SaveData.times[i] = SaveData.times[i - 1];
            }
            String entered = recordNameField.getText().trim();
            String name = new StringBuffer().append(entered.length() > 0 ? entered.substring(0, 1).toUpperCase() : "")
                    .append(entered.length() > 1 ? entered.substring(1).toLowerCase() : "").toString();
            SaveData.playerNames[rank] = name;
            SaveData.times[rank] = Clock.getElapsed(recordTimer);
            break;
        }
        SaveData.elapsedTime = 0L;
        Clock.stop(recordTimer);
        recordTimer = -1;
        for (int i = 0; i < 7; i++) {
            SaveData.solvedSlots &= ~(1 << i);
        }
        SaveData.saveRecord();
        if (recordNameField != null) {
            T9TextField.releaseTimers();
        }
    }

    public final void updateIntroStory() {
        updateScene();
    }

    /**
     * Verdict for a demo answer, with the same widening as the test verdict. A repeating timer
     * with key 42 drives it, and key 119 moves on.
     */
    public final void enterDemoAnswer() {
        ItemContainer panel = panels[0];
        TextWidget verdict = TextWidget.createImageWidget(resources.isCorrectChoice(currentCard, selection) ? 48 : 47, 0);
        verdictWidth = verdict.area.width();
        verdictHeight = verdict.area.height();
        stepCounter = 0;
        panel.add(verdict, 0);
        verdict.area.center(screenBounds, false);
        verdict.area.resize(0, verdict.area.height());
        demoTimerId = Clock.start(30, 42, true);
        Clock.resume(demoTimerId);
        panels[1] = null;
    }

    /**
     * Widens the verdict over five ticks, then waits 40 more before raising 119. Key 40 raises 119
     * early once the verdict is fully shown.
     */
    public final void updateDemoAnswer() {
        if (KeyFlags.isKeyDown(42)) {
            if (stepCounter < verdictShrink.length) {
                focusItem = panels[0].getItem(panels[0].itemCount - 1);
                focusItem.area.resize(verdictWidth - verdictShrink[stepCounter], focusItem.area.height());
                stepCounter++;
            } else {
                stepCounter++;
                if (stepCounter - verdictShrink.length >= 40) {
                    Clock.stop(demoTimerId);
                    demoTimerId = -1;
                    KeyFlags.setKey(119);
                }
            }
        }
        if (KeyFlags.isKeyDown(40) && stepCounter >= verdictShrink.length) {
            KeyFlags.saveKeys();
            KeyFlags.setKey(119);
            Clock.stop(demoTimerId);
            demoTimerId = -1;
            KeyFlags.restoreKeys(0);
        }
    }

    /**
     * Plays event 30 in a card scene from the start of the duel question counter.
     */
    public final void enterIntroStory() {
        clearPanels();
        resources.selectEvent(30);
        ItemContainer panel = new ItemContainer(15, screenBounds, null, null);
        setPanel(panel, 0);
        showHint(null, -1, ImageStore.getText(7), 90);
        showTooltip(18, 46);
        duelQuestion = 0;
        setupCardScene(panel);
        if (sceneTimerId == -1) {
            sceneTimerId = Clock.start(30, 76, true);
        } else {
            Clock.restart(sceneTimerId);
        }
        sceneFrame = -1;
        scenePhase = 1;
    }

    /**
     * Stores the card order (unless shuffled) and answerMask, and saves the record. It then prints
     * the stored card order and answers to the console.
     */
    public final void saveProgress() {
        if (!ImageStore.shuffled) {
            for (int i = 0; i < 30; i++) {
                SaveData.cardOrder[i] = (byte) ImageStore.order[i];
            }
        }
        SaveData.answerMask = answerMask;
        SaveData.saveRecord();
        System.out.println("Saved the following records: ");
        for (int i = 0; i < 30; i++) {
            System.out.print(new StringBuffer().append(" ").append(SaveData.cardOrder[i]).toString());
        }
        System.out.println();
        for (int i = 0; i < 30; i++) {
            System.out.print(new StringBuffer().append(" ").append(SaveData.answers[i]).toString());
        }
    }

    /**
     * Restores a quiz in progress. The last answered entry is the highest index whose stored
     * answer is not -1, and it fixes both the round and the question. For example, entry 14 gives
     * round 1, question 4. That round's answers are copied into answers, with -1 becoming 0. A
     * shuffled game only rewinds the card cursor to 0.
     */
    public final void loadProgress() {
        resources.pendingIndex = 30;
        SaveData.loadRecord();
        int lastAnswered = 0;
        for (int i = 0; i < 30; i++) {
            if (SaveData.answers[i] != -1) {
                lastAnswered = i;
            }
        }
        answerMask = SaveData.answerMask;
        if (!ImageStore.shuffled) {
            ImageStore.cursor = lastAnswered;
            questionIdx = lastAnswered % 10;
            roundIndex = lastAnswered / 10;
            for (int i = 0; i < 30; i++) {
                ImageStore.order[i] = SaveData.cardOrder[i];
            }
            for (int i = 0; i < 10; i++) {
                answers[i] = SaveData.answers[i + roundIndex * 10] != -1 ? (int) SaveData.answers[i + roundIndex * 10] : 0;
            }
            return;
        }
        ImageStore.cursor = 0;
    }

    /**
     * Sets every element of the array to 0.
     */
    public final void clearArray(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = 0;
        }
    }

    /**
     * Notice screen. The key shown as next is 140 when arriving from state 9 and 142 from state
     * 16; from anywhere else it is -1.
     */
    public final void enterInfoNotice() {
        ItemContainer panel = new ItemContainer(4, screenBounds, null, null);
        TextWidget title;
        (title = makeFrame(200)).area.center(screenBounds, false);
        panel.add(title, 5);
        TextWidget message;
        (message = TextWidget.createBox(ImageStore.getText(22), panelBounds, 2, 16711935, -1, false)).area.center(screenBounds, false);
        message.alignment = 1;
        panel.add(message, 0);
        setPanel(panel, 0);
        int nextKey = -1;
        switch (getState()) {
            case 9:
                nextKey = 140;
                break;
            case 16:
                nextKey = 142;
                break;
            default:
                break;
        }
        showHint(ImageStore.getText(14), 141, ImageStore.getText(8), nextKey);
    }

    public final void exitInfoNotice() {
        // The notice panel holds exactly two items, the title and the message, which are removed
        // here.
        panels[0].removeLast(2);
    }

    /**
     * Reset dialog. It is built only while the reset confirmation is open, and it clears puzzle
     * progress and saves. It closes itself after 2000 with key 136.
     */
    public final void enterResetNotice() {
        if (!confirmOpen) {
            return;
        }
        panels[1] = null;
        ItemContainer panel;
        (panel = panels[0]).setAllActive(false);
        TextWidget box = TextWidget.createImageWidget(40, 0);
        panel.add(box, 0);
        String message = ImageStore.getText(69);
        Region textRegion;
        (textRegion = new Region(box.area)).grow(-20, 0);
        box.setText(message, textRegion, 2);
        textRegion.grow(0, -box.area.height() + 2 * BitmapFont.heights[2]);
        textRegion.center(box.area, false);
        box.setText(message, textRegion, 0);
        box.alignment = 1;
        box.area.centerHorizontally(screenBounds, false);
        box.area.translate(0, 30);
        SaveData.solvedSlots = 0;
        SaveData.elapsedTime = 0L;
        SaveData.saveRecord();
        dialogId = Clock.start(2000, 136, false);
        Clock.resume(dialogId);
    }

    /**
     * Raises 136 straight away whenever confirmOpen is false. Otherwise key 40 raises the dialog
     * timer's key early and stops the timer.
     */
    public final void updateResetNotice() {
        if (!confirmOpen) {
            KeyFlags.setKey(136);
            return;
        }
        if (dialogId != -1 && KeyFlags.isKeyDown(40)) {
            KeyFlags.saveKeys();
            KeyFlags.setKey(Clock.getEventKey(dialogId));
            KeyFlags.restoreKeys(0);
            Clock.stop(dialogId);
            dialogId = -1;
        }
    }

    /**
     * Duel summary: a winner with a trophy or a draw, both names, and either the points or, for
     * puzzle duels, the times and a solved mark for each player. Puzzle duels with equal results
     * go to the lower time. When neither player solved the puzzle, or the times are equal too, the
     * verdict text is 72 instead of 71.
     */
    public final void enterDuelSummary() {
        clearPanels();
        panels[1] = null;
        ItemContainer panel = new ItemContainer(16, screenBounds, null, null);
        setPanel(panel, 0);
        TextWidget frame;
        (frame = new TextWidget(new Region(0, 0, 176, 188))).setIcon(frame.area, 3564208, -1, 0);
        frame.area.alignBottom(screenBounds);
        panel.add(frame, 0);
        TextWidget topEdge;
        (topEdge = TextWidget.createImageWidget(41, 0)).area.alignTop(frame.area);
        topEdge.area.translate(0, -5);
        panel.add(topEdge, 0);
        TextWidget bottomEdge;
        (bottomEdge = TextWidget.createImageWidget(42, 0)).area.alignBottom(frame.area);
        panel.add(bottomEdge, 0);
        TextWidget trophy;
        (trophy = TextWidget.createImageWidget(43, 0)).area.alignTop(frame.area);
        trophy.area.centerHorizontally(frame.area, false);
        trophy.area.translate(0, 20);
        int firstWins = 0;
        int verdictKey;
        int hasWinner;
        // Difficulty duels compare points only, and equal points give draw text 73.
        if (selectedOption != 3) {
            if (player1Points > player2Points) {
                verdictKey = 71;
                hasWinner = 1;
                firstWins = 1;
            } else if (player1Points < player2Points) {
                verdictKey = 71;
                hasWinner = 1;
                firstWins = 0;
            } else {
                verdictKey = 73;
                hasWinner = 0;
            }
        } else if (player1Points > player2Points) {
            verdictKey = 71;
            hasWinner = 1;
            firstWins = 1;
        } else if (player1Points < player2Points) {
            verdictKey = 71;
            hasWinner = 1;
            firstWins = 0;
        } else if (player1Points == 0) {
            verdictKey = 72;
            hasWinner = 0;
        } else if (player1Time < player2Time) {
            verdictKey = 71;
            hasWinner = 1;
            firstWins = 1;
        } else if (player1Time > player2Time) {
            verdictKey = 71;
            hasWinner = 1;
            firstWins = 0;
        } else {
            verdictKey = 72;
            hasWinner = 0;
        }
        TextWidget verdict;
        (verdict = TextWidget.createText(ImageStore.getText(verdictKey))).area.centerVertically(trophy.area, false);
        verdict.area.centerHorizontally(frame.area, false);
        verdict.area.translate(0, -15);
        if (hasWinner != 0) {
            panel.add(trophy, 0);
        }
        panel.add(verdict, 0);
        if (hasWinner != 0) {
            TextWidget winner;
            (winner = TextWidget.createLabel(firstWins != 0 ? player1Field.getText() : player2Field.getText(), 2)).area.alignBottom(verdict.area);
            winner.area.centerHorizontally(verdict.area, false);
            winner.area.translate(0, 20);
            panel.add(winner, 0);
        }
        TextWidget name1;
        (name1 = TextWidget.createLabel(player1Field.getText(), 0)).area.alignBottom(frame.area);
        name1.area.centerHorizontally(frame.area, false);
        name1.area.translate(-40, -85);
        panel.add(name1, 0);
        TextWidget name2;
        (name2 = TextWidget.createLabel(player2Field.getText(), 0)).area.alignBottom(frame.area);
        name2.area.centerHorizontally(frame.area, false);
        name2.area.translate(-40, -50);
        panel.add(name2, 0);
        // Point columns are used for difficulty duels. Puzzle duels get time and solved columns
        // instead, and there the names move right by 20 to make room.
        if (selectedOption != 3) {
            TextWidget pointsHeader;
            (pointsHeader = TextWidget.createBox(ImageStore.getText(75), new Region(0, 0, 5 + BitmapFont.textWidth(ImageStore.getText(75), 2), BitmapFont.getHeight(0)), 0, 16711935, -1, true)).area
                    .centerVertically(name1.area, false);
            pointsHeader.area.centerHorizontally(frame.area, false);
            pointsHeader.area.translate(40, -30);
            panel.add(pointsHeader, 0);
            TextWidget points1;
            (points1 = TextWidget.createLabel(new StringBuffer().append("").append(player1Points).toString(), 4)).area.centerVertically(name1.area, false);
            points1.area.centerHorizontally(pointsHeader.area, false);
            panel.add(points1, 0);
            TextWidget points2;
            (points2 = TextWidget.createLabel(new StringBuffer().append("").append(player2Points).toString(), 4)).area.centerVertically(name2.area, false);
            points2.area.centerHorizontally(pointsHeader.area, false);
            panel.add(points2, 0);
            name1.area.translate(20, 0);
            name2.area.translate(20, 0);
        } else {
            TextWidget timeHeader;
            (timeHeader = TextWidget.createLabel(ImageStore.getText(74), 0)).area.centerVertically(name1.area, false);
            timeHeader.area.centerHorizontally(frame.area, false);
            timeHeader.area.translate(20, -30);
            panel.add(timeHeader, 0);
            int width1 = BitmapFont.textWidth(formatTime(true), 3) + 3;
            TextWidget time1;
            (time1 = new TextWidget(new Region(0, 0, width1, 20))).setText(formatTime(true), new Region(0, 4, width1, BitmapFont.getHeight(3) + 4), 3);
            time1.area.centerVertically(name1.area, false);
            time1.area.centerHorizontally(timeHeader.area, false);
            time1.area.translate(0, 3);
            panel.add(time1, 0);
            int width2 = BitmapFont.textWidth(formatTime(false), 3) + 3;
            TextWidget time2;
            (time2 = new TextWidget(new Region(0, 0, width2, 20))).setText(formatTime(false), new Region(0, 4, width2, BitmapFont.getHeight(3) + 4), 3);
            time2.area.centerVertically(name2.area, false);
            time2.area.centerHorizontally(timeHeader.area, false);
            time2.area.translate(0, 3);
            panel.add(time2, 0);
            TextWidget solvedHeader;
            (solvedHeader = TextWidget.createLabel(ImageStore.getText(76), 0)).area.centerVertically(name1.area, false);
            solvedHeader.area.alignRight(frame.area);
            solvedHeader.area.translate(0, -30);
            panel.add(solvedHeader, 0);
            TextWidget marker1;
            (marker1 = TextWidget.createImageWidget(8, 0)).area.centerVertically(name1.area, false);
            marker1.area.centerHorizontally(solvedHeader.area, false);
            marker1.area.translate(-2, 0);
            panel.add(marker1, 0);
            TextWidget marker2;
            (marker2 = TextWidget.createImageWidget(8, 0)).area.centerVertically(name2.area, false);
            marker2.area.centerHorizontally(solvedHeader.area, false);
            marker2.area.translate(-2, 0);
            panel.add(marker2, 0);
            TextWidget mark1;
            (mark1 = TextWidget.createImageWidget(player1Points == 0 ? 45 : 46, 0)).area.center(marker1.area, false);
            panel.add(mark1, 0);
            TextWidget mark2;
            (mark2 = TextWidget.createImageWidget(player2Points == 0 ? 45 : 46, 0)).area.center(marker2.area, false);
            panel.add(mark2, 0);
        }
        showHint(null, -1, null, -1);
        showTooltip(18, 134);
    }

    /**
     * Key 40 ends the summary by raising 134.
     */
    public final void updateDuelSummary() {
        if (KeyFlags.isKeyDown(40)) {
            KeyFlags.saveKeys();
            KeyFlags.setKey(134);
            KeyFlags.restoreKeys(0);
        }
    }
}
