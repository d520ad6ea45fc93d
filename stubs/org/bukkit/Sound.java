// Stand-in for Bukkit's Sound: the sounds the plug-in plays.
package org.bukkit;

public enum Sound { BLOCK_ENDER_CHEST_CLOSE, BLOCK_CHEST_OPEN, ENTITY_ITEM_BREAK }
