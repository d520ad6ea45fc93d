/*
 * Runs the /deathchest command tree for players and admins. onCommand picks a handler by the first
 * argument, and handleAdmin picks again by the second. Handlers that list chests get them from
 * ChestManager. /back, share, unshare, listshares and admin tp read and write the plugin's chests
 * config directly, under "chests.<chestId>" with owner, createdAt, world, x, y, z and
 * sharedPlayers. The chest numbers typed for share and unshare are 1-based positions in
 * getChestsForPlayer, so they only match what listshares prints while that list keeps the same
 * order. Delayed teleports are tracked in the plugin's pending-teleport map, keyed by player UUID.
 */
package com.yourname.deathchest.commands;

import com.yourname.deathchest.DeathChest;
import com.yourname.deathchest.managers.ChestManager;
import com.yourname.deathchest.managers.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles all /deathchest commands.
 * Subcommands:
 * - list: Show player's chests
 * - back: Teleport to most recent chest
 * - info: Show details of player's chests
 * - compass: Give death location compass
 * - share/unshare/listshares: Chest sharing
 * - reload: Reload config
 * - admin list/delete/tp/view/restore: Admin chest management
 */
public class DeathChestCommand implements CommandExecutor {
    
    /**
     * Source of the config values, managers, scheduler access and chests config used by every
     * handler.
     */
    private final DeathChest plugin;
    /**
     * Holds the reference returned by plugin.getMessageManager() when this executor is built;
     * later calls keep using that same object.
     */
    private final MessageManager messageManager;
    
    public DeathChestCommand(DeathChest plugin) {
        this.plugin = plugin;
        // The plugin's message manager must already exist when this constructor runs, or every
        // later message call would fail on a null reference.
        this.messageManager = plugin.getMessageManager();
    }
    
    /**
     * Always returns true, so Bukkit never prints the usage text from plugin.yml; every error is
     * reported through a configured message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare "/deathchest" with no arguments only shows help.
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }
        
        // Subcommands match case-insensitively. Admin subcommands in handleAdmin do the same.
        String subCommand = args[0].toLowerCase();
        
        // The executor checks no permissions itself; each handler does its own sender-type and
        // permission checks, where it has any.
        switch (subCommand) {
            case "list" -> handleList(sender);
            case "back" -> handleBack(sender);
            case "info" -> handleInfo(sender);
            case "compass" -> handleCompass(sender);
            case "share" -> handleShare(sender, args);
            case "unshare" -> handleUnshare(sender, args);
            case "listshares" -> handleListShares(sender);
            case "reload" -> handleReload(sender);
            case "admin" -> handleAdmin(sender, args);
            // Any unrecognised first argument gets the unknown-command message; unlike the admin
            // branch, it does not show help.
            default -> messageManager.sendMessage(sender, "unknown-command");
        }
        
        return true;
    }
    
    // ==================== Player Commands ====================
    
    /**
     * /deathchest list
     * Shows all death chests belonging to the player
     */
    private void handleList(CommandSender sender) {
        // The pattern binding gives a typed Player for the rest of the method; console senders get
        // the raw text through sendMessage rather than a sendMessage call on the manager.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        // The chest list comes from ChestManager rather than the config, so its order and contents
        // are whatever that manager returns.
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getChestsForPlayer(player.getUniqueId());
        
        if (chests.isEmpty()) {
            messageManager.sendMessage(player, "list-empty");
            return;
        }
        
        // Send header
        messageManager.sendMessage(player, "list-header");
        
        // Send each chest entry
        for (ChestManager.ChestInfo chest : chests) {
            String timeFormatted = messageManager.formatTime(chest.timeRemaining);
            // Placeholders are passed as alternating key and value pairs, so each "%key%" must be
            // followed by its replacement string.
            messageManager.sendMessageNoPrefix(player, "list-entry",
                "%world%", chest.worldName,
                "%x%", String.valueOf(chest.x),
                "%y%", String.valueOf(chest.y),
                "%z%", String.valueOf(chest.z),
                "%time%", timeFormatted
            );
        }
    }
    
