// Stand-in for Bukkit's Player (stubs/ only, never in the plug-in jar): an online player of the
// stand-in server, with an offline-mode UUID; what the player receives and each move is printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public final class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final Set<String> scoreboardTags = new HashSet<>();
    private final Set<String> permissions = new HashSet<>();
    private Location location;

    public Player(String name, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
    public Set<String> getScoreboardTags() { return scoreboardTags; }
    /**
     * Only nodes added here count; Bukkit also grants ops and permission defaults.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public void addPermission(String permission) { permissions.add(permission); }
    public Location getLocation() { return location; }

    /**
     * Moves at once and always reports success; Paper's may complete later, after loading chunks,
     * or fail.
     */
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        location = destination;
        Bukkit.print(name + " moves to " + destination);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.print("to " + name + ": " + message);
    }
}
