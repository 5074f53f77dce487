/*
 * Exercises the download flow end to end against a stub HTTP server. A page with one link is
 * pushed, ExtContext.addDownload() opens the folder picker, and keys choose a folder. The test
 * then waits for the file and checks the stored export folder, the request headers the server
 * logged and the resulting alert.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {
    static StubServer server;
    static AppContext c;
    static File target;

    @BeforeClass
    public static void start() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        Files.write(new File(www, "f.bin").toPath(), "FILE-BYTES".getBytes());
        server = new StubServer(www);
        c = Phone.start();
        target = new File(Phone.root, "c/dl");
        target.mkdirs();
        // One request before any test lets NetworkHelper read this host's response headers.
        HttpConnection h = ProgressListener.openConnection("http://", "localhost:" + server.port, "/f.bin");
        h.getResponseCode();
        NetworkHelper.getInstance().readHeaders("localhost:" + server.port, h);
        h.close();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void showPage() throws Exception {
        Phone.home();
        // Reset each time because a successful download moves the export folder.
        Controller.exportDirectory = "/c/";
    }

    /** A page whose first item is a link, shown in a new window. */
    static void page(String link) {
        MarkupWriter m = MarkupWriter.create();
        // The page URL is what the download should send as referer.
        m.url = server.url("/page.html");
        m.addLink(link, null);
        m.appendText("get".toCharArray());
        m.endLink();
        m.finish();
        BrowserWindow w = new BrowserWindow(c, (byte) 2);
        w.setDocument(m);
        c.pushWindow(w);
    }

    static FileBrowser picker() {
        BaseScreen s = c.getCurrentWindow().screen;
        // null means the picker has closed.
        return s instanceof FileBrowser ? (FileBrowser) s : null;
    }

    @Test
    public void linkIsDownloadedIntoTheChosenFolder() throws Exception {
        page(server.url("/f.bin?x=1"));
        ExtContext.addDownload();
        Phone.idle();
        assertEquals("/c/", picker().currentPath);
        // Moves down and opens the next entry, at most five times, until the picker reaches
        // /c/dl/.
        for (int i = 0; i < 5 && !"/c/dl/".equals(picker().currentPath); i++) {
            Phone.keys(6, -5);
        }
        Phone.keys(-6, -5); // use this folder
        assertNull(picker());
        File file = new File(target, "f.bin");
        // The download runs in the background, so this polls for up to about 3 seconds for all 10
        // bytes.
        for (int i = 0; i < 100 && file.length() < 10; i++) {
            Thread.sleep(30);
        }
        assertEquals("FILE-BYTES", new String(Files.readAllBytes(file.toPath())));
        assertEquals("/c/dl/", Controller.exportDirectory);
        String log = server.log();
        assertTrue(log.contains("\"referer\": \"" + server.url("/page.html") + "\""));
        // Only the log after the x=1 request is searched, so the cookie must be on the download
        // request itself.
        assertTrue(log.substring(log.indexOf("x=1")).contains("\"cookie\": \"sid="));
        assertEquals(StringTable.get(665), Phone.alert());
        Phone.dismiss();
        ExtContext.addDownload();
        Phone.idle();
        // The picker now opens in the folder used last.
        assertEquals("/c/dl/", picker().currentPath);
        Phone.keys(-6, 6, -5); // exit: no download
        assertNull(picker());
    }

    @Test
    public void aLinkTheControllerCantHandleIsRefused() throws Exception {
        page("ftp://localhost/f.bin");
        ExtContext.addDownload();
        assertEquals(StringTable.get(591), Phone.alert());
        assertNull(picker());
    }

    @Test
    public void extUrlPartsComeBackAndOnlyType2IsHandled() throws Exception {
        String url = AppContext.buildExtUrl("ext:add_dl/", new String[] { "ftp://a/b?c=1&d=%41", null });
        // Each argument gets & and % percent-encoded and a trailing &, while the null one adds
        // nothing.
        assertEquals("ext:add_dl/ftp://a/b?c=1%26d=%2541&", url);
        c.openUrl(url);
        // The decoded ftp link reaches the same refusal as a page link does.
        assertEquals(StringTable.get(591), Phone.alert());
        Phone.dismiss();
        Controller downloads = new Controller(c);
        // A type 3 request opens no picker.
        ExtContext.handleSelection(new Request(3, new String[] { server.url("/f.bin") }), downloads);
        assertNull(picker());
        assertFalse(downloads.canHandle(new Request(2, new String[] { "ftp://a/b?c=1&d=%41" })));
    }
}
