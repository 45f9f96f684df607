/**
 * Table-driven state machine. Each row of transitions moves from one state to another when its key
 * is held. Subclasses supply the per-state enter, update and exit hooks. State 3 has no hooks and
 * no row leads back to it, so it only serves as the starting state.
 */
public abstract class StateMachine {

    public StateMachine() {

        transitions[ 0 ][ 0 ] = 0;
        transitions[ 0 ][ 1 ] = 4;
        transitions[ 0 ][ 2 ] = 77;
        transitions[ 1 ][ 0 ] = 1;
        transitions[ 1 ][ 1 ] = 2;
        transitions[ 1 ][ 2 ] = 77;
        transitions[ 2 ][ 0 ] = 3;
        transitions[ 2 ][ 1 ] = 0;
        transitions[ 2 ][ 2 ] = 78;
        transitions[ 3 ][ 0 ] = 2;
        transitions[ 3 ][ 1 ] = 5;
        transitions[ 3 ][ 2 ] = 78;
        transitions[ 4 ][ 0 ] = 2;
        transitions[ 4 ][ 1 ] = 6;
        transitions[ 4 ][ 2 ] = 79;
        transitions[ 5 ][ 0 ] = 2;
        transitions[ 5 ][ 1 ] = 7;
        transitions[ 5 ][ 2 ] = 80;
        transitions[ 6 ][ 0 ] = 2;
        transitions[ 6 ][ 1 ] = 8;
        transitions[ 6 ][ 2 ] = 81;
        transitions[ 7 ][ 0 ] = 2;
        transitions[ 7 ][ 1 ] = 9;
        transitions[ 7 ][ 2 ] = 82;
        transitions[ 8 ][ 0 ] = 5;
        transitions[ 8 ][ 1 ] = 2;
        transitions[ 8 ][ 2 ] = 83;
        transitions[ 9 ][ 0 ] = 6;
        transitions[ 9 ][ 1 ] = 2;

        transitions[ 9 ][ 2 ] = 84;
        transitions[ 10 ][ 0 ] = 7;
        transitions[ 10 ][ 1 ] = 2;
        transitions[ 10 ][ 2 ] = 84;
        transitions[ 11 ][ 0 ] = 8;
        transitions[ 11 ][ 1 ] = 2;
        transitions[ 11 ][ 2 ] = 84;

        transitions[ 12 ][ 0 ] = 9;
        transitions[ 12 ][ 1 ] = 2;
        transitions[ 12 ][ 2 ] = 85;

        transitions[ 13 ][ 0 ] = 5;
        transitions[ 13 ][ 1 ] = 11;
        transitions[ 13 ][ 2 ] = 86;
        transitions[ 14 ][ 0 ] = 5;
        transitions[ 14 ][ 1 ] = 12;
        transitions[ 14 ][ 2 ] = 87;
        transitions[ 15 ][ 0 ] = 5;
        transitions[ 15 ][ 1 ] = 42;
        transitions[ 15 ][ 2 ] = 88;
        transitions[ 16 ][ 0 ] = 5;
        transitions[ 16 ][ 1 ] = 14;
        transitions[ 16 ][ 2 ] = 89;
        transitions[ 17 ][ 0 ] = 5;
        transitions[ 17 ][ 1 ] = 15;
        transitions[ 17 ][ 2 ] = 90;

        transitions[ 18 ][ 0 ] = 15;
        transitions[ 18 ][ 1 ] = 5;
        transitions[ 18 ][ 2 ] = 84;
        transitions[ 19 ][ 0 ] = 14;
        transitions[ 19 ][ 1 ] = 16;
        transitions[ 19 ][ 2 ] = 91;

        transitions[ 20 ][ 0 ] = 12;
        transitions[ 20 ][ 1 ] = 5;
        transitions[ 20 ][ 2 ] = 84;

        transitions[ 21 ][ 0 ] = 18;
        transitions[ 21 ][ 1 ] = 19;
        transitions[ 21 ][ 2 ] = 91;
        transitions[ 22 ][ 0 ] = 19;
        transitions[ 22 ][ 1 ] = 20;
        transitions[ 22 ][ 2 ] = 92;
        transitions[ 23 ][ 0 ] = 19;
        transitions[ 23 ][ 1 ] = 18;
        transitions[ 23 ][ 2 ] = 84;

        transitions[ 24 ][ 0 ] = 11;
        transitions[ 24 ][ 1 ] = 21;
        transitions[ 24 ][ 2 ] = 93;
        transitions[ 25 ][ 0 ] = 21;
        transitions[ 25 ][ 1 ] = 43;
        transitions[ 25 ][ 2 ] = 93;
        transitions[ 26 ][ 0 ] = 22;
        transitions[ 26 ][ 1 ] = 11;
        transitions[ 26 ][ 2 ] = 91;
        transitions[ 27 ][ 0 ] = 22;
        transitions[ 27 ][ 1 ] = 5;
        transitions[ 27 ][ 2 ] = 94;
        transitions[ 28 ][ 0 ] = 23;
        transitions[ 28 ][ 1 ] = 24;
        transitions[ 28 ][ 2 ] = 93;
        transitions[ 29 ][ 0 ] = 21;
        transitions[ 29 ][ 1 ] = 11;
        transitions[ 29 ][ 2 ] = 84;
        transitions[ 30 ][ 0 ] = 11;
        transitions[ 30 ][ 1 ] = 5;
        transitions[ 30 ][ 2 ] = 84;

        transitions[ 31 ][ 0 ] = 10;
        transitions[ 31 ][ 1 ] = 25;
        transitions[ 31 ][ 2 ] = 91;
        transitions[ 32 ][ 0 ] = 17;
        transitions[ 32 ][ 1 ] = 25;
        transitions[ 32 ][ 2 ] = 91;

        transitions[ 33 ][ 0 ] = 25;
        transitions[ 33 ][ 1 ] = 17;
        transitions[ 33 ][ 2 ] = 95;
        // Rows whose from and to states are equal, as here and for states 26, 31 and 33, still run
        // the exit and entry actions and the refresh for that state.
        transitions[ 34 ][ 0 ] = 25;
        transitions[ 34 ][ 1 ] = 25;
        transitions[ 34 ][ 2 ] = 77;
        transitions[ 35 ][ 0 ] = 25;
        transitions[ 35 ][ 1 ] = 25;
        transitions[ 35 ][ 2 ] = 96;
        transitions[ 36 ][ 0 ] = 25;
        transitions[ 36 ][ 1 ] = 18;
        transitions[ 36 ][ 2 ] = 97;

        transitions[ 37 ][ 0 ] = 20;
        transitions[ 37 ][ 1 ] = 19;
        transitions[ 37 ][ 2 ] = 91;

        transitions[ 38 ][ 0 ] = 12;
        transitions[ 38 ][ 1 ] = 26;
        transitions[ 38 ][ 2 ] = 98;
        transitions[ 39 ][ 0 ] = 26;
        transitions[ 39 ][ 1 ] = 27;
        transitions[ 39 ][ 2 ] = 93;
        transitions[ 40 ][ 0 ] = 27;
        transitions[ 40 ][ 1 ] = 28;
        transitions[ 40 ][ 2 ] = 99;
        transitions[ 41 ][ 0 ] = 28;
        transitions[ 41 ][ 1 ] = 26;
        transitions[ 41 ][ 2 ] = 77;
        transitions[ 42 ][ 0 ] = 26;
        transitions[ 42 ][ 1 ] = 29;
        transitions[ 42 ][ 2 ] = 100;
        transitions[ 43 ][ 0 ] = 29;
        transitions[ 43 ][ 1 ] = 26;
        transitions[ 43 ][ 2 ] = 101;
        transitions[ 44 ][ 0 ] = 27;
        transitions[ 44 ][ 1 ] = 30;
        transitions[ 44 ][ 2 ] = 102;
        transitions[ 45 ][ 0 ] = 30;
        transitions[ 45 ][ 1 ] = 5;
        transitions[ 45 ][ 2 ] = 91;
        transitions[ 46 ][ 0 ] = 27;
        transitions[ 46 ][ 1 ] = 26;
        transitions[ 46 ][ 2 ] = 77;
        transitions[ 47 ][ 0 ] = 26;
        transitions[ 47 ][ 1 ] = 26;
        transitions[ 47 ][ 2 ] = 84;
        transitions[ 48 ][ 0 ] = 28;
        transitions[ 48 ][ 1 ] = 30;
        transitions[ 48 ][ 2 ] = 102;

        transitions[ 49 ][ 0 ] = 13;
        transitions[ 49 ][ 1 ] = 41;
        transitions[ 49 ][ 2 ] = 98;
        transitions[ 50 ][ 0 ] = 31;
        transitions[ 50 ][ 1 ] = 31;
        transitions[ 50 ][ 2 ] = 93;

        transitions[ 51 ][ 0 ] = 31;
        transitions[ 51 ][ 1 ] = 31;
        transitions[ 51 ][ 2 ] = 84;
        transitions[ 52 ][ 0 ] = 31;
        transitions[ 52 ][ 1 ] = 32;
        transitions[ 52 ][ 2 ] = 102;

        transitions[ 53 ][ 0 ] = 13;
        transitions[ 53 ][ 1 ] = 5;
        transitions[ 53 ][ 2 ] = 84;

        transitions[ 54 ][ 0 ] = 16;
        transitions[ 54 ][ 1 ] = 33;
        transitions[ 54 ][ 2 ] = 103;
        transitions[ 55 ][ 0 ] = 33;
        transitions[ 55 ][ 1 ] = 34;
        transitions[ 55 ][ 2 ] = 93;
        transitions[ 56 ][ 0 ] = 34;
        transitions[ 56 ][ 1 ] = 35;
        transitions[ 56 ][ 2 ] = 99;
        transitions[ 57 ][ 0 ] = 35;
        transitions[ 57 ][ 1 ] = 36;
        transitions[ 57 ][ 2 ] = 104;
        transitions[ 58 ][ 0 ] = 36;
        transitions[ 58 ][ 1 ] = 37;
        transitions[ 58 ][ 2 ] = 91;
        transitions[ 59 ][ 0 ] = 37;
        transitions[ 59 ][ 1 ] = 39;
        transitions[ 59 ][ 2 ] = 91;
        transitions[ 60 ][ 0 ] = 33;
        transitions[ 60 ][ 1 ] = 33;
        transitions[ 60 ][ 2 ] = 77;
        transitions[ 61 ][ 0 ] = 33;
        transitions[ 61 ][ 1 ] = 33;
        transitions[ 61 ][ 2 ] = 96;
        transitions[ 62 ][ 0 ] = 35;
        transitions[ 62 ][ 1 ] = 16;
        transitions[ 62 ][ 2 ] = 91;
        transitions[ 63 ][ 0 ] = 33;
        transitions[ 63 ][ 1 ] = 16;
        transitions[ 63 ][ 2 ] = 82;
        transitions[ 64 ][ 0 ] = 34;
        transitions[ 64 ][ 1 ] = 16;
        transitions[ 64 ][ 2 ] = 105;

        transitions[ 65 ][ 0 ] = 25;
        transitions[ 65 ][ 1 ] = 9;
        transitions[ 65 ][ 2 ] = 106;
        transitions[ 66 ][ 0 ] = 26;
        transitions[ 66 ][ 1 ] = 5;
        transitions[ 66 ][ 2 ] = 107;
        transitions[ 67 ][ 0 ] = 5;
        transitions[ 67 ][ 1 ] = 38;
        transitions[ 67 ][ 2 ] = 108;
        transitions[ 68 ][ 0 ] = 38;
        transitions[ 68 ][ 1 ] = 5;
        transitions[ 68 ][ 2 ] = 101;
        transitions[ 69 ][ 0 ] = 4;
        transitions[ 69 ][ 1 ] = 24;
        transitions[ 69 ][ 2 ] = 77;
        transitions[ 70 ][ 0 ] = 24;
        transitions[ 70 ][ 1 ] = 1;
        transitions[ 70 ][ 2 ] = 109;
        transitions[ 71 ][ 0 ] = 15;
        transitions[ 71 ][ 1 ] = 40;
        transitions[ 71 ][ 2 ] = 110;
        transitions[ 72 ][ 0 ] = 15;
        transitions[ 72 ][ 1 ] = 39;
        transitions[ 72 ][ 2 ] = 111;
        transitions[ 73 ][ 0 ] = 40;
        transitions[ 73 ][ 1 ] = 15;
        transitions[ 73 ][ 2 ] = 112;
        transitions[ 74 ][ 0 ] = 39;
        transitions[ 74 ][ 1 ] = 15;
        transitions[ 74 ][ 2 ] = 112;
        transitions[ 75 ][ 0 ] = 39;
        transitions[ 75 ][ 1 ] = 9;
        transitions[ 75 ][ 2 ] = 113;
        transitions[ 76 ][ 0 ] = 40;
        transitions[ 76 ][ 1 ] = 9;
        transitions[ 76 ][ 2 ] = 114;

        transitions[ 77 ][ 0 ] = 9;
        transitions[ 77 ][ 1 ] = 25;
        transitions[ 77 ][ 2 ] = 115;
        transitions[ 78 ][ 0 ] = 9;
        transitions[ 78 ][ 1 ] = 5;
        transitions[ 78 ][ 2 ] = 106;

        transitions[ 79 ][ 0 ] = 41;
        transitions[ 79 ][ 1 ] = 31;
        transitions[ 79 ][ 2 ] = 116;
        transitions[ 80 ][ 0 ] = 31;
        transitions[ 80 ][ 1 ] = 9;
        transitions[ 80 ][ 2 ] = 117;
        transitions[ 81 ][ 0 ] = 9;
        transitions[ 81 ][ 1 ] = 31;
        transitions[ 81 ][ 2 ] = 118;

        transitions[ 82 ][ 0 ] = 41;
        transitions[ 82 ][ 1 ] = 13;
        transitions[ 82 ][ 2 ] = 119;

        transitions[ 83 ][ 0 ] = 42;
        transitions[ 83 ][ 1 ] = 13;
        transitions[ 83 ][ 2 ] = 91;

        transitions[ 84 ][ 0 ] = 43;
        transitions[ 84 ][ 1 ] = 22;
        transitions[ 84 ][ 2 ] = 120;

        transitions[ 85 ][ 0 ] = 16;
        transitions[ 85 ][ 1 ] = 5;
        transitions[ 85 ][ 2 ] = 84;

        transitions[ 86 ][ 0 ] = 9;
        transitions[ 86 ][ 1 ] = 24;
        transitions[ 86 ][ 2 ] = 121;

        transitions[ 87 ][ 0 ] = 5;
        transitions[ 87 ][ 1 ] = 44;
        transitions[ 87 ][ 2 ] = 122;

        transitions[ 88 ][ 0 ] = 44;
        transitions[ 88 ][ 1 ] = 10;
        transitions[ 88 ][ 2 ] = 123;

        transitions[ 89 ][ 0 ] = 44;
        transitions[ 89 ][ 1 ] = 25;
        transitions[ 89 ][ 2 ] = 124;
        transitions[ 90 ][ 0 ] = 44;
        transitions[ 90 ][ 1 ] = 5;
        transitions[ 90 ][ 2 ] = 125;
        transitions[ 91 ][ 0 ] = 5;
        transitions[ 91 ][ 1 ] = 10;
        transitions[ 91 ][ 2 ] = 126;
        transitions[ 92 ][ 0 ] = 19;
        transitions[ 92 ][ 1 ] = 45;
        transitions[ 92 ][ 2 ] = 91;
        transitions[ 93 ][ 0 ] = 45;
        transitions[ 93 ][ 1 ] = 40;
        transitions[ 93 ][ 2 ] = 91;

        transitions[ 94 ][ 0 ] = 10;
        transitions[ 94 ][ 1 ] = 5;
        transitions[ 94 ][ 2 ] = 127;
        transitions[ 95 ][ 0 ] = 17;
        transitions[ 95 ][ 1 ] = 5;
        transitions[ 95 ][ 2 ] = 128;
        transitions[ 96 ][ 0 ] = 19;
        transitions[ 96 ][ 1 ] = 40;
        transitions[ 96 ][ 2 ] = 90;

        transitions[ 97 ][ 0 ] = 39;
        transitions[ 97 ][ 1 ] = 5;
        transitions[ 97 ][ 2 ] = 91;
        transitions[ 98 ][ 0 ] = 40;
        transitions[ 98 ][ 1 ] = 5;
        transitions[ 98 ][ 2 ] = 91;
        transitions[ 99 ][ 0 ] = 26;
        transitions[ 99 ][ 1 ] = 12;
        transitions[ 99 ][ 2 ] = 129;

        transitions[ 100 ][ 0 ] = 36;
        transitions[ 100 ][ 1 ] = 39;
        transitions[ 100 ][ 2 ] = 90;

        transitions[ 101 ][ 0 ] = 24;
        transitions[ 101 ][ 1 ] = 40;
        transitions[ 101 ][ 2 ] = 130;
        transitions[ 102 ][ 0 ] = 24;
        transitions[ 102 ][ 1 ] = 39;
        transitions[ 102 ][ 2 ] = 131;

        transitions[ 103 ][ 0 ] = 9;
        transitions[ 103 ][ 1 ] = 39;
        transitions[ 103 ][ 2 ] = 131;
        transitions[ 104 ][ 0 ] = 9;
        transitions[ 104 ][ 1 ] = 40;
        transitions[ 104 ][ 2 ] = 130;

        transitions[ 105 ][ 0 ] = 32;
        transitions[ 105 ][ 1 ] = 46;
        transitions[ 105 ][ 2 ] = 91;

        transitions[ 106 ][ 0 ] = 46;
        transitions[ 106 ][ 1 ] = 5;
        transitions[ 106 ][ 2 ] = 132;

        transitions[ 107 ][ 0 ] = 16;
        transitions[ 107 ][ 1 ] = 9;
        transitions[ 107 ][ 2 ] = 133;
        transitions[ 108 ][ 0 ] = 9;
        transitions[ 108 ][ 1 ] = 47;
        transitions[ 108 ][ 2 ] = 134;
        transitions[ 109 ][ 0 ] = 47;
        transitions[ 109 ][ 1 ] = 16;
        transitions[ 109 ][ 2 ] = 135;

        transitions[ 110 ][ 0 ] = 9;
        transitions[ 110 ][ 1 ] = 16;
        transitions[ 110 ][ 2 ] = 136;

        transitions[ 111 ][ 0 ] = 2;
        transitions[ 111 ][ 1 ] = 23;
        transitions[ 111 ][ 2 ] = 137;

        transitions[ 112 ][ 0 ] = 24;
        transitions[ 112 ][ 1 ] = 2;
        transitions[ 112 ][ 2 ] = 91;

        transitions[ 113 ][ 0 ] = 14;
        transitions[ 113 ][ 1 ] = 5;
        transitions[ 113 ][ 2 ] = 138;
        transitions[ 114 ][ 0 ] = 10;
        transitions[ 114 ][ 1 ] = 48;
        transitions[ 114 ][ 2 ] = 139;
        transitions[ 115 ][ 0 ] = 48;
        transitions[ 115 ][ 1 ] = 10;
        transitions[ 115 ][ 2 ] = 140;

        transitions[ 116 ][ 0 ] = 17;
        transitions[ 116 ][ 1 ] = 48;
        transitions[ 116 ][ 2 ] = 139;

        transitions[ 117 ][ 0 ] = 48;
        transitions[ 117 ][ 1 ] = 17;
        transitions[ 117 ][ 2 ] = 141;

        transitions[ 118 ][ 0 ] = 48;
        transitions[ 118 ][ 1 ] = 5;
        transitions[ 118 ][ 2 ] = 84;

        // State 3 has a single outgoing row, row 2, which leads to state 0 on key 78, the same key
        // set here.
        KeyInput.setKey( 78 );
        state = 3;
    }

