/*
 * Drives the file manager only through emulated key presses over a real folder tree under
 * Phone.root, and reads what is shown back from the focused document. Helpers turn row labels into
 * focus moves, menu entry numbers into key sequences and string ids into expected alert texts.
 * Each test opens the manager at a preset folder, and leave() closes every screen afterwards. Keys
 * used: -6 opens the menu, -7 goes back, -5 chooses, 6 and 1 move down and up, and -8 asks to
 * delete.
 */
package app.filebrowser;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Test;

/** View mode through keys. Menu: 0 delete, 1 copy, 2 rename, 3 properties, 4 paste, 5 exit. */
public class FileBrowserTest {
    static BrowserWindow w() { return AppContext.getInstance().getCurrentWindow(); }

    static MarkupWriter doc() { return w().getFocusedItem(); }

    static String path() { return w().screen.currentPath; }

    static Set<Object> set(Collection<?> c) { return new HashSet<>(c); }

    static String s(int i) { return StringTable.get(i); }

    static String key(Command2 k) { return k.getLabel(); }

    /** Under Phone.root: text is written; a path ending in / is made a folder. */
    static File file(String p, String text) throws Exception {
        Phone.start();
        File f = new File(Phone.root, p);
        f.getParentFile().mkdirs();
        if (text != null) Files.write(f.toPath(), text.getBytes());
        else if (p.endsWith("/")) f.mkdirs();
        return f;
    }

    static List<String> rows() {
        List<String> r = new ArrayList<>();
        DataRecord d = doc().focusRecord;
        // Each focus-record entry holds an index, read with BrowserWindow.tagBytes, into
        // doc().items, whose Object[] element carries the row label first.
        for (int i = 0; i < d.count; i++) r.add((String) ((Object[]) doc().items.elementAt(DataRecord.readIndex((byte[]) d.entries[i], BrowserWindow.tagBytes, 0)))[0]);
        return r;
    }

    static String text() {
        StringBuilder sb = new StringBuilder();
        // Only String items are appended to the text.
        for (Object o : doc().items) sb.append(o instanceof String ? o : "");
        return sb.toString();
    }

    /** Opens the file manager from the first window's menu, in the given folder. */
    static void open(String path) throws Exception {
        // Preset so the manager opens in this folder rather than the last one used.
        FileBrowser.lastDirectory = path;
        Phone.keys(-6, -5);
    }

    static void focus(String name) throws Exception {
        // Presses one key per row between the current focus and the target: 6 moves down, 1 moves
        // up.
        for (int i = rows().indexOf(name) - doc().focusIndex; i != 0; i -= Integer.signum(i)) Phone.keys(i > 0 ? 6 : 1);
        assertEquals(name, rows().get(doc().focusIndex));
    }

    static void menu(int entry) throws Exception {
        Phone.keys(-6);
        for (int i = 0; i < entry; i++) Phone.keys(6);
        Phone.keys(-5);
    }

    static void alert(int string) throws Exception {
        assertEquals(s(string), Phone.alert());
        Phone.dismiss();
    }

    @After
    public void leave() throws Exception {
        // Dismisses any alert left open, then closes screens until the first window has none.
        Phone.dismiss();
        while (w().screen != null) w().close();
    }

    @Test
    public void browseFoldersFirstUpAndLeave() throws Exception {
        file("c/b/a.txt", "a");
        file("c/b/m.txt", "m");
        file("c/b/zdir/x/", null);
        file("c/b/kdir/", null);
        file("e/", null);
        open("/");
        // Roots come in no fixed order, so rows are compared as sets; getLeftKey() is null at the
        // roots.
        assertEquals(set(asList("c", "e")), set(rows()));
        assertNull(w().getLeftKey());
        assertEquals(s(401), key(w().getRightKey()));
        focus("c");
        Phone.keys(-5);
        assertEquals("/c/", path());
        assertEquals(s(395), key(w().getLeftKey()));
        Phone.keys(-6);
        // State 1 is the open menu; -7 closes it without leaving the folder.
        assertEquals(1, w().menu.state);
        Phone.keys(-7);
        assertEquals(0, w().menu.state);
        assertEquals("/c/", path());
        focus("b");
        // Key 53 opens the focused folder; its rows list ..., then folders, then files, with each
        // group in any order.
        Phone.keys(53);
        List<String> r = rows();
        assertEquals("...", r.get(0));
        assertEquals(set(asList("kdir", "zdir")), set(r.subList(1, 3)));
        assertEquals(set(asList("a.txt", "m.txt")), set(r.subList(3, 5)));
        focus("zdir");
        // Key 8 also opens the focused folder.
        Phone.keys(8);
        assertEquals(asList("...", "x"), rows());
        // Choosing ... goes up one level.
        Phone.keys(-5);
        assertEquals("/c/b/", path());
        Phone.keys(-7);
        assertEquals("/c/", path());
        // At the roots one more back leaves the manager entirely.
        Phone.keys(-7, -7);
        assertNull(w().screen);
    }

    @Test
    public void defaultRootsAndUnreachablePath() throws Exception {
        file("c/photos/p.jpg", "p");
        file("e/", null);
        System.setProperty("fileconn.dir.music", "file:///c/music/");
        System.setProperty("fileconn.dir.music.name", "Tunes");
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        String photos = "\u0424\u043e\u0442\u043e"; // kept: not a Latin-1 caption
        System.setProperty("fileconn.dir.photos.name", photos);
        try {
            open("/c/gone/");
            // An unreachable start folder raises alert 666 and falls back to the roots.
            alert(666);
            assertEquals("/", path());
            // Configured folders come before the drives; the music folder shows string 595 instead
            // of its Latin name, while the Cyrillic photos caption is kept.
            assertEquals(asList(s(595), photos), rows().subList(0, 2));
            assertEquals(set(asList("c", "e")), set(rows().subList(2, 4)));
            // The second row opens the photos folder it points to.
            Phone.keys(6, -5);
            assertEquals("/c/photos/", path());
            assertEquals(asList("...", "p.jpg"), rows());
        } finally {
            System.clearProperty("fileconn.dir.music");
            System.clearProperty("fileconn.dir.photos");
        }
    }

