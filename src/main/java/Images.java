/*
 * Loads game resources from seven packed sections and serves them to the rest of the game. The
 * constructor opens one PackFile per section and reads the offset tables in section 6. loadEntry
 * then cuts one entry out of a section and stores it by kind: sound bytes, images or image bytes,
 * quest records, records, dialogs and texts. Entry 0 of the quest section must be loaded before
 * the shuffle and pick methods, since it brings their index tables. Scene changes drop images the
 * next scene does not use and decode missing ones from cached bytes. Sounds play through a Player
 * that reads this object as its input stream.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * As an InputStream it yields the bytes of soundData[currentSound] from streamPos onward, so a
 * Player can be built on it; as a PlayerListener it reacts to events of the active player.
 */
public final class Images extends InputStream implements PlayerListener
{
    /**
     * Indexed by section number 0 to 6; the same index selects the reader, the loaded count and
     * the offset-table start.
     */
    private final String[] sectionNames = {"snd", "gfx", "quest", "prbl", "dlg", "txt", "nb"};
    /**
     * Passed as the fourth PackFile constructor argument for the section of the same index.
     */
    private final int[] sectionCounts = {1, 10, 1, 1, 1, 10, 1};
    /**
     * Pairs passed as the second and third PackFile constructor arguments.
     */
    private final int[][] sectionRanges = {{13373, 13373}, {23337, 23331}, {7791, 7791}, {77, 77}, {1022, 1022}, {4085, 4080}, {7840, 7840}};
    /**
     * Index 6 is the reader that holds the offset tables; readOffset always reads from it.
     */
    private PackFile[] sectionReaders = new PackFile[7];
    /**
     * Next entry number for sequential loadEntry calls per section; explicit indices leave it
     * unchanged.
     */
    private int[] loadedCounts = new int[7];
    /**
     * Per-section limit; loadEntry returns false once the entry number reaches it.
     */
    private int[] maxCounts = {12, 208, 180, 7, 50, 1490};
    /**
     * Count word at the start of section 6; that many per-section table lengths, in words, follow
     * it.
     */
    private int entryCount = 0;
    /**
     * Byte position in section 6 where each section's offset table begins.
     */
    private int[] offsets = new int[7];
    /**
     * End offset of the last loaded entry, reused as the start of the next sequential entry of the
     * same section.
     */
    private int cachedEnd = 0;
    /**
     * Section of the last loadEntry call, -1 before any, so cachedEnd is only reused within one
     * section.
     */
    private int currentSection = -1;
    /**
     * While true, playSound does nothing but clear pendingSound.
     */
    public boolean muted = false;
    /**
     * The one active player; stopSound closes it and sets it back to null.
     */
    private static Player player  = null;
    /**
     * Read position in soundData[currentSound]; setCurrentSound resets it to 0.
     */
    public int streamPos = 0;
    public static final byte[][] soundData = new byte[12][];

