// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): global helpers.
package fm;

import java.util.Objects;

public class Global {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
