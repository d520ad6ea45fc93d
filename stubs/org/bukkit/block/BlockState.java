// Stand-in for Bukkit's BlockState: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class BlockState {
    final Block block;
    final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public World getWorld() {
        return block.getWorld();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    /**
     * Writes the snapshot back; fails when the block has become another type since.
     */
    public boolean update() {
        return block.getType() == type;
    }
}
