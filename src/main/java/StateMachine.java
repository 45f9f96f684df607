/**
 * Table-driven state machine. Each row of transitions moves from one state to another when its key
 * is raised: KeyFlags.setKey queues the row in pendingTransition and commitPendingTransition
 * applies it. Subclasses supply the per-state enter, update and exit hooks. State 3 has no hooks
 * and no row leads back to it, so it only serves as the starting state.
 */
public abstract class StateMachine {

    /**
     * Fills all 115 rows, then sets the start state 3 and queues row 2. Nothing is entered yet.
     * The first commitPendingTransition finds no update hook for 3, moves to 0, finds no exit hook
     * for 3, refreshes and calls enterLoading. currentState and pendingTransition are static, so
     * building a second instance resets the shared state to 3 and queues row 2 again.
     */
    public StateMachine() {

        // Set before the KeyFlags.setKey call below, since setKey reads the rows through this
        // static alias. With two instances, the alias points at the one built last.
        transitionTable = transitions;
        // The first index is the row number that pendingTransition holds. commitPendingTransition
        // reads only column 1 and column 2 of that row, and column 0 is not read in this class.
        transitions[ 0 ][ 0 ] = 0;
        transitions[ 0 ][ 1 ] = 1;
        transitions[ 0 ][ 2 ] = 90;
        transitions[ 1 ][ 0 ] = 1;
        transitions[ 1 ][ 1 ] = 2;
        transitions[ 1 ][ 2 ] = 95;
        transitions[ 2 ][ 0 ] = 3;
        transitions[ 2 ][ 1 ] = 0;
        transitions[ 2 ][ 2 ] = 78;
        transitions[ 3 ][ 0 ] = 2;
        transitions[ 3 ][ 1 ] = 4;
        transitions[ 3 ][ 2 ] = 77;
        // Key 78 also drives row 2, from state 3, so the row a key selects depends on the current
        // state. No state in this table has two rows with the same key, so a key and a state pick
        // at most one row.
        transitions[ 4 ][ 0 ] = 2;
        transitions[ 4 ][ 1 ] = 5;
        transitions[ 4 ][ 2 ] = 78;
        transitions[ 5 ][ 0 ] = 2;
        transitions[ 5 ][ 1 ] = 6;
        transitions[ 5 ][ 2 ] = 79;
        transitions[ 6 ][ 0 ] = 2;
        transitions[ 6 ][ 1 ] = 7;
        transitions[ 6 ][ 2 ] = 80;
        transitions[ 7 ][ 0 ] = 2;
        transitions[ 7 ][ 1 ] = 8;
        transitions[ 7 ][ 2 ] = 81;
        transitions[ 8 ][ 0 ] = 4;
        transitions[ 8 ][ 1 ] = 2;
        transitions[ 8 ][ 2 ] = 82;
        // Key 83 appears in twelve rows. Here it leads from states 5, 6 and 7 back to 2, and later
        // from 10, 11, 12, 14, 15, 18, 20, 24 and 29, each time from a different state.
        transitions[ 9 ][ 0 ] = 5;
        transitions[ 9 ][ 1 ] = 2;

        transitions[ 9 ][ 2 ] = 83;
        transitions[ 10 ][ 0 ] = 6;
        transitions[ 10 ][ 1 ] = 2;
        transitions[ 10 ][ 2 ] = 83;
        transitions[ 11 ][ 0 ] = 7;
        transitions[ 11 ][ 1 ] = 2;
        transitions[ 11 ][ 2 ] = 83;

        transitions[ 12 ][ 0 ] = 8;
        transitions[ 12 ][ 1 ] = 2;
        transitions[ 12 ][ 2 ] = 84;

        // State 4 has nine outgoing rows: row 8 back to 2, these five on keys 85 to 89, and rows
        // 67, 87 and 91.
        transitions[ 13 ][ 0 ] = 4;
        transitions[ 13 ][ 1 ] = 10;
        transitions[ 13 ][ 2 ] = 85;
        transitions[ 14 ][ 0 ] = 4;
        transitions[ 14 ][ 1 ] = 11;
        transitions[ 14 ][ 2 ] = 86;
        transitions[ 15 ][ 0 ] = 4;
        transitions[ 15 ][ 1 ] = 40;
        transitions[ 15 ][ 2 ] = 87;
        transitions[ 16 ][ 0 ] = 4;
        transitions[ 16 ][ 1 ] = 13;
        transitions[ 16 ][ 2 ] = 88;
        transitions[ 17 ][ 0 ] = 4;
        transitions[ 17 ][ 1 ] = 14;
        transitions[ 17 ][ 2 ] = 89;

        transitions[ 18 ][ 0 ] = 14;
        transitions[ 18 ][ 1 ] = 4;
        transitions[ 18 ][ 2 ] = 83;
        transitions[ 19 ][ 0 ] = 13;
        transitions[ 19 ][ 1 ] = 15;
        transitions[ 19 ][ 2 ] = 90;

        transitions[ 20 ][ 0 ] = 11;
        transitions[ 20 ][ 1 ] = 4;
        transitions[ 20 ][ 2 ] = 83;

        // States 17, 18 and 19 are linked: 17 goes to 18 on key 90, 18 goes to 19 on 91 or back to
        // 17 on 83, and 19 goes back to 18 on 90. State 18 also reaches 43 and 38 in rows 92 and
        // 96.
        transitions[ 21 ][ 0 ] = 17;
        transitions[ 21 ][ 1 ] = 18;
        transitions[ 21 ][ 2 ] = 90;
        transitions[ 22 ][ 0 ] = 18;
        transitions[ 22 ][ 1 ] = 19;
        transitions[ 22 ][ 2 ] = 91;
        transitions[ 23 ][ 0 ] = 18;
        transitions[ 23 ][ 1 ] = 17;
        transitions[ 23 ][ 2 ] = 83;

        // Key 92 moves state 10 to 20 here and state 20 to 41 in the next row.
        // commitPendingTransition makes one transition per call and clears the key, so one raise
        // of 92 in state 10 stops at 20.
        transitions[ 24 ][ 0 ] = 10;
        transitions[ 24 ][ 1 ] = 20;
        transitions[ 24 ][ 2 ] = 92;
        transitions[ 25 ][ 0 ] = 20;
        transitions[ 25 ][ 1 ] = 41;
        transitions[ 25 ][ 2 ] = 92;
        // State 21 is entered only from 41 through row 84, and it leaves to 10 on key 90 or to 4
        // on key 93.
        transitions[ 26 ][ 0 ] = 21;
        transitions[ 26 ][ 1 ] = 10;
        transitions[ 26 ][ 2 ] = 90;
        transitions[ 27 ][ 0 ] = 21;
        transitions[ 27 ][ 1 ] = 4;
        transitions[ 27 ][ 2 ] = 93;
        // The score-table reset; row 86 is the time-table reset.
        transitions[ 28 ][ 0 ] = 8;
        transitions[ 28 ][ 1 ] = 22;
        transitions[ 28 ][ 2 ] = 120;
        transitions[ 29 ][ 0 ] = 20;
        transitions[ 29 ][ 1 ] = 10;
        transitions[ 29 ][ 2 ] = 83;
        transitions[ 30 ][ 0 ] = 10;
        transitions[ 30 ][ 1 ] = 4;
        transitions[ 30 ][ 2 ] = 83;

        // States 9 and 16 both lead to 23 on key 90, and row 33 leads from 23 back to 16 on key
        // 94, so 16 and 23 can alternate.
        transitions[ 31 ][ 0 ] = 9;
        transitions[ 31 ][ 1 ] = 23;
        transitions[ 31 ][ 2 ] = 90;
        transitions[ 32 ][ 0 ] = 16;
        transitions[ 32 ][ 1 ] = 23;
        transitions[ 32 ][ 2 ] = 90;

        transitions[ 33 ][ 0 ] = 23;
        transitions[ 33 ][ 1 ] = 16;
        transitions[ 33 ][ 2 ] = 94;
        // Rows whose from and to states are equal, as here and for states 24, 29 and 31, still run
        // the exit and entry actions and the refresh for that state.
        transitions[ 34 ][ 0 ] = 23;
        transitions[ 34 ][ 1 ] = 23;
        transitions[ 34 ][ 2 ] = 95;
        transitions[ 35 ][ 0 ] = 23;
        transitions[ 35 ][ 1 ] = 23;
        transitions[ 35 ][ 2 ] = 96;
        // State 23 has five rows: its two self rows, 16 on key 94, 17 on key 97 and, in row 65, 8
        // on key 106.
        transitions[ 36 ][ 0 ] = 23;
        transitions[ 36 ][ 1 ] = 17;
        transitions[ 36 ][ 2 ] = 97;

        transitions[ 37 ][ 0 ] = 19;
        transitions[ 37 ][ 1 ] = 18;
        transitions[ 37 ][ 2 ] = 90;

        transitions[ 38 ][ 0 ] = 11;
        transitions[ 38 ][ 1 ] = 24;
        transitions[ 38 ][ 2 ] = 98;
        // Rows 39 to 48 link states 24 to 28. They form the cycle 24, 25, 26 and back to 24, with
        // 25 also returning to 24. State 27 is entered from 24 on key 100 and returns on 101.
        // States 25 and 26 both reach 28 on key 102, and 28 leaves only to 4 on key 90.
        transitions[ 39 ][ 0 ] = 24;
        transitions[ 39 ][ 1 ] = 25;
        transitions[ 39 ][ 2 ] = 92;
        transitions[ 40 ][ 0 ] = 25;
        transitions[ 40 ][ 1 ] = 26;
        transitions[ 40 ][ 2 ] = 99;
        transitions[ 41 ][ 0 ] = 26;
        transitions[ 41 ][ 1 ] = 24;
        transitions[ 41 ][ 2 ] = 95;
        transitions[ 42 ][ 0 ] = 24;
        transitions[ 42 ][ 1 ] = 27;
        transitions[ 42 ][ 2 ] = 100;
        transitions[ 43 ][ 0 ] = 27;
        transitions[ 43 ][ 1 ] = 24;
        transitions[ 43 ][ 2 ] = 101;
        transitions[ 44 ][ 0 ] = 25;
        transitions[ 44 ][ 1 ] = 28;
        transitions[ 44 ][ 2 ] = 102;
        transitions[ 45 ][ 0 ] = 28;
        transitions[ 45 ][ 1 ] = 4;
        transitions[ 45 ][ 2 ] = 90;
        transitions[ 46 ][ 0 ] = 25;
        transitions[ 46 ][ 1 ] = 24;
        transitions[ 46 ][ 2 ] = 95;
        transitions[ 47 ][ 0 ] = 24;
        transitions[ 47 ][ 1 ] = 24;
        transitions[ 47 ][ 2 ] = 83;
        transitions[ 48 ][ 0 ] = 26;
        transitions[ 48 ][ 1 ] = 28;
        transitions[ 48 ][ 2 ] = 102;

        transitions[ 49 ][ 0 ] = 12;
        transitions[ 49 ][ 1 ] = 39;
        transitions[ 49 ][ 2 ] = 98;
        // State 29 has no exit hook, so self rows 50 and 51 only refresh and call
        // enterDuelQuestion again.
        transitions[ 50 ][ 0 ] = 29;
        transitions[ 50 ][ 1 ] = 29;
        transitions[ 50 ][ 2 ] = 92;

        transitions[ 51 ][ 0 ] = 29;
        transitions[ 51 ][ 1 ] = 29;
        transitions[ 51 ][ 2 ] = 83;
        transitions[ 52 ][ 0 ] = 29;
        transitions[ 52 ][ 1 ] = 30;
        transitions[ 52 ][ 2 ] = 102;

        transitions[ 53 ][ 0 ] = 12;
        transitions[ 53 ][ 1 ] = 4;
        transitions[ 53 ][ 2 ] = 83;

        // Rows 54 to 64 chain states 15, 31, 32, 33, 34, 35 and 37 in that order. States 31, 32
        // and 33 each also have a row back to 15, on keys 81, 105 and 90.
        transitions[ 54 ][ 0 ] = 15;
        transitions[ 54 ][ 1 ] = 31;
        transitions[ 54 ][ 2 ] = 103;
        transitions[ 55 ][ 0 ] = 31;
        transitions[ 55 ][ 1 ] = 32;
        transitions[ 55 ][ 2 ] = 92;
        transitions[ 56 ][ 0 ] = 32;
        transitions[ 56 ][ 1 ] = 33;
        transitions[ 56 ][ 2 ] = 99;
        transitions[ 57 ][ 0 ] = 33;
        transitions[ 57 ][ 1 ] = 34;
        transitions[ 57 ][ 2 ] = 104;
        transitions[ 58 ][ 0 ] = 34;
        transitions[ 58 ][ 1 ] = 35;
        transitions[ 58 ][ 2 ] = 90;
        transitions[ 59 ][ 0 ] = 35;
        transitions[ 59 ][ 1 ] = 37;
        transitions[ 59 ][ 2 ] = 90;
        transitions[ 60 ][ 0 ] = 31;
        transitions[ 60 ][ 1 ] = 31;
        transitions[ 60 ][ 2 ] = 95;
        transitions[ 61 ][ 0 ] = 31;
        transitions[ 61 ][ 1 ] = 31;
        transitions[ 61 ][ 2 ] = 96;
        transitions[ 62 ][ 0 ] = 33;
        transitions[ 62 ][ 1 ] = 15;
        transitions[ 62 ][ 2 ] = 90;
        transitions[ 63 ][ 0 ] = 31;
        transitions[ 63 ][ 1 ] = 15;
        transitions[ 63 ][ 2 ] = 81;
        transitions[ 64 ][ 0 ] = 32;
        transitions[ 64 ][ 1 ] = 15;
        transitions[ 64 ][ 2 ] = 105;

        // Key 106 moves state 23 to 8 here and state 8 to 4 in row 78, the same pairing as key 92
        // above.
        transitions[ 65 ][ 0 ] = 23;
        transitions[ 65 ][ 1 ] = 8;
        transitions[ 65 ][ 2 ] = 106;
        transitions[ 66 ][ 0 ] = 24;
        transitions[ 66 ][ 1 ] = 4;
        transitions[ 66 ][ 2 ] = 107;
        transitions[ 67 ][ 0 ] = 4;
        transitions[ 67 ][ 1 ] = 36;
        transitions[ 67 ][ 2 ] = 108;
        transitions[ 68 ][ 0 ] = 36;
        transitions[ 68 ][ 1 ] = 4;
        transitions[ 68 ][ 2 ] = 101;
        // State 46 is entered on key 139 from 16 (row 70) or from 9 (row 114). It is left on keys
        // 140, 142 and 141 to 9, 16 and 4.
        transitions[ 69 ][ 0 ] = 46;
        transitions[ 69 ][ 1 ] = 9;
        transitions[ 69 ][ 2 ] = 140;
        transitions[ 70 ][ 0 ] = 16;
        transitions[ 70 ][ 1 ] = 46;
        transitions[ 70 ][ 2 ] = 139;
        transitions[ 71 ][ 0 ] = 14;
        transitions[ 71 ][ 1 ] = 38;
        transitions[ 71 ][ 2 ] = 109;
        transitions[ 72 ][ 0 ] = 14;
        transitions[ 72 ][ 1 ] = 37;
        transitions[ 72 ][ 2 ] = 110;
        // Key 111 returns both 38 and 37 to 14, and key 90 takes both of them to 4 in rows 97 and
        // 98.
        transitions[ 73 ][ 0 ] = 38;
        transitions[ 73 ][ 1 ] = 14;
        transitions[ 73 ][ 2 ] = 111;
        transitions[ 74 ][ 0 ] = 37;
        transitions[ 74 ][ 1 ] = 14;
        transitions[ 74 ][ 2 ] = 111;
        transitions[ 75 ][ 0 ] = 37;
        transitions[ 75 ][ 1 ] = 8;
        transitions[ 75 ][ 2 ] = 112;
        transitions[ 76 ][ 0 ] = 38;
        transitions[ 76 ][ 1 ] = 8;
        transitions[ 76 ][ 2 ] = 113;

        transitions[ 77 ][ 0 ] = 8;
        transitions[ 77 ][ 1 ] = 23;
        transitions[ 77 ][ 2 ] = 114;
        transitions[ 78 ][ 0 ] = 8;
        transitions[ 78 ][ 1 ] = 4;
        transitions[ 78 ][ 2 ] = 106;

        // State 39 is entered from 12 on key 98 and leads to 29 on key 115 or back to 12 on key
        // 118.
        transitions[ 79 ][ 0 ] = 39;
        transitions[ 79 ][ 1 ] = 29;
        transitions[ 79 ][ 2 ] = 115;
        transitions[ 80 ][ 0 ] = 29;
        transitions[ 80 ][ 1 ] = 8;
        transitions[ 80 ][ 2 ] = 116;
        transitions[ 81 ][ 0 ] = 8;
        transitions[ 81 ][ 1 ] = 29;
        transitions[ 81 ][ 2 ] = 117;

        transitions[ 82 ][ 0 ] = 39;
        transitions[ 82 ][ 1 ] = 12;
        transitions[ 82 ][ 2 ] = 118;

        transitions[ 83 ][ 0 ] = 40;
        transitions[ 83 ][ 1 ] = 12;
        transitions[ 83 ][ 2 ] = 90;

        transitions[ 84 ][ 0 ] = 41;
        transitions[ 84 ][ 1 ] = 21;
        transitions[ 84 ][ 2 ] = 119;

        transitions[ 85 ][ 0 ] = 15;
        transitions[ 85 ][ 1 ] = 4;
        transitions[ 85 ][ 2 ] = 83;

        transitions[ 86 ][ 0 ] = 8;
        transitions[ 86 ][ 1 ] = 22;
        transitions[ 86 ][ 2 ] = 121;

        // State 9 is reached from 4 either directly on key 126 (row 91) or through 42 on key 122
        // and then key 123.
        transitions[ 87 ][ 0 ] = 4;
        transitions[ 87 ][ 1 ] = 42;
        transitions[ 87 ][ 2 ] = 122;

        transitions[ 88 ][ 0 ] = 42;
        transitions[ 88 ][ 1 ] = 9;
        transitions[ 88 ][ 2 ] = 123;

        transitions[ 89 ][ 0 ] = 42;
        transitions[ 89 ][ 1 ] = 23;
        transitions[ 89 ][ 2 ] = 124;
        transitions[ 90 ][ 0 ] = 42;
        transitions[ 90 ][ 1 ] = 4;
        transitions[ 90 ][ 2 ] = 125;
        transitions[ 91 ][ 0 ] = 4;
        transitions[ 91 ][ 1 ] = 9;
        transitions[ 91 ][ 2 ] = 126;
        transitions[ 92 ][ 0 ] = 18;
        transitions[ 92 ][ 1 ] = 43;
        transitions[ 92 ][ 2 ] = 90;
        transitions[ 93 ][ 0 ] = 43;
        transitions[ 93 ][ 1 ] = 38;
        transitions[ 93 ][ 2 ] = 90;

        transitions[ 94 ][ 0 ] = 9;
        transitions[ 94 ][ 1 ] = 4;
        transitions[ 94 ][ 2 ] = 127;
        transitions[ 95 ][ 0 ] = 16;
        transitions[ 95 ][ 1 ] = 4;
        transitions[ 95 ][ 2 ] = 128;
        transitions[ 96 ][ 0 ] = 18;
        transitions[ 96 ][ 1 ] = 38;
        transitions[ 96 ][ 2 ] = 89;

        transitions[ 97 ][ 0 ] = 37;
        transitions[ 97 ][ 1 ] = 4;
        transitions[ 97 ][ 2 ] = 90;
        transitions[ 98 ][ 0 ] = 38;
        transitions[ 98 ][ 1 ] = 4;
        transitions[ 98 ][ 2 ] = 90;
        transitions[ 99 ][ 0 ] = 24;
        transitions[ 99 ][ 1 ] = 11;
        transitions[ 99 ][ 2 ] = 129;

        transitions[ 100 ][ 0 ] = 34;
        transitions[ 100 ][ 1 ] = 37;
        transitions[ 100 ][ 2 ] = 89;

        // State 22 is entered from 8 on key 120 or 121 and leaves for 38 on key 130 or for 37 on
        // key 133. exitModeMessage runs in both cases.
        transitions[ 101 ][ 0 ] = 22;
        transitions[ 101 ][ 1 ] = 38;
        transitions[ 101 ][ 2 ] = 130;
        transitions[ 102 ][ 0 ] = 22;
        transitions[ 102 ][ 1 ] = 37;
        transitions[ 102 ][ 2 ] = 133;

        transitions[ 103 ][ 0 ] = 8;
        transitions[ 103 ][ 1 ] = 37;
        transitions[ 103 ][ 2 ] = 132;
        transitions[ 104 ][ 0 ] = 8;
        transitions[ 104 ][ 1 ] = 38;
        transitions[ 104 ][ 2 ] = 131;

        // State 44 lies between 30 and 4: it is entered on key 90 and left on key 134.
        transitions[ 105 ][ 0 ] = 30;
        transitions[ 105 ][ 1 ] = 44;
        transitions[ 105 ][ 2 ] = 90;

        transitions[ 106 ][ 0 ] = 44;
        transitions[ 106 ][ 1 ] = 4;
        transitions[ 106 ][ 2 ] = 134;

        // Key 137 moves 15 to 8 here and 8 to 15 in row 110, so one raise makes one hop, in
        // whichever direction the current state selects.
        transitions[ 107 ][ 0 ] = 15;
        transitions[ 107 ][ 1 ] = 8;
        transitions[ 107 ][ 2 ] = 137;
        transitions[ 108 ][ 0 ] = 8;
        transitions[ 108 ][ 1 ] = 45;
        transitions[ 108 ][ 2 ] = 135;
        transitions[ 109 ][ 0 ] = 45;
        transitions[ 109 ][ 1 ] = 15;
        transitions[ 109 ][ 2 ] = 136;

        transitions[ 110 ][ 0 ] = 8;
        transitions[ 110 ][ 1 ] = 15;
        transitions[ 110 ][ 2 ] = 137;

        transitions[ 111 ][ 0 ] = 46;
        transitions[ 111 ][ 1 ] = 16;
        transitions[ 111 ][ 2 ] = 142;

        transitions[ 112 ][ 0 ] = 46;
        transitions[ 112 ][ 1 ] = 4;
        transitions[ 112 ][ 2 ] = 141;

        // State 13 is entered from 4 on key 88. It leaves on key 90 to 15 (row 19) or on key 138
        // to 4.
        transitions[ 113 ][ 0 ] = 13;
        transitions[ 113 ][ 1 ] = 4;
        transitions[ 113 ][ 2 ] = 138;
        transitions[ 114 ][ 0 ] = 9;
        transitions[ 114 ][ 1 ] = 46;
        transitions[ 114 ][ 2 ] = 139;

        // State 3 has a single outgoing row, row 2, which leads to state 0 on key 78, the same key
        // set here. currentState must be 3 first, because setKey queues only rows of the current
        // state.
        currentState = 3;
        KeyFlags.setKey( 78 );
    }

