/*
 * Drives the open and close cycle of a death chest through console lines: a player dies, a click
 * on the chest block at 0 64 0 opens it, and the tests read the open inventory, XP, chat, world
 * effects and the stored chest section. They cover who may open a chest (the owner, a player it is
 * shared with until the share lapses, an op), the per-world economy cost with and without an
 * Economy service, and closing, which writes the inventory back and removes an emptied chest with
 * its block and hologram.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class OpenCloseTest extends ServerHarness {

    @Test
    void ownerOpensTheContentsAndGetsTheXpOnce() {
        Player steve = join("Steve");
        String chestId = die(steve, 50, "DIAMOND 3", "DIAMOND_SWORD");
        // An item this server can't load stays stored when the chest is closed.
        List<Map<?, ?>> contents = new ArrayList<>(chest(chestId).getMapList("contents"));
        contents.add(Map.of("type", "NETHERITE_INGOT", "amount", 2));
        chest(chestId).set("contents", contents);
        // A new player joins standing at 0.5 64 0.5, so the chest made at the death spot is the
        // block at 0 64 0.
        run("click Steve 0 64 0");
        // Only the two loadable stacks show, in a 54-slot inventory titled with the owner's name.
        assertEquals("\"Steve's Death Chest\" (54 slots): DIAMOND x3, DIAMOND_SWORD x1", steve.getOpenInventory().toString());
        assertEquals(50, steve.getTotalExperience());
        assertGot(steve, "You got back 50 XP.");
        // Index 2 means two effects were recorded before this one; 0.5 64.5 0.5 is the centre of
        // the chest block.
        assertEquals("particle END_ROD x20 at world 0.5 64.5 0.5", world.getEffects().get(2));
        run("close Steve");
        assertEquals(contents, chest(chestId).getMapList("contents"));
        // A second open must not pay the XP again: the total stays at 50.
        run("click Steve 0 64 0");
        assertEquals(50, steve.getTotalExperience());
    }

    @Test
    void othersAreKeptOutUnlessSharedBeforeExpiryOrAdmin() {
        Player steve = join("Steve");
        Player alex = join("Alex");
        Player admin = join("Admin");
        run("op Admin");
        // A chest with no XP and one diamond; Alex and Admin have no claim on it yet.
        String chestId = die(steve, 0, "DIAMOND");
        run("click Alex 0 64 0");
        assertGot(alex, "This death chest is not yours.");
        assertNull(alex.getOpenInventory());

        // Chest number 1 is Steve's only chest.
        command(steve, "share 1 Alex");
        run("click Alex 0 64 0");
        assertNotNull(alex.getOpenInventory());
        run("close Alex");
        run("click Admin 0 64 0");
        assertNotNull(admin.getOpenInventory());
        run("close Admin");

        // Moving createdAt 301,000 ms back makes the chest 301 s old, and the share is then
        // expected to stop letting Alex in.
        chest(chestId).set("createdAt", System.currentTimeMillis() - 301_000L);
        // The first refusal is still in Alex's list, so it is cleared to make the next check see
        // only the new one.
        alex.getMessages().clear();
        run("click Alex 0 64 0");
        assertGot(alex, "This death chest is not yours.");
    }

    @Test
    void paidChestChargesTheWorldCost() throws Exception {
        config("worlds.world.economy-cost", 10);
        Player steve = join("Steve");
        die(steve, 0, "DIAMOND");
        run("money Steve 5");
        run("click Steve 0 64 0");
        // Steve has 5, less than the cost of 10, so the chest stays shut.
        assertGot(steve, "You need 10.0 to open this chest.");
        assertNull(steve.getOpenInventory());

        run("money Steve 25");
        run("click Steve 0 64 0");
        assertGot(steve, "You paid 10.0 to open your chest.");
        // 15.0 after paying 10 shows that "money Steve 25" set the balance to 25 rather than
        // adding to the earlier 5.
        assertEquals(15.0, DeathChest.getEconomy().getBalance(steve));
        assertNotNull(steve.getOpenInventory());
    }

    @Test
    void paidChestOpensFreeWithoutAnEconomy() throws Exception {
        // The server from the harness is stopped first; the replacement goes into the same fields,
        // so the harness's stop() shuts it down after the test.
        server.stop();
        server = new Server(folder, null);
        // The constructor registers an economy, so it is removed here, before loadPlugin, for the
        // plug-in to start with none.
        server.getServicesManager().unregister(Economy.class, null);
        plugin = (DeathChest) server.loadPlugin();
        world = server.getWorld("world");
        config("worlds.world.economy-cost", 10);
        Player steve = join("Steve");
        die(steve, 0, "DIAMOND");
        run("click Steve 0 64 0");
        assertGot(steve, "No economy is available; the chest opens for free.");
        assertNotNull(steve.getOpenInventory());
    }

    @Test
    void closeSavesTheEditsAndAnEmptiedChestIsRemoved() {
        Player steve = join("Steve");
        String chestId = die(steve, 0, "DIAMOND 3", "DIAMOND_SWORD");
        run("click Steve 0 64 0");
        // Clearing slot 0 removes the DIAMOND x3 stack, leaving only the sword.
        steve.getOpenInventory().setItem(0, null);
        run("close Steve");
        assertEquals(List.of(Map.of("type", "DIAMOND_SWORD", "amount", 1)), chest(chestId).getMapList("contents"));
        // The hologram's second line is expected to count the one remaining stack.
        assertEquals("Items: 1 XP: 0", holograms().get(0).split("\n")[1]);

        // Viewers of one chest share its contents, so what the owner takes is gone for the admin.
        Player admin = join("Admin");
        run("op Admin");
        run("click Steve 0 64 0");
        run("click Admin 0 64 0");
        // "take" empties the inventory Steve has open; the admin sees the same inventory, now
        // empty.
        run("take Steve");
        assertEquals("\"Steve's Death Chest\" (54 slots): ", admin.getOpenInventory().toString());
        run("close Admin");
        run("close Steve");
        // Once both viewers have closed the emptied chest, its section, its block (now air) and
        // its hologram are all expected to be gone.
        assertNull(chest(chestId));
        assertEquals(Material.AIR, world.getBlockAt(0, 64, 0).getType());
        assertEquals(List.of(), holograms());
    }
}
