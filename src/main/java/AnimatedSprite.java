/*
 * Plays frame animations in a widget region. Each frame holds a duration or a negative motion
 * marker in entry 0, then {image index, x, y} parts drawn from ImageStore.images. scroll() runs
 * each tick: it loads the sequence's images, counts ticks while KeyFlags reports 74 down, calls
 * advanceFrame() when a frame expires, and switches sequence on other key codes chosen by
 * secondPlayer. advanceFrame() either steps a slide or sway held in jumpOffset and swayOffset, or
 * moves frameIndex as the bits in flags direct. tickTimer and moveSpeed are static and shared by
 * every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends TextWidget {

	/**
	 * In these key sequences the first part shows for 10 ticks (5 for jump and fall), then a
	 * second part joins it for one or two ticks; crouchFrames holds the same values as
	 * runRightFrames.
	 */
	public static final int[][][] runLeftFrames = { { { 10 }, { 0x17, 15, 5 } }, { { 1 }, { 0x17, 15, 5 }, { 0x18, 31, 38 } } };

	public static final int[][][] runRightFrames = { { { 10 }, { 0x19, 15, 5 } }, { { 1 }, { 0x19, 15, 5 }, { 0x1A, 33, 37 } } };

	public static final int[][][] jumpFrames = { { { 5 }, { 0x1B, 15, 5 } }, { { 2 }, { 0x1B, 15, 5 }, { 0x1C, 31, 40 } } };

	public static final int[][][] crouchFrames = { { { 10 }, { 0x19, 15, 5 } }, { { 1 }, { 0x19, 15, 5 }, { 0x1A, 33, 37 } } };

	public static final int[][][] slideFrames = { { { 10 }, { 0x1D, 9, 20 } }, { { 1 }, { 0x1D, 9, 20 }, { 0x1E, 49, 31 } } };

	public static final int[][][] slideAltFrames = { { { 10 }, { 0x1F, 9, 20 } }, { { 2 }, { 0x1F, 9, 20 }, { 0x1E, 49, 31 } } };

	public static final int[][][] fallFrames = { { { 5 }, { 0x20, 11, 20 } }, { { 2 }, { 0x20, 11, 20 }, { 0x21, 51, 30 } } };

	/**
	 * Frame 0 draws nothing, frame 1's -1 slides the part up into place, and frames 2 and 3 then
	 * bob it between y 47 and 42.
	 */
	public static final int[][][] idleFrames = { { { 1 } }, { { -1 }, { 0x42, 0, 42 } }, { { 1 }, { 0x42, 0, 47 } },
			{ { 1 }, { 0x42, 0, 42 } } };

	/**
	 * While this sequence is set, scroll() ignores all key codes.
	 */
	public static final int[][][] finalFrames = { { { 1 }, { 0x50, 17, 41 }, { 0x51, 57, 117 }, { 0x4F, 10, 93 }, { 0x52, 0, 123 },
			{ 0x4E, 25, 149 }, { 0x4D, 27, 158 }, { 0x4C, 30, 166 }, { 0x4B, 33, 172 } }, { { 1 }, { 0x50, 17, 48 }, { 0x51, 57, 120 },
			{ 0x4F, 10, 99 }, { 0x52, 0, 126 }, { 0x4E, 25, 153 }, { 0x4D, 27, 161 }, { 0x4C, 30, 167 }, { 0x4B, 33, 172 } },
			{ { 1 }, { 0x50, 17, 50 }, { 0x51, 57, 122 }, { 0x4F, 10, 97 }, { 0x52, 0, 128 }, { 0x4E, 25, 151 }, { 0x4D, 27, 162 },
			{ 0x4C, 30, 167 }, { 0x4B, 33, 172 } }, { { 1 }, { 0x50, 17, 47 }, { 0x51, 57, 120 }, { 0x4F, 10, 95 }, { 0x52, 0, 126 },
			{ 0x4E, 25, 149 }, { 0x4D, 27, 159 }, { 0x4C, 30, 167 }, { 0x4B, 33, 172 } }, { { 1 }, { 0x50, 17, 44 }, { 0x51, 57, 118 },
			{ 0x4F, 10, 93 }, { 0x52, 0, 124 }, { 0x4E, 25, 147 }, { 0x4D, 27, 157 }, { 0x4C, 30, 165 }, { 0x4B, 33, 172 } },
			{ { 1 }, { 0x50, 17, 38 }, { 0x51, 57, 112 }, { 0x4F, 10, 89 }, { 0x52, 0, 118 }, { 0x4E, 25, 145 }, { 0x4D, 27, 156 },
			{ 0x4C, 30, 164 }, { 0x4B, 33, 172 } } };

	/**
	 * Frames 4, 5, 8 and 11 stay drawn by paint() once reached; the -10 frames leave on their
	 * first counted tick, and frames 6, 9 and 12 add no parts.
	 */
	public static final int[][][] actionFrames = { { { 1 } }, { { -2 }, { 0x43, 0, 42 } }, { { 1 }, { 0x43, 0, 37 } },
			{ { 1 }, { 0x43, 0, 42 } }, { { -10 }, { 0x43, 0, 42 } }, { { -3 }, { 0x44, 118, 6 } }, { { -10 } }, { { 5 }, { 0x46, 12, 74 } },
			{ { 3 }, { 0x45, 20, 81 } }, { { -10 } }, { { 5 }, { 0x4A, 118, 73 } }, { { 3 }, { 0x49, 124, 80 } }, { { -10 } },
			{ { 5 }, { 0x48, 14, 106 } }, { { 3 }, { 0x47, 20, 111 } } };

	/**
	 * Pixels per step of a slide or sway; a -3 frame sets it to 3 for every instance.
	 */
	private static int moveSpeed = 4;

	private int[][][] frames = null;

	// bit 0x10000 pauses the animation, 0x20000 marks a sequence that falls back to the idle frames
	private int flags;

	private int frameIndex = 0;

	private int frameTicks = 0;

	/**
	 * One Clock handle shared by every instance; setSequence and the end of a sway reconfigure it.
	 */
	private static int tickTimer = Clock.start(100, 74, true);

	public int offsetX = 0;

	public int offsetY = 0;

	public int jumpOffset = 0;

	public int swayOffset = 0;

	public int swayDirection;

	public boolean secondPlayer;

	/**
	 * pause() runs against the old sequence and flags; whatever it sets is then replaced.
	 * Assigning flags = newFlags clears the pause bit unless newFlags sets it.
	 */
	public final void setSequence(final int[][][] seq, final int newFlags, final int startFrame) {

		// The sequence is matched by reference: idle gets 30, action gets 10, and anything else
		// gets 100, including a copy made by setSequenceRange.
		if (seq == idleFrames) {

			Clock.configure(tickTimer, 0, 30, 74, true);

		} else if (seq == actionFrames) {

			Clock.configure(tickTimer, 0, 10, 74, true);

		} else {

			Clock.configure(tickTimer, 0, 100, 74, true);
		}

		pause();

		frames = seq;

		flags = newFlags;

		frameTicks = 0;

		frameIndex = startFrame;
	}

	/**
	 * Copies references to frames start..end inclusive and plays them from frame 0; for example
	 * (seq, 8, 0, 1) makes frames 0 and 1 ping-pong.
	 */
	public final void setSequenceRange(final int[][][] seq, final int newFlags, final int start, final int end) {

		final int[][][] subSeq = new int[end - start + 1][][];

		int si = 0;

		for (int i = start; i <= end; ++i) {

			subSeq[si] = seq[i];

			++si;
		}

		setSequence(subSeq, newFlags, 0);
	}

	/**
	 * Clears only the pause bit, so playback continues from the same frame and tick count.
	 */
	public final void resume() {

		flags &= ~0x10000;
	}

	/**
	 * With 0x20000 set, the nested setSequence calls pause() again, which now only sets the pause
	 * bit before flags becomes 8, so the fallback runs unpaused.
	 */
	public final void pause() {

		if ((flags & 0x20000) != 0) {

			flags &= ~0x20000;

			setSequenceRange(frames, 8, 0, 1);

		} else {

			flags |= 0x10000;
		}
	}

	/**
	 * While a motion bit (0x10000000, 0x20000000 or 0x40000000) is set, only that motion steps and
	 * frameIndex stays put; the starting frame's negative duration makes scroll() call this on
	 * each counted tick.
	 */
	private final void advanceFrame() {

		// For a part at y 42 in an image 60 tall, jumpOffset goes 60, 56, 52, 48, 44, 40, then
		// returns to 0 once it is below 42.
		if ((flags & 0x10000000) != 0) {

			jumpOffset -= moveSpeed;

			if (jumpOffset < frames[frameIndex][1][2]) {

				flags &= ~0x10000000;

				jumpOffset = 0;
			}

		} else if ((flags & 0x20000000) != 0) {

			jumpOffset += moveSpeed;

			if (jumpOffset >= frames[frameIndex][1][2] - 40) {

				flags &= ~0x20000000;

				jumpOffset = 0;
			}

		} else if ((flags & 0x40000000) != 0) {

			jumpOffset = 0;

			// With an area 176 wide and part x 118, swayOffset starts at 58, falls by 3 to -23,
			// turns, and climbs back to 1, where the sway ends.
			swayOffset += swayDirection * moveSpeed;

			if (swayOffset < -20) {

				swayDirection = 1;

			} else if (swayOffset >= 0 && swayDirection > 0) {

				flags &= ~0x40000000;

				swayOffset = 0;

				Clock.configure(tickTimer, 0, 20, 74, true);
			}

		} else {

			if ((flags & 2) == 0) {

				++frameIndex;

			} else {

				--frameIndex;
			}

			// Past the end, 0x100 wraps to frame 0; otherwise the last frame holds, and bit 8
			// turns back (marking 0x2000000) or bit 4 pauses.
			if (frameIndex >= frames.length) {

				if ((flags & 0x100) != 0) {

					frameIndex = 0;

				} else {

					--frameIndex;

					if ((flags & 8) != 0) {

						flags |= 2;

						flags |= 0x2000000;

					} else if ((flags & 4) != 0) {

						pause();
					}
				}

			} else if (frameIndex < 0) {

				// Only flags exactly equal to 2|0x200 wrap to the last frame, and only flags
				// exactly equal to 2 pause; other values clamp to frame 0, where bit 8 turns
				// forward (marking 0x4000000).
				if (flags == (2 | 0x200)) {

					frameIndex = frames.length - 1;

				} else {

					frameIndex = 0;

					if ((flags & 8) != 0) {

						flags &= ~2;

						flags |= 0x4000000;

					} else if (flags == 2) {

						pause();
					}
				}
			}

			// With 0x1000000 set, a ping-pong stops once it has hit both ends.
			if ((flags & 0x1000000) != 0 && (flags & 0x2000000) != 0 && (flags & 0x4000000) != 0) {

				pause();
			}

			// A motion starts only while the pause bit is clear, so a pause() call above keeps it
			// from starting.
			if (frames[frameIndex][0][0] == -1 && (flags & 0x10000) == 0) {

				flags |= 0x10000000;

				jumpOffset = ImageStore.images[frames[frameIndex][1][0]].getHeight();
			}

			if (frames[frameIndex][0][0] == -2 && (flags & 0x10000) == 0) {

				flags |= 0x20000000;

				jumpOffset = area.top - ImageStore.images[frames[frameIndex][1][0]].getHeight() + frames[frameIndex][1][2];
			}

			if (frames[frameIndex][0][0] == -3 && (flags & 0x10000) == 0) {

				flags |= 0x40000000;

				moveSpeed = 3;

				swayDirection = -1;

				swayOffset = area.width() - frames[frameIndex][1][1];
			}
		}
	}

	/**
	 * Requires a sequence to be set; a null dirty region narrows the clip to area, and the clip
	 * saved in old is restored at the end.
	 */
	public final void paint(final Graphics g, final Region dirty) {

		final Region old = new Region(g);

		if (null == dirty) {

			area.applyClip(g);
		}

		super.paint(g, old);

		final int[][] frame = frames[frameIndex];

		final int size = frame.length;

		final Image[] images = ImageStore.images;

		// For actionFrames, reached frames 4, 5, 8 and 11 are redrawn at their raw x and y,
		// without area or any offsets.
		if (frames.length > 10 && frames[4][0][0] == -10 && frameIndex >= 4) {

			g.drawImage(images[frames[4][1][0]], frames[4][1][1], frames[4][1][2], Graphics.TOP | Graphics.LEFT);

			if (frameIndex >= 6) {

				g.drawImage(images[frames[5][1][0]], frames[5][1][1], frames[5][1][2], Graphics.TOP | Graphics.LEFT);
			}

			if (frameIndex >= 8) {

				g.drawImage(images[frames[8][1][0]], frames[8][1][1], frames[8][1][2], Graphics.TOP | Graphics.LEFT);
			}

			if (frameIndex >= 11) {

				g.drawImage(images[frames[11][1][0]], frames[11][1][1], frames[11][1][2], Graphics.TOP | Graphics.LEFT);
			}
		}

		final int x = offsetX + area.left + swayOffset;

		final int y = offsetY + area.top + jumpOffset;

		// entry 0 of a frame holds its duration, the rest are image parts
		for (int i = 1; i < size; ++i) {

			g.drawImage(images[frame[i][0]], x + frame[i][1], y + frame[i][2], Graphics.TOP | Graphics.LEFT);
		}

		old.applyClip(g);
	}

	public AnimatedSprite(final Region r, final boolean secondPlayer) {

		super(r);

		this.secondPlayer = secondPlayer;
	}

	public final void scroll() {

		// Frame images freed by ImageStore.releaseImages while the canvas was hidden are decoded
		// again before they are used.
		for (int f = 0; frames != null && f < frames.length; ++f) {
			for (int i = 1; i < frames[f].length; ++i) {
				Engine.resources.ensureImage(frames[f][i][0]);
			}
		}

		// A frame leaves once frameTicks exceeds its duration, so a duration of 10 shows it for 11
		// counted ticks.
		if (frames != null && KeyFlags.isKeyDown(74)) {

			++frameTicks;

			if (frameTicks > frames[frameIndex][0][0] && (flags & 0x10000) == 0) {

				advanceFrame();

				frameTicks = 0;
			}
		}

		if (frames == finalFrames) {

			return;
		}

		// Each code restarts a sequence with 0x20000|4, which plays one forward pass and then has
		// pause() fall back to ping-ponging its first two frames; if several codes are down, the
		// last one checked wins.
		if (secondPlayer) {

			if (KeyFlags.isKeyDown(49)) {

				setSequence(slideFrames, 0x20000 | 4, 0);

				resume();
			}

			if (KeyFlags.isKeyDown(50)) {

				setSequence(fallFrames, 0x20000 | 4, 0);

				resume();
			}

			if (KeyFlags.isKeyDown(47)) {

				setSequence(slideFrames, 0x20000 | 4, 0);

				resume();
			}

			if (KeyFlags.isKeyDown(48)) {

				setSequence(slideAltFrames, 0x20000 | 4, 0);

				resume();
			}

		} else {

			if (KeyFlags.isKeyDown(53)) {

				setSequence(runLeftFrames, 0x20000 | 4, 0);

				resume();
			}

			if (KeyFlags.isKeyDown(54)) {

				setSequence(jumpFrames, 0x20000 | 4, 0);

				resume();
			}

			if (KeyFlags.isKeyDown(51)) {

				setSequence(runRightFrames, 0x20000 | 4, 0);

				resume();
			}

			if (KeyFlags.isKeyDown(52)) {

				setSequence(crouchFrames, 0x20000 | 4, 0);

				resume();
			}
		}
	}

}
