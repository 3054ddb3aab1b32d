/*
 * Checks the scoring, sign, age, date, wrapping, record and key rules on objects built directly,
 * not through key presses. born() sets the Person fields the score methods read, with lineHeight
 * holding the avatar. sign() parses getSignName as a number, which works only because the zodiac
 * test fills App.zodiacLines with the strings 0 to 11.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Before;
import org.junit.Test;

import app.App;

/** The rules the jobs rest on. */
public class RulesTest {

	@Before
	public void phone() throws Exception {
		// Starting the emulator gives the MIDP calls below a device and an in-memory record store.
		app.GameRunner.emulator();
	}

	/** A person born on this day. */
	private static Person born(int day, int month, int year, int avatar) {
		Person p = new Person((byte) 0);
		p.dayOfMonth = (byte) day;
		p.monthOfYear = (byte) month;
		p.year = (short) year;
		p.lineHeight = avatar;
		return p;
	}

	private static int nameScore(String a, String b) {
		Person p = new Person((byte) 0), q = new Person((byte) 0);
		p.name = a;
		q.name = b;
		return p.getNameScore(q);
	}

	private static int sign(int day, int month) {
		return Integer.parseInt(born(day, month, 1980, 100).getSignName());
	}

	@Test
	public void nameScoreBands() {
		assertEquals("a total of 8 passes 6: 30 less half of 6 letters", 27, nameScore("LEO", "ANA"));
		assertEquals("upper-cased first", 27, nameScore("leo", "ana"));
		assertEquals("no counted letters", 0, nameScore("ANA", "BIBI"));
		assertEquals("clamped to 99", 99, nameScore("LOVELOVE", "YOUYOU"));
		assertEquals("clamped to 0", 0, nameScore("AL", "XXXXXXXXXXXXXXXXXXXX"));
	}

	@Test
	public void zodiacSignLimitsAndTable() {
		App.zodiacLines = new String[12];
		for (int i = 0; i < 12; i++)
			App.zodiacLines[i] = Integer.toString(i);
		// Each sign starts on a fixed day: 22 January starts Acuario, 20 February Piscis, 22 March
		// Aries and 22 December Capricornio, whose range crosses the year end. The index counts
		// from Aries as 0.
		assertEquals("Capricornio", 9, sign(21, 1));
		assertEquals("Acuario", 10, sign(22, 1));
		assertEquals(10, sign(19, 2));
		assertEquals("Piscis", 11, sign(20, 2));
		assertEquals(11, sign(21, 3));
		assertEquals("Aries", 0, sign(22, 3));
		assertEquals("Sagitario", 8, sign(21, 12));
		assertEquals("Capricornio again", 9, sign(22, 12));

		// the person with an avatar below 200 gives the row; the table is not symmetric
		assertEquals(40, born(1, 4, 1980, 100).getZodiacScore(born(1, 7, 1980, 100)));
		// Swapping the two people gives 20 instead of 40. With the first person's avatar at 200,
		// the other person gives the row, so the answer is 20 again.
		assertEquals(20, born(1, 7, 1980, 100).getZodiacScore(born(1, 4, 1980, 100)));
		assertEquals(20, born(1, 4, 1980, 200).getZodiacScore(born(1, 7, 1980, 100)));
		// Piscis as the row
		assertEquals(20, born(1, 3, 1990, 100).getZodiacScore(born(1, 4, 1980, 100)));
		assertEquals(100, born(1, 3, 1990, 100).getZodiacScore(born(1, 10, 1980, 100)));
		assertEquals(50, born(1, 3, 1990, 100).getZodiacScore(born(1, 3, 1980, 100)));
		assertEquals(60, born(1, 5, 1980, 200).getZodiacScore(born(1, 3, 1990, 100)));
	}

	@Test
	public void birthScoreSines() {
		assertEquals("same birthday", 50, born(1, 1, 1980, 100).getBirthScore(born(1, 1, 1980, 100)));
		// 7 days: 109, 90 and 76 degrees give 94, 100 and 97
		assertEquals(98, born(1, 1, 1980, 100).getBirthScore(born(8, 1, 1980, 100)));
		assertEquals(98, born(8, 1, 1980, 100).getBirthScore(born(1, 1, 1980, 100)));
		// 14 days: 219, 180 and 152 degrees give -63, 0 and 46
		assertEquals(47, born(1, 1, 1980, 100).getBirthScore(born(15, 1, 1980, 100)));
	}

	@Test
	public void matchScoreCountsEqualAnswers() {
		// Answers are compared position by position: all 13 zeros against zeros give 100, while
		// six 1s leave 7 equal, and 7 * 100 / 13 gives 53.
		Person a = new Person((byte) 0), b = new Person((byte) 0), c = new Person((byte) 0);
		for (int i = 0; i < 6; i++)
			b.data[i] = 1;
		assertEquals(7 * 100 / 13, b.getMatchScore(a));
		assertEquals(100, c.getMatchScore(a));
	}

