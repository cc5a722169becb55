// Stand-in for Fresco (com.facebook.fresco:fresco): only initialize(Context); nothing in the app draws through Fresco.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    private Fresco() {
    }

    public static void initialize(Context context) {
    }
}
