package example.bluetooth;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

/**
 * Server side of the link: starts its own thread, publishes BluePad's L2CAP service, waits for
 * one peer to connect, then works the link as BluePadClient does.
 */
public class BluePadServer extends BluePadClient {
	private L2CAPConnectionNotifier notifier;

	public BluePadServer(BluePad pad) {
		super(pad, null);
		// The thread starts as soon as the server is built. The null record is never read, because
		// openConnection is overridden.
		start();
	}

	protected L2CAPConnection openConnection() throws IOException {
		// GIAC makes this device discoverable, so the peer's inquiry can find it.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		// The MTUs are named so that the accepted link reports the L2CAP default, 672, to size
		// BluePad's send buffer.
		notifier=(L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:"
				+ BluePad.MY_SERVICE_NUMBER + ";ReceiveMTU=672;TransmitMTU=672");
		// Blocks until one peer connects or close() closes the notifier.
		return notifier.acceptAndOpen();
	}

	/**
	 * Closing the notifier also ends an accept that is still waiting.
	 */
	public void close() {
		// Closes the link first, then the notifier.
		super.close();
		try {
			if (notifier!=null) {
				notifier.close();
			}
		} catch (IOException ex) {
			pad.printString("notifier.close exception: " + ex);
		}
	}
}
