// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): HashMap helpers.
package fm;

import java.util.HashMap;

public class HashMapExtensions {
    /** The map itself, for keyed access. */
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map) {
        return map;
    }

    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value) {
        if (map.containsKey(key)) {
            value.setValue(map.get(key));
            return true;
        }
        value.setValue(null);
        return false;
    }
}
