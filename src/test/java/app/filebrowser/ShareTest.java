/*
 * Tests the share form, reached from the first window's menu. It covers the form's fields and soft
 * keys, refusal without a profile, and the file picker's size and type checks. It also covers
 * posting a file to the local server, exportFile's progress and failure, and CallbackOutputStream.
 * Setup runs the server once, points app.postUrl at it, and writes three files into /c/pics.
 * Before each test the app goes home and reopens the form with the file field focused.
 */
package app.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShareTest {
    static StubServer server;
    static AppContext c;
    static File folder;

    @BeforeClass
    public static void start() throws Exception {
        server = new StubServer(Files.createTempDirectory("www").toFile());
        System.setProperty("app.postUrl", server.url("/post"));
        c = Phone.start();
        folder = new File(Phone.root, "c/pics");
        folder.mkdirs();
        Files.write(new File(folder, "a.png").toPath(), "PNG-BYTES".getBytes());
        Files.write(new File(folder, "b.txt").toPath(), "text".getBytes());
        // One byte over the form's 1048576 limit, so the picker refuses it.
        Files.write(new File(folder, "big.jpg").toPath(), new byte[1048577]);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The share form, from the first window's menu, with its file field focused. */
    @Before
    public void openForm() throws Exception {
        Phone.home();
        Phone.keys(-6, 6, 6, -5, 6, 6);
    }

    /**
     * Looks up the focused tag's index in the window's document items. A file row is an Object[]
     * with its name first; anything else gives null.
     */
    static String focused() {
        MarkupWriter doc = c.getCurrentWindow().getFocusedItem();
        Object data = doc.items.elementAt(DataRecord.readIndex(doc.focusedTag(), BrowserWindow.tagBytes, 0));
        return data instanceof Object[] ? String.valueOf(((Object[]) data)[0]) : null;
    }

    /**
     * Setting exportDirectory makes the picker open in /c/pics/. It moves down at most 6 rows
     * looking for the name; if the name is never found, the last focused row is chosen.
     */
    static void pick(String name) throws Exception {
        Controller.exportDirectory = "/c/pics/";
        Phone.keys(-5);
        for (int i = 0; i < 6 && !name.equals(focused()); i++) {
            Phone.keys(6);
        }
        Phone.keys(-5);
    }

    /**
     * Type 13 is the form window. Two presses up reach a link whose target starts with "ext:wo:".
     */
    @Test
    public void formHasItsFieldsAndKeys() throws Exception {
        BrowserWindow w = c.getCurrentWindow();
        assertEquals(13, w.type);
        assertSame(WebClient.extApp.postCommand, w.getLeftKey());
        assertSame(c.backCommand, w.getRightKey());
        MarkupWriter doc = w.getFocusedItem();
        assertEquals("jpg,png,gif", doc.getAccept());
        assertEquals(1048576, doc.getMaxSize());
        assertArrayEquals(new String[] { "title", "url", "content", "file", "type", "wap" }, doc.getValues()[0]);
        assertEquals(Settings.getInstance().getDefaultMessage(), doc.getValues()[1][2]);
        Phone.keys(1, 1);
        assertTrue(doc.getSelectedLink().startsWith("ext:wo:"));
    }

    /**
     * The profiles are put back in finally so later tests still have the signed-in profile.
     */
    @Test
    public void withoutAProfileTheFormIsRefused() throws Exception {
        Vector profiles = WebClient.session.getAccount().profiles;
        WebClient.session.getAccount().profiles = null;
        try {
            ExtContext.shareNewPage("t", null, null, null);
            assertEquals(StringTable.get(156), Phone.alert());
        } finally {
            WebClient.session.getAccount().profiles = profiles;
        }
    }

    /**
     * big.jpg is refused with its size, b.txt for its type, and a.png fills the field with its
     * full path. Each refusal leaves the picker open, so it is exited through its menu. The last
     * keys cancel the selection, which empties the field.
     */
    @Test
    public void pickerChecksSizeAndTypeThenFillsTheField() throws Exception {
        pick("big.jpg");
        assertEquals(StringTable.get(171) + "1.0MB", Phone.alert());
        Phone.dismiss();
        Phone.keys(-6, 6, 6, -5); // exit the picker
        assertEquals(13, c.getCurrentWindow().type);
        pick("b.txt");
        assertEquals(StringTable.get(172), Phone.alert());
        Phone.dismiss();
        Phone.keys(-6, 6, 6, -5);
        pick("a.png");
        assertEquals(13, c.getCurrentWindow().type);
        assertEquals("/c/pics/a.png", c.getCurrentWindow().getFocusedItem().getValue());
        assertEquals("/c/pics/", Controller.exportDirectory);
        Phone.keys(-5, -6, 6, -5); // cancel selection clears the field
        assertEquals("", c.getCurrentWindow().getFocusedItem().getValue());
    }

    /**
     * Posting with no file gives alert 485. After a.png is picked, the left key posts, closes the
     * form and adds one to the page's submit count. The server saves the file under post-1; the
     * extra 100 ms lets it finish writing.
     */
    @Test
    public void postSendsTheFileAndClosesTheForm() throws Exception {
        ExtContext.submitPost();
        assertEquals(StringTable.get(485), Phone.alert());
        Phone.dismiss();
        pick("a.png");
        int before = c.getPageWindow().getFocusedItem().submitCount;
        Phone.keys(-6);
        assertEquals(0, c.getCurrentWindow().type);
        assertEquals(before + 1, c.getCurrentWindow().getFocusedItem().submitCount);
        File post = new File(server.posts, "post-1/file");
        for (int i = 0; i < 100 && !post.exists(); i++) {
            Thread.sleep(30);
        }
        Thread.sleep(100);
        assertEquals("PNG-BYTES", new String(Files.readAllBytes(post.toPath())));
    }

    /**
     * Index 1 of 5 shows as [2/5], and "PNG-BYTES" is 9 bytes. A plain ProgressListener stops the
     * copy before any byte is written. A missing file throws IOException.
     */
    @Test
    public void exportFileShowsProgressStopsWhenInactiveAndFailsOnAMissingFile() throws Exception {
        final Vector messages = new Vector();
        ProgressListener active = new ProgressListener(null) {
            public boolean isActive() {
                return true;
            }

            public void setMessage(String m) {
                messages.addElement(m);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileBrowser.exportFile("/c/pics/a.png", out, active, null, 1, 5, false);
        assertEquals("PNG-BYTES", out.toString());
        assertEquals(StringTable.get(629) + " [2/5] 9B/9B", messages.elementAt(0));
        out.reset();
        FileBrowser.exportFile("/c/pics/a.png", out, new ProgressListener(null), null, 0, 1, false);
        assertEquals(0, out.size());
        try {
            FileBrowser.exportFile("/c/pics/gone.png", out, active, null, 0, 1, false);
            fail();
        } catch (IOException e) {
        }
    }

    /**
     * Only the byte written before the first flush reaches the buffer; later writes and flushes
     * pass nothing on.
     */
    @Test
    public void callbackStreamHandsOverOnce() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        CallbackOutputStream s = new CallbackOutputStream(new PageBuffer(body));
        s.write(1);
        s.flush();
        s.write(2);
        s.flush();
        s.close();
        assertArrayEquals(new byte[] { 1 }, body.toByteArray());
    }
}
