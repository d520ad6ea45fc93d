// Stand-in for Bukkit's Inventory: numbered slots, null when empty.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    /**
     * Fills similar stacks up to their stack size first, then empty slots. Returns what did not
     * fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (item.isSimilar(slots[slot])) {
                    int moved = Math.min(amount, item.getMaxStackSize() - slots[slot].getAmount());
                    if (moved > 0) {
                        slots[slot].setAmount(slots[slot].getAmount() + moved);
                        amount -= moved;
                    }
                }
            }
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] == null) {
                    int moved = Math.min(amount, item.getMaxStackSize());
                    // Only type and amount are copied here; Bukkit clones the stack, keeping its
                    // meta.
                    slots[slot] = new ItemStack(item.getType(), moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                // Bukkit hands back the argument itself, amount reduced; this gives a new plain
                // stack.
                leftover.put(i, new ItemStack(item.getType(), amount));
            }
        }
        return leftover;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public String toString() {
        List<String> items = new ArrayList<>();
        for (ItemStack item : slots) {
            if (item != null) {
                items.add(item.toString());
            }
        }
        return "\"" + title + "\" (" + slots.length + " slots): " + String.join(", ", items);
    }
}
