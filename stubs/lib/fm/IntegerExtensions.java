// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): int helpers.
package fm;

public class IntegerExtensions {
    public static String toString(int value) {
        return Integer.toString(value);
    }
}