    /**
     * Runs the current state's update hook, then applies the row queued in pendingTransition, if
     * any, so it makes at most one transition per call. The update hook therefore always sees the
     * state as it was before any transition in this call.
     */
    public void commitPendingTransition() {

        // Update runs before the queue is read, so a row that setKey queues inside the update hook
        // fires in this same call.
        updateCurrentState();
        int i = pendingTransition;
        if ( i >= 0 ) {

            // previousState must be saved before currentState changes, because runExitActions
            // dispatches on it while the exit hook already sees the destination in currentState.
            // For row 0, previousState becomes 0 and currentState becomes 1; nothing exits, and
            // enterIntro runs.
            previousState = currentState;
            currentState = transitions[ i ][ 1 ];
            runExitActions();
            // Runs between exit and entry on every transition, self rows included.
            GameState.refresh();
            runEntryActions();
            // The key is cleared only after the entry actions have run, and only for the row
            // that fired.
            KeyFlags.clearKey( transitions[ i ][ 2 ] );
            // A row that setKey queued while the exit or entry hooks ran is overwritten with -1
            // here and does not fire.
            pendingTransition = -1;
        }
    }

    /**
     * The state the last transition came from.
     */
    public int getState() {

        return previousState;
    }

    /**
     * Reads the static field, so it reports 3 from construction until the first commit.
     */
    public int getCurrentState() {

        return currentState;
    }

