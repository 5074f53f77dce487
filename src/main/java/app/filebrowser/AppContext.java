/*
 * Owns the program's single full-screen canvas and the stack of windows drawn on it. Keys arrive
 * through keyPressed and keyRepeated and go first to an active text editor. Otherwise they pass
 * through sendKey to the top window's screen, menu, overlay or document. paint draws the top
 * window's document between a title bar and a soft key bar, and lays the editor, status text and
 * open menu over it. The class also shows alerts over the current screen, turns ext: addresses
 * into download or platform requests, and keeps the shared input history.
 */
package app.filebrowser;

import app.cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** The program's one canvas: it shows the top window, and takes the keys for it. */
public class AppContext extends Canvas {
    /**
     * The last context built; getInstance hands it to code that holds no reference.
     */
    private static AppContext instance;
    public static int defaultFont = 0;
    public static int screenWidth;
    /** What the user committed in text fields, each text once. */
    public static Vector history = new Vector();
    public static String locale;
    public static short localeId;
    /** The device's language. */
    public static String currentLanguage;

    public int fontId = defaultFont;
    public Display lcdDisplay;
    public Image alertIcon;
    /**
     * Greater than zero while a task runs; BrowserWindow.isLoading reads it.
     */
    public int busy;
    /**
     * Counts every key event, pressed or repeated, including the ones the editor takes.
     */
    public int eventSeq;
    public String title;
    public Command2 okCommand;
    public Command2 cancelCommand;
    public Command2 menuCommand;
    public Command2 backCommand;
    public int flags;
    private final Vector windows = new Vector();
    /**
     * Receives the ext:add_dl/ requests, and through setValue the folder chosen for them.
     */
    private final Controller downloads = new Controller(this);
    private Painter painter;
    private String status;

    public AppContext(WebClient client) {
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        lcdDisplay = Display.getDisplay(client);
        title = StringTable.get(196);
        okCommand = new Command2(StringTable.get(395), (short) -1);
        cancelCommand = new Command2(StringTable.get(396), (short) -1);
        menuCommand = new Command2(StringTable.get(402), (short) -1);
        backCommand = new Command2(StringTable.get(401), (short) -1);
    }

    public static AppContext getInstance() {
        return instance;
    }

    public void showError() {
        showAlert(StringTable.get(666));
    }

    public void showSuccess() {
        showMessage(StringTable.get(665));
    }

    public void showMessage(String text) {
        showMessage(text, null);
    }

    /** An alert over the current screen (or over next), which comes back when it ends. */
    public void showMessage(String text, Displayable next) {
        show(text, AlertType.INFO, next);
    }

    public void showAlert(String text) {
        show(text, AlertType.WARNING, null);
    }

    private void show(String text, AlertType type, Displayable next) {
        Displayable d = next != null ? next : lcdDisplay.getCurrent();
        // An alert cannot be the screen that follows another alert, so the canvas takes its place.
        if (d == null || d instanceof Alert) {
            d = this;
        }
        // MicroEmulator shows an alert at once but queues a screen, so a screen set just before
        // would cover the alert: both go through the queue, in order.
        lcdDisplay.setCurrent(d);
        lcdDisplay.setCurrent(new Alert(null, text, alertIcon, type));
    }

    public void refresh() {
        repaint();
    }

    public void flushRepaint() {
        serviceRepaints();
    }

    /** An event for the screen to redraw. */
    public void post(int event) {
        repaint();
    }

    public void addFlags(int f) {
        flags |= f;
    }

