/*
 * Points a player's compass at the chest that ChestManager.findChestIdByOwner returns for them. It
 * reads the world name and block coordinates from that chest's section in chests.yml. It sends a
 * message instead when there is no chest or the world is not loaded, and otherwise sets the
 * compass target, adds a compass item and reports the coordinates.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Points a player's compass at their newest death chest.
 */
public class CompassManager {

    private final DeathChest plugin;

    public CompassManager(DeathChest plugin) {
        this.plugin = plugin;
    }

    public void giveCompass(Player player) {
        MessageManager messageManager = plugin.getMessageManager();
        String chestId = plugin.getChestManager().findChestIdByOwner(player.getUniqueId());
        if (chestId == null) {
            messageManager.sendMessage(player, "compass-no-chest");
            return;
        }

        ConfigurationSection chestData = plugin.getChestsConfig().getConfigurationSection("chests." + chestId);
        // The world is stored by name, so a world that is unloaded or renamed is not found and the
        // player is told so.
        World world = plugin.getServer().getWorld(chestData.getString("world"));
        if (world == null) {
            messageManager.sendMessage(player, "teleport-world-not-found");
            return;
        }

        // Uses whole block coordinates without the 0.5 offset, so CommandTest sees the target at
        // 0, 64, 0.
        Location target = new Location(world, chestData.getInt("x"), chestData.getInt("y"), chestData.getInt("z"));
        player.setCompassTarget(target);
        player.getInventory().addItem(new ItemStack(Material.COMPASS));
        // Each name is followed by its value, as MessageManager.format expects.
        messageManager.sendMessage(player, "compass-given",
                "%world%", world.getName(),
                "%x%", String.valueOf(target.getBlockX()),
                "%y%", String.valueOf(target.getBlockY()),
                "%z%", String.valueOf(target.getBlockZ()));
    }
}
