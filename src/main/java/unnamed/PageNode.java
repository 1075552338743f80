package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One laid-out page: an image as large as the canvas, with its graphics, linked to the pages
 * before and after it.
 */
public final class PageNode {

	/** The canvas size, set by the MIDlet once the canvas is full screen. */
	public static int width;
	public static int height;
	/**
	 * These initialisers read width and height, so both must be set before the first page is
	 * created.
	 */
	public Image image = Image.createImage(width, height);
	public Graphics graphics = image.getGraphics();
	public int pageNumber;
	public PageNode next;
	public PageNode previous;

}
