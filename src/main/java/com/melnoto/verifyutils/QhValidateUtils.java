package com.melnoto.verifyutils;

import java.util.regex.Pattern;

public class QhValidateUtils {
    public static boolean isEmail(String s) {
        return s != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", s);
    }

    /**
     * An 11-digit mainland mobile number, e.g. 13812345678.
     */
    public static boolean isMobilePhone(String s) {
        return s != null && Pattern.matches("^1[3-9]\\d{9}$", s);
    }

    /**
     * A fixed-line number with optional area code and extension, e.g. 010-12345678 or 12345678.
     */
    public static boolean isPhone(String s) {
        return s != null && Pattern.matches("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$", s);
    }
}
