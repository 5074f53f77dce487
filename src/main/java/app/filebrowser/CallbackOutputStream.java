/*
 * Collects written bytes in memory and, on the first flush or close, stores them as the target
 * PageBuffer's content and calls its onContentReady; every later flush or close does nothing.
 */
package app.filebrowser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class CallbackOutputStream extends ByteArrayOutputStream {

    private PageBuffer callback = null;
    // the collected bytes are handed over on the first flush only
    private int flushesLeft = 1;

    CallbackOutputStream(PageBuffer target) {
        callback = target;
    }

    public final void flush() throws IOException {
        if(flushesLeft <= 0)
            return;
        flushesLeft--;
        super.flush();
        callback.content = super.toByteArray();
        callback.onContentReady();
    }

    public final void close() throws IOException {
        if(flushesLeft <= 0)
            return;
        super.close();
        // Flushing after super.close still works because closing a ByteArrayOutputStream has no
        // effect.
        flush();
    }
}