    /**
     * Dispatches on the new state. Every state a row can lead to (0 to 46, never 3) has an entry
     * hook here. Any other value does nothing.
     */
    private final void runEntryActions() {

        // For example, once row 13 fires, currentState is 10 and enterDifficultyMenu runs.
        switch ( currentState ) {

            case 0:
                enterLoading();
                break;

            case 1:
                enterIntro();
                break;

            case 2:
                enterMainMenu();
                break;

            case 4:
                enterGameMenu();
                break;

            case 5:
                enterHelpPage();
                break;

            case 6:
                enterAboutPage();
                break;

            case 7:
                enterAboutIqPage();
                break;

            case 8:
                enterConfirm();
                break;

            case 9:
                enterQuizStart();
                break;

            case 10:
                enterDifficultyMenu();
                break;

            case 11:
                enterTestMenu();
                break;

            case 12:
                enterDuelMenu();
                break;

            case 13:
                enterBonusScene();
                break;

            case 14:
                enterModeMenu();
                break;

            case 15:
                enterSlotMenu();
                break;

            case 16:
                enterRoundResult();
                break;

            case 17:
                enterFinalResult();
                break;

            case 18:
                enterScore();
                break;

            case 19:
                enterChart();
                break;

            case 20:
                enterPractice();
                break;

            case 21:
                enterPracticeResult();
                break;

            case 22:
                enterModeMessage();
                break;

            case 23:
                enterQuizQuestion();
                break;

            case 24:
                enterTestQuestion();
                break;

            case 25:
                enterTestAnswer();
                break;

            case 26:
                enterTestSolution();
                break;

            case 27:
                enterExplanation();
                break;

            case 28:
                enterTestResult();
                break;

            case 29:
                enterDuelQuestion();
                break;

            case 30:
                enterDuelResult();
                break;

            case 31:
                enterSlotPuzzle();
                break;

            case 32:
                enterSlotAnswer();
                break;

            case 33:
                enterSlotResult();
                break;

            case 34:
                enterSlotsComplete();
                break;

            case 35:
                enterTimeName();
                break;

            case 36:
                enterNotImplemented();
                break;

            case 37:
                enterTimeRecords();
                break;

            case 38:
                enterScoreRecords();
                break;

            case 39:
                enterPlayerNames();
                break;

            case 40:
                enterIntroStory();
                break;

            case 41:
                enterDemoAnswer();
                break;

            case 42:
                enterResumeMenu();
                break;

            case 43:
                enterScoreName();
                break;

            case 44:
                enterDuelSummary();
                break;

            case 45:
                enterResetNotice();
                break;

            case 46:
                enterInfoNotice();
                break;
        }
    }

