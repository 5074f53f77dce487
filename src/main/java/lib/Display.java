package lib;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

public class Display {
    private final javax.microedition.lcdui.Display display;

    public Display(javax.microedition.lcdui.Display display) {
        this.display = display;
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable d) {
        display.setCurrent(d);
    }

    /**
     * MicroEmulator shows an alert at once but queues setCurrent(Displayable), so a screen set
     * just before would cover the alert: both go through the queue, in order.
     */
    public void setCurrent(Alert alert, Displayable next) {
        display.setCurrent(next);
        display.setCurrent(alert);
    }
}
