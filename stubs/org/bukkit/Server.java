// Stand-in for the Minecraft server (Bukkit's Server): three flat worlds, players, the plug-in
// loaded from plugin.yml, its commands and events, a ticking scheduler and a Vault economy.
// Everything runs on the caller's thread; print() shows what happens. The changed blocks and the
// names of the players who joined are kept in server-state.yml in the server folder, written on
// stop and read on start.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
    }

    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> names = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private JavaPlugin plugin;

    /**
     * A server in the given folder, printing to out (null prints nothing), with a Vault economy
     * registered and what the last stop kept read back.
     */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new World(name));
        }
        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile());
        ConfigurationSection known = state.getConfigurationSection("players");
        if (known != null) {
            known.getKeys(false).forEach(id -> names.put(UUID.fromString(id), known.getString(id)));
        }
        worlds.values().forEach(world -> world.load(state.getMapList("worlds." + world.getName())));
        servicesManager.register(Economy.class, new Economy());
    }

    /**
     * Reads plugin.yml from the classpath, creates its main class with the data folder
     * plugins/NAME, registers its commands and permission defaults and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(description.get("name"));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command.toLowerCase(), new PluginCommand(command)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((node, permission) -> permissionDefaults.put(node, String.valueOf(permission.getOrDefault("default", "op"))));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), name);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        if (plugin != null) {
            plugin.onDisable();
            plugin = null;
        }
        YamlConfiguration state = new YamlConfiguration();
        names.forEach((id, name) -> state.set("players." + id, name));
        worlds.values().forEach(world -> state.set("worlds." + world.getName(), world.save()));
        try {
            state.save(stateFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File stateFile() {
        return new File(folder, "server-state.yml");
    }

    public void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /**
     * A player joins, standing on the ground at world 0 64 0 the first time.
     */
    public Player join(String name) {
        Player player = players.computeIfAbsent(getOfflinePlayer(name).getUniqueId(),
                id -> new Player(id, name, new Location(getWorld("world"), 0.5, 64, 0.5)));
        player.setOnline(true);
        names.put(player.getUniqueId(), name);
        return player;
    }

    public String getPermissionDefault(String node) {
        return permissionDefaults.getOrDefault(node, "op");
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Matches only the whole name, ignoring case, unlike Bukkit servers, which also accept a name
     * prefix.
     */
    public Player getPlayer(String name) {
        for (Player player : players.values()) {
            if (player.isOnline() && player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = players.get(id);
        return player != null ? player : new OfflinePlayer(id, names.get(id));
    }

    /**
     * A name that never joined gets its offline-mode UUID.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return new OfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // The holder is dropped, unlike Bukkit, where the inventory's getHolder returns it.
        return new Inventory(size, title);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /**
     * Finds only the command names from plugin.yml, so aliases are unknown, and calls the executor
     * without the permission check and usage message that Bukkit's PluginCommand adds.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /**
     * One server tick: the scheduler runs the tasks that are due.
     */
    public void tick() {
        scheduler.tick();
    }
}
