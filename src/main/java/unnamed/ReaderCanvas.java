/*
 * Implements a glyph-based reader screen as one Canvas whose `paint` and `keyPressed` both
 * dispatch on the `state` field, with `phase` choosing between an opening wipe (0), waiting for
 * keys (1), a closing wipe (2) and, while reading, page turns (3 and 4). Key handlers either call
 * `setState` to switch at once or call `startTransition`, which records `nextState` and lets the
 * current screen's closing wipe call `setState` when it finishes. Text is drawn from right to left
 * with images from `glyphSet`. Each string first passes through the shared `charMapper`, whose
 * `indices` array every layout and width helper reads. A chosen document is read from a resource,
 * wrapped into a doubly linked chain of prerendered `PageNode` pages, and then browsed a page at a
 * time.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ReaderCanvas extends Canvas {

	/**
	 * Head of the page chain built in state 3; `next` and `previous` links join the pages in
	 * order.
	 */
	public PageNode firstPage;
	/**
	 * Page drawn in state 4, moved along the chain by the page-turn phases.
	 */
	public PageNode currentPage;
	/**
	 * Built on the first paint of state -2 and reused on later visits, so its layout runs only
	 * once.
	 */
	public PageNode aboutPage;
	public MIDlet midlet;
	public GlyphSet glyphSet;
	public Image splashImage;
	public Image backgroundImage;
	public Image logoImage;
	public int frameCounter = 0;
	/**
	 * Screen selector: -1 draws a loading message, 0 the splash image, 1 a five-item menu, 2 the
	 * group list, 3 loads a document, 4 shows pages, 5 lists titles, 6 takes typed input and -2
	 * shows the page held in `aboutPage`.
	 */
	public int state = -1;
	public int phase = 0;
	/**
	 * Pixel extent of the current wipe; it is halved each frame for the opening and closing wipes
	 * and grows by 32 each frame for page turns.
	 */
	public int transitionOffset = 0;
	/**
	 * Group chosen in state 2 or by search; it forms the resource folder name in `loadTitles` and
	 * in document paths.
	 */
	public int groupIndex = 0;
	public int nextState;
	/**
	 * Raised by `setState` and `startTransition` so that the first paint of a phase can set its
	 * starting values and then clear the flag.
	 */
	public boolean freshState = true;
	/**
	 * True when `titles` holds filtered search hits, which changes what the back key and the
	 * select key do in state 5.
	 */
	public boolean searchResults = false;
	/**
	 * For each search hit, its index in the full title list, so the hit opens the right document
	 * file.
	 */
	public int[] filteredIndices;
	public String[] menuItems;
	/**
	 * One-element holder for the typed search text in state 6.
	 */
	public String[] inputText;
	/**
	 * [0] is the resource name under /t/, [1] is the title drawn above the page and [2] is the
	 * page count as text, filled in after layout.
	 */
	public String[] documentInfo;
	// Per-screen values: [0] item count, [1] selected row (1-based), [2] highlight width,
	// [3] list top, [4] highlight target width, [5] scroll offset, [6] visible rows.
	// On the search screen [4] is the last digit key and [5] the letter index on that key.
	public int[] menuState;
	public String[] titles;
	public CharMapper charMapper = new CharMapper();
	/**
	 * Group labels listed in state 2; search also matches them against the first typed letter to
	 * pick `groupIndex`.
	 */
	public String[] groupLabels = {"k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "A", "B",
		"C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q"};
	public String[] texts = {"lNotlm", "FIm", "uwmlwP", "twOq", "oFmQwVtOlm", "qzoqO", "LDHlVBmwVJNQuUUU", "tlLQ",
		"ulzolNVsCwoVQOzH", "JLMPVMOwuVNEw5",
		"NwMVlHxlwVoFmQwVtOlmVQOxlwzQHWMsBOLVAwJoWzwxMQNVNwMVlHxlwVNOQNWlzoHluPVlxVlQNVNwMVlHxlwVwlQKlNVMQmlAuUWeefddicVVagbb"};
	/**
	 * Letters for each digit key, indexed by the key's digit and cycled by repeated presses in
	 * state 6.
	 */
	public String[][] keyLetters = {{"V"}, {"R", "S", "T", "U"}, {"q", "r", "s", "t"},
		{"l", "m", "n", "o", "p", "k"}, {"D", "E", "F", "G"}, {"z", "A", "B", "C"}, {"u", "v", "w", "x", "y"},
		{"O", "Q"}, {"M", "N", "P"}, {"H", "I", "J", "K", "L"}};
	/**
	 * Glyph strings for the digits 0 to 9, indexed by `toDigits`.
	 */
	public String[] digits = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};

	/**
	 * Each paint clears the screen to white, draws the current state and advances its wipe by one
	 * step, so an animation moves forward only as paints arrive.
	 */
	public final void paint(Graphics g) {
		// `frameCounter` cycles through 1 to 20; state 6 uses it to blink the cursor and to end a
		// pending multi-tap letter.
		if (frameCounter < 20) {
			frameCounter++;
		}
		else {
			frameCounter = 1;
		}
		System.gc();
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		switch (state) {
			case -2 :
				if (aboutPage == null) {
					aboutPage = new PageNode();
					aboutPage.graphics.setColor(0xffffff);
					aboutPage.graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					aboutPage.graphics.fillRect(0, getHeight() - 18, getWidth(), 18);
					int line = 1;
					int lineWidth = 0;
					charMapper.parse(texts[10]);
					// 126 is a breakable gap, 127 a forced line break
					for (int i = 0; i < charMapper.indices.length; i++) {
						// Because && binds tighter than ||, a line breaks either at a gap whose
						// next word would push the width past 126 pixels, or anywhere once the
						// line is already wider than 126. For example, a width of 100 plus a
						// 30-pixel word gives 130, which starts a new line.
						if (charMapper.indices[i] == 126 && lineWidth + widthToWordEnd(i) > 126 || lineWidth > 126) {
							lineWidth = 0;
							// Skips the whole run of gaps so that the new line does not begin with
							// blank space.
							for (line++; charMapper.indices[i] == 126 && i < charMapper.indices.length; i++)
								;
						}
						for (; charMapper.indices[i] == 127 && i < charMapper.indices.length; i++) {
							lineWidth = 0;
							line++;
						}

						// Text runs right to left: each glyph's right edge sits 25 pixels in from
						// the right edge, shifted left by the width already used on the line, and
						// each line is 18 pixels below the one before.
						aboutPage.graphics.drawImage(glyphSet.glyphs[charMapper.indices[i]], getWidth() - 25 - lineWidth - glyphSet.glyphs[charMapper.indices[i]].getWidth(), 10 + (line - 1) * 18, Graphics.TOP | Graphics.LEFT);
						lineWidth += glyphSet.glyphs[charMapper.indices[i]].getWidth();
					}
					aboutPage.graphics.setColor(0x813001);
					aboutPage.graphics.drawString("www.publisher.example", (getWidth() - aboutPage.graphics.getFont().stringWidth("www.publisher.example")) / 2, 180, Graphics.TOP | Graphics.LEFT);
					aboutPage.graphics.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, 135, Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(aboutPage.image, 0, 0, Graphics.TOP | Graphics.LEFT);
				switch (phase) {
					case 0 :
						// A closing wipe here ends in `setState(nextState)`. On this screen only
						// the select keys start one, and it targets state 0.
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						// The two triangles cover the screen and shrink as `transitionOffset`
						// halves. For a height of 208 the offsets run 104, 52, 26, 13, 6, 3, 1, 0,
						// and the following paint moves to phase 1.
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), transitionOffset);
						g.fillTriangle(0, getHeight(), getWidth(), getHeight(), 0, getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 1 :
						drawFromLeft(0, getHeight() - 18, texts[1], g);
						break;

					case 2 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						// The black rectangle grows downward as the uncovered height halves, and
						// it covers the whole screen when the offset reaches 0.
						g.fillRect(0, 0, getWidth(), getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							setState(nextState);
						}
						break;
				}
				break;

			case -1 :
				g.setColor(0);
				g.drawString("Loading...", getWidth() / 2 - 40, getHeight() / 2 - 10, Graphics.TOP
					| Graphics.LEFT);
				break;

			case 0 :
				g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				switch (phase) {
					case 0 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillRect(0, 0, getWidth(), transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 2 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillRect(0, 0, getWidth(), getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							setState(nextState);
						}
						break;
				}
				break;

			case 1 : {
				// The setup runs only on the first paint of the state and must come before the
				// phase 0 branch below, which clears `freshState`. Otherwise the arrays would
				// never be built.
				if (freshState && phase == 0) {
					menuState = new int[5];
					menuState[0] = 5;
					menuState[1] = 1;
					menuState[2] = 0;
					// Centres the five 20-pixel rows vertically.
					menuState[3] = (getHeight() - menuState[0] * 20) / 2;
					menuState[4] = getWidth() - 20;
					menuItems = new String[]{texts[8], texts[4], texts[5], texts[2], texts[3]};
				}
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.fillRect(0, getHeight() - 18, getWidth(), 18);
				if (menuState[0] != 0) {
					// The highlight grows 20 pixels per paint until it reaches the target width. A
					// key that moves the selection resets it to 0, so the growth replays on the
					// new row.
					if (menuState[2] < menuState[4]) {
						menuState[2] += 20;
					}
					g.setColor(0xff, 0xff, 0xff);
					// Keeps the bar centred inside the 10-pixel side margins while it grows.
					// `menuState[1]` is 1-based, so the first row's bar starts at the list top.
					g.fillRect(10 + (menuState[4] - menuState[2]) / 2, menuState[3] + menuState[1] * 20 - 20, menuState[2], 20);
				}
				g.setColor(0x5d5d5d);
				int i;
				for (i = 0; i < menuState[0]; i++) {
					g.drawLine(10, menuState[3] + i * 20, getWidth() - 10, menuState[3] + i * 20);
					drawCentered(menuState[3] + 1 + i * 20, menuItems[i], g);
				}

				// `i` equals the row count here, so this draws the rule under the last row.
				g.drawLine(10, menuState[3] + i * 20, getWidth() - 10, menuState[3] + i * 20);
				g.setColor(0xffffff);
				switch (phase) {
					case 0 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), transitionOffset);
						g.fillTriangle(0, getHeight(), getWidth(), getHeight(), 0, getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 1 :
						drawFromLeft(0, getHeight() - 18, texts[0], g);
						break;

					case 2 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillRect(0, 0, getWidth(), getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							setState(nextState);
						}
						break;
				}
				break;
			}

			case 2 : {
				if (freshState && phase == 0) {
					menuState = new int[6];
					menuState[0] = groupLabels.length;
					menuState[1] = 1;
					menuState[2] = 0;
					// Seven visible rows of 20 pixels each, the list raised above centre.
					menuState[3] = (getHeight() - 120) / 2 - 20;
					menuState[4] = getWidth() - 100;
					menuState[5] = 0;
					menuItems = groupLabels;
				}
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.fillRect(0, getHeight() - 18, getWidth(), 18);
				if (menuState[0] != 0) {
					if (menuState[2] < menuState[4]) {
						menuState[2] += 20;
					}
					g.setColor(0xff, 0xff, 0xff);
					g.fillRect(50 + (menuState[4] - menuState[2]) / 2, menuState[3] + menuState[1] * 20 - 20, menuState[2], 20);
				}
				g.setColor(0x5d5d5d);
				int i;
				// Always draws seven rows starting at the scroll offset, so the label list must
				// hold at least seven entries.
				for (i = 0; i < 7; i++) {
					g.drawLine(50, menuState[3] + i * 20, getWidth() - 50, menuState[3] + i * 20);
					drawCentered(menuState[3] + 1 + i * 20, menuItems[i + menuState[5]], g);
				}

				g.drawLine(50, menuState[3] + i * 20, getWidth() - 50, menuState[3] + i * 20);
				// Shows the absolute position, the visible row plus the scroll offset, next to the
				// total count.
				drawCentered(180, toDigits(menuState[1] + menuState[5], false) + "VlxV" + toDigits(menuState[0], false), g);
				g.setColor(0xffffff);
				switch (phase) {
					case 0 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), transitionOffset);
						g.fillTriangle(0, getHeight(), getWidth(), getHeight(), 0, getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 1 :
						drawFromLeft(0, getHeight() - 18, texts[0], g);
						drawRightAligned(getHeight() - 18, texts[1], g);
						break;

					case 2 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillRect(0, 0, getWidth(), getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							setState(nextState);
						}
						break;
				}
				break;
			}

			case 3 :
				if (freshState) {
					freshState = false;
					menuState = new int[1];
					menuState[0] = 0;
				}

				drawCentered(100, texts[6], g);
				// Counts ten paints before loading, so the message from `texts[6]` is drawn on
				// screen before the blocking read and layout start.
				if (menuState[0] < 10) {
					menuState[0]++;
				}
				else {
					try {
						InputStream document = Runtime.getRuntime().getClass().
							getResourceAsStream("/t/" + documentInfo[0] + ".dat");
						byte[] text = new byte[document.available()];
						document.read(text);
						document.close();
						int line = 1;
						firstPage = new PageNode();
						currentPage = firstPage;
						currentPage.graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						currentPage.pageNumber = 1;
						int pageCount = 1;
						int lineWidth = 0;
						// `new String(byte[])` decodes with the platform default encoding before
						// mapping the text to glyph indices.
						charMapper.parse(new String(text));

						Graphics pageGraphics = currentPage.graphics;
						// Lay the text out into pages of eight lines each
						for (int i = 0; i < charMapper.indices.length; i++) {
							if (charMapper.indices[i] == 126 && lineWidth + widthToWordEnd(i) > 126 || lineWidth > 126) {
								lineWidth = 0;
								for (line++; i < charMapper.indices.length && charMapper.indices[i] == 126; i++)
									;
							}
							for (; i < charMapper.indices.length && charMapper.indices[i] == 127; i++) {
								lineWidth = 0;
								line++;
							}
							// Gaps or line breaks that end the text leave nothing more to draw.
							if (i == charMapper.indices.length) {
								break;
							}

							if (line > 8) {
								line = 1;
								pageCount++;
								PageNode page = new PageNode();
								page.pageNumber = pageCount;
								page.previous = currentPage;
								currentPage.next = page;
								currentPage = page;
								currentPage.graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
								pageGraphics = currentPage.graphics;
							}
							pageGraphics.drawImage(glyphSet.glyphs[charMapper.indices[i]], getWidth() - 25 - lineWidth - glyphSet.glyphs[charMapper.indices[i]].getWidth(), 25 + (line - 1) * 18, Graphics.TOP | Graphics.LEFT);
							lineWidth += glyphSet.glyphs[charMapper.indices[i]].getWidth();
						}
						documentInfo[2] = String.valueOf(pageCount);
						// Rewinds to the first page so that reading always starts at page 1.
						currentPage = firstPage;
						setState(4);
					}
					catch (Exception exception) {
						exception.printStackTrace();
						// A document that cannot be read or laid out goes back to the menu, as
						// the reading screen's back key does.
						setState(1);
					}
				}
				break;

			case 4 :
				g.drawImage(currentPage.image, 0, 0, Graphics.TOP | Graphics.LEFT);
				// The title sits 7 pixels from the top and ends 25 pixels from the right edge.
				drawFromRight(25, 7, documentInfo[1], g);
				drawCentered(180, toDigits(currentPage.pageNumber, false) + "VlxV" + toDigits(Integer.parseInt(documentInfo[2]), false), g);
				switch (phase) {
					case 0 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), transitionOffset);
						g.fillTriangle(0, getHeight(), getWidth(), getHeight(), 0, getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 1 :
						drawRightAligned(getHeight() - 18, texts[1], g);
						break;

					case 2 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						// Reached after a backward turn. It reveals the previous page with the
						// triangle wipe and returns to phase 1 rather than leaving the state.
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), transitionOffset);
						g.fillTriangle(0, getHeight(), getWidth(), getHeight(), 0, getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 3 :
						if (freshState) {
							freshState = false;
							transitionOffset = 0;
						}
						// Covers the page from the top down, 32 pixels per paint. For a height of
						// 208 the offset reaches 224 on the seventh paint, and the next paint
						// swaps pages.
						g.fillRect(0, 0, getWidth(), transitionOffset);
						if (transitionOffset < getHeight()) {
							transitionOffset += 32;
						}
						else {
							// `freshState` is still false, so phase 0 halves from the offset this
							// slide ended on instead of resetting to the screen height.
							currentPage = currentPage.next;
							phase = 0;
						}
						break;

					case 4 :
						if (freshState) {
							freshState = false;
							transitionOffset = 0;
						}
						// Mirror of phase 3, covering the page from the bottom up before stepping
						// back a page.
						g.fillRect(0, getHeight() - transitionOffset, getWidth(), transitionOffset);
						if (transitionOffset < getHeight()) {
							transitionOffset += 32;
						}
						else {
							currentPage = currentPage.previous;
							phase = 2;
						}
						break;
				}
				break;

			case 5 : {
				if (freshState && phase == 0) {
					menuState = new int[7];
					menuState[0] = titles.length;
					// Shows at most seven rows; a shorter list shows all of its rows and never
					// scrolls.
					menuState[6] = menuState[0] < 7 ? menuState[0] : 7;
					menuState[1] = 1;
					menuState[2] = 0;
					// With no titles, `menuState[6]` is 0, so no rows are drawn and the highlight
					// is skipped.
					menuState[3] = (getHeight() - menuState[6] * 20) / 2 - 20;
					menuState[4] = getWidth() - 100;
					menuState[5] = 0;
					menuItems = titles;
				}
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.fillRect(0, getHeight() - 18, getWidth(), 18);
				if (menuState[0] != 0) {
					if (menuState[2] < menuState[4]) {
						menuState[2] += 20;
					}
					g.setColor(0xff, 0xff, 0xff);
					g.fillRect(50 + (menuState[4] - menuState[2]) / 2, menuState[3] + menuState[1] * 20 - 20, menuState[2], 20);
				}
				g.setColor(0x5d5d5d);
				int i;
				for (i = 0; i < menuState[6]; i++) {
					g.drawLine(50, menuState[3] + i * 20, getWidth() - 50, menuState[3] + i * 20);
					drawCentered(menuState[3] + 1 + i * 20, menuItems[i + menuState[5]], g);
				}

				g.drawLine(50, menuState[3] + i * 20, getWidth() - 50, menuState[3] + i * 20);
				drawCentered(180, toDigits(menuState[1] + menuState[5], false) + "VlxV" + toDigits(menuState[0], false), g);
				g.setColor(0xffffff);
				switch (phase) {
					case 0 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), transitionOffset);
						g.fillTriangle(0, getHeight(), getWidth(), getHeight(), 0, getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 1 :
						drawFromLeft(0, getHeight() - 18, texts[0], g);
						drawRightAligned(getHeight() - 18, texts[1], g);
						break;

					case 2 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillRect(0, 0, getWidth(), getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							setState(nextState);
						}
						break;
				}
				break;
			}

			case 6 : {
				if (freshState && phase == 0) {
					menuState = new int[6];
					menuState[0] = 2;
					menuState[1] = 1;
					menuState[2] = 0;
					menuState[3] = (getHeight() - menuState[0] * 20) / 2;
					// -1 means no digit key is pending, so the next digit starts a new letter.
					menuState[4] = -1;
					menuState[5] = 0;
					inputText = new String[]{""};
					menuItems = new String[]{texts[9], ""};
				}
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.fillRect(0, getHeight() - 18, getWidth(), 18);
				g.setColor(0x5d5d5d);
				int i;
				for (i = 0; i < menuState[0]; i++) {
					g.drawLine(50, menuState[3] + i * 20, getWidth() - 50, menuState[3] + i * 20);
					drawCentered(menuState[3] + 1 + i * 20, menuItems[i], g);
					if (i == 1) {
						// blinking cursor while no key is pending
						drawCentered(menuState[3] + 1 + i * 20,
							menuState[4] == -1
								? frameCounter > 10 ? inputText[0] + "W" : inputText[0] + "V"
								: inputText[0] + "V", g);
					}
				}

				g.drawLine(50, menuState[3] + i * 20, getWidth() - 50, menuState[3] + i * 20);
				// `frameCounter` passes 1 once every twenty paints. A key press sets it to 2, so a
				// pending letter is committed about nineteen paints after the last press.
				if (frameCounter == 1) {
					menuState[4] = -1;
					menuState[5] = 0;
				}
				g.setColor(0xffffff);
				switch (phase) {
					case 0 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), transitionOffset);
						g.fillTriangle(0, getHeight(), getWidth(), getHeight(), 0, getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							phase = 1;
						}
						break;

					case 1 :
						drawFromLeft(0, getHeight() - 18, texts[5], g);
						drawRightAligned(getHeight() - 18, texts[1], g);
						break;

					case 2 :
						if (freshState) {
							freshState = false;
							transitionOffset = getHeight();
						}
						g.fillRect(0, 0, getWidth(), getHeight() - transitionOffset);
						if (transitionOffset > 0) {
							transitionOffset /= 2;
						}
						else {
							setState(nextState);
						}
						break;
				}
				break;
			}
		}
	}

	/**
	 * Keys are handled only in phase 1, so presses during any wipe or page turn are ignored. Each
	 * state maps the select keys (-6 and -5), back (-7) and the selection moves (-1 up, -2 down).
	 */
	public final void keyPressed(int keyCode) {
		switch (state) {
			default :
				return;

			case -2 :
				if (phase != 1) {
					return;
				}
				if (keyCode == -6 || keyCode == -5) {
					startTransition(0);
				}
				break;

			case 0 :
				if (phase != 1) {
					return;
				}
				// Any key leaves the splash for the menu.
				startTransition(1);
				break;

			case 1 :
				if (phase != 1) {
					return;
				}
				switch (keyCode) {
					default :
						break;

					case -6 :
					case -5 :
						// Maps the 1-based row to an action: open document "1" with an empty
						// title, the group list, search, the page held in `aboutPage`, or exit.
						switch (menuState[1] - 1) {
							case 0 :
								documentInfo = new String[3];
								documentInfo[0] = "1";
								documentInfo[1] = "";
								startTransition(3);
								break;

							case 1 :
								startTransition(2);
								break;

							case 2 :
								startTransition(6);
								break;

							case 3 :
								startTransition(-2);
								break;

							case 4 :
								exit();
								break;
						}
						break;

					case -2 :
						if (menuState[1] < menuState[0]) {
							menuState[1]++;
							menuState[2] = 0;
						}
						break;

					case -1 :
						if (menuState[1] > 1) {
							menuState[1]--;
							menuState[2] = 0;
						}
						break;
				}
				break;

			case 2 :
				if (phase != 1) {
					return;
				}
				switch (keyCode) {
					default :
						break;

					case -7 :
						startTransition(1);
						break;

					case -6 :
					case -5 :
						try {
							// Turns the visible row into an absolute label index. For example,
							// offset 3 and row 2 give group 4.
							groupIndex = menuState[5] + menuState[1] - 1;
							loadTitles();
							searchResults = false;
							startTransition(5);
						}
						catch (Exception exception) {
							exception.printStackTrace();
						}
						break;

					case -2 :
						// Moves the highlight within seven rows, then scrolls while rows remain
						// below. With 33 labels the offset stops at 26.
						if (menuState[1] < 7) {
							menuState[1]++;
							menuState[2] = 0;
						}
						else if (menuState[5] < menuState[0] - 7) {
							menuState[5]++;
							menuState[2] = 0;
						}
						break;

					case -1 :
						if (menuState[1] > 1) {
							menuState[1]--;
							menuState[2] = 0;
						}
						else if (menuState[5] > 0) {
							menuState[5]--;
							menuState[2] = 0;
						}
						break;
				}
				break;

			case 4 :
				if (phase != 1) {
					return;
				}
				switch (keyCode) {
					case -7 :
						// Goes back to the menu at once, without a closing wipe.
						setState(1);
						break;

					case -2 :
						if (currentPage.next != null) {
							// `freshState` is not raised here, so the slide starts from the 0 left
							// by the finished opening wipe.
							phase = 3;
						}
						break;

					case -1 :
						if (currentPage.previous != null) {
							phase = 4;
						}
						break;
				}
				break;

			case 5 :
				if (phase != 1) {
					return;
				}
				switch (keyCode) {
					case -7 :
						if (searchResults) {
							startTransition(1);
						}
						else {
							startTransition(2);
						}
						break;

					case -6 :
					case -5 :
						// An empty list has no title to open.
						if (menuState[0] == 0) {
							break;
						}
						documentInfo = new String[3];
						if (searchResults) {
							// Search hits map back to their index in the full list, so the file
							// name matches the one the unfiltered list would use.
							documentInfo[0] = groupIndex + "/d" + filteredIndices[menuState[5] + menuState[1] - 1];
						}
						else {
							documentInfo[0] = groupIndex + "/d" + (menuState[5] + menuState[1] - 1);
						}
						documentInfo[1] = titles[menuState[5] + menuState[1] - 1];
						startTransition(3);
						break;

					case -2 :
						// Moves the row within the visible count, then scrolls only when the list
						// is longer than seven.
						if (menuState[1] < menuState[6]) {
							menuState[1]++;
							menuState[2] = 0;
						}
						else if (menuState[5] < menuState[0] - 7 && menuState[0] > 7) {
							menuState[5]++;
							menuState[2] = 0;
						}
						break;

					case -1 :
						if (menuState[1] > 1) {
							menuState[1]--;
							menuState[2] = 0;
						}
						else if (menuState[5] > 0 && menuState[0] > 7) {
							menuState[5]--;
							menuState[2] = 0;
						}
						break;
				}
				break;

			case 6 :
				if (phase != 1) {
					return;
				}
				switch (keyCode) {
					case -7 :
						startTransition(1);
						break;

					case -6 :
					case -5 :
						try {
							// An empty input makes `substring` throw, and the catch below keeps
							// the screen unchanged. If no label matches the first letter, `titles`
							// keeps whatever it held before.
							String firstLetter = inputText[0].substring(0, 1);
							for (int j = 0; j < groupLabels.length; j++) {
								if (groupLabels[j].compareTo(firstLetter) == 0) {
									groupIndex = j;
									loadTitles();
									break;
								}
							}

							// Counts matches first so the result arrays can be sized exactly, then
							// a second pass fills them in the same order.
							int matches = 0;
							for (int k = 0; k < titles.length; k++) {
								if (titles[k].startsWith(inputText[0])) {
									matches++;
								}
							}

							String[] matchingTitles = new String[matches];
							filteredIndices = new int[matches];
							matches = 0;
							for (int l = 0; l < titles.length; l++) {
								if (titles[l].startsWith(inputText[0])) {
									matchingTitles[matches] = titles[l];
									filteredIndices[matches] = l;
									matches++;
								}
							}

							titles = matchingTitles;
							searchResults = true;
							startTransition(5);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						break;

					default :
						// multi-tap text entry on the digit keys
						if (keyCode <= 57 && keyCode >= 48) {
							frameCounter = 2;
							if (inputText[0].length() <= 10) {
								// A new letter is added only below ten characters. Cycling a
								// pending letter is still allowed at ten, because it replaces the
								// last character instead of adding one.
								if (menuState[4] == -1 && inputText[0].length() < 10) {
									menuState[5] = 0;
									menuState[4] = Integer.parseInt(String.valueOf((char) keyCode));
									inputText[0] = inputText[0] + keyLetters[menuState[4]][menuState[5]];
								}
								else if (menuState[4] == Integer.parseInt(String.valueOf((char) keyCode))) {
									// Repeated presses step through the key's letters and wrap to
									// the first. The key for 2 has four letters, so a fifth press
									// shows the first again.
									if (menuState[5] < keyLetters[menuState[4]].length - 1) {
										menuState[5]++;
									}
									else {
										menuState[5] = 0;
									}

									inputText[0] = inputText[0].substring(0, inputText[0].length() - 1);
									inputText[0] = inputText[0] + keyLetters[menuState[4]][menuState[5]];
								}
								else if (inputText[0].length() < 10) {
									menuState[5] = 0;
									menuState[4] = Integer.parseInt(String.valueOf((char) keyCode));
									inputText[0] = inputText[0] + keyLetters[menuState[4]][menuState[5]];
								}
							}
						}
						if (keyCode == -8 && inputText[0].length() != 0) {
							inputText[0] = inputText[0].substring(0, inputText[0].length() - 1);
							// The next digit starts a new letter rather than cycling one now gone.
							menuState[4] = -1;
						}
						break;
				}
				break;
		}
	}

	/**
	 * Held keys act as repeated presses, so scrolling and letter cycling continue while a key is
	 * held.
	 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Clears the display before telling the platform the MIDlet has ended.
	 */
	private void exit() {
		Display.getDisplay(midlet).setCurrent(null);
		midlet.notifyDestroyed();
	}

	/**
	 * Sums glyph widths from the glyph after `i` up to the next gap or forced break, which is the
	 * width of the word that follows position `i`.
	 */
	private int widthToWordEnd(int i) {
		int j = 0;
		for (int k = i + 1; k < charMapper.indices.length && charMapper.indices[k] != 126 && charMapper.indices[k] != 127; k++) {
			j += glyphSet.glyphs[charMapper.indices[k]].getWidth();
		}

		return j;
	}

	/**
	 * Width in pixels of the string most recently parsed into `charMapper`, so it must be called
	 * right after `parse`.
	 */
	private int totalWidth() {
		int j = 0;
		for (int k = 0; k < charMapper.indices.length; k++) {
			j += glyphSet.glyphs[charMapper.indices[k]].getWidth();
		}
		return j;
	}

	/**
	 * Switches screens immediately and starts the new screen at its opening wipe.
	 */
	public final void setState(int i) {
		phase = 0;
		state = i;
		freshState = true;
	}

	/**
	 * The switch happens later, when the current screen's phase 2 wipe ends and calls
	 * `setState(nextState)`.
	 */
	private void startTransition(int i) {
		nextState = i;
		phase = 2;
		freshState = true;
	}

	// The glyphs are laid out from right to left
	private void drawFromLeft(int x, int y, String s, Graphics g) {
		charMapper.parse(s);
		int k = totalWidth();
		for (int l = 0; l < charMapper.indices.length; l++) {
			k -= glyphSet.glyphs[charMapper.indices[l]].getWidth();
			g.drawImage(glyphSet.glyphs[charMapper.indices[l]], x + k, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Same right-to-left order, but the text ends `margin` pixels short of the right edge of the
	 * screen.
	 */
	private void drawFromRight(int margin, int y, String s, Graphics g) {
		charMapper.parse(s);
		int i1 = totalWidth();
		int start = getWidth() - i1 - margin;
		for (int j1 = 0; j1 < charMapper.indices.length; j1++) {
			i1 -= glyphSet.glyphs[charMapper.indices[j1]].getWidth();
			g.drawImage(glyphSet.glyphs[charMapper.indices[j1]], start + i1, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Starts at half the leftover width, so the text is centred horizontally.
	 */
	private void drawCentered(int y, String s, Graphics g) {
		charMapper.parse(s);
		int j = totalWidth();
		int start = (getWidth() - j) / 2;
		for (int l = 0; l < charMapper.indices.length; l++) {
			j -= glyphSet.glyphs[charMapper.indices[l]].getWidth();
			g.drawImage(glyphSet.glyphs[charMapper.indices[l]], start + j, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * The text's right edge touches the right edge of the screen.
	 */
	private void drawRightAligned(int y, String s, Graphics g) {
		charMapper.parse(s);
		int l = totalWidth();
		int start = getWidth() - l;
		for (int k = 0; k < charMapper.indices.length; k++) {
			l -= glyphSet.glyphs[charMapper.indices[k]].getWidth();
			g.drawImage(glyphSet.glyphs[charMapper.indices[k]], start + l, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Writes a non-negative number in the glyph digit strings; when padded, a single digit
	 * gets a leading zero digit. Negative input would give a negative index.
	 */
	private String toDigits(int i, boolean padded) {
		// Builds the string from the last digit forward; for example, 123 becomes `digits[1]` +
		// `digits[2]` + `digits[3]`, and 0 gives `digits[0]` because the loop body runs once.
		String s = "";
		do {
			s = digits[i % 10] + s;
		}
		while ((i /= 10) != 0);
		if (padded && s.length() == 1) {
			return digits[0] + s;
		}
		return s;
	}

	// Each entry in n.dat is a length byte followed by that many bytes of title
	private void loadTitles() throws Exception {
		InputStream stream = Runtime.getRuntime().getClass().
			getResourceAsStream("/t/" + groupIndex + "/n.dat");
		int count = 0;
		// A return value of -1 marks the end of the stream. Each length byte is followed by a skip
		// of that many bytes.
		for (int l = stream.read(); l != -1; l = stream.read()) {
			stream.read(new byte[l]);
			count++;
		}
		stream.close();

		titles = new String[count];
		stream = Runtime.getRuntime().getClass().
			getResourceAsStream("/t/" + groupIndex + "/n.dat");
		for (int j = 0; j < count; j++) {
			byte[] title = new byte[stream.read()];
			stream.read(title);
			titles[j] = new String(title);
		}
		stream.close();

	}

}
