/*
 * Keeps one TextDisplay entity per chest id and shows the owner, the item count, the XP and the
 * time left. createHologram spawns a display and records it in the map, updateHologram changes the
 * text of a display that is already recorded, and the remove methods take displays out of both the
 * map and the world. recreateAllHolograms clears everything and rebuilds it from
 * ChestManager.getAllChests, and the plug-in calls it on enable.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.TextDisplay;

/**
 * Floating text above each death chest, one text display per chest id.
 */
public class HologramManager {

    private final DeathChest plugin;
    /**
     * Only displays spawned through this instance are tracked, and only tracked displays can be
     * updated or removed.
     */
    private final Map<String, TextDisplay> holograms = new HashMap<>();

    public HologramManager(DeathChest plugin) {
        this.plugin = plugin;
    }

    public void createHologram(String chestId, Location location, String ownerName, int secondsLeft, int itemCount, int storedXp) {
        World world = location.getWorld();
        // Places the text one block up from the block's centre; a chest at 0, 64, 0 gets its
        // display at 0.5, 65.5, 0.5.
        Location above = new Location(world, location.getBlockX() + 0.5, location.getBlockY() + 1.5, location.getBlockZ() + 0.5);
        TextDisplay display = world.spawn(above, TextDisplay.class);
        display.setText(text(ownerName, secondsLeft, itemCount, storedXp));
        holograms.put(chestId, display);
    }

    public void updateHologram(String chestId, String ownerName, long secondsLeft, int itemCount, int storedXp) {
        TextDisplay display = holograms.get(chestId);
        // Chest ids without a display are ignored, for example a chest whose world was not loaded
        // at rebuild time.
        if (display != null) {
            display.setText(text(ownerName, secondsLeft, itemCount, storedXp));
        }
    }

    public void removeHologram(String chestId) {
        // Takes the display out of the map first, so a second call for the same id finds nothing
        // and does nothing.
        TextDisplay display = holograms.remove(chestId);
        if (display != null) {
            display.remove();
        }
    }

    public void removeAllHolograms() {
        holograms.values().forEach(TextDisplay::remove);
        holograms.clear();
    }

    /**
     * Rebuilds one hologram for each stored chest whose world is loaded.
     */
    public void recreateAllHolograms() {
        // Clearing first means a reload rebuilds the displays rather than adding more; CommandTest
        // expects two displays for two chests.
        removeAllHolograms();
        for (ChestManager.ChestInfo chest : plugin.getChestManager().getAllChests()) {
            World world = plugin.getServer().getWorld(chest.worldName);
            // A chest in a world that is not loaded gets no display.
            if (world != null) {
                createHologram(chest.chestId, new Location(world, chest.x, chest.y, chest.z), chest.ownerName,
                        (int) chest.timeRemaining, chest.itemCount, chest.storedXp);
            }
        }
    }

    private String text(String ownerName, long secondsLeft, int itemCount, int storedXp) {
        // The text has three lines with § colour codes, for example "Steve's Death Chest", then
        // "Items: 3 XP: 120", then "Time left: 4m 5s".
        return "§e" + ownerName + "'s Death Chest\n§7Items: §f" + itemCount + " §7XP: §f" + storedXp
                + "\n§7Time left: §f" + plugin.getMessageManager().formatTime(secondsLeft);
    }
}
