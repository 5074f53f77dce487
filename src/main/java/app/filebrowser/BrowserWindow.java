/*
 * Holds one window's state on the context's stack: the shown document with a stack of earlier
 * ones, soft keys, a menu, a yes/no overlay and an optional screen. Keys and commands that
 * AppContext gives to no screen, menu or overlay land in dispatchKey and dispatchCommand. These
 * move focus, scroll, activate links, fields and file pickers, or run actions through
 * performAction. Every change ends in a repaint of the shared canvas.
 */
package app.filebrowser;

import app.cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/** One window of the program: a document, its soft keys and menu, and an optional screen. */
public class BrowserWindow {
    /** Offset of the row index in a tag. */
    public static final int tagBytes = 9;

    public AppContext appContext;
    public Menu menu;
    public Menu overlay;
    public BaseScreen screen;
    public final byte type;
    private Command2 leftKey;
    private Command2 rightKey;
    private MarkupWriter document;
    /**
     * Documents replaced by setDocument, most recent last; goBack pops them.
     */
    private final Vector previous = new Vector();
    /**
     * Set after a single '#' press, so that the next key is resolved as a '#' shortcut.
     */
    private boolean hashPending;
    /**
     * The action awaiting the user's yes in the overlay, or 0 when none is pending.
     */
    private byte confirming;

    public BrowserWindow(AppContext appContext, byte type) {
        this.appContext = appContext;
        this.type = type;
    }

    public final void setKeys(Command2 left, Command2 right) {
        leftKey = left;
        rightKey = right;
        repaint();
    }

    public final Command2 getLeftKey() {
        return leftKey;
    }

    public final Command2 getRightKey() {
        return rightKey;
    }

    public final void setMenu(Menu menu) {
        this.menu = menu;
    }

    public final Menu getMenu() {
        return menu;
    }

    /** Shows the document; the one shown before comes back with goBack. */
    public final void setDocument(MarkupWriter document) {
        // Setting the document already shown pushes nothing, so re-setting it adds no extra step
        // back.
        if (this.document != null && this.document != document) {
            previous.addElement(this.document);
        }
        this.document = document;
        repaint();
    }

    public final MarkupWriter getFocusedItem() {
        return document;
    }

    /** Back to the document shown before this one. */
    public final void goBack(byte steps) {
        // With no earlier document, the current one stays.
        if (previous.size() > 0) {
            document = (MarkupWriter) previous.lastElement();
            previous.removeElementAt(previous.size() - 1);
        }
        repaint();
    }

    public final void close() {
        appContext.removeWindow(this);
    }

    public final void repaint() {
        appContext.refresh();
    }

    public final boolean isLoading() {
        return appContext.busy > 0;
    }

    /**
     * Asks the user before the action runs: true while asking (a yes/no overlay opens, whose yes
     * runs the action again), false once the user said yes (entry 0; closing it asks again).
     */
    public final boolean confirm(byte type, byte action, Object arg) {
        // The second call for the same action, after the user picked yes (entry 0), returns false.
        // It also clears the pending action, so the next call asks again.
        if (confirming == action && overlay != null && overlay.chosen == 0) {
            confirming = 0;
            return false;
        }
        confirming = action;
        overlay = new Menu(2, type, appContext);
        overlay.addItem(StringTable.get(161), action, arg);
        overlay.addItem(StringTable.get(162), (byte) 0, null);
        overlay.open(this);
        repaint();
        return true;
    }

    public final void showAlert(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        appContext.showAlert(sb.toString());
    }

    /** Runs a menu or shortcut action: the screen's, or the program's on a window without one. */
    final void performAction(byte action) {
        // Any other action drops a pending confirmation. The yes entry carries the same action, so
        // it keeps the confirmation.
        if (action != confirming) {
            confirming = 0;
        }
        if (screen != null) {
            screen.performAction(action);
        } else {
            WebClient.instance.performAction(action);
        }
    }

