// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): ArrayList helpers.
package fm;

import java.util.ArrayList;
import java.util.Collections;

public class ArrayListExtensions {
    /** The list itself, for indexed access. */
    public static <T> ArrayList<T> getItem(ArrayList<T> list) {
        return list;
    }

    public static <T> int getCount(ArrayList<T> list) {
        return list.size();
    }

    public static <T> void removeAt(ArrayList<T> list, int index) {
        list.remove(index);
    }

    public static <T> void addRange(ArrayList<T> list, T[] items) {
        Collections.addAll(list, items);
    }
}
