/*
 * Base class for the plug-in tests: before each test it builds a server in a fresh temporary
 * folder and loads the plug-in, and after each it stops that server. join, command, die and config
 * wrap common console lines, while chest, block, holograms and drops read back the stored chests
 * and the world. Tests that replace server, plugin or world must reassign these fields, because
 * stop() and every helper use the fields as they stand.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.ConsoleServer;

/**
 * Loads the plug-in on the stand-in server the way the console does, and drives it with console
 * lines.
 */
abstract class ServerHarness {
    /**
     * JUnit gives each test a new empty folder; a restart inside one test reuses it, so the
     * plug-in data and server-state.yml written on stop are read back.
     */
    @TempDir
    File folder;
    Server server;
    DeathChest plugin;
    World world;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder, null);
        plugin = (DeathChest) server.loadPlugin();
        world = server.getWorld("world");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void run(String line) {
        try {
            ConsoleServer.execute(server, line);
        } catch (InterruptedException e) {
            // Wrapped unchecked so that tests and helpers calling run() need not declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    Player join(String name) {
        run("join " + name);
        // Null when no online player has that name, matched ignoring case.
        return server.getPlayer(name);
    }

    void command(Player player, String args) {
        // Runs as if the player typed /deathchest with these arguments, e.g. "share 1 Alex".
        run("sudo " + player.getName() + " deathchest " + args);
    }

    /**
     * The player dies holding the given stacks ("DIAMOND 40") and XP; returns the new chest's id.
     */
    String die(Player player, int xp, String... stacks) {
        for (String stack : stacks) {
            // Each stack string goes after the name, e.g. "give Steve DIAMOND 3".
            run("give " + player.getName() + " " + stack);
        }
        run("xp " + player.getName() + " " + xp);
        run("kill " + player.getName());
        // The id is looked up by owner only after the kill line has run.
        return plugin.getChestManager().findChestIdByOwner(player.getUniqueId());
    }

    ConfigurationSection chest(String chestId) {
        // Null when no chest with this id is stored, as after an emptied chest is closed.
        return plugin.getChestsConfig().getConfigurationSection("chests." + chestId);
    }

    Block block(ConfigurationSection chest) {
        // Always reads from the field world ("world"), whatever world the chest section names.
        return world.getBlockAt(chest.getInt("x"), chest.getInt("y"), chest.getInt("z"));
    }

    /**
     * Edits config.yml on disk, then reloads it with /deathchest reload.
     */
    void config(String path, Object value) throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // Loading the current file and setting a single path keeps every other setting; a dotted
        // path such as worlds.world.enabled creates the nested sections.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        run("deathchest reload");
    }

    void tick(int ticks) {
        // Zero or a negative count runs no tick.
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    List<String> holograms() {
        // Colour codes are stripped so tests compare plain text; lines of one hologram stay joined
        // by \n.
        return world.getEntities().stream().filter(TextDisplay.class::isInstance)
                .map(entity -> ChatColor.stripColor(((TextDisplay) entity).getText())).collect(Collectors.toList());
    }

    /**
     * The stacks lying on the ground, as "DIAMOND x3".
     */
    List<String> drops() {
        return world.getEntities().stream().filter(Item.class::isInstance)
                .map(entity -> ((Item) entity).getItemStack().toString()).collect(Collectors.toList());
    }

    static void assertGot(List<String> messages, String text) {
        // A substring match on colour-stripped text, so a prefixed message still matches; on
        // failure the message lists everything received.
        assertTrue(messages.stream().map(ChatColor::stripColor).anyMatch(message -> message.contains(text)),
                () -> "no \"" + text + "\" in " + messages);
    }

    static void assertGot(Player player, String text) {
        assertGot(player.getMessages(), text);
    }
}
