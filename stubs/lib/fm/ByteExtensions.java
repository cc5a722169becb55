// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): byte helpers (bytes read as unsigned).
package fm;

public class ByteExtensions {
    public static String toString(byte value) {
        return Integer.toString(value & 0xff);
    }
}
