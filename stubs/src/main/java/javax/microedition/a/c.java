// Stand-in for the phone's API (a displayable): the screen is 240x320.
package javax.microedition.a;

public abstract class c {

	public static int h() {
		return 240;
	}

	public static int g() {
		return 320;
	}
}
