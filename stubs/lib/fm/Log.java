// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): the static logger.
package fm;

public class Log {
    private static LogProvider provider;

    public static void setProvider(LogProvider value) {
        provider = value;
    }

    private static void write(LogLevel level, String message, Exception ex) {
        LogProvider p = provider;
        if (p != null && level.ordinal() >= p.getLevel().ordinal()) {
            p.log(level, message, ex);
        }
    }

    public static void info(String message) {
        write(LogLevel.Info, message, null);
    }

    public static void infoFormat(String format, Object... args) {
        write(LogLevel.Info, StringExtensions.format(format, args), null);
    }

    public static void error(String message, Exception ex) {
        write(LogLevel.Error, message, ex);
    }
}
