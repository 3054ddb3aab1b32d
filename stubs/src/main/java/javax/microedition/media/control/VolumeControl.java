// Stand-in for the phone's API (a player's volume control). No sound is played.
package javax.microedition.media.control;

public class VolumeControl {

	private int level = 100;

	/** Sets the level, 0 to 100; returns the level set. */
	public int a(int level) {
		this.level = Math.max(0, Math.min(100, level));
		return this.level;
	}
}
