// The launcher: plays the phone's part in a desktop window. It starts the MIDlet, shows its 240x320
// screen, turns the desktop's keys into the phone's and runs the display queue until the MIDlet is
// finished.
package phone;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.microedition.a.b;
import javax.microedition.a.c;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import app.App;

public final class Phone {

	/**
	 * The phone's code for a desktop key: arrows are the joystick, Enter its centre, F1 and F2 the
	 * left and right soft keys, digits, * and # the keypad; 0 for any other key.
	 */
	static int phoneKey(KeyEvent k) {
		switch (k.getKeyCode()) {
		case KeyEvent.VK_UP: return -1;
		case KeyEvent.VK_DOWN: return -2;
		case KeyEvent.VK_LEFT: return -3;
		case KeyEvent.VK_RIGHT: return -4;
		case KeyEvent.VK_ENTER: return -5;
		case KeyEvent.VK_F1: return -6;
		case KeyEvent.VK_F2: return -7;
		}
		char ch = k.getKeyChar();
		return ch >= '0' && ch <= '9' || ch == '*' || ch == '#' ? ch : 0;
	}

	public static void main(String[] args) throws Exception {
		final JFrame frame = new JFrame("Test de amor");
		final JPanel panel = new JPanel() {
			protected void paintComponent(Graphics g) {
				synchronized (b.screen) {
					g.drawImage(b.screen, 0, 0, null);
				}
			}
		};
		panel.setPreferredSize(new Dimension(c.h(), c.g()));
		frame.add(panel);
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent k) {
				int code = phoneKey(k);
				if (code != 0 && k.getID() != KeyEvent.KEY_TYPED)
					b.key(code, k.getID() == KeyEvent.KEY_PRESSED);
				return code != 0;
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowIconified(WindowEvent w) {
				b.hide();
			}

			public void windowDeiconified(WindowEvent w) {
				b.show();
			}
		});
		b.painted = new Runnable() {
			public void run() {
				panel.repaint();
			}
		};
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});

		new App().c();
		while (!javax.microedition.b.a_2.finished)
			b.runNext(100);
		frame.dispose();
		System.exit(0);
	}
}
