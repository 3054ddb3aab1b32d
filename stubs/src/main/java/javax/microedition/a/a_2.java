// Stand-in for the phone's API (a canvas): the host calls these handlers from its display queue.
package javax.microedition.a;

public abstract class a_2 extends c {

	/** Paint. */
	public abstract void a(e g);

	/** Key pressed. */
	public void a(int key) {
	}

	/** Key released. */
	public void b(int key) {
	}

	/** Hidden. */
	public void a() {
	}

	/** Shown. */
	public void b() {
	}

	/** Whether the host double-buffers: it paints into its own screen image. */
	public static boolean d() {
		return true;
	}

	/** Asks for a paint of the current canvas. */
	public static void e() {
		b.repaint();
	}
}
