package unnamed;

/**
 * Maps a text to glyph indices: V is the breakable gap 126, a newline the forced line break 127,
 * and every other character its own code.
 */
public final class CharMapper {

	public int[] indices;

	public final void parse(String s) {
		// One index per character, so an empty string gives an empty array and the length always
		// matches.
		indices = new int[s.length()];
		for (int i = 0; i < indices.length; i++) {
			char c = s.charAt(i);
			// A literal V never reaches glyph 86; it always becomes the gap 126.
			if (c == 'V') {
				indices[i] = 126;
			}
			else if (c == '\n') {
				indices[i] = 127;
			}
			else {
				indices[i] = c;
			}
		}
	}

}
