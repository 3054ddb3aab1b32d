// Stand-in for the phone's API (the media manager). No sound is played.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class d {

	/** Makes a player from the data, which it reads in full. */
	public static b a(InputStream in, String type) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1;)
			data.write(buf, 0, n);
		in.close();
		return new b(data.toByteArray());
	}
}
