// Stand-in for Bukkit's Block: one block of a stand-in world, with the tile data of a chest.
package org.bukkit.block;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type;
    PersistentDataContainer data = new PersistentDataContainer();
    String customName;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return type;
    }

    /**
     * Replacing a block drops its tile data.
     */
    public void setType(Material type) {
        this.type = type;
        data = new PersistentDataContainer();
        customName = null;
        Bukkit.getServer().print("block " + world.getName() + " " + x + " " + y + " " + z + " -> " + type);
    }

    public BlockState getState() {
        return type == Material.CHEST ? new Chest(this) : new BlockState(this);
    }

    public BlockData getBlockData() {
        return new BlockData();
    }

    public boolean isLiquid() {
        return type == Material.WATER || type == Material.LAVA;
    }

    /**
     * Stand-in only: the block as the server folder keeps it across a restart.
     */
    public Map<String, Object> save() {
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("x", x);
        saved.put("y", y);
        saved.put("z", z);
        saved.put("material", type.name());
        saved.put("name", customName);
        saved.put("tags", data.save());
        return saved;
    }

    /**
     * Stand-in only: takes back what save() gave, without printing a change.
     */
    public void load(Map<?, ?> saved) {
        type = Material.valueOf(String.valueOf(saved.get("material")));
        customName = (String) saved.get("name");
        data.load((Map<?, ?>) saved.get("tags"));
    }
}
