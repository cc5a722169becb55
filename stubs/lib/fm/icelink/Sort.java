// Stand-in for the IceLink 2 SDK (fm.icelink, Frozen Mountain, commercial, not published): list sorting with a comparer.
package fm.icelink;

import fm.DoubleFunction;

import java.util.ArrayList;

public class Sort {
    public static <T> void quickSort(ArrayList<T> list, final DoubleFunction<T, T, CompareResult> comparer) {
        list.sort((a, b) -> {
            CompareResult r = comparer.invoke(a, b);
            return r == CompareResult.Negative ? -1 : r == CompareResult.Positive ? 1 : 0;
        });
    }
}
