/*
 * Draws a rectangular widget built from up to three layers: an icon layer (a fill or outline plus
 * an optional image), a highlight layer, and word-wrapped bitmap-font text shown a window of lines
 * at a time. The icon, highlight and text regions are stored relative to area; they are shifted
 * into screen coordinates only while painting and then shifted back. Text layout comes from
 * BitmapFont.wrapIndices, whose offsets bound each line. firstLine and lastLine select the visible
 * window, which scroll moves by one line on key flags 13 and 12. Static factories size a widget to
 * a label, an image or a box of text.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class TextWidget {
    public Region area;
    public String text;
    /**
     * Line i is text from lineOffsets[i] to lineOffsets[i+1], so the last line index is length - 2
     * and the line count is length - 1.
     */
    private int[] lineOffsets;
    /**
     * firstLine and lastLine are inclusive indices of the lines drawn.
     */
    public int firstLine = 0;
    public int lastLine = 0;
    public Region textArea;
    private int fontId;
    /**
     * 1 centres each line and 2 right-aligns it; any other value draws at the left edge.
     */
    public int alignment = 0;
    /**
     * A backColor or highlightColor of 16711935 skips that layer's fill.
     */
    public int backColor;
    public int iconIndex;
    public int iconManipulation = 0;
    public Region iconArea;
    public boolean iconVisible = true;
    public int highlightColor;
    public int highlightIndex;
    public int highlightManipulation = 0;
    public Region highlightArea;
    public boolean highlightVisible = false;
    public boolean enabled;
    public boolean selected;
    public boolean scrollable = false;
    /**
     * When false, setSelected ignores calls.
     */
    public boolean modifiable;
    public int lineCount = 0;
    public boolean outlined = false;

    public TextWidget(Region bounds) {
        this.area = new Region(bounds);
        this.enabled = false;
        this.selected = false;
        this.modifiable = true;
        this.iconIndex = -1;
        this.highlightIndex = -1;
    }

    public final void reset(Region bounds) {
        this.area = new Region(bounds);
        this.enabled = false;
        this.selected = false;
        this.iconIndex = -1;
        this.highlightIndex = -1;
        this.text = null;
        this.textArea = null;
        this.fontId = 0;
        this.backColor = 0;
        this.iconArea = null;
        this.highlightColor = 0;
        this.highlightArea = null;
        this.modifiable = true;
    }

    public void paint(Graphics graphics, Region parent) {
        // savedClip is built from the graphics before area's clip is applied, and it is re-applied
        // at the end, so later drawing is not limited to this widget.
        Region savedClip = new Region(graphics);
        this.area.applyClip(graphics);
        if (null != this.iconArea && this.iconVisible) {
            // The region is shifted by area's corner for drawing; the matching negative shift
            // below keeps the stored region relative.
            this.iconArea.translate(this.area.left, this.area.top);
            if (16711935 != this.backColor) {
                graphics.setColor(this.backColor);
                // When outlined is set, only the border is drawn instead of a fill.
                if (this.outlined) {
                    graphics.drawRect(this.iconArea.left, this.iconArea.top, this.iconArea.width(), this.iconArea.height());
                } else {
                    graphics.fillRect(this.iconArea.left, this.iconArea.top, this.iconArea.width(), this.iconArea.height());
                }
            }

            if (-1 != this.iconIndex) {
                // An image released by ImageStore.releaseImages is loaded again on demand.
                if (ImageStore.images[this.iconIndex] == null) {
                    Engine.resources.ensureImage(this.iconIndex);
                }

                DirectUtils.getDirectGraphics(graphics).drawImage(ImageStore.images[this.iconIndex], this.iconArea.left, this.iconArea.top, 20, this.iconManipulation);
            }

            this.iconArea.translate(-this.area.left, -this.area.top);
        }

        if (null != this.highlightArea && this.highlightVisible) {
            this.highlightArea.translate(this.area.left, this.area.top);
            if (16711935 != this.highlightColor) {
                graphics.setColor(this.highlightColor);
                graphics.fillRect(this.highlightArea.left, this.highlightArea.top, this.highlightArea.width(), this.highlightArea.height());
                if (this.outlined) {
                    graphics.setColor(16777215);

                    // Outlined highlights get white vertical lines every 7 px on both sides of
                    // area's centre: with a highlight width of 40, step takes 0, 7 and 14, so
                    // lines fall at the centre and at ±7 and ±14.
                    for (int centerX = (this.area.right + this.area.left) / 2, step = 0; step < this.highlightArea.width() / 2; step += 7) {
                        graphics.drawLine(centerX + step, this.highlightArea.top, centerX + step, this.highlightArea.bottom - 1);
                        graphics.drawLine(centerX - step, this.highlightArea.top, centerX - step, this.highlightArea.bottom - 1);
                    }
                }
            }

            if (-1 != this.highlightIndex) {
                if (ImageStore.images[this.highlightIndex] == null) {
                    Engine.resources.ensureImage(this.highlightIndex);
                }

                DirectUtils.getDirectGraphics(graphics).drawImage(ImageStore.images[this.highlightIndex], this.highlightArea.left, this.highlightArea.top, 20, this.highlightManipulation);
            }

            this.highlightArea.translate(-this.area.left, -this.area.top);
        }

        if (null != this.text && null != this.textArea) {
            this.textArea.translate(this.area.left, this.area.top);
            int offset = 0;

            for (int line = this.firstLine; line <= this.lastLine; ++line) {
                // a line starting with '|' is a forced break; the marker itself is not drawn
                String lineText = this.text.charAt(this.lineOffsets[line]) == '|' ? (this.lineOffsets[line] == this.lineOffsets[line + 1] ? "" : this.text.substring(this.lineOffsets[line] + 1, this.lineOffsets[line + 1])) : this.text.substring(this.lineOffsets[line], this.lineOffsets[line + 1]);
                if (this.alignment == 1) {
                    // Example: a textArea width of 100 and a line width of 60 give an offset of 20
                    // when centred and 40 when right-aligned; for other alignments offset stays 0.
                    offset = (this.textArea.width() - BitmapFont.textWidth(lineText, this.fontId)) / 2;
                } else if (this.alignment == 2) {
                    offset = this.textArea.width() - BitmapFont.textWidth(lineText, this.fontId);
                }

                // Each visible line sits one font height below the previous one, counting from
                // firstLine, so the window always starts at the top of textArea.
                BitmapFont.drawText(lineText, this.textArea.left + offset, this.textArea.top + (line - this.firstLine) * BitmapFont.heights[this.fontId], graphics, this.fontId);
            }

            this.textArea.translate(-this.area.left, -this.area.top);
        }

        savedClip.applyClip(graphics);
    }

    /**
     * Moves the window by one line. Going down, lastLine < length - 2 makes step work out to 1;
     * going up, firstLine > 0 also makes step 1.
     */
    public void scroll() {
        if (!this.scrollable) {
            return;
        }

        if (KeyFlags.isKeyDown(13)) {
            if (this.lastLine < this.lineOffsets.length - 2) {
                int step = this.lineOffsets.length - 1 - this.lastLine > 1 ? 1 : this.lineOffsets.length - 1 - this.lastLine;
                this.lastLine += step;
                this.firstLine += step;
                this.iconVisible = true;
                this.highlightVisible = this.lastLine != this.lineOffsets.length - 2;
                return;
            }
        } else if (KeyFlags.isKeyDown(12)) {
            if (this.firstLine > 0) {
                int step = this.firstLine > 1 ? 1 : this.firstLine;
                this.lastLine -= step;
                this.firstLine -= step;
                this.iconVisible = this.firstLine != 0;
                this.highlightVisible = true;
                return;
            }
        }
    }

    public void setSelected(boolean selected) {
        if (!this.modifiable) {
            return;
        }

        // Selection changes only on an enabled, modifiable widget; otherwise the call does
        // nothing.
        if (true == this.enabled) {
            this.selected = selected;
        }
    }

    public final boolean isFocused() {
        return true == this.enabled && true == this.selected;
    }

    /**
     * Requires textArea to be set already, as layoutText does; firstLine is left as it is, and the
     * line height is fixed at 11 here.
     */
    public final void setText(String value) {
        this.text = new String(value);
        this.lineOffsets = BitmapFont.wrapIndices(this.text, this.textArea, this.fontId);
        this.lineCount = this.lineOffsets.length;
        // Example: a height of 40 gives 40 / 11 - 1 = 2, so lastLine is at most 2 and three lines
        // show; with five wrapped lines (length 6), lastLine is 2 and scrollable is true.
        int visibleLines = this.textArea.height() / 11 - 1;
        if (visibleLines < 0) {
            visibleLines = 0;
        }

        this.lastLine = visibleLines < this.lineOffsets.length - 2 ? visibleLines : this.lineOffsets.length - 2;
        this.scrollable = this.lastLine < this.lineOffsets.length - 2;
        // A scrollable widget always shows its highlight; a widget that does not scroll keeps its
        // previous setting.
        this.highlightVisible = this.scrollable ? true : this.highlightVisible;
    }

    public final String getText() {
        return new String(this.text);
    }

    public final void setText(String value, Region bounds, int fontId) {
        this.text = new String(value);
        this.fontId = fontId;
        this.layoutText(bounds);
    }

    public final void layoutText(Region bounds) {
        if (null == bounds) {
            // With no bounds, the text area is the whole widget shifted by 2 px and then passed
            // through grow(-2, -2).
            this.textArea = new Region(0, 0, this.area.width(), this.area.height());
            this.textArea.translate(2, 2);
            this.textArea.grow(-2, -2);
        } else {
            this.textArea = new Region(bounds);
        }

        this.lineOffsets = BitmapFont.wrapIndices(this.text, this.textArea, this.fontId);
        this.lineCount = this.lineOffsets.length;
        // Uses the same window rule as setText(String), but with the font's own height, and the
        // window goes back to the top.
        int visibleLines = this.textArea.height() / BitmapFont.getHeight(this.fontId) - 1;
        if (visibleLines < 0) {
            visibleLines = 0;
        }

        this.firstLine = 0;
        this.lastLine = (visibleLines < this.lineOffsets.length - 2 ? visibleLines : this.lineOffsets.length - 2);
        this.scrollable = this.lastLine < this.lineOffsets.length - 2;
        this.highlightVisible = this.scrollable ? true : this.highlightVisible;
    }

    public final void setIcon(Region bounds, int backColor, int iconIndex, int iconManipulation) {
        if (null == bounds) {
            // With no bounds, the icon layer covers the whole widget.
            this.iconArea = new Region(0, 0, this.area.width(), this.area.height());
        } else {
            this.iconArea = new Region(bounds);
        }

        this.backColor = backColor;
        this.iconIndex = iconIndex;
        this.iconManipulation = iconManipulation;
    }

    public final void setHighlight(Region bounds, int color, int index, int manipulation, boolean visible) {
        if (null == bounds) {
            this.highlightArea = new Region(0, 0, this.area.width(), this.area.height());
        } else {
            this.highlightArea = new Region(bounds);
        }

        this.highlightColor = color;
        this.highlightIndex = index;
        this.highlightVisible = visible;
        this.highlightManipulation = manipulation;
    }

    public static TextWidget createLabel(String label, int fontId) {
        String copy = new String(label);
        // The widget is as wide as the widest line plus 3 px and one font line plus 5 px tall; its
        // text is then laid out with the default inset.
        int width = 3 + BitmapFont.maxLineWidth(label, fontId);
        int height = 5 + BitmapFont.getHeight(fontId);
        Region bounds = new Region(0, 0, width, height);
        System.out.println(new StringBuffer().append("h: ").append(height).toString());
        TextWidget widget = new TextWidget(bounds);
        widget.setIcon(null, 16711935, -1, 0);
        widget.setText(copy, null, fontId);
        return widget;
    }

    public static final TextWidget createImageWidget(int imageIndex, int manipulation) {
        // The image must already be loaded in ImageStore.images, and the widget takes its exact
        // size.
        TextWidget widget = new TextWidget(new Region(0, 0, ImageStore.images[imageIndex].getWidth(), ImageStore.images[imageIndex].getHeight()));
        widget.setIcon(null, 16711935, imageIndex, manipulation);
        return widget;
    }

    public static final TextWidget createText(String title) {
        String copy = new String(title);
        int width = BitmapFont.maxLineWidth(title, 0) + 3;
        // The height is fixed at 14 px whatever the text.
        int height = 14;
        Region bounds = new Region(0, 0, width, height);
        TextWidget widget = new TextWidget(bounds);
        widget.setIcon(null, 16711935, -1, 0);
        widget.setText(copy, null, 0);
        return widget;
    }

    public static final TextWidget createBox(String value, Region bounds, int fontId, int backColor, int iconIndex, boolean fitHeight) {
        String copy = new String(value);
        if (bounds == null) {
            // Without bounds, the box is one font line tall and as wide as the widest line.
            bounds = new Region(0, 0, BitmapFont.maxLineWidth(value, fontId), BitmapFont.getHeight(fontId));
        }

        TextWidget widget = new TextWidget(bounds);
        widget.setIcon(null, backColor, iconIndex, 0);
        widget.setText(copy, null, fontId);
        int textHeight = (widget.lastLine - widget.firstLine + 1) * 11 + 3;
        if (fitHeight) {
            widget.area.bottom = widget.area.top + textHeight;
        }

        return widget;
    }
}
