// Stand-in for the phone's API (the MIDlet), so the game runs on a desktop or in tests.
package javax.microedition.b;

public abstract class a_2 {

	/** Set once the MIDlet has said it is finished; the host then stops. */
	public static volatile boolean finished;

	/** Start (or start again after a pause). */
	public abstract void c();

	/** Pause. */
	public abstract void d();

	/** The MIDlet is finished. */
	public static void k() {
		finished = true;
	}
}
