package com.talrara.heqia.chat.controls.emoji;

import e.f.b.d_2;
import e.f.b.f_2;
import e.f.b.k;
import e.j.g_2;

import java.util.Arrays;

/**
 * Emoji entry whose code has the form "[emoji<no>]"; no and code are both worked out on first read
 * and then kept in their fields.
 */
public final class HqEmoji {
    public static final Companion Companion = new Companion(null);
    private int id;
    private String character;
    private String faceName;
    private String no;
    private String code;

    public HqEmoji() {
    }

    public final int getId() {
        return id;
    }

    public final void setId(int p) {
        id = p;
    }

    public final String getCharacter() {
        return character;
    }

    public final void setCharacter(String p) {
        character = p;
    }

    public final String getFaceName() {
        return faceName;
    }

    public final void setFaceName(String p) {
        faceName = p;
    }

    public final String getNo() {
        if (no != null && !f_2.a(no, ""))
            return this.no;

        // derive the number from the face name by stripping the "emoji" prefix
        if (faceName == null || f_2.a(faceName, ""))
            return this.no;

        no = g_2.a(faceName, "emoji", "", false, 4, null);
        return no;
    }

    public final void setNo(String p) {
        no = p;
    }

    /**
     * The code is computed only while it is null, so calling setNo after the first getCode does
     * not change the code returned.
     */
    public final String getCode() {
        if (code == null)
            code = Companion.getCodeByNo(getNo());

        return code;
    }

    public static final class Companion {
        private Companion() {
        }

        ;

        public Companion(d_2 defaultConstructorMarker) {
            this();
        }

        /**
         * The %s placeholder turns no into text as is: "12" gives "[emoji12]", and a null no gives
         * "[emojinull]".
         */
        public final String getCodeByNo(String no) {
            k p = k.a;
            Object[] objArr = new Object[]{no};
            String strFmt = String.format("[emoji%s]", Arrays.copyOf(objArr, objArr.length));
            f_2.a(strFmt, "java.lang.String.format(format, *args)");
            return strFmt;
        }

        public final String getNoByCode(String code) {
            f_2.b(code, "code");
            return g_2.a(g_2.a(code, "[emoji", "", false, 4, null), "]", "", false, 4, null);
        }
    }
}
