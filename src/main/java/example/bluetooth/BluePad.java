/*
 * Runs a shared sketch pad between two devices over Bluetooth L2CAP: drawing and text are encoded
 * as small command records, queued, and sent in length-prefixed packets, while a reader thread
 * decodes the peer's records and replays them on the canvas. The MIDlet is the command listener
 * for every screen, walks the user through server or client setup, and on the client side runs
 * device inquiry and service search through the discovery callbacks. State moves from DISCONNECT
 * to CONNECTING when setup starts and to CONNECT in setStateConnected, which also starts a 300 ms
 * timer that drains the outgoing queue. doDisconnect returns to DISCONNECT, stops the timer,
 * closes the link object and drops queued records.
 */
package example.bluetooth;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;



public class BluePad extends MIDlet implements CommandListener, DiscoveryListener, Runnable {
	Display display;
	static int DISCONNECT = 1;
	static int CONNECTING = 2;
	static int CONNECT = 3;

	/**
	 * Read by the timer task, the remote-queue methods and getState; only setStateConnected sets
	 * it to CONNECT.
	 */
	private int state=DISCONNECT;
	private BluePadServer server=null;
	private BluePadClient client=null;
	private boolean serverMode=false;
	Timer checkXmtTimer=null;
	/**
	 * FIFO queue of encoded outgoing records of every command type, not only lines. It is filled
	 * by the command and remote methods, drained by the timer task and emptied on disconnect.
	 */
	Vector drawLineStack=new Vector();
	BluePadCanvas canvas;
	List colorList;
	List clientServerList;
	TextBox debugTextBox;
	List deviceList;

