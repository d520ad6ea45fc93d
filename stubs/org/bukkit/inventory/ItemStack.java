// Stand-in for Bukkit's ItemStack: a material and an amount, serialized to a map and back.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;

/**
 * With no equals here, two stacks match only when they are the same object, while Bukkit's equals
 * compares type, amount and meta.
 */
public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.getMaterial(String.valueOf(map.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown material " + map.get("type"));
        }
        return new ItemStack(type, map.get("amount") instanceof Number amount ? amount.intValue() : 1);
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
