// Stand-in for a Bukkit World: flat (solid ground up to y 63, air above, heights -64 to 320),
// recording block changes, drops, entities, particles and sounds. The server folder keeps the
// blocks that differ from the ground across a restart.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<String> effects = new ArrayList<>();
    final Set<String> loadedChunks = new HashSet<>();

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z,
                key -> new Block(this, x, y, z, ground(y)));
    }

    private Material ground(int y) {
        return y >= getMinHeight() && y <= 63 ? Material.STONE : Material.AIR;
    }

    /**
     * Stand-in only: the blocks that differ from the flat ground, as the server folder keeps them.
     */
    public List<Map<String, Object>> save() {
        return blocks.values().stream().filter(block -> block.getType() != ground(block.getY())).map(Block::save).collect(Collectors.toList());
    }

    /**
     * Stand-in only: puts back the blocks that save() gave.
     */
    public void load(List<Map<?, ?>> saved) {
        for (Map<?, ?> block : saved) {
            getBlockAt((Integer) block.get("x"), (Integer) block.get("y"), (Integer) block.get("z")).load(block);
        }
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item drop = new Item(item.clone());
        add(drop, location);
        Bukkit.getServer().print("drop " + item + " at " + location);
        return drop;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        try {
            return add(type.getDeclaredConstructor().newInstance(), location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    private <T extends Entity> T add(T entity, Location location) {
        entity.teleport(location);
        entities.add(entity);
        return entity;
    }

    /**
     * The entities that have not been removed.
     */
    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        record("particle " + particle + " x" + count + " at " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        record("sound " + sound + " at " + location);
    }

    /**
     * Stand-in only: the particles and sounds played so far.
     */
    public List<String> getEffects() {
        return effects;
    }

    private void record(String effect) {
        effects.add(effect);
        Bukkit.getServer().print(effect);
    }
}
