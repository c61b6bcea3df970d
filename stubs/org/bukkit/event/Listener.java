// Stand-in for Bukkit's Listener (stubs/ only, never in the plug-in jar).
package org.bukkit.event;

public interface Listener {}
