// Stand-in for Bukkit's Material: the blocks and items the plug-in, the console and the tests use.
package org.bukkit;

/**
 * Only these thirteen materials exist, so getMaterial gives null for any other name, such as
 * NETHERITE_INGOT, where Bukkit knows every vanilla material.
 */
public enum Material {
    AIR(true, false, false, 64),
    STONE(true, true, true, 64),
    DIRT(true, true, true, 64),
    GLASS(true, true, false, 64),
    CHEST(true, true, false, 64),
    TORCH(true, false, false, 64),
    WATER(true, false, false, 64),
    LAVA(true, false, false, 64),
    DIAMOND(false, false, false, 64),
    IRON_INGOT(false, false, false, 64),
    ENDER_PEARL(false, false, false, 16),
    DIAMOND_SWORD(false, false, false, 1),
    COMPASS(false, false, false, 64);

    private final boolean block;
    private final boolean solid;
    private final boolean occluding;
    private final int maxStackSize;

    Material(boolean block, boolean solid, boolean occluding, int maxStackSize) {
        this.block = block;
        this.solid = solid;
        this.occluding = occluding;
        this.maxStackSize = maxStackSize;
    }

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isOccluding() {
        return occluding;
    }

    public org.bukkit.block.data.BlockData createBlockData() {
        return this == CHEST ? new org.bukkit.block.data.type.Chest() : new org.bukkit.block.data.BlockData();
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
