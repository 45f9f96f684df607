/*
 * Loads up to five bitmap fonts and measures and draws text with them. load() fills static
 * per-font tables of character codes, glyph blocks, heights and space widths. findGlyph()
 * binary-searches those codes for textWidth(), wrapIndices() and drawGlyph(). Glyphs are drawn as
 * clipped windows onto the sheet ImageStore.images[fid], so that sheet must sit at the font's own
 * index.
 */
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	/**
	 * Each glyph block holds a part count and two bytes summed plus 1 into the advance, then per
	 * part a source x, source y, width and height (unsigned) and a signed destination x and y.
	 */
	private static final byte[][][]	glyphData	= new byte[5][][];

	private static final char[][] glyphChars = new char[5][];

	public static final int[] heights = new int[5];

	public static final int[] spaceWidths = new int[5];

	/**
	 * Returns false if four marker bytes before 0x29 differ; otherwise it reads a little-endian
	 * 16-bit count and height, then one record per glyph.
	 */
	public static final boolean load(final byte[] fileData, final int fontIndex) {

		int position = 0x29;

		if (0x66 != fileData[position - 4] || 0x4F != fileData[position - 3] || 0x4E != fileData[position - 2]
				|| 0x54 != fileData[position - 1]) {

			return false;
		}

		final char charCount = toChar(fileData[position], fileData[position + 1]);

		glyphChars[fontIndex] = new char[charCount];

		glyphData[fontIndex] = new byte[charCount][];

		position += 2;

		heights[fontIndex] = toChar(fileData[position], fileData[position + 1]);

		switch (fontIndex) {

			case 2: {

				spaceWidths[fontIndex] = 5;

				break;
			}

			case 4: {

				spaceWidths[fontIndex] = 6;

				break;
			}

			default: {

				spaceWidths[fontIndex] = 2;

				break;
			}

		}

		position += 2;

		// Each record is a 2-byte code followed by its block; 2 parts make a 15-byte block, so 17
		// bytes in all.
		for (int i = 0; i < charCount; ++i) {

			final char c = toChar(fileData[position], fileData[position + 1]);

			glyphChars[fontIndex][i] = c;

			position += 2;

			final byte partCount;

			// 3 header bytes followed by 6 bytes per glyph part
			final int blockLength = (partCount = fileData[position]) * 6 + 3;

			glyphData[fontIndex][i] = new byte[blockLength];

			System.arraycopy(fileData, position, glyphData[fontIndex][i], 0, blockLength);

			final int limit = 4;

			for (int j = 0; j < partCount; ++j) {

				for (int k = 1; k <= limit; ++k) {

					glyphData[fontIndex][i][glyphData[fontIndex][i].length - j * 6 - 2 - k] = (byte) unsigned(glyphData[fontIndex][i][glyphData[fontIndex][i].length
							- j * 6 - 2 - k]);
				}
			}

			position += blockLength;
		}

		return true;
	}

	/**
	 * Codes must be ascending; returns -1 when the range closes without a match.
	 */
	private static final int findGlyph(final char c, final int fid) {

		final char[] glyphs = glyphChars[fid];

		int low = 0;

		int high = glyphs.length - 1;

		while (true) {

			final int mid = (low + high) / 2;

			final char found = glyphs[mid];

			if (found == c) {

				return mid;
			}

			if (low >= high) {

				break;
			}

			if (found < c) {

				low = mid + 1;

			} else if (found > c) {

				high = mid - 1;
			}
		}

		return -1;
	}

	/**
	 * A '|' missing from the font adds nothing and any other missing character adds 5; block bytes
	 * 1 and 6 give an advance of 8.
	 */
	public static final int textWidth(final String text, final int fid) {

		int width = 0;

		for (int i = 0; i < text.length(); ++i) {

			final char c;

			if ((c = text.charAt(i)) == ' ') {

				width += spaceWidths[fid];

			} else {

				final int index;
				if ((index = findGlyph(c, fid)) == -1) {

					if (c != '|') {

						final int defaultWidth = 5;

						width += defaultWidth;
					}

				} else {

					width += glyphData[fid][index][2] + 1 + glyphData[fid][index][1];
				}
			}
		}

		return width;
	}

	public static final int getHeight(final int fid) {

		return heights[fid];
	}

	/**
	 * Keeps the widest of the parts ImageStore.getPart returns for 0, 1, 2 and so on until it
	 * returns null.
	 */
	public static final int maxLineWidth(final String text, final int fid) {

		int maxWidth = 0;

		int lineIndex = 0;

		String line = ImageStore.getPart(text, 0);

		while (null != line) {

			final int lineWidth = textWidth(ImageStore.getPart(text, lineIndex), fid);

			if (maxWidth < lineWidth) {

				maxWidth = lineWidth;
			}

			++lineIndex;

			line = ImageStore.getPart(text, lineIndex);
		}

		return maxWidth;
	}

	/**
	 * Returns 0, then each '|' index or wrapped word start, then the length; 'ab cd' in a region
	 * that fits 'ab ' but not 'ab c' gives {0, 3, 5}, and empty text gives {0}.
	 */
	public static final int[] wrapIndices(final String text, final Region region, final int fid) {

		final int textLength;

		if ((textLength = text.length()) == 0) {

			final int[] zeroResult = new int[1];

			return zeroResult;
		}

		final int[] breaks = new int[textLength];

		String lineBuffer = new String("");

		String wordBuffer = new String("");

		int breakCount = 0;

		int spacePos = -1;

		breaks[0] = 0;

		for (int i = 0; i < text.length(); ++i) {

			final char c = text.charAt(i);

			lineBuffer = new StringBuffer().append(lineBuffer).append(c).toString();

			wordBuffer = new StringBuffer().append(wordBuffer).append(c).toString();

			if (c == '|') {

				lineBuffer = "";

				wordBuffer = "";

				breaks[++breakCount] = i;

			} else {

				if (c == ' ') {

					wordBuffer = "";

					spacePos = i;
				}

				// Wrapping needs a space since the last break, so a word wider than the region
				// stays whole.
				if (region.width() < textWidth(lineBuffer, fid) && spacePos >= 0) {

					breaks[++breakCount] = spacePos + 1;

					lineBuffer = wordBuffer;

					spacePos = -1;
				}
			}
		}

		final int slack = 2;

		final int[] wrapped = new int[breakCount + slack];

		System.arraycopy(breaks, 0, wrapped, 0, breakCount + 1);

		wrapped[wrapped.length - 1] = text.length();

		return wrapped;
	}

	/**
	 * A missing character draws a red box 4 wide and advances 5; the colour and clip of g stay
	 * changed afterwards.
	 */
	private static final int drawGlyph(final char c, final int x, final int y, final Graphics g, final int fid) {

		final int glyphIndex;

		if ((glyphIndex = findGlyph(c, fid)) < 0) {

			g.setColor(0xFF0000);

			final int w = 4;

			g.fillRect(x, y, w, getHeight(fid));

			return w + 1;
		}

		int offset = 0;

		for (int i = 0; i < glyphData[fid][glyphIndex][0]; ++i) {

			// The baseline is 9 below y for fonts 0 and 1 and the font height for fonts 2 to 4; a
			// part's bottom sits at the baseline plus its destination y.
			int vOffset = 9;

			vOffset += fid == 2 ? getHeight(2) - vOffset : 0;

			vOffset += fid == 4 ? getHeight(4) - vOffset : 0;

			vOffset += fid == 3 ? getHeight(3) - vOffset : 0;

			// Clips to a width-by-height window at the destination; the sheet is shifted by source
			// x and y so that point lands at the window's corner.
			g.setClip(x + glyphData[fid][glyphIndex][offset + 7],
					y + vOffset + glyphData[fid][glyphIndex][offset + 8] - unsigned(glyphData[fid][glyphIndex][offset + 6]),
					unsigned(glyphData[fid][glyphIndex][offset + 5]), unsigned(glyphData[fid][glyphIndex][offset + 6]));

			g.drawImage(
					ImageStore.images[fid],
					x + glyphData[fid][glyphIndex][offset + 7] - unsigned(glyphData[fid][glyphIndex][offset + 3]),
					y + vOffset + glyphData[fid][glyphIndex][offset + 8] - unsigned(glyphData[fid][glyphIndex][offset + 6])
							- unsigned(glyphData[fid][glyphIndex][offset + 4]), Graphics.TOP | Graphics.LEFT);

			offset += 6;
		}

		return glyphData[fid][glyphIndex][2] + 1 + glyphData[fid][glyphIndex][1];
	}

	public static final void drawText(final String text, final int x, final int y, final Graphics g, final int fid) {

		int xOffset = 0;

		for (int i = 0; i < text.length(); ++i) {

			char c;

			// An underscore is drawn as a space.
			if ((c = text.charAt(i)) == '_') {

				c = ' ';
			}

			if (c == ' ') {

				xOffset += spaceWidths[fid];

			} else {

				xOffset += drawGlyph(c, x + xOffset, y, g, fid);
			}
		}
	}

	/**
	 * For example, -1 becomes 255.
	 */
	private static final int unsigned(final int value) {

		int s = value;

		if (s < 0) {
			s += 0x100;
		}

		return s;
	}

	/**
	 * Bytes are combined little-endian, so 0x2C and 0x01 give 300.
	 */
	private static final char toChar(final int lowByte, final int highByte) {
		int low = lowByte;
		int high = highByte;
		if (low < 0) {
			low += 256;
		}
		if (high < 0) {
			high += 256;
		}
		return (char) (low + (high << 8));
	}
}
