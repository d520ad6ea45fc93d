/*
 * Starts and stops the death-chest plug-in and holds its shared state. onEnable loads config.yml
 * and messages.yml, reads chests.yml and expired-chests.yml into memory, looks up a Vault economy,
 * builds the managers, registers the listeners and the /deathchest executor, and starts a cleanup
 * timer that runs once a second. The managers and listeners call back into this class for
 * settings, for the two chest configurations and their save methods, and for each other. The order
 * inside onEnable matters: the message manager must exist before loadConfigValues, and the chest
 * manager before the holograms are rebuilt. onDisable cancels the timer, removes every tracked
 * hologram and writes both chest files.
 */
package com.yourname.deathchest;

import com.yourname.deathchest.commands.DeathChestCommand;
import com.yourname.deathchest.listeners.ChestProtectListener;
import com.yourname.deathchest.listeners.PlayerDeathListener;
import com.yourname.deathchest.managers.ChestManager;
import com.yourname.deathchest.managers.CompassManager;
import com.yourname.deathchest.managers.EffectsManager;
import com.yourname.deathchest.managers.HologramManager;
import com.yourname.deathchest.managers.MessageManager;
import com.yourname.deathchest.managers.WorldSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: loads the settings and the chest files, creates the managers and registers the
 * listeners, the command and the expiry cleanup.
 */
public class DeathChest extends JavaPlugin {

    /**
     * Static, so getEconomy works without the plug-in instance; it stays null when no economy
     * provider is registered.
     */
    private static Economy economy;

    /**
     * Created here and handed out live by getPendingTeleports; this class never reads or writes it
     * itself.
     */
    private final Map<UUID, Integer> pendingTeleports = new HashMap<>();
    /**
     * Keyed by each section name under worlds in config.yml, including default; it is refilled on
     * every loadConfigValues.
     */
    private final Map<String, WorldSettings> worldSettings = new HashMap<>();
    /**
     * Returned for any world without its own section, and for a null world.
     */
    private WorldSettings defaultWorldSettings;

    private MessageManager messageManager;
    private ChestManager chestManager;
    private HologramManager hologramManager;
    private EffectsManager effectsManager;
    private CompassManager compassManager;
    private NamespacedKey deathChestKey;

    /**
     * The file handles are kept so that the save methods write back to the same paths that were
     * loaded.
     */
    private File chestsFile;
    private FileConfiguration chestsConfig;
    private File expiredChestsFile;
    private FileConfiguration expiredChestsConfig;

    /**
     * Each of these values is filled by loadConfigValues and keeps its old value until the next
     * reload.
     */
    private String chestMaterial;
    private int maxChestsPerPlayer;
    private int gracePeriodSeconds;
    private int expiringSoonNotice;
    private boolean dropItemsOnExpire;
    private boolean allowLootAfterExpire;
    private boolean chestProtectionEnabled;
    private boolean sharingEnabled;
    private int maxSharedPlayers;
    private boolean compassEnabled;
    private int teleportDelay;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The command executor and ChestProtectListener capture the message manager when built.
        messageManager = new MessageManager(this);
        // Must follow the MessageManager constructor because loadConfigValues ends with
        // messageManager.reload(); with a null manager it would throw.
        loadConfigValues();

        chestsFile = new File(getDataFolder(), "chests.yml");
        // YamlConfiguration.loadConfiguration gives an empty configuration for a missing file, so
        // on a first start there are simply no chests.
        chestsConfig = YamlConfiguration.loadConfiguration(chestsFile);
        expiredChestsFile = new File(getDataFolder(), "expired-chests.yml");
        expiredChestsConfig = YamlConfiguration.loadConfiguration(expiredChestsFile);

        RegisteredServiceProvider<Economy> provider = getServer().getServicesManager().getRegistration(Economy.class);
        // A missing registration and a registration without a provider both leave economy null,
        // and callers of getEconomy have to expect that.
        economy = provider != null ? provider.getProvider() : null;
        if (economy == null) {
            getLogger().warning("No economy found; paid chests open for free.");
        }

        // DeathTest checks that a placed chest block carries this key as a BYTE in its persistent
        // data.
        deathChestKey = new NamespacedKey(this, "death_chest");
        chestManager = new ChestManager(this);
        hologramManager = new HologramManager(this);
        effectsManager = new EffectsManager();
        compassManager = new CompassManager(this);

        getServer().getPluginManager().registerEvents(new ChestProtectListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getCommand("deathchest").setExecutor(new DeathChestCommand(this));
        // A delay and a period of 20 ticks mean the first cleanup runs after one second and then
        // once a second; the tests advance 20 ticks to get exactly one run.
        getServer().getScheduler().runTaskTimer(this, chestManager::cleanupOldChests, 20L, 20L);
        // The hologram map starts empty on every enable, so each chest read from chests.yml gets a
        // new text display here.
        hologramManager.recreateAllHolograms();
    }

