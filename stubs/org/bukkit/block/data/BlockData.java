// Stand-in for Bukkit's BlockData: the stand-in worlds hold no block with extra data.
package org.bukkit.block.data;

public class BlockData {
}
