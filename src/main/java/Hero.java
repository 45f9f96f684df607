/*
 * Animates a figure by stepping through static frame tables whose rows index the shared sprite
 * image table. scrollPage is meant to run once per tick: while BitFlags flag 76 is set it counts
 * ticks against the current frame's delay and calls advanceFrame, and it swaps in a new sequence
 * whenever one of the input flags it polls is set. advanceFrame moves frameIndex according to the
 * bits in flags and starts the moves coded by negative delays; those moves then hold the frame
 * until offsetY or offsetX is done. paint draws the current frame relative to the stage camera and
 * floor, so frames must be set by setSequence or playRange before the first paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite that plays frame sequences. Each frame is a list of rows: row 0 holds
// the frame delay (negative values trigger special moves), every further row is
// {sprite index, x, y}.
public final class Hero extends TextBox {
  /**
   * baseX and baseY are the figure's anchor; paint adds them to the camera x and floor y.
   */
  public int baseX = 0;
  public int baseY = 0;
  /**
   * Changed only by the -1 and -2 moves in advanceFrame, and reset to 0 when they end.
   */
  public int offsetY = 0;
  /**
   * Changed only by the -3 slide, which drives it left and then back to 0.
   */
  public int offsetX = 0;
  /**
   * Set to -1 when a slide starts and to 1 when it turns around at offsetX below -20.
   */
  public int direction;
  /**
   * Current sequence, null until setSequence runs; paint indexes it without a null check.
   */
  private int frames[][][] = null;
  /**
   * Inside advanceFrame it can briefly be -1 or frames.length before being clamped, wrapped or
   * bounced back.
   */
  private int frameIndex = 0;
  private int ticks = 0;
  /**
   * Bits: 2 steps backward, 4 pauses at an end, 8 bounces at both ends, 0x100 loops forward, 0x200
   * with exactly 2 loops backward, 0x10000 is paused, 0x20000 makes the first pause replay frames
   * 0 to 3 instead, 0x1000000 pauses once both end bits 0x2000000 and 0x4000000 are set, and
   * 0x10000000, 0x20000000 and 0x40000000 mark a running rise, drop or slide.
   */
  private int flags;
  /**
   * Static, so the sound is looked up once when the class loads and every Hero shares it.
   */
  private static int soundId = Session.getSound(100, 76, true);
  /**
   * Selects which four input flags scrollPage polls.
   */
  public boolean alternate = false;
  /**
   * Every delay in this and the walk, run, jump, slide, fall and attack tables is positive, so
   * none of them starts a move.
   */
  public static final int idleFrames[][][] = {
   {{10},{23,30,10},{27,50,44}},
   {{1},{24,30,10},{28,50,44}},
   {{1},{23,30,10},{28,50,44}},
   {{1},{24,30,10},{28,50,44}},
   {{1},{23,30,10},{28,50,44}},
   {{1},{24,30,10},{28,50,44}},
   {{1},{23,30,10},{28,50,44}},
   {{5},{23,30,10},{27,50,44}},
   {{1},{23,30,10},{27,50,44},{29,61,74}},
   {{1},{23,30,10},{27,50,44}},
   {{1},{23,30,10},{27,50,44},{29,61,74}},
   {{5},{23,30,10},{27,50,44}},
   {{1},{25,30,10}},
   {{1},{23,30,10},{27,50,44}},
   {{1},{26,30,10}},
   {{1},{23,30,10},{27,50,44}},
   {{1},{25,30,10}},
   {{1},{23,30,10},{27,50,44}},
   {{1},{26,30,10}},
   {{1},{23,30,10},{27,50,44}},
   {{1},{25,30,10}},
   {{5},{23,30,10},{27,50,44}},
   {{1},{23,30,10},{27,50,44},{29,61,74}},
   {{1},{23,30,10},{27,50,44}},
   {{1},{23,30,10},{27,50,44},{29,61,74}},
   {{10},{23,30,10},{27,50,44}}};
  
  public static final int walkFrames[][][] = {
   {{10},{30,30,10}},
   {{1},{30,30,10},{33,53,73}},
   {{1},{30,30,10}},
   {{1},{30,30,10},{33,53,73}},
   {{5},{30,30,10}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{1},{31,30,18},{33,53,81}},
   {{5},{32,30,10},{33,53,73}},
   {{20},{30,30,10}}};
  
  public static final int runFrames[][][] = {
   {{5},{34,30,10},{37,51,57}},
   {{1},{34,30,10},{37,51,57},{36,53,78}},
   {{1},{34,30,10},{37,51,57}},
   {{1},{34,30,10},{37,51,57},{36,53,78}},
   {{4},{34,30,10},{37,51,57}},
   {{1},{35,30,10},{37,51,57},{39,57,76}},
   {{1},{35,28,10},{37,49,57},{40,54,77},{41,18,112}},
   {{1},{34,32,10},{37,53,57},{39,59,76},{41,142,20},{42,18,112}},
   {{1},{35,28,10},{37,49,57},{40,54,77},{41,18,112},{42,142,20},{41,30,10}},
   {{1},{34,32,10},{37,53,57},{39,59,76},{41,142,20},{42,30,10},{41,140,90}},
   {{1},{35,28,10},{37,49,57},{40,54,77},{41,30,10},{42,140,90},{41,18,112}},
   {{1},{34,32,10},{37,53,57},{39,59,76},{42,18,112},{41,142,20},{41,140,90}},
   {{1},{35,28,10},{37,49,57},{40,54,77},{42,18,112},{42,142,20},{41,30,10}},
   {{1},{34,32,10},{37,53,57},{39,59,76},{41,142,20},{42,30,10},{41,140,90}},
   {{1},{35,28,10},{37,49,57},{40,54,77},{41,18,112},{41,30,10},{42,140,90}},
   {{1},{34,32,10},{37,53,57},{39,59,76},{42,18,112},{41,142,20},{41,140,90}},
   {{1},{35,28,10},{37,49,57},{40,54,77},{41,18,112},{42,142,20},{41,30,10}},
   {{1},{34,32,10},{37,53,57},{39,59,76},{41,142,20},{42,30,10},{41,140,90}},
   {{1},{35,28,10},{37,49,57},{40,54,77},{41,30,10},{42,140,90},{41,18,112}},
   {{1},{34,32,10},{37,53,57},{39,59,76},{41,140,90}},
   {{1},{35,28,10},{37,49,57},{40,54,77}},
   {{1},{34,32,10},{37,53,57},{39,59,76}},
   {{5},{34,30,10},{38,51,57}},
   {{4},{35,30,10},{38,51,57}},
   {{4},{34,30,10},{38,51,57}},
   {{4},{35,30,10},{38,51,57}},
   {{4},{34,30,10},{38,51,57}},
   {{1},{34,30,10},{38,51,57},{36,53,78}},
   {{1},{34,30,10},{38,51,57}},
   {{1},{34,30,10},{38,51,57},{36,53,78}},
   {{1},{34,30,10},{38,51,57}}};
  
  public static final int jumpFrames[][][] = {
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,42}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,42}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,42}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,42}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,42}},
   {{5},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{48,54,72},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{48,54,72},{51,50,44}},
   {{5},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{47,30,10}},
   {{1},{44,30,10}},
   {{1},{45,30,10}},
   {{1},{44,30,10}},
   {{4},{46,30,10},{50,62,86},{51,50,44}},
   {{1},{46,30,10},{51,50,44}},
   {{1},{46,30,10},{50,62,86},{51,50,44}},
   {{1},{46,30,10},{51,50,44}},
   {{4},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,85},{52,64,92},{51,50,44}},
   {{1},{43,30,10},{49,88,87},{52,63,95},{51,50,44}},
   {{1},{43,30,10},{49,84,90},{52,65,96},{51,50,44}},
   {{1},{43,30,10},{49,83,88},{52,65,94},{51,50,44}},
   {{1},{43,30,10},{49,83,85},{52,64,92},{51,50,44}},
   {{1},{43,30,10},{49,88,87},{52,63,95},{51,50,44}},
   {{1},{43,30,10},{49,84,90},{52,65,96},{51,50,44}},
   {{5},{43,30,10},{49,83,88},{52,65,94},{51,50,44}}};

  public static final int slideFrames[][][] = {
   {{1},{53,18,40},{58,96,50}},
   {{1},{53,18,40},{58,96,50},{56,98,56}},
   {{1},{53,18,40},{58,96,50}},
   {{1},{53,18,40},{58,96,50},{56,98,56}},
   {{1},{53,18,40},{58,96,50}},
   {{1},{53,18,40},{58,96,48}},
   {{1},{53,18,40},{58,96,50}},
   {{1},{53,18,40},{58,96,48}},
   {{1},{53,18,40},{58,96,50}},
   {{1},{53,18,40},{58,96,48}},
   {{1},{53,18,40},{58,96,50}},
   {{1},{54,18,43},{58,96,53},{57,98,60}},
   {{1},{55,18,40},{58,96,50},{57,98,57}},
   {{1},{54,18,43},{58,96,53},{57,98,60}},
   {{1},{55,18,40},{58,96,50},{57,98,57}},
   {{1},{54,18,43},{58,96,53},{57,98,60}},
   {{1},{55,18,40},{58,96,50},{57,98,57}},
   {{1},{54,18,43},{58,96,53},{57,98,60}},
   {{1},{55,18,40},{58,96,50},{57,98,57}},
   {{1},{54,18,43},{58,96,53},{57,98,60}},
   {{1},{55,18,40},{58,96,50},{57,98,57}},
   {{1},{53,18,40},{58,96,50},{57,98,57}},
   {{1},{53,18,42},{58,96,52},{57,98,59}},
   {{1},{53,18,40},{58,96,50},{57,98,57}},
   {{1},{53,18,42},{58,96,52},{57,98,59}},
   {{1},{53,18,40},{58,96,50},{57,98,57}},
   {{1},{53,18,42},{58,96,52},{57,98,59}},
   {{1},{53,18,40},{58,96,50},{57,98,57}},
   {{1},{53,18,42},{58,96,52},{57,98,59}},
   {{1},{53,18,40},{58,96,50},{57,98,57}},
   {{1},{53,18,42},{58,96,52},{57,98,59}},
   {{1},{53,18,40},{58,96,50}},
   {{1},{53,18,40},{58,96,50},{56,98,56}},
   {{1},{53,18,40},{58,96,50}},
   {{1},{53,18,40},{58,96,50},{56,98,56}},
   {{1},{53,18,40},{58,96,50}}};
  
  public static final int fallFrames[][][] = {
   {{5},{59,18,40}},
   {{1},{59,18,40},{64,96,56}},
   {{1},{59,18,40}},
   {{1},{59,18,40},{64,96,56}},
   {{1},{59,18,40}},
   {{1},{59,18,40},{65,96,56}},
   {{1},{60,18,40}},
   {{10},{61,18,40}},
   {{1},{60,18,40}},
   {{10},{59,18,40},{65,96,56}},
   {{1},{59,18,40},{66,96,56}},
   {{1},{62,18,40},{66,96,56}},
   {{1},{63,18,40},{67,96,56}},
   {{1},{63,18,40},{66,96,56}},
   {{1},{63,18,40},{67,96,56}},
   {{1},{63,18,40},{66,96,56}},
   {{5},{63,18,40},{66,96,56}},
   {{1},{63,18,40},{67,96,56}},
   {{1},{63,18,40},{66,96,56}},
   {{1},{63,18,40},{67,96,56}},
   {{1},{63,18,40},{66,96,56}},
   {{4},{63,18,40},{66,96,56}},
   {{1},{62,18,40},{66,96,56}},
   {{1},{59,18,40},{66,96,56}},
   {{5},{59,18,40}}};

  public static final int attackFrames[][][] = {
   {{10},{69,18,40},{75,90,42}},
   {{1},{69,18,40},{75,90,42},{70,97,58}},
   {{1},{69,18,40},{75,90,42}},
   {{1},{69,18,40},{75,90,42},{70,97,58}},
   {{1},{68,16,40},{74,96,54},{72,98,65}},
   {{1},{69,19,40},{74,100,54},{73,97,57},{41,10,18}},
   {{1},{69,16,40},{74,96,54},{72,98,65},{41,110,96},{42,10,18}},
   {{1},{69,20,40},{74,100,54},{73,99,57},{41,10,18},{42,110,96},{41,12,94}},
   {{1},{69,16,40},{74,96,54},{72,98,65},{41,110,96},{42,12,94},{41,120,20}},
   {{1},{69,20,40},{74,100,54},{73,99,57},{41,12,94},{42,120,20},{41,10,18}},
   {{1},{69,16,40},{74,96,54},{72,98,65},{42,10,18},{41,110,96},{41,120,20}},
   {{1},{69,20,40},{74,100,54},{73,99,57},{42,10,18},{42,110,96},{41,12,94}},
   {{1},{69,16,40},{74,96,54},{72,98,65},{41,110,96},{42,12,94},{41,120,20}},
   {{1},{69,22,40},{74,100,54},{73,101,57},{41,10,18},{41,12,94},{42,120,20}},
   {{1},{69,16,40},{74,96,54},{72,98,65},{42,10,18},{41,110,96},{41,120,20}},
   {{1},{69,22,40},{74,100,54},{73,101,57},{41,10,18},{42,110,96},{41,12,94}},
   {{1},{69,16,40},{74,96,54},{72,98,65},{41,110,96},{42,12,94},{41,120,20}},
   {{1},{69,20,40},{74,100,54},{73,99,57},{41,12,94},{42,120,20},{41,10,18}},
   {{1},{69,16,40},{74,96,54},{72,98,65},{41,120,20}},
   {{1},{69,20,40},{74,100,54}},
   {{1},{69,14,40},{74,96,54},{72,98,65}},
   {{1},{69,18,40},{74,98,54},{71,97,58}},
   {{1},{68,18,40},{74,98,54},{71,97,58}},
   {{1},{69,18,40},{74,98,54},{71,97,58}},
   {{1},{68,18,40},{74,98,54},{71,97,58}},
   {{1},{69,18,40},{74,98,54},{71,97,58}},
   {{1},{68,18,40},{74,98,54},{71,97,58}},
   {{1},{69,18,40},{74,98,54},{71,97,58}},
   {{1},{68,18,40},{74,98,54},{71,97,58}},
   {{5},{68,18,40},{74,98,54}},
   {{1},{68,18,40},{75,90,42},{70,97,58}},
   {{1},{68,18,40},{75,90,42}},
   {{1},{68,18,40},{75,90,42},{70,97,58}}};
  
  private static int speed = 15;
  /**
   * Frame 0 draws nothing; entering frame 1 starts a rise from the height of sprite 109.
   */
  public static final int hurtFrames[][][] = {
   {{1}},
   {{-1},{109,1,89}},
   {{1},{109,1,99}},
   {{1},{109,1,89}}};
  
  /**
   * Frame 1 starts a drop, frame 5 a slide, and frame 4's -10 tells paint to keep frames 4, 5, 8
   * and 11 on screen; the row-less -10 frames last one tick each.
   */
  public static final int pauseFrames[][][] = {
   {{1}},
   {{-2},{110,1,74}},
   {{1},{110,1,89}},
   {{1},{110,1,74}},
   {{-10},{110,1,89}},
   {{-3},{111,236,6}},
   {{-10}},
   {{3},{113,24,148}},{{2},{112,40,162}},
   {{-10}},
   {{3},{117,236,146}},{{2},{116,248,160}},
   {{-10}},
   {{3},{115,27,210}},{{2},{114,40,222}}};

  public static final int stillFrames[][][];

  static {
    // scrollPage returns before polling input while this table plays, so input cannot replace it.
    stillFrames = new int[][][] {
      {{1},{123,34,82},{124,114,234},{122,20,186},{125,0,246},{121,50,298},{120,54,316},{119,60,332},{118,66,344}},
      {{1},{123,34,89},{124,114,237},{122,20,192},{125,0,249},{121,50,302},{120,54,319},{119,60,333},{118,66,344}},
      {{1},{123,34,91},{124,114,239},{122,20,190},{125,0,251},{121,50,300},{120,54,320},{119,60,333},{118,66,344}},
      {{1},{123,34,88},{124,114,237},{122,20,188},{125,0,249},{121,50,298},{120,54,317},{119,60,333},{118,66,344}},
      {{1},{123,34,85},{124,114,235},{122,20,186},{125,0,247},{121,50,296},{120,54,315},{119,60,331},{118,66,344}},
      {{1},{123,34,79},{124,114,229},{122,20,182},{125,0,241},{121,50,294},{120,54,314},{119,60,330},{118,66,344}}};
  }
  
  public Hero(Rect bounds, boolean alternate)
  {
    // frames stays null here, so a sequence must be set before paint or scrollPage.
    super(bounds);
    this.alternate = alternate;
  }
  
  public final void setSequence(int frames[][][], int flags, int frameIndex)
  {

   // Only the third argument differs between the three cases: 30 for hurtFrames, 10 for
   // pauseFrames, 50 otherwise.
   if(frames == hurtFrames) {
   Session.playSound(soundId, 0, 30, 76, true);
   } else {
       if(frames == pauseFrames) {
           Session.playSound(soundId, 0, 10, 76, true);
       } else {
           Session.playSound(soundId, 0, 50, 76, true);
       }
   }
   
   // Runs against the outgoing sequence's flags; with 0x20000 set it plays that sequence's frames
   // 0 to 3 first, but the assignments below overwrite frames, flags, ticks and frameIndex either
   // way.
   togglePause();
   this.frames = frames;
   this.flags = flags;
   // Resetting ticks gives the new first frame its full delay.
   ticks = 0;
   this.frameIndex = frameIndex;
  }
  
  public final void playRange(int frames[][][], int flags, int from, int to)
  {
   // Size is to - from + 1 because both ends are included; from 2 to 5 gives 4 frames.
   int newFrames[][][] = new int[to - from + 1][][];
   int j = 0;
   for (int i=from; i<=to; i++) {
       // The new array holds the same row arrays as the source table; it does not copy them.
       newFrames[j] = frames[i];
       j++;
   }
   setSequence(newFrames, flags, 0);
  }

  public final void scrollPage() {
   // Ticks count only while frames is set and flag 76 is on.
   if (frames != null)
   if (BitFlags.isFlag(76)) {
   ticks++;
   // A frame with delay d lasts d + 1 calls, so delay 10 takes 11 ticks; a negative delay advances
   // on the first call, which also makes a running move step once per tick.
   if (ticks > frames[frameIndex][0][0] && (flags & 0x10000) == 0) {
   advanceFrame();
   ticks = 0;
   }
   }
   // Reached even when frames is null, so input can start the first sequence.
   if (frames == Hero.stillFrames) return;
   // Each set flag restarts its sequence at frame 0; when several are set in one call the last one
   // checked wins, and a flag that stays set restarts the sequence and its sound on every call.
   if (alternate) {
       if (BitFlags.isFlag(51)) {
     // Flags 4 | 0x20000: on reaching the end the sequence replays its first four frames in a
     // bounce that never pauses.
     setSequence(Hero.slideFrames, 4 | 0x20000, 0);
     unpause();
       }
       if (BitFlags.isFlag(52)) {
         setSequence(Hero.attackFrames, 4 | 0x20000, 0);
         unpause();
       }
       if (BitFlags.isFlag(49)) {
         setSequence(Hero.slideFrames, 4 | 0x20000, 0);
         unpause();
       }
       if (BitFlags.isFlag(50)) {
         setSequence(Hero.fallFrames, 4 | 0x20000, 0);
         unpause();
       }
   } else {
       if (BitFlags.isFlag(55)) {
         setSequence(Hero.idleFrames, 4 | 0x20000, 0);
         unpause();
       }
       
       if (BitFlags.isFlag(56)) {
         setSequence(Hero.runFrames, 4 | 0x20000, 0);
         unpause();
       }

       if (BitFlags.isFlag(53)) {
         setSequence(Hero.walkFrames, 4 | 0x20000, 0);
         unpause();
       }

       if (BitFlags.isFlag(54)) {
         setSequence(Hero.jumpFrames, 4 | 0x20000, 0);
         unpause();
       }
   }
  }
  
  private final void advanceFrame()
  {
  // Each running move returns early, so frameIndex stays put until the move finishes.
  if ((flags & 0x10000000) != 0) {
    offsetY -= speed;
    // Starting from the sprite's height, offsetY drops by speed each tick until it is below the
    // row's y, then resets to 0.
    if (offsetY < frames[frameIndex][1][2]) {
      flags &= ~0x10000000;
      offsetY = 0;
    }
    return;
    }
  if ((flags & 0x20000000) != 0) {
    // Rises by speed until it reaches the row's y minus 40; for pauseFrames frame 1 that limit is
    // 74 - 40 = 34.
    offsetY += speed;
    if (offsetY >= frames[frameIndex][1][2]-40) {
      flags &= ~0x20000000;
      offsetY = 0;
    }
    return;
    }
  // Example with a start of 4: 4, -6, -16, -26 (below -20, direction flips), -16, -6, 4, which is
  // at least 0 while moving right, so the slide ends, speed returns to 15 and the sound plays.
  if ((flags & 0x40000000) != 0) {
    offsetY = 0;
    offsetX += direction * speed;
    if (offsetX < -20) {
      direction = 1;
      return;
    }
    if (offsetX >= 0 && direction > 0) {
       flags &= ~0x40000000;
       offsetX = 0;
       speed = 15;
       Session.playSound(soundId, 0, 20, 76, true);
     }
    return;
   }
  // Bit 2 chooses the step direction.
  if ((flags & 2) == 0) {
  frameIndex++;
  }
  else {
  frameIndex--;
  }
  if (frameIndex >= frames.length) {
  // Without 0x100, the index steps back to the last frame, so that frame plays once more before a
  // bounce turns around.
  if ((flags & 0x100) != 0)
    frameIndex = 0;
  else {
    frameIndex--;
    // Bounce example over four frames: 0, 1, 2, 3, 3, 2, 1, 0, 0, 1 and so on; 0x2000000 records
    // that the far end was reached.
    if ((flags & 8) != 0) {
    flags |= 2;
    flags |= 0x2000000;
    }
    else if ((flags & 4) != 0) {
    // With 0x20000 set this swaps in frames 0 to 3 of the current sequence with flags 8 and index
    // 0, and the checks below then run on that new sequence.
    togglePause();
    }
  }
  }
  else if(frameIndex < 0){
  // Only flags exactly 0x202 wrap backward to the last frame; any other bit stops the wrap.
  if(flags == 514) {
    frameIndex = frames.length -1;
  }else{
    frameIndex = 0;
    // 0x4000000 records that the start was reached; both end bits stay set afterward.
    if ((flags & 8) != 0) {
    flags &= ~2;
    flags |= 0x4000000;
    }
    else if (flags == 2) {
    // Only flags exactly 2, stepping backward with no other bits, pause at the start.
    togglePause();
  }
  }
    }
  // Once both ends have been reached, a sequence with 0x1000000 pauses on every later advance.
  if((flags & 0x1000000) != 0 
      && (flags & 0x2000000) != 0
      && (flags & 0x4000000) != 0) {
           togglePause();
  }
  // Markers are skipped when the sequence is paused, including a pause set earlier in this same
  // call.
  if (frames[frameIndex][0][0] == -1 && (flags & 0x10000) == 0) {
  flags |= 0x10000000;
  // The rise starts one sprite height below the anchor.
  offsetY = Images.sprites[frames[frameIndex][1][0]].getHeight();
  }
  if (frames[frameIndex][0][0] == -2 && (flags & 0x10000) == 0) {
  flags |= 0x20000000;
  // Sets the drop's start so the sprite's bottom meets floorY plus the row's y, in stage
  // coordinates.
  offsetY = stage.floorY-Images.sprites[frames[frameIndex][1][0]].getHeight() + frames[frameIndex][1][2];
  }
  if (frames[frameIndex][0][0] == -3 && (flags & 0x10000) == 0) {
  // speed is static, so this 10 applies to every Hero's moves until the slide ends and sets it back
  // to 15.
  flags |= 0x40000000;
  speed = 10;
  direction = -1;
  // Starts the slide at the stage's width minus the row's x.
  offsetX = stage.getWidth()-frames[frameIndex][1][1];
  }
  }

  public final void unpause()
  {
  // Clears only the pause bit; ticks and frameIndex keep their values.
  flags &= ~0x10000;
  }
  
  /**
   * Despite the name, it never clears 0x10000: with 0x20000 set it starts the frames 0 to 3
   * bounce, and otherwise it pauses.
   */
  public final void togglePause()
  {
  if ((flags & 0x20000) != 0) {
    flags &= ~0x20000;
    // Clearing 0x20000 first stops the setSequence inside playRange from coming back here and
    // starting the bounce again.
    playRange(frames, 8, 0, 3);
    return;
  }
  flags |= 0x10000;
  }

  public final void paint(Graphics g, Rect clipRect)
  {
  int x, y;
  Rect clip = new Rect(g);
  // A null clipRect means a full redraw, so the background is painted first.
  if(null == clipRect) {
    stage.drawBackground(g);
  }
  // The parent gets the Rect built from g, not the clipRect argument.
  super.paint(g, clip);
  int entry[][] = frames[frameIndex];
  int length = entry.length;
  Image[] sprite_lib = Images.sprites;
  // Sequences marked with -10 at frame 4 keep earlier frames' images on screen
  if (frames.length > 10)
  {
    int index = 4;
    // Of the tables here, only pauseFrames is longer than 10 frames with -10 at frame 4.
    if (frames[index][0][0] == -10)
    {
      if (frameIndex >= index)
      {
        int []keptRow = frames[index][1];
        // Kept images are drawn at their rows' own coordinates, without the base, camera or
        // offsets.
        g.drawImage(sprite_lib[keptRow[0]], keptRow[1], keptRow[2], g.TOP | g.LEFT);
        if (frameIndex >= 6)
        {
          index = 5;
          keptRow = frames[index][1];
          g.drawImage(sprite_lib[keptRow[0]], keptRow[1], keptRow[2], g.TOP | g.LEFT);
        }
        if (frameIndex >= 8)
        {
          index = 8;
          keptRow = frames[index][1];
          g.drawImage(sprite_lib[keptRow[0]], keptRow[1], keptRow[2], g.TOP | g.LEFT);
        }
        if (frameIndex >= 11)
        {
          index = 11;
          keptRow = frames[index][1];
          g.drawImage(sprite_lib[keptRow[0]], keptRow[1], keptRow[2], g.TOP | g.LEFT);
        }
      }
    }
  }
  // offsetX and offsetY carry any running move, so the whole current frame moves with them.
  x = baseX + stage.cameraX + offsetX;
  y = baseY + stage.floorY + offsetY;
  int []row = null;
  // Row 0 holds the delay, so drawing starts at row 1; a row-less frame draws nothing here.
  for (int i = 1; i < length; i++)
  {
  row = entry[i];
  g.drawImage(sprite_lib[row[0]], x + row[1], y + row[2], g.TOP | g.LEFT);
  }
  // Reapplies the clip captured at the start so later drawing is not limited by clip changes made
  // here.
  clip.applyClip(g);
 }
}