    /**
     * /deathchest back
     * Teleports player to their most recent death chest.
     * Only works if there is a chest to teleport to.
     */
    private void handleBack(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        if (!player.hasPermission("deathchest.back")) {
            messageManager.sendMessage(player, "no-permission");
            return;
        }
        
        // Reads the raw config rather than ChestManager, so every stored chest entry is a
        // candidate, whatever ChestManager would list.
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null || chests.getKeys(false).isEmpty()) {
            messageManager.sendMessage(player, "teleport-no-chest");
            return;
        }
        
        // Find the most recent chest belonging to this player
        String mostRecentChestId = null;
        // -1 is a sentinel below any stored time. A chest with no createdAt reads as 0 from
        // getLong, which is still above -1, so such a chest can be chosen if it is the only one.
        long mostRecentTime = -1; // We look for the highest createdAt
        
        // Keeps the entry with the largest createdAt. For createdAt values 1000 and 2000 the 2000
        // chest wins; on a tie the key met first stays, because the test is a strict greater-than.
        for (String chestId : chests.getKeys(false)) {
            ConfigurationSection chestData = chests.getConfigurationSection(chestId);
            if (chestData == null) continue;
            
            // A missing, empty or malformed owner string becomes null through parseUuid and the
            // entry is skipped, so one bad entry does not abort the search.
            UUID ownerUUID = parseUuid(chestData.getString("owner"));
            if (ownerUUID == null) continue;
            
            if (player.getUniqueId().equals(ownerUUID)) {
                long createdAt = chestData.getLong("createdAt");
                if (createdAt > mostRecentTime) {
                    mostRecentTime = createdAt;
                    mostRecentChestId = chestId;
                }
            }
        }
        
        if (mostRecentChestId == null) {
            messageManager.sendMessage(player, "teleport-no-chest");
            return;
        }
        
