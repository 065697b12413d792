package collections;

import java.util.TreeMap;

public class DuplicateKeyTreeMap<K, V> extends TreeMap<K, V> {
    private String tipText;

    // tipText is a format pattern that receives the duplicate key
    public DuplicateKeyTreeMap(String tipText) {
        this.tipText = tipText;
    }

    @Override
    public V put(K key, V value) {
        // A repeated key throws instead of overwriting, so a successful put always returns null.
        if (containsKey(key))
            throw new RuntimeException(String.format(tipText, key));
        return super.put(key, value);

    }
}