    /**
     * Image indices each scene needs, one row per scene. Value 0 is skipped when freeing, and the
     * last row is the sequence advanceStep decodes one step at a time.
     */
    public static int[][] sceneResources =
        {{5}, {109, 110, 111, 112, 113, 114, 115, 116, 117},
         {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {7, 8, 88, 89, 92, 100, 101, 102, 103, 104, 105, 106},
         {0}, {0}, {17, 84, 85, 96, 97, 98, 99, 94}, {17, 84, 85, 96, 97, 98, 99, 94},
         {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
         {0}, {0}, {92, 100, 101, 102, 103, 104, 105, 106}, {0}, {92, 100, 101, 102, 103, 104, 105, 106}, {92, 100, 101, 102, 103, 104, 105, 106}, {92, 100, 101, 102, 103, 104, 105, 106},
                {92, 100, 101, 102, 103, 104, 105, 106}, {7}, {0}, {93, 95},
         {93, 95}, {7}, {0}, {0}, {0}, {7}, {84, 85, 86, 8, 89, 88}, {0}, {0}, {0, 1, 2, 3, 4, 6, 87, 9, 11, 10, 14, 12, 13, 76, 77, 78, 79, 80, 81, 107, 108, 18, 19, 20, 21, 22, 82, 83, 17, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 118, 119, 120, 121, 122, 123, 124, 125, 15, 16, 90, 91}};
    public static int[] pendingIds = new int[0];
    /**
     * Decoded images by resource number; changeScene and createImage fill and clear slots.
     */
    public static Image[] images = new Image[219];
    /**
     * Still-encoded image bytes from section 1 for entries 6 and up; entries 0 to 5 are decoded at
     * load time.
     */
    public static byte[][] imageData = new byte[209][];
    /**
     * Raw text entries from section 5, read by getText.
     */
    private static byte[][] textData = new byte[1490][];
    /**
     * Raw quest records; the accessors below read fields at fixed byte positions.
     */
    private byte[][] questData = new byte[180][];
    /**
     * Quest index table read with quest entry 0; shuffle results are mapped through it.
     */
    private int[] questOffsets = new int[120];
    /**
     * Item index table read with quest entry 0; pickItem returns values from it.
     */
    private int[] itemOffsets = new int[60];
    /**
     * Ring of the last item picks, relative to their group; -1 marks the next write slot.
     */
    public final int[] recentPicks = new int[10];
    /**
     * Copy of the first 15 shuffle results; containsSlot checks it so a 15-slot fill avoids
     * repeating earlier choices.
     */
    public final int[] selectionSlots = new int[15];
    /**
     * Three groups of six cumulative bounds into questOffsets; buildSlotRange reads
     * sectionBounds[group * 6 + k].
     */
    private int[] sectionBounds = new int[18];
    /**
     * Cumulative upper bounds of the item groups into itemOffsets; a group starts at the previous
     * group's bound, or 0 for group 0.
     */
    private int[] groupBounds = new int[3];
    /**
     * Sequence walked by nextShuffled, previousShuffled and currentShuffled; shuffleSelection may
     * replace the array.
     */
    public static int[] shuffleOrder = new int[30];
    /**
     * Cursor into shuffleOrder, kept within 0 and shuffleSize - 1 by the step methods.
     */
    public static int shufflePos = 0;
    public int shuffleSize;
    public static Random random = new Random();
    public static int pendingSound = -1;
    public int currentSound = 0;
    /**
     * When true, the default shuffleSelection mode lists every quest offset, then every item
     * offset, in table order.
     */
    public static boolean shuffleEnabled = false;
    private byte[][] dialogData = new byte[50][];
    public static int dialogIndex;
    /**
     * Current line of the selected dialog; each line takes 6 bytes after one leading byte.
     */
    private int dialogLine;
    /**
     * Tokens replaced by formatMessage, quotes included; each is matched literally.
     */
    public static final String[] placeholders = new String[]{"\"PLAYER 1\"", "\"PLAYER 2\"", "\"SCORE_1\"", "\"SCORE_2\"", "\"SCORE\""};
    private static byte[][] recordData = new byte[7][];
    /**
     * Position in the last sceneResources row; -1 until advanceStep first runs.
     */
    public int sceneStep = -1;

    /**
     * Reader construction must come first, since the offset-table parsing below reads through
     * reader 6.
     */
    public Images() throws IOException
    {
        int _i = 0;

        while (_i < 7) {
            this.sectionReaders[_i] = new PackFile(this.sectionNames[_i], this.sectionRanges[_i][0], this.sectionRanges[_i][1], this.sectionCounts[_i]);
            _i++;
        }

        // the "nb" pack holds the offset tables of all other sections
        byte[] _ioffs = new byte[4];
        // The first little-endian word gives the number of table-length words that follow.
        this.sectionReaders[6].read(0L, _ioffs);
        this.entryCount = Images.readInt(_ioffs, 0);
        byte[] _toffs = new byte[this.entryCount * 4];
        this.sectionReaders[6].read(4L, _toffs);
        // The first table starts right after the count word and the length words; with entryCount
        // 7, offsets[0] = 32, and if the first length is 13 words, offsets[1] = 32 + 52 = 84.
        this.offsets[0] = (1 + this.entryCount) * 4;
        _i = 4;

        while (_i < this.entryCount * 4) {
            this.offsets[_i / 4] = this.offsets[_i / 4 - 1] + Images.readInt(_toffs, _i - 4) * 4;
            _i += 4;
        }

        // -1 everywhere lets pickItem find slot 0 as the first write position.
        _i = 0;

        while (_i < 10) {
            this.recentPicks[_i] = -1;
            ++_i;
        }

        _i = 0;

        while (_i < this.selectionSlots.length) {
            this.selectionSlots[_i] = -1;
            ++_i;
        }
    }

    public final void prepareSection(int _section) throws IOException
    {
        this.sectionReaders[_section].prepare();
    }

    /**
     * True while sequential loads of the section have not reached its limit, so callers can loop
     * loadEntry(section, -1) while it holds.
     */
    public final boolean hasMore(int _section)
    {
        return this.loadedCounts[_section] < this.maxCounts[_section];
    }

    /**
     * Called by loadEntry after sound entry 11 is cached.
     */
    private final void logLoad()
    {
        System.out.println("Load sx, sy");
    }

    /**
     * Runs in two passes: first it drops references to the old scene's images that the new scene
     * does not list, and only then it decodes the new scene's missing images. Freeing first lets
     * memory be reclaimed before new images are allocated. The lists are compared by nested scans.
     */
    public final void changeScene(int _newScene, int _oldScene)
    {
        Game.repainting = true;
        int _i = 0;

        int _j;
        while (_i < sceneResources[_oldScene].length) {
            if (sceneResources[_oldScene][_i] != 0) {
                boolean _keep = false;
                _j = 0;

                while (_j < sceneResources[_newScene].length) {
                    if (sceneResources[_newScene][_j] == sceneResources[_oldScene][_i]) {
                        _keep = true;
                        break;
                    }

                    ++_j;
                }

                if (!_keep) {
                    images[sceneResources[_oldScene][_i]] = null;
                }
            }

            ++_i;
        }

        // Requests collection between freeing and decoding so released images can be reclaimed
        // before new ones are created.
        System.gc();
        _i = 0;

        // Images whose bytes are not in imageData stay null, because createImage returns without
        // decoding.
        while (_i < sceneResources[_newScene].length) {
            if (images[sceneResources[_newScene][_i]] == null) {
                this.createImage(sceneResources[_newScene][_i]);
            }

            ++_i;
        }

    }

    /**
     * The first call loads all 208 graphics entries in order. Every call then decodes the next
     * image of the last sceneResources row; sceneStep is incremented first, so the first call
     * decodes element 0.
     */
    public final void advanceStep()
    {
        int _i = 0;
        int _s;
        // With _s equal to loadedCounts[1] from 0 up, each call takes the sequential path of
        // loadEntry.
        if (this.sceneStep == -1) {
            _s = 0;

            while (_s < 208) {
                this.loadEntry(1, _s);
                ++_s;
            }
        }

        _s = sceneResources.length - 1;
        ++this.sceneStep;
        this.createImage(sceneResources[_s][this.sceneStep]);
        // Once sceneStep reaches _s, the first five imageData slots are released.
        if (this.sceneStep >= _s) {
            _i = 0;

            for (; _i < 5; ++_i) {
                imageData[_i] = null;
            }

            System.gc();
        }

    }

    /**
     * An entry n spans from word n to word n + 1 of its section's offset table, so a table holds
     * one more word than entries. A load is sequential when _idx is -1 or equals loadedCounts: it
     * takes loadedCounts as the entry number and increments it, even when the limit check then
     * returns false. Any other _idx loads that entry directly. Read errors are only printed, and
     * the method still returns true.
     */
    public final boolean loadEntry(int _section, int _idx)
    {
        int _cached = -1;
        int _n;
        // Example: loadedCounts[5] = 3 and loadEntry(5, -1) loads entry 3 and leaves the count at
        // 4, while loadEntry(5, 7) loads entry 7 and keeps the count at 3.
        if (_idx != -1 && _idx != this.loadedCounts[_section]) {
            _n = _idx;
        } else {
            _n = this.loadedCounts[_section]++;
            // sequential reads can reuse the end offset of the previous entry
            if (this.currentSection == _section) {
                _cached = this.cachedEnd;
            }
            // An explicit index of 0 always reads its start from the table instead of reusing
            // cachedEnd.
            _cached = _idx == 0 ? -1 : _cached;
        }

        if (_n >= this.maxCounts[_section]) {
            return false;
        } else {
            // The start comes from the previous entry's end when cached; otherwise from table word
            // n.
            int _sPos = _cached < 0 ? this.readOffset(_section, _n) : _cached;
            // cachedEnd and currentSection are updated before the read, so they move on even if
            // the read fails.
            this.cachedEnd = this.readOffset(_section, _n + 1);
            this.currentSection = _section;
            int _len = this.cachedEnd - _sPos;
            byte[] _b = new byte[_len];

            try {
                switch (_section) {
                    case 0:
                        System.out.println("Caching sound: " + _n);
                        this.sectionReaders[_section].read(_sPos, _b);
                        soundData[_n] = new byte[_b.length];
                        System.arraycopy(_b, 0, soundData[_n], 0, _b.length);
                        System.out.println("load sounds " + _n);
                        // Entry 11 is the last sound slot, as soundData holds 12.
                        if (_n == 11) {
                            this.logLoad();
                        }
                        break;
                    case 1:
                        this.sectionReaders[_section].read(_sPos, _b);
                        // Example: if bytes 33 to 36 give 100, _lw becomes 112, and the new array
                        // keeps bytes 0 to 32 followed by everything from byte 145, _len - 112
                        // bytes in all. TextMetrics.readMetrics gets the uncut bytes.
                        if (_n < 5) {
                            // cut out the chunk after byte 33 (its length is stored big-endian at 33..36) before decoding
                            int _lw = (_b[33] & 255) << 24;
                            _lw += (_b[34] & 255) << 16;
                            _lw += (_b[35] & 255) << 8;
                            _lw += _b[36] & 255;
                            _lw += 12;
                            byte[] _ft = new byte[_len - _lw];
                            System.arraycopy(_b, 0, _ft, 0, 33);
                            System.arraycopy(_b, 33 + _lw, _ft, 33, _len - _lw - 33);
                            images[_n] = Image.createImage(_ft, 0, _ft.length);
                            TextMetrics.readMetrics(_b, _n);
                        } else if (_n == 5) {
                            images[5] = Image.createImage(_b, 0, _b.length);
                        } else {
                            imageData[_n] = new byte[_b.length];
                            System.arraycopy(_b, 0, imageData[_n], 0, _b.length);
                        }
                        break;
                    case 2:
                        // Entry 0 first reads the four index tables, in this order, since each
                        // readIntArray call passes position -1 instead of a position.
                        if (0 == _n) {
                            this.readIntArray(this.questOffsets);
                            this.readIntArray(this.sectionBounds);
                            this.readIntArray(this.itemOffsets);
                            this.readIntArray(this.groupBounds);
                        }

                        this.sectionReaders[_section].read(_sPos, _b);
                        this.questData[_n] = _b;
                        break;
                    case 3:
                        this.sectionReaders[_section].read(_sPos, _b);
                        recordData[_n] = _b;
                        break;
                    case 4:
                        this.sectionReaders[_section].read(_sPos, _b);
                        this.dialogData[_n] = _b;
                        break;
                    case 5:
                        this.sectionReaders[_section].read(_sPos, _b);
                        textData[_n] = _b;
                    default:
                        break;
                }
            } catch (IOException _e) {
                _e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Decodes one image from its cached bytes and does nothing when there are none, so images
     * decoded in loadEntry are left unchanged.
     */
    public final void createImage(int _idx)
    {
        if (imageData[_idx] == null) {
            return;
        }

        images[_idx] = Image.createImage(imageData[_idx], 0, imageData[_idx].length);
    }

    private final int readOffset(int _section, int _n)
    {
        byte[] _b = new byte[4];
        // Example: if offsets[1] is 84, word n = 2 of section 1 is at byte 92.
        int _pos = this.offsets[_section] + 4 * _n;

        try {
            this.sectionReaders[6].read(_pos, _b);
        } catch (IOException _e) {
            _e.printStackTrace();
        }

        // After a read error the buffer is still zero, so the offset returned is 0.
        return Images.readInt(_b, 0);
    }

    // little-endian 32-bit value
    public static final int readInt(byte[] _a, int _off)
    {
        // Bytes are masked with 255 so negative bytes do not sign-extend; bytes 01 02 00 00 give 1
        // + 2 * 256 = 513.
        int _r = 0;

        for (int _i = _off; _i < _off + 4; ++_i) {
            _r += (_a[_i] & 255) << (_i - _off) * 8;
        }

        return _r;
    }

    /**
     * Clearing pendingSound and the player reference happens even when stopping throws; the error
     * is saved in MainCanvas.lastError for display.
     */
    public static final void stopSound()
    {
        pendingSound = -1;

        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                System.gc();
                System.out.println("sound stopped");
            }
        } catch (Exception _e) {
            MainCanvas.lastError = new StringBuffer().append("stop:").append(_e).toString();
            System.out.println(new StringBuffer().append("exception stop sound ").append(_e).toString());
            player = null;
        }

    }

    public static final void playTone()
    {
        try {
            // Plays a short tone with note 50, a duration of 50 ms and volume 5.
            Manager.playTone(50, 50, 5);
        } catch (Exception _e) {
            System.out.println("exception playtone");
        }

    }

    /**
     * The stream position is reset before the player is created, because the player reads the
     * sound from this object. Sound 9 loops without end. pendingSound is cleared only when setup
     * succeeds, so after an exception it keeps its value.
     */
    public final void playSound(int _idx)
    {
        if (this.muted) {
            pendingSound = -1;
        } else {
            System.out.println(new StringBuffer().append("Playing sound: ").append(_idx).toString());
            MainCanvas.lastError = "play";
            stopSound();

            try {
                this.setCurrentSound(_idx);
                // The player is created on this object itself, so its bytes come from read() and
                // soundData[currentSound].
                player = Manager.createPlayer(this, "audio/midi");
                player.addPlayerListener(this);
                player.realize();
                ((Controllable) player).getControl("javax.microedition.media.control.VolumeControl");
                player.prefetch();
                if (_idx == 9) {
                    player.setLoopCount(-1);
                }

                // After a 100 ms pause, the player is only started when the game is not paused;
                // otherwise it stays prefetched.
                Thread.sleep(100L);
                if (!MainCanvas.paused) {
                    player.start();
                }

                pendingSound = -1;
            } catch (Exception _e) {
                MainCanvas.lastError = new StringBuffer().append("ps").append(_e).toString();
                System.out.println(new StringBuffer().append("exception play sound ").append(_e).toString());
            }

        }
    }

    public final void setCurrentSound(int _soundIndex)
    {
        this.currentSound = _soundIndex;
        this.streamPos = 0;
    }

    /**
     * Follows the InputStream contract: values 0 to 255, then -1 at the end or for a negative
     * position; byte -1 becomes 255.
     */
    public final int read()
    {
        if (this.streamPos >= 0 && this.streamPos < soundData[this.currentSound].length) {
            byte _fv = soundData[this.currentSound][this.streamPos++];
            int _ret = _fv;
            if (_fv < 0) {
                _ret = _fv + 256;
            }

            return _ret;
        } else {
            return -1;
        }
    }

    /**
     * Only events of the current player count; at end of media it is closed, but the static
     * reference is kept until stopSound clears it.
     */
    public final void playerUpdate(Player _player, String _event, Object _evtData)
    {
        if (_player == player) {
            try {
                if (_event == "endOfMedia") {
                    MainCanvas.lastError = "EOM";
                    player.close();
                    System.out.println("player update :  EOM");
                }
            } catch (Exception _e) {
                MainCanvas.lastError = new StringBuffer().append(MainCanvas.lastError).append("exc u ").append(_e.getMessage()).toString();
            }
        }

    }

    /**
     * Decodes the text bytes with the platform default charset and drops the last character, so an
     * entry needs at least one byte.
     */
    public static final String getText(int _i)
    {
        String _f = new String(textData[_i]);
        int _ie = _f.length() - 1;
        _f = _f.substring(0, _ie);
        return _f;
    }

    /**
     * Probes getField with rising indices until it returns null: "a|b" gives 2, and an empty
     * string gives 1, since field 0 is "".
     */
    public static final int countFields(String _f)
    {
        int _n = 0;

        do {
            ++_n;
        } while (null != getField(_f, _n - 1));

        return _n - 1;
    }

    // returns the field with the given index of a '|'-separated string, or null if there is none
    public static final String getField(String _f, int _i)
    {
        // Example: for "a|bc|d" and index 1, the scan stops after "a|" at position 2 and collects
        // "bc". A trailing separator yields an empty last field, and an index past the last field
        // gives null.
        int _z = 0;

        while (0 != _i && _z < _f.length()) {
            if ('|' == _f.charAt(_z)) {
                --_i;
            }

            ++_z;
        }

        if (_i != 0) {
            return null;
        } else {
            String _str = "";

            for (char _c = 0; _z < _f.length() && '|' != (_c = _f.charAt(_z)); ++_z) {
                _str = new StringBuffer().append(_str).append(_c).toString();
            }

            return _str;
        }
    }

    /**
     * Fills the array from the next _r.length little-endian words of the quest reader.
     */
    private final void readIntArray(int[] _r) throws IOException
    {
        byte[] _b = new byte[_r.length * 4];
        this.sectionReaders[2].read(-1L, _b);

        for (int _x = 0; _x < _r.length; ++_x) {
            _r[_x] = Images.readInt(_b, _x * 4);
        }

    }

    /**
     * Little-endian int at bytes 3 to 6 of the quest record.
     */
    public final int getRequired(int _questIndex)
    {
        return Images.readInt(this.questData[_questIndex], 3);
    }

    /**
     * Little-endian int at bytes 7 to 10.
     */
    public final int getReward(int _questIndex)
    {
        return Images.readInt(this.questData[_questIndex], 7);
    }

    public final int getKind(int _questIndex)
    {
        return this.questData[_questIndex][0];
    }

    public final int getGroup(int _questIndex)
    {
        return this.questData[_questIndex][2];
    }

    /**
     * Byte 13 holds the option count; a count of 1 whose only option byte is -1 counts as no
     * options.
     */
    public final int getOptionCount(int _questIndex)
    {
        return 1 == this.questData[_questIndex][13] && -1 == this.questData[_questIndex][14] ? 0 : this.questData[_questIndex][13];
    }

    /**
     * Option bytes start at 14 and are returned as 0 to 255; -1 marks an index past the count or
     * an empty option.
     */
    public final int getOption(int _questIndex, int _oi)
    {
        return _oi < this.getOptionCount(_questIndex) && this.questData[_questIndex][14 + _oi] != -1 ? this.questData[_questIndex][14 + _oi] & 255 : -1;
    }

    public final int getTimer(int _questIndex)
    {
        return this.questData[_questIndex][12];
    }

    public final boolean matchesState(int _questIndex, int _req)
    {
        return this.questData[_questIndex][11] == _req;
    }

    public final int getState(int _qi)
    {
        return this.questData[_qi][11];
    }

    /**
     * Slot records follow the option bytes, 5 bytes each: a 4-byte int, then one byte. With 3
     * options, slot 1's int is at 14 + 3 + 5 = 22.
     */
    public final int getSlotValue(int _questIndex, int _slot)
    {
        int _off = 14 + this.questData[_questIndex][13] + _slot * 4 + _slot;
        return Images.readInt(this.questData[_questIndex], _off);
    }

    /**
     * Reads the fifth byte of the slot record, only for bonus stages; 0xFF gives -1, anything else
     * 0 to 255.
     */
    public final int getSlotOption(int _questIndex, int _slot)
    {
        if (!Images.isBonusStage(_questIndex)) {
            return -1;
        } else {
            int _off = 14 + (this.questData[_questIndex][13] & 255) + _slot * 4 + _slot + 4;
            byte _optype = this.questData[_questIndex][_off];
            return _optype == -1 ? _optype : this.questData[_questIndex][_off] & 255;
        }
    }

    /**
     * True for the quest indices 23 to 27, 63 to 67 and 103 to 107.
     */
    public static final boolean isBonusStage(int _questIndex)
    {
        return _questIndex >= 23 && _questIndex <= 27 ? true : (_questIndex >= 63 && _questIndex <= 67 ? true : _questIndex >= 103 && _questIndex <= 107);
    }

    /**
     * _mode picks the layout: 1 fills 15 slots, 2 fills 10, and other values fill 30 over all three
     * groups, or list every table entry when shuffleEnabled. Each range is filled with distinct
     * random positions, and those positions are then mapped through questOffsets. The first 15
     * results are copied to selectionSlots, and the cursor restarts at 0.
     */
    public final void shuffleSelection(int _srt, int _mode)
    {
        int _rangeCount = 6;
        switch (_mode) {
            case 1:
                this.shuffleSize = 15;
                break;
            case 2:
                shufflePos = 0;
                this.shuffleSize = 10;
                break;
            default:
                // This path fills shuffleOrder with no random draws and returns before the copy to
                // selectionSlots.
                if (shuffleEnabled) {
                    this.shuffleSize = this.questOffsets.length + this.itemOffsets.length;
                    shuffleOrder = new int[this.shuffleSize];
                    int _i = 0;

                    while (_i < this.shuffleSize) {
                        shuffleOrder[_i] = _i;
                        ++_i;
                    }

                    _i = 0;

                    // Positions below questOffsets.length map to quest offsets, the rest to item
                    // offsets.
                    while (_i < this.shuffleSize) {
                        if (_i < this.questOffsets.length) {
                            shuffleOrder[_i] = this.questOffsets[shuffleOrder[_i]];
                        } else {
                            shuffleOrder[_i] = this.itemOffsets[shuffleOrder[_i] - this.questOffsets.length];
                        }

                        ++_i;
                    }

                    shufflePos = 0;
                    return;
                }

                this.shuffleSize = 30;
                _rangeCount = 18;
        }

        // _rangeCount ranges per call: 6 within group _srt, or 18 covering groups 0 to 2.
        int _ti = 0;

        while (_ti < _rangeCount) {
            int[] _result = this.buildSlotRange(_srt, _mode, _ti);
            this.fillRange(_result[0], _result[1], _result[2], _result[3]);
            ++_ti;
        }

        // fillRange stored positions into questOffsets; these become the offsets themselves.
        int _i = 0;

        while (_i < this.shuffleSize) {
            shuffleOrder[_i] = this.questOffsets[shuffleOrder[_i]];
            ++_i;
        }

        System.arraycopy(shuffleOrder, 0, this.selectionSlots, 0, 15);
        shufflePos = 0;
    }

    // returns {first slot, slot count, range low, range high}
    public final int[] buildSlotRange(int _srt, int _mode, int _ti)
    {
        // Each group's six ranges span consecutive sectionBounds values; range 0 starts at the
        // previous group's last bound, or 0. Slot counts are 2, 2, 2, 2, 2, 5 for mode 1 and 1, 1,
        // 1, 2, 2, 3 otherwise, and the default mode gives each group its own 10 slots. Example:
        // _ti 7 in default mode is group 1, range 1, slot 11, bounds sectionBounds[6] to
        // sectionBounds[7].
        int[] _result = new int[]{0, 0, 0, 0};
        switch (_mode) {
            case 1:
                this.shuffleSize = 15;
                switch (_ti) {
                    case 0:
                        _result[0] = 0;
                        _result[1] = 2;
                        _result[2] = _srt == 0 ? 0 : this.sectionBounds[(_srt - 1) * 6 + 5];
                        _result[3] = this.sectionBounds[_srt * 6 + 0];
                        break;
                    case 1:
                        _result[0] = 2;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_srt * 6 + 0];
                        _result[3] = this.sectionBounds[_srt * 6 + 1];
                        break;
                    case 2:
                        _result[0] = 4;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_srt * 6 + 1];
                        _result[3] = this.sectionBounds[_srt * 6 + 2];
                        break;
                    case 3:
                        _result[0] = 6;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_srt * 6 + 2];
                        _result[3] = this.sectionBounds[_srt * 6 + 3];
                        break;
                    case 4:
                        _result[0] = 8;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_srt * 6 + 3];
                        _result[3] = this.sectionBounds[_srt * 6 + 4];
                        break;
                    case 5:
                        _result[0] = 10;
                        _result[1] = 5;
                        _result[2] = this.sectionBounds[_srt * 6 + 4];
                        _result[3] = this.sectionBounds[_srt * 6 + 5];
                }
                break;
            case 2:
                switch (_ti) {
                    case 0:
                        _result[0] = 0;
                        _result[1] = 1;
                        _result[2] = _srt == 0 ? 0 : this.sectionBounds[(_srt - 1) * 6 + 5];
                        _result[3] = this.sectionBounds[_srt * 6 + 0];
                        break;
                    case 1:
                        _result[0] = 1;
                        _result[1] = 1;
                        _result[2] = this.sectionBounds[_srt * 6 + 0];
                        _result[3] = this.sectionBounds[_srt * 6 + 1];
                        break;
                    case 2:
                        _result[0] = 2;
                        _result[1] = 1;
                        _result[2] = this.sectionBounds[_srt * 6 + 1];
                        _result[3] = this.sectionBounds[_srt * 6 + 2];
                        break;
                    case 3:
                        _result[0] = 3;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_srt * 6 + 2];
                        _result[3] = this.sectionBounds[_srt * 6 + 3];
                        break;
                    case 4:
                        _result[0] = 5;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_srt * 6 + 3];
                        _result[3] = this.sectionBounds[_srt * 6 + 4];
                        break;
                    case 5:
                        _result[0] = 7;
                        _result[1] = 3;
                        _result[2] = this.sectionBounds[_srt * 6 + 4];
                        _result[3] = this.sectionBounds[_srt * 6 + 5];
                }
                break;
            default:
                // Range number above 5 selects the group; the remainder selects the range in it.
                int _grp = _ti / 6;
                switch (_ti %= 6) {
                    case 0:
                        _result[0] = _grp * 10 + 0;
                        _result[1] = 1;
                        _result[2] = _grp == 0 ? 0 : this.sectionBounds[(_grp - 1) * 6 + 5];
                        _result[3] = this.sectionBounds[_grp * 6 + 0];
                        break;
                    case 1:
                        _result[0] = _grp * 10 + 1;
                        _result[1] = 1;
                        _result[2] = this.sectionBounds[_grp * 6 + 0];
                        _result[3] = this.sectionBounds[_grp * 6 + 1];
                        break;
                    case 2:
                        _result[0] = _grp * 10 + 2;
                        _result[1] = 1;
                        _result[2] = this.sectionBounds[_grp * 6 + 1];
                        _result[3] = this.sectionBounds[_grp * 6 + 2];
                        break;
                    case 3:
                        _result[0] = _grp * 10 + 3;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_grp * 6 + 2];
                        _result[3] = this.sectionBounds[_grp * 6 + 3];
                        break;
                    case 4:
                        _result[0] = _grp * 10 + 5;
                        _result[1] = 2;
                        _result[2] = this.sectionBounds[_grp * 6 + 3];
                        _result[3] = this.sectionBounds[_grp * 6 + 4];
                        break;
                    case 5:
                        _result[0] = _grp * 10 + 7;
                        _result[1] = 3;
                        _result[2] = this.sectionBounds[_grp * 6 + 4];
                        _result[3] = this.sectionBounds[_grp * 6 + 5];
                }
        }

        return _result;
    }

    /**
     * Only _val is checked, against all 15 selectionSlots.
     */
    private final boolean containsSlot(int _v, int _s, int _val)
    {
        for (int _i = 0; _i < 15; ++_i) {
            if (this.selectionSlots[_i] == _val) {
                return true;
            }
        }

        return false;
    }

    // fills _g slots from _ti with distinct random values in [_lo, _hi)
    public final void fillRange(int _ti, int _g, int _lo, int _hi)
    {
        // _taken marks the positions already used in this range, so the range width must stay
        // below 64. _ii shrinks by one per filled slot.
        long _taken = 0L;
        int _ii = _hi - _lo;
        int _fi = 0;
        if (this.shuffleSize == 15) {
            for (int _ix = _ti; _ix < _ti + _g; ++_ix) {
                int _retries = 10;

                // retry a limited number of times to avoid values already in the selection
                while (true) {
                    // Example: lo 20, hi 26 and a draw of 3 give 23; if the next draw is 3 again,
                    // the probe moves to 4 and gives 24.
                    _fi = this.randomBelow(_ii);

                    // A taken position steps forward to the next free one, wrapping to 0 at the
                    // range width.
                    while ((_taken & 1L << _fi) != 0L) {
                        if (++_fi == _hi - _lo) {
                            _fi = 0;
                        }
                    }

                    // Accepts the value when it is not in selectionSlots, or after 12 tries once
                    // _retries drops below 0.
                    if (!this.containsSlot(0, 0, this.questOffsets[_fi + _lo]) || _retries < 0) {
                        break;
                    }

                    --_retries;
                }

                --_ii;
                shuffleOrder[_ix] = _fi + _lo;
                _taken |= 1L << _fi;
            }

        } else {
            int _ix = _ti;

            while (_ix < _ti + _g) {
                // The draw uses the width before the decrement; the wrap uses the full range width.
                int _lim = _ii--;

                _fi = this.randomBelow(_lim);
                while ((_taken & 1L << _fi) != 0L) {
                    if (++_fi == _hi - _lo) {
                        _fi = 0;
                    }
                }

                shuffleOrder[_ix] = _fi + _lo;
                _taken |= 1L << _fi;
                ++_ix;
            }

        }
    }

    /**
     * Stays at the last element instead of moving past the end: with shuffleSize 10, position 9
     * stays 9.
     */
    public final int nextShuffled()
    {
        shufflePos = ++shufflePos == this.shuffleSize ? this.shuffleSize - 1 : shufflePos;
        return shuffleOrder[shufflePos];
    }

    /**
     * Stays at element 0 instead of moving before the start.
     */
    public final int previousShuffled()
    {
        shufflePos = --shufflePos == -1 ? 0 : shufflePos;
        return shuffleOrder[shufflePos];
    }

    public final int currentShuffled()
    {
        return shuffleOrder[shufflePos];
    }

    // picks a random item of the group, avoiding the last picks where possible
    public final int pickItem(int _grp)
    {
        // _ei is the first -1 slot in the ring, where the pick goes. A drawn value found among the
        // up to 10 slots before it, wrapping, is drawn again, for at most 11 tries. Example:
        // groupBounds {10, 25, 60} and group 1 draw 0 to 14 and return itemOffsets[10 + pick].
        int _lb = 0 == _grp ? 0 : this.groupBounds[_grp - 1];
        int _ub = this.groupBounds[_grp];
        int _ei = 0;

        for (_ei = 0; _ei < 10 && this.recentPicks[_ei] != -1; ++_ei) {
        }

        int _rti = 10;

        int _pi;
        int _li;
        // The loop ends early only when the scan reached _ei - 11, meaning the value was not among
        // the recent picks.
        do {
            _pi = this.randomBelow(_ub - _lb);

            for (_li = _ei - 1; _li > _ei - 1 - 10 && this.recentPicks[_li < 0 ? _li + 10 : _li] != _pi; --_li) {
            }

            --_rti;
        } while (_li != _ei - 1 - 10 && _rti >= 0);

        this.recentPicks[_ei] = _pi;
        _ei = (_ei + 1) % 10;
        // Marking the next slot -1 keeps the write position for the next call, so at most 9
        // earlier picks stay in the ring.
        this.recentPicks[_ei] = -1;
        return this.itemOffsets[_lb + _pi];
    }

    /**
     * Keeps the low 16 bits of a random int, which is never negative, then takes the remainder:
     * nextInt -1 gives 65535 % 10 = 5. _max of 1 or less gives 0.
     */
    public final int randomBelow(int _max)
    {
        if (1 >= _max) {
            return 0;
        } else {
            return (random.nextInt() & '\uffff') % _max;
        }
    }

    /**
     * Line n starts at byte 1 + 6n: a kind byte, a 4-byte int value at +1, and a flag byte at +5.
     */
    public final int getDialogKind()
    {
        return this.dialogData[dialogIndex][1 + this.dialogLine * 6 + 0];
    }

    public final int getDialogValue()
    {
        return Images.readInt(this.dialogData[dialogIndex], 1 + this.dialogLine * 6 + 1);
    }

    public final int getDialogFlag()
    {
        return this.dialogData[dialogIndex][1 + this.dialogLine * 6 + 5];
    }

    /**
     * Only the index is bounded against the 50 dialog slots; the dialog must be loaded before the
     * getters read it.
     */
    public final boolean selectDialog(int _di)
    {
        if (_di >= this.dialogData.length) {
            return false;
        } else {
            dialogIndex = _di;
            this.dialogLine = 0;
            return true;
        }
    }

    public final boolean advanceDialogLine()
    {
        ++this.dialogLine;
        return 1 + this.dialogLine * 6 + 4 >= this.dialogData[dialogIndex].length ? false : true;
    }

    /**
     * Only the first occurrence of each token is replaced, tokens in array order; "SCORE" also
     * takes _s1.
     */
    public static final String formatMessage(int _idx, String _p1, String _p2, int _s1, int _s2)
    {
        String _m = getText(_idx);
        String _sub = "";

        for (int _i = 0; _i < 5; ++_i) {
            int _pos;
            if ((_pos = _m.indexOf(placeholders[_i])) != -1) {
                switch (_i) {
                    case 0:
                        _sub = _p1;
                        break;
                    case 1:
                        _sub = _p2;
                        break;
                    case 2:
                        _sub = Integer.toString(_s1);
                        break;
                    case 3:
                        _sub = Integer.toString(_s2);
                        break;
                    case 4:
                        _sub = Integer.toString(_s1);
                        break;
                    default:
                        break;
                }
                // Splices the value in place of the token and keeps the text on both sides.
                _m = new StringBuffer().append(_m.substring(0, _pos)).append(_sub).append(_m.substring(_pos + placeholders[_i].length(), _m.length())).toString();
            }
        }

        return _m;
    }

    /**
     * Little-endian int at bytes 2 to 5 of the record.
     */
    public static final int getRecordValue(int _rx)
    {
        return Images.readInt(recordData[_rx], 2);
    }

    /**
     * Little-endian int at bytes 7 to 10, used as a text index by matchesCode.
     */
    public static final int getRecordOffset(int _rx)
    {
        return Images.readInt(recordData[_rx], 7);
    }

    /**
     * Byte 6 returned as 0 to 255.
     */
    public static final int getRecordFlag(int _rx)
    {
        return recordData[_rx][6] & 255;
    }

    /**
     * The answer is trimmed and both sides are lowercased, so case and outer spaces do not matter.
     * The expected text is the record's text entry without its last character, as getText drops
     * it.
     */
    public static final boolean matchesCode(int _rx, String _keyInput)
    {
        String _answ = _keyInput.trim().toLowerCase();
        String _expected = getText(getRecordOffset(_rx)).toLowerCase();
        if (_rx != 6) {
            return _answ.equals(_expected);
        } else {
            // record 6 accepts any answer containing 'b', 'g' and 'h'
            boolean _b = false;
            boolean _g = false;
            boolean _h = false;
            int _len = _answ.length();

            // Order and other characters are ignored, so "HgB!" is accepted.
            for (int _i = 0; _i < _len; ++_i) {
                if (_answ.charAt(_i) == 'b') {
                    _b = true;
                } else if (_answ.charAt(_i) == 'g') {
                    _g = true;
                } else if (_answ.charAt(_i) == 'h') {
                    _h = true;
                }
            }

            return _b && _g && _h;
        }
    }
}