        // Cannot be null here, because the id was taken from a section that was non-null during
        // the loop.
        ConfigurationSection targetChest = chests.getConfigurationSection(mostRecentChestId);
        String worldName = targetChest.getString("world");
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            messageManager.sendMessage(player, "teleport-world-not-found");
            return;
        }
        
        int x = targetChest.getInt("x");
        int y = targetChest.getInt("y");
        int z = targetChest.getInt("z");
        // Adding 0.5 to x and z puts the player in the centre of the block rather than on its
        // corner. No yaw or pitch is given, so both are 0 after the teleport.
        Location target = new Location(world, x + 0.5, y, z + 0.5);
        
        // Check for delay
        int delay = plugin.getTeleportDelay();
        // A delay of 0 or less takes the instant branch below; the delay is in seconds.
        if (delay > 0) {
            messageManager.sendMessage(player, "teleport-starting", "%time%", String.valueOf(delay));
            
            // Cancel any pending teleport for this player
            Integer lastTask = plugin.getPendingTeleports().get(player.getUniqueId());
            if (lastTask != null) {
                plugin.getServer().getScheduler().cancelTask(lastTask);
                plugin.getPendingTeleports().remove(player.getUniqueId());
            }
            
            // The target Location is built now and captured, so the player goes where the chest
            // was when the command ran. The lambda also captures the player object.
            int taskId = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The teleport happens only if the player's entry is still in the map. Removing
                // that entry before the task fires therefore suppresses the teleport, even though
                // the task still runs.
                if (plugin.getPendingTeleports().containsKey(player.getUniqueId())) {
                    plugin.getPendingTeleports().remove(player.getUniqueId());
                    player.teleport(target);
                    messageManager.sendMessage(player, "teleport-success");
                }
            }, delay * 20L).getTaskId();
            
            // The entry is stored after scheduling. This is fine because runTaskLater with a
            // positive delay runs on a later tick of the main thread, by which time the map
            // already holds the id the task checks for.
            plugin.getPendingTeleports().put(player.getUniqueId(), taskId);
        } else {
            // Instant teleport
            player.teleport(target);
            messageManager.sendMessage(player, "teleport-success");
        }
    }
    
    /**
     * /deathchest info
     * Shows detailed information about the player's active death chests
     */
    private void handleInfo(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getChestsForPlayer(player.getUniqueId());
        
        if (chests.isEmpty()) {
            messageManager.sendMessage(player, "info-no-chest");
            return;
        }
        
        // Send header
        messageManager.sendMessageNoPrefix(player, "info-header");
        
        // Send info for each chest
        for (ChestManager.ChestInfo chest : chests) {
            World world = plugin.getServer().getWorld(chest.worldName);
            // -1 marks an unknown distance and is passed to formatDistance. It is used when the
            // chest's world is not loaded or differs from the player's world.
            double distance = -1;
            
            // Location.distance throws when the two locations are in different worlds, so the
            // same-world check must come before the call.
            if (world != null && player.getWorld().equals(world)) {
                // Distance is measured to the block's corner coordinates, not to the centred point
                // used when teleporting.
                Location chestLoc = new Location(world, chest.x, chest.y, chest.z);
                distance = player.getLocation().distance(chestLoc);
            }

            // Uses the detailed time format, where /list uses the short formatTime for the same
            // timeRemaining value.
            String timeFormatted = messageManager.formatTimeDetailed(chest.timeRemaining);
            String distanceFormatted = messageManager.formatDistance(distance);
            String createdFormatted = messageManager.formatTimestamp(chest.createdAt);
            
            messageManager.sendMessageNoPrefix(player, "info-location",
                "%world%", chest.worldName,
                "%x%", String.valueOf(chest.x),
                "%y%", String.valueOf(chest.y),
                "%z%", String.valueOf(chest.z)
            );
            messageManager.sendMessageNoPrefix(player, "info-time-remaining", "%time%", timeFormatted);
            messageManager.sendMessageNoPrefix(player, "info-items", "%items%", String.valueOf(chest.itemCount));
            messageManager.sendMessageNoPrefix(player, "info-xp", "%xp%", String.valueOf(chest.storedXp));
            messageManager.sendMessageNoPrefix(player, "info-distance", "%distance%", distanceFormatted);
            messageManager.sendMessageNoPrefix(player, "info-created", "%created%", createdFormatted);
            
            // Divider line after each chest
            messageManager.sendMessageNoPrefix(player, "info-divider");
        }
    }
    
    /**
     * /deathchest compass
     * Gives the player a death chest compass
     */
    private void handleCompass(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        // Check permission
        if (!player.hasPermission("deathchest.compass")) {
            messageManager.sendMessage(player, "no-permission");
            return;
        }
        
        // Check if compass is enabled in config
        if (!plugin.isCompassEnabled()) {
            messageManager.sendMessage(player, "compass-disabled");
            return;
        }
        
        // Give the compass
        plugin.getCompassManager().giveCompass(player);
    }
    
    // ==================== Sharing Commands ====================
    
    /**
     * /deathchest share <chest_number> <player>
     */
    private void handleShare(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        // The sharing toggle is checked before the arguments, so usage errors are not reported
        // while sharing is off.
        if (!plugin.isSharingEnabled()) {
            messageManager.sendMessage(sender, "share-disabled");
            return;
        }
        
        // Both a chest number and a player name are needed: args[0] is "share", args[1] the
        // number, args[2] the name.
        if (args.length < 3) {
            messageManager.sendMessage(sender, "share-usage");
            return;
        }
        
        String chestNumber = args[1];
        String targetPlayerName = args[2];
        
        int index;
        try {
            // 1-based index for the user
            index = Integer.parseInt(chestNumber) - 1;
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "share-invalid-index");
            return;
        }
        
        // The index selects from the same getChestsForPlayer order that listshares numbers, so
        // both commands must see the same list order for a number to mean the same chest.
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getChestsForPlayer(player.getUniqueId());
        if (index < 0 || index >= chests.size()) {
            messageManager.sendMessage(sender, "share-invalid-index");
            return;
        }
        
        ChestManager.ChestInfo targetChest = chests.get(index);
        String chestId = targetChest.chestId;
        
        // The ChestInfo's chestId is the key under "chests"; the sharing list is read from and
        // written to that config entry.
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            messageManager.sendMessage(sender, "share-error");
            return;
        }
        
        ConfigurationSection chestData = chestsSection.getConfigurationSection(chestId);
        if (chestData == null) {
            messageManager.sendMessage(sender, "share-error");
            return;
        }
        
        // Only online players are found by name, so naming an offline player is reported as not
        // found.
        Player targetPlayer = plugin.getServer().getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "share-player-not-found", "%player%", targetPlayerName);
            return;
        }
        
        // Comparison is by UUID, so the owner cannot share with themself.
        if (targetPlayer.getUniqueId().equals(player.getUniqueId())) {
            messageManager.sendMessage(sender, "share-self");
            return;
        }
        
        List<String> sharedPlayers = chestData.getStringList("sharedPlayers");
        if (sharedPlayers == null) {
            sharedPlayers = new ArrayList<>();
        }
        
        // The cap is checked before the duplicate check. When the list is full, naming a player
        // who is already on it reports max-reached, not already-shared. With a maximum of 3 and
        // three stored UUIDs, any further share is refused.
        if (sharedPlayers.size() >= plugin.getMaxSharedPlayers()) {
            messageManager.sendMessage(sender, "share-max-reached", "%max%", String.valueOf(plugin.getMaxSharedPlayers()));
            return;
        }
        
        // Players are stored by UUID string, so a later name change does not break the share.
        String targetUuidStr = targetPlayer.getUniqueId().toString();
        if (sharedPlayers.contains(targetUuidStr)) {
            messageManager.sendMessage(sender, "share-already-shared", "%player%", targetPlayer.getName());
            return;
        }
        
        sharedPlayers.add(targetUuidStr);
        // Writes the updated list back into the section before saving; saveChestsConfig then saves
        // the change.
        chestData.set("sharedPlayers", sharedPlayers);
        plugin.saveChestsConfig();
        
        messageManager.sendMessage(sender, "share-success", "%player%", targetPlayer.getName());
        // The target is known to be online, because getPlayer returned them above, so they are
        // told directly.
        plugin.getMessageManager().sendMessage(targetPlayer, "share-notify", "%owner%", player.getName());
    }
    
    /**
     * /deathchest unshare <chest_number> <player>
     */
    private void handleUnshare(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        if (!plugin.isSharingEnabled()) {
            messageManager.sendMessage(sender, "share-disabled");
            return;
        }
        
        if (args.length < 3) {
            messageManager.sendMessage(sender, "unshare-usage");
            return;
        }
        
        String chestNumber = args[1];
        String targetPlayerName = args[2];
        
        int index;
        try {
            // Same 1-based parsing and range rules as share, with unshare-specific messages.
            index = Integer.parseInt(chestNumber) - 1;
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "unshare-invalid-index");
            return;
        }
        
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getChestsForPlayer(player.getUniqueId());
        if (index < 0 || index >= chests.size()) {
            messageManager.sendMessage(sender, "unshare-invalid-index");
            return;
        }
        
        ChestManager.ChestInfo targetChest = chests.get(index);
        String chestId = targetChest.chestId;
        
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chestsSection == null) {
            messageManager.sendMessage(sender, "unshare-error");
            return;
        }
        
        ConfigurationSection chestData = chestsSection.getConfigurationSection(chestId);
        if (chestData == null) {
            messageManager.sendMessage(sender, "unshare-error");
            return;
        }
        
        // The target must be online to be found by name. This lookup comes before the empty-list
        // check, so an unknown name is reported even when nothing is shared.
        Player targetPlayer = plugin.getServer().getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            messageManager.sendMessage(sender, "unshare-player-not-found", "%player%", targetPlayerName);
            return;
        }
        
        List<String> sharedPlayers = chestData.getStringList("sharedPlayers");
        if (sharedPlayers == null || sharedPlayers.isEmpty()) {
            messageManager.sendMessage(sender, "unshare-none");
            return;
        }
        
        String targetUuidStr = targetPlayer.getUniqueId().toString();
        // List.remove(Object) removes the first matching string and reports whether it found one.
        // The config is saved and the target told only when an entry was actually removed.
        if (sharedPlayers.remove(targetUuidStr)) {
            chestData.set("sharedPlayers", sharedPlayers);
            plugin.saveChestsConfig();
            messageManager.sendMessage(sender, "unshare-success", "%player%", targetPlayer.getName());
            plugin.getMessageManager().sendMessage(targetPlayer, "unshare-notify", "%owner%", player.getName());
        } else {
            messageManager.sendMessage(sender, "unshare-not-shared", "%player%", targetPlayer.getName());
        }
    }
    
    /**
     * /deathchest listshares
     */
    private void handleListShares(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        if (!plugin.isSharingEnabled()) {
            messageManager.sendMessage(sender, "share-disabled");
            return;
        }
        
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getChestsForPlayer(player.getUniqueId());
        
        if (chests.isEmpty()) {
            messageManager.sendMessage(player, "listshares-empty");
            return;
        }
        
        ConfigurationSection chestsSection = plugin.getChestsConfig().getConfigurationSection("chests");
        // With no chests section the method ends before sending the header or any message.
        if (chestsSection == null) return;
        
        messageManager.sendMessageNoPrefix(player, "listshares-header");
        
        // The printed number is i + 1, the same 1-based position share and unshare accept. Entries
        // skipped below still use up their number, so the numbering stays aligned with those
        // commands.
        for (int i = 0; i < chests.size(); i++) {
            ChestManager.ChestInfo targetChest = chests.get(i);
            ConfigurationSection chestData = chestsSection.getConfigurationSection(targetChest.chestId);
            if (chestData == null) continue;
            
            List<String> sharedPlayers = chestData.getStringList("sharedPlayers");
            StringBuilder sharedNames = new StringBuilder();
            
            if (sharedPlayers != null && !sharedPlayers.isEmpty()) {
                for (String uuidStr : sharedPlayers) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        // getOfflinePlayer resolves stored UUIDs even for players who are offline.
                        // A null name, for a player the server has no name for, is left out of the
                        // list.
                        String name = plugin.getServer().getOfflinePlayer(uuid).getName();
                        if (name != null) {
                            if (sharedNames.length() > 0) sharedNames.append(", ");
                            sharedNames.append(name);
                        }
                    } catch (Exception e) {
                        // Ignore invalid UUIDs
                    }
                }
            }
            
            // Fallback text used when no name could be resolved, including when every stored entry
            // was malformed or had no name.
            String sharedStr = sharedNames.length() > 0 ? sharedNames.toString() : "&cNone";
            
            messageManager.sendMessageNoPrefix(player, "listshares-entry",
                "%index%", String.valueOf(i + 1),
                "%world%", targetChest.worldName,
                "%x%", String.valueOf(targetChest.x),
                "%y%", String.valueOf(targetChest.y),
                "%z%", String.valueOf(targetChest.z),
                "%shared%", sharedStr
            );
        }
    }
    
    /**
     * /deathchest reload
     * Reloads the plugin configuration
     */
    private void handleReload(CommandSender sender) {
        // Unlike most player commands this accepts any sender, console included, as long as it has
        // the permission.
        if (!sender.hasPermission("deathchest.reload")) {
            messageManager.sendMessage(sender, "no-permission-reload");
            return;
        }
        
        // Config values are reloaded first so that the holograms rebuilt on the next line use the
        // new settings.
        plugin.loadConfigValues();
        plugin.getHologramManager().recreateAllHolograms();
        messageManager.sendMessage(sender, "config-reloaded");
    }
    
    // ==================== Admin Commands ====================
    
    private void handleAdmin(CommandSender sender, String[] args) {
        // One permission gates every admin subcommand; the individual admin handlers check none of
        // their own.
        if (!sender.hasPermission("deathchest.admin")) {
            messageManager.sendMessage(sender, "no-permission-admin");
            return;
        }
        
        // "/deathchest admin" with no further argument only shows the admin help.
        if (args.length < 2) {
            sendAdminHelpMessage(sender);
            return;
        }
        
        String adminSubCommand = args[1].toLowerCase();
        
        switch (adminSubCommand) {
            case "list" -> handleAdminList(sender);
            case "delete" -> handleAdminDelete(sender, args);
            case "tp" -> handleAdminTeleport(sender, args);
            case "view" -> handleAdminView(sender, args);
            case "restore" -> handleAdminRestore(sender);
            // Unknown admin subcommands fall back to the admin help rather than the
            // unknown-command message.
            default -> sendAdminHelpMessage(sender);
        }
    }
    
    /**
     * /deathchest admin list
     * Shows all active death chests on the server
     */
    private void handleAdminList(CommandSender sender) {
        // Chests from every owner are listed, each with its owner's name.
        List<ChestManager.ChestInfo> chests = plugin.getChestManager().getAllChests();
        
        if (chests.isEmpty()) {
            messageManager.sendMessage(sender, "admin-list-empty");
            return;
        }
        
        // Send header
        messageManager.sendMessageNoPrefix(sender, "admin-list-header");
        
        // Send each chest entry
        for (ChestManager.ChestInfo chest : chests) {
            String timeFormatted = messageManager.formatTime(chest.timeRemaining);
            messageManager.sendMessageNoPrefix(sender, "admin-list-entry",
                "%player%", chest.ownerName,
                "%world%", chest.worldName,
                "%x%", String.valueOf(chest.x),
                "%y%", String.valueOf(chest.y),
                "%z%", String.valueOf(chest.z),
                "%time%", timeFormatted
            );
        }
    }
    
    /**
     * /deathchest admin delete <player>
     * Deletes a player's death chest
     */
    private void handleAdminDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(sender, "admin-player-required");
            return;
        }
        
        String playerName = args[2];
        // The owner lookup returns a single chest id, so one call deletes at most one chest for
        // that name.
        String chestId = plugin.getChestManager().findChestIdByOwnerName(playerName);
        
        if (chestId == null) {
            messageManager.sendMessage(sender, "admin-delete-not-found");
            return;
        }
        
        // A false result from deleteChest is reported the same way as a failed lookup.
        if (plugin.getChestManager().deleteChest(chestId)) {
            messageManager.sendMessage(sender, "admin-deleted", "%player%", playerName);
        } else {
            messageManager.sendMessage(sender, "admin-delete-not-found");
        }
    }
    
    /**
     * /deathchest admin tp <player>
     * Teleports admin to a player's death chest
     */
    private void handleAdminTeleport(CommandSender sender, String[] args) {
        // Only teleporting needs a player sender; delete, view and restore also work from the
        // console.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getRawMessage("console-player-only"));
            return;
        }
        
        if (args.length < 3) {
            messageManager.sendMessage(sender, "admin-player-required");
            return;
        }
        
        String playerName = args[2];
        
        String chestId = plugin.getChestManager().findChestIdByOwnerName(playerName);
        
        if (chestId == null) {
            messageManager.sendMessage(player, "admin-tp-not-found");
            return;
        }
        
        // Reads the chest's stored coordinates straight from config, using the id returned by the
        // name lookup.
        ConfigurationSection chests = plugin.getChestsConfig().getConfigurationSection("chests");
        if (chests == null) {
            messageManager.sendMessage(player, "admin-tp-not-found");
            return;
        }
        
        ConfigurationSection chestData = chests.getConfigurationSection(chestId);
        if (chestData == null) {
            messageManager.sendMessage(player, "admin-tp-not-found");
            return;
        }
        
        String worldName = chestData.getString("world");
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            messageManager.sendMessage(player, "teleport-world-not-found");
            return;
        }
        
        int x = chestData.getInt("x");
        int y = chestData.getInt("y");
        int z = chestData.getInt("z");
        
        // Centred on the block like /back, but the admin teleport is immediate: it ignores the
        // configured delay and the pending-teleport map.
        Location location = new Location(world, x + 0.5, y, z + 0.5);
        player.teleport(location);
        messageManager.sendMessage(player, "admin-teleported", "%player%", playerName);
    }
    
    /**
     * /deathchest admin view <player>
     * Views the contents of a player's death chest
     */
    private void handleAdminView(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(sender, "admin-player-required");
            return;
        }
        
        String playerName = args[2];
        String chestId = plugin.getChestManager().findChestIdByOwnerName(playerName);
        
        if (chestId == null) {
            messageManager.sendMessage(sender, "admin-view-not-found");
            return;
        }
        
        // An empty list ends with admin-view-empty. A list holding only null slots passes this
        // check and prints just the header.
        List<ItemStack> contents = plugin.getChestManager().getChestContents(chestId);
        
        if (contents.isEmpty()) {
            messageManager.sendMessage(sender, "admin-view-empty");
            return;
        }
        
        // Send header
        messageManager.sendMessageNoPrefix(sender, "admin-view-header", "%player%", playerName);
        
        // Show contents
        for (ItemStack item : contents) {
            if (item != null) {
                // formatItemName receives the Material constant name, for example DIAMOND_SWORD,
                // and the stack size is shown separately.
                String itemName = messageManager.formatItemName(item.getType().name());
                messageManager.sendMessageNoPrefix(sender, "admin-view-item",
                    "%item%", itemName,
                    "%amount%", String.valueOf(item.getAmount())
                );
            }
        }
    }
    
    /**
     * /deathchest admin restore
     * Manually triggers expired chest restoration
     */
    private void handleAdminRestore(CommandSender sender) {
        // The count returned is what the message reports; zero gets the no-expired message.
        int restored = plugin.getChestManager().restoreExpiredChests();
        
        if (restored > 0) {
            messageManager.sendMessage(sender, "admin-restored", "%count%", String.valueOf(restored));
        } else {
            messageManager.sendMessage(sender, "admin-no-expired");
        }
    }
    
    // ==================== Help Messages ====================
    
    /**
     * Sends the main help message to the sender
     */
    private void sendHelpMessage(CommandSender sender) {
        // List, back and info lines are always shown. Compass and sharing lines follow their
        // config toggles, and reload and admin lines follow the sender's permissions.
        messageManager.sendMessageNoPrefix(sender, "help-header");
        messageManager.sendMessageNoPrefix(sender, "help-list");
        messageManager.sendMessageNoPrefix(sender, "help-back");
        messageManager.sendMessageNoPrefix(sender, "help-info");
        
        if (plugin.isCompassEnabled()) {
            messageManager.sendMessageNoPrefix(sender, "help-compass");
        }
        
        if (plugin.isSharingEnabled()) {
            messageManager.sendMessageNoPrefix(sender, "help-share");
            messageManager.sendMessageNoPrefix(sender, "help-unshare");
            messageManager.sendMessageNoPrefix(sender, "help-listshares");
        }
        
        if (sender.hasPermission("deathchest.reload")) {
            messageManager.sendMessageNoPrefix(sender, "help-reload");
        }
        
        if (sender.hasPermission("deathchest.admin")) {
            messageManager.sendMessageNoPrefix(sender, "help-admin");
        }
    }
    
    /**
     * Sends the admin help message to the sender
     */
    private void sendAdminHelpMessage(CommandSender sender) {
        // Lists every admin subcommand without checking permissions; handleAdmin has already
        // required the admin permission before it can reach this.
        messageManager.sendMessageNoPrefix(sender, "admin-help-header");
        messageManager.sendMessageNoPrefix(sender, "admin-help-list");
        messageManager.sendMessageNoPrefix(sender, "admin-help-delete");
        messageManager.sendMessageNoPrefix(sender, "admin-help-tp");
        messageManager.sendMessageNoPrefix(sender, "admin-help-view");
        messageManager.sendMessageNoPrefix(sender, "admin-help-restore");
    }

    /**
     * Returns null for a null string, an empty string or a string UUID.fromString rejects, so
     * callers test for null instead of catching IllegalArgumentException.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
