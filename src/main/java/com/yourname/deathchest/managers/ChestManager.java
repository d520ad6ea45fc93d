/*
 * Keeps death chests: it places a tagged chest block near where a player died, records what the
 * chest holds in the plugin's chests config under a random UUID key, and later expires, archives,
 * restores, deletes or lists those records. createDeathChest first checks the world and the
 * per-player cap. It then uses a scheduled task to find a spot (findSuitableBlock, which calls
 * searchNearby, which calls isValidChestSpot), places and tags the block, and writes the record
 * with saveChest. cleanupOldChests moves each record from live, to marked expired, to archived in
 * the expired config once the grace period is over. restoreExpiredChests moves archived records
 * back. Every method shares state through the "chests.<id>" and "expired.<id>" sections, and
 * blocks are removed only when they still carry the death-chest key.
 */
package com.yourname.deathchest.managers;

import com.yourname.deathchest.DeathChest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no state of its own beyond the plugin handle, so every read and write goes through the
 * plugin's two config files and its managers.
 */
public class ChestManager {

    private final DeathChest plugin;

    /**
     * The horizontal radii are Chebyshev distances in blocks: the primary search covers a 25 by 25
     * square, and the extended one, tried only when that finds nothing, covers 41 by 41.
     */
    private static final int HORIZONTAL_SEARCH_RADIUS = 12;
    private static final int EXTENDED_HORIZONTAL_SEARCH_RADIUS = 20;
    private static final int PRIMARY_UP_SEARCH_RANGE = 8;
    private static final int PRIMARY_DOWN_SEARCH_RANGE = 4;
    private static final int EXTENDED_UP_SEARCH_RANGE = 24;
    private static final int EXTENDED_DOWN_SEARCH_RANGE = 12;
    /**
     * Horizontal distance is squared in the score but vertical distance is linear. Each block down
     * costs 2.0 and each block up costs 0.6, so a spot 5 up (3.0) beats one 2 across (4).
     */
    private static final double DOWNWARD_VERTICAL_PENALTY = 2.0;
    private static final double UPWARD_VERTICAL_WEIGHT = 0.6;
    /**
     * The four side neighbours as {dx, dz} pairs, shared by the liquid and side-access checks.
     */
    private static final int[][] HORIZONTAL_DIRECTIONS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}
    };
    /**
     * Built once at class load. See buildYOffsetOrder for the order produced.
     */
    private static final int[] PRIMARY_Y_OFFSETS = buildYOffsetOrder(PRIMARY_UP_SEARCH_RANGE, PRIMARY_DOWN_SEARCH_RANGE);
    private static final int[] EXTENDED_Y_OFFSETS = buildYOffsetOrder(EXTENDED_UP_SEARCH_RANGE, EXTENDED_DOWN_SEARCH_RANGE);

    public ChestManager(DeathChest plugin) {
        this.plugin = plugin;
    }
    
    /**
     * The items are dropped at the death location, with no chest, when the world is disabled or
     * the owner is at the cap. Otherwise all block work is deferred to a scheduler task, so this
     * method returns before the chest exists. The task uses the captured list and location as they
     * are when it runs.
     */
    public void createDeathChest(Player player, List<ItemStack> items, Location location, boolean isPaid, int storedXp) {
        plugin.getLogger().info("Creating death chest for player: " + player.getName());
        WorldSettings worldSettings = plugin.getWorldSettings(location.getWorld());

        if (!worldSettings.isEnabled()) {
            dropItems(location, items);
            plugin.getMessageManager().sendMessage(player, "chest-world-disabled");
            return;
        }

        // The count includes records that are marked expired but still in their grace period,
        // because they stay under "chests" until cleanupOldChests removes them.
        if (countChestsForPlayer(player.getUniqueId()) >= plugin.getMaxChestsPerPlayer()) {
            plugin.getMessageManager().sendMessage(player, "chest-max-reached", "%max%", String.valueOf(plugin.getMaxChestsPerPlayer()));
            dropItems(location, items);
            return;
        }
        
        // runTask runs the lambda on the server's main thread on a later tick, where world and
        // block changes are made.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Loads the chunk before findSuitableBlock reads blocks around the location.
            if (!location.getChunk().isLoaded()) {
                location.getChunk().load();
            }

            // This may be up to 20 blocks away horizontally and within 24 up or 12 down, so the
            // saved coordinates come from block, not from location.
            Block block = findSuitableBlock(location);
            if (block == null) {
                dropItems(location, items);
                plugin.getMessageManager().sendMessage(player, "chest-no-location");
                return;
            }
            
            // Falls back to CHEST for an unknown, non-block or non-chest name, so that the cast
            // below gets a Chest block state.
            Material chestType = Material.getMaterial(plugin.getChestMaterial());
            if (!makesChest(chestType)) {
                chestType = Material.CHEST;
            }
            // setType must come before getState so that the state is a Chest. The persistent BYTE
            // flag set next is what cleanupOldChests and deleteChest check before turning the
            // block to air, and update() writes the name and flag back to the block.
            block.setType(chestType);
            Chest chest = (Chest) block.getState();
            chest.getPersistentDataContainer().set(plugin.getDeathChestKey(), PersistentDataType.BYTE, (byte) 1);
            chest.setCustomName(player.getName() + "'s Death Chest");
            chest.update();
            
            // This 54-slot inventory is not attached to any block. addItem merges equal items into
            // stacks, so its contents are the compacted list that gets saved. Two stacks of 20
            // dirt become one slot of 40.
            Inventory inventory = Bukkit.createInventory(null, 54, player.getName() + "'s Death Chest");
            for (ItemStack item : items) {
                if (item != null) {
                    inventory.addItem(item);
                }
            }
            plugin.getLogger().log(Level.INFO, "Saving death chest contents for player: " + player.getName());
            for (ItemStack item : inventory.getContents()) {
                if (item != null) {
                    plugin.getLogger().log(Level.INFO, "  - " + item.getType() + " x" + item.getAmount());
                }
            }
            // The lifetime stored is the world's value at creation. Because cleanupOldChests
            // prefers the stored value, later world-setting changes do not shorten or extend this
            // chest.
            String chestId = saveChest(player.getUniqueId(), block.getLocation(), inventory.getContents(), isPaid, storedXp, worldSettings.getChestLifetime());
            
            plugin.getEffectsManager().playCreateEffects(block.getLocation());
            // Counts occupied slots after merging, so it can be lower than items.size(). This is
            // the same number as the list length saved in "contents".
            int itemCount = 0; 
            for(ItemStack item : inventory.getContents()) {
                if (item != null) itemCount++;
            }
            plugin.getHologramManager().createHologram(chestId, block.getLocation(), player.getName(), worldSettings.getChestLifetime(), itemCount, storedXp);
            plugin.getMessageManager().sendMessage(player, "chest-created", 
                "%world%", block.getWorld().getName(),
                "%x%", String.valueOf(block.getX()),
                "%y%", String.valueOf(block.getY()),
                "%z%", String.valueOf(block.getZ()));
            // The XP message is sent only when some XP was stored. Zero or a negative value sends
            // only the location message.
            if (storedXp > 0) {
                plugin.getMessageManager().sendMessage(player, "chest-created-xp", "%xp%", String.valueOf(storedXp));
            }
        });
    }
    
    /**
     * Each call creates a fresh random key, so two chests at the same block are two separate
     * records. createdAt is wall-clock milliseconds, and customLifetime is in seconds, as the
     * later "* 1000L" conversions show. The config is saved to disk right away. Null slots are
     * skipped, so the saved list has no gaps and its length is the stack count.
     */
    public String saveChest(UUID playerId, Location location, ItemStack[] contents, boolean isPaid, int storedXp, int customLifetime) {
        String chestId = UUID.randomUUID().toString();
        ConfigurationSection chestSection = plugin.getChestsConfig().createSection("chests." + chestId);
        
        chestSection.set("owner", playerId.toString());
        chestSection.set("world", location.getWorld().getName());
        chestSection.set("x", location.getBlockX());
        chestSection.set("y", location.getBlockY());
        chestSection.set("z", location.getBlockZ());
        chestSection.set("createdAt", System.currentTimeMillis());
        chestSection.set("isPaid", isPaid);
        chestSection.set("storedXp", storedXp);
        chestSection.set("customLifetime", customLifetime);
        chestSection.set("sharedPlayers", new ArrayList<String>());
        List<Map<String, Object>> serializedContents = new ArrayList<>();
        for (ItemStack item : contents) {
            if (item != null) {
                serializedContents.add(item.serialize());
            }
        }
        chestSection.set("contents", serializedContents);
        plugin.saveChestsConfig();
        return chestId;
    }
    
    /**
     * Entries with a missing or malformed owner are skipped instead of failing the count.
     */
    public int countChestsForPlayer(UUID playerId) {
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) return 0;
        
        int count = 0;
        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) {
                continue;
            }

            UUID owner = parseUuid(chestSection.getString("owner"));
            if (owner == null) {
                continue;
            }

            if (playerId.equals(owner)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Each run moves a record through three states. A live record whose age passes its lifetime is
     * marked expired with expiredAt set to now. A marked record stays in place until now minus
     * expiredAt exceeds the grace period. After that it is copied to the expired config and its
     * block, hologram and entry are removed. The block work is done in a second loop, after the
     * scan.
     */
    public void cleanupOldChests() {
        long currentTime = System.currentTimeMillis();
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) return;
        
        List<String> chestsToRemove = new ArrayList<>();
        List<String> expiredChestsToSave = new ArrayList<>();
        List<ExpiredChestData> expiredDataToSave = new ArrayList<>();
        boolean configChanged = false;
        
        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) {
                continue;
            }

            String worldName = chestSection.getString("world");
            WorldSettings worldSettings = plugin.getWorldSettings(worldName);
            long createdAt = chestSection.getLong("createdAt");
            // A record without customLifetime falls back to its world's current lifetime.
            int customLifetime = chestSection.getInt("customLifetime", worldSettings.getChestLifetime());
            long maxAge = customLifetime * 1000L;
            long age = currentTime - createdAt;
            
            int expiringSoonNotice = plugin.getExpiringSoonNotice();
            // A warning is possible only when the notice is positive and shorter than the
            // lifetime. With lifetime 300 and notice 60, it fires while age is between 240000 and
            // 300000 ms.
            boolean canNotifyExpiringSoon = expiringSoonNotice > 0 && expiringSoonNotice < customLifetime;
            if (canNotifyExpiringSoon) {
                long expiringSoonTime = (customLifetime - expiringSoonNotice) * 1000L;
                if (age > expiringSoonTime && age < maxAge) {
                    long lastNotified = chestSection.getLong("lastNotified", 0L);
                    // A warning is sent at most once per 300000 ms (five minutes). lastNotified is
                    // written only when the owner was online and got the message, so offline
                    // owners are tried again on the next run.
                    if (lastNotified == 0L || currentTime - lastNotified > 300000L) {
                        UUID owner = parseUuid(chestSection.getString("owner"));
                        if (owner != null) {
                            Player ownerPlayer = plugin.getServer().getPlayer(owner);
                            if (ownerPlayer != null && ownerPlayer.isOnline()) {
                                long remainingTime = (maxAge - age) / 1000;
                                plugin.getMessageManager().sendMessage(ownerPlayer, "chest-expiring-soon", "%time%", String.valueOf(remainingTime));
                                chestSection.set("lastNotified", currentTime);
                                configChanged = true;
                            }
                        }
                    }
                }
            }

            boolean isExpired = chestSection.getBoolean("expired", false);
            long expiredAt = chestSection.getLong("expiredAt", 0L);
            // The grace period is converted to milliseconds to compare with graceAge below.
            int gracePeriod = plugin.getGracePeriodSeconds() * 1000;

            // Live records end here. Only expired or over-age records go on.
            if (!isExpired && age <= maxAge) {
                continue;
            }

            // The first run after expiry only marks the record. The grace clock starts now, not at
            // the moment the lifetime ran out. expiredNotified is set only if the owner was
            // online, which leaves the grace branch to retry.
            if (!isExpired && age > maxAge) {
                chestSection.set("expired", true);
                chestSection.set("expiredAt", currentTime);
                configChanged = true;
                UUID owner = parseUuid(chestSection.getString("owner"));
                Player ownerPlayer = owner != null ? plugin.getServer().getPlayer(owner) : null;
                if (ownerPlayer != null && ownerPlayer.isOnline()) {
                    plugin.getMessageManager().sendMessage(ownerPlayer, "chest-expired");
                    chestSection.set("expiredNotified", true);
                }
                continue;
            }

            // Within grace, the expired message is attempted once. expiredNotified is set even
            // when the owner is offline, so it is not retried. The isPaid flag is cleared here.
            if (isExpired) {
                long graceAge = currentTime - expiredAt;
                if (graceAge <= gracePeriod) {
                    if (!chestSection.getBoolean("expiredNotified", false)) {
                        UUID owner = parseUuid(chestSection.getString("owner"));
                        Player ownerPlayer = owner != null ? plugin.getServer().getPlayer(owner) : null;
                        if (ownerPlayer != null && ownerPlayer.isOnline()) {
                            plugin.getMessageManager().sendMessage(ownerPlayer, "chest-expired");
                        }
                        chestSection.set("expiredNotified", true);
                        configChanged = true;
                    }
                    if (chestSection.getBoolean("isPaid")) {
                        chestSection.set("isPaid", false);
                        configChanged = true;
                    }
                    continue;
                }

                // Grace is over. Removal is queued, and a snapshot is taken now because the
                // section is deleted in the removal loop below.
                chestsToRemove.add(chestId);
                ExpiredChestData expiredData = new ExpiredChestData();
                expiredData.chestId = chestId;
                expiredData.owner = chestSection.getString("owner");
                expiredData.worldName = worldName;
                expiredData.x = chestSection.getInt("x");
                expiredData.y = chestSection.getInt("y");
                expiredData.z = chestSection.getInt("z");
                expiredData.createdAt = createdAt;
                expiredData.expiredAt = expiredAt;
                expiredData.storedXp = chestSection.getInt("storedXp", 0);
                expiredData.customLifetime = customLifetime;
                expiredData.contents = chestSection.getMapList("contents");
                expiredDataToSave.add(expiredData);
                continue;
            }
        }

        // Save expired chests before removal
        for (ExpiredChestData data : expiredDataToSave) {
            // saveExpiredChest saves the expired config once per archived record. This runs before
            // any block or entry is removed.
            saveExpiredChest(data);
        }

        // Contents are dropped only if the plugin's drop-on-expire setting is true. The block
        // becomes air only if it still matches the currently configured chest material and carries
        // the death-chest flag, so a swapped block or a changed material setting leaves it in
        // place. Block and hologram work is skipped when the world is not loaded, but the config
        // entry is deleted either way.
        for (String chestId : chestsToRemove) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection != null) {
                String worldName = chestSection.getString("world");
                int x = chestSection.getInt("x");
                int y = chestSection.getInt("y");
                int z = chestSection.getInt("z");
                World world = plugin.getServer().getWorld(worldName);

                if (world != null) {
                    Location location = new Location(world, x, y, z);
                    if (plugin.isDropItemsOnExpire()) {
                        dropSerializedContents(location, chestSection.getMapList("contents"));
                    }

                    Block block = world.getBlockAt(x, y, z);
                    Material currentMaterial = Material.getMaterial(plugin.getChestMaterial());
                    if (!makesChest(currentMaterial)) {
                        currentMaterial = Material.CHEST;
                    }
                    if (block.getType() == currentMaterial) {
                        Chest chest = (Chest) block.getState();
                        if (chest.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE)) {
                            plugin.getEffectsManager().playExpireEffects(location);
                            block.setType(Material.AIR);
                        }
                    }
                    plugin.getHologramManager().removeHologram(chestId);
                }
            }
            plugin.getChestsConfig().set("chests." + chestId, null);
        }

        // One save covers notices, marks and removals made in this run.
        if (configChanged || !chestsToRemove.isEmpty()) {
            plugin.saveChestsConfig();
        }

        if (!chestsToRemove.isEmpty()) {
            plugin.getLogger().info("Cleaned up " + chestsToRemove.size() + " expired death chests after grace period.");
        }
    }

    /**
     * The archive gets its own random key, and the live key is kept as originalId. The restored
     * copy does not reuse either one.
     */
    private void saveExpiredChest(ExpiredChestData data) {
        String expiredId = UUID.randomUUID().toString();
        ConfigurationSection expiredSection = plugin.getExpiredChestsConfig().createSection("expired." + expiredId);
        expiredSection.set("originalId", data.chestId);
        expiredSection.set("owner", data.owner);
        expiredSection.set("world", data.worldName);
        expiredSection.set("x", data.x);
        expiredSection.set("y", data.y);
        expiredSection.set("z", data.z);
        expiredSection.set("createdAt", data.createdAt);
        expiredSection.set("expiredAt", data.expiredAt);
        expiredSection.set("storedXp", data.storedXp);
        expiredSection.set("customLifetime", data.customLifetime);
        expiredSection.set("contents", data.contents);
        plugin.saveExpiredChestsConfig();
    }

    /**
     * Archived records in a world that is not loaded, or with no valid spot near the old
     * coordinates, stay archived and are not counted. Each restored record gets a new chest block
     * and a fresh live entry. The caller gets the number restored, and 0 when the archive section
     * is missing or empty.
     */
    public int restoreExpiredChests() {
        ConfigurationSection expired = plugin.getExpiredChestsConfig().getConfigurationSection("expired");
        if (expired == null || expired.getKeys(false).isEmpty()) {
            return 0;
        }

        int restoredCount = 0;
        List<String> restoredIds = new ArrayList<>();

        for (String expiredId : expired.getKeys(false)) {
            ConfigurationSection expiredSection = expired.getConfigurationSection(expiredId);
            if (expiredSection == null) continue;

            String owner = expiredSection.getString("owner");
            String worldName = expiredSection.getString("world");
            int x = expiredSection.getInt("x");
            int y = expiredSection.getInt("y");
            int z = expiredSection.getInt("z");
            int storedXp = expiredSection.getInt("storedXp", 0);
            // Archives without a stored lifetime get 300 seconds.
            int originalCustomLifetime = expiredSection.getInt("customLifetime", 300);
            List<?> contents = expiredSection.getList("contents");

            World world = plugin.getServer().getWorld(worldName);
            if (world == null) continue;

            Location location = new Location(world, x, y, z);
            if (!location.getChunk().isLoaded()) {
                location.getChunk().load();
            }

            // The search starts from the archived coordinates, so if that spot is now taken the
            // chest may be placed elsewhere. The new entry records block's coordinates.
            Block block = findSuitableBlock(location);
            if (block == null) {
                continue;
            }

            Material chestType = Material.getMaterial(plugin.getChestMaterial());
            if (!makesChest(chestType)) {
                chestType = Material.CHEST;
            }
            block.setType(chestType);
            Chest chest = (Chest) block.getState();
            chest.getPersistentDataContainer().set(plugin.getDeathChestKey(), PersistentDataType.BYTE, (byte) 1);

            // A missing or malformed owner string makes UUID.fromString throw. The catch keeps
            // "Unknown", and an offline player with no known name also gives "Unknown".
            String playerName = "Unknown";
            try {
                UUID uuid = UUID.fromString(owner);
                String offlineName = Bukkit.getOfflinePlayer(uuid).getName();
                if (offlineName != null) {
                    playerName = offlineName;
                }
            } catch (Exception e) {
                playerName = "Unknown";
            }

            chest.setCustomName(playerName + "'s Death Chest");
            chest.update();

            // Collect the serialized item maps for the restored chest entry
            List<Map<String, Object>> serializedContents = new ArrayList<>();
            // List elements that are not maps are dropped. The size of the remaining list is the
            // item count passed to the hologram.
            if (contents != null) {
                for (Object obj : contents) {
                    if (obj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> itemMap = (Map<String, Object>) obj;
                        serializedContents.add(itemMap);
                    }
                }
            }

            // Recreate the chest in the active chests config
            // The restored chest gets a new id, not its originalId.
            String chestId = UUID.randomUUID().toString();
            ConfigurationSection chestSection = plugin.getChestsConfig().createSection("chests." + chestId);
            
            chestSection.set("owner", owner);
            chestSection.set("world", block.getWorld().getName());
            chestSection.set("x", block.getX());
            chestSection.set("y", block.getY());
            chestSection.set("z", block.getZ());
            chestSection.set("createdAt", System.currentTimeMillis()); // The lifetime counts again from the restore
            chestSection.set("isPaid", false); // Restored chests are not paid
            chestSection.set("storedXp", storedXp);
            chestSection.set("customLifetime", originalCustomLifetime);
            chestSection.set("contents", serializedContents);

            // Create hologram
            plugin.getHologramManager().createHologram(chestId, block.getLocation(), playerName, originalCustomLifetime, serializedContents.size(), storedXp);
            plugin.getEffectsManager().playCreateEffects(block.getLocation());

            restoredIds.add(expiredId);
            restoredCount++;
        }

        // Remove restored chests from expired list
        for (String expiredId : restoredIds) {
            // Archive entries are removed after the loop, and only for records that were actually
            // placed.
            plugin.getExpiredChestsConfig().set("expired." + expiredId, null);
        }

        // Both files are saved even when nothing was restored.
        plugin.saveChestsConfig();
        plugin.saveExpiredChestsConfig();

        return restoredCount;
    }

    // Manually remove a specific chest by ID. Returns true if removed, false if ID was not found.
    public boolean deleteChest(String chestId) {
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) return false;

        ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
        if (chestSection == null) return false;

        String worldName = chestSection.getString("world");
        int x = chestSection.getInt("x");
        int y = chestSection.getInt("y");
        int z = chestSection.getInt("z");

        // The block is cleared only when the world is loaded, its type matches the configured
        // chest material and it carries the death-chest flag. The hologram and entry are removed
        // regardless. No effects play and no items drop, so the stored contents are discarded with
        // the entry.
        World world = plugin.getServer().getWorld(worldName);
        if (world != null) {
            Block block = world.getBlockAt(x, y, z);
            Material currentMaterial = Material.getMaterial(plugin.getChestMaterial());
            if (!makesChest(currentMaterial)) {
                currentMaterial = Material.CHEST;
            }
            if (block.getType() == currentMaterial) {
                Chest chest = (Chest) block.getState();
                if (chest.getPersistentDataContainer().has(plugin.getDeathChestKey(), PersistentDataType.BYTE)) {
                    block.setType(Material.AIR);
                }
            }
        }

        plugin.getHologramManager().removeHologram(chestId);
        plugin.getChestsConfig().set("chests." + chestId, null);
        plugin.saveChestsConfig();
        return true;
    }

    /**
     * Returns the id of the owner's newest record by createdAt, or null if there is none. A record
     * without createdAt reads as 0, which still beats the starting -1. Equal timestamps keep the
     * first key seen.
     */
    public String findChestIdByOwner(UUID ownerId) {
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) return null;

        long latestTimestamp = -1L;
        String latestChestId = null;
        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) {
                continue;
            }

            UUID owner = parseUuid(chestSection.getString("owner"));
            if (owner == null) {
                continue;
            }

            if (ownerId.equals(owner)) {
                long timestamp = chestSection.getLong("createdAt");
                if (timestamp > latestTimestamp) {
                    latestTimestamp = timestamp;
                    latestChestId = chestId;
                }
            }
        }
        return latestChestId;
    }

    /**
     * An online match is tried first. Otherwise the name is resolved through the offline-player
     * lookup, and any exception from it gives null.
     */
    public String findChestIdByOwnerName(String playerName) {
        Player onlinePlayer = plugin.getServer().getPlayer(playerName);
        if (onlinePlayer != null) {
            return findChestIdByOwner(onlinePlayer.getUniqueId());
        }

        UUID offlineUUID = null;
        try {
            offlineUUID = Bukkit.getOfflinePlayer(playerName).getUniqueId();
        } catch (Exception e) {
            return null;
        }

        if (offlineUUID != null) {
            return findChestIdByOwner(offlineUUID);
        }
        return null;
    }

    /**
     * Lists every live-section record, including expired ones still in grace. itemCount is the
     * number of stored stack maps, not the item total. timeRemaining is in seconds and floored at
     * 0: lifetime 300 with age 310000 ms gives (300000 - 310000) / 1000 = -10, shown as 0.
     */
    public List<ChestInfo> getAllChests() {
        List<ChestInfo> chestInfoList = new ArrayList<>();
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) return chestInfoList;

        long currentTime = System.currentTimeMillis();

        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) continue;

            ChestInfo info = new ChestInfo();
            info.chestId = chestId;
            info.ownerUUID = chestSection.getString("owner");
            info.worldName = chestSection.getString("world");
            info.x = chestSection.getInt("x");
            info.y = chestSection.getInt("y");
            info.z = chestSection.getInt("z");
            info.createdAt = chestSection.getLong("createdAt");
            info.storedXp = chestSection.getInt("storedXp", 0);

            List<?> contents = chestSection.getList("contents");
            info.itemCount = contents != null ? contents.size() : 0;

            WorldSettings worldSettings = plugin.getWorldSettings(info.worldName);
            int customLifetime = chestSection.getInt("customLifetime", worldSettings.getChestLifetime());
            long maxAge = customLifetime * 1000L;
            long age = currentTime - info.createdAt;
            info.timeRemaining = Math.max(0L, (maxAge - age) / 1000L);

            try {
                UUID uuid = UUID.fromString(info.ownerUUID);
                String offlineName = Bukkit.getOfflinePlayer(uuid).getName();
                info.ownerName = offlineName != null ? offlineName : "Unknown";
            } catch (Exception e) {
                info.ownerName = "Unknown";
            }

            chestInfoList.add(info);
        }

        return chestInfoList;
    }

    /**
     * Builds the same entries as getAllChests, but only for records whose owner parses to
     * playerId. Records with an unreadable owner are left out here, while getAllChests lists them
     * as "Unknown".
     */
    public List<ChestInfo> getChestsForPlayer(UUID playerId) {
        List<ChestInfo> chestInfoList = new ArrayList<>();
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) return chestInfoList;

        long currentTime = System.currentTimeMillis();

        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
            if (chestSection == null) continue;

            UUID owner = parseUuid(chestSection.getString("owner"));
            if (owner == null) continue;

            if (!playerId.equals(owner)) continue;

            ChestInfo info = new ChestInfo();
            info.chestId = chestId;
            info.ownerUUID = chestSection.getString("owner");
            info.worldName = chestSection.getString("world");
            info.x = chestSection.getInt("x");
            info.y = chestSection.getInt("y");
            info.z = chestSection.getInt("z");
            info.createdAt = chestSection.getLong("createdAt");
            info.storedXp = chestSection.getInt("storedXp", 0);

            List<?> contents = chestSection.getList("contents");
            info.itemCount = contents != null ? contents.size() : 0;

            WorldSettings worldSettings = plugin.getWorldSettings(info.worldName);
            int customLifetime = chestSection.getInt("customLifetime", worldSettings.getChestLifetime());
            long maxAge = customLifetime * 1000L;
            long age = currentTime - info.createdAt;
            info.timeRemaining = Math.max(0L, (maxAge - age) / 1000L);

            try {
                UUID uuid = UUID.fromString(info.ownerUUID);
                String offlineName = Bukkit.getOfflinePlayer(uuid).getName();
                info.ownerName = offlineName != null ? offlineName : "Unknown";
            } catch (Exception e) {
                info.ownerName = "Unknown";
            }

            chestInfoList.add(info);
        }

        return chestInfoList;
    }

    /**
     * Deserializes the stored stack maps in saved order. A map that fails is logged and skipped,
     * so the list can be shorter than the stored one. An unknown id or a missing section gives an
     * empty list.
     */
    public List<ItemStack> getChestContents(String chestId) {
        List<ItemStack> items = new ArrayList<>();
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) return items;

        ConfigurationSection chestSection = chests.getConfigurationSection(chestId);
        if (chestSection == null) return items;

        List<Map<?, ?>> contents = chestSection.getMapList("contents");
        if (contents != null) {
            for (Map<?, ?> itemMap : contents) {
                try {
                    ItemStack item = ItemStack.deserialize((Map<String, Object>) itemMap);
                    items.add(item);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to deserialize item in chest " + chestId);
                }
            }
        }

        return items;
    }

    /**
     * Snapshot of one live record, taken during the cleanup scan and written by saveExpiredChest
     * after the scan.
     */
    private static class ExpiredChestData {
        public String chestId;
        public String owner;
        public String worldName;
        public int x, y, z;
        public long createdAt;
        public long expiredAt;
        public int storedXp;
        public int customLifetime;
        public List<Map<?, ?>> contents;
    }

    /**
     * Read-only view for listings. timeRemaining is in seconds and never negative, and ownerName
     * is "Unknown" when no name can be found.
     */
    public static class ChestInfo {
        public String chestId;
        public String ownerUUID;
        public String ownerName;
        public String worldName;
        public int x, y, z;
        public long createdAt;
        public long timeRemaining;
        public int itemCount;
        public int storedXp;
    }

    /**
     * Returns null for null, empty or malformed text, so callers can skip bad owner fields with
     * one check.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Does nothing when the world is not loaded or the list is empty. Each map is deserialized on
     * its own, so one bad entry does not stop the rest from dropping.
     */
    private void dropSerializedContents(Location location, List<Map<?, ?>> serializedContents) {
        World world = location.getWorld();
        if (world == null || serializedContents == null || serializedContents.isEmpty()) return;

        for (Map<?, ?> itemMap : serializedContents) {
            try {
                ItemStack item = ItemStack.deserialize((Map<String, Object>) itemMap);
                if (item != null && item.getType() != Material.AIR) {
                    world.dropItemNaturally(location, item);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to deserialize item while expiring chest.");
            }
        }
    }

    /**
     * maxY is the highest buildable block, and the base height is clamped one block inside both
     * limits. With heights -64 to 320, maxY is 319, and a death at y = -100 starts at -63. Returns
     * null only when neither the primary nor the extended search finds a valid spot.
     */
    private Block findSuitableBlock(Location location) {
        World world = location.getWorld();
        if (world == null) return null;

        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;
        int baseX = location.getBlockX();
        int baseZ = location.getBlockZ();
        int baseY = clamp(location.getBlockY(), minY + 1, maxY - 1);
        baseY = normalizeBaseY(world, baseX, baseY, baseZ, maxY);

        Block nearby = searchNearby(world, baseX, baseY, baseZ, minY, maxY, HORIZONTAL_SEARCH_RADIUS, PRIMARY_Y_OFFSETS);
        if (nearby != null) {
            return nearby;
        }

        return searchNearby(world, baseX, baseY, baseZ, minY, maxY, EXTENDED_HORIZONTAL_SEARCH_RADIUS, EXTENDED_Y_OFFSETS);
    }

    /**
     * Visits square rings of growing Chebyshev radius. Cells inside the ring are skipped because
     * smaller radii already covered them. It does not stop at the first hit: every cell in range
     * is scored and the lowest score wins. A tie keeps the earlier cell because the comparison is
     * strict. Rows at minY and maxY are never candidates.
     */
    private Block searchNearby(World world, int baseX, int baseY, int baseZ, int minY, int maxY, int horizontalRadius, int[] yOffsets) {
        Block best = null;
        double bestScore = Double.MAX_VALUE;

        for (int radius = 0; radius <= horizontalRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = baseX + dx;
                    int z = baseZ + dz;
                    for (int dy : yOffsets) {
                        int y = baseY + dy;
                        if (y <= minY || y >= maxY) continue;

                        if (isValidChestSpot(world, x, y, z, minY, maxY)) {
                            double score = scoreCandidate(dx, dz, dy);
                            if (score < bestScore) {
                                bestScore = score;
                                best = world.getBlockAt(x, y, z);
                            }
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * If the base block is solid and the one above is free, for example a death position inside
     * the ground, the search is centred one block higher. This is skipped at the top row so y + 1
     * stays inside the world.
     */
    private int normalizeBaseY(World world, int x, int y, int z, int maxY) {
        if (y + 1 >= maxY) {
            return y;
        }

        Block current = world.getBlockAt(x, y, z);
        Block above = world.getBlockAt(x, y + 1, z);
        if (!isChestReplaceable(current) && isChestReplaceable(above)) {
            return y + 1;
        }
        return y;
    }

    /**
     * The list starts at 0 and then alternates up and down. Each side stops at its own range, and
     * the longer side continues alone. For up 8 and down 4 this gives
     * 0,1,-1,2,-2,3,-3,4,-4,5,6,7,8, which is 13 offsets. The extended 24 and 12 give 37.
     */
    private static int[] buildYOffsetOrder(int upRange, int downRange) {
        List<Integer> offsets = new ArrayList<>();
        offsets.add(0);
        int maxRange = Math.max(upRange, downRange);
        for (int i = 1; i <= maxRange; i++) {
            if (i <= upRange) {
                offsets.add(i);
            }
            if (i <= downRange) {
                offsets.add(-i);
            }
        }

        int[] result = new int[offsets.size()];
        for (int i = 0; i < offsets.size(); i++) {
            result[i] = offsets.get(i);
        }
        return result;
    }

    /**
     * Lower is better. With dx = 3 at the same height the score is 9. A spot straight down two
     * blocks scores 4.0, and straight up five blocks scores 3.0.
     */
    private double scoreCandidate(int dx, int dz, int dy) {
        double verticalCost = dy < 0 ? Math.abs(dy) * DOWNWARD_VERTICAL_PENALTY : Math.abs(dy) * UPWARD_VERTICAL_WEIGHT;
        return (dx * dx) + (dz * dz) + verticalCost;
    }

    /**
     * Only a block whose data is a chest's gives the Chest block state that the casts expect.
     */
    private static boolean makesChest(Material type) {
        // A null from Material.getMaterial for an unknown name, or a non-block material, gives
        // false before any block data is created.
        return type != null && type.isBlock() && type.createBlockData() instanceof org.bukkit.block.data.type.Chest;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Every check must pass. The target is air or a non-solid, dry block, which setType will
     * overwrite. The target and the block above are not liquid or waterlogged. The block below is
     * solid and dry. The block above does not occlude. None of the four side cells at this height
     * or one above holds liquid. Finally, there must be either a side with a free two-block gap or
     * two free blocks above.
     */
    private boolean isValidChestSpot(World world, int x, int y, int z, int minY, int maxY) {
        if (y <= minY || y >= maxY) {
            return false;
        }

        Block target = world.getBlockAt(x, y, z);
        Block above = world.getBlockAt(x, y + 1, z);
        Block below = world.getBlockAt(x, y - 1, z);

        if (!isChestReplaceable(target)) {
            return false;
        }

        if (isLiquidOrWaterlogged(target) || isLiquidOrWaterlogged(above)) {
            return false;
        }

        Material belowType = below.getType();
        if (belowType.isAir() || !belowType.isSolid() || isLiquidOrWaterlogged(below)) {
            return false;
        }

        if (above.getType().isOccluding()) {
            return false;
        }

        if (hasNearbyLiquid(world, x, y, z)) {
            return false;
        }

        return hasAccessibleSide(world, x, y, z) || hasTopAccess(world, x, y, z, maxY);
    }

    /**
     * Air is accepted first. Any other block must be non-solid and neither liquid nor waterlogged.
     */
    private boolean isChestReplaceable(Block block) {
        Material type = block.getType();
        if (type.isAir()) return true;
        return !type.isSolid() && !isLiquidOrWaterlogged(block);
    }

    /**
     * Catches liquid blocks and also waterlogged ones, such as a waterlogged slab, which isLiquid
     * alone does not report.
     */
    private boolean isLiquidOrWaterlogged(Block block) {
        if (block.isLiquid()) return true;
        if (block.getBlockData() instanceof Waterlogged waterlogged) {
            return waterlogged.isWaterlogged();
        }
        return false;
    }

    private boolean hasNearbyLiquid(World world, int x, int y, int z) {
        for (int[] dir : HORIZONTAL_DIRECTIONS) {
            int sideX = x + dir[0];
            int sideZ = z + dir[1];
            if (isLiquidOrWaterlogged(world.getBlockAt(sideX, y, sideZ))
                    || isLiquidOrWaterlogged(world.getBlockAt(sideX, y + 1, sideZ))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the first side whose block at this height and the one above are both non-solid and
     * dry, a two-block opening next to the chest.
     */
    private boolean hasAccessibleSide(World world, int x, int y, int z) {
        for (int[] dir : HORIZONTAL_DIRECTIONS) {
            Block side = world.getBlockAt(x + dir[0], y, z + dir[1]);
            Block sideAbove = world.getBlockAt(x + dir[0], y + 1, z + dir[1]);
            if (!side.getType().isSolid() && !isLiquidOrWaterlogged(side)
                    && !sideAbove.getType().isSolid() && !isLiquidOrWaterlogged(sideAbove)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs two non-solid, dry blocks above the target. It returns false when y + 2 would pass
     * maxY.
     */
    private boolean hasTopAccess(World world, int x, int y, int z, int maxY) {
        if (y + 2 > maxY) {
            return false;
        }
        Block above = world.getBlockAt(x, y + 1, z);
        Block aboveTwo = world.getBlockAt(x, y + 2, z);
        return !above.getType().isSolid() && !isLiquidOrWaterlogged(above)
                && !aboveTwo.getType().isSolid() && !isLiquidOrWaterlogged(aboveTwo);
    }
    
    /**
     * Null and air entries are skipped, and nothing happens when the location's world is not
     * loaded.
     */
    private void dropItems(Location location, List<ItemStack> items) {
        World world = location.getWorld();
        if (world == null) return;
        
        for (ItemStack item : items) {
            if (item != null && item.getType() != Material.AIR) {
                world.dropItemNaturally(location, item);
            }
        }
    }
}
