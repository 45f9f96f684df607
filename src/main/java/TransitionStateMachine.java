/**
 * Drives a keyed state machine over integer states 0 to 48. A fixed table of 119 rows maps a
 * current state and a key code to a next state, and subclasses supply each state's behaviour
 * through abstract hooks. Each call to advance first runs the enter hook of the current state,
 * then takes at most one matching row: it calls the leave hook of the old state, GameState.refresh
 * and the run hook of the new state, then passes the triggering key to KeyFlags.clearKey. The
 * constructor builds the table, sets key 79 and starts in state 3, so the first advance can move
 * to state 0. currentState, previousState and the table are public fields shared with callers and
 * subclasses.
 */
public abstract class TransitionStateMachine {

    /**
     * Picks which hook runs in runCurrentState and enterCurrentState. advance changes it only when
     * a row matches, but outside code can also write it because it is public. It holds 3 after
     * construction, a state with no run or enter hook and no row leading back into it.
     */
    public int currentState;
    /**
     * Holds the state left by the most recent transition and stays 0, the int default, until the
     * first one. leavePreviousState reads this field instead of taking a parameter, so it must be
     * assigned before that call.
     */
    public int previousState;

    // Each row is {from state, to state, key code that triggers the move}.
    public int[][] transitions = new int[119][3];

    /**
     * Runs one step of the machine and is meant to be called repeatedly, since at most one
     * transition fires per call. The enter hook of the current state runs on every call, even when
     * no key matches, while the run hook runs only right after a state is reached.
     */
    public void advance() {
        // Runs before the table scan, so on a call that makes a transition the enter hook that
        // runs belongs to the state being left, not the one reached.
        enterCurrentState();

        // The bound is fixed at 119 rather than transitions.length, so it must match the array
        // size in the field initializer. Rows are tried in index order and the first match wins.
        // In state 5 with keys 87 and 91 both down, row 13 (to 11) is taken before row 17 (to 15).
        for (int i = 0; i < 119; i++) {
            // Only rows whose source equals the current state are considered, so one key code can
            // lead to different targets depending on the state: key 85 goes from 6 to 2 but from
            // 15 to 5.
            if (transitions[i][0] == currentState) {
                int key = transitions[i][2];
                if (KeyFlags.isKeyDown(key)) {
                    // Must be assigned before leavePreviousState, which dispatches on this field
                    // rather than on currentState.
                    previousState = currentState;
                    currentState = transitions[i][1];
                    // On a move the order is leave the old state, refresh, then run the new state.
                    // currentState already holds the target here, so a leave hook that reads it
                    // sees where the machine is going.
                    leavePreviousState();
                    GameState.refresh();
                    runCurrentState();
                    // The key is passed to clearKey only after the run hook, using the key of the
                    // row that fired. Rows 0 and 69 both use key 78, for 0 to 4 and then 4 to 24,
                    // so whether the press is consumed here decides if one press moves two steps
                    // over two calls.
                    KeyFlags.clearKey(transitions[i][2]);
                    // Returning stops the scan, so rows of the new state are not checked until the
                    // next call, even if one of their keys is already down.
                    return;
                }
            }
        }
    }

