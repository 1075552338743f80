/*
 * Drives the library screens end to end: the main menu, the scrolling group and title lists, the
 * reader's page turns and the multi-tap title search. The tests read public canvas fields to check
 * the results. The state numbers used here are 1 for the menu, 2 for groups, 5 for titles, 4 for
 * the reader and 6 for search. In documentInfo, element 2 is the page count.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LibraryTest extends PhoneCase {

	@Test
	public void firstEntryLoadsTheFirstDocumentOnPageOne() throws Exception {
		openMenuEntry(1);
		// Entry 1 is expected to pass through state 3 before reaching the reader in state 4.
		await(3);
		await(4);
		assertEquals(1, pageNumber());
		// /t/1.dat has 17 lines: pages of 8, 8 and 1.
		assertEquals("3", ((String[]) get("documentInfo"))[2]);
	}

	@Test
	public void groupListAndTitleListScrollAndRightSoftKeyGoesBack() throws Exception {
		openMenuEntry(2);
		await(2);
		press(times(DOWN, 40));
		// After 40 Downs the row stops at 7 and the offset at 26.
		assertEquals(7, menuState()[1]);
		assertEquals(26, menuState()[5]);
		press(times(UP, 40));
		assertEquals(1, menuState()[1]);
		assertEquals(0, menuState()[5]);
		press(times(DOWN, 40));
		press(SELECT);
		await(5);
		// Row 7 plus offset 26, less one, gives group 32, so both stopped on the last group.
		assertEquals(32, getInt("groupIndex"));
		assertEquals("Q", ((String[]) get("titles"))[0].substring(0, 1));
		press(RIGHT_SOFT);
		await(2);
		press(SELECT);
		await(5);
		// Selecting again from the group list opens a group of nine titles.
		assertEquals(9, ((String[]) get("titles")).length);
		press(times(DOWN, 12));
		assertEquals(7, menuState()[1]);
		// Row 7 plus offset 2, less one, is index 8, the last of the nine titles.
		assertEquals(2, menuState()[5]);
		press(times(UP, 7));
		assertEquals(1, menuState()[1]);
		assertEquals(1, menuState()[5]);
	}

	@Test
	public void titleOpensItsDocumentAndPagesTurnWithinIt() throws Exception {
		openTitle(1, 2);
		assertArrayEquals(new String[]{"1/d2", "lqBrVDE", "2"}, (String[]) get("documentInfo"));
		press(UP);
		// Up on page 1 leaves phase at 1, so no turn starts before the first page.
		assertEquals(1, getInt("phase"));
		press(DOWN);
		assertEquals(3, getInt("phase"));
		await(4);
		assertEquals(2, pageNumber());
		press(DOWN);
		// Down on the last of two pages starts no turn either.
		assertEquals(1, getInt("phase"));
		press(UP);
		assertEquals(4, getInt("phase"));
		await(4);
		assertEquals(1, pageNumber());
		press(RIGHT_SOFT);
		// Right soft key leaves the reader for the menu.
		await(1);
	}

	@Test
	public void eightLinesAndALineBreakAtTheEndFillOnePage() throws Exception {
		openTitle(1, 0);
		assertEquals("1", ((String[]) get("documentInfo"))[2]);
		Object page = get("currentPage");
		assertNull(page.getClass().getField("next").get(page));
	}

	@Test
	public void missingDocumentGoesBackToTheMenu() throws Exception {
		await(0);
		press(SELECT);
		await(1);
		// Swaps in a document path with no file and restarts loading, which must fall back to the
		// menu and not hang.
		canvas.getClass().getField("documentInfo").set(canvas, new String[]{"0/d99", ""});
		canvas.getClass().getMethod("setState", int.class).invoke(canvas, 3);
		await(1);
	}

	@Test
	public void searchTypesByMultiTapAndOpensTheMatchingTitle() throws Exception {
		openMenuEntry(3);
		await(6);
		press(SELECT);
		assertEquals(6, getInt("state"));
		assertEquals(1, getInt("phase"));
		press('3', '3');
		assertEquals("m", typed());
		// CLEAR removes the last letter, so the input ends as "lq".
		press(CLEAR, '3', '2', CLEAR, '2');
		assertEquals("lq", typed());
		press(SELECT);
		await(5);
		assertArrayEquals(new String[]{"lqzoVuw", "lqBrVDE"}, (String[]) get("titles"));
		// Each result row keeps its title's position in the group, here 1 and 2.
		assertArrayEquals(new int[]{1, 2}, (int[]) get("filteredIndices"));
		press(DOWN, SELECT);
		await(4);
		assertArrayEquals(new String[]{"1/d2", "lqBrVDE", "2"}, (String[]) get("documentInfo"));
	}

	@Test
	public void multiTapRunEndsAfterItsTimeout() throws Exception {
		openMenuEntry(3);
		await(6);
		press('3');
		long end = System.currentTimeMillis() + 5000;
		// Waits for menuState[4] to return to -1, which ends the pending tap.
		while (menuState()[4] != -1 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		press('3');
		// A second '3' after the timeout adds a new letter instead of cycling the first.
		assertEquals("ll", typed());
	}

	@Test
	public void rightSoftKeyGoesFromSearchResultsToTheMenu() throws Exception {
		openMenuEntry(3);
		await(6);
		press('3', SELECT);
		await(5);
		// One letter matches all three titles.
		assertArrayEquals(new int[]{0, 1, 2}, (int[]) get("filteredIndices"));
		press(RIGHT_SOFT);
		await(1);
	}

	@Test
	public void selectOnEmptySearchResultsIsIgnored() throws Exception {
		openMenuEntry(3);
		await(6);
		press('3', '4', SELECT);
		await(5);
		assertEquals(0, ((String[]) get("titles")).length);
		// SELECT on an empty result list opens nothing, so Right soft key still returns to the
		// menu.
		press(SELECT, RIGHT_SOFT);
		await(1);
	}

	private String typed() throws Exception {
		return ((String[]) get("inputText"))[0];
	}

	/**
	 * Opens title (0-based) of group (0-based) through the group list and the group's titles.
	 */
	private void openTitle(int group, int title) throws Exception {
		openMenuEntry(2);
		await(2);
		press(times(DOWN, group));
		press(SELECT);
		await(5);
		press(times(DOWN, title));
		press(SELECT);
		await(4);
	}

}
