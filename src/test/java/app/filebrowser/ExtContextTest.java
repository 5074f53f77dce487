/*
 * Checks ExtContext rules that need no server: which characters input accepts, the input-allowed
 * rule, flag and size-limit set-up, reading a locale value from a record, and key remapping chosen
 * from a user-agent string.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.cn.uc.application.app.WebClient;

/** Names run in order: the flags test looks at the input rule before the phone starts; the remap mode only moves forward. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtContextTest {

    @Test
    public void a_allowedCharsAtEachRangeEdge() {
        // Each char here sits on the inside edge of an accepted range, and the list below holds
        // the neighbours just outside; for example U+00C0 is accepted and U+00BF refused.
        for (char ch : "Az09\u00C0\u02AF\u0300\u0303\u0323\u0410\u044F\u0401\u0451\u1D00\u1EFF\u2C60\u2C7F\uA720\uA7FF\uFB00\uFB06".toCharArray()) {
            assertTrue(Integer.toHexString(ch), ExtContext.isAllowedChar(ch));
        }
        for (char ch : "@{/: \u00BF\u02B0\u0304\u0322\u0324\u040F\u0400\u0450\u0452\u1CFF\u1F00\u2C5F\u2C80\uA71F\uA800\uFAFF\uFB07".toCharArray()) {
            assertFalse(Integer.toHexString(ch), ExtContext.isAllowedChar(ch));
        }
    }

    @Test
    public void b_limitsFlagsAndInputRule() throws Exception {
        assertFalse(TextInput.isInputAllowed()); // no canvas yet: no pointer motion
        AppContext c = Phone.start();
        assertTrue(TextInput.isInputAllowed());
        System.setProperty("app.locked", "true");
        try {
            assertFalse(TextInput.isInputAllowed());
        } finally {
            // Cleared in finally so the lock property does not reach later tests.
            System.clearProperty("app.locked");
        }
        c.flags = 1;
        // addFlag() sets bit 512 on the existing flags and returns the result: 1 becomes 513.
        assertEquals(513, WebClient.extApp.addFlag());
        assertEquals(513, c.flags);
        int[][] levelLimit = { { 0, 0x27ff }, { 7, 0x4fffff }, { 8, 0xc7ff }, { 13, 0xc7ff } };
        // Each pair is a memory level and the sizeLimit it must yield; levels 8 and 13 share one
        // limit.
        for (int[] t : levelLimit) {
            Codec.memoryLevel = t[0];
            ExtContext.initSizeLimits();
            assertEquals(t[1], StringUtil.sizeLimit);
        }
    }

    static byte[] record(String s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Twelve zero bytes and two UTF strings come before the value string under test.
        d.write(new byte[12]);
        d.writeUTF("skip");
        d.writeUTF("");
        d.writeUTF(s);
        return b.toByteArray();
    }

    @Test
    public void c_localeValueForTheLocaleId() throws Exception {
        AppContext.localeId = 7;
        // The value follows "locale-" as id,value pairs split by | and ended by %; text before or
        // after the block is ignored, so id 7 yields septé.
        assertEquals("sept\u00e9", ExtContext.extractLocaleValue(record("locale-5,five|7,sept\u00e9%")));
        assertEquals("sept\u00e9", ExtContext.extractLocaleValue(record("v=2;locale-5,five|7,sept\u00e9%x")));
        AppContext.localeId = 5;
        assertEquals("five", ExtContext.extractLocaleValue(record("v=2;locale-5,five|7,seven%")));
        AppContext.localeId = 9;
        // An id absent from the list, a different key, no closing % or an empty record all give
        // null.
        assertNull(ExtContext.extractLocaleValue(record("locale-5,five|7,seven%")));
        AppContext.localeId = 5;
        assertNull(ExtContext.extractLocaleValue(record("lang-5,five%")));
        assertNull(ExtContext.extractLocaleValue(record("locale-5,five")));
        assertNull(ExtContext.extractLocaleValue(record("")));
    }

    @Test
    public void d_userAgentRemapsLetterKeys() throws Exception {
        AppContext c = Phone.start();
        new File(Phone.root, "c").mkdirs();
        // Opens the file manager at the roots, where the c folder is listed.
        Phone.keys(-6, -5); // file manager at the roots
        BrowserWindow w = c.getCurrentWindow();
        ExtContext.applyUserAgent("nokia6300/2.0");
        // Under this agent 'm' triggers nothing, so the path stays /.
        Phone.keys('m');
        assertEquals("/", w.screen.currentPath);
        assertEquals('r', c.translateKey('r'));

        ExtContext.applyUserAgent("nokiae71-1/300.21"); // m is 0: its shortcut opens the focused root
        Phone.keys('m');
        assertEquals("/c/", w.screen.currentPath);
        assertEquals('1', c.translateKey('R'));
        assertEquals('#', c.translateKey('j'));
        assertEquals('q', c.translateKey('q')); // name not in the table
        // Number codes pass through unchanged here, while the next agent maps 2 and 5 to * and #.
        assertEquals(2, c.translateKey(2));
        assertEquals(1, c.translateKey(-1, false)); // UP still reaches its game action

        ExtContext.applyUserAgent("sonyericssonp1i/r100");
        assertEquals('9', c.translateKey('m'));
        assertEquals('0', c.translateKey(' '));
        assertEquals('*', c.translateKey(2));
        assertEquals('#', c.translateKey(5));
        assertEquals('q', c.translateKey('q'));

        ExtContext.applyUserAgent("nokia9300/05.22");
        assertEquals('0', c.translateKey('m'));
        // This agent maps m to 0 but leaves 5 unmapped.
        assertEquals(5, c.translateKey(5));
    }
}
