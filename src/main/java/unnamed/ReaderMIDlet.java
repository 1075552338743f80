package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the reader: shows the canvas on "Loading...", loads its art, then paints one frame
 * about every 50 ms, since the canvas's 20-frame cycle times its cursor blink and multi-tap.
 */
public final class ReaderMIDlet extends MIDlet implements Runnable {

	public ReaderCanvas canvas;
	/** The thread that paints the frames; pause and destroy clear it, which ends its loop. */
	public Thread loop;

	public final void startApp() {
		if (canvas == null) {
			canvas = new ReaderCanvas();
			canvas.midlet = this;
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
		}
		// Each start makes a new thread; an older one sees loop no longer pointing to it and
		// stops.
		loop = new Thread(this);
		loop.start();
	}

	public final void pauseApp() {
		loop = null;
	}

	public final void destroyApp(boolean unconditional) {
		loop = null;
	}

	public final void run() {
		try {
			// Loading runs only while the state is still -1; setState(0) below leaves it, so a
			// restart skips it.
			if (canvas.state == -1) {
				// Paints the loading screen first, since the image loads below block this thread.
				canvas.repaint();
				canvas.serviceRepaints();
				PageNode.width = canvas.getWidth();
				PageNode.height = canvas.getHeight();
				canvas.splashImage = Image.createImage("/splash.png");
				canvas.backgroundImage = Image.createImage("/background.png");
				canvas.logoImage = Image.createImage("/logo.png");
				canvas.glyphSet = new GlyphSet();
				canvas.setState(0);
			}
			while (loop == Thread.currentThread()) {
				canvas.repaint();
				canvas.serviceRepaints();
				Thread.sleep(50);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
