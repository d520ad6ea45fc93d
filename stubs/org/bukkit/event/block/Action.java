// Stand-in for Bukkit's Action of a player interaction.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
