import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap keypad entry. Pressing the same key again before the repeat timer fires cycles the
 * letter before the cursor; otherwise a new letter is inserted.
 */
public final class T9TextField extends TextWidget {
	public int maxLength;			// Maximum length of the text.
	private int inputMode; 		// The way we input the text.
	/**
	 * Indexed by findKeyIndex. Index 10 is " 0", so that key can give a space or a zero.
	 */
	private static final String[] keyLetters = { "1","abc2","def3","ghi4","jkl5","mno6","pqrs7","tuv8","wxyz9","*"," 0","#" };

	/**
	 * Static, so every field shares the same two timers. They set key flags 41 and 43 and are
	 * created again only after releaseTimers.
	 */
	public static int blinkTimer = -1;
	public static int repeatTimer = -1;
	// Multi-tap state shared between fields; Engine resets both to -1 after a name is entered.
	public static int pressedKey = -1, pressCount = -1;

	private boolean clearOnType;
	private int lastKey;
	private int currentKey;
	private String pendingLetters;
	private boolean cursorVisible;
	public int cursorPos;
	private int cycleIndex;
	private boolean letterCommitted;

	public T9TextField(Region area) {
		super(area);
		this.maxLength = 7;
		this.lastKey = -1;
		this.currentKey = -1;
		this.pendingLetters = "";
		this.cursorVisible = true;
		this.cursorPos = 0;
		this.cycleIndex = 0;
		this.letterCommitted = true;
		this.clearOnType = true;
		
		enabled = true;		
		// Mode bits, as lettersFor reads them: 1 for letters, 2 for digits, 4 for space, so 7
		// allows all three. Bit 0x40 turns on clear-on-type.
		inputMode = 7;
		setCapitalizedText( "" );
		GameCanvas.useAltKeys = false;
		backColor = 0x000000;
		highlightColor = 0x00FF00;
		iconIndex = -1;
		highlightIndex = -1;

		if (blinkTimer < 0) {
			blinkTimer = Clock.start(300, 41, true); // Makes the cursor blink.
		}
		if (repeatTimer < 0) {
			repeatTimer = Clock.start(800, 43, true); // The repeat Timer.
		}
	}
	public final void setInputMode( int inputMode ) {
		this.inputMode = inputMode;
		clearOnType = (( (this.inputMode) & 0x40 ) != 0);
	}
	public final void setSelected( boolean status ) {
		super.setSelected( status );	
		if (true == status) {
			this.cursorPos = text.length();
			this.cursorVisible = true;
			this.letterCommitted = true;
			Clock.restart( blinkTimer );
			Clock.restart( repeatTimer );
			// Selecting always turns clear-on-type on, so the first letter typed replaces the old
			// text.
			clearOnType = true;
		}
	}
	public final void setCapitalizedText( String text ) {
		if( text != null ) {
			// Capitalize the first letter and lower-case the rest.
			this.text = (text.length() > 0 ? text.substring( 0, 1 ).toUpperCase() : "" );
			this.text += (text.length() > 1 ? text.substring( 1 ).toLowerCase() : "");
			if( this.cursorPos > this.text.length() ) {
				this.cursorPos = this.text.length();
			}
		}
	}

	public final void paint( Graphics g, Region clip ) {

		super.paint( g, clip );	
		this.area.applyClip( g );

		// This colour value means no background fill.
		if( 0x00ff00ff != backColor ) {
			g.setColor( backColor );
			g.fillRect( this.area.left, this.area.top, this.area.width(), this.area.height() );
		}

		// The cursor position in pixels.
		int offset = this.area.left + BitmapFont.textWidth( text.substring( 0, cursorPos ), 0 );

		// While the text will be cleared on typing, highlight the text before the cursor.
		if( clearOnType == true && this.selected == true ) {
			g.setColor( 0x808080 );
			g.fillRect( this.area.left, this.area.top, offset - this.area.left, this.area.height() );
		}
		// Draw the text.
		BitmapFont.drawText( text, this.area.left, this.area.top, g, 0 );

		this.area.applyClip( g );

		// Draw the blinking cursor.
		if (true == cursorVisible) {
			g.setColor( this.highlightColor );
			g.fillRect( offset, this.area.top, 2, this.area.height());			
		}
	}

