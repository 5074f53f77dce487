/*
 * Collects a page as a flat list of pieces, each a 20-byte tag or a null line break, while every
 * tag's data goes into items at the index stored in the tag; form fields are also filed per form
 * in formData. Open and close calls keep a style stack that colours each new tag. layout then
 * flows the pieces into lines of contentWidth, writes each tag's x and y, and replaces focusRecord
 * with a new DataRecord. Focus, value edits and submission all work through focusRecord and
 * focusIndex, so finish or layout must run before them.
 */
package app.filebrowser;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The page model that windows show: built element by element, then laid out into one
 * DataRecord of tags (see DataRecord for the tag layout).
 */
public final class MarkupWriter {
    /**
     * Tag type codes kept in byte 0 of each tag; LINK, INPUT, FILE and ROW are the types that can
     * take the focus.
     */
    static final byte TEXT = 1, LINK = 2, INPUT = 3, IMAGE = 4, FILE = 5, HIDDEN = 6, FORM = 7, ROW = 57;
    /**
     * Tag bytes: 0 type, 1-2 x, 3-4 y, 5-6 width, 7-8 height (big-endian shorts), the items index
     * at BrowserWindow.tagBytes, 11 always 255, 12 form index, 13-15 text colour, 16 set to 1 when
     * 17-19 hold a background colour.
     */
    private static final int TAG_SIZE = 20;

    public String type = "";
    public String url;
    public int flags;
    public int version;
    public int itemIndex;
    public int margin = 4;
    public int contentWidth;
    public int textColor = 0;
    /** Per tag the element's data: a String, a link {url, text}, a field {name, value, int[]{maxLength, constraints, maxSize}, accept, Image}, a form {action, charset}, an Image or a row. */
    public Vector items = new Vector();
    public Vector images = new Vector();
    public final MarkupWriter form = this;
    public Vector formData = new Vector();
    public int submitCount;
    public DataRecord focusRecord;
    /**
     * An index into focusRecord.entries, or -1 when nothing is focused; layout resets it.
     */
    public int focusIndex = -1;
    public int pos;
    public int top;
    public int topBase;
    public int height;
    public int topOffset;
    public int leftMargin;

    private String title;
    private String action;
    private int kind;
    private int mode;
    /**
     * One-shot colours from setStyle, taken by the next opened element and then put back to -1.
     */
    private int nextColor = -1;
    private int nextBackground = -1;
    /**
     * Stack of {text colour, background or -1, 1 for a block}; the top entry colours every new
     * tag.
     */
    private final Vector styles = new Vector();
    /**
     * Everything to lay out, in reading order; null marks a line break, and hidden fields and form
     * tags never enter this list.
     */
    private final Vector pieces = new Vector();
    private Object[] link;
    /**
     * Set by layout and used by scrollBy as the full height to scroll over.
     */
    private int docHeight;

    public static MarkupWriter create() {
        return create(1, 0);
    }