    /**
     * Calls the run hook of currentState once, after a transition. Every state from 0 to 48 has a
     * case except 3, so a value of 3 or anything outside that range runs nothing. No row targets
     * 3, so state 3 never reaches this switch through advance.
     */
    private final void runCurrentState() {

        switch (currentState) {

            case 0: {
                runState0();
                break;
            }

            case 1: {
                runState1();
                break;
            }

            case 2: {
                runState2();
                break;
            }

            case 4: {
                runState4();
                break;
            }

            case 5: {
                runState5();
                break;
            }

            case 6: {
                runState6();
                break;
            }

            case 7: {
                runState7();
                break;
            }

            case 8: {
                runState8();
                break;
            }

            case 9: {
                runState9();
                break;
            }

            case 10: {
                runState10();
                break;
            }

            case 11: {
                runState11();
                break;
            }

            case 12: {
                runState12();
                break;
            }

            case 13: {
                runState13();
                break;
            }

            case 14: {
                runState14();
                break;
            }

            case 15: {
                runState15();
                break;
            }

            case 16: {
                runState16();
                break;
            }

            case 17: {
                runState17();
                break;
            }

            case 18: {
                runState18();
                break;
            }

            case 19: {
                runState19();
                break;
            }

            case 20: {
                runState20();
                break;
            }

            case 21: {
                runState21();
                break;
            }

            case 22: {
                runState22();
                break;
            }

            case 23: {
                runState23();
                break;
            }

            case 24: {
                runState24();
                break;
            }

            case 25: {
                runState25();
                break;
            }

            case 26: {
                runState26();
                break;
            }

            case 27: {
                runState27();
                break;
            }

            case 28: {
                runState28();
                break;
            }

            case 29: {
                runState29();
                break;
            }

            case 30: {
                runState30();
                break;
            }

            case 31: {
                runState31();
                break;
            }

            case 32: {
                runState32();
                break;
            }

            case 33: {
                runState33();
                break;
            }

            case 34: {
                runState34();
                break;
            }

            case 35: {
                runState35();
                break;
            }

            case 36: {
                runState36();
                break;
            }

            case 37: {
                runState37();
                break;
            }

            case 38: {
                runState38();
                break;
            }

            case 39: {
                runState39();
                break;
            }

            case 40: {
                runState40();
                break;
            }

            case 41: {
                runState41();
                break;
            }

            case 42: {
                runState42();
                break;
            }

            case 43: {
                runState43();
                break;
            }

            case 44: {
                runState44();
                break;
            }

            case 45: {
                runState45();
                break;
            }

            case 46: {
                runState46();
                break;
            }

            case 47: {
                runState47();
                break;
            }

            // 48 is the highest state any row uses, as source or target, in rows 114 to 118.
            case 48: {
                runState48();
                break;
            }

        }

    }

