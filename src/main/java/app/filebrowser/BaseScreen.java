/*
 * Base for screens that a window hands its input to. The constructor makes the screen the window's
 * screen, so from then on AppContext.sendKey and BrowserWindow.performAction route keys and
 * actions to it.
 */
package app.filebrowser;

/** A screen shown in a window: the window hands it the keys, commands and actions it gets. */
public abstract class BaseScreen {
    public AppContext appContext;
    public BrowserWindow window;
    public String currentPath;
    public Command2 leftCommand;
    public Command2 rightCommand;
    public Menu menu;

    public BaseScreen(AppContext appContext, BrowserWindow window) {
        this.appContext = appContext;
        this.window = window;
        window.screen = this;
    }

    public abstract void onKey(int key, int[] points);

    public abstract void onCommand(Command2 command);

    public abstract void performAction(byte action);

    public abstract void load(MarkupWriter document);
}
