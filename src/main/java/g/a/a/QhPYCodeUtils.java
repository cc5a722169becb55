package g.a.a;

import java.io.UnsupportedEncodingException;

/**
 * First pinyin letter of a Chinese character, found by its GB2312 code: the level-1 characters
 * are ordered by pinyin, so the code falls between the first codes of two initials.
 */
public final class QhPYCodeUtils {

    private static final int[] CODES = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB,
            0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    private static final String LETTERS = "abcdefghjklmnopqrstwxyz";

    private QhPYCodeUtils() {
    }

    /**
     * The pinyin initial of the first character for Chinese, the character itself otherwise
     * (Latin letters, digits, and Chinese outside the pinyin-ordered range).
     */
    public static String getFirstLetter(String str) {
        if (str == null || str.length() == 0)
            return "";
        String first = str.substring(0, 1);
        if (first.charAt(0) < 0x80)
            return first;
        try {
            byte[] b = first.getBytes("GB2312");
            if (b.length == 2) {
                int code = (b[0] & 0xff) << 8 | (b[1] & 0xff);
                for (int i = 0; i < LETTERS.length(); i++) {
                    if (code >= CODES[i] && code < CODES[i + 1])
                        return String.valueOf(LETTERS.charAt(i));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return first;
    }
}
