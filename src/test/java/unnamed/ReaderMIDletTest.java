/*
 * Checks the MIDlet's top-level flow: the splash, movement through the five-entry menu, the about
 * page, exiting, and the rule that keys are dropped while a wipe runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ReaderMIDletTest extends PhoneCase {

	@Test
	public void opensOnTheSplashAndAnyKeyLeadsToTheMenu() throws Exception {
		await(0);
		press('7');
		await(1);
	}

	@Test
	public void menuMovesWithinItsFiveEntriesAndOpensTheirScreens() throws Exception {
		openMenuEntry(1);
		await(4);
		press(RIGHT_SOFT);
		await(1);
		press(UP);
		assertEquals(1, menuState()[1]);
		// Five Downs from entry 1 stop at entry 5, which shows the menu does not wrap.
		press(DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(5, menuState()[1]);
		press(UP, UP, UP, SELECT);
		await(2);
		press(RIGHT_SOFT);
		await(1);
		// Back in the menu, two Downs reach entry 3's search, so the cursor is expected to return
		// to entry 1.
		press(DOWN, DOWN, SELECT);
		await(6);
	}

	@Test
	public void aboutShowsTextAndLogoAndGoesBackToTheSplash() throws Exception {
		openMenuEntry(4);
		await(-2);
		Object about = get("aboutPage");
		Image page = (Image) about.getClass().getField("image").get(about);
		int[] pixel = new int[1];
		// The first glyph of texts[10] stands at the right margin of the first line.
		page.getRGB(pixel, 0, 1, 147, 15, 1, 1);
		assertEquals(0x202020, pixel[0] & 0xffffff);
		// This second sample lies lower on the page and is compared against a second expected
		// colour.
		page.getRGB(pixel, 0, 1, 88, 150, 1, 1);
		assertEquals(0xc8a050, pixel[0] & 0xffffff);
		press(RIGHT_SOFT);
		// Right soft key does nothing on the about page, and only Left soft key leaves it.
		assertEquals(-2, getInt("state"));
		press(LEFT_SOFT);
		await(0);
	}

	@Test
	public void exitEntryEndsTheMIDlet() throws Exception {
		openMenuEntry(5);
		awaitLauncher();
	}

	@Test
	public void keysAreIgnoredWhileAWipeRuns() throws Exception {
		openMenuEntry(1);
		await(4);
		// The second Down reaches the canvas while the first page turn's wipe runs.
		press(DOWN, DOWN);
		await(4);
		// Only one page turn happened, so the second Down was dropped.
		assertEquals(2, pageNumber());
	}

	private void awaitLauncher() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Waits until the emulator's launcher becomes the current MIDlet, which shows the reader
		// has ended.
		while (!MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher") && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

}
