// Stand-in for Bukkit's PersistentDataContainer: typed values by NamespacedKey on an entity or item meta.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.NamespacedKey;

/**
 * Bukkit's is an interface; this class stores values as given, unconverted.
 */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /** Server side: an empty container. */
    public PersistentDataContainer() {}

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }

    public boolean has(NamespacedKey key, PersistentDataType<?> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    /** The value, or null when the key is missing or holds another type. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        // A value of another type gives null here, unlike Bukkit, which throws
        // IllegalArgumentException.
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    /** Server side. */
    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    /** e.g. shopmaster:shopmaster_shop_id=1, others joined by ", ". */
    @Override
    public String toString() {
        return values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
    }
}
