/*
 * Mutable integer rectangle kept as left, top, right and bottom edges, where width is right minus
 * left and height is bottom minus top. It is built from numbers, another rect, a Graphics clip, an
 * image's size or a text's size, and its methods move, resize, intersect, clip and align it in
 * place, mostly against an outer rect passed in.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {

    public Rect( int p_left, int p_top, int p_right, int p_bottom ) {
        top = p_top;
        left = p_left;
        bottom = p_bottom;
        right = p_right;
    }

    public Rect( Rect p_rect ) {
        top = p_rect.top;
        left = p_rect.left;
        bottom = p_rect.bottom;
        right = p_rect.right;
    }

    public Rect( Graphics p_g ) {
        left = p_g.getClipX();
        right = left + p_g.getClipWidth();
        top = p_g.getClipY();
        bottom = top + p_g.getClipHeight();
    }

    public Rect( int imageIndex ) {
        left = 0;
        top = 0;
        // Size of that image, placed at the origin.
        right = ImageStore.images[imageIndex].getWidth();
        bottom = ImageStore.images[imageIndex].getHeight();
    }

    public Rect( String text, int fontIndex ) {
        left = 0;
        top = 0;
        right = BitmapFont.textWidth( text, fontIndex );
        bottom = BitmapFont.getHeight( fontIndex );
    }

    public final void copyFrom( Rect p_copyFrom ) {
        top = p_copyFrom.top;
        left = p_copyFrom.left;
        bottom = p_copyFrom.bottom;
        right = p_copyFrom.right;
    }

    public final void translate( int p_x, int p_y ) {
        if ( p_x != 0 ) {
            left += p_x;
            right += p_x;
        }
        if ( p_y != 0 ) {
            bottom += p_y;
            top += p_y;
        }
    }

    /**
     * Moves the top-left corner to the point and keeps the size. On (10, 20, 30, 50), moveTo(3, 4)
     * gives right 30 + (3 - 10) = 23 and bottom 50 + (4 - 20) = 34. Right and bottom are updated
     * first because they need the old left and top.
     */
    public final void moveTo( int p_x, int p_y ) {
        right += p_x - left;
        bottom += p_y - top;
        left = p_x;
        top = p_y;
    }

    public final void growBy( int p_x, int p_y ) {
        bottom += p_y;
        right += p_x;
    }

    /**
     * A negative width or height leaves that dimension as it was; zero is accepted.
     */
    public final void setSize( int p_width, int p_height ) {
        if ( p_width >= 0 )
            right = left + p_width;
        if ( p_height >= 0 )
            bottom = top + p_height;
    }

    public final int getWidth2() {
        return right - left;
    }

    public final int getHeight2() {
        return bottom - top;
    }

    /**
     * Clips this rect to the other in place and reports whether any area is left. On (0, 0, 10,
     * 10) with other (5, 5, 20, 20) it becomes (5, 5, 10, 10) and returns true. With other (20,
     * 20, 30, 30), top and left become 20, bottom and right are then raised to 20, and the result
     * is a zero-size rect and false.
     */
    public final boolean intersect( Rect p_other ) {
        if ( top < p_other.top )
            top = p_other.top;
        if ( left < p_other.left )
            left = p_other.left;
        if ( bottom > p_other.bottom )
            bottom = p_other.bottom;
        if ( right > p_other.right )
            right = p_other.right;
        if ( top > bottom )
            bottom = top;
        if ( left > right )
            right = left;
        return getHeight2() * getWidth2() != 0;
    }

    /**
     * Works on a copy, so this rect is not changed.
     */
    public final boolean intersects( Rect p_other ) {
        Rect rect = new Rect( this );
        return rect.intersect( p_other );
    }

    public final void setFromClip( Graphics p_g ) {
        left = p_g.getClipX();
        right = left + p_g.getClipWidth();
        top = p_g.getClipY();
        bottom = top + p_g.getClipHeight();
    }

    /**
     * The clip is first reset to the fixed 208 by 208 area at the origin, so the result is this
     * rect within that area, not within whatever clip was set before.
     */
    public final void applyClip( Graphics p_clip ) {
        p_clip.setClip( 0, 0, 208, 208 );
        p_clip.clipRect( left, top, getWidth2(), getHeight2() );
    }

    /**
     * Centres this rect's width in the outer width; with p_absolute the offset counts from 0
     * instead of from the outer left. Outer 10 to 110 and width 40 give left 10 + (100 - 40) / 2 =
     * 40, or 30 when absolute. A rect wider than the outer gets a negative offset.
     */
    public final void centerHorizontally( Rect p_outterRect, boolean p_absolute ) {

        int contextWidth = p_outterRect.right - p_outterRect.left;
        int myWidth = right - left;
        left = ( p_absolute ? 0 : p_outterRect.left ) + ( contextWidth - myWidth ) / 2;
        right = left + myWidth;
    }

    public final void centerVertically( Rect p_outterRect, boolean p_absolute ) {

        int contextHeight = p_outterRect.bottom - p_outterRect.top;
        int myHeight = bottom - top;
        top = ( p_absolute ? 0 : p_outterRect.top ) + ( contextHeight - myHeight ) / 2;
        bottom = top + myHeight;
    }

    public final void center( Rect p_outterRect, boolean p_absolute ) {
        centerHorizontally( p_outterRect, p_absolute );
        centerVertically( p_outterRect, p_absolute );
    }

    public final void alignLeft( Rect p_outterRect ) {
        int myWidth = right - left;
        left = p_outterRect.left;
        right = left + myWidth;
    }

    public final void alignRight( Rect p_outterRect ) {
        int myWidth = right - left;
        right = p_outterRect.right;
        left = right - myWidth;
    }

    public final void alignTop( Rect p_outterRect ) {
        int myHeight = bottom - top;
        top = p_outterRect.top;
        bottom = top + myHeight;
    }

    public final void alignBottom( Rect p_outterRect ) {
        int myHeight = bottom - top;
        bottom = p_outterRect.bottom;
        top = bottom - myHeight;
    }

    public int top;
    public int left;
    public int bottom;
    public int right;
}