    /** The device key remap, turned into the program's key codes: game actions for the other non-printing keys. */
    public int translateKey(int key, boolean repeated) {
        int k = translateKey(key);
        // -6 and -7 pass unchanged because sendKey treats them as the soft keys, and -8 also
        // passes unchanged. Any other negative code that has a game action becomes that action, so
        // it arrives as Canvas.UP, DOWN or FIRE.
        if (k < 0 && k != -6 && k != -7 && k != -8) {
            try {
                // getGameAction throws IllegalArgumentException for a code it does not know; the
                // raw code is then returned.
                int action = getGameAction(k);
                if (action != 0) {
                    return action;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return k;
    }

    /** The device key remap (ExtContext sets it from the user agent). */
    public int translateKey(int key) {
        return key;
    }

    protected void keyPressed(int key) {
        handleKey(key, 1);
    }

    protected void keyRepeated(int key) {
        handleKey(key, 2);
    }

    /** A key (1 pressed, 2 repeated) for the editor, or a pressed one for the top window (sendKey); an exception of a screen is shown as an error, so that the program goes on taking keys. */
    private void handleKey(int key, int kind) {
        eventSeq++;
        TextInput input = TextInput.getInstance();
        try {
            // While the editor is active it also gets repeated keys; the windows only ever get
            // pressed ones.
            if (input != null && input.isActive()) {
                input.onKeyPressed(key, kind);
            } else if (kind == 1) {
                sendKey(translateKey(key, false));
            }
        } catch (Exception e) {
            showError();
        }
    }

    /** A key for the top window: its open menu, the editor's soft keys, its screen, or the window itself. */
    public void sendKey(int key) {
        BrowserWindow w = getCurrentWindow();
        if (w == null) {
            return;
        }
        TextInput input = TextInput.getInstance();
        boolean menuOpen = w.menu != null && w.menu.state == 1;
        // When a menu is open, the soft keys bypass the editor and fall through to the screen or
        // the menu instead.
        if (input != null && input.isActive() && !menuOpen && (key == -6 || key == -7)) {
            input.onCommand(key == -6 ? w.getLeftKey() : w.getRightKey());
        } else if (w.screen != null) {
            w.screen.onKey(key, null);
        } else if (menuOpen) {
            w.menu.handleKey(key);
        } else if (w.overlay != null && w.overlay.state == 1) {
            w.overlay.handleKey(key);
        } else if (key == -6 || key == -7) {
            w.dispatchCommand(key == -6 ? w.getLeftKey() : w.getRightKey());
        } else {
            w.dispatchKey(key, null);
        }
        refresh();
    }

    public BrowserWindow getCurrentWindow() {
        return windows.isEmpty() ? null : (BrowserWindow) windows.lastElement();
    }

    /** The top window that shows a page rather than a dialog (type 13). */
    public BrowserWindow getPageWindow() {
        // Searches from the top of the stack down, so with a dialog over a page the page is
        // returned. It returns null if the stack is empty or holds only dialogs.
        for (int i = windows.size() - 1; i >= 0; i--) {
            BrowserWindow w = (BrowserWindow) windows.elementAt(i);
            if (w.type != 13) {
                return w;
            }
        }
        return null;
    }

    public void pushWindow(BrowserWindow w) {
        windows.addElement(w);
        refresh();
    }

    void removeWindow(BrowserWindow w) {
        windows.removeElement(w);
        refresh();
    }

    /** Back from an lcdui screen to the canvas. */
    public void goBack() {
        goBack(0);
    }

    public void goBack(int event) {
        lcdDisplay.setCurrent(this);
        post(event);
    }

    /** ext:add_dl/ addresses go to the download controller, the others to the phone's browser. */
    public void openUrl(String url) {
        // The text after the prefix is split on '&' and each part is unescaped, so text made by
        // buildExtUrl comes back as it went in. For example, {"a&b", "50%"} becomes
        // "ext:add_dl/a%26b&50%25", which yields "a&b" and "50%" again.
        if (url.startsWith("ext:add_dl/")) {
            String[] parts = StringUtil.split(url.substring("ext:add_dl/".length()), "&");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = decode(parts[i]);
            }
            ExtContext.handleSelection(new Request(2, parts), downloads);
            return;
        }
        try {
            // An ext:wo: address is handed on without its prefix; any other address is handed on
            // whole.
            WebClient.instance.platformRequest(url.startsWith("ext:wo:") ? url.substring("ext:wo:".length()) : url);
        } catch (Exception e) {
            showError();
        }
    }

    /** The prefix and the parts joined with '&', each with its '%' and '&' escaped; null parts are empty. */
    public static String buildExtUrl(String prefix, String[] parts) {
        StringBuffer sb = new StringBuffer(prefix);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            String p = parts[i] == null ? "" : parts[i];
            for (int j = 0; j < p.length(); j++) {
                char c = p.charAt(j);
                // Only '%' and '&' are escaped, which is exactly what decode undoes; every other
                // character goes through as is.
                sb.append(c == '%' ? "%25" : c == '&' ? "%26" : String.valueOf(c));
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Any other '%' sequence is copied unchanged, one character at a time.
            if (s.startsWith("%26", i) || s.startsWith("%25", i)) {
                // Both escapes are three characters long and their third character tells them
                // apart: '6' gives '&' and '5' gives '%'.
                sb.append(s.charAt(i + 2) == '6' ? '&' : '%');
                i += 2;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** The folder chosen in the export picker goes to the pending download. */
    public void setValue(String value) {
        downloads.download(value);
    }

    /** The document of the window below the top one: the page that opened the picker. */
    public MarkupWriter getFocusedItem() {
        int n = windows.size();
        // With fewer than two windows there is no page below, so the result is null.
        return n < 2 ? null : ((BrowserWindow) windows.elementAt(n - 2)).getFocusedItem();
    }

    /** Progress text of a running task, shown in the bottom bar; null hides it. */
    void setStatus(String text) {
        status = text;
        refresh();
    }

    protected void paint(Graphics g) {
        if (painter == null) {
            // The painter is made once and handed the new Graphics on every paint.
            painter = new Painter(g);
        }
        Painter p = painter;
        p.graphics = g;
        int w = getWidth();
        int h = getHeight();
        screenWidth = w;
        // Both bars are the font height plus 6 pixels tall, for example 14 + 6 = 20.
        int bar = StringUtil.fontHeight(defaultFont) + 6;
        BrowserWindow win = getCurrentWindow();
        MarkupWriter doc = win == null ? null : win.getFocusedItem();
        TextInput input = TextInput.getInstance();
        boolean editing = input != null && input.isActive();
        p.setColor(0xffffff);
        p.fillRect(0, 0, w, h);
        p.setFont(defaultFont);
        if (doc != null && doc.focusRecord != null) {
            // Tells the document its viewport: it starts below the top bar and ends above the
            // bottom bar. moveFocus scrolls using this height.
            doc.topOffset = bar;
            doc.height = h - 2 * bar;
            g.setClip(0, bar, w, doc.height);
            // Shifts drawing so that document row doc.top lands just below the top bar. With a bar
            // of 20 and doc.top 100, an item at y 100 is drawn at screen y 20. The shift and clip
            // are undone before the bars are drawn.
            g.translate(0, bar - doc.top);
            paintDocument(p, doc);
            g.translate(0, doc.top - bar);
            g.setClip(0, 0, w, h);
        }
        if (editing) {
            input.paintField(p);
        }
        // The bars are drawn after the document and the editor's field so they stay on top.
        p.setColor(0x1f4e8c);
        p.fillRect(0, 0, w, bar);
        p.fillRect(0, h - bar, w, bar);
        p.setColor(0xffffff);
        p.setFont(defaultFont);
        if (editing) {
            input.paintModeBar(p, bar);
        } else {
            String t = doc != null && doc.getTitle() != null ? doc.getTitle() : title;
            p.drawText(t, 4, 0, w - 8, bar, 1, 2, "...", true, 0);
        }
        p.setColor(0xffffff);
        p.setFont(defaultFont);
        // Progress text replaces the soft key labels for as long as it is set.
        if (status != null) {
            p.drawText(status, 4, h - bar, w - 8, bar, 1, 2, "...", true, 0);
        } else if (win != null) {
            if (win.getLeftKey() != null) {
                p.drawString(win.getLeftKey().getLabel(), 3, h - bar + 3, Graphics.TOP | Graphics.LEFT);
            }
            if (win.getRightKey() != null) {
                p.drawString(win.getRightKey().getLabel(), w - 3, h - bar + 3, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The open menu, or else the open overlay, is drawn last so it covers everything else,
        // above the bottom bar.
        if (win != null && win.menu != null && win.menu.state == 1) {
            win.menu.paint(p, h - bar, w);
        } else if (win != null && win.overlay != null && win.overlay.state == 1) {
            win.overlay.paint(p, h - bar, w);
        }
    }

    private void paintDocument(Painter p, MarkupWriter doc) {
        DataRecord r = doc.focusRecord;
        // Each entry is a tag. x and y are read from offset 1, width and height from offset 5, and
        // the index of the item's data in doc.items from offset 9. The text color is at 13, a
        // background flag at 16 and the background color at 17.
        for (int i = 0; i < r.count; i++) {
            byte[] tag = (byte[]) r.entries[i];
            int x = DataRecord.readFirst(tag, 1);
            int y = DataRecord.readSecond(tag, 1);
            int tw = DataRecord.readFirst(tag, 5);
            int th = DataRecord.readSecond(tag, 5);
            if (!doc.isVisible(r, i)) {
                continue;
            }
            Object data = doc.items.elementAt(DataRecord.readIndex(tag, BrowserWindow.tagBytes, 0));
            // A tag with the background flag is filled with its own color, but the focused tag is
            // always filled with the highlight instead.
            if (tag[16] == 1 || i == doc.focusIndex) {
                p.setColor(i == doc.focusIndex ? 0xcce0ff : MarkupWriter.readColor(tag, 17));
                p.fillRect(x, y, tw, th);
            }
            p.setFont(defaultFont);
            p.setColor(MarkupWriter.readColor(tag, 13));
            switch (tag[0]) {
            case MarkupWriter.TEXT:
                p.drawString((String) data, x, y + 1, Graphics.TOP | Graphics.LEFT);
                break;
            case MarkupWriter.LINK:
                p.setColor(0x0000cc);
                p.drawString((String) ((Object[]) data)[1], x, y + 1, Graphics.TOP | Graphics.LEFT);
                break;
            case MarkupWriter.IMAGE:
                p.drawImage((Image) data, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                break;
            case MarkupWriter.INPUT:
            case MarkupWriter.FILE:
                Object[] field = (Object[]) data;
                String value = (String) field[1];
                // field[2][1] holds the TextField constraints. A password shows one '*' per
                // character, up to eight: "abc" gives 3, and a 12-character value gives 8.
                if ((((int[]) field[2])[1] & TextField.PASSWORD) != 0) {
                    value = "********".substring(0, Math.min(8, value.length()));
                }
                p.setColor(0x7a7a7a);
                p.drawBox(x, y + 1, tw, th - 2, 0, false);
                int tx = x + 4;
                // An optional icon in field[4] sits before the text, which then starts the icon's
                // width plus 3 pixels further right.
                if (field[4] != null) {
                    p.drawImage((Image) field[4], tx, y + 3, Graphics.TOP | Graphics.LEFT);
                    tx += ((Image) field[4]).getWidth() + 3;
                }
                p.setColor(0x000000);
                // The text is cut with "..." to fit the box width minus a 4-pixel margin on each
                // side.
                p.drawText(value, tx, y + 3, x + tw - tx - 4, StringUtil.fontHeight(defaultFont), 1, 0, "...", true, 0);
                break;
            case MarkupWriter.ROW:
                FileBrowser.paintItem(p, doc, tag, data);
                break;
            }
        }
    }
}
