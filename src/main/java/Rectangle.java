/*
 * A mutable axis-aligned rectangle stored as four edges, where width is right minus left and
 * height is bottom minus top. It is used for layout against a container (centering and edge
 * alignment), for intersection tests, and for reading and setting the clip of a Graphics.
 * Constructors build it from edges, a copy, the current clip, the size of an ImageStore image, or
 * the extent of BitmapFont text. Every mutator works in place on the same object.
 */
import javax.microedition.lcdui.Graphics;

public final class Rectangle {
   public int top;
   public int left;
   public int bottom;
   public int right;

   /**
    * Arguments come in the order left, top, right, bottom, which differs from the field order.
    */
   public Rectangle(int l, int t, int r, int b) {
      this.top = t;
      this.left = l;
      this.bottom = b;
      this.right = r;
   }

   public Rectangle(Rectangle original) {
      this.top = original.top;
      this.left = original.left;
      this.bottom = original.bottom;
      this.right = original.right;
   }

   public Rectangle(Graphics g) {
      this.left = g.getClipX();
      this.right = this.left + g.getClipWidth();
      this.top = g.getClipY();
      this.bottom = this.top + g.getClipHeight();
   }

   /**
    * Placed at 0,0 with the image's size; ImageStore.images[imageIndex] must already be loaded.
    */
   public Rectangle(int imageIndex) {
      this.left = 0;
      this.top = 0;
      this.right = ImageStore.images[imageIndex].getWidth();
      this.bottom = ImageStore.images[imageIndex].getHeight();
   }

   public Rectangle(String text, int fontIndex) {
      this.left = 0;
      this.top = 0;
      this.right = BitmapFont.textWidth(text, fontIndex);
      this.bottom = BitmapFont.getHeight(fontIndex);
   }

   public final void copyFrom(Rectangle other) {
      this.top = other.top;
      this.left = other.left;
      this.bottom = other.bottom;
      this.right = other.right;
   }

   public final void translate(int dx, int dy) {
      if(dx != 0) {
         this.left += dx;
         this.right += dx;
      }

      if(dy != 0) {
         this.bottom += dy;
         this.top += dy;
      }

   }

   /**
    * Width and height are kept: left 10 and right 30 moved to x 50 gives right 70.
    */
   public final void moveTo(int x, int y) {
      int deltaX = x - this.left;
      int deltaY = y - this.top;
      this.right += deltaX;
      this.bottom += deltaY;
      this.left = x;
      this.top = y;
   }

   /**
    * Only right and bottom move, so negative values shrink the rectangle from its top-left corner.
    */
   public final void extend(int width, int height) {
      this.bottom += height;
      this.right += width;
   }

   /**
    * A negative value leaves that axis untouched, so one axis can be resized alone.
    */
   public final void setSize(int width, int height) {
      if(width >= 0) {
         this.right = this.left + width;
      }

      if(height >= 0) {
         this.bottom = this.top + height;
      }

   }

   public final int getWidth2() {
      return this.right - this.left;
   }

   public final int getHeight2() {
      return this.bottom - this.top;
   }

   /**
    * Clips this rectangle in place to other. An empty result collapses to zero size rather than
    * inverting: 0,0,10,10 against 20,0,30,10 gets left 20 and right 10, and then right is raised
    * to 20. Returns false for zero area, so rectangles that only share an edge do not count as
    * intersecting.
    */
   public final boolean intersect(Rectangle other) {
      if(this.top < other.top) {
         this.top = other.top;
      }

      if(this.left < other.left) {
         this.left = other.left;
      }

      if(this.bottom > other.bottom) {
         this.bottom = other.bottom;
      }

      if(this.right > other.right) {
         this.right = other.right;
      }

      if(this.top > this.bottom) {
         this.bottom = this.top;
      }

      if(this.left > this.right) {
         this.right = this.left;
      }

      return this.getHeight2() * this.getWidth2() != 0;
   }

   /**
    * Intersects a copy, so this rectangle is left unchanged.
    */
   public final boolean overlaps(Rectangle other) {
      Rectangle overlap = new Rectangle(this);
      return overlap.intersect(other);
   }

   public final void readClip(Graphics g) {
      this.left = g.getClipX();
      this.right = this.left + g.getClipWidth();
      this.top = g.getClipY();
      this.bottom = this.top + g.getClipHeight();
   }

   /**
    * Resets the clip to 176 by 208 first, so the result does not depend on any earlier clip.
    */
   public final void applyClip(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.clipRect(this.left, this.top, this.getWidth2(), this.getHeight2());
   }

   /**
    * With useOrigin the offset is measured from 0, not from container.left. For container 20..120
    * and own width 40, left becomes 50, or 30 with useOrigin; an odd remainder rounds down.
    */
   public final void centerHorizontally(Rectangle container, boolean useOrigin) {
      int containerWidth = container.right - container.left;
      int ownWidth = this.right - this.left;
      this.left = (useOrigin?0:container.left) + (containerWidth - ownWidth) / 2;
      this.right = this.left + ownWidth;
   }

   public final void centerVertically(Rectangle container, boolean useOrigin) {
      int containerHeight = container.bottom - container.top;
      int ownHeight = this.bottom - this.top;
      this.top = (useOrigin?0:container.top) + (containerHeight - ownHeight) / 2;
      this.bottom = this.top + ownHeight;
   }

   public final void center(Rectangle container, boolean useOrigin) {
      this.centerHorizontally(container, useOrigin);
      this.centerVertically(container, useOrigin);
   }

   /**
    * The four align methods move one edge onto the container's matching edge and keep the size.
    */
   public final void alignLeft(Rectangle container) {
      int width = this.right - this.left;
      this.left = container.left;
      this.right = this.left + width;
   }

   public final void alignRight(Rectangle container) {
      int width = this.right - this.left;
      this.right = container.right;
      this.left = this.right - width;
   }

   public final void alignTop(Rectangle container) {
      int height = this.bottom - this.top;
      this.top = container.top;
      this.bottom = this.top + height;
   }

   public final void alignBottom(Rectangle container) {
      int height = this.bottom - this.top;
      this.bottom = container.bottom;
      this.top = this.bottom - height;
   }
}