    /**
     * Field initializers have already allocated the zeroed 119 by 3 array before this body fills
     * it. On the first advance, state 3 has no enter case. If KeyFlags still reports key 79 down,
     * row 2 moves the machine to 0, no leave case runs for 3, GameState.refresh and runState0 run,
     * and key 79 goes to clearKey.
     */
    public TransitionStateMachine() {

        // Rows 0, 69, 70, 1 and 3 chain 0 to 4 to 24 to 1 to 2 to 5, on keys 78, 78, 110, 78 and
        // 79, with one step per advance call.
        transitions[0][0] = 0;
        transitions[0][1] = 4;
        transitions[0][2] = 78;

        transitions[1][0] = 1;
        transitions[1][1] = 2;
        transitions[1][2] = 78;

        // Row 2 is the only row whose source is 3, so it is the only way out of the start state.
        transitions[2][0] = 3;
        transitions[2][1] = 0;
        transitions[2][2] = 79;

        transitions[3][0] = 2;
        transitions[3][1] = 5;
        transitions[3][2] = 79;

        transitions[4][0] = 2;
        transitions[4][1] = 6;
        transitions[4][2] = 80;

        // Rows 3 to 7 and 111 give state 2 six exits, each on its own key, from 79 to 83 and 138.
        transitions[5][0] = 2;
        transitions[5][1] = 7;
        transitions[5][2] = 81;

        transitions[6][0] = 2;
        transitions[6][1] = 8;
        transitions[6][2] = 82;

        transitions[7][0] = 2;
        transitions[7][1] = 9;
        transitions[7][2] = 83;

        // State 5 has nine outgoing rows (8, 13 to 17, 67, 87 and 91), each on a different key, so
        // only key priority by row index matters when several are down.
        transitions[8][0] = 5;
        transitions[8][1] = 2;
        transitions[8][2] = 84;

        // Rows 9 to 11 let key 85 send states 6, 7 and 8 back to 2. Those three states have empty
        // enter cases and no leave case, so only their run hooks do anything.
        transitions[9][0] = 6;
        transitions[9][1] = 2;
        transitions[9][2] = 85;

        transitions[10][0] = 7;
        transitions[10][1] = 2;
        transitions[10][2] = 85;

        transitions[11][0] = 8;
        transitions[11][1] = 2;
        transitions[11][2] = 85;

        transitions[12][0] = 9;
        transitions[12][1] = 2;
        transitions[12][2] = 86;

        transitions[13][0] = 5;
        transitions[13][1] = 11;
        transitions[13][2] = 87;

        transitions[14][0] = 5;
        transitions[14][1] = 12;
        transitions[14][2] = 88;

        transitions[15][0] = 5;
        transitions[15][1] = 42;
        transitions[15][2] = 89;

        transitions[16][0] = 5;
        transitions[16][1] = 14;
        transitions[16][2] = 90;

        transitions[17][0] = 5;
        transitions[17][1] = 15;
        transitions[17][2] = 91;

        transitions[18][0] = 15;
        transitions[18][1] = 5;
        transitions[18][2] = 85;

        transitions[19][0] = 14;
        transitions[19][1] = 16;
        transitions[19][2] = 92;

        transitions[20][0] = 12;
        transitions[20][1] = 5;
        transitions[20][2] = 85;

        transitions[21][0] = 18;
        transitions[21][1] = 19;
        transitions[21][2] = 92;

        transitions[22][0] = 19;
        transitions[22][1] = 20;
        transitions[22][2] = 93;

        transitions[23][0] = 19;
        transitions[23][1] = 18;
        transitions[23][2] = 85;

        transitions[24][0] = 11;
        transitions[24][1] = 21;
        transitions[24][2] = 94;

        transitions[25][0] = 21;
        transitions[25][1] = 43;
        transitions[25][2] = 94;

        transitions[26][0] = 22;
        transitions[26][1] = 11;
        transitions[26][2] = 92;

        transitions[27][0] = 22;
        transitions[27][1] = 5;
        transitions[27][2] = 95;

        transitions[28][0] = 23;
        transitions[28][1] = 24;
        transitions[28][2] = 94;

        transitions[29][0] = 21;
        transitions[29][1] = 11;
        transitions[29][2] = 85;

        transitions[30][0] = 11;
        transitions[30][1] = 5;
        transitions[30][2] = 85;

        transitions[31][0] = 10;
        transitions[31][1] = 25;
        transitions[31][2] = 92;

        transitions[32][0] = 17;
        transitions[32][1] = 25;
        transitions[32][2] = 92;

        transitions[33][0] = 25;
        transitions[33][1] = 17;
        transitions[33][2] = 96;

        // Rows 34 and 35 go from 25 to itself. Both state fields become 25, there is no leave case
        // for 25, and runState25 runs again, so a self-loop re-runs the run hook without any leave
        // work.
        transitions[34][0] = 25;
        transitions[34][1] = 25;
        transitions[34][2] = 78;

        transitions[35][0] = 25;
        transitions[35][1] = 25;
        transitions[35][2] = 97;

        transitions[36][0] = 25;
        transitions[36][1] = 18;
        transitions[36][2] = 98;

        transitions[37][0] = 20;
        transitions[37][1] = 19;
        transitions[37][2] = 92;

        transitions[38][0] = 12;
        transitions[38][1] = 26;
        transitions[38][2] = 99;

        transitions[39][0] = 26;
        transitions[39][1] = 27;
        transitions[39][2] = 94;

        transitions[40][0] = 27;
        transitions[40][1] = 28;
        transitions[40][2] = 100;

        transitions[41][0] = 28;
        transitions[41][1] = 26;
        transitions[41][2] = 78;

        transitions[42][0] = 26;
        transitions[42][1] = 29;
        transitions[42][2] = 101;

        transitions[43][0] = 29;
        transitions[43][1] = 26;
        transitions[43][2] = 102;

        transitions[44][0] = 27;
        transitions[44][1] = 30;
        transitions[44][2] = 103;

        transitions[45][0] = 30;
        transitions[45][1] = 5;
        transitions[45][2] = 92;

        transitions[46][0] = 27;
        transitions[46][1] = 26;
        transitions[46][2] = 78;

        // Row 47 loops 26 to itself on key 85, which in most other states leads back toward 5 or
        // 2.
        transitions[47][0] = 26;
        transitions[47][1] = 26;
        transitions[47][2] = 85;

        transitions[48][0] = 28;
        transitions[48][1] = 30;
        transitions[48][2] = 103;

        transitions[49][0] = 13;
        transitions[49][1] = 41;
        transitions[49][2] = 99;

        transitions[50][0] = 31;
        transitions[50][1] = 31;
        transitions[50][2] = 94;

        transitions[51][0] = 31;
        transitions[51][1] = 31;
        transitions[51][2] = 85;

        transitions[52][0] = 31;
        transitions[52][1] = 32;
        transitions[52][2] = 103;

        transitions[53][0] = 13;
        transitions[53][1] = 5;
        transitions[53][2] = 85;

        transitions[54][0] = 16;
        transitions[54][1] = 33;
        transitions[54][2] = 104;

        transitions[55][0] = 33;
        transitions[55][1] = 34;
        transitions[55][2] = 94;

        transitions[56][0] = 34;
        transitions[56][1] = 35;
        transitions[56][2] = 100;

        transitions[57][0] = 35;
        transitions[57][1] = 36;
        transitions[57][2] = 105;

        transitions[58][0] = 36;
        transitions[58][1] = 37;
        transitions[58][2] = 92;

        transitions[59][0] = 37;
        transitions[59][1] = 39;
        transitions[59][2] = 92;

        // Rows 60 and 61 also loop 33 to itself. Because leavePreviousState has a case for 33,
        // leaveState33 runs before runState33 each time one fires, unlike the self-loops on 25, 26
        // and 31.
        transitions[60][0] = 33;
        transitions[60][1] = 33;
        transitions[60][2] = 78;

        transitions[61][0] = 33;
        transitions[61][1] = 33;
        transitions[61][2] = 97;

        transitions[62][0] = 35;
        transitions[62][1] = 16;
        transitions[62][2] = 92;

        transitions[63][0] = 33;
        transitions[63][1] = 16;
        transitions[63][2] = 83;

        transitions[64][0] = 34;
        transitions[64][1] = 16;
        transitions[64][2] = 106;

        transitions[65][0] = 25;
        transitions[65][1] = 9;
        transitions[65][2] = 107;

        transitions[66][0] = 26;
        transitions[66][1] = 5;
        transitions[66][2] = 108;

        transitions[67][0] = 5;
        transitions[67][1] = 38;
        transitions[67][2] = 109;

        transitions[68][0] = 38;
        transitions[68][1] = 5;
        transitions[68][2] = 102;

        transitions[69][0] = 4;
        transitions[69][1] = 24;
        transitions[69][2] = 78;

        transitions[70][0] = 24;
        transitions[70][1] = 1;
        transitions[70][2] = 110;

        transitions[71][0] = 15;
        transitions[71][1] = 40;
        transitions[71][2] = 111;

        transitions[72][0] = 15;
        transitions[72][1] = 39;
        transitions[72][2] = 112;

        transitions[73][0] = 40;
        transitions[73][1] = 15;
        transitions[73][2] = 113;

        transitions[74][0] = 39;
        transitions[74][1] = 15;
        transitions[74][2] = 113;

        transitions[75][0] = 39;
        transitions[75][1] = 9;
        transitions[75][2] = 114;

        transitions[76][0] = 40;
        transitions[76][1] = 9;
        transitions[76][2] = 115;

        transitions[77][0] = 9;
        transitions[77][1] = 25;
        transitions[77][2] = 116;

        transitions[78][0] = 9;
        transitions[78][1] = 5;
        transitions[78][2] = 107;

        // State 41 is left on key 117 to 31 or on key 120 to 13, and leaveState41 runs on either
        // exit.
        transitions[79][0] = 41;
        transitions[79][1] = 31;
        transitions[79][2] = 117;

        transitions[80][0] = 31;
        transitions[80][1] = 9;
        transitions[80][2] = 118;

        transitions[81][0] = 9;
        transitions[81][1] = 31;
        transitions[81][2] = 119;

        transitions[82][0] = 41;
        transitions[82][1] = 13;
        transitions[82][2] = 120;

        transitions[83][0] = 42;
        transitions[83][1] = 13;
        transitions[83][2] = 92;

        transitions[84][0] = 43;
        transitions[84][1] = 22;
        transitions[84][2] = 121;

        transitions[85][0] = 16;
        transitions[85][1] = 5;
        transitions[85][2] = 85;

        transitions[86][0] = 9;
        transitions[86][1] = 24;
        transitions[86][2] = 122;

        transitions[87][0] = 5;
        transitions[87][1] = 44;
        transitions[87][2] = 123;

        transitions[88][0] = 44;
        transitions[88][1] = 10;
        transitions[88][2] = 124;

        transitions[89][0] = 44;
        transitions[89][1] = 25;
        transitions[89][2] = 125;

        transitions[90][0] = 44;
        transitions[90][1] = 5;
        transitions[90][2] = 126;

        transitions[91][0] = 5;
        transitions[91][1] = 10;
        transitions[91][2] = 127;

        // Row 92 from 19 to 45 shares key 92 with row 21 (18 to 19). Only the row whose source
        // matches the current state applies, so the same press moves one step at a time.
        transitions[92][0] = 19;
        transitions[92][1] = 45;
        transitions[92][2] = 92;

        transitions[93][0] = 45;
        transitions[93][1] = 40;
        transitions[93][2] = 92;

        transitions[94][0] = 10;
        transitions[94][1] = 5;
        transitions[94][2] = 128;

        transitions[95][0] = 17;
        transitions[95][1] = 5;
        transitions[95][2] = 129;

        transitions[96][0] = 19;
        transitions[96][1] = 40;
        transitions[96][2] = 91;

        transitions[97][0] = 39;
        transitions[97][1] = 5;
        transitions[97][2] = 92;

        transitions[98][0] = 40;
        transitions[98][1] = 5;
        transitions[98][2] = 92;

        transitions[99][0] = 26;
        transitions[99][1] = 12;
        transitions[99][2] = 130;

        transitions[100][0] = 36;
        transitions[100][1] = 39;
        transitions[100][2] = 91;

        transitions[101][0] = 24;
        transitions[101][1] = 40;
        transitions[101][2] = 131;

        transitions[102][0] = 24;
        transitions[102][1] = 39;
        transitions[102][2] = 132;

        transitions[103][0] = 9;
        transitions[103][1] = 39;
        transitions[103][2] = 132;

        transitions[104][0] = 9;
        transitions[104][1] = 40;
        transitions[104][2] = 131;

        transitions[105][0] = 32;
        transitions[105][1] = 46;
        transitions[105][2] = 92;

        transitions[106][0] = 46;
        transitions[106][1] = 5;
        transitions[106][2] = 133;

        transitions[107][0] = 16;
        transitions[107][1] = 9;
        transitions[107][2] = 134;

        transitions[108][0] = 9;
        transitions[108][1] = 47;
        transitions[108][2] = 135;

        transitions[109][0] = 47;
        transitions[109][1] = 16;
        transitions[109][2] = 136;

        transitions[110][0] = 9;
        transitions[110][1] = 16;
        transitions[110][2] = 137;

        transitions[111][0] = 2;
        transitions[111][1] = 23;
        transitions[111][2] = 138;

        transitions[112][0] = 24;
        transitions[112][1] = 2;
        transitions[112][2] = 92;

        transitions[113][0] = 14;
        transitions[113][1] = 5;
        transitions[113][2] = 139;

        // State 48 is entered from 10 or from 17 on key 140. Rows 115 and 117 return to those
        // states on different keys, 141 and 142, so the way back is fixed by key, not by
        // previousState.
        transitions[114][0] = 10;
        transitions[114][1] = 48;
        transitions[114][2] = 140;

        transitions[115][0] = 48;
        transitions[115][1] = 10;
        transitions[115][2] = 141;

        transitions[116][0] = 17;
        transitions[116][1] = 48;
        transitions[116][2] = 140;

        transitions[117][0] = 48;
        transitions[117][1] = 17;
        transitions[117][2] = 142;

        transitions[118][0] = 48;
        transitions[118][1] = 5;
        transitions[118][2] = 85;

        // Key 79 is the key of row 2, the only row out of start state 3. Row 3 also uses key 79
        // but applies only in state 2.
        KeyFlags.setKey(79);

        // Assigned last, after the table is complete. State 3 has no run or enter hook and no row
        // leads back into it.
        this.currentState = 3;
    }


