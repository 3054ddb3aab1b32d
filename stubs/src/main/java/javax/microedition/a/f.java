// Stand-in for the phone's API (an image), over java.awt.image.BufferedImage.
package javax.microedition.a;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class f {

	final BufferedImage image;

	private f(BufferedImage image) {
		this.image = image;
	}

	/** A blank (white) mutable image. */
	public static f a(int w, int h) {
		f img = new f(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
		Graphics2D g = img.image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/** An image from a resource; an absent or unreadable one throws IllegalArgumentException. */
	public static f a(String name) {
		InputStream in = f.class.getResourceAsStream(name);
		if (in == null)
			throw new IllegalArgumentException(name);
		return read(in, name);
	}

	/** An image from PNG bytes. */
	public static f a(byte[] data, int off, int len) {
		return read(new ByteArrayInputStream(data, off, len), "PNG data");
	}

	private static f read(InputStream in, String what) {
		try {
			BufferedImage image = ImageIO.read(in);
			if (image == null)
				throw new IllegalArgumentException(what);
			return new f(image);
		} catch (IOException e) {
			throw new IllegalArgumentException(what, e);
		}
	}

	/** Its drawing. */
	public e a() {
		return new e(image.createGraphics());
	}

	public int c() {
		return image.getWidth();
	}

	public int b() {
		return image.getHeight();
	}
}