    /**
     * Dispatches on previousState, not currentState. Only ten states have exit hooks: 9, 11, 22,
     * 27, 31, 35, 36, 39, 43 and 46. Every other state, including those listed with a bare break,
     * leaves without any exit call.
     */
    private final void runExitActions() {

        switch ( previousState ) {

            case 9:
                exitQuizStart();
                break;

            case 11:
                exitTestMenu();
                break;

            // These states explicitly have no exit action; for state 12 this means Engine's
            // exitDuelMenu is not called.
            case 12:
            case 28:
            case 41:
            case 42:
                break;

            case 22:
                exitModeMessage();
                break;

            case 27:
                exitExplanation();
                break;

            case 31:
                exitSlotPuzzle();
                break;

            case 35:
                exitTimeName();
                break;

            case 36:
                exitNotImplemented();
                break;

            case 39:
                exitPlayerNames();
                break;

            case 43:
                exitScoreName();
                break;

            case 46:
                exitInfoNotice();
                break;
        }
    }

    /**
     * Public, so it can also be called outside commitPendingTransition. States 3, 18 and 36, and
     * any value outside the table, have no update hook and do nothing here.
     */
    public final void updateCurrentState() {

        switch ( currentState ) {

            case 0:
                updateLoading();
                break;

            case 2:
                updateMenu();
                break;

            case 4:
                updateGameMenu();
                break;

            // These states can be reached but have no update hook, so the update step does nothing
            // while they are current. They leave only when a key queues one of their rows, such as
            // key 95 for state 1 (row 1).
            case 1:
            case 5:
            case 6:
            case 7:
            case 19:
            case 27:
            case 37:
            case 38:
            case 46:
                break;

            case 8:
                updateConfirm();
                break;

            case 9:
                updateScene();
                break;

            case 10:
                updateDifficultyMenu();
                break;

            case 11:
                updateTestMenu();
                break;

            case 12:
                updateDuelMenu();
                break;

            case 13:
                updateBonusScene();
                break;

            case 14:
                updateModeMenu();
                break;

            case 15:
                updateSlotMenu();
                break;

            case 16:
                updateRoundResult();
                break;

            case 17:
                updateFinalResult();
                break;

            case 20:
                updatePractice();
                break;

            case 21:
                updatePracticeResult();
                break;

            case 22:
                updateModeMessage();
                break;

            case 23:
                updateQuizQuestion();
                break;

            case 24:
                updateTestQuestion();
                break;

            case 25:
                updateTestAnswer();
                break;

            case 26:
                updateTestSolution();
                break;

            case 28:
                updateTestResult();
                break;

            case 29:
                updateDuelQuestion();
                break;

            case 30:
                updateDuelResult();
                break;

            case 31:
                updateSlotPuzzle();
                break;

            case 32:
                updateSlotAnswer();
                break;

            case 33:
                updateSlotResult();
                break;

            case 34:
                updateSlotsComplete();
                break;

            case 35:
                updateTimeName();
                break;

            case 39:
                updatePlayerNames();
                break;

            case 40:
                updateIntroStory();
                break;

            case 41:
                updateDemoAnswer();
                break;

            case 42:
                updateResumeMenu();
                break;

            case 43:
                updateScoreName();
                break;

            case 44:
                updateDuelSummary();
                break;

            case 45:
                updateResetNotice();
                break;

            case 3:
            case 18:
            case 36:
            default:
                break;
        }
    }

