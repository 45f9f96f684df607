/*
 * Keeps settings, card and answer state, five named score slots with times, and progress in static
 * fields, and stores them as one 199-byte record in the "IQBooster" record store. openStore writes
 * defaults when the store is empty and loads the record otherwise. loadRecord and encodeRecord
 * walk the same byte layout in the same order, and saveRecord overwrites record 1 with a fresh
 * encoding. Multi-byte numbers are little-endian, each string takes 8 bytes, and every
 * record-store exception is caught and dropped.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {
    public static String[] slotNames = new String[]{"aaaaa", "bbbbb", "ccccc", "ddddd", "eeeee"};
    public static RecordStore store;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static boolean keysLocked;
    public static boolean hardMode;
    public static byte flags;
    public static byte[] cardOrder;
    public static byte[] answers;
    public static String[] names;
    public static byte[] bestScores;
    public static String[] playerNames;
    public static long[] times;
    public static long elapsedTime;
    public static byte solvedSlots;
    public static int answerMask;

    public static final void openStore() {
        try {
            // Opens the store, creating it if needed; a new store has no records and so takes the
            // default path.
            store = RecordStore.openRecordStore("IQBooster", true);
            if (store.getNumRecords() < 1) {
                // Record layout (199 bytes): flags 1, cardOrder 30, answers 30, names 40, bestScores
                // 5, player names 40, times 40, elapsedTime 8, solvedSlots 1, answerMask 4. This
                // layout must match both loadRecord and encodeRecord.
                byte[] record = new byte[199];
                musicOn = false;
                vibrateOn = false;
                keysLocked = false;
                hardMode = false;
                flags = 0;
                cardOrder = new byte[30];
                answers = new byte[30];

                // -1 marks an empty card or answer position, the same value resetAnswers writes.
                for (int i = 0; i < 30; ++i) {
                    cardOrder[i] = answers[i] = -1;
                }

                names = new String[5];
                bestScores = new byte[5];

                for (int i = 0; i < 5; ++i) {
                    names[i] = new String(slotNames[i]);
                    // Default best scores are 100, 90, 80, 70 and 60. Default times run from 7 to 11
                    // minutes in milliseconds.
                    bestScores[i] = (byte) (100 - i * 10);
                }

                playerNames = new String[5];
                times = new long[5];

                for (int i = 0; i < 5; ++i) {
                    playerNames[i] = new String(slotNames[i]);
                    times[i] = (long) (7 + i) * 60000L;
                }

                elapsedTime = 0L;
                solvedSlots = 0;
                answerMask = 0;
                // Defaults go through encodeRecord, so the first record has the layout later loads
                // expect; as the first record added to the store it gets id 1, the id that
                // loadRecord and saveRecord use.
                encodeRecord(record);
                store.addRecord(record, 0, 199);
            } else {
                loadRecord();
            }

        } catch (Exception e) {
        }
    }

    public static final int readInt(byte[] data, int offset) {
        int value = 0;

        for (int i = offset; i < offset + 4; ++i) {
            // Byte i of the field lands at bit 8*i: bytes 1, 2, 0, 0 give 1 + 2*256 = 513. The &
            // 255 stops a negative byte from sign-extending.
            value += (data[i] & 255) << (i - offset) * 8;
        }

        return value;
    }

    public static final long readLong(byte[] data, int offset) {
        long value = 0L;

        for (int i = offset; i < offset + 8; ++i) {
            // Little-endian, widened to long before the shift so that all 64 bits come back.
            value += (long) (data[i] & 255) << (i - offset) * 8;
        }

        return value;
    }

    public static final void loadRecord() {
        try {
            // If an exception occurs, fields assigned before it keep their new values and the rest
            // are unchanged.
            byte[] record = store.getRecord(1);
            int pos = 0 + 1;
            flags = record[0];
            // Bits 1, 2, 4 and 8 feed musicOn, vibrateOn, keysLocked and hardMode; a flag byte of
            // 13 (binary 1101) turns on all but vibrateOn.
            musicOn = (flags & 1) != 0;
            vibrateOn = (flags & 2) != 0;
            keysLocked = (flags & 4) != 0;
            hardMode = (flags & 8) != 0;
            cardOrder = new byte[30];

            int i;
            for (i = 0; i < 30; ++i) {
                cardOrder[i] = record[pos++];
            }

            answers = new byte[30];

            for (i = 0; i < 30; ++i) {
                answers[i] = record[pos++];
            }

            names = new String[5];

            for (i = 0; i < 5; ++i) {
                // Each name is 8 bytes decoded with the default encoding; the padding spaces
                // written by encodeRecord stay in the string, so "abc" loads back followed by five
                // spaces.
                names[i] = new String(record, pos, 8);
                pos += 8;
            }

            bestScores = new byte[5];

            for (i = 0; i < 5; ++i) {
                bestScores[i] = record[pos++];
            }

            playerNames = new String[5];

            for (i = 0; i < 5; ++i) {
                playerNames[i] = new String(record, pos, 8);
                pos += 8;
            }

            times = new long[5];

            for (i = 0; i < 5; ++i) {
                times[i] = readLong(record, pos);
                pos += 8;
            }

            elapsedTime = readLong(record, pos);
            pos += 8;
            solvedSlots = record[pos++];
            // pos is 195 here, so answerMask comes from the last four bytes, 195 to 198.
            answerMask = readInt(record, pos);
        } catch (Exception e) {
        }

    }

    public static final void saveRecord() {

        try {
            byte[] record = new byte[199];
            encodeRecord(record);
            // Overwrites record 1 in place; the record must already exist, which a successful
            // openStore ensures.
            store.setRecord(1, record, 0, 199);
        } catch (Exception e) {
        }

    }

    private static final void encodeRecord(byte[] record) {
        int pos = 0;
        // flags is rebuilt from the four booleans only, so any other bit loaded into it is dropped
        // on save.
        flags = 0;
        if (musicOn) {
            flags |= 1;
        }

        if (vibrateOn) {
            flags |= 2;
        }

        if (keysLocked) {
            flags |= 4;
        }

        if (hardMode) {
            flags |= 8;
        }

        record[pos++] = flags;

        int i;
        for (i = 0; i < 30; ++i) {
            record[pos++] = cardOrder[i];
        }

        for (i = 0; i < 30; ++i) {
            record[pos++] = answers[i];
        }

        int j;
        for (i = 0; i < 5; ++i) {
            // Each name is cut to its first 8 bytes or padded with spaces (32) up to 8; "aaaaa" is
            // written with three trailing spaces.
            byte[] bytes = names[i].getBytes();

            for (j = 0; j < 8; ++j) {
                if (j >= bytes.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = bytes[j];
                }
            }
        }

        for (i = 0; i < 5; ++i) {
            record[pos++] = bestScores[i];
        }

        for (i = 0; i < 5; ++i) {
            byte[] bytes = playerNames[i].getBytes();

            for (j = 0; j < 8; ++j) {
                if (j >= bytes.length) {
                    record[pos++] = 32;
                } else {
                    record[pos++] = bytes[j];
                }
            }
        }

        long shifted;
        for (i = 0; i < 5; ++i) {
            for (j = 0; j < 8; ++j) {
                // Each long is split low byte first; the shift and & 255 keep every byte exact, so
                // readLong rebuilds the same value.
                shifted = times[i] >> 8 * j;
                record[pos++] = (byte) (shifted & 255L);
            }
        }

        for (i = 0; i < 8; ++i) {
            shifted = elapsedTime >> 8 * i;
            record[pos++] = (byte) (shifted & 255L);
        }

        record[pos++] = solvedSlots;

        for (i = 0; i < 4; ++i) {
            // Written low byte first to match readInt: 0x01020304 is stored as 4, 3, 2, 1.
            record[pos++] = (byte) (answerMask >> 8 * i & 255);
        }

    }

    /**
     * Clears the arrays in memory only; saveRecord must run for the change to persist.
     */
    public static final void resetAnswers() {
        for (int i = 0; i < 30; ++i) {
            answers[i] = cardOrder[i] = -1;
        }

    }

    public static final int getBestScore(int index) {
        // Best scores are stored as signed bytes, so 200 reads back as -56 and is mapped back to
        // 200 here.
        return bestScores[index] < 0 ? 256 + bestScores[index] : bestScores[index];
    }
}