	@Test
	public void ageCountsWholeYearsToToday() {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		LocalDate tomorrow = today.plusDays(1), yesterday = today.minusDays(1);
		// Birthdays a day either side of today, 30 years back, check that a year counts only once
		// the birthday has come.
		assertEquals(30, born(today.getDayOfMonth(), today.getMonthValue(), today.getYear() - 30, 100).getAge());
		assertEquals(30, born(yesterday.getDayOfMonth(), yesterday.getMonthValue(), yesterday.getYear() - 30, 100).getAge());
		assertEquals("birthday tomorrow", 29,
				born(tomorrow.getDayOfMonth(), tomorrow.getMonthValue(), tomorrow.getYear() - 30, 100).getAge());
	}

	@Test
	public void dateValidityWithLeapYears() {
		assertTrue(App.isValidDate(29, 2, 2000));
		assertTrue(App.isValidDate(29, 2, 2024));
		assertFalse("divisible by 100, not by 400", App.isValidDate(29, 2, 1900));
		assertFalse(App.isValidDate(29, 2, 2023));
		assertFalse(App.isValidDate(31, 4, 2020));
		assertTrue(App.isValidDate(31, 12, 2020));
		assertFalse(App.isValidDate(0, 1, 2020));
		assertFalse(App.isValidDate(1, 13, 2020));
		assertFalse(App.isValidDate(1, 0, 2020));
	}

	@Test
	public void textWrapping() {
		Person font = new Person("/fnts.f");
		// The widths come from the font itself, so the cases sit exactly at a line's limit
		// whatever size the glyphs are.
		assertArrayEquals("breaks at the last space", new String[] { "UNO DOS", "TRES" },
				App.wrapBytes("UNO DOS TRES".getBytes(), font, font.textWidth("UNO DOS T")));
		assertArrayEquals("cuts a word longer than the line", new String[] { "ABC", "DEF", "GH" },
				App.wrapBytes("ABCDEFGH".getBytes(), font, font.textWidth("ABC")));
		assertArrayEquals("width 0 breaks at new lines only", new String[] { "UNO", "", "DOS TRES \u00d1" },
				App.wrapBytes("UNO\n\nDOS TRES \u00d1".getBytes(), font, 0));
	}

	@Test
	public void savedRecordLayout() {
		new App();
		App.midiVolume = 10;
		Person p = born(28, 2, 1981, 210);
		p.name = "\u00d1U";
		for (int i = 0; i < 13; i++)
			p.data[i] = (byte) i;
		App.items.addElement(p);
		App.items.addElement(new Person((byte) 0));
		App.saveItems();

		byte[] r = GameLoop.readRecordStore("TESTAMOR")[0];
		// The record is a 16-byte head, with the volume at 0 and the profile count at 4, then 30
		// bytes per profile.
		assertEquals(16 + 2 * 30, r.length);
		assertEquals(10, GameLoop.readInt(r, 0));
		assertEquals(2, GameLoop.readInt(r, 4));
		// Each profile starts with its name length, then one byte per character, so Ñ is stored as
		// 0xd1.
		assertArrayEquals(new byte[] { 2, (byte) 0xd1, 'U' }, new byte[] { r[16], r[17], r[18] });
		// Bytes 27 to 30 are day, month and the year high byte first; 31 and 32 hold the avatar,
		// 210, in two bytes; the 13 answers run from 33 and end with 12 at 45.
		assertArrayEquals(new byte[] { 28, 2, 1981 >> 8, (byte) 1981, 0, (byte) 210, 0, 1, 2 },
				new byte[] { r[27], r[28], r[29], r[30], r[31], r[32], r[33], r[34], r[35] });
		assertEquals(12, r[45]);
		// The second profile starts at 46, with length 6 and the default name NOMBRE.
		assertEquals("NOMBRE", new String(r, 47, r[46]));
	}

	@Test
	public void keyMapBits() {
		// keyState is a bit set: the arrows and their digits have separate bits, and 1, 3, 7 and 9
		// each set two arrow bits, as 1 gives 5, up plus left.
		GameLoop loop = GameLoop.create(new App());
		// up, down, left and right are each read with their keypad digit
		int[][] cases = { { -1, 1 }, { '2', 256 }, { -2, 2 }, { '8', 512 }, { -3, 4 }, { '4', 1024 }, { -4, 8 },
				{ '6', 2048 }, { '5', 16 }, { -5, 4096 }, { -6, 8192 }, { -7, 16384 },
				{ '1', 5 }, { '3', 9 }, { '7', 6 }, { '9', 10 }, { 'X', 0 } };
		for (int[] c : cases) {
			loop.keyPressed(c[0]);
			assertEquals("key " + c[0], c[1], loop.keyState);
			loop.keyReleased(c[0]);
			assertEquals(0, loop.keyState);
		}
		// Releasing one key clears only its own bits, so FIRE's 4096 stays set.
		loop.keyPressed(-1);
		loop.keyPressed(-5);
		loop.keyReleased(-1);
		assertEquals("a key held stays", 4096, loop.keyState);
		// -6 + 256 is 250, whose low byte is the same as -6's; pressing and releasing it leaves
		// FIRE's bit as it was.
		loop.keyPressed(-6 + 256);
		loop.keyReleased(-6 + 256);
		assertEquals("a code past a byte is released as its low byte was pressed", 4096, loop.keyState);
	}
}
