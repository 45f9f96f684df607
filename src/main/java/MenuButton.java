/*
 * A focusable button that forwards one key as another key event. update posts postedKey when
 * triggerKey is pressed. The factories size the button from an ImageLoader image and centre its
 * label; createLeft and createRight build hidden soft-key buttons in the top corners.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuButton extends Scene
{
	public int triggerKey = 0;
	public int postedKey = 0;
	public int actionType = 0;
	
	public String label = null;

	private MenuButton(Rectangle r)
	{
		super(r);
	}

	public MenuButton(Rectangle r, int trigger, int posted, int type)
	{
		super(r);
		visible = true;
		triggerKey = trigger;
		postedKey = posted;
		actionType = type;

	}

	public final void paint(Graphics g, Rectangle r)
	{
		super.paint(g, r);
	}

	public final void update()
	{
		if( !enabled ) return;
		// A hidden button forwards its key whatever its focus; a visible one forwards only while
		// focused.
		if( visible )if( false == focused ) return;
		// Нажатие клавиши triggerKey пересылается как событие postedKey
		if( KeyInput.isKeyPressed(triggerKey) ) KeyInput.postKey(postedKey);
		
	}

	public final void setFocused(boolean focus)
	{
		boolean old = focused;
		super.setFocused(focus);
		if( focused != old )
		{
			
			switch( actionType )
			{
			// Type 1 slides the viewport 6 pixels left on focus and back on blur; type 2 mirrors
			// focus into highlighted.
			case 1:
				if( true == focus )
					Viewport.shift(-6,0);
				else
					Viewport.shift(6,0);
				
				break;
			case 2:
				highlighted = focused;
				break;
			}
			if( focus ){
				KeyInput.postKey(45);
			}
		}
		
	}
	public final static MenuButton create(int x, int y, String label, int imageBase, int trigger, int posted, int type)
	{
		int w = ImageLoader.images[imageBase].getWidth();
		int h = ImageLoader.images[imageBase].getHeight();
		if( null == label ) label = "";
		int labelWidth = BitmapFont.measureWidth(label, 0);

		MenuButton btn = new MenuButton(new Rectangle(x,y,x+w,y+h), trigger, posted,type);
		// Centring example: a 60-wide image with a 40-wide label gives x offset 10, and height 25
		// gives y offset (25 - 11) / 2 = 7.
		btn.setLabel(label, new Rectangle((w - labelWidth)/2, (h - 11)/2, w,h), 0);
		btn.setStyle((Rectangle)null, 0xFF00FF, imageBase);
		return btn;
	}
	public static final MenuButton createLeft(String label, int imageBase, int posted)
	{
		MenuButton b;
		b = create(3, 0, label, imageBase, 16, posted,0);
		b.visible = false;
		return b;
	}
	public static final MenuButton createRight(String label, int imageBase, int posted)
	{
		MenuButton b;
		// Mirrors createLeft's 3-pixel margin from x 176, so a 40-wide image lands at x 133.
		b = create(176 - ImageLoader.images[imageBase].getWidth() - 3, 0, label, imageBase, 17, posted,0);
		b.visible = false;
		return b;
	}
}
