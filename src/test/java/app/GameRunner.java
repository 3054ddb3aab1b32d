package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.GameLoop;
import unnamed.ZodiacScreen;

/**
 * Starts the game as the launcher does: the emulator, without a window, makes the App and starts it
 * on the handset of phone/device.xml; keys go to the canvas through the emulator's event queue. The
 * record store is kept in memory and emptied before each test.
 */
public abstract class GameRunner {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// top menu rows
	static final int PROFILES = 0, TIPS = 1, TESTS = 2, SOUND = 3, HELP = 4, ABOUT = 5, EXIT = 6;

	private static Common emulator;

	protected App app;

	/** The emulator, once for all tests; with start, it makes and starts an App. */
	public static Common emulator() throws Exception {
		if (emulator == null) {
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			emulator = (Common) f.get(new Headless());
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--device", "phone/device.xml",
					"--appclassloader", "system", "app.App")), null, J2SEDevice.class);
		}
		return emulator;
	}

	@Before
	public void emptyRecords() throws Exception {
		emulator();
		try {
			RecordStore.deleteRecordStore("TESTAMOR");
		} catch (Exception none) {
		}
	}

	@After
	public void endGame() throws Exception {
		if (GameLoop.instance != null) {
			app.pauseApp();
			frames(1);
		}
	}

	/** Starts the game; the frame delay drops to 20 ms once the splash has read it. */
	protected void start() throws Exception {
		emulator.initMIDlet(true);
		app = (App) MIDletBridge.getCurrentMIDlet();
		while (menuState() == 1)
			steps(1);
		GameLoop.instance.frameDelay = 20;
		frames(1);
	}

	/** Starts the game, answers the sound question with yes and goes on to the main menu. */
	protected void toMenu() throws Exception {
		start();
		key(LEFT_SOFT);
		key(FIRE);
		key(FIRE);
	}

	protected static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Runs the action on the emulator's event thread after n steps of its queue, each behind the one
	 * event that the game has queued, and waits for it.
	 */
	private static void after(final int n, final Runnable action) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.callSerially(new Runnable() {
			int left = n;

			public void run() {
				if (left-- > 0) {
					display.callSerially(this);
					return;
				}
				if (action != null)
					action.run();
				done.countDown();
			}
		});
		assertTrue("the event queue is stuck", done.await(10, TimeUnit.SECONDS));
	}

	protected static void steps(int n) throws Exception {
		after(n, null);
	}

	protected static void frames(int n) throws Exception {
		steps(2 * n);
	}

	/** Presses a key for one frame's update, releases it and lets the screen settle. */
	protected static void key(final int code) throws Exception {
		display().keyPressed(code);
		after(4, new Runnable() {
			public void run() {
				display().keyReleased(code);
			}
		});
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
		moveTo(row);
		key(FIRE);
	}

	protected static void moveTo(int row) throws Exception {
		for (int i = 0; i < 20 && intField(App.mainScreen, "selectedRow") < row; i++)
			key(DOWN);
		for (int i = 0; i < 20 && intField(App.mainScreen, "selectedRow") > row; i++)
			key(UP);
		assertEquals(row, intField(App.mainScreen, "selectedRow"));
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
