/*
 * Holds one pending link request and opens the folder picker through WebClient. When download is
 * later called with the chosen folder, it starts a type 9 ProgressListener task carrying the
 * request arguments and that folder.
 */
package app.filebrowser;

import app.cn.uc.application.app.WebClient;

/** The download controller: asks for a folder with the export picker, then downloads the link into it. */
public final class Controller {
    /** Where the folder pickers start; the last folder chosen. */
    public static String exportDirectory = "/";
    public AppContext view;
    private Request pending;

    public Controller(AppContext view) {
        this.view = view;
    }

    public boolean canHandle(Request request) {
        String link = request.args.length > 0 ? request.args[0] : null;
        return link != null && (link.startsWith("http://") || link.startsWith("https://"));
    }

    public void handle(Request request) {
        pending = request;
        WebClient.instance.openFiles(1);
    }

    void download(String folder) {
        if (pending == null) {
            return;
        }
        ProgressListener task = new ProgressListener(new Object[] { pending.args, folder });
        task.taskType = 9;
        // Cleared before the task starts, so a second download call without a new request does
        // nothing.
        pending = null;
        task.start();
    }
}