    /** A new document with room for the given numbers of forms and images. */
    public static MarkupWriter create(int forms, int imageCount) {
        MarkupWriter m = new MarkupWriter();
        // One extra slot for the implicit form 0 that every document starts with.
        m.formData.ensureCapacity(forms + 1);
        m.images.ensureCapacity(imageCount);
        // Both margins come off the screen width: a 240 pixel screen with margin 4 leaves 232.
        m.contentWidth = AppContext.screenWidth - (m.margin << 1);
        // Form 0 has no action and takes any fields added before a real form begins.
        m.beginForm(null, 0, 0, null, null);
        return m;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** 1 a WML page, 2 an XHTML page, 3 a page made for phones. */
    public void setType(int kind) {
        this.kind = kind;
    }

    public void setAttribute(int attribute) {
        // Each attribute number sets one bit of flags, so setting it twice changes nothing.
        flags |= 1 << attribute;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /** The low half of the pair is the left and right margin. */
    public void setMargin(int pair) {
        // Only the low 16 bits count: 0x00020006 gives margin 6 and a content width of the screen
        // width minus 12; contentWidth is updated so later fields and layout use it.
        margin = pair & 0xffff;
        contentWidth = AppContext.screenWidth - (margin << 1);
    }

    public void beginHead() {
        // Starting a head drops any styles still open.
        styles.removeAllElements();
    }

    public void openBody() {
        lineBreak();
    }

    public void openBlock() {
        pushStyle(true);
    }

    public void openSpan() {
        pushStyle(false);
    }

    public void openRow() {
        pushStyle(true);
    }

    public void closeElement() {
        if (styles.size() > 0) {
            int[] s = (int[]) styles.lastElement();
            styles.removeElementAt(styles.size() - 1);
            // Only blocks end their line on close; a close with an empty stack does nothing.
            if (s[2] == 1) {
                lineBreak();
            }
        }
    }

    private void pushStyle(boolean block) {
        if (block) {
            // A block always begins on a new line before its colours apply.
            lineBreak();
        }
        // With no open element the document text colour and no background are inherited.
        int[] parent = styles.size() > 0 ? (int[]) styles.lastElement() : new int[] { textColor, -1, 0 };
        // Pending colours from setStyle override the parent's; otherwise the parent's pass down.
        styles.addElement(new int[] { nextColor >= 0 ? nextColor : parent[0], nextBackground >= 0 ? nextBackground : parent[1], block ? 1 : 0 });
        nextColor = -1;
        nextBackground = -1;
    }

    /** Takes "background-color:#rrggbb" and "color:#rrggbb"; other properties are left to the layout. */
    public void setStyle(String css) {
        // "color:#336699" gives property 2 and 0x336699; the value runs to the next ';' or the
        // end, any other property maps to -1 and is ignored, and non-hex text after '#' makes
        // parseInt throw.
        int i = css.indexOf('#');
        if (i < 0) {
            return;
        }
        int end = css.indexOf(';', i);
        int value = Integer.parseInt(css.substring(i + 1, end < 0 ? css.length() : end), 16);
        setStyle(css.startsWith("background-color") ? 3 : css.startsWith("color") ? 2 : -1, value);
    }

    /** Property 2 is the text colour and 3 the background of the next element. */
    public void setStyle(int property, int value) {
        if (property == 2) {
            nextColor = value;
        } else if (property == 3) {
            nextBackground = value;
        }
    }

    public static int border(int width) {
        return width;
    }

    public static int box(int vertical, int horizontal) {
        return StringUtil.pair(vertical, horizontal);
    }

    public void appendText(char[] text) {
        if (text == null) {
            return;
        }
        // Every word and link gets the same height, the font height plus 2.
        int h = StringUtil.fontHeight(AppContext.defaultFont) + 2;
        // Inside a link the whole text becomes one LINK piece, so it moves to a new line as a unit
        // rather than wrapping inside.
        if (link != null) {
            pieces.addElement(newTag(LINK, StringUtil.charsWidth(AppContext.defaultFont, text), h, new Object[] { link[0], new String(text) }, 0));
            return;
        }
        int start = 0;
        // Outside links the text is split at spaces, each word keeping its trailing space: "go to"
        // gives "go " and "to", and "a  b" gives "a ", " " and "b"; running i up to text.length
        // flushes the last word.
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == ' ') {
                int end = i < text.length ? i + 1 : i;
                if (end > start) {
                    String word = new String(text, start, end - start);
                    pieces.addElement(newTag(TEXT, StringUtil.stringWidth(AppContext.defaultFont, word), h, word, 0));
                }
                start = end;
            }
        }
    }

    public void lineBreak() {
        pieces.addElement(null);
    }

    public void addLink(String url, Object id) {
        // Only the url is kept; the text appended until endLink becomes the link's label.
        link = new Object[] { url };
    }

    public void endLink() {
        link = null;
    }