	private static String CMD_CLEARDBG="Clear Debug";
	private static String CMD_BACK="Назад";
	private static String CMD_OK="OK";
	private static String CMD_CANCEL="Отмена";
	private static String CMD_PENCOLOR="Цвет";
	private static String CMD_CLEARSCREEN="Очистить";
	private static String CMD_CONNECT="Коннект";
	private static String CMD_REFRESH="Обновить";
	private static String CMD_DISCONNECT="Дисконнект";
	private static String CMD_DEBUGINFO="Debug Info";
	private static String CMD_EXIT="Съёб";
	private static String CMD_ABOUT="О проге";
	private static String CMD_TEXT="Текст";
	/**
	 * Text cursor in pixels: each send steps y by 17, clearing resets it to x 17, y 0, and a
	 * received text record overwrites both.
	 */
	public int y_text=0;
	public int x_text=17;
	private Command disconnectCommand;
	private Command connectCommand;
	private Command exitCommand;
	private static boolean DEBUG=false;
	private static String COLOR_BLACK="Чёрный";
	private static String COLOR_RED="Красный";
	private static String COLOR_GREEN="Зелёный";
	private static String COLOR_BLUE="Синий";
	private static String ERASER="Ластик";
	private static String CONNECT_CLIENT="Клиент";
	private static String CONNECT_SERVER="Сервер";
	/**
	 * Records carry no length of their own, so the receiver sizes each one from this leading byte:
	 * it reads 8 bytes for draw line, 1 for clear, 5 for erase and 33 for text.
	 */
	private static byte COMMAND_DRAW_LINE=0x01;
	private static byte COMMAND_CLEAR_SCREEN=0x02;
	private static byte COMMAND_ERASE_RECT=0x03;
	private static byte COMMAND_SEND_TEXT=0x04;
	public String messageText;
/**
 * Parsed as a long-form UUID (second argument false) and searched together with UUID_L2CAP, so a
 * service record is matched only if it lists both.
 */
public static String MY_SERVICE_NUMBER="1020304050d0708093a1b121d1e1f100";
private static long UUID_L2CAP=0x100L;
public static BluePad test;
public TextBox messageBox;
Command sendCommand = new Command("Отправить", Command.OK, 1);
	/**
	 * Cursor into the payload being consumed, touched only from the reader thread; rcvDataStack is
	 * the lock-guarded handoff from receiveData.
	 */
	private byte[] currentRcvBuf=null;
	private int currentRcvIdx=0;
	private Vector rcvDataStack=new Vector();
	public int x;
	/**
	 * Outgoing packet of transmit-MTU size. Bytes 0 and 1 are kept for the length header, so
	 * xmtIndex restarts at 2 after each send; the array is also the lock for write and flush.
	 */
	private byte[] xmtBuffer;
	private int xmtIndex;
	private L2CAPConnection conn;
	private DiscoveryAgent discoveryAgent;
	/**
	 * Keyed by friendly name, so two devices with the same name keep only the last one put.
	 */
	private Hashtable bluetoothDevices = new Hashtable();
	private ServiceRecord record;
	private boolean foundService=false;
	private About about = new About();
	/**
	 * Builds every screen once and registers this MIDlet as listener on each, so commandAction
	 * tells them apart by label and by the Displayable passed in.
	 */
	public BluePad() {
		test=this;
		display = Display.getDisplay(this);
		disconnectCommand = new Command(CMD_DISCONNECT, Command.STOP, 8);
		connectCommand = new Command(CMD_CONNECT, Command.SCREEN, 8);
		exitCommand = new Command(CMD_EXIT, Command.EXIT, 99);
		debugTextBox = new TextBox("Debug Info", null, 4096, TextField.ANY);
		debugTextBox.addCommand(new Command(CMD_CLEARDBG, Command.SCREEN, 1));
		debugTextBox.addCommand(new Command(CMD_BACK, Command.SCREEN, 2));
		debugTextBox.addCommand(exitCommand);
		debugTextBox.setCommandListener(this);
		canvas = new BluePadCanvas(this);
		canvas.addCommand(new Command(CMD_TEXT, Command.SCREEN, 1));
		canvas.addCommand(new Command(CMD_PENCOLOR, Command.SCREEN, 2));
		canvas.addCommand(new Command(CMD_CLEARSCREEN, Command.SCREEN, 3));
		canvas.addCommand(new Command(CMD_ABOUT, Command.HELP, 3));
		canvas.addCommand(connectCommand);
		if (DEBUG) {
			canvas.addCommand(new Command(CMD_DEBUGINFO, Command.SCREEN, 90));
		}
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		colorList = new List("Установка Цвета", List.EXCLUSIVE);
		colorList.append(COLOR_BLACK, null);
		colorList.append(COLOR_RED, null);
		colorList.append(COLOR_GREEN, null);
		colorList.append(COLOR_BLUE, null);
		colorList.append(ERASER, null);
		colorList.addCommand(new Command(CMD_OK, Command.OK, 1));
		colorList.setCommandListener(this);
		clientServerList = new List("Тип соединения" , List.EXCLUSIVE);
		clientServerList.append(CONNECT_SERVER, null);
		clientServerList.append(CONNECT_CLIENT, null);
		clientServerList.addCommand(new Command(CMD_OK, Command.OK, 1));
		clientServerList.addCommand(new Command(CMD_CANCEL, Command.CANCEL, 2));
		if (DEBUG) {
			clientServerList.addCommand(new Command(CMD_DEBUGINFO, Command.SCREEN, 90));
		}
		clientServerList.addCommand(exitCommand);
		clientServerList.setCommandListener(this);
		deviceList = new List("Выбор Устройства", List.EXCLUSIVE);
		deviceList.addCommand(new Command(CMD_OK, Command.OK, 1));
		deviceList.addCommand(new Command(CMD_REFRESH, Command.SCREEN, 2));
		deviceList.addCommand(new Command(CMD_CANCEL, Command.CANCEL, 3));
		if (DEBUG) {
			deviceList.addCommand(new Command(CMD_DEBUGINFO, Command.SCREEN, 90));
		}
		deviceList.addCommand(exitCommand);
		deviceList.setCommandListener(this);
		// One reader serves every connection: it never returns, and a second one would share its
		// receive buffer.
		new ReaderThread(this).start();
	}
	
