package app.filebrowser;

import java.util.Vector;

/**
 * Keeps the ids of the classes whose statics are set up by cinitclone(), so that leaving the
 * program releases them (clears()) and a new start in the same VM sets them up again.
 */
public final class Static {
    private static final Vector ids = new Vector();
    public static boolean cleared = false;

    public static void regClass(int id) {
        ids.addElement(new Integer(id));
    }

    public static void clearAll() {
        for (int i = ids.size() - 1; i >= 0; i--) {
            switch (((Integer) ids.elementAt(i)).intValue()) {
            case 1: TextInput.clears(); break;
            case 14: ExtContext.clears(); break;
            case 19: StringTable.clears(); break;
            case 21: FileBrowser.clears(); break;
            case 26: ItemMenu.clears(); break;
            }
        }
        cleared = true;
    }

    /** Runs after the string table is loaded again, since ItemMenu's set-up reads it. */
    public static void initAll() {
        if (!cleared) {
            return;
        }
        for (int i = 0; i < ids.size(); i++) {
            switch (((Integer) ids.elementAt(i)).intValue()) {
            case 1: TextInput.cinitclone(); break;
            case 19: StringTable.cinitclone(); break;
            case 21: FileBrowser.cinitclone(); break;
            case 26: ItemMenu.cinitclone(); break;
            }
        }
        cleared = false;
    }
}
