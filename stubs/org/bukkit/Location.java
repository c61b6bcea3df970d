// Stand-in for Bukkit's Location (stubs/ only, never in the plug-in jar).
package org.bukkit;

public record Location(double x, double y, double z) {}
