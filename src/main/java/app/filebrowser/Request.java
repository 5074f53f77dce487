/*
 * Carries a request's numeric type and its string arguments as two public mutable fields.
 */
package app.filebrowser;

/** A request of the ext: addresses; type 2 adds a download with args {link, page, cookies, file name, ...}. */
public final class Request {
    public int type;
    public String[] args;

    public Request(int type, String[] args) {
        this.type = type;
        this.args = args;
    }
}
