/*
 * Implements a multi-tap text field. Repeated presses of one digit key cycle its characters in
 * place, and a different key or the commit timer fixes the character. Two shared ScreenFx timers
 * drive it, and update reacts to keys 41 and 43, the tags they are scheduled with, to blink the
 * cursor and to end a pending character. inputMode bits filter which characters each key offers.
 * On focus the whole text shows as selected, so the first edit replaces it.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput extends Scene
{
	public int maxLength = 8;
	private int inputMode = 1;
	
	private final static String[] keyLabels =
	{ "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", " 0", "#" };
	public static int blinkTimer = -1; //таймер мигания курсора
	public static int commitTimer = -1; //таймер завершения ввода символа
	
	/**
	 * While true, the next delete or digit clears the whole text first.
	 */
	private boolean textSelected = true;
	/**
	 * Key of the character being cycled; another press of it while newChar is false rotates that
	 * character instead of inserting a new one.
	 */
	private int lastKey = -1;
	private int currentKey = -1;
	
	/**
	 * Characters lastKey offers under the current inputMode.
	 */
	private String keyChars = "";
	
	private boolean cursorOn = true;
	public int cursorPos = 0;
	
	/**
	 * Position in keyChars of the character left of the cursor.
	 */
	private int charIndex = 0;
	/**
	 * True once the pending character is fixed, so the next press inserts a new one.
	 */
	private boolean newChar = true;
	
	public TextInput(Rectangle r)
	{
		super(r);
		visible = true;
		
		inputMode = 1;
		setText("");
		GameState.inputLocked = false;
		backgroundColor = 0x000000;
		cursorColor = 0x00FF00;
		textColor = -1;
		highlightColor = -1;
		
		// The timers are static and shared, so they are scheduled once across instances until
		// clearTimers sets them back to -1.
		if( blinkTimer<0 ) blinkTimer = ScreenFx.schedule(500, 41, true);
		if( commitTimer<0 ) commitTimer = ScreenFx.schedule(1000, 43, true);
	}

	public final void setInputMode(int m)
	{
		inputMode = m;
		// Бит 0x40 - прежний текст выделяется и заменяется первым вводом
		if( (inputMode & 0x40) != 0 ) textSelected = true;
		else textSelected = false;
	}
	public final void setFocused(boolean focus)
	{
		super.setFocused(focus);
		if( true == focus )
		{
			// Focus puts the cursor at the end and restarts both timers.
			cursorPos = super.text.length();
			cursorOn = true;
			newChar = true;
			ScreenFx.rewind(blinkTimer);
			ScreenFx.rewind(commitTimer);
			textSelected = true;
		}
	}

	public final void setText(String value)
	{
		if( null != value )
		{
			super.text = value;
			if( cursorPos > super.text.length() ) cursorPos = super.text.length();
		}
	}

	public final void paint(Graphics g, Rectangle r)
	{
		super.paint(g, r);
		Viewport.applyArea(g);
		int cursorX = 0;
		// A background of 0xFF00FF skips the fill.
		if( backgroundColor != 0xFF00FF )
		{
			g.setColor(backgroundColor);
			g.fillRect(Viewport.originX, Viewport.originY, Viewport.width(), Viewport.height());
		}
		// cursorX is the cursor's x in pixels. The grey selection spans from the left edge to it.
		cursorX = Viewport.originX+BitmapFont.measureWidth(super.text.substring(0,cursorPos),0);
		
		if( true == textSelected && true == focused )
		{
			g.setColor(0x808080);
			g.fillRect(Viewport.originX, Viewport.originY, cursorX -Viewport.originX, Viewport.height());
		}
		BitmapFont.drawText(super.text, Viewport.originX, Viewport.originY, g, 0);
		if( true == cursorOn )
		{
			g.setColor(cursorColor);
			g.fillRect(cursorX, Viewport.originY, 2, Viewport.height());
		}

	}

	private final int pressedKey()
	{
		currentKey = -1;
		// Keys 1 to 9 map to labels 0 to 8, key 10 to "*", key 0 to " 0" and key 11 to "#".
		if( KeyInput.isKeyPressed(1) ) currentKey = 0;
		else if( KeyInput.isKeyPressed(2) ) currentKey = 1;
		else if( KeyInput.isKeyPressed(3) ) currentKey = 2;
		else if( KeyInput.isKeyPressed(4) ) currentKey = 3;
		else if( KeyInput.isKeyPressed(5) ) currentKey = 4;
		else if( KeyInput.isKeyPressed(6) ) currentKey = 5;
		else if( KeyInput.isKeyPressed(7) ) currentKey = 6;
		else if( KeyInput.isKeyPressed(8) ) currentKey = 7;
		else if( KeyInput.isKeyPressed(9) ) currentKey = 8;
		else if( KeyInput.isKeyPressed(10) ) currentKey = 9;
		else if( KeyInput.isKeyPressed(0) ) currentKey = 10;
		else if( KeyInput.isKeyPressed(11) ) currentKey = 11;

		if( currentKey >= keyLabels.length ) currentKey = -1;
		return currentKey;
	}

	private final String charsForKey(int keyidx)
	{
		String chars = "";
		if( keyidx == -1 ) return "";
		int len = keyLabels[keyidx].length();
		if( len == 0 ) return "";
		char c = 0;

		// Режим ввода: 1 - буквы, 2 - цифры, 4 - пробел
		for( int i = 0; i < len; ++i )
		{
			c = keyLabels[keyidx].charAt(i);
			// Examples: "abc2" gives "abc" in mode 1, "2" in mode 2 and "abc2" in mode 3; "*" and
			// "#" give an empty string in every mode.
			if( (inputMode & 1) != 0 )
				if( c >= 'a' && c <= 'z' ) chars += c;

			if( c == ' ' )
				if( (inputMode & 4) != 0 ) chars += c;
			if( (inputMode & 2) != 0 )
				if( c >= '0' && c <= '9' ) chars += c;
		}

		return chars;
	}
	public final static void clearTimers()
	{
		if( commitTimer >= 0 )
		{
			ScreenFx.cancel(commitTimer);
			commitTimer = -1;
		}
		if( blinkTimer >= 0 )
		{
			ScreenFx.cancel(blinkTimer);
			blinkTimer = -1;
		}
	}
	public final void update()
	{
		if( false == focused )
		{
			cursorOn = false;
			return;
		}
		if( KeyInput.isKeyPressed(41) )
		{
			// The blink toggles only when no character is pending; a pending one keeps the cursor
			// hidden.
			if( true == newChar ) cursorOn = !cursorOn;
		}
		// The commit timer fired, so the pending character is fixed and the cursor shown.
		if( KeyInput.isKeyPressed(43) )
		{
			newChar = true;
			cursorOn = true;
			ScreenFx.rewind(blinkTimer);
		}

		int oldPos = cursorPos;
		// Deletes the character left of the cursor, so "abc" with the cursor at 2 becomes "ac"
		// with the cursor at 1. If the text was selected, it is cleared instead.
		if( KeyInput.isKeyPressed(19) )
		{
			if( true == textSelected )
			{
				setText("");
				textSelected = false;
			}
			if( cursorPos > 0 )
			{
				String left = super.text.substring(0, cursorPos - 1);
				String right = left + super.text.substring(cursorPos, super.text.length());
				--cursorPos;

				setText(right);
				// The deleted character ends its cycle, so the same key next starts a new one.
				newChar = true;
				cursorOn = true;
				ScreenFx.rewind(blinkTimer);
				return;
			}
			currentKey = lastKey = 0;
			return;

		}
		else if( KeyInput.isKeyPressed(14) )
		{
			textSelected = false;
			// Moving the cursor ends the pending character's cycle (also to the right below).
			newChar = true;
			--cursorPos;
			if( cursorPos < 0 )
			{
				cursorPos = oldPos;
				return;
			}
			cursorOn = true;
			ScreenFx.rewind(blinkTimer);
			return;
		}
		else if( KeyInput.isKeyPressed(15) )
		{
			textSelected = false;
			newChar = true;
			++cursorPos;
			if( cursorPos > super.text.length() )
			{
				cursorPos = oldPos;
				return;
			}
			cursorOn = true;
			ScreenFx.rewind(blinkTimer);
			return;
		}
		else currentKey = pressedKey();

		if( currentKey != -1 )
		{
			if( true == textSelected )
			{
				setText("");
				textSelected = false;
			}

			// Same key again while its character is pending rotates it in place: "abc" pressed
			// three times shows a, b, c, and a fourth press wraps back to a.
			if( currentKey == lastKey )
			{
				if( keyChars.length() > 1 )
				{
					if( false == newChar )
					{
						if( cursorPos > 0 )
						{
							StringBuffer b = new StringBuffer(super.text);
							charIndex = ( charIndex + 1 ) % keyChars.length();
							b.setCharAt(cursorPos - 1, keyChars.charAt(charIndex));
							setText(b.toString());
							cursorOn = false;
							ScreenFx.rewind(commitTimer);
							return;
						}
					}
					else charIndex = 0;
				}
			}
			else
			{
				// A new key at full length is ignored before keyChars changes, so the previous
				// cycle stays intact.
				if( super.text.length() == maxLength ) return;
				keyChars = charsForKey(currentKey);
				lastKey = currentKey;
				charIndex = 0;
			}

			// Reached for a new key, or for the same key after its cycle ended, or when the key
			// offers one character. Example: "ab" with the cursor at 1 and "def3" in mode 1
			// becomes "adb" with the cursor at 2.
			if( super.text.length() < maxLength && keyChars.length() > 0 )
			{
				String left = super.text.substring(0, cursorPos);
				left = left + keyChars.charAt(0);
				// cursorPos++ reads the old position for the substring, then moves the cursor past
				// the inserted character.
				left += super.text.substring(cursorPos++, super.text.length());

				setText(left);
				ScreenFx.rewind(commitTimer);
				cursorOn = false;
				newChar = false;
			}
		}
	}
}
