// Stand-in for Bukkit's Chunk: a 16x16 column of a world that is loaded on demand.
package org.bukkit;

public class Chunk {
    private final World world;
    private final String key;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.key = x + "," + z;
    }

    public boolean isLoaded() {
        return world.loadedChunks.contains(key);
    }

    public boolean load() {
        world.loadedChunks.add(key);
        return true;
    }
}
