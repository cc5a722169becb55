/*
 * Models one chat emoji whose number, face name and bracketed code are tied together. A face name
 * such as "emoji12" yields number "12", which the companion formats as the code "[emoji12]" and
 * can strip back to "12". The number and code are derived on first read and cached in their
 * fields. Because of that cache, setting faceName after they were read does not change them.
 */
package com.talrara.heqia.chat.controls.emoji;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

import java.util.Arrays;

public final class HqEmoji {
    public static final Companion Companion = new Companion(null);
    /**
     * Static forward, so Java callers can skip the Companion instance.
     */
    public static String getCodeByNo(String no) { return Companion.getCodeByNo(no); }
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
        // Both null and empty count as an unset number. When faceName is also null or empty, the
        // stored value is returned as it is.
        if (no != null && !Intrinsics.areEqual(no, ""))
            return this.no;

        // derive the number from the face name by stripping the "emoji" prefix
        if (faceName == null || Intrinsics.areEqual(faceName, ""))
            return this.no;

        // Removes every occurrence, case-sensitively, and stores the result, so later reads skip
        // this step.
        no = StringsKt.replace(faceName, "emoji", "", false);
        return no;
    }

    public final void setNo(String p) {
        no = p;
    }

    public final String getCode() {
        // Only null triggers derivation, so an empty code set through setCode is kept as it is.
        if (code == null)
            code = Companion.getCodeByNo(getNo());

        return code;
    }

    public final void setCode(String p) {
        code = p;
    }

    public static final class Companion {
        private Companion() {
        }

        ;

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getCodeByNo(String no) {
            StringCompanionObject p = StringCompanionObject.INSTANCE;
            Object[] objArr = new Object[]{no};
            String strFmt = String.format("[emoji%s]", Arrays.copyOf(objArr, objArr.length));
            Intrinsics.checkExpressionValueIsNotNull(strFmt, "java.lang.String.format(format, *args)");
            return strFmt;
        }

        public final String getNoByCode(String code) {
            Intrinsics.checkParameterIsNotNull(code, "code");
            // Removes every "[emoji" and "]", not only the outer ones, so "[emoji12]" gives "12".
            return StringsKt.replace(StringsKt.replace(code, "[emoji", "", false), "]", "", false);
        }
    }
}