	// Returns the index in keyLetters of the pressed keypad key, or -1 if none is pressed.
	private final int findKeyIndex() {
		// Flags 1 to 9 map to indices 0 to 8, flag 10 to '*', flag 0 to " 0" and flag 11 to '#'.
		// If several keys are down, the first one in this order wins.
		this.currentKey = -1;
		
		if (KeyFlags.isKeyDown( 1 )) {
			this.currentKey = 0;
		}
		else if (KeyFlags.isKeyDown( 2 )) { 
			this.currentKey = 1;
		}
		 else if (KeyFlags.isKeyDown( 3 )) { 
			this.currentKey = 2;
		}
		else if (KeyFlags.isKeyDown( 4 )) {
			this.currentKey = 3;
		}
		else if (KeyFlags.isKeyDown( 5 )) {
			this.currentKey = 4;
		}
		else if (KeyFlags.isKeyDown( 6 )) {
			this.currentKey = 5;
		}
		else if (KeyFlags.isKeyDown( 7 )) {
			this.currentKey = 6;
		}
		else if (KeyFlags.isKeyDown( 8 )) {
			this.currentKey = 7;
		}
		else if (KeyFlags.isKeyDown( 9 )) {
			this.currentKey = 8;
		}
		else if (KeyFlags.isKeyDown( 10 )) {
			this.currentKey = 9;
		}
		else if (KeyFlags.isKeyDown( 0 )) {
			this.currentKey = 10;
		}
		else if (KeyFlags.isKeyDown( 11 )) {
			this.currentKey = 11;
		}

		if (this.currentKey >= keyLetters.length) {
			this.currentKey = -1;
		}

		return this.currentKey;
	}

/*
 * This method returns the letters the given key can type in the current input mode.
 * The keys are reflected by the keyLetters array.
 */	
	private final String lettersFor( int whichKey ) {
		// Keeps only the characters allowed by inputMode. Example: "abc2" gives "abc" in mode 1
		// and "abc2" in mode 3. '*' and '#' never pass, so they insert nothing.
		String allowedLetters = "";
		if( whichKey == -1 ) {
			return "";
		}
		int iLength = keyLetters[ whichKey ].length();
		if( iLength == 0 ) {
			return "";
		}
		
		for( int i = 0; i < iLength; i++ ) {
			char c = keyLetters[ whichKey ].charAt( i );
			if( (inputMode & 1) != 0 && (c >= 'a' && c <= 'z')) {
				allowedLetters += c;
			}
			if( c == ' ' && (inputMode & 4) != 0) {
				allowedLetters += c;
			}
			if( (inputMode & 2) != 0 && (c >= '0' && c <= '9')) {
				allowedLetters += c;
			}
		}
		
		return allowedLetters;
	}
	public static final void releaseTimers() {
		if( repeatTimer >= 0 ) {
			Clock.stop( repeatTimer );
			repeatTimer = -1;
		}

		if( blinkTimer >= 0) {
			Clock.stop( blinkTimer );
			blinkTimer = -1;
		}
	}
	public final void scroll() {
		int prevCursorPos = this.cursorPos;

		// Runs once per frame. Delete, left and right each return early, so at most one of them
		// acts per frame, and letter keys are only handled when none is down.
		if( this.selected == false ) {
			cursorVisible = false;
			return;
		}

		// The blink timer fired: toggle the cursor. While a letter is still being cycled the blink
		// is held, so the cursor stays hidden.
		if (KeyFlags.isKeyDown( 41 ) && this.letterCommitted == true) {
			cursorVisible = this.cursorVisible == true ? false : true;
		}

		// The repeat timer fired: stop editing the character we are on.
		if (KeyFlags.isKeyDown( 43 )) {
			// The repeat timer firing commits the current letter, so the next press of the same
			// key inserts a new one.
			this.letterCommitted = true;
			cursorVisible = true;
			Clock.restart( blinkTimer );
		}

		// Delete the character before the cursor.
		if (KeyFlags.isKeyDown( 19 )) {
			if( clearOnType == true ) {
				// setCapitalizedText clamps the cursor to 0 here, so the deletion below does nothing
				// on this press.
				setCapitalizedText( "" );
				clearOnType = false;
			}
			if( this.cursorPos > 0 ) {
				String newText = text.substring( 0, this.cursorPos - 1 );
				newText = newText + text.substring( this.cursorPos, text.length() );
				this.cursorPos--;

				setCapitalizedText( newText );
				// The deleted letter ends its cycle, so the next press inserts a new one.
				this.letterCommitted = true;
				this.cursorVisible = true;
				Clock.restart( blinkTimer );
			}
			else
			{
				// Forgets the last key, so the next press starts a new letter.
				this.currentKey = -1;
				lastKey = -1;
			}
			return;

		// Handle scrolling left.
		}

		if (KeyFlags.isKeyDown( 14 )) {
			clearOnType = false;
			// Moving the cursor ends the letter's cycle (also to the right below).
			this.letterCommitted = true;
			this.cursorPos--;
			if( this.cursorPos < 0 ) {
				// Restoring the old position keeps the cursor within 0..length.
				this.cursorPos = prevCursorPos;
				return;
			}
			this.cursorVisible = true;
			Clock.restart( blinkTimer );
			return;

		// Handle scrolling right.
		}

		if (KeyFlags.isKeyDown( 15 )) {
			clearOnType = false;
			this.letterCommitted = true;
			this.cursorPos++;
			if( this.cursorPos > text.length() ) {
				this.cursorPos = prevCursorPos;
				return;
			}
			this.cursorVisible = true;
			Clock.restart( blinkTimer );
			
			return;
		}

		// Find our key combination.
		this.currentKey = findKeyIndex();

		// If they have not pressed a key. (- duh -)
		if( this.currentKey == -1 ) {
			return;
		}

		if( clearOnType == true ) {
			this.cursorPos = 0;
			setCapitalizedText( "" );
			clearOnType = false;
		}

		if( this.currentKey == lastKey ) {

			if( pendingLetters.length() > 1 ) {

				// Still editing the last character: cycle to the next letter.
				if( this.letterCommitted == false ) {
					if( this.cursorPos > 0 ) {

						StringBuffer buffer = new StringBuffer( text );
						// Example: with "abc" the letters cycle a, b, c, a. setCapitalizedText re-cases
						// the text, so a first letter stays upper case.
						cycleIndex = (cycleIndex + 1) % pendingLetters.length();
						buffer.setCharAt( this.cursorPos-1, pendingLetters.charAt( cycleIndex ) );
						setCapitalizedText( buffer.toString() );
						this.cursorVisible = false;
						Clock.restart( repeatTimer );
						return;
					}
					else {
						// At the start of the text there is nothing to replace, so this falls
						// through and inserts.
						this.cursorVisible = false;
						Clock.restart( repeatTimer );
					}
				}
				else {
					cycleIndex = 0;
				}
			}

		// Okay. . They hit a new key.  We've reached the max length already.
		}
		else {
			// At max length a new key is ignored, and lastKey keeps its old value.
			if( text.length() == this.maxLength ) {
				return;
			}
			pendingLetters = lettersFor( this.currentKey );
			lastKey = currentKey;
			cycleIndex = 0;
		}

		// Insert the key into the last location.
		if( text.length() < this.maxLength && pendingLetters.length() > 0 ) {				
			String newText = text.substring( 0, this.cursorPos );
			newText = newText + pendingLetters.charAt( 0 );
			// The substring uses the old cursorPos and the increment happens afterwards. Example:
			// "Ab", cursor 1, letter 'c' gives "Acb" with the cursor at 2.
			newText = newText + text.substring( this.cursorPos++, text.length() );
			setCapitalizedText( newText );
			Clock.restart( repeatTimer );
			this.cursorVisible = false;
			// Further presses of the same key now cycle this letter until the 800 ms repeat timer
			// fires.
			this.letterCommitted = false;
		}
	}
}
