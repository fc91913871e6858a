package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import cz.dj.simtown.SimTownMidlet;

/**
 * A message shown over the game until the player dismisses it.
 */
public final class AlertBox extends Alert {

	public AlertBox(String title) {
		super(title);
	}

	public final void setStyle(int style) {
		setType(style == 1 ? AlertType.ERROR : AlertType.INFO);
	}

	public final void show(String text, Image image, int timeout) {
		// A timeout of 0 keeps the message until it is dismissed.
		setString(text);
		setImage(image);
		setTimeout(timeout > 0 ? timeout : FOREVER);
	}

	public final void display() {
		Display display = Display.getDisplay(SimTownMidlet.instance);
		display.setCurrent(this, display.getCurrent());
	}
}