    /**
     * advance calls this at the start of each call, so the enter hook runs for the state held
     * before any transition, and it runs on every call. It is public, so outside code can also
     * trigger it. States 3, 19 and 38 have no case, and 6, 7, 8, 20, 29 and 48 have empty cases,
     * so nothing runs for them and no enter hooks exist for them below.
     */
    public final void enterCurrentState() {

        switch (currentState) {

            case 0: {
                enterState0();
                break;
            }

            case 1: {
                enterState1();
                break;
            }

            case 2: {
                enterState2();
                break;
            }

            case 4: {
                enterState4();
                break;
            }

            case 5: {
                enterState5();
                break;
            }

            case 6: {
                break;
            }

            case 7: {
                break;
            }

            case 8: {
                break;
            }

            case 9: {
                enterState9();
                break;
            }

            case 10: {
                enterState10();
                break;
            }

            case 11: {
                enterState11();
                break;
            }

            case 12: {
                enterState12();
                break;
            }

            case 13: {
                enterState13();
                break;
            }

            case 14: {
                enterState14();
                break;
            }

            case 15: {
                enterState15();
                break;
            }

            case 16: {
                enterState16();
                break;
            }

            case 17: {
                enterState17();
                break;
            }

            case 18: {
                enterState18();
                break;
            }

            case 20: {
                break;
            }

            case 21: {
                enterState21();
                break;
            }

            case 22: {
                enterState22();
                break;
            }

            case 23: {
                enterState23();
                break;
            }

            case 24: {
                enterState24();
                break;
            }

            case 25: {
                enterState25();
                break;
            }

            case 26: {
                enterState26();
                break;
            }

            case 27: {
                enterState27();
                break;
            }

            case 28: {
                enterState28();
                break;
            }

            case 29: {
                break;
            }

            case 30: {
                enterState30();
                break;
            }

            case 31: {
                enterState31();
                break;
            }

            case 32: {
                enterState32();
                break;
            }

            case 33: {
                enterState33();
                break;
            }

            case 34: {
                enterState34();
                break;
            }

            case 35: {
                enterState35();
                break;
            }

            case 36: {
                enterState36();
                break;
            }

            case 37: {
                enterState37();
                break;
            }

            case 39: {
                enterState39();
                break;
            }

            case 40: {
                enterState40();
                break;
            }

            case 41: {
                enterState41();
                break;
            }

            case 42: {
                enterState42();
                break;
            }

            case 43: {
                enterState43();
                break;
            }

            case 44: {
                enterState44();
                break;
            }

            case 45: {
                enterState45();
                break;
            }

            case 46: {
                enterState46();
                break;
            }

            case 47: {
                enterState47();
                break;
            }

            case 48: {
                break;
            }

        }

    }


