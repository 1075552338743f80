package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator headless, presses keys through the emulator's event
 * queue and reads the canvas's public fields by reflection, since its class comes from the
 * emulator's class loader.
 */
public abstract class PhoneCase {

	/**
	 * Codes for the keys without a character; digit keys are sent as their characters, like '3'.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int SELECT = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int CLEAR = -8;
	public MIDlet midlet;
	public Display display;
	public Displayable canvas;

	@Before
	public final void start() throws Exception {
		Headless.main(new String[]{"unnamed.ReaderMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		long end = System.currentTimeMillis() + 10000;
		// Gives up after 10 s, and canvas may then stay null.
		while ((canvas = display.getCurrent()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	@After
	public final void stop() {
		// A MIDlet that already ended, as after the exit entry, is not destroyed again.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			midlet.notifyDestroyed();
		}
	}

	public final Object get(String field) throws Exception {
		return canvas.getClass().getField(field).get(canvas);
	}

	public final int getInt(String field) throws Exception {
		return ((Integer) get(field)).intValue();
	}

	public final int[] menuState() throws Exception {
		return (int[]) get("menuState");
	}

	public final int pageNumber() throws Exception {
		Object page = get("currentPage");
		return page.getClass().getField("pageNumber").getInt(page);
	}

	/**
	 * The key count times over, for press.
	 */
	public static int[] times(int key, int count) {
		int[] keys = new int[count];
		Arrays.fill(keys, key);
		return keys;
	}

	/**
	 * Posts the keys to the emulator's event queue and returns once the canvas has handled them,
	 * or the MIDlet has ended.
	 */
	public final void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		}
		CountDownLatch handled = new CountDownLatch(1);
		// The serial call queues behind the key events, so its countdown means they were handled.
		display.callSerially(handled::countDown);
		long end = System.currentTimeMillis() + 10000;
		// Stops waiting if the MIDlet ends, since its queue may never run the call; fails after 10
		// s.
		while (!handled.await(5, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == midlet) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	/**
	 * Waits until the canvas shows screen state idle, its wipes done (phase 1); the loading screen
	 * (3) has no wipes and stays in phase 0.
	 */
	public final void await(int state) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// await(3) waits for phase 0; every other state waits for phase 1.
		while (getInt("state") != state || getInt("phase") != (state == 3 ? 0 : 1)) {
			if (System.currentTimeMillis() > end) {
				fail("state " + getInt("state") + " phase " + getInt("phase") + ", not state " + state + " idle");
			}
			Thread.sleep(5);
		}
	}

	/**
	 * From the splash to the main menu, then down to the given 1-based entry and selects it.
	 */
	public final void openMenuEntry(int entry) throws Exception {
		await(0);
		press(SELECT);
		await(1);
		// Entry 1 needs no Down, as times gives an empty array for a count of 0.
		press(times(DOWN, entry - 1));
		press(SELECT);
	}

}
