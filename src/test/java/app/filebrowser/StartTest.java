/*
 * Checks the first screen after start. The context is shown with the English title, string 196,
 * and its left soft key is the menu command. -6 opens the menu (state 1) and -7 closes it.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstWindowShowsTheTitleAndItsMenuOpens() throws Exception {
        AppContext c = Phone.start();
        assertSame(c, c.lcdDisplay.getCurrent());
        assertEquals("File Manager", c.title);
        assertEquals(StringTable.get(196), c.title);
        BrowserWindow home = c.getCurrentWindow();
        assertSame(c.menuCommand, home.getLeftKey());
        Phone.keys(-6);
        assertEquals(1, home.menu.state);
        Phone.keys(-7);
        assertEquals(0, home.menu.state);
    }
}
