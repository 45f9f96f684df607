import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds widgets that are drawn in layers and moves the focus between them.
public final class ItemContainer {

	/**
	 * items and itemLayers hold capacity entries; add does not check it.
	 */
	private int capacity;
	
	// The list of items.
	private TextWidget[] items;
	private int[] itemLayers;
	public int itemCount;

	private int focusIndex = -1;
	public Region bounds;
	public boolean visible;
	public boolean hasBackground;
	public Image background;

	private ItemContainer() {
	}
	// Initializes the item collection.
	public ItemContainer( int capacity, Region area, Region channelOut2, Region channelOut1 ) {
		this.capacity = capacity;
		this.items = new TextWidget[ capacity ];
		this.itemLayers = new int[ capacity ];
		this.bounds = new Region(area);
		this.visible = true;
	}
	// Draws the items from layer 5 down to layer 0, offset by the container's bounds.
	public final void paint(Graphics g) {
				
		if (false == visible) {
			return;
		}
		try {
			// savedArea keeps each item's own area and savedClip keeps the caller's clip; both are
			// restored before returning.
			Region savedArea = new Region(0,0,0,0);
			Region savedClip = new Region(0,0,0,0);
			savedClip.readClip(g);
			bounds.applyClip(g);
			// Drawn before the items, so they lie on it.
			if (true == hasBackground) {
				g.drawImage(background, bounds.left, bounds.top, Graphics.TOP | Graphics.LEFT);
			}
			
			// Higher layers are drawn first, so layer 0 ends up on top. Items outside layers 0 to
			// 5 are never drawn.
			for (int j = 5; j >= 0; --j) {
				for (int i = 0; i < itemCount; ++i) {
					if (j == itemLayers[i]) {
						savedArea.copyFrom(items[i].area);
						// Item areas are relative to the container and are shifted only while
						// painting.
						items[i].area.translate(bounds.left,bounds.top);
						items[i].paint(g, null);
						items[i].area.copyFrom(savedArea);
					}
				}
			}
			savedClip.applyClip(g);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final void handleInput() {

		if (KeyFlags.isKeyDown( 57 )) {
			moveFocus(1);
		}

		if (KeyFlags.isKeyDown( 58 )) {
			moveFocus(-1);
		}
		
		for (int i = itemCount; --i >= 0; ) {
			// Every item gets scroll each frame; unselected fields use it to hide their cursor.
			items[i].scroll();
		}
		
	}
	// Adds the item.
	public final void add(TextWidget item, int layer) {
		int itemIndex = allocateSlot();
		items[itemIndex] = item;
		itemLayers[itemIndex] = layer;
		
		if ( true == item.selected ) {
			// The last selected item added takes the focus.
			focusIndex = itemIndex; 
		}
	}
	// Returns the item at the list.
	public final TextWidget getItem(int index) {
		// Indices from itemCount up to capacity return null.
		return index < items.length ? items[index] : null;
	}

	// Returns the currently selected item, and only 1 item really should be selected at any given time.
	public final TextWidget getFocusedItem() {
		return focusIndex != -1 ? items[focusIndex] : null;
	}
	public final int getFocusIndex() {
		return focusIndex;
	}

	// Allocates a slot for an item.
	private final int allocateSlot() {
		return itemCount++;
	}
	// Moves the focus, which is only allowed when a focused item is active.
	private final void moveFocus( int step ) {
		// If we don't have any item selected, we ignore
		// this command.
		if ( -1 == focusIndex) {
			return;
		}
		
		// Steps around the items and wraps. Java's % keeps the sign, so -1 is mapped to itemCount
		// - 1. If only the starting item is enabled, it is selected again. If none is enabled,
		// focusIndex stays put with nothing selected.
		int startIndex = focusIndex;
		items[focusIndex].setSelected( false );
		do {
			focusIndex += step;
			focusIndex %= itemCount;
			focusIndex = focusIndex < 0 ? (itemCount - 1) : focusIndex;
			if( true == items[focusIndex].enabled ) {
				items[focusIndex].setSelected( true );
				break;
			}
		}
		while(focusIndex != startIndex);
	}	
	
	public final void setAllActive( boolean active ) {
		for( int i = itemCount; --i >= 0; ) {
			items[i].modifiable = active;
		}
	}
	public final void removeLast( int count ) {
		// Drops items from the end; focusIndex is not changed.
		for( int i = count; --i >= 0; ) {
			items[ --itemCount ] = null;
			System.gc();
		}
	}
}
