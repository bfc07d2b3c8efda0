package org.calrorio.livegee.common;

/**
 * Initial-sound (choseong) search: a keyword such as "ㅎㄱㄷ" finds "홍길동".
 */
public class HangulUtils {
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	private static final char[] INITIAL_SOUND = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ',
			'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	private static boolean isInitialSound(char c) {
		for (char i : INITIAL_SOUND) {
			if (i == c)
				return true;
		}
		return false;
	}

	/**
	 * Returns value with each Hangul syllable replaced by its initial consonant when the keyword
	 * holds initial consonants, otherwise value itself, so the caller can look for the keyword in
	 * the result. A null value gives "".
	 */
	public static String getHangulInitialSound(String value, String keyword) {
		if (value == null)
			return "";

		boolean initialSearch = false;
		for (int i = 0; i < keyword.length(); i++) {
			if (isInitialSound(keyword.charAt(i)))
				initialSearch = true;
		}
		if (!initialSearch)
			return value;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= HANGUL_BEGIN && c <= HANGUL_END)
				sb.append(INITIAL_SOUND[(c - HANGUL_BEGIN) / (21 * 28)]);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
