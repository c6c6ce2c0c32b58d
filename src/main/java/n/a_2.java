package n;

import java.util.HashMap;
import java.util.Map;

public class a_2<K, V> extends b_2<K, V> {
    /**
     * Maps keys to entries so f and contains are hash lookups. o and q keep it in step.
     */
    private HashMap<K, b_2.c_2<K, V>> s = new HashMap<>();

    // Leaves an existing mapping untouched and returns its value
    @Override
    public V o(K key, V value) {
        b_2.c_2<K, V> entry = f(key);
        if (entry != null) {
            return entry.p;
        }
        s.put(key, k(key, value));
        return null;
    }

    @Override
    public V q(K key) {
        V removed = super.q(key);
        s.remove(key);
        return removed;
    }

    public Map.Entry<K, V> r(K key) {
        // Checked first because s.get gives null for an absent key.
        if (contains(key)) {
            return s.get(key).r;
        }
        return null;
    }

    public boolean contains(K key) {
        return s.containsKey(key);
    }

    @Override
    protected b_2.c_2<K, V> f(K key) {
        return s.get(key);
    }
}
