/*
 * Sets up the program once per run. It reads device properties and stored settings into the static
 * configuration, then builds the canvas context, the key shortcuts and the home window. buildHome
 * fills the home window from the string table and runs again after a pack is installed.
 * performAction maps the home menu's codes 110 to 114 onto the file manager, key settings, share
 * page, pack list and exit. destroyApp clears the statics and drops extApp, so a later startApp
 * runs the full setup again.
 */
package app.cn.uc.application.app;

import app.filebrowser.AppConfig;
import app.filebrowser.AppContext;
import app.filebrowser.BrowserWindow;
import app.filebrowser.Codec;
import app.filebrowser.FileBrowser;
import app.filebrowser.ItemMenu;
import app.filebrowser.MarkupWriter;
import app.filebrowser.Menu;
import app.filebrowser.Settings;
import app.filebrowser.Static;
import app.filebrowser.StringTable;
import app.filebrowser.StringUtil;
import app.filebrowser.ExtContext;

import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads the language pack, then shows the first window, whose menu opens each screen. */
public class WebClient extends MIDlet {
    public static WebClient instance;
    public static Session session;
    public static ExtContext extApp;
    public UpdateView updateView;
    private BrowserWindow home;

    protected void startApp() {
        // A resume after pauseApp finds the context still set, so it only shows the canvas again.
        if (extApp != null) {
            extApp.lcdDisplay.setCurrent(extApp);
            return;
        }
        instance = this;
        session = new Session();
        AppContext.currentLanguage = setting("microedition.locale", "en");
        Settings.getInstance();
        if (Static.cleared) {
            ExtContext.initStatics();
        }
        ExtContext.loadConfig();
        // The device language is recorded and saved at once, so the stored settings name the
        // language of this start.
        AppConfig.defaultLanguage = AppContext.currentLanguage;
        Settings.getInstance().save();
        ExtContext.applyUserAgent(setting("microedition.platform", "").toLowerCase());
        ExtContext.initSizeLimits();
        ExtContext.wapUrl = setting("app.postUrl", "http://localhost:8080/post");
        ExtContext.hostPrefix = setting("app.hostPrefix", "http://localhost:8080/");
        extApp = new ExtContext(this);
        Static.initAll();
        ItemMenu.initItems();
        // Needs ItemMenu.items, which initItems creates just above; without them loadKeys returns
        // without reading the stored shortcut keys.
        Codec.loadKeys();
        updateView = new UpdateView();
        // buildHome uses both home and extApp, so both must exist before it is called.
        home = new BrowserWindow(extApp, (byte) 0);
        buildHome();
        extApp.pushWindow(home);
        extApp.lcdDisplay.setCurrent(extApp);
    }

    /** The first window's page, soft key and menu, in the strings of the loaded pack. */
    void buildHome() {
        MarkupWriter page = MarkupWriter.create();
        page.openBody();
        page.appendText(StringUtil.toChars(StringTable.get(667)));
        page.finish();
        home.setDocument(page);
        Menu menu = new Menu(5, -121, extApp);
        // Entry i shows string 660 + i and carries action 110 + i. For example, entry 3 gets
        // action 113, which performAction turns into the pack list.
        for (int i = 0; i < 5; i++) {
            menu.addItem(StringTable.get(660 + i), (byte) (110 + i), null);
        }
        home.setMenu(menu);
        home.setKeys(extApp.menuCommand, null);
    }

    static String setting(String key, String fallback) {
        String v = StringUtil.getProperty(key);
        // A missing property gives the fallback; an empty string is returned as it is.
        return v == null ? fallback : v;
    }

    /** The first window's menu: 110 file manager, 111 key settings, 112 share, 113 language packs, 114 exit. */
    public void performAction(byte action) {
        switch (action) {
        case 110:
            openFiles(0);
            break;
        case 111:
            extApp.lcdDisplay.setCurrent(new ItemMenu(extApp.lcdDisplay, extApp));
            break;
        case 112:
            // The share page gets the first element of the account's first profile when there are
            // profiles, otherwise null.
            Object[] profile = session.getAccount().profiles == null ? null : (Object[]) session.getAccount().profiles.elementAt(0);
            ExtContext.shareNewPage(StringTable.get(662), profile == null ? null : (String) profile[0], null, null);
            break;
        case 113:
            updateView.open();
            break;
        case 114:
            destroyApp(true);
            notifyDestroyed();
            break;
        }
    }

    /** A file manager window: 0 view, 1 pick a folder to save into, 2 pick a file for the focused field. */
    public void openFiles(int mode) {
        // Window type 1 marks a file manager window. The FileBrowser registers itself as the
        // window's screen, so keys reach it before the window's own handling.
        BrowserWindow window = new BrowserWindow(extApp, (byte) 1);
        FileBrowser browser = new FileBrowser(extApp, window, mode);
        window.setMenu(browser.menu);
        extApp.pushWindow(window);
        browser.load(null);
    }

    public void persist() {
        Settings.getInstance().save();
    }

    /** Keeps the text just committed in a field in the input history, once. */
    public void onTextInputClosed() {
        // Reads the value from the top window's document, so this must run while the window with
        // the edited field is on top.
        String text = extApp.getCurrentWindow().getFocusedItem().getValue();
        if (!StringUtil.isBlank(text) && !AppContext.history.contains(text)) {
            AppContext.history.addElement(text);
        }
    }

    protected void pauseApp() {
        persist();
    }

    protected void destroyApp(boolean unconditional) {
        // Settings are saved on exit only when autoSave is on; pauseApp always saves.
        if (Codec.autoSave) {
            persist();
        }
        Static.clearAll();
        extApp = null;
    }
}