	public int getState() {
		return state;
	}

	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(canvas);
		doBluetoothDiscovery();
	}
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		printString("CommandAction: " + c.getLabel());
		// Both the label and the object must match, so only the shared exitCommand instance exits.
		if (c.getLabel().equals(CMD_EXIT) && c == exitCommand) {
			try {
				destroyApp(false);
			} catch (MIDletStateChangeException ex) {
			}
			return;
		}
		if (c.getLabel().equals(CMD_PENCOLOR)) {
			display.setCurrent(colorList);
			return;
		}
		if (DEBUG && c.getLabel().equals(CMD_CLEARDBG)) {
			if (debugTextBox.size() > 0)
				debugTextBox.delete(0, debugTextBox.size());
			return;
		}
		if (c.getLabel().equals(CMD_CLEARSCREEN)) {			
			canvas.clearScreen(true);
			clearScreenRemote();
			y_text=0;
			x_text=17;
			return;
		}
		if (c.getLabel().equals(CMD_DEBUGINFO)) {
			display.setCurrent(debugTextBox);
			return;			
		}
		if (c.getLabel().equals(CMD_CONNECT)) {
			display.setCurrent(clientServerList);
			return;
		}
		if (c.getLabel().equals(CMD_DISCONNECT)) {
			doDisconnect();
			return;
		}
		if (c.getLabel().equals(CMD_TEXT)) {
	// A fresh box each time, limited to 30 characters, which matches the 30 character codes the
	// receiver reads.
	messageBox = new TextBox("Текст:", null, 30, 0);
	messageBox.addCommand(sendCommand);
	messageBox.setCommandListener(this);
	display.setCurrent(messageBox);
	return;		
	}
	// This branch has no return, so the later label checks are tried as well; none of them matches
	// this label.
	if (c.getLabel().equals("Отправить")) {
				display.setCurrent(canvas);
				messageText=messageBox.getString();
				// Each send moves down one 17-pixel line. With y_text starting at 0 or above, the
				// test holds after the step and x_text becomes 0; for example, the first send
				// gives y 17 and the record starts 0x04, 0, 17.
				y_text+=17;
				if (y_text>=17) {
			x_text=0;}
				// command byte, x, y, then the text padded with spaces to 30 bytes
				byte[] textCmd=new byte[110];
				textCmd[0]=COMMAND_SEND_TEXT;
				textCmd[1]=(byte)(x_text&0xff);
				textCmd[2]=(byte)(y_text&0xff);
				for (int idx=0; idx<messageText.length(); idx++)
				{
				textCmd[3+idx]=messageText.getBytes()[idx];
				}
				System.out.println (messageText.length());
				if (messageText.length()<30) {
					for (int padIdx=0;padIdx<=30-messageText.length();padIdx++)
					{
						textCmd[3+messageText.length()+padIdx]=' ';
					}
				}
				// Queued only while connected; the local draw below happens in every state.
				if (state==CONNECT)
					drawLineStack.addElement(textCmd);
				if (DEBUG) {
				System.out.println (x_text);
				System.out.println (y_text);
				}
				canvas.drawText(messageText, x_text, y_text);
	}
		// One OK label is shared by three lists, so the source screen picks the action: set the
		// pen colour, start the server or open the device list, or connect to the chosen device.
		if (c.getLabel().equals(CMD_OK)) {
			if (d == colorList) {
				int colorIdx = colorList.getSelectedIndex();
				printString("color = " + colorList.getString(colorIdx));
				setColorFromString(colorList.getString(colorIdx));
				display.setCurrent(canvas);
			} else if (d == clientServerList) {
				int clientServerIdx = clientServerList.getSelectedIndex();
				if (clientServerList.getString(clientServerIdx).equals(CONNECT_SERVER)) {
					serverMode=true;
					doStartServerMode();
				} else {
					serverMode=false;
					display.setCurrent(deviceList);
				}
			} else if (d == deviceList) {
				doConnectClientMode();
			}
			return;
		}
		
		if (c.getLabel().equals(CMD_CANCEL)) {
			if (d == clientServerList) {
				display.setCurrent(canvas);
			} else if (d == deviceList) {
				display.setCurrent(clientServerList);
			}
			return;
		}
		if (c.getLabel().equals(CMD_BACK)) {
			if (d == debugTextBox) {
				display.setCurrent(canvas);
			} 
			return;
		}
		
		if (c.getLabel().equals(CMD_REFRESH)) {
			doRefreshDeviceList();
			return;
		}
		if (c.getLabel().equals(CMD_ABOUT)) {
			About.showAbout(display);
			return;
		}
	}

	/**
	 * Eraser mode is cleared first, so picking any colour leaves it off; an unmatched string gives
	 * 0,0,0 like black.
	 */
	private void setColorFromString(String s) {
		canvas.setEraserMode(false);
		if (s.equals(ERASER)) {
			canvas.setEraserMode(true);
		} else if (s.equals(COLOR_RED)) {
			canvas.setPenColor(255, 0, 0);
		} else if (s.equals(COLOR_GREEN)) {
			canvas.setPenColor(0, 255, 0);
		} else if (s.equals(COLOR_BLUE)) {
			canvas.setPenColor(0, 0, 255);
		} else  {
			canvas.setPenColor(0, 0, 0);
		}
	}

	/**
	 * Takes one received packet and queues its payload. Example: a packet holding one 8-byte
	 * draw-line record carries the header 0x00 0x0A, so adjLen is 10-2 = 8 and those 8 bytes are
	 * queued. The header is needed because the sender transmits its whole MTU-sized array, so
	 * bytes past the stated length are stale.
	 */
	public void receiveData(byte[] buf, int offset, int len) {
		if (len <= 2) {
			printString("Dropped len=" + len);
			return;
		}
		// first two bytes hold the packet length including the header
		int adjLen = (((buf[0]&0xff)<<8)|(buf[1]&0xff))-2;
		// Drops packets whose header claims more payload than arrived or than the buffer holds.
		if (adjLen<0 || adjLen>len-2 || adjLen+2>buf.length) {
			printString("Dropped adj len=" + adjLen);
			return;
		}
		byte[] adjBuf = new byte[adjLen];
		for (int i=0;i<adjLen; i++) {
			adjBuf[i] = buf[i+2];
		}
		// notify wakes the reader thread blocked in read().
		synchronized (rcvDataStack) {
			rcvDataStack.addElement(adjBuf);
			rcvDataStack.notify();
		}
	}

	/**
	 * Returns the next byte of the incoming stream, blocking until a payload is queued. Payloads
	 * are taken in arrival order and their boundaries are invisible to callers, so one record may
	 * span two packets.
	 */
	private byte read() {
		while (true) {
			if (currentRcvBuf!=null) {
				byte tmp = currentRcvBuf[currentRcvIdx++];
				// Releasing the exhausted buffer makes the next call fetch the following payload.
				if (currentRcvIdx >= currentRcvBuf.length) {
					currentRcvBuf = null;
				}
				return tmp;
			}
			synchronized(rcvDataStack) {
				while (rcvDataStack.size() == 0) {
					try {
						// An interrupt is ignored; the loop waits again until a payload exists.
						rcvDataStack.wait();
					} catch (InterruptedException ex) {
					}
				}
				currentRcvBuf = (byte[])rcvDataStack.elementAt(0);
				rcvDataStack.removeElementAt(0);
				currentRcvIdx = 0;
			}
		}
	}

	/**
	 * Runs forever on the reader thread, decoding one record per pass by its leading byte and
	 * replaying it on the canvas, so the int return is never reached. Each value is masked with
	 * 0xff, so coordinates and colours come back as 0..255.
	 */
	private int handleReceiveData() {
		while (true) {
			byte tmp = read();
			if (tmp==COMMAND_DRAW_LINE) {
				int x1 = read()&0xff;
				int y1 = read()&0xff;
				int x2 = read()&0xff;
				int y2 = read()&0xff;
				int r = read()&0xff;
				int g = read()&0xff;
				int b = read()&0xff;
				canvas.drawLine(x1,y1,x2,y2, r,g,b);
			} else if (tmp==COMMAND_CLEAR_SCREEN) {
				canvas.clearScreen(true);
			} else if (tmp==COMMAND_ERASE_RECT) {
				int x1 = read()&0xff;
				int y1 = read()&0xff;
				int x2 = read()&0xff;
				int y2 = read()&0xff;
				canvas.eraseRect(x1,y1,x2,y2);
			} else if (tmp==COMMAND_SEND_TEXT) {
				// A text record carries x, y and exactly 30 character codes. The received position
				// replaces the local text cursor, so the next local send continues one line below
				// the peer's text.
				x = read()&0xff;
				int receivedY = read()&0xff;
int u = 256; 
		// byte codes 192..255 map to Cyrillic letters
		String[] cyrillic=new String[u];
					cyrillic[u-64]="А";
					cyrillic[u-63]="Б";
					cyrillic[u-62]="В";
					cyrillic[u-61]="Г";
					cyrillic[u-60]="Д";
					cyrillic[u-59]="Е";
					cyrillic[u-58]="Ж";
					cyrillic[u-57]="З";
					cyrillic[u-56]="И";
					cyrillic[u-55]="Й";
					cyrillic[u-54]="К";
					cyrillic[u-53]="Л";
					cyrillic[u-52]="М";
					cyrillic[u-51]="Н";
					cyrillic[u-50]="О";
					cyrillic[u-49]="П";
					cyrillic[u-48]="Р";
					cyrillic[u-47]="С";
					cyrillic[u-46]="Т";
					cyrillic[u-45]="У";
					cyrillic[u-44]="Ф";
					cyrillic[u-43]="Х";
					cyrillic[u-42]="Ц";
					cyrillic[u-41]="Ч";
					cyrillic[u-40]="Ш";
					cyrillic[u-39]="Щ";
					cyrillic[u-38]="Ъ";
					cyrillic[u-37]="Ы";
					cyrillic[u-36]="Ь";
					cyrillic[u-35]="Э";
					cyrillic[u-34]="Ю";
					cyrillic[u-33]="Я";
					cyrillic[u-32]="а";
					cyrillic[u-31]="б";
					cyrillic[u-30]="в";
					cyrillic[u-29]="г";
					cyrillic[u-28]="д";
					cyrillic[u-27]="е";
					cyrillic[u-26]="ж";
					cyrillic[u-25]="з";
					cyrillic[u-24]="и";
					cyrillic[u-23]="й";
					cyrillic[u-22]="к";
					cyrillic[u-21]="л";
					cyrillic[u-20]="м";
					cyrillic[u-19]="н";
					cyrillic[u-18]="о";
					cyrillic[u-17]="п";
					cyrillic[u-16]="р";
					cyrillic[u-15]="с";
					cyrillic[u-14]="т";
					cyrillic[u-13]="у";
					cyrillic[u-12]="ф";
					cyrillic[u-11]="х";
					cyrillic[u-10]="ц";
					cyrillic[u-9]="ч";
					cyrillic[u-8]="ш";
					cyrillic[u-7]="щ";
					cyrillic[u-6]="ъ";
					cyrillic[u-5]="ы";
					cyrillic[u-4]="ь";
					cyrillic[u-3]="э";
					cyrillic[u-2]="ю";
					cyrillic[u-1]="я";
				int[] codes=new int[30];
				for (int ri=0;ri<30;ri++)
				codes[ri] = read() & 0xff;
				x_text=x;
				y_text=receivedY;
				// Codes of 192 and up come from the table and step 7 pixels per slot; lower codes
				// are drawn as that char and step 8. The slot index, not a running width, sets
				// each x: slot 3 at x 0 lands at 21 for a table entry or 24 otherwise. Padding
				// spaces are drawn too.
				for (int ci=0; ci<30; ci++)
				{
 					if (192<=codes[ci]) {
			canvas.drawText(cyrillic[codes[ci]], x_text+7*ci, y_text);
							}
		else {
		canvas.drawText(new Character((char)codes[ci]).toString(), x_text+8*ci, y_text);
							}
			}
			} else {
				// Only the unknown byte is skipped; the next byte is taken as the start of a new
				// record.
				printString("Bad: " + tmp);
			}
		}
	}

	/**
	 * Timer callback every 300 ms. It moves each queued record into the packet buffer in order,
	 * write sends whenever the buffer fills, and flush sends the remainder. If the queue shrinks
	 * between the size check and elementAt, the exception ends the pass and the flush waits for
	 * the next tick.
	 */
	public void sendDataIfNecessary() {
		if (state!=CONNECT) {
			return;
		}
		try {
			while (drawLineStack.size()>0) {
				byte[] buf = (byte[])drawLineStack.elementAt(0);
				drawLineStack.removeElementAt(0);
				write(buf, 0, buf.length);
			}
			flush();
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		}
	}

	/**
	 * Each coordinate and colour goes out as one byte, so values above 255 wrap modulo 256; 300
	 * becomes 44.
	 */
	public void drawLineRemote(int x1, int y1, int x2, int y2, int r, int g, int b) {
		if (state!=CONNECT) {
			return;
		}
		byte[] tmp = new byte[8];
		tmp[0]=COMMAND_DRAW_LINE;
		tmp[1]=(byte)(x1&0xff);
		tmp[2]=(byte)(y1&0xff);
		tmp[3]=(byte)(x2&0xff);
		tmp[4]=(byte)(y2&0xff);
		tmp[5]=(byte)(r&0xff);
		tmp[6]=(byte)(g&0xff);
		tmp[7]=(byte)(b&0xff);
		drawLineStack.addElement(tmp);
	}

	public void clearScreenRemote() {
		if (state!=CONNECT) {
			return;
		}
		byte[] tmp = new byte[1];
		tmp[0]=COMMAND_CLEAR_SCREEN;
		x_text=17;
		y_text=0;
		drawLineStack.addElement(tmp);
	}

	public void eraseRectRemote(int x1, int y1, int x2, int y2) {
		if (state!=CONNECT) {
			return;
		}
		byte[] tmp = new byte[5];
		tmp[0]=COMMAND_ERASE_RECT;
		tmp[1]=(byte)(x1&0xff);
		tmp[2]=(byte)(y1&0xff);
		tmp[3]=(byte)(x2&0xff);
		tmp[4]=(byte)(y2&0xff);
		drawLineStack.addElement(tmp);
	}
	
	public void printString(String s) {
		if (DEBUG && debugTextBox!=null) {
			debugTextBox.insert(s, debugTextBox.getCaretPosition());
			debugTextBox.insert(" " + '\r' + '\n', debugTextBox.getCaretPosition());
		}
	}

	/**
	 * Only runs from DISCONNECT. It marks CONNECTING and swaps Connect for Disconnect before any
	 * link exists, so the user can abort while waiting.
	 */
	private void doStartServerMode() {
		if (state!=DISCONNECT) {
			return;
		}
		state=CONNECTING;
		canvas.repaintStatusIcon();
		canvas.removeCommand(connectCommand);
		canvas.addCommand(disconnectCommand);
		display.setCurrent(canvas);
		
		server=new BluePadServer(this);
	}
	
	private void doConnectClientMode() {
		if (state!=DISCONNECT) {
			return;
		}
		state=CONNECTING;
		canvas.repaintStatusIcon();
		canvas.removeCommand(connectCommand);
		canvas.addCommand(disconnectCommand);
		display.setCurrent(canvas);
		// Setup continues asynchronously in servicesDiscovered and serviceSearchCompleted.
		searchForServices();
	}
	
	private void doRefreshDeviceList() {
		doBluetoothDiscovery();
	}
	
	/**
	 * Returns at once when already disconnected, so only the first of repeated calls does any
	 * work.
	 */
	private void doDisconnect() {
		printString("doDisconnect called!");
		if (state==DISCONNECT) {
			return;
		}
		state=DISCONNECT;
		// Cancelling before closing the link means no new drain is scheduled once the connection
		// object is gone.
		if (checkXmtTimer!=null) {
			checkXmtTimer.cancel();
			checkXmtTimer=null;
		}
		// Only the object for the current mode is closed.
		if (serverMode && server!=null) {
			server.close();
			server=null;
		} else if (client!=null) {
			client.close();
			client=null;
		}
		drawLineStack.removeAllElements();
		canvas.removeCommand(disconnectCommand);
		canvas.addCommand(connectCommand);
		canvas.repaintStatusIcon();
	}
	
	/**
	 * Copies bytes after the header area and sends a full packet each time the index reaches the
	 * MTU, so a long record can be split across packets, which read() on the peer rejoins. It
	 * needs xmtBuffer, which setStateConnected creates.
	 */
	public void write(byte[] bb, int offset, int len) {
		synchronized (xmtBuffer) {
			for (int i=0;i<len; i++) {
				xmtBuffer[xmtIndex++] = bb[offset+i];
				if (xmtIndex >= xmtBuffer.length) {
					sendXmtBuf();
				}
			}
		}
	}
	
	public void flush() {
		synchronized(xmtBuffer) {
			if (xmtIndex>2)
				sendXmtBuf();
		}
	}
	
	/**
	 * Writes the fill level, header included, as a big-endian 16-bit length into bytes 0 and 1.
	 * Example: the header plus one 5-byte erase record leaves xmtIndex at 7, giving 0x00 0x07. The
	 * whole array is sent whatever the fill, and the index returns to 2 even when send fails, so
	 * that packet's records are not resent.
	 */
	private void sendXmtBuf() {
		if (conn==null) {
			return;
		}
		try {
			xmtBuffer[0] = (byte)((xmtIndex>>8)&0xff);
			xmtBuffer[1] = (byte)((xmtIndex)&0xff);
			conn.send(xmtBuffer);
		} catch (IOException ex) {
			printString("conn.send exception: " + ex);
		}
		xmtIndex=2;
	}

	public void setStateConnected(L2CAPConnection c) {
		printString("setStateConnected called");
		
		try {
			conn = c;

			// Sizing the buffer to the transmit MTU lets each full buffer go out as a single send.
			xmtBuffer = new byte[conn.getTransmitMTU()];
			xmtIndex = 2;
		} catch (IOException ex) {
			printString("Exception (b1): " + ex);
			doDisconnect();
			return;
		}

		// state becomes CONNECT only after the transmit buffer is set up, because the timer task
		// checks state before writing. A link whose MTU can't be read is dropped instead.
		state = CONNECT;
		canvas.repaintStatusIcon();
		canvas.clearScreen(true);
		display.setCurrent(canvas);
		checkXmtTimer = new Timer();
		// First drain 300 ms after connecting, then every 300 ms.
		checkXmtTimer.schedule(new MyTimerTask(this), 300, 300);
		printString("setStateConnected return");
	}

	/**
	 * Holds the pad so the timer works on this instance.
	 */
	static class MyTimerTask extends TimerTask {
		private final BluePad pad;
		MyTimerTask(BluePad pad) { this.pad = pad; }
		public void run() { pad.sendDataIfNecessary(); }
	}

	static class ReaderThread extends Thread {
		private final BluePad pad;
		ReaderThread(BluePad pad) { this.pad = pad; }
		public void run() { pad.handleReceiveData(); }
	}

	public void setStateDisconnected() {
		printString("Disconnected!");
		doDisconnect();
	}

	/**
	 * Searches the selected device for a record listing both UUIDs; the result comes back through
	 * servicesDiscovered and serviceSearchCompleted. With no selection or an unknown name it
	 * returns and the state stays as the caller set it.
	 */
	private void searchForServices() {
		foundService=false;
		printString("Searching for services ...");
		int selDeviceIdx = deviceList.getSelectedIndex();
		if (selDeviceIdx==-1) {
			printString("Nothing selected!");
			return;
		}
		try {
			String deviceName = deviceList.getString(selDeviceIdx);
			RemoteDevice device = (RemoteDevice)bluetoothDevices.get(deviceName);
			if (device == null) {
				printString("No remote device!");
				return;
			}
			printString("Starting inquery on " + deviceName);
			int[] accRec = null;
			UUID[] uuids = new UUID[2];
			uuids[0] = new UUID(UUID_L2CAP);
			uuids[1] = new UUID(MY_SERVICE_NUMBER, false);
			try {
				discoveryAgent.searchServices(accRec, uuids, device, this);
			} catch (BluetoothStateException ex) {
				printString("Exception (b6): " + ex);
			}
		} catch (Exception ex) {
			printString("Exception (b7): " + ex);
		}
	}

	/**
	 * Deletes from the end so each index stays valid while the list shrinks, then appends every
	 * known name in hashtable order.
	 */
	private void bluetoothCopyDeviceTableToList() {
		for (int i=deviceList.size();i>0;i--) {
			deviceList.delete(i-1);
		}
		Enumeration en = bluetoothDevices.keys();
		while (en.hasMoreElements()) {
			try {
				String devName = (String)en.nextElement();
				deviceList.append(devName, null);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Discovery runs on its own thread through run(), keeping device lookups and the inquiry start
	 * off the caller's thread.
	 */
	private void doBluetoothDiscovery() {
		new Thread(this).start();
	}

	public void run() {
		bluetoothDiscovery();
	}

	/**
	 * Seeds the table with cached and pre-known devices, then starts a general inquiry. Found
	 * devices arrive in deviceDiscovered, and the list is refreshed only in inquiryCompleted.
	 */
	private void bluetoothDiscovery() {
		LocalDevice ld = null;
		try {
			ld = LocalDevice.getLocalDevice();
		} catch (BluetoothStateException ex) {
			printString("BluetoothStateException: " + ex);
			return;
		}
		discoveryAgent = ld.getDiscoveryAgent();

		try {
			RemoteDevice[] devices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);
			if (devices != null) {
				for (int i = 0; i < devices.length; i++) {
					bluetoothDevices.put(devices[i].getFriendlyName(false), devices[i]);
					printString("Device (cached): " + 
							devices[i].getFriendlyName(false) + " " +
							devices[i].getBluetoothAddress());
				}
			}

			RemoteDevice[] remdevices = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
			if (remdevices != null) {
				for (int i = 0; i < remdevices.length; i++) {
					bluetoothDevices.put(remdevices[i].getFriendlyName(false), remdevices[i]);
					printString("Device (cached): " + 
							remdevices[i].getFriendlyName(false) + " " +
							remdevices[i].getBluetoothAddress());
				}
			}
		} catch (IOException ex) {
			printString("Exception (b2): " + ex);
		}
		try {
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException ex) {
			printString("Exception (b3): " + ex);
		}
		printString("return from bluetoothDiscovery()");
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		try {
			printString("deviceDisc: " + btDevice.getFriendlyName(false));
			bluetoothDevices.put(
					btDevice.getFriendlyName(false), btDevice);
		} catch (Exception ex) {
			printString("Exception (b4): " + ex);
			return;
		}
	}

	/**
	 * Keeps the first record whose connection URL scheme is btl2cap; once one is found, later
	 * batches are ignored.
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		printString("servicesDisc: " + transID + " length = " + servRecord.length);
		if (foundService) return;
		for (int i = 0; i < servRecord.length; i++) {
			try {
				int[] attrIDs = servRecord[i].getAttributeIDs();
				for (int j=0;j<attrIDs.length;j++) {
					printString(" " + attrIDs[j]);
				}
				String url = servRecord[i].getConnectionURL(
						ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				// A URL without ':' makes indexOf return -1 and substring throw, and the catch
				// then skips that record.
				String sub_url = url.substring(0, url.indexOf(':'));
				if (sub_url.equals("btl2cap")) {
					record = servRecord[i];
					printString("record URL=" + url);
					foundService=true;
					return;
				}
			} catch (Exception ex) {
				printString("Exception (b5): " + ex);
			}
		}
	}

	/**
	 * The client is started only after the search finishes, and only when a record was kept.
	 */
	public void serviceSearchCompleted(int transID, int respCode) {
		printString("serviceSearchComplete! " + transID + " " + respCode);
		if (foundService) {
			client=new BluePadClient(this, record);
			client.start();
		}
	}

	/**
	 * Rebuilds the device list once per inquiry from all names gathered so far, cached ones
	 * included.
	 */
	public void inquiryCompleted(int discType) {
		printString("inquiryCompleted! " + discType);
		bluetoothCopyDeviceTableToList();
	}

}
