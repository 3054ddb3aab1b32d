/*
 * Answers the personality tests and the compatibility quiz by typing one digit key per question,
 * then compares the scrolling text or the stored answers that result. takeTest needs the tests
 * submenu to be open and an answer string exactly as long as the test, because it asserts that the
 * quiz has handed back to the main screen once the keys are typed.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import unnamed.GameLoop;
import unnamed.Person;

/** Job 7, the personality tests, and job 9, the compatibility quiz from the editor. */
public class QuizTest extends GameRunner {

	/** Takes test number n (1 to 7) with these answers; returns the text then shown. */
	private String[] takeTest(int n, String answers) throws Exception {
		// Test rows count from 0, so test n sits on row n - 1.
		choose(n - 1);
		assertEquals(App.quizScreen, GameLoop.instance.nextScene);
		keys(answers);
		assertEquals(App.mainScreen, GameLoop.instance.nextScene);
		return (String[]) appField("scrollLines");
	}

	@Test
	public void testResultFollowsTheMostFrequentAnswerAndBackLeavesWithout() throws Exception {
		toMenu();
		choose(TESTS);
		// Mostly 1s, 2s or 3s pick result a, b or c; FIRE closes each result and returns to the
		// tests submenu.
		assertArrayEquals(text("/test1a"), takeTest(1, "1121"));
		assertEquals(7, menuState());
		key(FIRE);
		assertArrayEquals(text("/test2b"), takeTest(2, "2232"));
		key(FIRE);
		assertArrayEquals(text("/test3c"), takeTest(3, "3313"));
		key(FIRE);

		// Back after one answer leaves the quiz with no result text, and scrollCount stays 0.
		choose(3);
		key('1');
		key(RIGHT_SOFT);
		assertEquals(App.mainScreen, GameLoop.instance.nextScene);
		assertEquals("no result", 5, menuState());
		assertEquals(0, App.scrollCount);
	}

	@Test
	public void tiesGiveBOrC() throws Exception {
		toMenu();
		choose(TESTS);
		assertArrayEquals("1s tie with 2s", text("/test5b"), takeTest(5, "1122"));
		key(FIRE);
		assertArrayEquals("1s tie with others", text("/test6c"), takeTest(6, "1133"));
		key(FIRE);
		assertArrayEquals("2s tie with others", text("/test7c"), takeTest(7, "2233"));
	}

	@Test
	public void compatibilityQuizStoresTheAnswersSavesAndResetsScores() throws Exception {
		toMenu();
		// A made-up friend whose first four answers are 2, 1, 2, 2 and the rest 0. Against my
		// profile's answers, all 0 before the quiz, the nine zeros agree, so 9 * 100 / 13 gives
		// 69.
		Person friend = new Person((byte) 0);
		System.arraycopy(new byte[] { 2, 1, 2, 2 }, 0, friend.data, 0, 4);
		App.items.addElement(friend);
		assertEquals(9 * 100 / 13, friend.getMatchScore(App.getItem(0)));
		choose(PROFILES);
		choose(0);
		// Three DOWNs reach the editor's quiz row, and the 13 digits answer its 13 questions.
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(App.quizScreen, GameLoop.instance.nextScene);
		keys("2122212221112");
		assertNotEquals(App.quizScreen, GameLoop.instance.nextScene);
		byte[] answers = { 2, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 1, 2 };
		assertArrayEquals(answers, App.getItem(0).data);
		byte[] saved = new byte[13];
		// The answers are saved at bytes 33 to 45, after the profile's first 17 bytes.
		System.arraycopy(saved(), 16 + 17, saved, 0, 13);
		assertArrayEquals(answers, saved);
		// Saving my answers resets the friend's cached match to -1; worked out again, only the
		// first four agree, so 4 * 100 / 13 gives 30.
		assertEquals("the friend's match is taken again", -1, friend.matchScore);
		assertEquals(4 * 100 / 13, friend.getMatchScore(App.getItem(0)));
	}
}
