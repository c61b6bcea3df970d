// Stand-in for Bukkit's Command (stubs/ only, never in the plug-in jar).
package org.bukkit.command;

public final class Command {}
