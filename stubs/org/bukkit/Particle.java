// Stand-in for Bukkit's Particle: the kinds the plug-in shows.
package org.bukkit;

public enum Particle { PORTAL, END_ROD, CLOUD }
