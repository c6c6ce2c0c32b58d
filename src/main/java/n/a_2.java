package n;

import androidx.arch.core.internal.SafeIterableMap;

import java.util.HashMap;
import java.util.Map;

public class a_2<K, V> extends SafeIterableMap<K, V> {
    /**
     * Maps keys to entries so get and contains are hash lookups. putIfAbsent and remove keep it in step.
     */
    private HashMap<K, SafeIterableMap.Entry<K, V>> s = new HashMap<>();

    // Leaves an existing mapping untouched and returns its value
    @Override
    public V putIfAbsent(K key, V value) {
        SafeIterableMap.Entry<K, V> entry = get(key);
        if (entry != null) {
            return entry.mValue;
        }
        s.put(key, put(key, value));
        return null;
    }

    @Override
    public V remove(K key) {
        V removed = super.remove(key);
        s.remove(key);
        return removed;
    }

    public Map.Entry<K, V> ceil(K key) {
        // Checked first because s.get gives null for an absent key.
        if (contains(key)) {
            return s.get(key).mPrevious;
        }
        return null;
    }

    public boolean contains(K key) {
        return s.containsKey(key);
    }

    @Override
    protected SafeIterableMap.Entry<K, V> get(K key) {
        return s.get(key);
    }
}
