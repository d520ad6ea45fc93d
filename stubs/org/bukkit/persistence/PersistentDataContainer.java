// Stand-in for Bukkit's PersistentDataContainer: tagged values on a block's tile data.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        values.put(key, value);
    }

    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        return values.containsKey(key);
    }

    /**
     * Stand-in only: the copy a block state takes and writes back.
     */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /**
     * Stand-in only: the values by "namespace:key", as the server folder keeps them.
     */
    public Map<String, Object> save() {
        Map<String, Object> saved = new HashMap<>();
        values.forEach((key, value) -> saved.put(key.toString(), value));
        return saved;
    }

    /**
     * Stand-in only: takes back what save() gave; the only type, BYTE, comes back as a number.
     */
    public void load(Map<?, ?> saved) {
        saved.forEach((key, value) -> {
            String[] parts = String.valueOf(key).split(":", 2);
            values.put(new NamespacedKey(parts[0], parts[1]), ((Number) value).byteValue());
        });
    }
}
