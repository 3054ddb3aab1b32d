/*
 * Drives the profile editor and the friends list with keys, then checks the Person objects in App
 * and the bytes that saved() returns. Profile 0 starts at byte 16 of the record: the name length
 * is at 16 and the name follows it, bytes 27 to 30 hold the date, 32 the avatar and 33 onward the
 * quiz answers. Editor rows are reached with DOWN from the avatar row at the top: the name, then
 * the date, then the quiz.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;

import org.junit.Test;

import unnamed.GameLoop;
import unnamed.Person;
import unnamed.ZodiacScreen;

/** Job 8, my profile in the editor, job 10, the friends list, and the name field's multi-tap entry. */
public class ProfileTest extends GameRunner {

	private static int listState() throws Exception {
		// The list screen's target field, read as its state: 0 the list, 1 a friend's details, 3
		// the delete question.
		return intField(App.listScreen, "target");
	}

	/** Opens the name field of the editor and empties it. */
	private static void editName() throws Exception {
		// DOWN reaches the name row and FIRE opens it; six right softs delete NOMBRE one letter at
		// a time.
		key(DOWN);
		key(FIRE);
		for (int i = 0; i < "NOMBRE".length(); i++)
			key(RIGHT_SOFT);
		assertEquals("", App.getFieldText(0));
	}

	@Test
	public void myProfileAvatarNameAndDateAreSaved() throws Exception {
		toMenu();
		choose(PROFILES);
		choose(0);
		Person me = App.getItem(0);

		// FIRE opens the avatar choice, two RIGHTs move it and FIRE keeps it; lineHeight holds the
		// avatar, 120, which is saved at byte 32.
		press(FIRE, RIGHT, RIGHT, FIRE);
		assertEquals(120, me.lineHeight);
		assertEquals(120, saved()[16 + 16]);

		editName();
		// Multi-tap 2, then 6 twice, then 2 gives A, N and A, and the key change commits each
		// letter; the length, 3, goes at byte 16.
		keys("2662");
		key(LEFT_SOFT);
		assertEquals("ANA", me.name);
		assertEquals(3, saved()[16]);
		assertEquals("ANA", new String(saved(), 17, 3));

		// 31 January, then February keeps the day valid: 29 in 1980, 28 in 1981
		press(DOWN, FIRE, UP, UP, UP, RIGHT, RIGHT, RIGHT, UP);
		// The year is stored high byte first, so 1981 is saved as 7 and then (byte) 0xBD.
		press(RIGHT, RIGHT, RIGHT, RIGHT, UP, FIRE);
		assertEquals(28, me.dayOfMonth);
		assertEquals(2, me.monthOfYear);
		assertEquals(1981, me.year);
		byte[] saved = saved();
		assertArrayEquals(new byte[] { 28, 2, 1981 >> 8, (byte) 1981 }, new byte[] { saved[27], saved[28], saved[29], saved[30] });

		press(FIRE, DOWN, RIGHT_SOFT);
		assertEquals("cancel keeps the date", 28, me.dayOfMonth);
	}