    /**
     * Entry hook for state 0, reached only through row 2 on the first commit. updateLoading then
     * runs on each call while the state stays 0, including the call in which row 0 fires on key
     * 90.
     */
    public abstract void enterLoading();

    public abstract void updateLoading();

    /**
     * State 1 is left only by row 1, on key 95, to state 2.
     */
    public abstract void enterIntro();

    public abstract void enterMainMenu();

    public abstract void updateMenu();

    public abstract void enterGameMenu();

    public abstract void updateGameMenu();

    public abstract void enterHelpPage();

    public abstract void enterAboutPage();

    public abstract void enterAboutIqPage();

    /**
     * State 8 has ten outgoing rows, more than any other state, and is entered from states 2, 15,
     * 23, 29, 37 and 38.
     */
    public abstract void enterConfirm();

    public abstract void updateConfirm();

    public abstract void enterQuizStart();

    public abstract void updateScene();

    /**
     * Runs when state 9 is left by any of rows 31, 94 and 114.
     */
    public abstract void exitQuizStart();

    public abstract void enterDifficultyMenu();

    public abstract void updateDifficultyMenu();

    public abstract void enterTestMenu();

    public abstract void updateTestMenu();

    /**
     * Runs when state 11 is left by row 20 or row 38.
     */
    public abstract void exitTestMenu();

