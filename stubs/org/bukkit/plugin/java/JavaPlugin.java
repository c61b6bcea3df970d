// Stand-in for Bukkit's JavaPlugin (stubs/ only, never in the plug-in jar); its log is printed.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Logger getLogger() {
        return new Logger(null, null) {
            @Override
            public void info(String message) {
                Bukkit.print("[INFO] " + message);
            }
        };
    }
}
