// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): the log provider that writes to android.util.Log.
package fm;

public class AndroidLogProvider extends LogProvider {
    public AndroidLogProvider(LogLevel level) {
        super(level);
    }

    public void log(LogLevel level, String message, Exception ex) {
        if (level == LogLevel.Debug) android.util.Log.d("fm", message, ex);
        else if (level == LogLevel.Info) android.util.Log.i("fm", message, ex);
        else if (level == LogLevel.Warn) android.util.Log.w("fm", message, ex);
        else android.util.Log.e("fm", message, ex);
    }
}
