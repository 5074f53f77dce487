/*
 * Runs one numbered task on its own thread, casting arg to what that task expects. Every task but
 * the blinker counts itself in context.busy and refreshes the context when done.
 */
package app.filebrowser;

/** Runs one task of a screen away from the event thread. */
public final class Worker extends Thread {
    private final int task;
    private final Object arg;

    public Worker(int task, Object arg) {
        this.task = task;
        this.arg = arg;
    }

    public void run() {
        AppContext context = AppContext.getInstance();
        if (task == 24) {
            ((TextInput) arg).runBlinker();
            return;
        }
        // Decremented and followed by refresh() in finally, so a throwing task still releases the
        // busy count.
        context.busy++;
        try {
            switch (task) {
            case 20:
                // Task 20 expects {FileBrowser, MarkupWriter, path}.
                Object[] a = (Object[]) arg;
                ((FileBrowser) a[0]).listDirectory((MarkupWriter) a[1], (String) a[2]);
                break;
            case 5:
                ((FileBrowser) arg).paste();
                break;
            case 6:
                ((FileBrowser) arg).commitRename();
                break;
            case 7:
                ((FileBrowser) arg).deleteSelected();
                break;
            }
        } finally {
            context.busy--;
            context.refresh();
        }
    }
}
