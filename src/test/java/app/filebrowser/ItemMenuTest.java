/*
 * Tests the shortcut-key menu by driving the running app. Each test goes back to the first window,
 * rebuilds the item table and stores it, then opens the menu with open(). The tests read the key
 * table straight from ItemMenu.items and the private selection by reflection. restart() runs the
 * app's stop and start so the test can see what was stored.
 */
package app.filebrowser;

import static org.junit.Assert.*;

import app.cn.uc.application.app.WebClient;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.microedition.lcdui.Command;
import org.junit.Before;
import org.junit.Test;

public class ItemMenuTest {
    /**
     * Context of the running app; restart() sets it again.
     */
    AppContext c;

    /**
     * Runs in this order so that a key changed by an earlier test is not read back: the window is
     * reset first, then the items, then the store.
     */
    @Before
    public void home() throws Exception {
        c = Phone.start();
        Phone.home();
        ItemMenu.initItems();
        Codec.saveKeys();
    }

    /**
     * Presses the menu soft key, moves down and fires, then polls up to 50 times 20 ms for an
     * ItemMenu. If another screen is still shown after that, the cast throws ClassCastException.
     */
    ItemMenu open() throws Exception {
        Phone.keys(-6, 6, -5);
        for (int i = 0; i < 50 && !(c.lcdDisplay.getCurrent() instanceof ItemMenu); i++) Thread.sleep(20);
        return (ItemMenu) c.lcdDisplay.getCurrent();
    }

    /**
     * Each item is an Object[] whose second element is a short[]; element 1 of that is the bound
     * key. As the tests show, a plain key is its character code ('3' is 51). A '#'-prefixed key is
     * -(1000 + code), so '#5' is -1053, and -1111 means no key.
     */
    static short key(int item) {
        return ((short[]) ((Object[]) ItemMenu.items[item])[1])[1];
    }

    /**
     * selectedIndex is private, so it is read by reflection; renaming the field makes this throw
     * NoSuchFieldException.
     */
    static int sel(ItemMenu m) throws Exception {
        Field f = ItemMenu.class.getDeclaredField("selectedIndex");
        f.setAccessible(true);
        return f.getInt(m);
    }

    /** On the phone's event thread, so what the command queues runs after it. */
    static void command(ItemMenu m, int type) throws Exception {
        // Phone.idle() then waits for any worker the command starts. Only the command type varies
        // between callers.
        javax.microedition.lcdui.Display.getDisplay(WebClient.instance).callSerially(() -> m.commandAction(new Command("", type, 1), m));
        Phone.idle();
    }

    /** The program left and run again in this JVM: destroyApp, then startApp. */
    void restart() throws Exception {
        // destroyApp and startApp are protected on the MIDlet, hence the reflection. Phone.start()
        // does not launch anything again here because the instance still exists; it only hands
        // back the context.
        Method d = WebClient.class.getDeclaredMethod("destroyApp", boolean.class), s = WebClient.class.getDeclaredMethod("startApp");
        d.setAccessible(true);
        s.setAccessible(true);
        d.invoke(WebClient.instance, true);
        s.invoke(WebClient.instance);
        c = Phone.start();
    }

    /**
     * Binding a key to the selected item gives that key's previous owner the selected item's old
     * key. Pressing 51 on item 0 moves 48 to item 3. Pressing '#5' moves 51 to item 16. Pressing
     * '##' then stores -1035.
     */
    @Test
    public void aKeyGoesToTheSelectedActionAndItsOwnerGetsTheOldKey() throws Exception {
        ItemMenu m = open();
        m.keyPressed(51);
        m.keyPressed(51); // now its own key: nothing changes
        assertEquals(51, key(0));
        assertEquals(48, key(3));
        m.keyPressed(35);
        m.keyPressed(53); // '#5', held by "Send link"
        assertEquals(-1053, key(0));
        assertEquals(51, key(16));
        assertEquals("#5", new String(ItemMenu.glyphsForKey((short) 1)));
        m.keyPressed(35);
        m.keyPressed(35);
        assertEquals(-1035, key(0));
        m.keyPressed(1); // up wraps to the last action, which has no key
        // Item 30 had no key, so item 1, which held 49, is left with -1111.
        m.keyPressed(49);
        assertEquals(49, key(30));
        assertEquals(-1111, key(1));
    }

