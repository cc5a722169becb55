// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): math helpers.
package fm;

public class MathAssistant {
    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    public static long max(long a, long b) {
        return Math.max(a, b);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }
}
