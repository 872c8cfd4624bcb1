package example.bluetooth;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * The О проге screen.
 */
public class About {
	public static void showAbout(Display display) {
		Alert alert=new Alert("О проге",
				"BluePad: два телефона рисуют вместе на одном листе по Bluetooth.",
				null, AlertType.INFO);
		// FOREVER keeps the alert up until the user dismisses it rather than closing on a timer.
		alert.setTimeout(Alert.FOREVER);
		// Dismissing the alert returns to the screen that was current.
		display.setCurrent(alert);
	}
}
