/*
 * Builds a parameter map from exactly eight key-value pairs by wrapping each pair in a SimpleEntry
 * and handing the array, in argument order, to EntryMapBuilder.ofEntries. The result is a raw Map,
 * so callers get no key or value type checking.
 */
package app.analytics2;

import java.util.AbstractMap;
import java.util.Map;

public final class EventParams {
    /**
     * The unchecked warning comes from the raw Map.Entry array; callers with fewer than eight
     * pairs still have to pass all sixteen arguments.
     */
    @SuppressWarnings("unchecked")
    public static Map pairsToMap(
            Object key1, Object value1,
            Object key2, Object value2,
            Object key3, Object value3,
            Object key4, Object value4,
            Object key5, Object value5,
            Object key6, Object value6,
            Object key7, Object value7,
            Object key8, Object value8) {
    // Each odd argument is a key and the next one its value, so key1 maps to value1.
    return EntryMapBuilder.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry<Object, Object>(key1, value1),
                new AbstractMap.SimpleEntry<Object, Object>(key2, value2),
                new AbstractMap.SimpleEntry<Object, Object>(key3, value3),
                new AbstractMap.SimpleEntry<Object, Object>(key4, value4),
                new AbstractMap.SimpleEntry<Object, Object>(key5, value5),
                new AbstractMap.SimpleEntry<Object, Object>(key6, value6),
                new AbstractMap.SimpleEntry<Object, Object>(key7, value7),
                new AbstractMap.SimpleEntry<Object, Object>(key8, value8)});
    }
}