    /**
     * Runs the leave hook of the state just left, chosen from previousState, after currentState
     * already holds the target. Eleven states have hooks (10, 12, 13, 24, 29, 33, 37, 38, 41, 45
     * and 48). 30, 43 and 44 have empty cases and every other state has no case, so leaving them
     * runs nothing.
     */
    private final void leavePreviousState() {

        switch (previousState) {

            case 10: {
                leaveState10();
                break;
            }

            case 12: {
                leaveState12();
                break;
            }

            case 13: {
                leaveState13();
                break;
            }

            case 24: {
                leaveState24();
                break;
            }

            case 29: {
                leaveState29();
                break;
            }

            case 30: {
                break;
            }

            case 33: {
                leaveState33();
                break;
            }

            case 37: {
                leaveState37();
                break;
            }

            case 38: {
                leaveState38();
                break;
            }

            case 41: {
                leaveState41();
                break;
            }

            case 43: {
                break;
            }

            case 44: {
                break;
            }

            case 45: {
                leaveState45();
                break;
            }

            case 48: {
                leaveState48();
                break;
            }

        }

    }


    /**
     * Run hooks are called only from runCurrentState, once each time a row moves the machine into
     * that state, including a row that loops a state to itself.
     */
    public abstract void runState0();

    public abstract void runState1();

