/*
 * Shows the language pack list and drives two worker runs. open() sets mode 3, so the worker
 * fetches the list from the address that currentUrl() gives. Choosing an entry sets mode 1, so the
 * worker fetches that entry's pack instead. The worker reports back through setEntries and
 * setState, which fill the list or end with a message. isCancelled exposes the flag that the
 * cancel command sets; that command also takes the display back to the canvas.
 */
package app.cn.uc.application.app;

import app.filebrowser.AppContext;
import app.filebrowser.ChoiceList;
import app.filebrowser.StringTable;
import app.filebrowser.UrlUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The language pack list: loads the list from the update server, then installs the chosen pack. */
public final class UpdateView extends ChoiceList implements CommandListener {
    /**
     * Index of the chosen entry: -1 until a choice is made, and reset by open.
     */
    public int selectedIndex = -1;
    public byte state;
    /**
     * Entries from the worker, each a String[] with the label at 0 and the pack's address,
     * relative to the list, at 1. It stays null until loaded, and while it is null selection does
     * nothing.
     */
    private Vector entries;
    private boolean cancelled;
    private final Command cancel;

    UpdateView() {
        super(StringTable.get(668));
        cancel = new Command(StringTable.get(673), Command.CANCEL, 1);
        addCommand(cancel);
        setCommandListener(this);
    }

    /**
     * Clears the previous run and shows one placeholder line until the list arrives. The mode is
     * set before the worker starts because currentUrl reads it.
     */
    void open() {
        cancelled = false;
        entries = null;
        selectedIndex = -1;
        setTitle(StringTable.get(668));
        deleteAll();
        append(StringTable.get(669), null);
        WebClient.extApp.lcdDisplay.setCurrent(this);
        WebClient.extApp.mode = 3;
        WebClient.extApp.startWorker();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** A setting: failed optional downloads end as done. */
    public boolean isOptional() {
        return "true".equals(WebClient.setting("app.packOptional", "false"));
    }

    public void setEntries(Vector entries) {
        this.entries = entries;
    }

    /** 1 the list is shown, 3 installing, 4 done, 7 failed. */
    public void setState(byte state) {
        this.state = state;
        AppContext context = WebClient.extApp;
        // setEntries must have been called before this, since the loop reads entries.
        if (state == 1) {
            deleteAll();
            for (int i = 0; i < entries.size(); i++) {
                append(((String[]) entries.elementAt(i))[0], null);
            }
        } else if (state == 3) {
            setTitle(StringTable.get(670));
        } else if (state == 4) {
            // The home page is rebuilt so that it takes up the strings of the newly installed
            // pack.
            WebClient.instance.buildHome();
            context.showMessage(StringTable.get(671), context);
        } else if (state == 7) {
            context.showMessage(StringTable.get(672), context);
        }
    }

    /** The list's address (a setting), or the chosen pack's address, resolved against it. */
    public String currentUrl() {
        String list = WebClient.setting("app.packsUrl", "http://localhost:8080/packs.txt");
        // In mode 3 this is the list address itself; in any other mode selectedIndex must point at
        // a loaded entry.
        return WebClient.extApp.mode == 3 ? list : UrlUtils.resolve(list, ((String[]) entries.elementAt(selectedIndex))[1]);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cancel) {
            cancelled = true;
            WebClient.extApp.lcdDisplay.setCurrent(WebClient.extApp);
        } else if (c == List.SELECT_COMMAND && entries != null && getSelectedIndex() >= 0) {
            // Stored before the mode switch, so that currentUrl finds the entry when the worker
            // asks for the address.
            selectedIndex = getSelectedIndex();
            WebClient.extApp.mode = 1;
            WebClient.extApp.startWorker();
        }
    }
}
