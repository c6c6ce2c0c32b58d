package app.analytics2;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a mutable map from entries. Unlike Map.ofEntries it accepts null values, and a repeated
 * key keeps the later value.
 */
public final class EntryMapBuilder {

    private EntryMapBuilder() {
    }

    @SafeVarargs
    public static <K, V> Map<K, V> ofEntries(Map.Entry<? extends K, ? extends V>... entries) {
        Map<K, V> map = new HashMap<>(entries.length * 2);
        for (Map.Entry<? extends K, ? extends V> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
