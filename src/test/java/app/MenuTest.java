/*
 * Walks through the start-up states and the main menu by pressing keys, and reads the private
 * fields of App and App.mainScreen through reflection. The menuState values it relies on are 2 for
 * the sound question, 3 splash, 4 title, 5 main menu, 6 about and 7 scrolling text. The first row
 * index tells the menus apart: 0 in the top menu, and higher in the profiles, tips and tests
 * submenus, in that order.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameLoop;

/** Jobs 1 to 6 and 13: start, the main menu, sound, help, about, tips and exit. */
public class MenuTest extends GameRunner {

	private static int first() throws Exception {
		// Index of the first row the main screen shows; its value tells which menu is open.
		return intField(App.mainScreen, "first");
	}

	private static int selectedRow() throws Exception {
		return intField(App.mainScreen, "selectedRow");
	}

	private static String[] scrollLines() throws Exception {
		return (String[]) appField("scrollLines");
	}

	@Test
	public void startAsksForSoundThenSplashTitleAndMenu() throws Exception {
		start();
		assertEquals("sound question", 2, menuState());
		assertEquals(App.textLines[2], App.hintBottom);
		// Right soft answers no: volume 0 is set and saved at offset 0 at once, and the splash
		// starts.
		key(RIGHT_SOFT);
		assertEquals(0, App.midiVolume);
		assertEquals(0, GameLoop.readInt(saved(), 0));
		assertEquals("splash", 3, menuState());
		frames(1);
		// ballY is read after one frame and again five frames later, and it must have grown.
		int ballY = intField(App.mainScreen, "ballY");
		frames(5);
		assertTrue("the balls fall", intField(App.mainScreen, "ballY") > ballY);
		// The splash ends by itself, and up to 300 frames are run before the title state is
		// checked.
		framesWhile(3, 300);
		assertEquals("title", 4, menuState());
		assertNull(App.currentMidi);
		key(LEFT_SOFT);
		assertEquals("main menu", 5, menuState());
		assertEquals(0, first());
		assertEquals(App.textLines[4], appField("hintTop"));
	}

	@Test
	public void menuCursorSubmenusAndBack() throws Exception {
		toMenu();
		key(DOWN);
		assertEquals(1, selectedRow());
		key(RIGHT_SOFT);
		// Right soft does nothing in the top menu, so the cursor and the first row stay.
		assertEquals("the top menu has no back key", 1, selectedRow());
		assertEquals(0, first());

		// FIRE on row 1 opens tips; its first row is kept to compare with the other submenus.
		key(FIRE);
		int tips = first();
		assertTrue(tips > 0);
		assertEquals(App.textLines[5], App.hintBottom);
		// Back restores the top menu with the cursor on the row that opened the submenu.
		key(RIGHT_SOFT);
		assertEquals(0, first());
		assertEquals(TIPS, selectedRow());

		choose(TESTS);
		int tests = first();
		assertTrue(tests > tips);
		// count is the number of rows in the open submenu; choosing the last one returns to the
		// top menu the way back does.
		int count = intField(App.mainScreen, "count");
		choose(count - 1);
		assertEquals("the last row comes back", 0, first());
		assertEquals(TESTS, selectedRow());

		choose(PROFILES);
		assertTrue(first() > 0 && first() < tips);
		// UP first moves the cursor inside the submenu, yet back still puts it on PROFILES.
		key(UP);
		key(RIGHT_SOFT);
		assertEquals(0, first());
		assertEquals(PROFILES, selectedRow());
	}

	@Test
	public void soundRowCyclesVolumeStartsAndStopsTheTuneAndSaves() throws Exception {
		toMenu();
		// toMenu answered yes, which leaves the volume at 50.
		assertEquals(50, App.midiVolume);
		assertEquals("/main.mid", App.currentMidi);
		// The sound row steps the volume through 50, 100, 0, 10 and 50; at 0 the tune stops, going
		// to 10 restarts it, and each change is saved at offset 0.
		choose(SOUND);
		assertEquals(100, App.midiVolume);
		key(FIRE);
		assertEquals(0, App.midiVolume);
		assertNull(App.currentMidi);
		assertEquals(0, GameLoop.readInt(saved(), 0));
		key(FIRE);
		assertEquals(10, App.midiVolume);
		assertEquals("/main.mid", App.currentMidi);
		assertEquals(10, GameLoop.readInt(saved(), 0));
		key(FIRE);
		assertEquals(50, App.midiVolume);
	}

	@Test
	public void helpScrollsAndCloses() throws Exception {
		toMenu();
		choose(HELP);
		assertEquals(7, menuState());
		String[] help = text("/help.txt");
		assertArrayEquals(help, scrollLines());
		// Help must be taller than scrollH, or DOWN would have nothing to scroll.
		assertTrue("help is longer than the view", help.length * App.menuFont.lineHeight > App.scrollH);
		key(DOWN);
		int scroll = intField(App.mainScreen, "scroll");
		// scroll goes negative as the text moves up, and two UPs stop it at 0.
		assertTrue(scroll < 0);
		key(UP);
		key(UP);
		assertEquals("not above the top", 0, intField(App.mainScreen, "scroll"));
		key(FIRE);
		assertEquals(5, menuState());
		assertEquals(0, App.scrollCount);
	}

	@Test
	public void aboutRollsUpAndReturns() throws Exception {
		toMenu();
		choose(ABOUT);
		assertEquals(6, menuState());
		assertArrayEquals(text("/about.txt"), scrollLines());
		int scroll = intField(App.mainScreen, "scroll");
		// About starts with scroll between 0 and viewHeight, so the text comes in from below; up
		// to 2000 frames run until the state leaves 6.
		assertTrue("it starts below the view and rolls up", scroll > 0 && scroll < App.viewHeight);
		framesWhile(6, 2000);
		assertEquals(5, menuState());
		assertEquals(ABOUT, selectedRow());
	}

	@Test
	public void nineTipsEachOpenTheirText() throws Exception {
		toMenu();
		choose(TIPS);
		// Tip rows 0 to 8 open the files /cons1 to /cons9. Right soft leaves the text inside the
		// tips submenu, so the next choose moves within it.
		for (int tip = 0; tip < 9; tip++) {
			choose(tip);
			assertEquals(7, menuState());
			assertArrayEquals(text("/cons" + (tip + 1)), scrollLines());
			key(RIGHT_SOFT);
			assertEquals(5, menuState());
		}
	}

	@Test
	public void exitStopsTheTuneAndEndsTheMidlet() throws Exception {
		toMenu();
		// nextScene being the main screen shows the loop is running the menu before the exit.
		assertEquals(App.mainScreen, GameLoop.instance.nextScene);
		moveTo(EXIT);
		// FIRE is pressed without key(), which would wait on the display queue of a MIDlet that is
		// ending; the test polls every 50 ms instead, for up to 5 seconds, until the MIDlet
		// context is gone.
		display().keyPressed(FIRE);
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(app) != null; i++)
			Thread.sleep(50);
		assertNull(App.currentMidi);
		assertNull(GameLoop.instance);
		assertNull(MIDletBridge.getMIDletContext(app));
	}
}