    public abstract void enterDuelMenu();

    public abstract void updateDuelMenu();

    public abstract void enterBonusScene();

    public abstract void updateBonusScene();

    public abstract void enterModeMenu();

    public abstract void updateModeMenu();

    public abstract void enterSlotMenu();

    public abstract void updateSlotMenu();

    public abstract void enterRoundResult();

    public abstract void updateRoundResult();

    public abstract void enterFinalResult();

    public abstract void updateFinalResult();

    public abstract void enterScore();

    public abstract void enterChart();

    public abstract void enterPractice();

    public abstract void updatePractice();

    public abstract void enterPracticeResult();

    public abstract void updatePracticeResult();

    public abstract void enterModeMessage();

    public abstract void updateModeMessage();

    /**
     * Runs when state 22 is left by row 101 or row 102.
     */
    public abstract void exitModeMessage();

    public abstract void enterQuizQuestion();

    public abstract void updateQuizQuestion();

    public abstract void enterTestQuestion();

    public abstract void updateTestQuestion();

    public abstract void enterTestAnswer();

    public abstract void updateTestAnswer();

    public abstract void enterTestSolution();

    public abstract void updateTestSolution();

    /**
     * State 27 has entry and exit hooks but no update hook, and it is entered only from 24 on key
     * 100.
     */
    public abstract void enterExplanation();

