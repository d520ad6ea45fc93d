// Stand-in for Bukkit's PersistentDataType: the BYTE type the plug-in tags chests with.
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {
    };
}