    @Override
    public void onDisable() {
        // Stops the cleanup timer first, so it cannot change chests while the files are being
        // written.
        getServer().getScheduler().cancelTasks(this);
        // Each enable spawns fresh displays from chests.yml, so the old ones are removed on
        // shutdown.
        hologramManager.removeAllHolograms();
        saveChestsConfig();
        saveExpiredChestsConfig();
    }

    /**
     * Re-reads config.yml and the messages from disk.
     */
    public void loadConfigValues() {
        // Throws away the cached config so that getConfig below reads the file on disk again.
        reloadConfig();
        FileConfiguration config = getConfig();
        // Stored as a plain name; DeathTest shows that a block which makes no chest, such as
        // STONE, still ends up as a CHEST.
        chestMaterial = config.getString("chest-material", "CHEST");
        maxChestsPerPlayer = config.getInt("max-chests-per-player", 5);
        gracePeriodSeconds = config.getInt("grace-period", 60);
        expiringSoonNotice = config.getInt("expiring-soon-notice", 60);
        dropItemsOnExpire = config.getBoolean("drop-items-on-expire", false);
        allowLootAfterExpire = config.getBoolean("allow-loot-after-expire", true);
        chestProtectionEnabled = config.getBoolean("chest-protection", true);
        teleportDelay = config.getInt("teleport-delay", 3);
        compassEnabled = config.getBoolean("compass-enabled", true);
        sharingEnabled = config.getBoolean("sharing.enabled", true);
        maxSharedPlayers = config.getInt("sharing.max-players", 3);

        // worlds.default is laid over built-in values of enabled, 300 seconds and cost 0. With no
        // worlds section at all, every world gets a lifetime of 300 seconds.
        defaultWorldSettings = new WorldSettings(config.getConfigurationSection("worlds.default"), new WorldSettings(true, 300, 0));
        // Cleared so that a world removed from the config loses its entry on reload.
        worldSettings.clear();
        ConfigurationSection worlds = config.getConfigurationSection("worlds");
        if (worlds != null) {
            for (String worldName : worlds.getKeys(false)) {
                // Each world inherits any missing value from the default. For example,
                // worlds.world.chest-lifetime 600 with nothing else set gives world enabled, 600
                // seconds and cost 0.
                worldSettings.put(worldName, new WorldSettings(worlds.getConfigurationSection(worldName), defaultWorldSettings));
            }
        }
        // Done last, so that the messages are re-read on each reload as well.
        messageManager.reload();
    }

    public WorldSettings getWorldSettings(World world) {
        return getWorldSettings(world != null ? world.getName() : null);
    }

    public WorldSettings getWorldSettings(String worldName) {
        // Any name without a section, including null, gets the default settings.
        return worldSettings.getOrDefault(worldName, defaultWorldSettings);
    }

    public FileConfiguration getChestsConfig() {
        return chestsConfig;
    }

    public void saveChestsConfig() {
        save(chestsConfig, chestsFile);
    }

    public FileConfiguration getExpiredChestsConfig() {
        return expiredChestsConfig;
    }

    public void saveExpiredChestsConfig() {
        save(expiredChestsConfig, expiredChestsFile);
    }

    /**
     * An IOException is logged and not thrown, so the in-memory data is kept and a later save
     * writes it again.
     */
    private void save(FileConfiguration config, File file) {
        try {
            config.save(file);
        } catch (IOException e) {
            getLogger().severe("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }

    public static Economy getEconomy() {
        return economy;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ChestManager getChestManager() {
        return chestManager;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public EffectsManager getEffectsManager() {
        return effectsManager;
    }

    public CompassManager getCompassManager() {
        return compassManager;
    }

    public NamespacedKey getDeathChestKey() {
        return deathChestKey;
    }

    /**
     * The map itself, not a copy, so changes made by callers are seen by every other caller.
     */
    public Map<UUID, Integer> getPendingTeleports() {
        return pendingTeleports;
    }

    public String getChestMaterial() {
        return chestMaterial;
    }

    public int getMaxChestsPerPlayer() {
        return maxChestsPerPlayer;
    }

    public int getGracePeriodSeconds() {
        return gracePeriodSeconds;
    }

    public int getExpiringSoonNotice() {
        return expiringSoonNotice;
    }

    public boolean isDropItemsOnExpire() {
        return dropItemsOnExpire;
    }

    public boolean isAllowLootAfterExpire() {
        return allowLootAfterExpire;
    }

    public boolean isChestProtectionEnabled() {
        return chestProtectionEnabled;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public int getMaxSharedPlayers() {
        return maxSharedPlayers;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public int getTeleportDelay() {
        return teleportDelay;
    }
}
