/*
 * Checks the plug-in's message text: the time, distance and item-name formatters against fixed
 * inputs, and an edited messages.yml read back on reload. The second test writes a file holding
 * only two keys, reloads, then triggers one message that is present and one that is absent,
 * reading Steve's messages in the order they arrived.
 */
package com.yourname.deathchest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.yourname.deathchest.managers.MessageManager;
import java.io.File;
import java.nio.file.Files;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MessageManagerTest extends ServerHarness {

    @Test
    void formattersCoverEachRange() {
        MessageManager messages = plugin.getMessageManager();
        assertEquals("45s", messages.formatTime(45));
        assertEquals("5m 30s", messages.formatTime(330));
        // 7530 is 2 h, 5 m and 30 s; the expected text drops the seconds once hours are shown.
        assertEquals("2h 5m", messages.formatTime(7530));
        assertEquals("0 seconds", messages.formatTimeDetailed(0));
        assertEquals("1 minute", messages.formatTimeDetailed(60));
        // 7501 is 7200 + 300 + 1, so this checks the comma joining and the singular "second"
        // together.
        assertEquals("2 hours, 5 minutes, 1 second", messages.formatTimeDetailed(7501));
        assertEquals("12 blocks", messages.formatDistance(12.3));
        // A negative distance is expected to read as another world rather than a block count.
        assertEquals("another world", messages.formatDistance(-1));
        assertEquals("Diamond", messages.formatItemName("DIAMOND"));
        assertEquals("Diamond Sword", messages.formatItemName("DIAMOND_SWORD"));
    }

    @Test
    void editedMessagesAreReadOnReloadAndAMissingKeyStaysReadable() throws Exception {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        Files.writeString(file.toPath(), "prefix: '&7[DC] '\nlist-empty: '&aNothing in %nowhere%'\n");
        run("deathchest reload");
        Player steve = join("Steve");
        command(steve, "list");
        command(steve, "back");
        // The & codes are expected to become § codes, while the unknown %nowhere% placeholder
        // stays as written.
        assertEquals("§7[DC] §aNothing in %nowhere%", steve.getMessages().get(0));
        // "back" with no chest wants the teleport-no-chest key, which the written file lacks, so
        // the expected text names the key after the new prefix.
        assertEquals("§7[DC] Missing message: teleport-no-chest", steve.getMessages().get(1));
    }
}
