/*
 * Wraps a MIDP FileConnection: open makes the handle, the accessors forward to the connection, and
 * close shuts it once. A null path yields a handle with no connection, which reports itself as
 * closed.
 */
package app.filebrowser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandle {
	private FileConnection conn;
	private boolean closed;

	public static FileHandle open(String path, int mode) throws IOException {
		FileHandle h = new FileHandle();
		if (path == null) {
			h.closed = true;
			return h;
		}
		Connection c = Connector.open("file://" + path, mode == Connector.READ ? Connector.READ : Connector.READ_WRITE);
		if (!(c instanceof FileConnection)) {
			c.close();
			throw new IOException(path);
		}
		h.conn = (FileConnection) c;
		return h;
	}

	public String[] list() throws IOException {
		return toArray(conn.list());
	}

	/**
	 * Uses the file system registry rather than this handle's connection, so it works on any
	 * handle.
	 */
	public String[] listRoots() {
		return toArray(FileSystemRegistry.listRoots());
	}

	/**
	 * Copies the enumeration in order; copyInto needs every element to be a String.
	 */
	private static String[] toArray(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	public boolean exists() {
		return conn.exists();
	}

	public boolean isDirectory() {
		return conn.isDirectory();
	}

	public long fileSize() throws IOException {
		return conn.fileSize();
	}

	public long lastModified() {
		return conn.lastModified();
	}

	public boolean canRead() {
		return conn.canRead();
	}

	public boolean canWrite() {
		return conn.canWrite();
	}

	public boolean isHidden() {
		return conn.isHidden();
	}

	public void create() throws IOException {
		conn.create();
	}

	public void delete() throws IOException {
		conn.delete();
	}

	public void rename(String name) throws IOException {
		conn.rename(name);
	}

	public InputStream openInputStream() throws IOException {
		return conn.openInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return conn.openOutputStream();
	}

	public boolean isClosed() {
		return conn == null || closed;
	}

	/**
	 * Only the first call closes the connection; later calls, and handles without a connection, do
	 * nothing.
	 */
	public void close() throws IOException {
		if (!isClosed()) {
			closed = true;
			conn.close();
		}
	}

	/**
	 * Returns the extension with its dot, taken only when the last dot follows the last slash.
	 * "/a/b.txt" gives ".txt", while "/a.b/c", a path without a dot, and null all give ".".
	 */
	public static String getExtension(String path) {
		if (path != null) {
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf('/')) {
				return path.substring(dot);
			}
		}
		return ".";
	}
}
