/*
 * Wraps a reply's input stream and keeps in count the number of bytes handed out so far, so a
 * download loop can report progress against the announced length.
 */
package app.filebrowser;

import java.io.IOException;
import java.io.InputStream;

/** The body of an HTTP reply; it counts the bytes read. */
public final class HttpStream extends InputStream {
    private final InputStream in;
    public int count;

    HttpStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // A return of -1 at end of stream, or of 0, leaves count as it is.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