    /** A key that the screen leaves: focus moves, select, and the shortcut keys of ItemMenu. */
    public final void dispatchKey(int key, int[] points) {
        MarkupWriter doc = document;
        boolean sharp = hashPending;
        // A first '#' only arms hashPending and runs nothing. The key after it is resolved with
        // sharp set, and a second '#' in a row is itself resolved as a '#' shortcut.
        hashPending = key == Canvas.KEY_POUND && !sharp;
        if (key == Canvas.UP || key == Canvas.DOWN) {
            moveFocus(doc, key == Canvas.UP ? -1 : 1);
        } else if (key == Canvas.FIRE || key == -5) {
            activate(doc);
        } else if (key > 0 && !hashPending) {
            short id = ItemMenu.resolveKey(key, sharp);
            // -9999 means the key has no shortcut and -8888 means no action; either way the key is
            // left unused.
            short action = id == -9999 ? -8888 : ItemMenu.mapToInternal(id);
            if (action != -8888) {
                performAction((byte) action);
            }
        }
        repaint();
    }

    private void moveFocus(MarkupWriter doc, int step) {
        if (doc == null || doc.focusRecord == null) {
            return;
        }
        DataRecord r = doc.focusRecord;
        // Searches from the next tag in the direction of the step. A found item that is partly off
        // screen is scrolled just far enough. For example, with top 0, height 200 and an item at y
        // 190 of height 20, it scrolls by 10.
        for (int i = doc.focusIndex + step; i >= 0 && i < r.count; i += step) {
            byte[] tag = (byte[]) r.entries[i];
            if (MarkupWriter.isFocusable(tag)) {
                doc.focusIndex = i;
                int y = DataRecord.readSecond(tag, 1);
                int h = DataRecord.readSecond(tag, 5);
                if (y < doc.top || y + h > doc.top + doc.height) {
                    doc.scrollBy(0, y < doc.top ? y - doc.top : y + h - doc.top - doc.height);
                    doc.top = doc.topBase;
                }
                return;
            }
        }
        // With no focusable tag left in that direction, the page scrolls half a viewport instead
        // and focus stays where it was.
        doc.scrollBy(0, step * doc.height / 2);
        doc.top = doc.topBase;
    }

    private void activate(MarkupWriter doc) {
        byte[] tag = doc == null ? null : doc.focusedTag();
        if (tag == null) {
            return;
        }
        Object data = doc.items.elementAt(DataRecord.readIndex(tag, tagBytes, 0));
        if (tag[0] == MarkupWriter.LINK) {
            // Link data holds the address at 0 and the label at 1.
            appContext.openUrl((String) ((Object[]) data)[0]);
        } else if (tag[0] == MarkupWriter.INPUT) {
            Object[] field = (Object[]) data;
            int[] limits = (int[]) field[2];
            // Field data holds the value at 1 and two limits at 2; the editor gets both along with
            // the tag.
            TextInput.getInstance().open((String) field[1], limits[0], limits[1], tag);
        } else if (tag[0] == MarkupWriter.FILE) {
            // A file field opens the file manager in mode 2, which picks a file for the focused
            // field.
            WebClient.instance.openFiles(2);
        }
    }

    /** A command the screen leaves: the menu, back, and the post command of the share form. */
    public final void dispatchCommand(Command2 command) {
        if (command == null) {
            return;
        }
        // OK and menu both open the window's menu, if it has one.
        if (command == appContext.menuCommand || command == appContext.okCommand) {
            if (menu != null) {
                menu.open(this);
            }
        } else if (command == appContext.backCommand || command == appContext.cancelCommand) {
            // Back and cancel close this window, which uncovers the one below.
            close();
        } else if (command == WebClient.extApp.postCommand) {
            ExtContext.submitPost();
        }
        repaint();
    }

    /** Adds a row of the given item type and size; data is kept in the document's items. */
    public static void appendItem(MarkupWriter doc, int type, int w, int h, Object[] data) {
        // Each item starts on a new line, and itemIndex counts the items added.
        doc.lineBreak();
        doc.appendTag(doc.newTag(type, w, h, data, 0));
        doc.itemIndex++;
    }
}
