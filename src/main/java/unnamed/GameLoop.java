/*
 * Runs a frame loop on a MIDP canvas. Each paint draws the current scene, into an off-screen image
 * when the device does not double-buffer. It then queues run on the display thread, and run
 * updates the scene, requests a repaint and sleeps out the rest of frameDelay. Scenes change by
 * setting nextScene, which run swaps in between frames. Key events are folded into the keyState
 * bitmask through a byte table read from a resource; the remaining helpers wrap media players,
 * big-endian ints, record stores and resource loading.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class GameLoop extends javax.microedition.lcdui.Canvas implements Runnable {

	public static GameLoop instance;

	/**
	 * Installs the single shared canvas and shows it; the first paint then starts the paint/run
	 * cycle.
	 */
	public static GameLoop create(javax.microedition.midlet.MIDlet midlet) {
		instance = new GameLoop(midlet);
		javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(instance);
		return instance;
	}

	private GameLoop(javax.microedition.midlet.MIDlet midlet) {

		this.midlet = midlet;
		closeOnExit = true;
		stopRequested = false;
		paused = false;
		active = true;
		keyState = 0;
		// 66 ms per frame is about 15 frames per second.
		frameDelay = 66;
		// When the canvas double-buffers itself, paint draws straight to the screen Graphics and
		// backBuffer is never built.
		nativeRender = isDoubleBuffered();
		// The key handlers read entries 0 to 18 of this table.
		keyMap = readResource("/keymap.bin");

	}

	// draws the current scene, then schedules the next frame
	public void paint(Graphics g) {
		if (active && scene != null) {
			if (!nativeRender) {
				// Built once, at the canvas size seen on the first paint.
				if (backBuffer == null) {
					backBuffer = Image.createImage(getWidth(), getHeight());
					graphics = backBuffer.getGraphics();
				}
				scene.draw(graphics);
				g.drawImage(backBuffer, 0, 0, 0);
			} else
				scene.draw(g);
		}
		// Queued after every paint, drawn or not; run's repaint leads back here, closing the loop.
		javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(this);
	}

	public void run() {

		if (active) {
			long begin = System.currentTimeMillis();
			if (!paused && scene != null)
				scene.update();
			repaint();
			// Counts the update and the repaint request only; e.g. 20 ms spent gives a 46 ms
			// sleep, and 70 ms gives none.
			long dt = System.currentTimeMillis() - begin;
			if (dt < frameDelay)
				try {
					Thread.sleep(frameDelay - dt);
				} catch (InterruptedException exc) {
				}
		} else {			 
			try {
				Thread.sleep(1);
			} catch (InterruptedException exc) {
			}
		}

		if (scene != nextScene) {
			if (scene != null) {
				scene.onLeave();
				// A scene that was not active on entry was started by this loop and is stopped
				// here; one already active is left running.
				if (!sceneStarted)
					scene.stop();
			}
			scene = nextScene;
			if (scene != null) {
				if ((sceneStarted = scene.active) == false)
					scene.start();
				if (scene.onEnter()) {
					// A scene entered while the canvas is hidden is told at once that it is not
					// visible.
					if (!active)
						scene.onVisibleChanged(false);
				}
			}
		}

		// requestStop cleared nextScene, so the scene has already been left and swapped to null
		// before instance is cleared.
		if (stopRequested) {
			paused = false;
			stopRequested = false;
			instance = null;
			if (closeOnExit)
				midlet.notifyDestroyed();
		}

	}

	public synchronized void requestStop(boolean closeOnExit) {
		nextScene = null;
		this.closeOnExit = closeOnExit;
		stopRequested = true;
	}

	// key press: sets the key's bit and forwards the key to the scene
	public void keyPressed(int k) {
		// The code is cut to its low byte to match the byte table, e.g. 305 becomes 49.
		byte key = (byte) k;
		boolean known = false;
		// Entries 0 to 14 map to bits 0 to 14; searching downward makes the highest index win when
		// a byte appears twice.
		for (int i = 14; i >= 0; --i)
			if (key == keyMap[i]) {
				keyState |= 1 << i;
				known = true;
				break;
			}
		if (!known) { // keys that set two bits at once
			// Entries 15 to 18 are combined keys, e.g. keyMap[15] sets bits 0 and 2, a value of 5.
			if (key == keyMap[15])
				keyState |= (1 << 0) | (1 << 2);
			else if (key == keyMap[16])
				keyState |= (1 << 0) | (1 << 3);
			else if (key == keyMap[17])
				keyState |= (1 << 1) | (1 << 2);
			else if (key == keyMap[18])
				keyState |= (1 << 1) | (1 << 3);
		}
		if (active && scene != null)
			scene.onKey(key);
	}

	// key release: clears the key's bit
	public void keyReleased(int k) {
		k = (byte) k; // as the press matched it
		boolean known = false;
		for (int i = 14; i >= 0; --i)
			if (k == keyMap[i]) {
				keyState &= ~(1 << i);
				known = true;
				break;
			}
		if (!known) { // keys that set two bits at once
			if (k == keyMap[15])
				keyState &= ~((1 << 0) | (1 << 2));
			else if (k == keyMap[16])
				keyState &= ~((1 << 0) | (1 << 3));
			else if (k == keyMap[17])
				keyState &= ~((1 << 1) | (1 << 2));
			else if (k == keyMap[18])
				keyState &= ~((1 << 1) | (1 << 3));
		}
	}

	// hidden: stops the loop and pauses the scene
	public void hideNotify() {
		// paused stops scene updates while hidden; showNotify clears it only when there is no
		// scene.
		active = false;
		paused = true;
		if (scene != null)
			scene.onVisibleChanged(false);
	}

	// shown again: resumes the loop
	public void showNotify() {
		active = true;
		if (scene != null)
			scene.onVisibleChanged(true);
		else
			paused = false;
	}

	/**
	 * player must be a Player held as Object; the level is on VolumeControl's 0 to 100 scale.
	 */
	public static void setVolume(Object player, int gain) {
		VolumeControl vc = (VolumeControl) ((javax.microedition.media.Player) player).getControl("VolumeControl");
		if (vc != null)
			vc.setLevel(gain);
	}

	/**
	 * Gives null when the resource is missing or player creation throws.
	 */
	private Object openPlayer(String filename, String type) {
		javax.microedition.media.Player player = null;
		try {
			java.io.InputStream resource = getClass()
					.getResourceAsStream(filename);
			if (resource != null)
				player = javax.microedition.media.Manager.createPlayer(resource, type);
		} catch (Exception exc) {
		}
		return player;
	}

	public Object loadPlayer(String filename, String type) {
		return openPlayer(filename, type);
	}

	public static void startPlayer(Object player, int loop_count) {
		if (player != null) {
			javax.microedition.media.Player p = (javax.microedition.media.Player) player;
			// A player already playing is left alone, so its loop count is not reset.
			if (p.getState() != javax.microedition.media.Player.STARTED)
				try {
					p.setLoopCount(loop_count);
					p.prefetch();
					p.start();
				} catch (Exception exc) {

				}
		}
	}

	public static void closePlayer(Object player) {
		if (player != null)
			try {
				javax.microedition.media.Player p = (javax.microedition.media.Player) player;
				p.stop();
				p.close();
			} catch (Exception exc) {
			}
	}

	/**
	 * Big-endian: 0x01020304 is stored as bytes 1, 2, 3, 4.
	 */
	public static void writeInt(int data, byte[] array, int offset) {
		array[offset + 0] = (byte) (data >>> 24);
		array[offset + 1] = (byte) (data >>> 16);
		array[offset + 2] = (byte) (data >>> 8);
		array[offset + 3] = (byte) data;
	}

	public static int readInt(byte[] array, int offset) {
		// Masking with 0xFF stops a byte such as 0x80 from sign-extending into the upper bits.
		return ((array[offset + 0] & 0xFF) << 24)
				| ((array[offset + 1] & 0xFF) << 16)
				| ((array[offset + 2] & 0xFF) << 8)
				| (array[offset + 3] & 0xFF);
	}

	/**
	 * Reads record ids 1 through the record count; any exception, including a missing store,
	 * yields null.
	 */
	public static byte[][] readRecordStore(String recordName) {
		byte[][] data = null;
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(recordName, false);
			int count = rs.getNumRecords();
			data = new byte[count][];
			for (int i = 0; i < count; ++i)
				data[i] = rs.getRecord(i + 1);
			rs.closeRecordStore();
		} catch (Exception exc) {
		}
		return data;
	}

	public static void writeRecordStore(String recordName, byte[][] data) {
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(recordName, true);
			// Only data[0] is written: added as the first record when the store is empty,
			// otherwise it overwrites record 1.
			for (int i = 0; i < 1; ++i) {
				if (rs.getNumRecords() <= 0)
					rs.addRecord(data[i], 0, data[i].length);
				else
					rs.setRecord(i + 1, data[i], 0, data[i].length);
			}
			rs.closeRecordStore();
		} catch (Exception exc) {
		}
	}

	public static final void readFully(InputStream in, byte[] dst, int offset,
			int len) throws IOException {
		while (len > 0) {
			// read may return fewer bytes than asked, so the loop advances offset until len
			// reaches 0.
			int bytesRead = in.read(dst, offset, len);
			if (bytesRead < 0)
				throw new EOFException();
			offset += bytesRead;
			len -= bytesRead;
		}
	}

	private byte[] readResource(String filename) {
		byte[] data = null;
		java.io.InputStream in = getClass().getResourceAsStream(filename);
		if (in != null) {
			try {
				byte[] buffer = new byte[1024];
				int bytesRead;
				// Each chunk makes a new array one chunk longer; an IOException stops reading and
				// keeps what was already collected.
				while ((bytesRead = in.read(buffer)) != -1) {
					byte[] dynbuffer = new byte[(data != null ? (data.length)
							: 0)
							+ bytesRead];
					if (data != null)
						System.arraycopy(data, 0, dynbuffer, 0, data.length);
					System.arraycopy(buffer, 0, dynbuffer,
							(data != null ? (data.length) : 0), bytesRead);
					data = dynbuffer;
				}
				in.close();
			} catch (java.io.IOException exc) {
			}
		}

		return data;
	}

	public static Image loadImage(String filename) {
		Image result = null;
		try {
			// Adds a leading slash when missing and always appends .png: "title" loads
			// "/title.png"; an IOException gives null.
			if (filename.charAt(0) != '/')
				result = Image.createImage("/" + filename + ".png");
			else
				result = Image.createImage(filename + ".png");
		} catch (java.io.IOException exc) {
		}
		return result;
	}

	private javax.microedition.midlet.MIDlet midlet;
	private boolean closeOnExit;
	private boolean stopRequested;
	public boolean paused;
	private boolean active;

	public byte[] keyMap;
	/**
	 * Bits 0 to 14 are held while their keys are down.
	 */
	public short keyState;
	public long frameDelay;

	private Screen scene;
	/**
	 * Set this to change scene; run swaps it in after the current frame's update.
	 */
	public Screen nextScene;
	private boolean sceneStarted;

	private Image backBuffer;
	private Graphics graphics;

	private boolean nativeRender;

}
