import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Texts and system fonts. A text id is bank << 16 | id; bank b is the resource /t<b>, UTF-8, one
 * "id=text" per line, "\n" in a text is a line break, empty lines and lines starting with '#' are
 * skipped. Banks load on first use; a missing text reads as "".
 */
public final class FontUtil {
	/**
	 * 0 large bold (GAME OVER), 1 titles, 2 small, 3 body text.
	 */
	public static Font[] fonts;

	/**
	 * Keyed by the full text id, bank << 16 | id.
	 */
	private static Hashtable texts = new Hashtable();
	/**
	 * Banks already tried, including ones that were missing.
	 */
	private static Hashtable loadedBanks = new Hashtable();

	static {
		// The loading screen draws fonts[1] while loading stage 0 is still running.
		initFont();
	}

	public static void initFont() {
		Font[] list = new Font[4];
		list[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		list[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		list[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		list[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fonts = list;
	}

	/**
	 * Reads text bank /t<bank>. A bank already read is read again only if reload is set.
	 */
	public static synchronized void loadTexts(int bank, boolean reload) {
		Integer key = new Integer(bank);
		if (loadedBanks.containsKey(key) && !reload) {
			return;
		}
		try {
			// synchronized, so only one bank is read at a time.
			InputStream in = HG.instance.getClass().getResourceAsStream("/t" + bank);
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[512];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				// Decoded only once all bytes are read, so a UTF-8 character split across two
				// 512-byte reads stays whole.
				parse(bank, new String(out.toByteArray(), "UTF-8"));
			}
		} catch (Exception e) {
		}
		// Also when missing, so a missing bank is not looked for again on every lookup.
		loadedBanks.put(key, key);
	}

	private static void parse(int bank, String data) {
		int start = 0;
		while (start < data.length()) {
			int end = data.indexOf('\n', start);
			if (end < 0) {
				end = data.length();
			}
			String line = data.substring(start, end);
			// The last line may lack '\n'; it then ends at the end of the data.
			start = end + 1;
			// Strips the '\r' of CRLF line ends.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			// Only the first '=' separates, so a text may itself contain '='.
			int sep = line.indexOf('=');
			// sep <= 0 skips a line with no '=' or with an empty id.
			if (line.length() == 0 || line.charAt(0) == '#' || sep <= 0) {
				continue;
			}
			try {
				// The id is trimmed but the text is not. A line whose id is not a number is
				// skipped.
				int id = Integer.parseInt(line.substring(0, sep).trim());
				// A later line with the same id replaces the earlier one. The id must be 0..65535,
				// or it lands on another bank's key: bank 2, id 5 gives 131077.
				texts.put(new Integer(bank << 16 | id), unescape(line.substring(sep + 1)));
			} catch (NumberFormatException e) {
			}
		}
	}

	/** Turns the two characters "\n" into a line break. */
	private static String unescape(String s) {
		int i = s.indexOf("\\n");
		if (i < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		while (i >= 0) {
			sb.append(s.substring(start, i)).append('\n');
			start = i + 2;
			i = s.indexOf("\\n", start);
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	public static String getText(int id) {
		// Arithmetic shift: the bank is the upper 16 bits.
		int bank = id >> 16;
		if (!loadedBanks.containsKey(new Integer(bank))) {
			loadTexts(bank, false);
		}
		String s = (String) texts.get(new Integer(id));
		return s == null ? "" : s;
	}

	/** Replaces each {name} in the text by params.get(name). */
	public static String format(String text, Hashtable params) {
		if (text == null) {
			return "";
		}
		// Keys come in Hashtable order, so a value holding another {name} may or may not be
		// replaced.
		Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			String mark = "{" + name + "}";
			String value = params.get(name).toString();
			int i;
			while ((i = text.indexOf(mark)) >= 0) {
				text = text.substring(0, i) + value + text.substring(i + mark.length());
			}
		}
		return text;
	}

	/** Height of one line of the font. */
	public static int getFontHeight(int font) {
		// font is 0..3, an index into fonts.
		return fonts[font].getHeight();
	}

	public static int stringWidth(String s, Font font) {
		return font.stringWidth(s);
	}

	/** One line: line breaks become spaces, '|' marks are dropped. */
	public static String normalize(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				sb.append(' ');
			} else if (c != '|' && c != '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Word wrap into a Vector of lines. Breaks at '\n' (empty lines are kept); line i is at most
	 * lineWidths[i] wide while lineWidths has entries, then maxWidth. A word wider than its line
	 * is cut between characters.
	 */
	public static Vector wrapText(String text, Font font, int maxWidth, int[] lineWidths) {
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}
		int start = 0;
		while (true) {
			// Each '\n' starts a paragraph. An empty paragraph adds one empty line, so "" gives
			// one line and a trailing '\n' adds an empty last line.
			int end = text.indexOf('\n', start);
			String para = text.substring(start, end < 0 ? text.length() : end);
			if (para.length() == 0) {
				lines.addElement("");
			}
			int pos = 0;
			while (pos < para.length()) {
				int width = maxWidth;
				// lineWidths counts lines across all paragraphs, not within the current one.
				if (lineWidths != null && lines.size() < lineWidths.length) {
					width = lineWidths[lines.size()];
				}
				// the longest run of whole words from pos that fits
				int cut = -1;
				int i = pos;
				// i runs to para.length() inclusive, so the end of the paragraph counts as a
				// break.
				while (i <= para.length()) {
					if (i == para.length() || para.charAt(i) == ' ') {
						if (i > pos && font.stringWidth(para.substring(pos, i)) > width) {
							break;
						}
						cut = i;
						if (i == para.length()) {
							break;
						}
					}
					i++;
				}
				// Cutting at least one character guarantees progress even when the width is
				// narrower than one character.
				if (cut <= pos) {
					// no whole word fits: as many characters as fit, at least one
					cut = pos + 1;
					while (cut < para.length() && para.charAt(cut) != ' '
							&& font.stringWidth(para.substring(pos, cut + 1)) <= width) {
						cut++;
					}
				}
				lines.addElement(para.substring(pos, cut));
				pos = cut;
				// Spaces at a break are dropped, so a wrapped line never starts with one.
				while (pos < para.length() && para.charAt(pos) == ' ') {
					pos++;
				}
			}
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		return lines;
	}
}
