// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): array helpers.
package fm;

public class ArrayExtensions {
    public static <T> int getLength(T[] array) {
        return array.length;
    }
}