    /**
     * Runs the current state's update hook, then makes at most one transition per call. The update
     * hook therefore always sees the state as it was before any transition in this call.
     */
    public void tryTransition() {

        updateCurrentState();
        // The bound must match the 119 rows allocated for transitions. Adding a row means changing
        // both.
        for ( int i = 0; i < 119; i++ ) {

            // Rows are scanned in table order and the first match wins. If one state has several
            // rows whose keys are held together, reordering rows changes which transition is
            // taken.
            if ( transitions[ i ][ 0 ] == state && KeyInput.isKeyHeld( transitions[ i ][ 2 ] ) ) {

                // previousState must be set before runExitActions, which switches on it. Exit
                // actions run for the old state, then the refresh, then entry actions for the new
                // one.
                previousState = state;
                state = transitions[ i ][ 1 ];
                runExitActions();
                Renderer.refresh();
                runEntryActions();
                // The key is consumed only after the entry actions have run, and only for the row
                // that fired.
                KeyInput.consumeKey( transitions[ i ][ 2 ] );
                break;
            }
        }
    }

    /**
     * Dispatches on the new state. Every state a row can lead to (0 to 48, never 3) has an entry
     * hook here. Any other value does nothing.
     */
    private final void runEntryActions() {

        switch ( state ) {

            case 0:
                enterState0();
                break;

            case 1:
                enterState1();
                break;

            case 2:
                enterState2();
                break;

            case 4:
                enterState4();
                break;

            case 5:
                enterState5();
                break;

            case 6:
                enterState6();
                break;

            case 7:
                enterState7();
                break;

            case 8:
                enterState8();
                break;

            case 9:
                enterState9();
                break;

            case 10:
                enterState10();
                break;

            case 11:
                enterState11();
                break;

            case 12:
                enterState12();
                break;

            case 13:
                enterState13();
                break;

            case 14:
                enterState14();
                break;

            case 15:
                enterState15();
                break;

            case 16:
                enterState16();
                break;

            case 17:
                enterState17();
                break;

            case 18:
                enterState18();
                break;

            case 19:
                enterState19();
                break;

            case 20:
                enterState20();
                break;

            case 21:
                enterState21();
                break;

            case 22:
                enterState22();
                break;

            case 23:
                enterState23();
                break;

            case 24:
                enterState24();
                break;

            case 25:
                enterState25();
                break;

            case 26:
                enterState26();
                break;

            case 27:
                enterState27();
                break;

            case 28:
                enterState28();
                break;

            case 29:
                enterState29();
                break;

            case 30:
                enterState30();
                break;

            case 31:
                enterState31();
                break;

            case 32:
                enterState32();
                break;

            case 33:
                enterState33();
                break;

            case 34:
                enterState34();
                break;

            case 35:
                enterState35();
                break;

            case 36:
                enterState36();
                break;

            case 37:
                enterState37();
                break;

            case 38:
                enterState38();
                break;

            case 39:
                enterState39();
                break;

            case 40:
                enterState40();
                break;

            case 41:
                enterState41();
                break;

            case 42:
                enterState42();
                break;

            case 43:
                enterState43();
                break;

            case 44:
                enterState44();
                break;

            case 45:
                enterState45();
                break;

            case 46:
                enterState46();
                break;

            case 47:
                enterState47();
                break;

            case 48:
                enterState48();
                break;
        }
    }

