// Stand-in for the unidentified debug-only tool behind io.github.a.a (started only with a debugger attached): does nothing.
package io.github.a.a;

import android.content.Context;

public class DebugTool {
    private DebugTool() {
    }

    public static DebugTool with(Context context) {
        return new DebugTool();
    }

    public void start() {
    }
}
