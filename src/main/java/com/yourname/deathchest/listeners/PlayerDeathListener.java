package com.yourname.deathchest.listeners;

import com.yourname.deathchest.DeathChest;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Moves a dying player's drops and dropped XP into a death chest.
 */
public class PlayerDeathListener implements Listener {

    private final DeathChest plugin;

    public PlayerDeathListener(DeathChest plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        List<ItemStack> items = new ArrayList<>(event.getDrops());
        int storedXp = event.getDroppedExp();
        if (items.isEmpty() && storedXp <= 0) {
            return;
        }

        // Taken off the event so they don't fall on the ground as well.
        event.getDrops().clear();
        event.setDroppedExp(0);
        boolean isPaid = plugin.getWorldSettings(player.getWorld()).getEconomyCost() > 0;
        plugin.getChestManager().createDeathChest(player, items, player.getLocation(), isPaid, storedXp);
    }
}
