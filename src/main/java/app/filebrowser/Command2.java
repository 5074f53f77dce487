/*
 * A Command that also carries a short id; the short constructor makes a SCREEN command with
 * priority 1.
 */
package app.filebrowser;

import javax.microedition.lcdui.Command;

public class Command2 extends Command {
    public short commandId;

    public Command2(String label, short commandId) {
        this(label, commandId, Command.SCREEN, 1);
    }

    public Command2(String label, short commandId, int type, int priority) {
        super(label, type, priority);
        this.commandId = commandId;
    }
}