    /**
     * Only the states listed here have exit hooks. For any other previous state the transition
     * runs no exit action.
     */
    private final void runExitActions() {

        switch ( previousState ) {

            case 10:
                exitState10();
                break;

            case 12:
                exitState12();
                break;

            // These states explicitly have no exit action.
            case 13:
            case 30:
            case 43:
            case 44:
                break;

            case 24:
                exitState24();
                break;

            case 29:
                exitState29();
                break;

            case 33:
                exitState33();
                break;

            case 37:
                exitState37();
                break;

            case 38:
                exitState38();
                break;

            case 41:
                exitState41();
                break;

            case 45:
                exitState45();
                break;

            case 48:
                exitState48();
                break;
        }
    }

    /**
     * Public, so it can also be called outside tryTransition. States 3, 19 and 38, and any value
     * outside the table, have no update hook and do nothing here.
     */
    public final void updateCurrentState() {

        switch ( state ) {

            case 0:
                updateState0();
                break;

            case 1:
                updateState1();
                break;

            case 2:
                updateState2();
                break;

            case 4:
                updateState4();
                break;

            case 5:
                updateState5();
                break;

            // These states have entry actions but no per-call update.
            case 6:
            case 7:
            case 8:
            case 20:
            case 29:
            case 48:
                break;

            case 9:
                updateState9();
                break;

            case 10:
                updateState10();
                break;

            case 11:
                updateState11();
                break;

            case 12:
                updateState12();
                break;

            case 13:
                updateState13();
                break;

            case 14:
                updateState14();
                break;

            case 15:
                updateState15();
                break;

            case 16:
                updateState16();
                break;

            case 17:
                updateState17();
                break;

            case 18:
                updateState18();
                break;

            case 21:
                updateState21();
                break;

            case 22:
                updateState22();
                break;

            case 23:
                updateState23();
                break;

            case 24:
                updateState24();
                break;

            case 25:
                updateState25();
                break;

            case 26:
                updateState26();
                break;

            case 27:
                updateState27();
                break;

            case 28:
                updateState28();
                break;

            case 30:
                updateState30();
                break;

            case 31:
                updateState31();
                break;

            case 32:
                updateState32();
                break;

            case 33:
                updateState33();
                break;

            case 34:
                updateState34();
                break;

            case 35:
                updateState35();
                break;

            case 36:
                updateState36();
                break;

            case 37:
                updateState37();
                break;

            case 42:
                updateState42();
                break;

            case 39:
                updateState39();
                break;

            case 40:
                updateState40();
                break;

            case 41:
                updateState41();
                break;

            case 43:
                updateState43();
                break;

            case 44:
                updateState44();
                break;

            case 45:
                updateState45();
                break;

            case 46:
                updateState46();
                break;

            case 47:
                updateState47();
                break;

            case 3:
            case 19:
            case 38:
            default:
                break;
        }
    }

