/*
 * Drives the game with GameRunner's key and frame helpers to check what a MIDlet pause keeps and
 * what a hidden canvas does. Each test starts from an emptied record store, so a second start can
 * only read back what the first run saved. pause() has to finish, with GameLoop.instance back to
 * null, before start() or startApp() runs again.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.GameLoop;

/** Job 11, saved data, job 12, hiding and showing, and job 14, the MIDlet's pause and a later start. */
public class LifecycleTest extends GameRunner {

	/** The MIDlet's pause: the loop stops on its next pass. */
	private void pause() throws Exception {
		app.pauseApp();
		// The loop ends on a later pass, so up to four queue steps run before GameLoop.instance
		// must be null.
		for (int i = 0; i < 4 && GameLoop.instance != null; i++)
			steps(1);
		assertNull(GameLoop.instance);
	}

	@Test
	public void volumeAndProfilesAreReadBackOnTheNextStart() throws Exception {
		start();
		// Right soft answers the sound question with no, which saves volume 0; the two FIREs pass
		// the splash and the title.
		press(RIGHT_SOFT, FIRE, FIRE);
		choose(PROFILES);
		// Row 1 of the profiles menu is the friends list, where FIRE adds a friend and opens its
		// editor.
		choose(1);
		key(FIRE);
		editNameOfNewProfile();
		pause();

		start();
		// A saved volume of 0 skips the sound question, so the game comes up in the splash state,
		// 3, not 2.
		assertEquals(0, App.midiVolume);
		assertEquals("no sound question with the volume at 0", 3, menuState());
		assertEquals(2, App.getItemCount());
		assertEquals("NOMBREB", App.getItem(1).name);
		// The year was not edited, so 1980 is the value the new profile was saved with.
		assertEquals(1980, App.getItem(1).year);
	}

	/**
	 * Opens the name field without clearing it, so typing 2 twice adds B to NOMBRE; left soft
	 * keeps the name.
	 */
	private static void editNameOfNewProfile() throws Exception {
		key(DOWN);
		key(FIRE);
		keys("22");
		key(LEFT_SOFT);
	}

	@Test
	public void hidingStopsTheTuneAndPausesUntilFireOrFive() throws Exception {
		toMenu();
		assertEquals("/main.mid", App.currentMidi);
		// Showing another screen hides the canvas; within four frames the tune stops and the loop
		// pauses.
		Display.getDisplay(app).setCurrent(new Form("Llamada"));
		frames(4);
		assertNull(App.currentMidi);
		assertTrue(GameLoop.instance.paused);

		// Back on the canvas the loop stays paused and shows a prompt; DOWN must not resume it or
		// move the cursor.
		Display.getDisplay(app).setCurrent(GameLoop.instance);
		frames(2);
		assertTrue("the prompt shows", App.pausePrompt);
		key(DOWN);
		assertTrue("other keys do not resume", GameLoop.instance.paused);
		assertEquals(0, intField(App.mainScreen, "selectedRow"));
		key('5');
		assertFalse(GameLoop.instance.paused);
		assertFalse(App.pausePrompt);
		assertEquals("/main.mid", App.currentMidi);
		key(DOWN);
		assertEquals(1, intField(App.mainScreen, "selectedRow"));
	}

	@Test
	public void pauseStopsTuneAndLoopAndALaterStartKeepsTheSameProfiles() throws Exception {
		toMenu();
		choose(PROFILES);
		choose(1);
		key(FIRE);
		assertEquals(2, App.getItemCount());
		pause();
		assertNull(App.currentMidi);

		// startApp after a pause makes a new GameLoop; the two profiles held in App and the saved
		// count at offset 4 stay.
		app.startApp();
		assertNotNull(GameLoop.instance);
		frames(3);
		assertEquals(2, App.getItemCount());
		assertEquals(2, GameLoop.readInt(saved(), 4));
	}
}
