/*
 * Tests the inline text editor on the share form's text area. It covers multi-tap typing, caret
 * moves, the soft keys, length limits, masking, committing a pending character, the TextBox
 * fallback and the input history. Private editor fields are read by reflection.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class TextInputTest {
    AppContext c;
    TextInput ti;

    /** The share form's text area, focused and opened in the inline editor. */
    @Before
    public void openEditor() throws Exception {
        // Dismissing first sends keys to the app's canvas. An editor left open by an earlier test
        // is closed with fire. History is cleared so history tests start empty.
        c = Phone.start();
        ti = TextInput.getInstance();
        Phone.dismiss();
        if (ti.isActive()) {
            Phone.keys(-5);
        }
        Phone.home();
        AppContext.history.removeAllElements();
        Phone.keys(-6, 6, 6, -5, 6, -5);
        assertTrue(ti.isActive());
    }

    Object get(String name) throws Exception {
        Field f = TextInput.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(ti);
    }

    /**
     * String.valueOf calls toString on the buffer, so a null field would read as "null".
     */
    String text() throws Exception {
        return String.valueOf(get("text"));
    }

    void command(String name, javax.microedition.lcdui.Displayable d) throws Exception {
        ti.commandAction((Command) get(name), d);
    }

    /**
     * '2' twice cycles a→b. After the wait, '7' six times cycles p q r s 7 back to p, so "bp". A
     * repeat swaps the pending character for the digit, giving "b7". -8 removes it. Fire closes,
     * copies "b" into the field and history, and puts the form's post key back.
     */
    @Test
    public void multiTapTypesCyclesAndClosesIntoTheFieldAndHistory() throws Exception {
        Phone.keys(50, 50);
        assertEquals("b", text());
        Thread.sleep(700); // the blinker commits the pending character
        Phone.keys(55, 55, 55, 55, 55, 55); // p q r s 7 p
        assertEquals("bp", text());
        c.keyRepeated(55); // a held key gives its digit
        assertEquals("b7", text());
        Phone.keys(-8);
        assertEquals("b", text());
        Phone.keys(-5);
        assertFalse(ti.isActive());
        assertEquals("b", c.getCurrentWindow().getFocusedItem().getValue());
        assertEquals("b", AppContext.history.elementAt(0));
        assertSame(app.cn.uc.application.app.WebClient.extApp.postCommand, c.getCurrentWindow().getLeftKey());
    }

    /**
     * With "ad", left moves the caret 2→1→0 and then wraps to 2; right at 2 wraps to 0. Right soft
     * key at 0 deletes nothing. After two moves right, it deletes both characters, and on empty
     * text it closes.
     */
    @Test
    public void caretWrapsAndRightSoftKeyDeletesThenCloses() throws Exception {
        Phone.keys(50, 51); // a d
        Phone.keys(2, 2, 2);
        assertEquals(2, get("cursorPos"));
        Phone.keys(5);
        assertEquals(0, get("cursorPos"));
        Phone.keys(-7);
        assertEquals("ad", text());
        Phone.keys(5, 5, -7, -7);
        assertEquals("", text());
        Phone.keys(-7);
        assertFalse(ti.isActive());
    }

    /**
     * With "a" and a limit of 2, the first '2' adds a pending 'a' and the second cycles it to 'b'.
     * '3' would make a third character and is ignored.
     */
    @Test
    public void lengthLimitLetsOnlyThePendingCharacterCycle() throws Exception {
        Phone.keys(-5);
        MarkupWriter doc = c.getCurrentWindow().getFocusedItem();
        ti.open("a", 2, TextField.ANY, doc.focusedTag());
        Phone.keys(50, 50, 51);
        assertEquals("ab", text());
    }

    @Test
    public void passwordStaysMaskedWithAnotherConstraint() throws Exception {
        Phone.keys(-5);
        ti.open("12", 10, TextField.PASSWORD | TextField.NUMERIC, c.getCurrentWindow().getFocusedItem().focusedTag());
        final StringBuilder drawn = new StringBuilder();
        ti.paintField(new Painter(new Graphics() {
            public void drawChar(char ch, int x, int y, int anchor) {
                drawn.append(ch);
            }
        }));
        assertEquals("**", drawn.toString());
    }

    /**
     * 'a' is left pending before -6 opens the menu; painting the mode bar must find it already in
     * the text.
     */
    @Test
    public void aSoftKeyCommitsThePendingCharacterBeforeTheBarIsPainted() throws Exception {
        Phone.keys(50, -6); // 'a' pending, then Options
        assertEquals(1, c.getCurrentWindow().getMenu().state);
        ti.paintModeBar(new Painter(new Graphics()), 20);
        assertEquals("a", text());
    }

    /**
     * '*' opens a TextBox holding the current text. Clear empties it, and submit copies "xyz" back
     * while the editor stays active. A NUMERIC box drops the letter from "1a2", and a maximum of 3
     * cuts "abcdef" to "abc".
     */
    @Test
    public void textBoxSubmitsClearsAndFiltersDigits() throws Exception {
        Phone.keys(50, 42);
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        assertEquals("a", box.getString());
        command("clearTextCommand", box);
        assertEquals("", box.getString());
        box.setString("xyz");
        command("submitCommand", box);
        assertEquals("xyz", text());
        assertTrue(ti.isActive());
        Phone.shown(ExtContext.class);
        ti.showTextBox("1a2", 10, TextField.NUMERIC);
        assertEquals("12", ((TextBox) Phone.shown(TextBox.class)).getString());
        assertEquals("12", text());
        Phone.dismiss();
        ti.showTextBox("abcdef", 3, TextField.ANY); // longer than the box takes: cut to it
        assertEquals("abc", ((TextBox) Phone.shown(TextBox.class)).getString());
    }

    /**
     * With no history the menu shows alert 80. Select inserts the first entry. Edit opens a box
     * titled with the entry's index. Saving a blank entry deletes it from both history and list.
     * Clear all only asks at first, so history keeps its entry.
     */
    @Test
    public void historyInsertsEditsDeletesAndClears() throws Exception {
        ti.onMenuItem(2);
        assertEquals(StringTable.get(80), Phone.alert());
        Phone.dismiss();
        AppContext.history.addElement("hello");
        AppContext.history.addElement("x");
        ti.onMenuItem(2);
        ChoiceList list = (ChoiceList) Phone.shown(ChoiceList.class);
        assertEquals(2, list.size());
        ti.commandAction(List.SELECT_COMMAND, list); // insert
        assertEquals("hello", text());
        Phone.shown(ExtContext.class);
        ti.onMenuItem(2);
        list = (ChoiceList) Phone.shown(ChoiceList.class);
        list.setSelectedIndex(1, true);
        ti.commandAction(new Command2("c", (short) 604), list); // edit
        TextBox box = (TextBox) Phone.shown(TextBox.class);
        assertEquals("[1]", box.getTitle());
        box.setString(" ");
        ti.commandAction(new Command2("c", (short) 605), box); // a blank entry is deleted
        assertEquals(1, AppContext.history.size());
        assertEquals(1, list.size());
        ti.commandAction(new Command2("c", (short) 602), list); // clear all asks
        javax.microedition.lcdui.Alert a = (javax.microedition.lcdui.Alert) Phone.shown(javax.microedition.lcdui.Alert.class);
        assertEquals(StringTable.get(158), a.getString());
        assertEquals(1, AppContext.history.size());
    }

    /**
     * "abc" plus "xy" is 5 characters, over the limit of 4, so alert 142 shows and the text is
     * unchanged.
     */
    @Test
    public void historyInsertRefusesWhatDoesNotFit() throws Exception {
        Phone.keys(-5);
        ti.open("abc", 4, TextField.ANY, c.getCurrentWindow().getFocusedItem().focusedTag());
        AppContext.history.addElement("xy");
        ti.onMenuItem(2);
        ti.commandAction(List.SELECT_COMMAND, (ChoiceList) Phone.shown(ChoiceList.class));
        assertEquals(StringTable.get(142), Phone.alert());
        assertEquals("abc", text());
    }
}
