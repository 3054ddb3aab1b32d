// Stand-in for the phone's API (a record store). Each store is written through to one file in the
// folder named by the system property phone.records (default: the folder "records" in the working
// directory), so saved data survives a restart. Record ids run from 1.
package javax.microedition.c;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class b {

	private final File file;
	private final List<byte[]> records = new ArrayList<byte[]>();

	private b(File file) {
		this.file = file;
	}

	/** Opens a store; one that is absent is created when create is set, or else throws. */
	public static b a(String name, boolean create) throws IOException {
		File file = new File(System.getProperty("phone.records", "records"), name + ".rs");
		b store = new b(file);
		if (file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				for (int n = in.readInt(); n > 0; n--) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					store.records.add(record);
				}
			} finally {
				in.close();
			}
		} else if (create)
			store.save();
		else
			throw new IOException("no record store " + name);
		return store;
	}

	/** The record count. */
	public int a() {
		return records.size();
	}

	/** A copy of the record with this id. */
	public byte[] a(int id) throws IOException {
		return record(id).clone();
	}

	/** Adds a record; returns its id. */
	public int a(byte[] data, int off, int len) throws IOException {
		records.add(copy(data, off, len));
		save();
		return records.size();
	}

	/** Sets the record with this id. */
	public void a(int id, byte[] data, int off, int len) throws IOException {
		record(id);
		records.set(id - 1, copy(data, off, len));
		save();
	}

	/** Closes the store; each change is already in its file, so nothing is left to release. */
	public void b() {
	}

	private byte[] record(int id) throws IOException {
		if (id < 1 || id > records.size())
			throw new IOException("no record " + id);
		return records.get(id - 1);
	}

	private static byte[] copy(byte[] data, int off, int len) {
		byte[] record = new byte[len];
		System.arraycopy(data, off, record, 0, len);
		return record;
	}

	private void save() throws IOException {
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		} finally {
			out.close();
		}
	}
}
