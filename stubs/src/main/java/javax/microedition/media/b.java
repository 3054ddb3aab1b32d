// Stand-in for the phone's API (a player). It keeps its data, state, loop count and volume; no sound
// is played.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public class b {

	public static final int UNREALIZED = 100, PREFETCHED = 300, STARTED = 400, CLOSED = 0;

	final byte[] data;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private final VolumeControl volume = new VolumeControl();

	b(byte[] data) {
		this.data = data;
	}

	/** The state: STARTED once started. */
	public int b() {
		return state;
	}

	/** Sets the loop count (-1: for ever). */
	public void a(int count) {
		loopCount = count;
	}

	/** Prefetches. */
	public void c() {
		state = PREFETCHED;
	}

	/** Starts. */
	public void d() {
		state = STARTED;
	}

	/** Stops. */
	public void e() {
		if (state == STARTED)
			state = PREFETCHED;
	}

	/** Closes. */
	public void a() {
		state = CLOSED;
	}

	/** The named control: "VolumeControl", or null. */
	public Object a(String name) {
		return "VolumeControl".equals(name) ? volume : null;
	}
}