    /**
     * next is the index of the first row below the screen. For example, h 300 and rows of 15 give
     * (299)/15 = 19.
     */
    @Test
    public void pagesTapsAndSwipesMoveTheSelection() throws Exception {
        ItemMenu m = open();
        int row = StringUtil.fontHeight(c.fontId) + 1, h = m.getHeight(), next = (h - 1) / row;
        m.keyPressed(2); // left: the item just below the screen
        assertEquals(next, sel(m));
        m.keyPressed(5);
        assertEquals(0, sel(m));
        m.keyPressed(5); // right on the first item: the last page
        // The start of the last page, by integer division. With, say, 31 items, rows of 15 and h
        // 300: 465/300 = 1, so 1*300/15 = 20.
        assertEquals(ItemMenu.items.length * row / h * h / row, sel(m));
        m.keyPressed(2); // past the end: the first item
        assertEquals(0, sel(m));
        // A press and release at the same point is a tap. y = 2*row+3 lies inside the third row,
        // which is index 2.
        m.pointerPressed(9, 2 * row + 3);
        m.pointerReleased(9, 2 * row + 3);
        assertEquals(2, sel(m));
        m.pointerPressed(9, 100);
        m.pointerDragged(9, 60);
        m.pointerReleased(9, 60); // swipe up: the next page
        assertEquals(next, sel(m));
        m.pointerPressed(9, 60);
        m.pointerDragged(9, 100);
        m.pointerReleased(9, 100);
        assertEquals(0, sel(m));
    }

    /**
     * The type-3 command saves and closes the menu. The type-5 command on a reopened menu puts
     * back 48 and 51. The restart shows those defaults were also written to the store.
     */
    @Test
    public void restoreDefaultsGivesBackEveryKeyAndSavesThem() throws Exception {
        ItemMenu m = open();
        m.keyPressed(51);
        command(m, 3);
        Phone.dismiss();
        m = open();
        command(m, 5);
        assertEquals(48, key(0));
        assertEquals(51, key(3));
        restart();
        assertEquals(48, key(0));
    }

    /**
     * The change after saving is made on a menu already closed and is never stored, so the restart
     * still finds item 0 on 51. Key 51 then resolves to action 1.
     */
    @Test
    public void saveAndBackShowsTheMessageAndTheKeysComeBackAfterARestart() throws Exception {
        ItemMenu m = open();
        m.keyPressed(51);
        command(m, 3);
        assertEquals(StringTable.get(650), Phone.alert());
        assertEquals(0, c.getCurrentWindow().type);
        m.keyPressed(52); // not saved
        restart();
        assertEquals(51, key(0));
        assertEquals(48, key(3));
        assertEquals(1, ItemMenu.mapToInternal(ItemMenu.resolveKey(51, false)));
    }

    /**
     * Item 2 is "Refresh" and item 3 is delete. After '3' moves to item 2, delete takes item 2's
     * old '2'. So in the file manager '3' no longer opens the overlay and '2' does.
     */
    @Test
    public void shortcutKeysRunTheirActionsInTheFileManager() throws Exception {
        new File(Phone.root, "c/docs").mkdirs();
        Files.write(new File(Phone.root, "c/a.txt").toPath(), "a".getBytes());
        // The files are written into the emulator's file system root before the file manager lists
        // it.
        Phone.keys(-6, -5, 48); // the file manager, then '0' opens the focused root
        BrowserWindow w = c.getCurrentWindow();
        assertEquals("/c/", w.screen.currentPath);
        Phone.keys(6, 6, 51);
        assertEquals(1, w.overlay.state);
        Phone.keys(-7, -7, -7);
        ItemMenu m = open();
        m.keyPressed(6);
        m.keyPressed(6);
        m.keyPressed(51); // '3' to "Refresh", which has no action here; '2' to delete
        command(m, 3);
        Phone.dismiss();
        Phone.keys(-6, -5, 48, 6, 6, 51);
        w = c.getCurrentWindow();
        assertEquals(0, w.overlay == null ? 0 : w.overlay.state);
        Phone.keys(50);
        assertEquals(1, w.overlay.state);
    }

    /**
     * After item 0 takes 51, findLabel(51) gives item 0's label and id 21 shows the '0' item 0
     * gave up. Key 97 is bound to nothing, giving null, -9999 and, for mapToInternal, -8888.
     */
    @Test
    public void lookupsAnswerFromTheTableOrGiveTheirNotFoundValues() throws Exception {
        open().keyPressed(51);
        assertEquals(StringTable.get(415), ItemMenu.findLabel((short) 51));
        assertEquals("0", new String(ItemMenu.glyphsForKey((short) 21)));
        assertEquals(-1002, ItemMenu.resolveKey(49, true));
        assertNull(ItemMenu.findLabel((short) 97));
        assertEquals(-9999, ItemMenu.resolveKey(97, false));
        assertEquals(-8888, ItemMenu.mapToInternal(50));
        assertNull(ItemMenu.glyphsForKey((short) -100)); // "Parent folder" has no key
        assertNull(ItemMenu.glyphsForKey((short) 31)); // no action has this id
    }
}
