// Stand-in for Bukkit's PersistentDataType: the kind of value stored under a key (ShopMaster stores integers).
package org.bukkit.persistence;

/**
 * Bukkit's is an interface; only INTEGER here.
 */
public final class PersistentDataType<T> {
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) { this.type = type; }

    /** Server side: the Java type of the values. */
    public Class<T> getComplexType() { return type; }
}
