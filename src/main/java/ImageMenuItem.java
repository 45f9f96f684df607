/*
 * Builds menu items whose background is an ImageStore image with a caption centred on it. The
 * static factories size each item to its image and lay out the text. setSelected and scroll react
 * to focus and key state through KeyFlags, and the kind field chooses whether selection slides the
 * item sideways or toggles its highlight.
 */
import javax.microedition.lcdui.Graphics;

// Пункт меню с картинкой в качестве фона
public final class ImageMenuItem extends TextWidget
{
	/**
	 * Used by scroll as the key index to test; createItem fills it from its triggerKey argument.
	 */
	public int triggerKey;
	/**
	 * Key index that scroll sets while the triggerKey key is down; createItem fills it from
	 * postedKey.
	 */
	public int postedKey;
	public int kind;
	public String caption;
	
	private ImageMenuItem( Region r )
	{
		super( r );
	}
	
	/**
	 * Every item made through createItem starts enabled, so it can be selected and react to keys,
	 * and modifiable until a factory clears it.
	 */
	public ImageMenuItem( Region r, int trigger, int posted, int kind )
	{
		super( r );
		enabled = true;
		modifiable = true;
		triggerKey = trigger;
		postedKey = posted;
		this.kind = kind;
	}
	
	public final void paint( Graphics g, Region clip )
	{
		super.paint( g, clip );
	}
	
	public final void scroll()
	{
		if ( false == enabled ) {
			return;
		}
		// Modifiable items react only while selected. Labels from createLabel and createLabel2
		// clear modifiable, so they react whenever they are enabled.
		if ( modifiable && false == selected ) {
			return;
		}
		if ( KeyFlags.isKeyDown( triggerKey ) ) {
			KeyFlags.setKey( postedKey );
		}
	}
	
	public final void setSelected( boolean sel )
	{
		boolean wasSelected = selected;
		super.setSelected( sel );
		
		// Acting only on a real change keeps kind 1 from drifting: selecting an already selected
		// item would otherwise shift it another 6 pixels.
		if ( selected != wasSelected ) {
			int x_anim = 6;
			switch ( kind ) {
				case 1:
					if ( true == sel ) {
						area.translate( -x_anim, 0 );
					} else {
						area.translate( x_anim, 0 );
					}
					break;
					
				case 2:
					highlightVisible = selected;
					break;
			}
			
			if ( sel ) {
				KeyFlags.setKey( 45 );
			}
		}
	}
	
	public static final ImageMenuItem createItem(
			int x, int y, String text, int imageIndex, int manipulation,
			int triggerKey, int postedKey, int kind
			)
	{
		int img_w = ImageStore.images[ imageIndex ].getWidth();
		int img_h = ImageStore.images[ imageIndex ].getHeight();
		
		if ( null == text ) {
			text = "";
		}
		int text_w = BitmapFont.textWidth( text, 0 );
		// Centres the caption inside the image: a 100-pixel image with 40-pixel text puts the text
		// at x = 30. The vertical centring assumes a fixed text height of 11.
		Region text_r = new Region( 
			(img_w - text_w) / 2,
			(img_h - 11) / 2, 
			img_w, 
			img_h
			);
		
		ImageMenuItem item = new ImageMenuItem( new Region( x, y, x + img_w, y + img_h ),
				triggerKey, postedKey, kind );
		
		item.setText(
			text, 
			text_r,
			0
			);
		
		item.setIcon( 
			null, 
			0xFF00FF, 
			imageIndex, 
			manipulation 
			);
		item.setText(
			text, 
			text_r,
			0
			);
		return item;
	}

	public static final ImageMenuItem createLabel2( String text, int postedKey )
	{
		ImageMenuItem item = createItem( 
			3,
			0, 
			text,  
			34,  
			0, 
			16,
			postedKey,
			0 
			);
		
		item.modifiable = false;
		return item;
	}
	
	public static final ImageMenuItem createLabel( String text, int postedKey )
	{
		// Right-aligns the label 3 pixels from x = 176, mirroring createLabel2's left inset of 3,
		// using the width of image 34.
		int x = 176 - ImageStore.images[34].getWidth() - 3;
		ImageMenuItem item = createItem( 
			x,
			0, 
			text,  
			35,  
			0, 
			17,
			postedKey,
			0 
			);
		
		item.modifiable = false;
		return item;
	}
}
