// Stand-in console server: loads the plug-in the way a Minecraft server does, then reads one
// command a line from standard input until "stop" or the end of input, and prints what players
// see and what happens in the worlds.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ConsoleServer {

    private static final List<String> PLAYER_COMMANDS =
            List.of("quit", "op", "give", "xp", "money", "tp", "kill", "click", "take", "close", "inv", "sudo");

    private ConsoleServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.loadPlugin();
        server.print("Server ready; type a command a line, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                server.print("> " + line.trim());
                try {
                    execute(server, line.trim());
                } catch (RuntimeException e) {
                    server.print("error: " + e);
                }
            }
        }
        server.stop();
    }

    /**
     * Runs one console line, then one server tick.
     */
    public static void execute(Server server, String line) throws InterruptedException {
        String[] args = line.split("\\s+");
        Player player = PLAYER_COMMANDS.contains(args[0]) ? player(server, args[1]) : null;
        switch (args[0]) {
            case "join" -> server.join(args[1]);
            case "quit" -> player.setOnline(false);
            case "op" -> player.setOp(true);
            case "give" -> player.getInventory().addItem(new ItemStack(material(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1));
            case "xp" -> player.giveExp(Integer.parseInt(args[2]));
            case "money" -> economy(server).depositPlayer(player, Double.parseDouble(args[2]) - economy(server).getBalance(player));
            case "tp" -> player.teleport(location(server, args, 2, 5, player.getWorld()));
            case "setblock" -> block(location(server, args, 1, 5, server.getWorld("world"))).setType(material(args[4]));
            case "kill" -> kill(server, player);
            case "click" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                    block(location(server, args, 2, 5, player.getWorld()))));
            case "take" -> take(player);
            case "close" -> player.closeInventory();
            case "inv" -> inventory(server, player);
            case "entities" -> server.getWorlds().forEach(world -> world.getEntities().forEach(entity -> server.print(entity.toString())));
            case "wait" -> {
                for (long tick = Math.round(Double.parseDouble(args[1]) * 20); tick > 0; tick--) {
                    Thread.sleep(50);
                    server.tick();
                }
            }
            case "sudo" -> server.dispatchCommand(player, line.split("\\s+", 3)[2]);
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
        // Time advances only here and in wait, unlike a Minecraft server, which ticks twenty times
        // a second on its own.
        server.tick();
    }

    private static Player player(Server server, String name) {
        OfflinePlayer player = server.getOfflinePlayer(name);
        if (!(player instanceof Player joined)) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return joined;
    }

    private static Material material(String name) {
        Material material = Material.getMaterial(name.toUpperCase());
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    private static Economy economy(Server server) {
        RegisteredServiceProvider<Economy> provider = server.getServicesManager().getRegistration(Economy.class);
        if (provider == null) {
            throw new IllegalStateException("No economy is registered");
        }
        return provider.getProvider();
    }

    /**
     * x y z from args[first], and the world named at args[worldArg] if given.
     */
    private static Location location(Server server, String[] args, int first, int worldArg, World defaultWorld) {
        World world = args.length > worldArg ? server.getWorld(args[worldArg]) : defaultWorld;
        if (world == null) {
            throw new IllegalArgumentException("Unknown world " + args[worldArg]);
        }
        return new Location(world, Double.parseDouble(args[first]), Double.parseDouble(args[first + 1]), Double.parseDouble(args[first + 2]));
    }

    private static org.bukkit.block.Block block(Location location) {
        return location.getWorld().getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * The inventory becomes the drops and the XP the dropped exp; what stays on the event falls.
     */
    private static void kill(Server server, Player player) {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        player.getInventory().clear();
        // The dropped XP is all of the player's experience, whereas a Minecraft server drops at
        // most seven per level, capped at 100.
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, player.getTotalExperience());
        player.setTotalExperience(0);
        server.print(player.getName() + " died at " + player.getLocation());
        server.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
        if (event.getDroppedExp() > 0) {
            server.print(event.getDroppedExp() + " XP dropped at " + player.getLocation());
        }
    }

    /**
     * Moves every stack of the open view into the player's inventory, as far as it fits.
     */
    private static void take(Player player) {
        Inventory view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        for (int slot = 0; slot < view.getSize(); slot++) {
            if (view.getItem(slot) != null) {
                view.setItem(slot, player.getInventory().addItem(view.getItem(slot)).get(0));
            }
        }
    }

    private static void inventory(Server server, Player player) {
        server.print(player.getName() + (player.isOnline() ? "" : " (offline)") + " at " + player.getLocation()
                + ", XP " + player.getTotalExperience()
                + ", balance " + economy(server).getBalance(player)
                + ", compass " + player.getCompassTarget());
        server.print("  " + player.getInventory());
        if (player.getOpenInventory() != null) {
            server.print("  open: " + player.getOpenInventory());
        }
    }
}