    /**
     * Hooks the subclass implements. They are called only through the dispatch switches above, so
     * a hook for a state missing from its switch never runs.
     */
    public abstract void enterState0();

    public abstract void updateState0();

    public abstract void enterState1();

    public abstract void updateState1();

    public abstract void enterState2();

    public abstract void updateState2();

    public abstract void enterState4();

    public abstract void updateState4();

    public abstract void enterState5();

    public abstract void updateState5();

    public abstract void enterState6();

    public abstract void enterState7();

    public abstract void enterState8();

    public abstract void enterState9();

    public abstract void updateState9();

    public abstract void enterState10();

    public abstract void updateState10();

    public abstract void exitState10();

    public abstract void enterState11();

    public abstract void updateState11();

    public abstract void enterState12();

    public abstract void updateState12();

    public abstract void exitState12();

    public abstract void enterState13();

    public abstract void updateState13();

    public abstract void enterState14();

    public abstract void updateState14();

    public abstract void enterState15();

    public abstract void updateState15();

    public abstract void enterState16();

    public abstract void updateState16();

    public abstract void enterState17();

    public abstract void updateState17();

    public abstract void enterState18();

    public abstract void updateState18();

    public abstract void enterState19();

    public abstract void enterState20();

    public abstract void enterState21();

    public abstract void updateState21();

