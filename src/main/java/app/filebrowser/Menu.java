/*
 * Holds labels and action codes in parallel vectors, draws them as a list and moves a wrapping
 * selection with the keys. open resets the selection and chosen and stores the window that will
 * later receive the action. A choice records its index, closes the menu and only then runs the
 * action.
 */
package app.filebrowser;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A pop-up list of labelled actions. Type -128 hands the choice to the text editor's
 * onMenuItem; every other type hands it to the window's performAction.
 */
public final class Menu {
    public int state = 0;
    /** The entry chosen last; -1 while open, or when closed without a choice. */
    public int chosen = -1;
    private final int type;
    private final AppContext context;
    private final Vector labels;
    private final Vector actions;
    private int selected = 0;
    private BrowserWindow window;

    public Menu(int size, int type, AppContext context) {
        this.type = type;
        this.context = context;
        labels = new Vector(size);
        actions = new Vector(size);
    }

    public final void addItem(String label, byte action, Object arg) {
        labels.addElement(label);
        actions.addElement(new Byte(action));
    }

    public final void clear() {
        labels.removeAllElements();
        actions.removeAllElements();
        selected = 0;
    }

    public final void open(BrowserWindow window) {
        this.window = window;
        selected = 0;
        chosen = -1;
        state = 1;
    }

    public final void close() {
        state = 0;
    }

    public final void handleKey(int key) {
        int n = labels.size();
        if (key == Canvas.UP && n > 0) {
            // The selection wraps: with 3 entries, UP from 0 goes to 2 and DOWN from 2 goes to 0.
            selected = (selected + n - 1) % n;
        } else if (key == Canvas.DOWN && n > 0) {
            selected = (selected + 1) % n;
        } else if (key == Canvas.FIRE || key == -5 || key == -6) {
            choose(selected);
        } else if (key >= Canvas.KEY_NUM1 && key < Canvas.KEY_NUM1 + n) {
            choose(key - Canvas.KEY_NUM1);
        } else if (key == -7 || key == Canvas.LEFT) {
            close();
        }
        // Repaints after every key, even one that did nothing.
        context.refresh();
    }

    private void choose(int index) {
        chosen = index;
        close();
        // On an empty menu FIRE chooses index 0, which only sets chosen to 0 and closes.
        if (index >= labels.size()) {
            return;
        }
        byte action = ((Byte) actions.elementAt(index)).byteValue();
        if (type == -128) {
            TextInput.getInstance().onMenuItem(action);
        } else {
            window.performAction(action);
        }
    }

    /** Drawn above the bottom bar at the left edge. */
    final void paint(Painter p, int bottom, int width) {
        int rowH = StringUtil.fontHeight(AppContext.defaultFont) + 4;
        // The list is two thirds of the given width.
        int w = width * 2 / 3;
        // The list grows upward from bottom: with rows 20 high, 3 entries and bottom 300 it starts
        // at y 238.
        int y = bottom - rowH * labels.size() - 2;
        p.setColor(0x404040);
        p.fillRect(0, y - 1, w + 1, bottom - y + 1);
        p.setFont(AppContext.defaultFont);
        for (int i = 0; i < labels.size(); i++) {
            p.setColor(i == selected ? 0x3366cc : 0xf4f4f4);
            p.fillRect(1, y + i * rowH, w - 1, rowH);
            p.setColor(i == selected ? 0xffffff : 0x000000);
            p.drawString((String) labels.elementAt(i), 4, y + i * rowH + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
