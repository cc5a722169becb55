/*
 * Holds client-wide constants: a key string used for login encryption, a registration page URL
 * prefix, and three broadcast action names for logout, login result and user-info changes.
 */
package com.talrara.heqia.client.consts;

import com.talrara.heqia.core.utils.HqEEConstBase;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HqEEConsts extends HqEEConstBase {
    public static final String FLoginEncryptKey = "<login-encrypt-key>";
    /**
     * Callers append the code value right after "code="; nothing here encodes it.
     */
    public static final String FRegisterUrl = "https://register.example/reg.html?code=";
    public static final HqEEConsts.Companion Companion = new HqEEConsts.Companion((DefaultConstructorMarker) null);
    public static final String BROADCAST_LOGOUT = "heqia_logout";
    public static final String BROADCAST_LOGIN_RESULT = "heqia_loginresult";
    public static final String BROADCAST_USERINFO_CHANGE = "heqia_userinfo_changed";

    /**
     * Has no members of its own.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