	@Test
	public void friendsAreAddedShownWithScoresEditedAndDeleted() throws Exception {
		toMenu();
		choose(PROFILES);
		choose(1);
		ZodiacScreen list = App.listScreen;
		assertEquals(list, GameLoop.instance.nextScene);
		// FIRE on the list adds a friend, saves a count of 2 at offset 4 and opens that friend's
		// editor; right soft returns to the list.
		key(FIRE);
		assertEquals(2, App.getItemCount());
		assertEquals(2, GameLoop.readInt(saved(), 4));
		assertNotEquals("its editor opens", list, GameLoop.instance.nextScene);
		key(RIGHT_SOFT);
		assertEquals(list, GameLoop.instance.nextScene);
		Person friend = App.getItem(1);
		// A matchScore of -1 means not worked out yet; drawing the list row fills it in.
		assertNotEquals("the row's match bar", -1, friend.matchScore);
		// a name with a character past 255 is drawn
		friend.name = "\u0141UKASZ";
		frames(1);

		// FIRE on a row opens its details, which work out the name, zodiac and birth scores.
		key(FIRE);
		assertEquals("details", 1, listState());
		assertEquals(App.textLines[19], appField("hintTop"));
		assertEquals("Capricornio", friend.getSignName());
		assertNotEquals(-1, friend.nameScore);
		assertNotEquals(-1, friend.zodiacScore);
		assertNotEquals(-1, friend.birthScore);

		// FIRE in the details opens an options menu; FIRE on its first item closes it and opens
		// the editor.
		key(FIRE);
		assertNotNull("options", App.menuItems);
		key(FIRE);
		assertNull(App.menuItems);
		assertNotEquals("edit", list, GameLoop.instance.nextScene);
		key(RIGHT_SOFT);
		assertEquals(list, GameLoop.instance.nextScene);

		// UP from the first option reaches delete, which asks first. Right soft answers no and
		// keeps both profiles; left soft deletes, returns to the list and saves a count of 1.
		press(FIRE, UP, FIRE);
		assertEquals("delete?", 3, listState());
		key(RIGHT_SOFT);
		assertEquals(1, listState());
		assertEquals(2, App.getItemCount());
		press(FIRE, UP, FIRE, LEFT_SOFT);
		assertEquals(0, listState());
		assertEquals(1, App.getItemCount());
		assertEquals(1, GameLoop.readInt(saved(), 4));
	}

	@Test
	public void aNewBirthDateGivesANewAgeSignAndZodiacScore() throws Exception {
		toMenu();
		choose(PROFILES);
		choose(1);
		// FIRE adds a friend, right soft leaves its editor and FIRE opens its details.
		press(FIRE, RIGHT_SOFT, FIRE);
		Person friend = App.getItem(1);
		assertEquals("Capricornio", friend.getSignName());

		// Two FIREs open the editor from the details, two DOWNs reach the date, the arrows set 1
		// March 1990 and FIRE keeps it; right soft returns to the details.
		press(FIRE, FIRE, DOWN, DOWN, FIRE, RIGHT, RIGHT, RIGHT, UP, UP, RIGHT, RIGHT, RIGHT, UP, FIRE, RIGHT_SOFT);
		assertEquals(1, listState());
		assertEquals("Piscis", friend.getSignName());
		// The expected age is counted in whole years up to today in UTC, with java.time.
		int age = Period.between(LocalDate.of(1990, 3, 1), LocalDate.now(ZoneOffset.UTC)).getYears();
		assertEquals(age, friend.getAge());
		assertEquals("Piscis against Capricornio", 20, friend.zodiacScore);
	}

	@Test
	public void multiTapCyclesCommitsSpacesDeletesAndOverwritesTheLastCell() throws Exception {
		toMenu();
		choose(PROFILES);
		choose(0);
		editName();
		// Key 2 cycles through three letters: two presses give B, four come back round to A.
		keys("22");
		assertEquals("the same key cycles", "B", App.getFieldText(0));
		keys("22");
		assertEquals("and wraps", "A", App.getFieldText(0));
		keys("31");
		assertEquals("another key commits; 1 has no letters", "AD", App.getFieldText(0));
		// 0 gives a space, and four presses of 6 step through M, N and O to Ñ.
		keys("06666");
		assertEquals("AD \u00d1", App.getFieldText(0));
		key(RIGHT_SOFT);
		assertEquals("AD ", App.getFieldText(0));
		// The field holds ten cells: after W, A, D, G, J, M and P it is full, so the T from 8
		// replaces P instead of being added.
		keys("92345678");
		assertEquals("a full field overwrites its last cell", "AD WADGJMT", App.getFieldText(0));
		key(LEFT_SOFT);
		assertEquals("AD WADGJMT", App.getItem(0).name);
		assertEquals(10, saved()[16]);
	}
}