    public abstract void runState2();

    public abstract void runState4();

    public abstract void runState5();

    public abstract void runState6();

    public abstract void runState7();

    public abstract void runState8();

    /**
     * Follows a move into 9 from 2, 16, 25, 31, 39 or 40, and previousState tells which one it
     * was.
     */
    public abstract void runState9();

    public abstract void runState10();

    public abstract void runState11();

    public abstract void runState12();

    public abstract void runState13();

    public abstract void runState14();

    public abstract void runState15();

    public abstract void runState16();

    public abstract void runState17();

    public abstract void runState18();

    public abstract void runState19();

    public abstract void runState20();

    public abstract void runState21();

    public abstract void runState22();

    public abstract void runState23();

    public abstract void runState24();

    public abstract void runState25();

    public abstract void runState26();

    public abstract void runState27();

    public abstract void runState28();

    /**
     * Reached only from 26 on key 101 (row 42). Its enter case is empty, and leaving on key 102
     * back to 26 calls leaveState29.
     */
    public abstract void runState29();

    /**
     * Reached from 27 or 28 on key 103. Row 45 leaves it for 5, where the leave case for 30 is
     * empty.
     */
    public abstract void runState30();

    public abstract void runState31();

    public abstract void runState32();

    public abstract void runState33();

    public abstract void runState34();

