package sellemex.tools;

/**
 * Text checks used to pick fonts for reports: whether a text holds Chinese, Japanese or Korean
 * characters.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * True when the text holds at least one CJK character (ideographs, kana, hangul, CJK
	 * punctuation or full width forms).
	 */
	public static boolean isStringCJK(String text) {
		// null counts as holding no CJK.
		if (text == null) {
			return false;
		}
		// Steps by code point, so ideographs outside the BMP (surrogate pairs) are tested as one
		// character.
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			Character.UnicodeScript script = Character.UnicodeScript.of(cp);
			Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
			if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
					|| script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
					|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
					|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/**
	 * True when any of the texts holds a CJK character.
	 */
	public static boolean isAnyStringCJK(String... texts) {
		if (texts != null) {
			for (String t : texts) {
				if (isStringCJK(t)) {
					return true;
				}
			}
		}
		return false;
	}
}