    public void addImage(byte[] data, Object id, byte[] imageTag) {
        if (data == null) {
            return;
        }
        // The raw bytes are kept in images; the piece is padded 4 pixels wider and 2 higher than
        // the picture.
        images.addElement(data);
        Image image = Image.createImage(data, 0, data.length);
        pieces.addElement(newTag(IMAGE, image.getWidth() + 4, image.getHeight() + 2, image, 0));
    }

    /** Returns the new form's index; element 0 of its formData entry is the form's tag. */
    public int beginForm(String action, int method, int enctype, String charset, Object id) {
        Vector fields = new Vector();
        // The form tag carries its own index in the form byte and zero size, and as it never
        // enters pieces it is never laid out.
        fields.addElement(newTag(FORM, 0, 0, new Object[] { action, charset }, formData.size()));
        formData.addElement(fields);
        return formData.size() - 1;
    }

    /** A text field: rows above one make a text area; a width under 40 takes the content width. */
    public void addInput(int form, String name, String id, String value, Object format, int width, int rows, int maxLength, int constraints, int a, int b, boolean password) {
        // With a font height of 16, rows 3 gives 18 * 3 + 4 = 58, and rows 0 or 1 give 22.
        int h = (StringUtil.fontHeight(AppContext.defaultFont) + 2) * Math.max(1, rows) + 4;
        // A negative constraint means ANY; password adds the PASSWORD flag on top.
        int c = (constraints < 0 ? TextField.ANY : constraints) | (password ? TextField.PASSWORD : 0);
        addField(INPUT, form, new Object[] { name, value == null ? "" : value, new int[] { maxLength, c, -1 }, null, null }, width, h);
    }

    /**
     * Hidden fields go only into the form's list, so they are submitted and returned by getValues
     * but never laid out or focused.
     */
    public void addHidden(int form, String name, Object id, String value) {
        ((Vector) formData.elementAt(form)).addElement(newTag(HIDDEN, 0, 0, new Object[] { name, value, new int[] { 0, 0, -1 }, null, null }, form));
    }

    public void addFileField(int form, String name, String id, String value, byte[] icon, String accept, int maxSize, int width, int a, int b) {
        Image image = icon == null ? null : Image.createImage(icon, 0, icon.length);
        // File fields get a text limit of 1024, ANY constraints, the caller's maxSize and a height
        // of the font height plus 8.
        addField(FILE, form, new Object[] { name, value == null ? "" : value, new int[] { 1024, TextField.ANY, maxSize }, accept, image }, width, StringUtil.fontHeight(AppContext.defaultFont) + 8);
    }

    private void addField(byte type, int form, Object[] field, int width, int h) {
        // With a content width of 232: width 20 gives 232, 100 gives 100 and 500 is capped at 232.
        byte[] tag = newTag(type, width < 40 ? contentWidth : Math.min(width, contentWidth), h, field, form);
        ((Vector) formData.elementAt(form)).addElement(tag);
        // Breaks before and after put every field on a line of its own.
        pieces.addElement(null);
        pieces.addElement(tag);
        pieces.addElement(null);
    }

    void appendTag(byte[] tag) {
        pieces.addElement(tag);
    }

    public void endItems() {
        lineBreak();
    }

    byte[] newTag(int type, int w, int h, Object data, int form) {
        byte[] t = new byte[TAG_SIZE];
        t[0] = (byte) type;
        putShort(t, 5, w);
        putShort(t, 7, h);
        // Each tag appends its data to items and stores the index it got, which is items.size()
        // before the add; items never shrinks.
        putShort(t, BrowserWindow.tagBytes, items.size());
        items.addElement(data);
        t[11] = (byte) 255;
        t[12] = (byte) form;
        // Tags made with an empty style stack take textColor and no background.
        int[] s = styles.size() > 0 ? (int[]) styles.lastElement() : new int[] { textColor, -1 };
        putColor(t, 13, s[0]);
        if (s[1] >= 0) {
            t[16] = 1;
            putColor(t, 17, s[1]);
        }
        return t;
    }

