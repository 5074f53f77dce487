/*
 * Holds one chunk in content; onContentReady writes all of it to the target stream, which this
 * class never flushes or closes.
 */
package app.filebrowser;

import java.io.IOException;
import java.io.OutputStream;

/** Takes the bytes a CallbackOutputStream collected and writes them on into the request body. */
public final class PageBuffer {
    public byte[] content;
    private final OutputStream target;

    PageBuffer(OutputStream target) {
        this.target = target;
    }

    public void onContentReady() throws IOException {
        target.write(content);
    }
}
