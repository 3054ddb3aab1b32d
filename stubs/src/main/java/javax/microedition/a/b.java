// Stand-in for the phone's API (the display). Its host side, driven by the launcher and by tests, is
// one queue that runs in order the paints of the current canvas into the screen image, the serial
// calls and the key and visibility events.
package javax.microedition.a;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class b {

	private static final b display = new b();
	private static final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	/** The screen the current canvas is painted into. */
	public static final BufferedImage screen = new BufferedImage(c.h(), c.g(), BufferedImage.TYPE_INT_RGB);
	/** Told after each paint. */
	public static Runnable painted;

	private static a_2 current;
	private static boolean paintPending, hidden;

	/** The display of the MIDlet. */
	public static b a(javax.microedition.b.a_2 midlet) {
		return display;
	}

	/** Makes this canvas current: it is shown and painted. */
	public static void a(final c canvas) {
		queue.add(new Runnable() {
			public void run() {
				current = (a_2) canvas;
				if (!hidden)
					current.b();
			}
		});
		repaint();
	}

	/** Runs r after the pending paint. */
	public static void a(Runnable r) {
		queue.add(r);
	}

	static synchronized void repaint() {
		if (!paintPending) {
			paintPending = true;
			queue.add(new Runnable() {
				public void run() {
					paint();
				}
			});
		}
	}

	private static void paint() {
		synchronized (b.class) {
			paintPending = false;
		}
		if (hidden || current == null)
			return;
		synchronized (screen) {
			Graphics2D g = screen.createGraphics();
			current.a(new e(g));
			g.dispose();
		}
		if (painted != null)
			painted.run();
	}

	// ---- host side ----

	/** A key of the phone, pressed or released. */
	public static void key(final int code, final boolean pressed) {
		queue.add(new Runnable() {
			public void run() {
				if (current != null && pressed)
					current.a(code);
				else if (current != null)
					current.b(code);
			}
		});
	}

	/** Hides the current canvas: it is told so and no longer painted. */
	public static void hide() {
		queue.add(new Runnable() {
			public void run() {
				hidden = true;
				if (current != null)
					current.a();
			}
		});
	}

	/** Shows the current canvas again: it is told so and painted. */
	public static void show() {
		queue.add(new Runnable() {
			public void run() {
				hidden = false;
				if (current != null)
					current.b();
			}
		});
		repaint();
	}

	/** Runs the next queued event, waiting for one at most timeoutMillis; false when none came. */
	public static boolean runNext(long timeoutMillis) throws InterruptedException {
		Runnable r = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		if (r == null)
			return false;
		r.run();
		return true;
	}
}
