/*
 * Runs the pad end to end under MicroEmulator Headless, with BlueCove's emulator giving it one
 * Bluetooth device and a second device as the peer. The tests run in name order against one shared
 * pad, and each starts from what the previous one left: t3 ends disconnected, and t5 relies on the
 * device list that t1 saw filled. Menu choices and pointer events go through onUi on the display's
 * serial thread. Peer actions run on their own threads bound to the peer device. Drawing is
 * checked by painting the canvas into an image and reading its pixels.
 */
package example.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Starts BluePad as the host does (MicroEmulator Headless) on an emulated Bluetooth device, with
 * a second emulated device in the same JVM as its peer. The tests run in order on one pad.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluePadTest {
	private static final int WHITE = 0xffffff;
	private static BluePad pad;
	private static Object peerStack;
	private static String peerName;

	@BeforeClass
	public static void startBluePad() throws Exception {
		System.setProperty("bluecove.inquiry.duration", "2");
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads that never set a stack ID, such as the pad's UI and link threads, get this
		// device; peer threads switch themselves over in peerFuture.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// The new emulated device is created on its own thread, and join makes sure peerStack is
		// set before onPeer first uses it.
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				peerStack = BlueCoveImpl.getThreadBluetoothStackID();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}).join();
		peerName = onPeer(() -> LocalDevice.getLocalDevice().getFriendlyName());
		// The pad is read from BluePad.test, so that field must hold the running instance once
		// Headless.main returns.
		Headless.main(new String[] {"--usesystemclassloader", BluePad.class.getName()});
		pad = BluePad.test;
	}

	@Test
	public void t1_startShowsCanvasAndListsThePeer() {
		// Startup and the device inquiry happen on other threads, so the test polls.
		waitFor(() -> pad.display.getCurrent() == pad.canvas);
		waitFor(() -> indexOf(pad.deviceList, peerName) >= 0);
	}

	@Test
	public void t2_penDrawsInTheChosenColourAndTheEraserErases() {
		choose(pad.colorList, 1); // Красный
		stroke(20, 50, 80, 50);
		// pixel drops the alpha byte, so plain RGB values compare.
		assertEquals(0xff0000, pixel(50, 50));
		choose(pad.colorList, 4); // Ластик
		// A press and a drag on the same point erase 46..53 on both axes, which whitens (50,50)
		// but leaves (30,50) red.
		stroke(50, 50, 50, 50);
		assertEquals(WHITE, pixel(50, 50));
		assertEquals(0xff0000, pixel(30, 50));
		choose(pad.colorList, 0); // Чёрный
		stroke(20, 60, 80, 60);
		assertEquals(0x000000, pixel(50, 60));
		// A new Command with the same label is passed, so this works only if the pad matches
		// commands by label.
		command("Очистить", pad.canvas);
		assertEquals(WHITE, pixel(50, 60));
	}

	@Test
	public void t3_serverModeExchangesDrawingWithThePeer() throws Exception {
		command("Коннект", pad.canvas);
		choose(pad.clientServerList, 0); // Сервер
		// The state is checked as soon as onUi returns, with no polling, so choosing Сервер must
		// set CONNECTING on the event thread.
		assertEquals(BluePad.CONNECTING, pad.getState());
		// The peer keeps searching, because the server publishes its service from its own thread
		// after start().
		L2CAPConnection link = onPeer(() -> {
			String url = null;
			while (url == null) {
				url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
						new UUID(BluePad.MY_SERVICE_NUMBER, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			}
			return (L2CAPConnection) Connector.open(url);
		});
		waitFor(() -> pad.getState() == BluePad.CONNECT);

		// what the pad draws and clears reaches the peer
		choose(pad.colorList, 2); // Зелёный
		stroke(30, 60, 70, 60);
		// Length 10 sits in the second byte, then command 1, the stroke's endpoints and the green
		// pen colour.
		assertArrayEquals(new byte[] {0, 10, 1, 30, 60, 70, 60, 0, (byte) 255, 0}, receive(link, 10));
		choose(pad.colorList, 4); // Ластик
		stroke(50, 80, 50, 80);
		// The eraser at (50,80) is sent as the corners of its square, 4 pixels each way: (46,76)
		// to (54,84).
		assertArrayEquals(new byte[] {0, 7, 3, 46, 76, 54, 84}, receive(link, 7));
		command("Очистить", pad.canvas);
		assertArrayEquals(new byte[] {0, 3, 2}, receive(link, 3));
		command("Текст", pad.canvas);
		onUi(() -> {
			pad.messageBox.setString("Hi Да");
			pad.commandAction(pad.sendCommand, pad.messageBox);
		});
		// Only the first 10 bytes of this packet are compared; its header declares 112.
		byte[] text = receive(link, 10);
		assertArrayEquals(new byte[] {0, 112, 4, 0, 17, 'H', 'i', ' ', (byte) 0xc4, (byte) 0xe0}, text);

		// what the peer sends is drawn on the pad
		link.send(frame(1, 10, 40, 60, 40, 0, 0, 255));
		waitFor(() -> pixel(30, 40) == 0x0000ff);
		// The rectangle covers x 20..29, so (25,40) turns white and (40,40) stays blue.
		link.send(frame(3, 20, 35, 30, 45));
		waitFor(() -> pixel(25, 40) == WHITE);
		assertEquals(0x0000ff, pixel(40, 40));
		// A text packet of 32 codes: position (20,100), then character slots padded with spaces;
		// 3+32 gives a 35-byte frame.
		int[] codes = new int[32];
		Arrays.fill(codes, ' ');
		codes[0] = 20;
		codes[1] = 100;
		codes[2] = 0xc0; // А
		codes[5] = 'B';
		Image expected = Image.createImage(pad.canvas.getWidth(), pad.canvas.getHeight());
		expected.getGraphics().drawString("А", 20, 100, Graphics.TOP | Graphics.LEFT);
		// The expected image draws in the default black, the colour that drawText sets.
		expected.getGraphics().drawString("B", 44, 100, Graphics.TOP | Graphics.LEFT);
		link.send(frame(4, codes));
		waitFor(() -> sameArea(expected, 20, 100, 40, 20));
		link.send(frame(2));
		waitFor(() -> pixel(40, 40) == WHITE && pixel(25, 108) == WHITE);

		// the peer going away disconnects the pad
		link.close();
		// Closing the peer's end makes the pad's pending receive fail, which must bring the pad
		// back to DISCONNECT.
		waitFor(() -> pad.getState() == BluePad.DISCONNECT);
	}

	@Test
	public void t4_receiveDataDropsPacketsShorterThanTheirHeaderSays() {
		// The pad is disconnected here, so receiveData is fed straight from the test thread.
		pad.receiveData(new byte[] {0, 2}, 0, 2);
		byte[] cut = frame(1, 10, 150, 60, 150, 0, 0, 0);
		pad.receiveData(cut, 0, cut.length - 1);
		pad.receiveData(frame(1, 10, 160, 60, 160, 255, 0, 0), 0, 10);
		// The valid red line at y=160 appears, which shows the pad still works after the bad
		// packets; only then is y=150 checked for no drawing.
		waitFor(() -> pixel(30, 160) == 0xff0000);
		assertEquals(WHITE, pixel(30, 150));
	}

	@Test
	public void t5_clientModeConnectsToThePeerServiceAndDisconnects() throws Exception {
		// The peer offers the service with the same number and MTUs that BluePadServer uses.
		L2CAPConnectionNotifier service = onPeer(() -> (L2CAPConnectionNotifier) Connector.open(
				"btl2cap://localhost:" + BluePad.MY_SERVICE_NUMBER + ";ReceiveMTU=672;TransmitMTU=672"));
		// acceptAndOpen blocks until the pad connects, so it waits in the background.
		Future<L2CAPConnection> accepted = peerFuture(() -> service.acceptAndOpen());
		command("Коннект", pad.canvas);
		choose(pad.clientServerList, 1); // Клиент
		// This first pass only checks the Отмена path: device list, then the client/server choice,
		// then the canvas.
		waitFor(() -> pad.display.getCurrent() == pad.deviceList);
		command("Отмена", pad.deviceList);
		waitFor(() -> pad.display.getCurrent() == pad.clientServerList);
		command("Отмена", pad.clientServerList);
		waitFor(() -> pad.display.getCurrent() == pad.canvas);

		// With the list emptied, seeing the peer again proves that Обновить ran a new inquiry.
		pad.deviceList.deleteAll();
		command("Обновить", pad.deviceList);
		waitFor(() -> indexOf(pad.deviceList, peerName) >= 0);
		command("Коннект", pad.canvas);
		choose(pad.clientServerList, 1); // Клиент
		choose(pad.deviceList, indexOf(pad.deviceList, peerName));
		L2CAPConnection link = accepted.get(30, TimeUnit.SECONDS);
		waitFor(() -> pad.getState() == BluePad.CONNECT);
		// a burst of strokes on this second connection arrives intact
		Image expected = Image.createImage(pad.canvas.getWidth(), pad.canvas.getHeight());
		// 100 vertical lines, x 20..119, are sent back to back with no waiting.
		for (int x = 20; x < 120; x++) {
			expected.getGraphics().drawLine(x, 100, x, 140);
			link.send(frame(1, x, 100, x, 140, 0, 0, 0));
		}
		// The area checked reaches past the lines on every side, so extra marks would fail the
		// check too.
		waitFor(() -> sameArea(expected, 0, 90, 130, 60));

		command("Дисконнект", pad.canvas);
		assertEquals(BluePad.DISCONNECT, pad.getState());
		try {
			// The pad closed the link, so the peer's receive fails with an IOException, wrapped by
			// the future.
			receive(link, 1);
			fail("the pad's Дисконнект should close the link");
		} catch (ExecutionException closed) {
			assertTrue(closed.getCause() instanceof IOException);
		}
		service.close();
	}

	@Test
	public void t6_aboutShowsAnAlert() {
		command("О проге", pad.canvas);
		waitFor(() -> pad.display.getCurrent() instanceof Alert);
	}

	@Test
	public void t7_exitEndsTheMidlet() throws Exception {
		// exitCommand is private, so reflection fetches the pad's own instance instead of building
		// a new Command.
		Field exit = BluePad.class.getDeclaredField("exitCommand");
		exit.setAccessible(true);
		Command exitCommand = (Command) exit.get(pad);
		onUi(() -> pad.commandAction(exitCommand, pad.canvas));
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != pad);
	}

	/** Runs on the host's event thread, where it runs commands and pointer events. */
	private static void onUi(Runnable job) {
		// The FutureTask lets the test thread wait for the job and see its failure, up to 30 s.
		FutureTask<Void> task = new FutureTask<Void>(job, null);
		pad.display.callSerially(task);
		try {
			task.get(30, TimeUnit.SECONDS);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void command(String label, Displayable d) {
		onUi(() -> pad.commandAction(new Command(label, Command.SCREEN, 1), d));
	}

	private static void choose(List list, int index) {
		onUi(() -> {
			list.setSelectedIndex(index, true);
			pad.commandAction(new Command("OK", Command.OK, 1), list);
		});
	}

	private static void stroke(int x1, int y1, int x2, int y2) {
		onUi(() -> {
			pad.canvas.pointerPressed(x1, y1);
			pad.canvas.pointerDragged(x2, y2);
		});
	}

	private static int indexOf(List list, String s) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(s)) {
				return i;
			}
		}
		return -1;
	}

	/** The canvas as it paints itself. */
	private static Image screen() {
		Image shot = Image.createImage(pad.canvas.getWidth(), pad.canvas.getHeight());
		// The painted image includes the status icon at (1,1)–(15,15), so the pixels checked stay
		// clear of that corner.
		pad.canvas.paint(shot.getGraphics());
		return shot;
	}

	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static boolean sameArea(Image expected, int x, int y, int w, int h) {
		int[] want = new int[w * h];
		int[] got = new int[w * h];
		// The scan length w packs the rows of the area one after another, so both arrays line up.
		expected.getRGB(want, 0, w, x, y, w, h);
		screen().getRGB(got, 0, w, x, y, w, h);
		return Arrays.equals(want, got);
	}

	/** A packet as BluePad frames it: two bytes of length, header included, then the command. */
	private static byte[] frame(int command, int... args) {
		byte[] packet = new byte[3 + args.length];
		// Only the low length byte is set and packet[0] stays 0, so frames must be under 256
		// bytes; frame(2) gives {0, 3, 2}.
		packet[1] = (byte) packet.length;
		packet[2] = (byte) command;
		for (int i = 0; i < args.length; i++) {
			// Casting keeps the low 8 bits, so 255 goes out as byte -1 and reads back as 255
			// unsigned.
			packet[3 + i] = (byte) args[i];
		}
		return packet;
	}

	/** The first bytes of the next packet that reaches the peer. */
	private static byte[] receive(L2CAPConnection link, int length) throws Exception {
		return onPeer(() -> {
			// A buffer of one receive MTU holds a whole packet; copyOf fills with zeros past the
			// received bytes.
			byte[] buf = new byte[link.getReceiveMTU()];
			link.receive(buf);
			return Arrays.copyOf(buf, length);
		});
	}

	private static void waitFor(BooleanSupplier condition) {
		// 30 s covers an emulated inquiry and service search with room to spare
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// Polled every 50 ms.
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	private static <T> T onPeer(Callable<T> job) throws Exception {
		// Waits at most 30 s; a peer job that hangs fails with a TimeoutException.
		return peerFuture(job).get(30, TimeUnit.SECONDS);
	}

	/** Runs a job on a thread of its own that uses the peer's emulated device. */
	private static <T> Future<T> peerFuture(Callable<T> job) {
		FutureTask<T> task = new FutureTask<T>(() -> {
			// Without this the thread would use the default stack, which is the pad's own device.
			BlueCoveImpl.setThreadBluetoothStackID(peerStack);
			return job.call();
		});
		new Thread(task).start();
		return task;
	}
}