    public abstract void exitExplanation();

    public abstract void enterTestResult();

    public abstract void updateTestResult();

    public abstract void enterDuelQuestion();

    public abstract void updateDuelQuestion();

    public abstract void enterDuelResult();

    public abstract void updateDuelResult();

    public abstract void enterSlotPuzzle();

    public abstract void updateSlotPuzzle();

    /**
     * Rows 60 and 61 lead from 31 back to 31, so each of them runs this exit hook and then
     * enterSlotPuzzle again.
     */
    public abstract void exitSlotPuzzle();

    public abstract void enterSlotAnswer();

    public abstract void updateSlotAnswer();

    public abstract void enterSlotResult();

    public abstract void updateSlotResult();

    public abstract void enterSlotsComplete();

    public abstract void updateSlotsComplete();

    /**
     * State 35 is entered only from 34 on key 90 and is left only to 37 on key 90.
     */
    public abstract void enterTimeName();

    public abstract void updateTimeName();

    public abstract void exitTimeName();

    /**
     * State 36 is entered from 4 on key 108 and is left to 4 on key 101. It has entry and exit
     * hooks and no update hook.
     */
    public abstract void enterNotImplemented();

    public abstract void exitNotImplemented();

    public abstract void enterTimeRecords();

    public abstract void enterScoreRecords();

