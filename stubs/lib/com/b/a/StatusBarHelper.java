// Stand-in for the unidentified status-bar helper library behind com.b.a (probably ImmersionBar): keeps the window's status bar as it is.
package com.b.a;

import android.app.Activity;

public class StatusBarHelper {
    private StatusBarHelper() {
    }

    public static StatusBarHelper with(Activity activity) {
        return new StatusBarHelper();
    }

    public void init() {
    }
}
