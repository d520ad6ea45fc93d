// Stand-in for Bukkit's Chest block state: its persistent data and custom name.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class Chest extends BlockState {
    private final PersistentDataContainer data;
    private String customName;

    Chest(Block block) {
        super(block);
        this.data = block.data.copy();
        this.customName = block.customName;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    @Override
    public boolean update() {
        if (!super.update()) {
            return false;
        }
        block.data = data.copy();
        block.customName = customName;
        return true;
    }
}
