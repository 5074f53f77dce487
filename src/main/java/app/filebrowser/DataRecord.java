/*
 * Static readers for the fields of a block tag, as laid out below, all big-endian, with fallbacks
 * for zero sizes and for the document font.
 */
package app.filebrowser;

/**
 * A laid-out block of a document. Each entry is a tag (byte[]): [0] type, [1..4] x and y, [5..8]
 * width and height, [9..10] index into the document's items, [11] font id (255 = the document's),
 * [12] form index, [13..15] text colour, [16] 1 when [17..19] hold a background colour.
 */
public final class DataRecord {
    public int count;
    public Object[] entries;
    public byte[] data;

    /**
     * Big-endian signed 16-bit value: bytes 0xFF 0xFE give -2.
     */
    public static int readFirst(byte[] b, int offset) {
        return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
    }

    public static int readSecond(byte[] b, int offset) {
        return readFirst(b, offset + 2);
    }

    /**
     * The same two bytes read unsigned and added to base: 0xFF 0xFE with base 10 give 65544.
     */
    public static int readIndex(byte[] b, int offset, int base) {
        return base + (readFirst(b, offset) & 0xffff);
    }

    /**
     * A width of zero or less means the full content width of the document.
     */
    public static int readWidth(byte[] tag, MarkupWriter m) {
        int w = readFirst(tag, 5);
        return w > 0 ? w : m.contentWidth;
    }

    /**
     * A height of zero or less falls back to the default font's height plus 4.
     */
    public static int readHeight(byte[] tag, MarkupWriter m) {
        int h = readSecond(tag, 5);
        return h > 0 ? h : StringUtil.fontHeight(AppContext.defaultFont) + 4;
    }

    public static int fontKey(byte[] tag) {
        return tag[11] & 0xff;
    }

    /** The font id a tag's key stands for; 255 stands for the document's font, the default one. */
    public static int resolveFont(MarkupWriter m, int key) {
        return key == 255 ? AppContext.defaultFont : key;
    }
}
