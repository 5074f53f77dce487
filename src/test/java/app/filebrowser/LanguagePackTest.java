/*
 * Tests fetching and installing language packs from a local HTTP server. It covers parsing the
 * bundled pack, loading the pack list through a redirect, and failed installs that keep the stored
 * pack. It also covers a successful install changing strings and menus, download modes, the two
 * string-table forms, and skipping empty list entries. The tests share the server, the UpdateView
 * and the installed strings, so their order matters.
 */
package app.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.cn.uc.application.app.UpdateView;
import app.cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is needed: c and d choose from the list b loads, d installs German, and e stops the
 * server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguagePackTest {
    static StubServer server;
    static File www;
    static AppContext c;

    /**
     * cut.pk is de.pk cut to its first 6 bytes. packs.txt has an empty entry between ";;" and an
     * entry naming a file the server lacks. The .redirect file sends /moved.txt to /packs.txt. The
     * property is set before the app starts.
     */
    @BeforeClass
    public static void start() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        Files.copy(new File("stubs/www/de.pk").toPath(), new File(www, "de.pk").toPath());
        Files.write(new File(www, "cut.pk").toPath(), Arrays.copyOf(Files.readAllBytes(new File("stubs/www/de.pk").toPath()), 6));
        Files.write(new File(www, "packs.txt").toPath(), "Deutsch,de.pk,2849;;Broken,none.pk,1;".getBytes());
        Files.write(new File(www, "moved.txt.redirect").toPath(), "/packs.txt".getBytes());
        server = new StubServer(www);
        System.setProperty("app.packsUrl", server.url("/moved.txt"));
        c = Phone.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static UpdateView view() {
        return WebClient.instance.updateView;
    }

    /**
     * Polls for up to 5 s (250 × 20 ms), then asserts, so a failure reports the last state seen.
     */
    static void waitState(int state) throws Exception {
        for (int i = 0; i < 250 && view().state != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, view().state);
    }

    /**
     * Clears the state first so waitState does not pass on a state left by an earlier test, then
     * fires SELECT as a fire press would.
     */
    static void choose(int index) throws Exception {
        view().state = 0;
        view().setSelectedIndex(index, true);
        view().commandAction(List.SELECT_COMMAND, view());
    }

    /**
     * Reading in pieces of at most 100 bytes makes parseConfig prove it keeps reading until each
     * field is complete, not just one read() call. The pack must leave four records in store 23
     * and English settings.
     */
    @Test
    public void a_bundledPackIsParsedIntoFourRecordsAndRead() throws Exception {
        // read again from a stream that hands over at most 100 bytes a call
        FilterInputStream pieces = new FilterInputStream(ExtContext.class.getResourceAsStream("/uclang.pk")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        // parseConfig is private and static, so it is invoked with a null receiver.
        Method parse = ExtContext.class.getDeclaredMethod("parseConfig", DataInputStream.class);
        parse.setAccessible(true);
        assertEquals(true, parse.invoke(null, new DataInputStream(pieces)));
        assertEquals("File Manager", StringTable.get(196));
        assertEquals(4, Codec.readStore(Codec.storeNames[23]).length);
        assertEquals("English", AppConfig.languageName);
        assertEquals(1, AppContext.localeId);
        assertArrayEquals(new String[] { "fls", "keys", "text" }, ExtContext.getTags());
        assertArrayEquals(new String[] { "localhost", "127.0.0.1" }, ExtContext.getWhitelist());
        assertArrayEquals(new String[] { "ads.invalid" }, ExtContext.getBlacklist());
        assertEquals("file,keys,edit", new String(ExtContext.getBlockZero()));
        assertEquals("share,download", new String(ExtContext.getBlockOne()));
    }

    /**
     * Opens the update entry from the first window's menu. State 1 means the list is shown; two
     * rows show the empty entry was dropped.
     */
    @Test
    public void b_listIsLoadedThroughTheRedirectAndShown() throws Exception {
        Phone.keys(-6, 6, 6, 6, -5);
        waitState(1);
        assertSame(view(), Phone.shown(UpdateView.class));
        assertEquals(2, view().size());
        assertEquals("Deutsch", view().getString(0));
    }

    /**
     * Index 1 names a file the server lacks, and cut.pk is too short to parse. Both end in state 7
     * with the English strings and tags still in place. loadConfig re-reading the store proves
     * nothing was overwritten. downloadUpdate runs on the test thread here, so the state can be
     * read at once.
     */
    @Test
    public void c_aBadEntryOrACutPackFailsAndKeepsTheStoredPack() throws Exception {
        choose(1);
        waitState(7);
        assertEquals("File Manager", StringTable.get(196));
        view().state = 0;
        WebClient.extApp.downloadUpdate(server.url("/cut.pk"));
        assertEquals(7, view().state);
        assertArrayEquals(new String[] { "fls", "keys", "text" }, ExtContext.getTags());
        ExtContext.loadConfig();
        assertEquals("File Manager", StringTable.get(196));
    }

    /**
     * State 4 ends the install. The title and the menu command label are rebuilt from the new
     * table. The server's request log shows the session cookie was sent.
     */
    @Test
    public void d_chosenPackIsInstalledAndTheMenusChange() throws Exception {
        choose(0);
        waitState(4);
        assertEquals("Dateimanager", StringTable.get(196));
        assertEquals("Dateimanager", c.title);
        assertEquals("Deutsch", AppConfig.languageName);
        BrowserWindow home = c.getCurrentWindow();
        assertSame(c.menuCommand, home.getLeftKey());
        assertEquals("Menü", c.menuCommand.getLabel());
        assertTrue(server.log().contains("\"cookie\": \"sid="));
    }

    /**
     * In mode 2 a missing file still ends in state 4. After the server has stopped, mode 3 fails
     * with state 7 and mode 0 returns false.
     */
    @Test
    public void e_optionalDownloadEndsDoneAndAStoppedServerFails() throws Exception {
        WebClient.extApp.mode = 2;
        view().state = 0;
        WebClient.extApp.downloadUpdate(server.url("/none.pk"));
        assertEquals(4, view().state);
        server.stop();
        // Waits for the process to end, so the port is closed before the next request.
        server.process.waitFor();
        WebClient.extApp.mode = 3;
        WebClient.extApp.downloadUpdate(server.url("/packs.txt"));
        assertEquals(7, view().state);
        WebClient.extApp.mode = 0;
        assertFalse(WebClient.extApp.downloadUpdate(server.url("/packs.txt")));
    }

    /**
     * The stream holds a count of 2 and a form byte of 1. Then come one run of 5 UTF-16 characters
     * and the lengths 2 and 3, which split the run into "ab" and "cde". Four zero bytes with
     * nothing after the first int are refused.
     */
    @Test
    public void f_stringTableReadsBothStringForms() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeByte(1);
        out.writeInt(5);
        out.writeChars("abcde");
        out.writeShort(2);
        out.writeShort(3);
        assertTrue(StringTable.load(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("ab", StringTable.get(0));
        assertEquals("cde", StringTable.get(1));
        assertFalse(StringTable.load(new ByteArrayInputStream(new byte[] { 0, 0, 0, 0 })));
    }

    /**
     * The list has two entries even though packs.txt holds three separators' worth of fields.
     */
    @Test
    public void g_listEntriesSkipEmptyOnes() throws Exception {
        assertEquals(2, ((Vector) WebClient.extApp.items).size());
    }
}
