/*
 * Maps a string to one of ten fixed RGB colors so that the same text always gets the same color.
 * The companion holds the logic, and the static getRandomColor only forwards to it. The palette is
 * a shared static array, and setColors replaces it for every later caller.
 */
package com.talrara.apps.homework.utils;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;

public final class HqHomeworkColorUtils {
    public static final Companion Companion = new Companion(null);

    /**
     * Holds ten entries, one for each index that i % 10 in getRandomColor can produce.
     */
    private static Integer[] colors = new Integer[]{
            Color.rgb(147, 204, 171),
            Color.rgb(145, 197, 212),
            Color.rgb(133, 160, 214),
            Color.rgb(227, 141, 141),
            Color.rgb(211, 154, 198),
            Color.rgb(124, 191, 222),
            Color.rgb(114, 191, 196),
            Color.rgb(172, 196, 114),
            Color.rgb(220, 199, 117),
            Color.rgb(235, 178, 127)
    };

    public static int getRandomColor(String text) {
        return Companion.getRandomColor(text);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Integer[] getColors() {
            return HqHomeworkColorUtils.colors;
        }

        /**
         * Rejects a null text with an exception, encodes it as UTF-8, XORs the bytes and takes the
         * result modulo 10. Masking each byte with 255 keeps it in 0..255, so the index is never
         * negative even for non-ASCII bytes. For "ab", 97 ^ 98 = 3, which picks rgb(227, 141,
         * 141). Empty text leaves i at 0 and picks the first color.
         */
        public final int getRandomColor(String text) {
            Intrinsics.checkParameterIsNotNull(text, "text");
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkExpressionValueIsNotNull(charset, "Charset.forName(charsetName)");
            byte[] bytes = text.getBytes(charset);
            Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
            // XOR of all bytes picks a stable color for the same text
            int i = 0;
            for (byte b : bytes) {
                i ^= b & 255;
            }
            return getColors()[i % 10];
        }

        /**
         * The array set here must hold at least ten entries, because getRandomColor reads indexes
         * up to 9.
         */
        public final void setColors(Integer[] newColors) {
            Intrinsics.checkParameterIsNotNull(newColors, "<set-?>");
            HqHomeworkColorUtils.colors = newColors;
        }
    }
}