    private static void putShort(byte[] b, int offset, int v) {
        // Only the low 16 bits are stored, so values above 65535 wrap.
        b[offset] = (byte) (v >> 8);
        b[offset + 1] = (byte) v;
    }

    private static void putColor(byte[] b, int offset, int rgb) {
        b[offset] = (byte) (rgb >> 16);
        b[offset + 1] = (byte) (rgb >> 8);
        b[offset + 2] = (byte) rgb;
    }

    static int readColor(byte[] b, int offset) {
        // Each byte is masked so sign extension can't spill into the higher bits: bytes 0x12,
        // 0x34, 0x56 give 0x123456.
        return ((b[offset] & 0xff) << 16) | ((b[offset + 1] & 0xff) << 8) | (b[offset + 2] & 0xff);
    }

    public void finish() {
        layout(true, -1);
    }

    /** Places every element in lines of the content width; the focus stays where it was. */
    public void layout(boolean keepFocus, int width) {
        // An empty line adds half the font height instead of a full line.
        int lineGap = StringUtil.fontHeight(AppContext.defaultFont) / 2;
        int x = margin, y = 2, lineH = 0;
        Vector laid = new Vector();
        for (int i = 0; i < pieces.size(); i++) {
            byte[] p = (byte[]) pieces.elementAt(i);
            if (p == null) {
                // A break after content moves down by the line's height; a break right after
                // another break adds lineGap. With font height 16: "a", break, break, "b" puts "a"
                // at y 2, the first break moves to 20, the second to 28, and "b" sits at 28.
                if (x > margin || i > 0 && pieces.elementAt(i - 1) == null) {
                    y += lineH == 0 ? lineGap : lineH;
                }
                x = margin;
                lineH = 0;
                continue;
            }
            int w = DataRecord.readFirst(p, 5);
            // A piece that would overflow wraps to a new line unless it is first on its line, so a
            // piece wider than contentWidth stays on its own line and overhangs.
            if (x > margin && x + w > margin + contentWidth) {
                y += lineH;
                x = margin;
                lineH = 0;
            }
            putShort(p, 1, x);
            putShort(p, 3, y);
            x += w;
            // A line is as tall as its tallest piece.
            lineH = Math.max(lineH, DataRecord.readSecond(p, 5));
            laid.addElement(p);
        }
        // The document ends 2 pixels below the last line.
        docHeight = y + lineH + 2;
        DataRecord r = new DataRecord();
        r.entries = new Object[laid.size()];
        laid.copyInto(r.entries);
        r.count = r.entries.length;
        // The record's own tag spans the whole document; like every tag it also takes an items
        // slot, holding null.
        r.data = newTag(0, contentWidth, docHeight, null, 0);
        // The old index is kept only while it is inside the new entries, so it keeps a position,
        // not an element; otherwise, or from -1, the first focusable entry is taken, and -1 stays
        // when there is none.
        int focus = keepFocus && focusIndex < r.count ? focusIndex : -1;
        for (int i = 0; focus < 0 && i < r.count; i++) {
            if (isFocusable((byte[]) r.entries[i])) {
                focus = i;
            }
        }
        focusIndex = focus;
        focusRecord = r;
    }

    static boolean isFocusable(byte[] tag) {
        return tag[0] == LINK || tag[0] == INPUT || tag[0] == FILE || tag[0] == ROW;
    }

    public boolean isVisible(DataRecord record, int index) {
        // Entries are tags or nested records, whose tag is their data.
        byte[] tag = record.entries[index] instanceof byte[] ? (byte[]) record.entries[index] : ((DataRecord) record.entries[index]).data;
        int y = DataRecord.readSecond(tag, 1);
        // Visible when the element's span overlaps [top, top + height): with top 100 and height
        // 200, an element at y 280 and 30 high is visible, one at y 300 is not.
        return y + DataRecord.readSecond(tag, 5) > top && y < top + height;
    }

