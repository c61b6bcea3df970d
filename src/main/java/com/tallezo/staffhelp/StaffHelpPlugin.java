/*
 * Lets players call staff by typing a trigger word in chat, and lets staff claim a call and
 * teleport with clickable chat buttons. Chat triggers are intercepted and handed to the main
 * thread, where createRequest and cancelRequest update the requests map and alert online staff.
 * Each button runs /staffhelp with an action and the requester's UUID, which onCommand routes to
 * the claim or teleport handlers; teleporting needs the caller to hold the claim. A poll every 20
 * ticks tracks who is on duty in knownOnDutyStaff, so staff who gain staff status while online
 * still get the pending unclaimed calls.
 */
package com.tallezo.staffhelp;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffHelpPlugin extends JavaPlugin implements Listener {
    private static final String STAFF_TAG = "staff";
    /**
     * A message counts as a trigger only if, once trimmed and lowercased, it equals one of these
     * exactly: "  !HELP " matches, but "!help please" does not.
     */
    private static final Set<String> HELP_TRIGGERS = Set.of("!help", "!mod", "!staff");
    private static final String CANCEL_TRIGGER = "!cancelreq";

    /**
     * Keyed by the requester's UUID, so each player has at most one request; a null claimedBy
     * marks it as unclaimed.
     */
    private final Map<UUID, HelpRequest> requests = new HashMap<>();
    /**
     * Staff seen on duty at the last poll, so pending calls are sent to a staffer once each time
     * they come on duty rather than every second.
     */
    private final Set<UUID> knownOnDutyStaff = new HashSet<>();
    /**
     * By default this matches nobody, so isStaff rests on the scoreboard tag and the permission
     * unless LuckPerms is enabled when the plugin starts.
     */
    private Predicate<Player> luckPermsStaffCheck = player -> false;

    @Override
    public void onEnable() {
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            luckPermsStaffCheck = new LuckPermsStaffResolver();
            getLogger().info("LuckPerms support enabled (permission: staffhelp.staff; group: staff). ");
        }
        Bukkit.getPluginManager().registerEvents(this, this);

        // Players who restart while already wearing the staff tag should immediately
        // be treated as on staff without requiring them to log out and back in.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isStaff(player)) {
                knownOnDutyStaff.add(player.getUniqueId());
            }
        }

        // Bukkit only fires join events for players logging in, not for staff
        // gaining the tag while already online. Poll online staff so active
        // requests can still reach a staffer who enables their duty tag.
        Bukkit.getScheduler().runTaskTimer(this, this::checkForNewOnDutyStaff, 20L, 20L);
        getLogger().info("StaffHelp is enabled.");
    }

    @Override
    public void onDisable() {
        // Requests live only in memory, so a reload or restart drops every open call.
        requests.clear();
        knownOnDutyStaff.clear();
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        String message = PlainTextComponentSerializer.plainText()
                .serialize(event.message())
                .trim()
                .toLowerCase(Locale.ROOT);

        if (!HELP_TRIGGERS.contains(message) && !CANCEL_TRIGGER.equals(message)) {
            return;
        }

        // Cancelling keeps the trigger word out of public chat, even when handling later fails,
        // for example because the player has left.
        event.setCancelled(true);
        UUID playerId = event.getPlayer().getUniqueId();

        if (CANCEL_TRIGGER.equals(message)) {
            // The chat event can fire off the main thread, so the map updates and player lookups
            // are moved onto the main thread with runTask; only the UUID is captured, and the
            // player is looked up again there.
            Bukkit.getScheduler().runTask(this, () -> cancelRequest(playerId));
        } else {
            Bukkit.getScheduler().runTask(this, () -> createRequest(playerId));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the staffer here means that, if they rejoin with staff status, the next poll
        // treats them as newly on duty and sends them the pending calls.
        knownOnDutyStaff.remove(event.getPlayer().getUniqueId());
    }

    private void createRequest(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;

        HelpRequest existing = requests.get(playerId);
        // A claimed request does not block a new call: it is replaced below by a fresh unclaimed
        // request, and the earlier claim is dropped.
        if (existing != null && existing.claimedBy() == null) {
            player.sendMessage(statusBanner(NamedTextColor.YELLOW,
                    "STAFF CALL: Your request is already awaiting a staff claim."));
            return;
        }

        requests.put(playerId, new HelpRequest(playerId, null));
        player.sendMessage(statusBanner(NamedTextColor.YELLOW,
                "STAFF CALL: Your request is in and awaiting a staff claim."));

        Component staffAlert = pendingRequestMessage(player);

        int notified = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (isStaff(online)) {
                online.sendMessage(staffAlert);
                notified++;
            }
        }

        // The request stays in the map even with no staff online; sendPendingRequestsTo delivers
        // it when staff come on duty.
        if (notified == 0) {
            player.sendMessage(Component.text("No staff members are currently online, but your call remains active.", NamedTextColor.GRAY));
        }
    }

    private void cancelRequest(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;

        // A request is removed whether or not it was claimed, so the claimant also loses the right
        // to use the teleport buttons.
        HelpRequest removed = requests.remove(playerId);
        if (removed == null) {
            player.sendMessage(Component.text("You do not have an active staff call to cancel.", NamedTextColor.RED));
            return;
        }

        player.sendMessage(statusBanner(NamedTextColor.YELLOW,
                "STAFF CALL: Your request has been cancelled."));

        Component notice = Component.text("[STAFF CALL] ", NamedTextColor.YELLOW, TextDecoration.BOLD)
                .append(Component.text(player.getName() + " cancelled their staff request.", NamedTextColor.YELLOW));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (isStaff(online)) {
                online.sendMessage(notice);
            }
        }
    }


    private void checkForNewOnDutyStaff() {
        Set<UUID> currentlyOnDuty = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isStaff(player)) continue;

            currentlyOnDuty.add(player.getUniqueId());
            // Set.add returns true only when the UUID was not already there, so the backlog is
            // sent just on the poll where a staffer first appears on duty.
            if (knownOnDutyStaff.add(player.getUniqueId())) {
                sendPendingRequestsTo(player);
            }
        }

        // If staff go off duty, allow them to receive the alert again when
        // they later enable the staff tag.
        knownOnDutyStaff.retainAll(currentlyOnDuty);
    }

    private void sendPendingRequestsTo(Player staff) {
        int pending = 0;
        for (HelpRequest request : requests.values()) {
            // Claimed calls are skipped, and so are requesters who are offline; their entries stay
            // in the map, because nothing here removes them.
            if (request.claimedBy() != null) continue;

            Player requester = Bukkit.getPlayer(request.playerId());
            if (requester != null) {
                staff.sendMessage(pendingRequestMessage(requester));
                pending++;
            }
        }

        // Pluralised by count: 1 gives "You received 1 pending staff request.", and 3 gives "...3
        // pending staff requests.".
        if (pending > 0) {
            staff.sendMessage(Component.text(
                    "You received " + pending + " pending staff request" + (pending == 1 ? "." : "s."),
                    NamedTextColor.GRAY));
        }
    }

    /**
     * The claim button carries the requester's UUID rather than their name, and onCommand parses
     * it back with UUID.fromString.
     */
    private Component pendingRequestMessage(Player player) {
        return Component.text("[STAFF CALL] ", NamedTextColor.RED, TextDecoration.BOLD)
                .append(Component.text(player.getName() + " is requesting staff. ", NamedTextColor.RED))
                .append(button("[CLAIM]", NamedTextColor.YELLOW,
                        "/staffhelp claim " + player.getUniqueId(),
                        "Claim " + player.getName() + "'s request"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Always returns true, so Bukkit never shows a usage message; every error is reported to
        // the sender directly.
        if (!(sender instanceof Player staff)) {
            sender.sendMessage("This command can only be used by a player.");
            return true;
        }

        if (!isStaff(staff)) {
            staff.sendMessage(Component.text("You must have the scoreboard tag 'staff' to use this.", NamedTextColor.RED));
            return true;
        }

        // The buttons always send exactly two arguments, an action followed by a UUID, so any
        // other count comes from typing the command by hand.
        if (args.length != 2) {
            staff.sendMessage(Component.text("Use the buttons in the StaffHelp message.", NamedTextColor.RED));
            return true;
        }

        UUID targetId;
        try {
            targetId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException exception) {
            staff.sendMessage(Component.text("That help request is invalid.", NamedTextColor.RED));
            return true;
        }

        // Only the action is lowercased; the UUID was already parsed, because UUID.fromString
        // accepts either case.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "claim" -> claimRequest(staff, targetId);
            case "tpto" -> teleportToPlayer(staff, targetId);
            case "tphere" -> teleportPlayerToStaff(staff, targetId);
            default -> {
                staff.sendMessage(Component.text("Unknown StaffHelp action.", NamedTextColor.RED));
                yield true;
            }
        };
    }

    private boolean claimRequest(Player staff, UUID targetId) {
        HelpRequest request = requests.get(targetId);
        Player target = Bukkit.getPlayer(targetId);
        // A stale entry left by a requester who went offline is cleaned up here; removing a key
        // that is missing does nothing.
        if (request == null || target == null) {
            staff.sendMessage(Component.text("That request is no longer active or the player left.", NamedTextColor.RED));
            requests.remove(targetId);
            return true;
        }

        if (request.claimedBy() != null) {
            Player claimant = Bukkit.getPlayer(request.claimedBy());
            // If the claimant is offline, the message names them only as "another staff member".
            String name = claimant == null ? "another staff member" : claimant.getName();
            staff.sendMessage(Component.text("That call has already been claimed by " + name + ".", NamedTextColor.RED));
            return true;
        }

        // The record is immutable, so claiming stores a new record with the staffer's UUID in
        // place of the old one.
        requests.put(targetId, new HelpRequest(targetId, staff.getUniqueId()));
        target.sendMessage(statusBanner(NamedTextColor.GREEN,
                "STAFF CALL: " + staff.getName() + " claimed your request and will be on their way shortly."));

        Component controls = Component.text("[STAFFHELP] Claimed " + target.getName() + ". ", NamedTextColor.GREEN)
                .append(button("[TP TO PLAYER]", NamedTextColor.AQUA,
                        "/staffhelp tpto " + targetId,
                        "Teleport to " + target.getName()))
                .append(Component.space())
                .append(button("[TP PLAYER HERE]", NamedTextColor.GOLD,
                        "/staffhelp tphere " + targetId,
                        "Teleport " + target.getName() + " to you"));
        staff.sendMessage(controls);

        Component claimedNotice = Component.text("[STAFF CALL] ", NamedTextColor.GREEN, TextDecoration.BOLD)
                .append(Component.text(staff.getName() + " claimed " + target.getName() + "'s request.", NamedTextColor.GREEN));
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The claimant is left out because the controls message above already confirms the
            // claim to them.
            if (isStaff(online) && !online.getUniqueId().equals(staff.getUniqueId())) {
                online.sendMessage(claimedNotice);
            }
        }
        return true;
    }

    private boolean teleportToPlayer(Player staff, UUID targetId) {
        if (!ownsRequest(staff, targetId)) return true;

        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            staff.sendMessage(Component.text("That player is no longer online.", NamedTextColor.RED));
            requests.remove(targetId);
            return true;
        }

        // teleportAsync returns without waiting, so the confirmation below is sent before the
        // teleport has finished. The claim stays in place, so the button can be used again.
        staff.teleportAsync(target.getLocation());
        staff.sendMessage(Component.text("Teleporting to " + target.getName() + ".", NamedTextColor.GREEN));
        return true;
    }

    private boolean teleportPlayerToStaff(Player staff, UUID targetId) {
        if (!ownsRequest(staff, targetId)) return true;

        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            staff.sendMessage(Component.text("That player is no longer online.", NamedTextColor.RED));
            requests.remove(targetId);
            return true;
        }

        target.teleportAsync(staff.getLocation());
        staff.sendMessage(Component.text("Teleporting " + target.getName() + " to you.", NamedTextColor.GREEN));
        target.sendMessage(Component.text("You are being teleported to " + staff.getName() + ".", NamedTextColor.GREEN));
        return true;
    }

    private boolean ownsRequest(Player staff, UUID targetId) {
        HelpRequest request = requests.get(targetId);
        // equals against a null claimedBy is false, so an unclaimed request is refused in the same
        // way as one claimed by someone else.
        if (request == null || !staff.getUniqueId().equals(request.claimedBy())) {
            staff.sendMessage(Component.text("You have not claimed that active request.", NamedTextColor.RED));
            return false;
        }
        return true;
    }

    private boolean isStaff(Player player) {
        // The checks run in order and stop at the first that passes, so the LuckPerms check runs
        // only when the tag and the permission both fail.
        return player.getScoreboardTags().contains(STAFF_TAG)
                || player.hasPermission("staffhelp.staff")
                || luckPermsStaffCheck.test(player);
    }

    private Component statusBanner(NamedTextColor color, String text) {
        // The same line is drawn above and below the text to frame the status message.
        String line = "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501";
        return Component.text(line + "\n", color, TextDecoration.BOLD)
                .append(Component.text(text + "\n", color, TextDecoration.BOLD))
                .append(Component.text(line, color, TextDecoration.BOLD));
    }

    private Component button(String label, NamedTextColor color, String command, String hoverText) {
        return Component.text(label, color, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hoverText, NamedTextColor.YELLOW)));
    }

    /**
     * claimedBy is null until a staffer claims the request.
     */
    private record HelpRequest(UUID playerId, UUID claimedBy) {}
}
