import javax.microedition.lcdui.Graphics;

/**
 * Stored as edges; width is right - left. The four-int constructor takes left, top, right, bottom.
 */
public final class Region {
	public int top;
	public int left;
	public int bottom;
	public int right;

	// Creates a region, which represents an area.
	public Region (int l, int t, int r, int b) {
		top = t;
		left = l;
		bottom = b;
		right = r;
	}
	// Creates the copy of the area.
	public Region(Region other) {
		top = other.top;
		left = other.left;
		bottom = other.bottom;
		right = other.right;
	}
	// Defines a region to be the clip region.
	public Region (Graphics g) {
		left = g.getClipX();
		right = left + g.getClipWidth();
		top = g.getClipY();
		bottom = top + g.getClipHeight();		
	}
	// Creates a region based on the size of a given image.
	public Region (int imageIndex) {
		// The index selects an image in ImageStore.images.
		left = 0; top = 0; right = ImageStore.images[imageIndex].getWidth(); bottom = ImageStore.images[imageIndex].getHeight();
	}
	// Creates a region based on the size of a given string in the selected font.
	public Region (String text, int fontIndex) {
		left = 0; top = 0; right = BitmapFont.textWidth(text, fontIndex); bottom = BitmapFont.getHeight(fontIndex);		
	}
	// Copies the given region into this region.
	public final void copyFrom(Region other) {
		top = other.top;
		left = other.left;
		bottom = other.bottom;
		right = other.right;
	}
	// Translates this region by the given amounts.
	public final void translate(int dx, int dy) {
		if (dx != 0) {
			left+=dx;
			right+=dx;
		}
		if (dy != 0){
			bottom+=dy;
			top+=dy;
		}
	}
	// Moves this region to the given location, keeping its size.
	public final void moveTo(int x, int y) {
		// right and bottom must be updated before left and top are overwritten. Example: left 10,
		// right 30, x 50 gives right 70, left 50.
		right += (x - left);
		bottom += (y - top);
		left = x;
		top = y;
	}
	// Makes this region grow to the right and bottom by the given amounts.
	public final void grow(int dx, int dy) {
		bottom += dy;
		right += dx;
	}
	// Sets the size of the region; negative values leave that dimension unchanged.
	public final void resize(int width, int height) {
		if ( width >= 0 ) {
			right = left + width;
		}
		if ( height >= 0 ) {
			bottom = top + height;
		}
	}
	
	public final int width() {
		return right - left;
	}
	public final int height() {
		return bottom - top;
	}
	// Gets the clip rectangle.
	public final void readClip (Graphics graphics) {
		left = graphics.getClipX();
		right = left + graphics.getClipWidth();
		top = graphics.getClipY();
		bottom = top + graphics.getClipHeight();
	}
	// Sets the clip rectangle.
	public final void applyClip (Graphics graphics) {
		// clipRect only narrows the clip, so it is first reset to the full 176x208 screen; the
		// result is this region cut to the screen.
		graphics.setClip( 0, 0, 176, 208);
		graphics.clipRect( left, top, width(), height());
	}

	// The following methods center the region in another region, or in a region at the origin of that size when fromOrigin is set.
	// Centers this region horizontally.
	public final void centerHorizontally (Region container, boolean fromOrigin) {
		int totalSize = container.right - container.left;
		int w = right - left;
		// Example: container width 176 and region width 40 give left 68 (plus the container's left
		// unless fromOrigin is set). With an odd remainder, the spare pixel goes to the right.
		left = (fromOrigin ? 0 : container.left) + (totalSize - w) / 2;
		right = left + w;
	}
	// Centers this region vertically.
	public final void centerVertically (Region container, boolean fromOrigin) {
		int totalSize = container.bottom - container.top;
		int h = bottom - top;
		top = (fromOrigin ? 0 : container.top) + (totalSize - h) / 2;
		bottom = top + h;
	}
	// Centers this region in comparison to another one.
	public final void center(Region container, boolean fromOrigin) {
		centerHorizontally(container, fromOrigin);
		centerVertically(container, fromOrigin);
	}
	// The following methods align the region to a side of another region, keeping its size.
	 
	// Aligns the region using the left side of the given region.
	public final void alignLeft(Region container) {
		int w = right - left;
		left = container.left;
		right = left + w;
	}
	// Aligns the region using the right side of the given region.
	public final void alignRight(Region container) {
		int w = right - left;
		right = container.right;
		left = right - w;
	}
	// Aligns the region to the top of the given region.
	public final void alignTop(Region container) {
		int h = bottom - top;
		top = container.top;
		bottom = top + h;
	}
	// Aligns the region to the bottom of the given region.
	public final void alignBottom(Region container) {
		int h = bottom - top;
		bottom = container.bottom;
		top = bottom - h;
	}
}
