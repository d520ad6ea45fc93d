// Stand-in for Bukkit's Chest block data: what a chest block type creates.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public class Chest extends BlockData {
}
