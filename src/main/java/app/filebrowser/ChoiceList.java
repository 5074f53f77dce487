/*
 * An implicit lcdui list that keeps the first OK command added to it as defaultCommand.
 */
package app.filebrowser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class ChoiceList extends List {
    public int style;
    /** The command that the list's select command stands for: the first OK command added. */
    public Command defaultCommand;

    public ChoiceList(String title) {
        super(title, IMPLICIT);
        style = IMPLICIT;
    }

    public void addCommand(Command c) {
        super.addCommand(c);
        if (defaultCommand == null && c.getCommandType() == Command.OK) {
            defaultCommand = c;
        }
    }
}
