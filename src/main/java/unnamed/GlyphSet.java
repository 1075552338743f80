package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The 128 glyph images, indexed by glyph index, cut from one strip of equal cells in /g.png.
 */
public final class GlyphSet {

	public Image[] glyphs = new Image[128];

	public GlyphSet() throws IOException {
		Image strip = Image.createImage("/g.png");
		// Integer division: a 1300-pixel strip gives 10-pixel cells, and the last 20 pixels go
		// unused.
		int w = strip.getWidth() / glyphs.length;
		for (int i = 0; i < glyphs.length; i++) {
			glyphs[i] = Image.createImage(strip, i * w, 0, w, strip.getHeight(), Sprite.TRANS_NONE);
		}
	}

}