    public abstract void runState35();

    public abstract void runState36();

    public abstract void runState37();

    public abstract void runState38();

    public abstract void runState39();

    public abstract void runState40();

    public abstract void runState41();

    /**
     * Reached only from 5 on key 89 (row 15), and its only exit is to 13 on key 92 (row 83).
     */
    public abstract void runState42();

    public abstract void runState43();

    public abstract void runState44();

    public abstract void runState45();

    public abstract void runState46();

    public abstract void runState47();

    /**
     * Reached from 10 or 17 on key 140. It has an empty enter case but a leave hook.
     */
    public abstract void runState48();


    /**
     * Enter hooks are called from enterCurrentState on every advance call while the machine sits
     * in that state, including the call on which it leaves. They therefore repeat rather than run
     * once.
     */
    public abstract void enterState0();

    public abstract void enterState1();

    public abstract void enterState2();

    public abstract void enterState4();

    public abstract void enterState5();

    public abstract void enterState9();

    public abstract void enterState10();

    public abstract void enterState11();

    public abstract void enterState12();

    public abstract void enterState13();

    public abstract void enterState14();

    public abstract void enterState15();

    public abstract void enterState16();

    public abstract void enterState17();

    public abstract void enterState18();

    public abstract void enterState21();

    public abstract void enterState22();

    public abstract void enterState23();

    /**
     * Runs while in state 24, which is entered from 4, 9 or 23 and can be left for 1, 2, 39 or 40,
     * each exit also calling leaveState24.
     */
    public abstract void enterState24();

    public abstract void enterState25();

    public abstract void enterState26();

    public abstract void enterState27();

    public abstract void enterState28();

    public abstract void enterState30();

    public abstract void enterState31();

    public abstract void enterState32();

    public abstract void enterState33();

    public abstract void enterState34();

    public abstract void enterState35();

    public abstract void enterState36();

    public abstract void enterState37();

    public abstract void enterState39();

    public abstract void enterState40();

    public abstract void enterState41();

    public abstract void enterState42();

    public abstract void enterState43();

    public abstract void enterState44();

    public abstract void enterState45();

    public abstract void enterState46();

    /**
     * State 47 is reached only from 9 on key 135 and left only for 16 on key 136.
     */
    public abstract void enterState47();


    /**
     * Leave hooks are called from leavePreviousState after previousState and currentState have
     * both been updated, and before GameState.refresh and the target's run hook.
     */
    public abstract void leaveState10();

    public abstract void leaveState12();

    public abstract void leaveState13();

    public abstract void leaveState24();

    public abstract void leaveState29();

    /**
     * Also runs on the self-loops of rows 60 and 61, not only on the moves from 33 to 34 or 16.
     */
    public abstract void leaveState33();

    public abstract void leaveState37();

    public abstract void leaveState38();

    public abstract void leaveState41();

    public abstract void leaveState45();

    /**
     * Runs on each way out of 48: back to 10, back to 17, or to 5 on key 85.
     */
    public abstract void leaveState48();
}
