/*
 * Records class ids in registration order and sends each id to that class's clearStatics() or
 * initStatics(). The cleared flag makes initAll() do nothing unless clearAll() has run since the
 * last set-up.
 */
package app.filebrowser;

import java.util.Vector;

/**
 * Keeps the ids of the classes whose statics are set up by initStatics(), so that leaving the
 * program releases them (clearStatics()) and a new start in the same VM sets them up again.
 */
public final class Static {
    /**
     * Duplicate ids are kept, so a class registered twice is cleared and set up twice.
     */
    private static final Vector ids = new Vector();
    public static boolean cleared = false;

    public static void regClass(int id) {
        ids.addElement(new Integer(id));
    }

    public static void clearAll() {
        // Walks backwards so classes are released in the reverse of their registration order.
        for (int i = ids.size() - 1; i >= 0; i--) {
            switch (((Integer) ids.elementAt(i)).intValue()) {
            case 1: TextInput.clearStatics(); break;
            case 14: ExtContext.clearStatics(); break;
            case 19: StringTable.clearStatics(); break;
            case 21: FileBrowser.clearStatics(); break;
            case 26: ItemMenu.clearStatics(); break;
            }
        }
        cleared = true;
    }

    /** Runs after the string table is loaded again, since ItemMenu's set-up reads it. */
    public static void initAll() {
        if (!cleared) {
            return;
        }
        // Ids without a case here, such as 14, are passed over.
        for (int i = 0; i < ids.size(); i++) {
            switch (((Integer) ids.elementAt(i)).intValue()) {
            case 1: TextInput.initStatics(); break;
            case 19: StringTable.initStatics(); break;
            case 21: FileBrowser.initStatics(); break;
            case 26: ItemMenu.initStatics(); break;
            }
        }
        cleared = false;
    }
}
