/*
 * Guards death chests that carry the plugin's marker key. A right-click on one is cancelled, and
 * its record in the chests config is found by world and block coordinates. Access is then checked
 * against the owner, admin permission, the shared list and the expiry grace period, any unpaid fee
 * is charged through Vault, and a 54-slot virtual inventory filled with the stored items is
 * opened. A player-to-chest session map and a chest-to-inventory map let several viewers share one
 * inventory. On close, the session ends, the contents are written back, the hologram is refreshed,
 * and an owner's empty chest is deleted.
 */
package com.yourname.deathchest.listeners;

import com.yourname.deathchest.DeathChest;
import com.yourname.deathchest.managers.MessageManager;
import com.yourname.deathchest.managers.WorldSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class ChestProtectListener implements Listener {

    private final DeathChest plugin;
    private final MessageManager messageManager;
    /**
     * Player UUID mapped to the id of the death chest that player has open. It is filled on open
     * and emptied on close, and the close handler uses it to find the record to save and to tell
     * whether other viewers remain.
     */
    private final Map<UUID, String> openChestSessions = new HashMap<>();
    /**
     * Chest id mapped to the inventory its viewers share, so that players who open the same chest
     * at once see and edit one set of contents.
     */
    private final Map<String, Inventory> openChestInventories = new HashMap<>();

    public ChestProtectListener(DeathChest plugin) {
        this.plugin = plugin;
        // The message manager is fetched once here, so the plugin must already have one when this
        // listener is built.
        this.messageManager = plugin.getMessageManager();
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        if (!(clickedBlock.getState() instanceof Chest chestTileState)) {
            return;
        }

        // Chests without the byte marker are left alone, so vanilla behaviour is untouched for
        // ordinary chests.
        if (!chestTileState.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE)) {
            return;
        }

        // The event is cancelled before the record lookup, so a marked chest never opens its real
        // inventory, even when no record matches or access is denied.
        event.setCancelled(true);
        Player player = event.getPlayer();
        plugin.getLogger().log(Level.INFO, "Player " + player.getName() + " interacted with a death chest.");
        FileConfiguration config = plugin.getChestsConfig();
        ConfigurationSection chestsSection = config.getConfigurationSection("chests");
        if (chestsSection == null) {
            return;
        }

        // Records are scanned one by one, and the first whose world and x, y, z equal the clicked
        // block is used. If none matches, nothing opens.
        for (String chestId : chestsSection.getKeys(false)) {
            ConfigurationSection chestData = chestsSection.getConfigurationSection(chestId);
            if (chestData == null) {
                continue;
            }

            String worldName = chestData.getString("world");
            if (worldName == null || !worldName.equals(chestTileState.getWorld().getName()) ||
                    chestData.getInt("x") != chestTileState.getX() ||
                    chestData.getInt("y") != chestTileState.getY() ||
                    chestData.getInt("z") != chestTileState.getZ()) {
                continue;
            }

            // An unreadable owner ends handling of the whole click rather than moving on to the
            // next record.
            UUID owner = parseUuid(chestData.getString("owner"));
            if (owner == null) {
                plugin.getLogger().warning("Invalid owner UUID for chest " + chestId + ", denying access.");
                return;
            }

            boolean isOwner = player.getUniqueId().equals(owner);
            boolean isShared = false;
            if (plugin.isSharingEnabled()) {
                List<String> sharedPlayers = chestData.getStringList("sharedPlayers");
                if (sharedPlayers != null) {
                    for (String uuidString : sharedPlayers) {
                        if (uuidString.equals(player.getUniqueId().toString())) {
                            isShared = true;
                            break;
                        }
                    }
                }
            }
            boolean hasAdminPerm = player.hasPermission("deathchest.admin.open");

            boolean expired = isChestExpired(chestData);
            boolean inGracePeriod = false;
            // A record without expiredAt defaults to 0, which makes the elapsed time equal the
            // current epoch millis. For example, with a 300 s grace period the limit is 300000 ms,
            // so a chest that expired 200 s ago (200000 ms) is in grace.
            if (expired) {
                long expiredAt = chestData.getLong("expiredAt", 0L);
                long timeSinceExpiry = System.currentTimeMillis() - expiredAt;
                inGracePeriod = timeSinceExpiry <= (plugin.getGracePeriodSeconds() * 1000L);
            }

            // Shared players lose access once the chest expires, while anyone may open it during
            // grace when looting after expiry is allowed. With protection disabled this result is
            // ignored.
            boolean canOpen = isOwner || hasAdminPerm || (isShared && !expired) ||
                    (inGracePeriod && plugin.isAllowLootAfterExpire());
            if (plugin.isChestProtectionEnabled() && !canOpen) {
                messageManager.sendMessage(player, "chest-not-owner");
                return;
            }

            // The fee is cleared without charge when the chest is expired and lootable or in
            // grace, and also when no economy is present. Otherwise it is taken from whoever opens
            // the chest, who need not be the owner, and isPaid is cleared so later opens are free.
            // Too little money stops the open before anything is loaded.
            if (chestData.getBoolean("isPaid")) {
                boolean expiredAndLootable = expired && plugin.isAllowLootAfterExpire();
                if (expiredAndLootable || inGracePeriod) {
                    chestData.set("isPaid", false);
                    plugin.saveChestsConfig();
                } else {
                    Economy economy = DeathChest.getEconomy();
                    if (economy == null) {
                        chestData.set("isPaid", false);
                        plugin.saveChestsConfig();
                        messageManager.sendMessage(player, "economy-not-available");
                    } else {
                        WorldSettings worldSettings = plugin.getWorldSettings(chestTileState.getWorld());
                        double cost = worldSettings.getEconomyCost();
                        if (economy.getBalance(player) < cost) {
                            messageManager.sendMessage(player, "chest-no-money", "%cost%", String.valueOf(cost));
                            return;
                        }

                        economy.withdrawPlayer(player, cost);
                        chestData.set("isPaid", false);
                        plugin.saveChestsConfig();
                        messageManager.sendMessage(player, "chest-paid", "%cost%", String.valueOf(cost));
                    }
                }
            }

            plugin.getLogger().log(Level.INFO, "Loading death chest contents for player: " + player.getName());
            String ownerName = getOwnerName(owner);
            Inventory openInventory = openChestInventories.get(chestId);
            // A second viewer reuses the first viewer's inventory, so edits are seen by both. The
            // title uses the owner's resolved name.
            Inventory chestInventory = openInventory != null ? openInventory : plugin.getServer().createInventory(null, 54, ownerName + "'s Death Chest");

            // A chest that is open already holds its contents; they are loaded only for the first
            // viewer.
            List<Map<?, ?>> contents = openInventory == null ? chestData.getMapList("contents") : null;
            if (contents != null) {
                // addItem fills the first free or stackable slots, so the stored slot positions
                // are not kept. Entries that fail to deserialize are skipped here and kept by the
                // close handler.
                for (Map<?, ?> serializedItem : contents) {
                    try {
                        @SuppressWarnings("unchecked")
                        ItemStack item = ItemStack.deserialize((Map<String, Object>) serializedItem);
                        chestInventory.addItem(item);
                        plugin.getLogger().log(Level.INFO, "  - Loaded " + item.getType() + " x" + item.getAmount());
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to deserialize item in chest");
                    }
                }
            }

            int storedXp = chestData.getInt("storedXp", 0);
            // Stored XP goes only to the owner and is zeroed and saved at once, so it is returned
            // a single time.
            if (storedXp > 0 && isOwner) {
                player.giveExp(storedXp);
                chestData.set("storedXp", 0);
                plugin.saveChestsConfig();
                messageManager.sendMessage(player, "chest-xp-returned", "%xp%", String.valueOf(storedXp));
            }

            plugin.getEffectsManager().playOpenEffects(chestTileState.getLocation());
            // Both maps are updated only after every check has passed, so a session exists only
            // for an inventory that was actually opened.
            openChestSessions.put(player.getUniqueId(), chestId);
            openChestInventories.put(chestId, chestInventory);

            player.openInventory(chestInventory);
            return;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // This runs for every inventory close and does nothing unless the player has a death-chest
        // session.
        Player player = (Player) event.getPlayer();
        String chestId = openChestSessions.remove(player.getUniqueId());
        if (chestId == null) {
            return;
        }
        // The shared inventory is dropped only when its last viewer leaves, so the next opener
        // reloads contents from the config.
        if (!openChestSessions.containsValue(chestId)) {
            openChestInventories.remove(chestId);
        }

        plugin.getLogger().log(Level.INFO, "Player " + player.getName() + " closed a death chest inventory.");

        FileConfiguration config = plugin.getChestsConfig();
        ConfigurationSection chestsSection = config.getConfigurationSection("chests");
        if (chestsSection == null) {
            return;
        }

        ConfigurationSection chestData = chestsSection.getConfigurationSection(chestId);
        if (chestData == null) {
            return;
        }

        UUID owner = parseUuid(chestData.getString("owner"));
        String ownerName = owner != null ? getOwnerName(owner) : "Unknown";

        // An owner that cannot be parsed makes nobody count as the owner, so such a chest is never
        // deleted here.
        boolean isOwner = owner != null && player.getUniqueId().equals(owner);
        boolean hasAdminPerm = player.hasPermission("deathchest.admin.open");
        boolean isShared = false;
        if (plugin.isSharingEnabled() && !isOwner) {
            List<String> sharedPlayers = chestData.getStringList("sharedPlayers");
            if (sharedPlayers != null) {
                for (String uuidString : sharedPlayers) {
                    if (uuidString.equals(player.getUniqueId().toString())) {
                        isShared = true;
                        break;
                    }
                }
            }
        }

        plugin.getLogger().log(Level.INFO, "Saving death chest contents for player: " + ownerName);
        List<Map<String, Object>> serializedItems = new ArrayList<>();
        int itemCount = 0;
        Inventory inventory = event.getInventory();
        // getContents returns null for empty slots, and only non-null stacks are saved. itemCount
        // counts stacks, not item amounts.
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                serializedItems.add(item.serialize());
                itemCount++;
                plugin.getLogger().log(Level.INFO, "  - Saved " + item.getType() + " x" + item.getAmount());
            }
        }
        // Stored items that failed to load into the view are kept as they are.
        for (Map<?, ?> storedItem : chestData.getMapList("contents")) {
            // Each stored entry is deserialized again, and the ones that throw are the ones the
            // open handler skipped. They are appended and counted so the save below does not drop
            // them.
            try {
                ItemStack.deserialize((Map<String, Object>) storedItem);
            } catch (Exception e) {
                serializedItems.add((Map<String, Object>) storedItem);
                itemCount++;
            }
        }
        // Replaces the whole stored list with what is in the inventory now, and those items.
        chestData.set("contents", serializedItems);
        plugin.saveChestsConfig();

        int storedXp = chestData.getInt("storedXp", 0);
        String worldName = chestData.getString("world");
        WorldSettings worldSettings = plugin.getWorldSettings(worldName);
        long currentTime = System.currentTimeMillis();
        long createdAt = chestData.getLong("createdAt");
        // customLifetime is in seconds and defaults to the world's chest lifetime. For example,
        // with 600 s and 250500 ms elapsed, (600000 - 250500) / 1000 gives 349 s; an already
        // expired chest is clamped to 0.
        int customLifetime = chestData.getInt("customLifetime", worldSettings.getChestLifetime());
        long lifetime = customLifetime * 1000L;
        long timeElapsed = currentTime - createdAt;
        long secondsRemaining = Math.max(0L, (lifetime - timeElapsed) / 1000L);

        plugin.getHologramManager().updateHologram(chestId, ownerName, secondsRemaining, itemCount, storedXp);

        // Only the owner, without admin permission, closing an empty chest deletes it. An admin or
        // another viewer closing it empty leaves the empty record in place.
        if (serializedItems.isEmpty() && isOwner && !hasAdminPerm && !isShared) {
            plugin.getChestManager().deleteChest(chestId);
            plugin.getLogger().log(Level.INFO, "Death chest for " + ownerName + " was empty and has been removed.");
        }
    }

    /**
     * Returns null for a null, empty or malformed string, so callers handle one failure case.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Any exception or a null name from the offline-player lookup yields "Unknown".
     */
    private String getOwnerName(UUID owner) {
        String name = null;
        try {
            name = plugin.getServer().getOfflinePlayer(owner).getName();
        } catch (Exception ignored) {
            // Fall back to "Unknown" below when the name cannot be resolved.
        }
        return name != null ? name : "Unknown";
    }

    /**
     * Expiry is strict: a chest exactly one lifetime old is not expired yet. A missing createdAt
     * reads as 0, so any positive lifetime counts as expired. The lifetime is multiplied as a
     * long, so large second counts do not overflow int.
     */
    private boolean isChestExpired(ConfigurationSection chestData) {
        String worldName = chestData.getString("world");
        WorldSettings worldSettings = plugin.getWorldSettings(worldName);
        int customLifetime = chestData.getInt("customLifetime", worldSettings.getChestLifetime());
        long createdAt = chestData.getLong("createdAt");
        long lifetime = customLifetime * 1000L;
        return System.currentTimeMillis() - createdAt > lifetime;
    }
}