    @Test
    public void copyAndPasteIntoAnotherFolderNotOntoItself() throws Exception {
        byte[] bytes = new byte[3000];
        new Random(1).nextBytes(bytes);
        // Seeded random bytes let the copy be checked byte for byte.
        Files.write(file("c/src/f.bin", null).toPath(), bytes);
        file("e/dst/", null);
        open("/c/src/");
        focus("f.bin");
        menu(1);
        alert(569);
        menu(4); // onto itself: refused, the file kept
        alert(666);
        assertArrayEquals(bytes, Files.readAllBytes(file("c/src/f.bin", null).toPath()));
        // Two backs reach the roots from /c/src/.
        Phone.keys(-7, -7);
        focus("e");
        Phone.keys(-5);
        focus("dst");
        Phone.keys(-5);
        menu(4);
        alert(575);
        assertArrayEquals(bytes, Files.readAllBytes(file("e/dst/f.bin", null).toPath()));
        assertEquals(asList("...", "f.bin"), rows());
    }

    @Test
    public void clipboardAndParentRowGuards() throws Exception {
        file("c/g/f.txt", "f");
        file("c/g/sub/", null);
        open("/c/g/");
        // Paste with nothing copied gives 570; copy on the ... row gives 666.
        menu(4);
        alert(570);
        menu(1);
        alert(666);
        // Delete, rename and properties on ... do nothing: the list page stays and no overlay
        // opens.
        for (int entry : new int[] { 0, 2, 3 }) {
            menu(entry);
            assertEquals("ext:fls", doc().type);
            assertTrue(w().overlay == null || w().overlay.state == 0);
        }
        focus("sub");
        // Copying a folder is refused with 666 too.
        menu(1);
        alert(666);
    }

    @Test
    public void renameWithTheInlineEditorAndBack() throws Exception {
        file("c/r/old.txt", "o");
        open("/c/r/");
        focus("old.txt");
        menu(2);
        assertEquals("ext:fls-rename", doc().type);
        // The rename page shows the full path of the file.
        assertTrue(text().contains("/c/r/old.txt"));
        assertEquals(s(400), key(w().getLeftKey()));
        assertEquals(s(396), key(w().getRightKey()));
        Phone.keys(-7);
        assertEquals(asList("...", "old.txt"), rows());
        assertEquals(s(395), key(w().getLeftKey()));
        menu(2);
        Phone.keys(-5, 50, 50, 50, -5, -6); // the editor opens, "2" tapped thrice is c, it closes, rename
        alert(665);
        // The typed c is appended to the old name.
        assertTrue(file("c/r/old.txtc", null).exists());
        assertEquals(asList("...", "old.txtc"), rows());
    }

    @Test
    public void keysTheRenamePageLeavesKeepInputGoing() throws Exception {
        file("c/k/f.txt", "f");
        open("/c/k/");
        focus("f.txt");
        menu(2);
        // Key 51 and -8 on the rename page each raise 666 instead of acting.
        Phone.keys(51);
        alert(666);
        Phone.keys(-8);
        alert(666);
        Phone.keys(-7);
        assertEquals(asList("...", "f.txt"), rows());
        Phone.keys(-6);
        // Back on the list, the menu still opens.
        assertEquals(1, w().menu.state);
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        File x = file("c/d/x.txt", "x");
        open("/c/d/");
        focus("x.txt");
        Phone.keys(-8);
        // -8 opens a confirmation overlay instead of deleting.
        assertEquals(1, w().overlay.state);
        // -7 closes the overlay and -8 opens it again.
        Phone.keys(-7, -8);
        assertEquals(1, w().overlay.state);
        // The second option keeps the file.
        Phone.keys(6, -5);
        assertTrue(x.exists());
        menu(0);
        assertEquals(1, w().overlay.state);
        // Confirming the menu delete removes the file and leaves only the ... row.
        Phone.keys(-5);
        alert(665);
        assertFalse(x.exists());
        assertEquals(asList("..."), rows());
    }

    @Test
    public void propertiesOfFileAndFolder() throws Exception {
        file("c/p/f.txt", "12345");
        file("c/p/sub/", null);
        open("/c/p/");
        focus("f.txt");
        menu(3);
        assertEquals(s(561), doc().getTitle());
        // The size line reads 5B, which is what StringUtil.formatSize gives for five bytes.
        for (String x : new String[] { "f.txt", "/c/p/", s(563) + ":5B", s(564), s(565) + ":" + s(161), s(567) + ":" + s(162) }) assertTrue(x, text().contains(x));
        Phone.keys(-7);
        assertEquals("ext:fls", doc().type);
        focus("sub");
        menu(3);
        // A folder's properties have no size line.
        assertFalse(text().contains(s(563)));
    }

    @Test
    public void exitReturnsToFirstWindowAndReopensThere() throws Exception {
        file("c/x/y/", null);
        open("/c/x/");
        focus("y");
        Phone.keys(-5);
        menu(5);
        assertNull(w().screen);
        // Without lastDirectory preset, the manager reopens in the folder it was left in.
        Phone.keys(-6, -5);
        assertEquals("/c/x/y/", path());
    }
}
