// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): .NET-style string helpers.
package fm;

public class StringExtensions {
    /** Replaces {0}, {1}, … with the arguments. */
    public static String format(String format, Object... args) {
        String result = format;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public static String join(String separator, String[] values) {
        return String.join(separator, values);
    }
}
