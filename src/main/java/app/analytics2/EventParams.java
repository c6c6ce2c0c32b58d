package app.analytics2;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Turns eight key and value argument pairs into one raw Map.
 */
public final class EventParams {
    /**
     * Without this, the raw Map and the raw Map.Entry array would raise unchecked warnings.
     */
    @SuppressWarnings("unchecked")
    public static Map pairsToMap(
            Object obj1, Object obj2,
            Object obj3, Object obj4,
            Object obj5, Object obj6,
            Object obj7, Object obj8,
            Object obj9, Object obj10,
            Object obj11, Object obj12,
            Object obj13, Object obj14,
            Object obj15, Object obj16) {
    // Each odd argument is a key and the next one its value, so obj1 maps to obj2.
    return EntryMapBuilder.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry<Object, Object>(obj1, obj2),
                new AbstractMap.SimpleEntry<Object, Object>(obj3, obj4),
                new AbstractMap.SimpleEntry<Object, Object>(obj5, obj6),
                new AbstractMap.SimpleEntry<Object, Object>(obj7, obj8),
                new AbstractMap.SimpleEntry<Object, Object>(obj9, obj10),
                new AbstractMap.SimpleEntry<Object, Object>(obj11, obj12),
                new AbstractMap.SimpleEntry<Object, Object>(obj13, obj14),
                new AbstractMap.SimpleEntry<Object, Object>(obj15, obj16)});
    }
}