    public abstract void enterPlayerNames();

    public abstract void updatePlayerNames();

    /**
     * Runs when state 39 is left by row 79 or row 82.
     */
    public abstract void exitPlayerNames();

    public abstract void enterIntroStory();

    public abstract void updateIntroStory();

    /**
     * State 41 is entered from 20 on key 92 and is left only to 21 on key 119. It has no exit
     * hook.
     */
    public abstract void enterDemoAnswer();

    public abstract void updateDemoAnswer();

    /**
     * State 42 has no exit hook. From it, keys 123, 124 and 125 lead to 9, 23 and 4.
     */
    public abstract void enterResumeMenu();

    public abstract void updateResumeMenu();

    /**
     * State 43 is entered from 18 on key 90 and is left to 38 on key 90, which runs exitScoreName.
     */
    public abstract void enterScoreName();

    public abstract void updateScoreName();

    public abstract void exitScoreName();

    public abstract void enterDuelSummary();

    public abstract void updateDuelSummary();

    /**
     * State 45 is entered from 8 on key 135 and is left to 15 on key 136.
     */
    public abstract void enterResetNotice();

    public abstract void updateResetNotice();

    /**
     * State 46 has entry and exit hooks but no update hook, so it waits for key 140, 141 or 142.
     */
    public abstract void enterInfoNotice();

    public abstract void exitInfoNotice();

    /**
     * Writing currentState directly bypasses exit and entry actions and the refresh; only
     * commitPendingTransition runs them. Static, because KeyFlags.setKey matches rows against it.
     */
    public static int currentState;
    /**
     * Holds 0, the int default, until the first commit, so getState returns 0 before then. That
     * first commit sets it to 3.
     */
    public int previousState;
    /**
     * The row KeyFlags.setKey queued for the current state, or -1 when none is queued.
     */
    public static int pendingTransition = -1;
    // each row: { from state, to state, key }
    public int transitions[][] = new int[ 115 ][ 3 ];
    /**
     * The same array as transitions, set first in the constructor, so KeyFlags can read the rows.
     */
    public static int transitionTable[][];
}
