package example.bluetooth;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing pad. The picture lives in an off-screen image, so it lasts across repaints and
 * screen changes; the status icon in the top-left corner shows the state of the link. The pen and
 * BluePad's reader thread draw on it at once, so each drawing call sets its colour and draws
 * under the canvas's lock.
 */
public class BluePadCanvas extends Canvas {
	private static int ICON_SIZE=14;
	private static int ERASER_SIZE=4;
	private BluePad pad;
	private Image picture;
	private Graphics pictureGraphics;
	private int penR=0;
	private int penG=0;
	private int penB=0;
	private boolean eraserMode=false;
	private int lastX;
	private int lastY;

	public BluePadCanvas(BluePad pad) {
		this.pad=pad;
		// The off-screen picture is created once, at the canvas size at construction. A new
		// mutable image starts out all white.
		picture=Image.createImage(getWidth(), getHeight());
		pictureGraphics=picture.getGraphics();
	}

	protected void paint(Graphics g) {
		g.drawImage(picture, 0, 0, Graphics.TOP|Graphics.LEFT);
		// red: disconnected, yellow: connecting, green: connected
		if (pad.getState()==BluePad.CONNECT) {
			g.setColor(0, 200, 0);
		} else if (pad.getState()==BluePad.CONNECTING) {
			g.setColor(230, 200, 0);
		} else {
			g.setColor(220, 0, 0);
		}
		// The icon is drawn over the picture on every paint, so strokes never cover it.
		g.fillArc(1, 1, ICON_SIZE, ICON_SIZE, 0, 360);
	}

	protected void pointerPressed(int x, int y) {
		lastX=x;
		lastY=y;
	}

	protected void pointerDragged(int x, int y) {
		if (eraserMode) {
			// This is a square of side 2*ERASER_SIZE centred on the pen: a drag at (50,80) sends
			// 46,76,54,84.
			eraseRect(x-ERASER_SIZE, y-ERASER_SIZE, x+ERASER_SIZE, y+ERASER_SIZE);
			pad.eraseRectRemote(x-ERASER_SIZE, y-ERASER_SIZE, x+ERASER_SIZE, y+ERASER_SIZE);
		} else {
			// Relies on pointerPressed having set lastX and lastY for the stroke.
			drawLine(lastX, lastY, x, y, penR, penG, penB);
			pad.drawLineRemote(lastX, lastY, x, y, penR, penG, penB);
		}
		lastX=x;
		lastY=y;
	}

	public void setPenColor(int r, int g, int b) {
		penR=r;
		penG=g;
		penB=b;
	}

	public void setEraserMode(boolean on) {
		eraserMode=on;
	}

	public synchronized void drawLine(int x1, int y1, int x2, int y2, int r, int g, int b) {
		pictureGraphics.setColor(r, g, b);
		pictureGraphics.drawLine(x1, y1, x2, y2);
		repaint();
	}

	public synchronized void eraseRect(int x1, int y1, int x2, int y2) {
		pictureGraphics.setColor(255, 255, 255);
		// fillRect takes a width and height, so the corners become sizes: 46..54 gives 8x8.
		pictureGraphics.fillRect(x1, y1, x2-x1, y2-y1);
		repaint();
	}

	public synchronized void clearScreen(boolean doRepaint) {
		pictureGraphics.setColor(255, 255, 255);
		pictureGraphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
		if (doRepaint) {
			repaint();
		}
	}

	public synchronized void drawText(String text, int x, int y) {
		pictureGraphics.setColor(0, 0, 0);
		pictureGraphics.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
		repaint();
	}

	public void repaintStatusIcon() {
		// The icon is filled from (1,1) with size ICON_SIZE and ends at 15, so ICON_SIZE+2 covers
		// it.
		repaint(0, 0, ICON_SIZE+2, ICON_SIZE+2);
	}
}