    /** Moves the wanted view top (topBase) by dy; false when the document can't scroll that far. */
    public boolean scrollBy(int dx, int dy) {
        // With docHeight 500 and height 300 the limit is 200; top 150 and dy 100 set topBase to
        // 200 and return false. Only topBase changes here, never top.
        int max = Math.max(0, docHeight - height);
        int t = top + dy;
        topBase = Math.max(0, Math.min(max, t));
        return t >= 0 && t <= max;
    }

    public boolean isScrollable() {
        return StringUtil.hasFlag(flags, 8);
    }

    public void readBounds(int position, byte[] tag, int[] xy) {
        // Copies the tag's laid-out x and y.
        xy[0] = DataRecord.readFirst(tag, 1);
        xy[1] = DataRecord.readSecond(tag, 1);
    }

    byte[] focusedTag() {
        // Null before the first layout, with no focus, or when the index is out of range.
        if (focusRecord == null || focusIndex < 0 || focusIndex >= focusRecord.count) {
            return null;
        }
        Object e = focusRecord.entries[focusIndex];
        return e instanceof byte[] ? (byte[]) e : ((DataRecord) e).data;
    }

    private Object[] focusedField() {
        byte[] tag = focusedTag();
        // Only text and file fields count; a focused link gives null.
        return tag != null && (tag[0] == INPUT || tag[0] == FILE) ? (Object[]) items.elementAt(DataRecord.readIndex(tag, BrowserWindow.tagBytes, 0)) : null;
    }

    public String getAccept() {
        Object[] f = focusedField();
        return f == null ? null : (String) f[3];
    }

    public int getMaxSize() {
        Object[] f = focusedField();
        // -1 without a focused field; plain text inputs carry -1 as well.
        return f == null ? -1 : ((int[]) f[2])[2];
    }

    public void setValue(char[] value) {
        Object[] f = focusedField();
        if (f != null) {
            // The whole value is replaced, and version grows by one per change.
            f[1] = new String(value);
            version++;
        }
    }

    public void insertChars(char[] text) {
        // Replaces the whole value rather than inserting at a caret.
        setValue(text);
    }

    /** The focused field's value. */
    public String getValue() {
        Object[] f = focusedField();
        return f == null ? null : (String) f[1];
    }

    public String getSelectedLink() {
        byte[] tag = focusedTag();
        return tag != null && tag[0] == LINK ? (String) ((Object[]) items.elementAt(DataRecord.readIndex(tag, BrowserWindow.tagBytes, 0)))[0] : null;
    }

    public boolean isMobilePage() {
        return kind == 3;
    }

    public boolean isWmlPage() {
        return kind == 1;
    }

    public boolean isXhtmlPage() {
        return kind == 2;
    }

    /** Names and values of every field, form by form: {names, values}. */
    public String[][] getValues() {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int f = 0; f < formData.size(); f++) {
            Vector fields = (Vector) formData.elementAt(f);
            // Starting at 1 skips each form's own tag; all forms are flattened in order and hidden
            // fields are included, so one name can appear more than once.
            for (int i = 1; i < fields.size(); i++) {
                Object[] field = (Object[]) items.elementAt(DataRecord.readIndex((byte[]) fields.elementAt(i), BrowserWindow.tagBytes, 0));
                names.addElement(field[0]);
                values.addElement(field[1]);
            }
        }
        // Two index-aligned arrays, the shape FormFields.getValue searches.
        String[][] r = new String[2][names.size()];
        names.copyInto(r[0]);
        values.copyInto(r[1]);
        return r;
    }

    /** Sends the form of the tag to its action on a task thread; the reply goes to the target window. */
    public void submit(byte[] formTag, AppContext context, BrowserWindow target) {
        // The post runs on a ProgressListener thread as task 10 with {this, formTag, target}; this
        // method returns at once.
        ProgressListener task = new ProgressListener(new Object[] { this, formTag, target });
        task.taskType = 10;
        task.start();
    }
}
