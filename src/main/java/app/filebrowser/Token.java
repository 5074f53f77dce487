/*
 * Holds a string value, a position starting at -1 and a zero hit count.
 */
package app.filebrowser;

public final class Token {
    public int position;
    public int hits;
    public String value;

    public Token(String s) {
        position = -1;
        hits = 0;
        value = s;
    }
}
