package example.bluetooth;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

/**
 * Client side of the link: on its own thread, connects to the service that BluePad's service
 * search found, hands the link to the pad and passes every received packet to it until the link
 * ends.
 */
public class BluePadClient extends Thread {
	protected BluePad pad;
	private ServiceRecord record;
	private L2CAPConnection conn;
	private boolean closed=false;

	public BluePadClient(BluePad pad, ServiceRecord record) {
		this.pad=pad;
		this.record=record;
	}

	protected L2CAPConnection openConnection() throws IOException {
		return (L2CAPConnection)Connector.open(
				record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
	}

	public void run() {
		try {
			conn=openConnection();
			pad.setStateConnected(conn);
			// Sized to the receive MTU so one receive holds a whole packet.
			byte[] buf=new byte[conn.getReceiveMTU()];
			while (true) {
				int len=conn.receive(buf);
				// Only the len bytes of this packet are passed on; the rest of buf holds stale
				// data.
				pad.receiveData(buf, 0, len);
			}
		} catch (IOException ex) {
			pad.printString("Link ended: " + ex);
		}
		// A link that close() ended is already disconnected by the pad.
		if (!closed) {
			pad.setStateDisconnected();
		}
	}

	public void close() {
		// Set before closing, so the IOException this causes in run() does not disconnect the pad
		// a second time.
		closed=true;
		try {
			if (conn!=null) {
				conn.close();
			}
		} catch (IOException ex) {
			pad.printString("conn.close exception: " + ex);
		}
	}
}