    public abstract void enterState22();

    public abstract void updateState22();

    public abstract void enterState23();

    public abstract void updateState23();

    public abstract void enterState24();

    public abstract void updateState24();

    public abstract void exitState24();

    public abstract void enterState25();

    public abstract void updateState25();

    public abstract void enterState26();

    public abstract void updateState26();

    public abstract void enterState27();

    public abstract void updateState27();

    public abstract void enterState28();

    public abstract void updateState28();

    public abstract void enterState29();

    public abstract void exitState29();

    public abstract void enterState30();

    public abstract void updateState30();

    public abstract void enterState31();

    public abstract void updateState31();

    public abstract void enterState32();

    public abstract void updateState32();

    public abstract void enterState33();

    public abstract void updateState33();

    public abstract void exitState33();

    public abstract void enterState34();

    public abstract void updateState34();

    public abstract void enterState35();

    public abstract void updateState35();

    public abstract void enterState36();

    public abstract void updateState36();

    public abstract void enterState37();

    public abstract void updateState37();

    public abstract void exitState37();

    public abstract void enterState38();

    public abstract void exitState38();

    public abstract void enterState39();

    public abstract void updateState39();

    public abstract void enterState40();

    public abstract void updateState40();

    public abstract void enterState41();

    public abstract void updateState41();

    public abstract void exitState41();

    public abstract void enterState42();

    public abstract void updateState42();

    public abstract void enterState43();

    public abstract void updateState43();

    public abstract void enterState44();

    public abstract void updateState44();

    public abstract void enterState45();

    public abstract void updateState45();

    public abstract void exitState45();

    public abstract void enterState46();

    public abstract void updateState46();

    public abstract void enterState47();

    public abstract void updateState47();

    public abstract void enterState48();

    public abstract void exitState48();

    /**
     * Writing state directly bypasses exit and entry actions and the refresh; only tryTransition
     * runs them.
     */
    public int state;
    /**
     * Stays 0 until the first transition, since Java initialises int fields to zero.
     */
    public int previousState;
    // each row: { from state, to state, key }
    public int transitions[][] = new int[ 119 ][ 3 ];
}
