/*
 * Holds the shared state and helpers of a keypad MIDlet: the Person items kept in a record store,
 * background MIDI playback through GameLoop, date checks, a pop-up menu and hint bar, multi-tap
 * text entry fields, text loading with word wrap, a double-buffered scrolling text view and a
 * centred viewport of at most 240 by 320 pixels. startApp builds the GameLoop, fonts, sprites and
 * the three ZodiacScreen scenes once, then fills items from stored bytes that saveItems writes in
 * the same 30-byte record layout. Screens rely on paintScreen having set the viewport sizes and
 * offsets. setMenu, resetFields and setScrollText must each run before their matching paint and
 * key methods.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.Person;
import unnamed.ZodiacScreen;

public class App extends MIDlet {
	
	// ----------------------------------------------------------------------------------------------------------------
	// global

	public static boolean pausePrompt;
	/**
	 * Saved at offset 0 of the stored header and read back in startApp. Zero turns playback off,
	 * because playMidi then starts no player.
	 */
	public static byte midiVolume;
	public static ZodiacScreen mainScreen, listScreen, quizScreen;

	public static String[] textLines, zodiacLines;
	public static Person sprites;
	public static Image image, barImages[];
	public static Person  avatarSprites, gameFont, menuFont;
	
	// ----------------------------------------------------------------------------------------------------------------
	// items
	
	public static Vector items;
	/**
	 * Reset in the constructor.
	 */
	public static int lastItem;
	
	/**
	 * Indexed by month minus one; February holds 28 and daysInMonth adds the leap day.
	 */
	private static byte[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	private static Random random = new Random( System.currentTimeMillis() );

	/**
	 * Static fields outlive a MIDlet instance, so the constructor resets them to their start
	 * values.
	 */
	public App() {
		pausePrompt = false;
		midiVolume = 50;
		items = new Vector();
		lastItem = 0;
		screenReady = false;
	}

	public static Person getItem( int idx ) {
		// An index outside 0..size-1 gives null rather than an exception.
		return idx >= 0 && idx < items.size() ? (Person) items.elementAt(idx) : null;
	}

	public static int getItemCount() {
		return items.size();
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// music

	private static Object midiPlayer = null;
	public static String currentMidi = null;

	/**
	 * A player is only loaded when the name differs from currentMidi, so repeated calls with the
	 * same name leave the running tune alone and only reapply the volume. When midiVolume is 0
	 * nothing new starts and the volume step is skipped.
	 */
	public static final void playMidi( String midi, int loop ) {
		if( midiVolume != 0 ) {
			if( midi.equals( currentMidi ) == false ) {
				stopMidi();
				currentMidi = midi;
				if( ( midiPlayer = GameLoop.instance.loadPlayer( midi, "audio/midi" ) ) != null ) {
					GameLoop.startPlayer( midiPlayer, loop );
				}
			}
		}

		if( midiPlayer != null && midiVolume != 0 ) {
			GameLoop.setVolume( midiPlayer, midiVolume );
		}
	}

	public static final void stopMidi() {
		if( midiPlayer != null ) {
			// currentMidi is cleared so that the next playMidi with the same name loads a fresh
			// player.
			currentMidi = null;
			GameLoop.closePlayer( midiPlayer );
			midiPlayer = null;
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// math
	
	public static int sign( int a ) {
		if( a < 0 ) return -1;
		if( a > 0 ) return 1;
		return 0;
	}

	/**
	 * Also accepts bounds given in reverse order. For example clamp(-3, 10, 0) gives 0 and
	 * clamp(5, 10, 0) gives 5.
	 */
	public static int clamp(int value, int min, int max) {
		if (min <= max) {
			if (value < min)
				return min;
			if (value > max)
				return max;
			return value;
		} else {
			if (value < max)
				return max;
			if (value > min)
				return min;
			return value;
		}
	}
	
	/**
	 * Moves by at most step without passing the target. For example value 3, target 5, step 4
	 * gives 7, which is then cut back to 5.
	 */
	public static int stepToward(int value, int target, int step) {
		if (value == target)
			return value;
		if (value < target) {
			value += step;
			if (value > target)
				value = target;
		} else {
			value -= step;
			if (value < target)
				value = target;
		}
		return value;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// date
		
	public static final int daysInMonth(int month, int year) {
		// Turns the 1-based month into an index into daysPerMonth.
		month--;
		// February gets 29 days when the year is divisible by 4, unless it is divisible by 100 but
		// not by 400. So a year such as 1900 stays at 28.
		if( month == 1 && ( ( ( year % 4 ) == 0 ) & !( ( ( ( year % 100 ) == 0 ) && ( ( year % 400 ) != 0 ) ) ) ) ) {
			return daysPerMonth[ month ] + 1; // leap year
		}
		else
			return daysPerMonth[ month ];
	}
	
	/**
	 * The month is checked first, because daysInMonth indexes the table with it and would fail on
	 * a month outside 1..12.
	 */
	public static final boolean isValidDate( int dia, int mes, int ano ) {
		if( mes <= 0 || mes > 12 ) {
			return false;
		}

		if( dia <= 0 || dia > daysInMonth( mes, ano ) ) {
			return false;
		}

		return true;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// text
	
	private static String hintTop = null;
	public static String hintBottom = null;
	/**
	 * Set by setHint to the bar height, or 0 with no hint. paintMenu uses it to place the menu
	 * above the bar.
	 */
	public static int hintHeight;

	public static final int TEXT_MAX_LINES = 128;

	private static int menuItem;
	public static String[] menuItems;
	private static int menuWidth;
	private static int menuHeight;

	// ----------------------------------------------------------------------------------------------------------------
	// fields

	private static int fieldCount = 0;
	private static int fieldsUsed;
	
	/**
	 * Holds x and y pairs: field i uses slots 2i and 2i+1.
	 */
	private static short[] fieldCoords;
	private static StringBuffer[] fieldText;
	private static byte[] fieldType, fieldLen;

	public final static byte FIELD_MODE_ALPHA_NUM = 0;
	public final static byte FIELD_MODE_NUM	= 1;
	
	public static Person cellFont;

	public static int activeField;
	/**
	 * cursorPos is the character cell being edited and cursorX its pixel offset from the field's
	 * left edge.
	 */
	private static int cursorPos, cursorX;

	/**
	 * Multi-tap state: the key that was last pressed, which of its letters is shown, and when, in
	 * milliseconds, it was pressed. A lastKeyDown of 0 means no letter is waiting to be committed.
	 */
	private static int lastKey;
	private static int cycle;
	private static long lastKeyDown;
	
	// ----------------------------------------------------------------------------------------------------------------
	// scroll

	public static short scrollCount = 0;

	private static short[] scrollX = null;
	private static String[] scrollLines = null;
	
	private static Person scrollFont;
	private static int scrollW;
	public static int scrollH;

	private static int scrollOldY;
	private static Image scrollBuf = null;
	private static Graphics scrollG = null;
	private static Image scrollBuf2 = null;
	private static Graphics scrollG2 = null;

	/**
	 * Indexed by keypad digit: 0 gives a space, 1 gives nothing, and 2 to 9 cycle through their
	 * letters on repeated presses.
	 */
	private static final char[][] SPECIAL_CHARS = new char[][] {
		{ 32 },
		null,
		{ 'A', 'B', 'C' },
		{ 'D', 'E', 'F' },
		{ 'G', 'H', 'I' },
		{ 'J', 'K', 'L' },
		{ 'M', 'N', 'O', 'Ñ' },
		{ 'P', 'Q', 'R', 'S' },
		{ 'T', 'U', 'V' },
		{ 'W', 'X', 'Y', 'Z' },
	};
	
	// ----------------------------------------------------------------------------------------------------------------
	// screen
    
    public static boolean screenReady;

	public static int screenWidth, screenHeight, viewWidth, viewHeight, halfViewWidth, halfViewHeight;
	private static int offsetX, offsetY;

	// ----------------------------------------------------------------------------------------------------------------
	// lifecycle

	// Stops the music and pauses the game loop.
	public final void pauseApp() {
		stopMidi();
		GameLoop.instance.requestStop(false);
	}

	// Each change is saved when it is made, so nothing is left to do.
	public final void destroyApp(boolean unconditional) {
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// misc
	
	private static final void writeRecord( Person person, byte[] buf, int off ) {
		// A record is 30 bytes: a length byte, 10 bytes for the name, day, month, the year and
		// lineHeight as two big-endian bytes each, then 13 bytes of data.
		int len = person.name.length();
		buf[off++] = (byte)len;
		System.arraycopy( person.name.getBytes(), 0, buf, off, len );
		// The name area is always 10 bytes wide whatever the name length, so the fields after it
		// sit at fixed offsets.
		off += 10;
		buf[off++] = person.dayOfMonth;
		buf[off++] = person.monthOfYear;
		buf[off++] = (byte)( person.year >> 8 );
		buf[off++] = (byte)person.year;
		buf[off++] = (byte)( person.lineHeight >> 8 );
		buf[off++] = (byte)person.lineHeight;
		System.arraycopy( person.data, 0, buf, off, 13 );
	}

	/**
	 * Reads the layout that writeRecord writes. Each 16-bit value is rebuilt from its high and low
	 * bytes, masked with 0xff so that sign extension does not spoil it.
	 */
	private static final void readRecord( Person person, byte[] buf, int off ) {
		int len = buf[off++];
		person.name = new String( buf, off, len );
		off += 10;
		person.dayOfMonth = buf[off++];
		person.monthOfYear = buf[off++];
		person.year = (short)( ( buf[off] & 0xff ) << 8 | buf[off + 1] & 0xff );
		off += 2;
		person.lineHeight = (short)( ( buf[off] & 0xff ) << 8 | buf[off + 1] & 0xff );
		off += 2;
		System.arraycopy( buf, off, person.data, 0, 13 );
	}

	public static void saveItems() {
		// A 16-byte header comes first: the volume at offset 0 and the item count at offset 4.
		// Bytes 8 to 15 stay zero.
		byte[] buf = new byte[16 + getItemCount() * 30 ];

		GameLoop.writeInt( midiVolume, buf, 0 );
		GameLoop.writeInt( getItemCount(), buf, 4 );
		
		int off = 16;
		for( int i = 0; i < getItemCount(); i++ ) {
			writeRecord( getItem( i ), buf, off );
			off += 30;
		}
		
		// The whole list is written again as one record, the one that startApp reads back.
		GameLoop.writeRecordStore( "TESTAMOR", new byte[][]{ buf } );
	}

	// First start: creates the game loop, loads the resources and the saved items.
	public final void startApp() {
		System.gc();

		// Only the first start builds everything. A restart after pauseApp finds the instance
		// already made and skips this.
		if( GameLoop.instance == null ) {
			GameLoop.create( this );
			GameLoop.instance.frameDelay = 62;

			// Width 0 turns off wrapping, so the text is only split at newlines.
			textLines = wrapText( "/texts.txt", null, 0 );
			try {
				sprites = new Person( (short)0 ).load( "/spr.s" );
				avatarSprites = new Person( (short)0 ).load( "/avatar.s" );
			} catch (IOException e) {}
			menuFont = new Person( "/fnts.f" );
			gameFont = new Person( "/fntg.f" );

			mainScreen = new ZodiacScreen();
			listScreen = new ZodiacScreen( '\0' );
			quizScreen = new ZodiacScreen( (byte)0 );

			items.removeAllElements();
			byte[][] records;
			// Stored bytes use the layout of saveItems: volume and count in the header, then count
			// records of 30 bytes from offset 16.
			if( ( records = GameLoop.readRecordStore( "TESTAMOR" ) ) != null ) {
				byte[] buf = records[ 0 ];
				midiVolume = (byte)GameLoop.readInt( buf, 0 );
				int count = GameLoop.readInt( buf, 4 );

				int off = 16;
				for( int i = 0; i < count; i++ ) {
					Person person = new Person( (byte)0 );
					readRecord( person, buf, off );
					items.addElement( person );
					off += 30;
				}
			}
			else {
				// With nothing stored yet, the list starts with one blank person.
				items.addElement( new Person( (byte)0 ) );
			}

			random.setSeed( System.currentTimeMillis() );

			GameLoop.instance.nextScene = mainScreen;
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// menus
	
	public static void setHint( String a, String b ) {
		hintTop = a;
		hintBottom = b;
		// The bar height is the font line plus 3 pixels of border: two 1-pixel colour lines and
		// one pixel of extra black fill, as painted in paintHint.
		hintHeight = a == null && b == null ? 0 : menuFont.lineHeight + 3;
	}
	
	public static void paintHint(Graphics g) {
		if (hintTop != null || hintBottom != null) {
			applyViewport(g, 2, 2);
			g.setColor(0xf1d801);
			g.fillRect(0, viewHeight - menuFont.lineHeight - 3, viewWidth, 1);

			g.setColor(0x6b2600);
			g.fillRect(0, viewHeight - menuFont.lineHeight - 2, viewWidth, 1);

			g.setColor(0);
			g.fillRect(0, viewHeight - menuFont.lineHeight - 1, viewWidth, menuFont.lineHeight + 1);

			if (hintTop != null)
				menuFont.drawString(g, hintTop, 0, viewHeight - 1, 32);
			if (hintBottom != null)
				menuFont.drawString(g, hintBottom, viewWidth, viewHeight - 1, 34);
		}
	}
	
	public static void setMenu( String[] a ) {
		// The selection starts on the last entry.
		menuItem = a.length - 1;
		menuItems = a;
		
		int w;
		menuWidth = 0;
		
		for( int i = 0; i < a.length; i++ ) {
			if( ( w = menuFont.textWidth( a[ i ] ) ) > menuWidth ) {
				menuWidth = w;
			}
		}
		
		// The box width fits the widest entry and its height gives one font line to each entry.
		menuHeight = a.length * menuFont.lineHeight;
	}
	
	/**
	 * Hides the menu and gives back the index that was chosen.
	 */
	public static int clearMenu() {
		menuItems = null;
		return menuItem;
	}

	public static void moveMenuUp() {
		if( menuItem > 0 ) menuItem--;
	}

	public static void moveMenuDown() {
		if( menuItem < menuItems.length - 1 ) menuItem++;
	}

	public static void paintMenu(Graphics g) {
		if (menuItems == null)
			return;

		final int color = g.getColor();

		g.setColor(0);
		// The box bottom sits 2 pixels above the hint bar.
		final int y = viewHeight - hintHeight - menuHeight - 2;
		g.fillRect(0, y, menuWidth + 2, menuHeight + 2);
		g.setColor(0xffffff);
		g.drawRect(0, y, menuWidth + 2, menuHeight + 2);

		int cy = y + 1;
		for (int i = 0; i < menuItems.length; ++i) {
			if (i == menuItem) {
				g.setColor(0x7f7f7f);
				g.fillRect(1, cy, menuWidth, menuFont.lineHeight);
			}

			menuFont.drawString(g, menuItems[i], 1, cy, 0);
			cy += menuFont.lineHeight;
		}

		// Restores the caller's colour, since the box and highlight change it.
		g.setColor(color);
	}
	
	/**
	 * Draws three images in a row: a left cap, a fill clipped to the value, and a right end placed
	 * where the fill stops.
	 */
	public static void drawProgressBar( Graphics g, int x, int y, int value, int max, boolean draw, String text ) {
        // Takes out 20 pixels for the end images; the left cap alone moves x by 10.
        max -= 20;
		
		// Every 26 percent picks the next set of three images. Values 0..25 use index 0, 26..51
		// use 3 and 100 uses 9.
		int index = value / 26 * 3;
		// Fill width in pixels. For example max 120 becomes 100, so value 50 fills 50 pixels.
		int v = ( value * max ) / 100;
		
		g.drawImage( barImages[ index ], x, y, 0 );
		x += 10;
        
        int sa1 = g.getClipX();
		int sa2 = g.getClipY();
		int sa3 = g.getClipWidth();
		int sa4 = g.getClipHeight();
        
		g.setClip( x, y, v, 23 );
		g.drawImage( barImages[ index + 1 ], x, y, 0 );
		x += v;
		// The caller's clip is restored before the right end and the label are drawn.
		g.setClip( sa1, sa2, sa3, sa4 );
		g.drawImage( barImages[ index + 2 ], x, y, 0 );

		// The label is centred on the middle of the fill, 11 pixels below the top.
		menuFont.drawString(g, text == null ? (value + "%") : text, x - ( v >> 1 ), y + 11, 17);
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// fields

	public static void resetFields( int max ) {
        // Storage is made only on the first call and holds one field. Later calls only reset the
        // editing state.
        if( fieldCount <= 0 ) {
            fieldCoords = null;
    		
            if( fieldText != null ) {
                for( int i = 0; i < fieldCount; i++ ) {
                    fieldText[ i ] = null;
                }
                fieldText = null;
            }
    
            fieldType = null;
            fieldLen = null;
    
            fieldCount = 1;

            fieldCoords = new short[ 1 << 1 ];
            fieldText = new StringBuffer[ fieldCount ];
            for( int i = 0; i < fieldCount; i++ ) {
                fieldText[ i ] = new StringBuffer();
            }
            fieldType = new byte[ fieldCount ];
            fieldLen = new byte[ fieldCount];
        }
		
		App.activeField = -1;
		fieldsUsed = 0;
		cycle = -1;
		lastKey = -1;
		lastKeyDown = 0;
	}
	
	public static int addField(int x, int y, String text, int type) {
		// Returns -1 once every slot is in use.
		if( fieldsUsed >= fieldCount )
			return -1;
		
		final int index = fieldsUsed;
		
		fieldCoords[ ( index << 1 ) ] = (short)x;
		fieldCoords[ ( index << 1 ) + 1 ] = (short)y;
		fieldText[ index ].setLength(0);
		fieldText[ index ].append( text );
		// Each field gets 10 cells and alphanumeric mode here.
		fieldLen[ index ] = (byte)10;
		fieldType[ index ] = FIELD_MODE_ALPHA_NUM;
		
		return fieldsUsed++;
	}
	
	public static String getFieldText(int index) {
		return fieldText[0].toString();
	}
	
	public static void startField(int index) {
		final StringBuffer field = fieldText[0];
		App.activeField = 0;
		// The cursor goes after the last character but never past the last cell. A full
		// 10-character field puts it on cell 9.
		cursorPos = Math.min( field.length(), fieldLen[ App.activeField ] - 1 );
		cursorX = cellFont.textWidth( field.toString() );
		// In a full field the cursor is moved back under the last character, which the next key
		// overwrites.
		if( field.length() >= fieldLen[activeField ] ) {
			cursorX -= cellFont.advance( field.charAt( field.length() - 1 ) );
		}
	}
	
	/**
	 * Commits the letter being cycled: the cursor moves on one cell unless it is already on the
	 * last one, and the multi-tap state is cleared.
	 */
	private static void cycleField() {
		if( cursorPos < fieldLen[ App.activeField ] - 1 ) {
			final StringBuffer field = fieldText[ App.activeField ];
			cursorX += cellFont.advance( field.charAt( cursorPos ) );
			cursorPos++;
		}

		lastKey = -1;
		cycle = -1;
		lastKeyDown = 0;
	}
	
	public static void handleKey( int n ) {
		if( activeField == -1 ) return;

		final StringBuffer field = fieldText[ App.activeField ];
		// keyMap entry 13 ends editing and entry 14 deletes the last character. Both clear
		// keyState so that the key press is not handled again elsewhere.
		if( n == GameLoop.instance.keyMap[ 13 ] ) {
			App.activeField = -1;
			GameLoop.instance.keyState = 0;
		}
		else if( n == GameLoop.instance.keyMap[ 14 ] ) {
			// A letter still waiting to be committed is committed first, so the cursor sits past
			// it before deleting.
			if( lastKeyDown != 0 ) cycleField();

			final int len = field.length();
			if( len > 0 ) {
				final char last = field.charAt( len - 1 );

				field.deleteCharAt( len - 1 );

				// In a full field the cursor was already on the last cell, so deleting that
				// character leaves the cursor where it is.
				if( len != fieldLen[ activeField ] ) {
					cursorPos--;
					cursorX -= cellFont.advance( last );
				}
			}
			
			GameLoop.instance.keyState = 0;
		}
		else {
			final int key = n - '0';
			switch( fieldType[ activeField ] ) {
				case FIELD_MODE_ALPHA_NUM:
					if( key >= 0 && key <= 9 && SPECIAL_CHARS[ key ] != null ) {
						// A different key commits the waiting letter and starts with the first
						// letter of the new key. Pressing the same key again swaps the letter in
						// place. For example 2 then 2 shows A, then B in the same cell.
						if( key != lastKey ) {
							if( lastKey != -1 ) cycleField();
	
							cycle = 0;
							lastKey = key;
	
							// Once the field is full, new letters overwrite the last cell instead
							// of growing the text.
							if( field.length() < fieldLen[ App.activeField ] ) {
								field.append( SPECIAL_CHARS[ lastKey ][ cycle ] );
							}
							else {
								field.setCharAt( cursorPos, SPECIAL_CHARS[ lastKey ][ cycle ] );
							}
	
							// A key with a single character, such as the space on 0, is committed
							// at once, since there is nothing to cycle.
							if( SPECIAL_CHARS[ key ].length != 1 ) {
								lastKeyDown = System.currentTimeMillis();
							} 
							else {
								cycleField();
							}
						}
						else {
							cycle++;
							if( cycle >= SPECIAL_CHARS[ lastKey ].length ) cycle = 0;
	
							field.setCharAt( cursorPos, SPECIAL_CHARS[ lastKey ][ cycle ] );
							lastKeyDown = System.currentTimeMillis();
						}
					}
					break;
	
				case FIELD_MODE_NUM:
					if( key >= 0 && key <= 9 ) {
						if( field.length() < fieldLen[ App.activeField ] ) {
							field.append( (char)( key + '0' ) );
						}
						else {
							field.setCharAt( cursorPos, (char)( key + '0' ) );
						}
	
						cycleField();
					}
					break;
			}
		}
	}

	public static void paintFields( Graphics g ) {
		final int chwA = cellFont.glyphWidth('W');
		final int chwC = cellFont.glyphWidth('0');

		int chw;
		
		// Runs on every paint, so a letter left alone for over a second is committed and the
		// cursor moves on.
		if( activeField != -1 && lastKeyDown != 0 ) {
			if( System.currentTimeMillis() - lastKeyDown > 1000 ) {
				cycleField();
			}
		}

		for( int i = 0; i < fieldsUsed; i++ ) {
			// Box and cursor width use the widest digit or letter, so the box for a field is wide
			// enough for all its cells.
			chw = fieldType[ i ] == FIELD_MODE_NUM ? chwC : chwA;
			
			if( i == activeField ) {
				final int color = g.getColor();
				
				g.setColor( 0x000000 );
				g.fillRect( fieldCoords[ (i << 1) + 0 ], fieldCoords[ (i << 1) + 1 ], chw * fieldLen[ i ], cellFont.lineHeight );
				
				g.setColor( color );
			}

			cellFont.drawString( g, fieldText[ i ].toString(), fieldCoords[ (i << 1) + 0 ], fieldCoords[ (i << 1) + 1 ], 0 );

			if( i == activeField ) {
				final int color = g.getColor();

				g.setColor( 0xffffff );
				// The cursor is a 2-pixel bar, 3 pixels above the bottom of the line.
				g.fillRect( fieldCoords[ (i << 1) + 0 ] + cursorX, fieldCoords[ (i << 1) + 1 ] + cellFont.lineHeight - 3, chw, 2 );

				g.setColor( color );
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// text
	
	public static String[] wrapText( String from, Person font, int width ) {
		return loadText( GameLoop.instance.getClass().getResourceAsStream( from ), font, width );
	}

	public static String[] wrapBytes( byte[] data, Person font, int width ) {
		return loadText( new ByteArrayInputStream( data ), font, width );
	}

	/**
	 * Returns null when the stream is null or a read fails with anything but end of file. Lines
	 * are held in a buffer of TEXT_MAX_LINES * 2 characters.
	 */
	private static String[] loadText( InputStream data, Person font, int width ) {
		char[] tmp = new char[ TEXT_MAX_LINES << 1 ];
		Vector lines = new Vector();
		String[] ret = null;

		char chr = ' ';
		int lineEnd = 0;
		int adv = 0;
		int x = 0;
		int lastSpace = 0;

		boolean charRead;
		boolean dos = false;

		if( data != null ) {
			DataInputStream in = new DataInputStream( data );

			try {
				int b;
				// A leading 0xfe byte marks two-byte big-endian characters. Its partner byte is
				// skipped and the rest is read with readChar. Otherwise each byte is one
				// character.
				if((b = in.readByte() & 0xff ) == 0xfe ) // unicode mark
				{
					in.readByte();
					dos = true;
					chr = (char)in.readChar();
				}
				else chr = (char)b;
			}
			
			catch( Exception e ) {}
			
			try {
				while( true ) {
					charRead = true;

					tmp[ x ] = chr;
					// Remembers the last space or newline as the place to break the line.
					if( chr == ' ' || chr == '\n' ) lastSpace = x;

					adv = 0;
					if( width != 0 ) adv = font.advance( chr );

					// With width 0 every advance is 0, so only newlines end lines.
					if( chr != '\n' && adv + lineEnd <= width ) {
						lineEnd += adv;
						x++;
					}
					else {
						// With no break place the line is cut before the current character.
						if( lastSpace == 0 ) lastSpace = x;

						// The break character itself is left out of the line. For example, at
						// width 30 with 10-pixel glyphs, "ab cd" gives "ab" when c no longer fits,
						// and c begins the next line.
						lines.addElement( new String( tmp, 0, lastSpace ) );

						if( width != 0 && lastSpace < x ) {
							// move the characters after the break to the start of the next line
							adv = 0;
							lastSpace += 1;
							int len = 0;
							while( lastSpace < x ) {
								adv += font.advance( tmp[ len++ ] = tmp[ lastSpace++ ] );
							}
							x = len;
						}
						else {
							adv = 0;
							x = 0;
						}

						lineEnd = adv;
						lastSpace = 0;

						// a wrapped character is processed again on the new line
						charRead = chr == '\n';
					}
					
					if( charRead ) {
						if( dos ) chr = (char)in.readChar();
						else chr = (char)( in.readByte() & 0xff );
					}
				}
			}

			catch (EOFException e) {
				// End of file is the normal exit: the text still buffered becomes the last line.
				lines.addElement(new String(tmp, 0, x));

				ret = new String[lines.size()];
				lines.copyInto(ret);
			}

			catch( IOException e ) {}

			try {
				in.close();
			}
			
			catch( IOException ignore ) {}
		}

		lines.removeAllElements();
		
		return ret;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// scroll

	public static void setScrollText( Person font, String[] text, int w, int h ) {
		scrollFont = font;
		// Integer.MAX_VALUE cannot equal any target, so the next paintScroll redraws the whole
		// view.
		scrollOldY = Integer.MAX_VALUE;
		scrollW = w;
		scrollH = h;
		
		scrollLines = text;
		scrollCount = (short)text.length;
		
		// The offsets array is reused when it is long enough.
		if( scrollX == null || scrollX.length < scrollLines.length ) {
			scrollX = new short[ scrollCount ];
		}
		
		for( int i = 0; i < scrollCount; i++ ) {
			scrollX[ i ] = (short)( ( w - scrollFont.textWidth( scrollLines[ i ] ) ) >> 1 );
		}
	}
	
	public static void clearScrollText() {
		if( scrollCount != 0 ) {
			scrollFont = null;
			// Clears the caller's array in place, so the array passed to setScrollText is empty
			// afterwards.
			for( int i = 0; i < scrollCount; i++ ) scrollLines[ i ] = null;
			scrollLines = null;
			scrollBuf2 = null;
			scrollBuf = null;
			scrollG2 = null;
			scrollG = null;
			scrollCount = 0;
		}
	}
	
	/**
	 * target is the y of the text's top relative to the view, so it is negative once the text has
	 * scrolled up. Two images take turns: the previous frame is copied shifted into the other one,
	 * which then becomes current.
	 */
	public static void paintScroll( Graphics g, int x, int y, int target, int duration ) {
		if( scrollCount != 0 ) {
			if( target != scrollOldY ) {
				if( scrollBuf == null ) {
					scrollBuf = Image.createImage( scrollW, scrollH );
					scrollG = scrollBuf.getGraphics();

					scrollBuf2 = Image.createImage( scrollW, scrollH );
					scrollG2 = scrollBuf2.getGraphics();
				}
				
				// Only the band that scrolled into view is redrawn. The rest is the previous
				// buffer shifted by target - scrollOldY. The first call after setScrollText sees
				// scrollOldY at Integer.MAX_VALUE, so clipY is scrollH and the whole view is
				// filled.
				final int clipY = Math.min( Math.abs( scrollOldY - target ), scrollH );
				final int y1, y2;
				
				// y1 and y2 are the text rows of the band just exposed. For example, with scrollH
				// 100 going from 0 to -5, rows 100..104 are drawn at 95..99 in the view.
				if( target < scrollOldY ) {
					y1 = ( -target + scrollH - 1 ) - clipY + 1;
					y2 = -target + scrollH - 1;
				}
				else {
					y1 = -target;
					y2 = y1 + clipY - 1;
				}
				
				// Only the lines covering that band are drawn, clamped to valid indexes.
				int l1 = y1 / scrollFont.lineHeight;
				int l2 = y2 / scrollFont.lineHeight;
				
				l1 = clamp(l1, 0, scrollCount - 1);
				l2 = clamp(l2, 0, scrollCount - 1);

				scrollG2.drawImage( scrollBuf, 0, target - scrollOldY, 0 );

				scrollOldY = target;

				scrollG2.setColor( 0x062900 );
				scrollG2.fillRect( 0, y1 + target, scrollW, y2 - y1 + 1 );
				
				int cy = target + l1 * scrollFont.lineHeight;
				for( int i = l1; i <= l2; i++ ) {
					scrollFont.drawString( scrollG2, scrollLines[ i ], scrollX[ i ], cy, 0 );
					cy += scrollFont.lineHeight;
				}
				
				Image tmp = scrollBuf;
				scrollBuf = scrollBuf2;
				scrollBuf2 = tmp;

				Graphics gtmp = scrollG;
				scrollG = scrollG2;
				scrollG2 = gtmp;
			}

			g.drawImage( scrollBuf, 0, 0, 0 );
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// misc

	private static void drawDigits(Graphics g, int n, int digits, int x, int y, Person font) {
		// Writes from the rightmost digit leftward and pads with zeros. Extra high digits are
		// dropped, so 123 in two places shows 23.
		final int adv = font.advance('0');
		x += ( digits - 1 ) * adv;

		while (digits-- > 0) {
			font.drawChar(g, (char)( '0' + ( n % 10 ) ), x, y, 0);
			n /= 10;
			x -= adv;
		}
	}
	
	/**
	 * Draws dd/mm/yyyy going right from rightX, each part moved on by its digit widths and the
	 * slash advance.
	 */
	public static void drawDate(Graphics g, int dia, int mes, int ano, int rightX, int y, Person font) {
		final int adv = font.advance('0');
		final int space2 = font.advance('/');
		
		drawDigits(g, dia, 2, rightX, y, font);
		rightX += adv * 2;

		font.drawChar(g, '/', rightX, y, 0);
		rightX += space2;

		drawDigits(g, mes, 2, rightX, y, font);
		rightX += adv * 2;

		font.drawChar(g, '/', rightX, y, 0);
		rightX += space2;

		drawDigits(g, ano, 4, rightX, y, font);
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// screen

	public static final void updateScreenSize() {
		screenWidth = GameLoop.instance.getWidth();
		screenHeight = GameLoop.instance.getHeight();

		// The view is at most 240 by 320 and is centred. A 360 by 640 screen gives offsets 60 and
		// 160.
		viewWidth = Math.min( screenWidth, 240 );
		viewHeight = Math.min( screenHeight, 320 );

		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;

		offsetX = (screenWidth - viewWidth) >> 1;
		offsetY = (screenHeight - viewHeight) >> 1;

        screenReady = true;
	}
	
	public static final void paintScreen(Graphics g) {
        // The first paint works out the sizes and blacks out the whole screen, margins included.
        if(  !screenReady  ) {
            updateScreenSize();

            applyViewport(g, 1, 1);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        applyViewport(g, 2, 2);
	}

	public static final void applyViewport(Graphics g, int origin, int clip) {
		// Undoes any translation first, so origin and clip are taken from the screen's top-left
		// corner.
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		// Clip 1 covers the screen and 2 the view. Origin 2 moves drawing to the view's corner.
		// Other values leave the clip or the origin untouched.
		switch( clip ) {
		case 1: g.setClip(0, 0, screenWidth, screenHeight); break;
		case 2: g.setClip(offsetX, offsetY, viewWidth, viewHeight); break;
		}

		switch( origin ) {
		case 1: break;
		case 2: g.translate(offsetX, offsetY); break;
		}
	}
}
