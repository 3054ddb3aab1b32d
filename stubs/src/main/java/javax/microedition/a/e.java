// Stand-in for the phone's API (drawing), over java.awt.Graphics2D. Clip and coordinates are in the
// translated space, as the phone's are.
package javax.microedition.a;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class e {

	private final Graphics2D g;
	private int color, tx, ty;

	public e(Graphics2D g) {
		this.g = g;
		Rectangle r = g.getDeviceConfiguration().getBounds();
		g.setClip(0, 0, r.width, r.height);
		g.setColor(Color.BLACK);
	}

	/** Sets the colour, 0xRRGGBB. */
	public void a(int rgb) {
		color = rgb & 0xffffff;
		g.setColor(new Color(color));
	}

	public int e() {
		return color;
	}

	public void c(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void b(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	/** Sets the clip. */
	public void d(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** Clips to the intersection with the current clip. */
	public void a(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public int c() {
		return g.getClipBounds().x;
	}

	public int d() {
		return g.getClipBounds().y;
	}

	public int b() {
		return g.getClipBounds().width;
	}

	public int a() {
		return g.getClipBounds().height;
	}

	/** Translates the origin. */
	public void a(int x, int y) {
		g.translate(x, y);
		tx += x;
		ty += y;
	}

	public int f() {
		return tx;
	}

	public int g() {
		return ty;
	}

	/** Draws an image; anchor bits 1 centre and 8 right on x, 2 centre and 32 bottom on y. */
	public void a(f img, int x, int y, int anchor) {
		x -= (anchor & 1) != 0 ? img.c() / 2 : (anchor & 8) != 0 ? img.c() : 0;
		y -= (anchor & 2) != 0 ? img.b() / 2 : (anchor & 32) != 0 ? img.b() : 0;
		g.drawImage(img.image, x, y, null);
	}

	/** Draws a region of an image, untransformed, with its top-left at x, y. */
	public void a(f img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if (img != null)
			g.drawImage(img.image, x, y, x + w, y + h, sx, sy, sx + w, sy + h, null);
	}
}
