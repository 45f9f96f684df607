/**
 * Holds up to 320 on/off flags packed in five longs, with flag k stored in bit k % 64 of word k /
 * 64. setKey acts only on a clear flag, so setting a flag that is already set changes nothing. For
 * flags 77 and up, setKey also scans the 115-row StateMachine.transitionTable and stores in
 * pendingTransition the last row whose column 0 equals currentState and column 2 equals the flag.
 * saveKeys takes a snapshot of the words, restoreKeys(0) clears every flag set in that snapshot,
 * and consumeKey trades one set flag for another.
 */
public final class KeyFlags {
    private static final long[] keyBits = new long[5];
    private static long[] savedKeyBits = new long[5];

    public static final void setKey(int key) {
        if ((keyBits[key / 64] & 1L << key % 64) == 0L) {
            keyBits[key / 64] |= 1L << key % 64;
            // flags from 77 upward are events matched against the transition table
            if (key >= 77) {
                for (int row = 0; row < 115; ++row) {
                    if (StateMachine.transitionTable[row][0] == StateMachine.currentState && StateMachine.transitionTable[row][2] == key) {
                        StateMachine.pendingTransition = row;
                    }
                }
            }
        }
    }

    public static final void clearKey(int key) {
        keyBits[key / 64] &= ~(1L << key % 64);
    }

    public static final boolean isKeyDown(int key) {
        return (keyBits[key / 64] & 1L << key % 64) != 0L;
    }

    public static final void saveKeys() {
        for (int i = 0; i < 5; ++i) {
            savedKeyBits[i] = keyBits[i];
        }
    }

    public static final void restoreKeys(int mode) {
        switch (mode) {
            case 0:
                for (int i = 0; i < 5; ++i) {
                    keyBits[i] &= ~savedKeyBits[i];
                }
        }
    }

    public static final boolean consumeKey(int key, int nextKey) {
        if (isKeyDown(key)) {
            clearKey(key);
            setKey(nextKey);
            return true;
        } else {
            return false;
        }
    }
}
