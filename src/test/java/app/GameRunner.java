package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.a.b;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import unnamed.GameLoop;
import unnamed.ZodiacScreen;

/**
 * Starts the game as the launcher does: new App(), its start, the phone stand-in's display queue and
 * keys through the canvas's key handlers, with the saved data in a fresh folder for each test.
 */
public abstract class GameRunner {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// top menu rows
	static final int PROFILES = 0, TIPS = 1, TESTS = 2, SOUND = 3, HELP = 4, ABOUT = 5, EXIT = 6;

	@Rule
	public TemporaryFolder records = new TemporaryFolder();

	protected App app;

	@Before
	public void useRecords() {
		System.setProperty("phone.records", records.getRoot().getPath());
	}

	@After
	public void endGame() throws Exception {
		if (GameLoop.instance != null) {
			app.d();
			frames(1);
		}
	}

	/** Starts the game; the frame delay drops to 0 once the splash has read it. */
	protected void start() throws Exception {
		app = new App();
		app.c();
		while (menuState() == 1)
			steps(1);
		GameLoop.instance.frameDelay = 0;
		frames(1);
	}

	/** Starts the game, answers the sound question with yes and goes on to the main menu. */
	protected void toMenu() throws Exception {
		start();
		key(LEFT_SOFT);
		key(FIRE);
		key(FIRE);
	}

	protected static void steps(int n) throws Exception {
		for (int i = 0; i < n; i++)
			assertTrue("the display queue ran dry", b.runNext(1000));
	}

	protected static void frames(int n) throws Exception {
		steps(2 * n);
	}

	/** Presses a key for one frame's update, releases it and lets the screen settle. */
	protected static void key(int code) throws Exception {
		b.key(code, true);
		steps(4);
		b.key(code, false);
		frames(8);
	}

	protected static void press(int... codes) throws Exception {
		for (int code : codes)
			key(code);
	}

	protected static void keys(String digits) throws Exception {
		for (char ch : digits.toCharArray())
			key(ch);
	}

	/** Moves the menu cursor to this row and chooses it. */
	protected static void choose(int row) throws Exception {
		for (int i = 0; i < 20 && intField(App.mainScreen, "selectedRow") < row; i++)
			key(DOWN);
		for (int i = 0; i < 20 && intField(App.mainScreen, "selectedRow") > row; i++)
			key(UP);
		assertEquals(row, intField(App.mainScreen, "selectedRow"));
		key(FIRE);
	}

	protected static int menuState() throws Exception {
		return intField(null, "menuState");
	}

	/** Runs frames while the menu stays in this state, at most max. */
	protected static void framesWhile(int state, int max) throws Exception {
		for (int i = 0; i < max && menuState() == state; i++)
			frames(1);
	}

	/** A text file as the menu's scrolling text wraps it. */
	protected static String[] text(String name) {
		return App.wrapText(name, App.menuFont, App.viewWidth - 5);
	}

	protected static int intField(ZodiacScreen screen, String name) throws Exception {
		return ((Number) field(screen, name)).intValue();
	}

	/** A field of a screen (of the screens' class when screen is null). */
	protected static Object field(ZodiacScreen screen, String name) throws Exception {
		Field f = ZodiacScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	protected static Object appField(String name) throws Exception {
		Field f = App.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The saved record: the volume at 0, the profile count at 4. */
	protected static byte[] saved() {
		return GameLoop.readRecordStore("TESTAMOR")[0];
	}
}
