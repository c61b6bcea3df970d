// Stand-in for the Paper server behind Bukkit's entry point (stubs/ only, never in the plug-in jar).
// It loads the plug-in that plugin.yml on the class path names, hands it chat, quit and the commands
// plugin.yml lists, runs its tasks by ticks, and prints what players receive and every move.
// main reads one server event a line from standard input (the README lists them); a tick passes after each.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import luckperms.LuckPermsStandIn;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Map<UUID, Player> players = new LinkedHashMap<>();
    private static final CommandSender console = message -> print("to console: " + message);
    private static Consumer<String> output;
    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;
    private static JavaPlugin plugin;
    private static LuckPermsStandIn luckPerms;
    private static final Set<String> commands = new HashSet<>();

    public static void main(String[] args) throws Exception {
        start(Arrays.asList(args).contains("--luckperms"), System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; plugin != null && (line = input.readLine()) != null; ) {
            try {
                run(line);
            } catch (RuntimeException exception) {
                print("Could not run '" + line + "': " + exception);
            }
        }
    }

    /** Starts an empty server, with LuckPerms or without, and enables the plug-in; all printed goes to output. */
    public static void start(boolean withLuckPerms, Consumer<String> output) throws ReflectiveOperationException, IOException {
        Bukkit.output = output;
        players.clear();
        luckPerms = withLuckPerms ? new LuckPermsStandIn() : null;
        enable();
    }

    /**
     * Runs one line: join NAME [X Y Z], quit NAME, tag NAME add|remove TAG, permission NAME NODE,
     * chat NAME MESSAGE, command NAME /COMMAND, console COMMAND, wait SECONDS, reload, stop, and with
     * LuckPerms lp user NAME permission set NODE or lp user NAME parent add GROUP.
     */
    public static void run(String line) throws ReflectiveOperationException, IOException {
        String[] words = line.trim().split(" ", 3);
        Player player = words.length > 1 ? named(words[1]) : null;
        int ticks = 1;
        switch (words[0]) {
            case "join" -> {
                double[] at = Arrays.stream((words.length > 2 ? words[2] : "0 64 0").split(" ")).mapToDouble(Double::parseDouble).toArray();
                Player joined = new Player(words[1], new Location(at[0], at[1], at[2]));
                players.put(joined.getUniqueId(), joined);
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getUniqueId());
            }
            case "tag" -> {
                String[] change = words[2].split(" ");
                if (change[0].equals("add")) player.getScoreboardTags().add(change[1]);
                else player.getScoreboardTags().remove(change[1]);
            }
            case "permission" -> player.addPermission(words[2]);
            case "chat" -> {
                AsyncChatEvent event = new AsyncChatEvent(player, Component.text(words[2]));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) print("<" + player.getName() + "> " + words[2]);
            }
            case "command" -> dispatch(player, words[2].substring(1));
            case "console" -> dispatch(console, line.trim().substring(8));
            case "lp" -> {
                String[] change = words[2].split(" ");
                luckPerms.addNode(named(change[0]).getUniqueId(), change[1].equals("parent") ? "group." + change[3] : change[3]);
            }
            case "wait" -> ticks = 20 * Integer.parseInt(words[1]);
            case "reload" -> {
                plugin.onDisable();
                enable();
            }
            case "stop" -> {
                plugin.onDisable();
                plugin = null;
            }
            default -> print("Unknown server event: " + line);
        }
        for (int tick = 0; tick < ticks && plugin != null; tick++) scheduler.tick();
    }

    /** Loads and enables the plug-in afresh, with none of the listeners and tasks of a disabled one. */
    private static void enable() throws ReflectiveOperationException, IOException {
        pluginManager = new PluginManager(luckPerms != null);
        scheduler = new BukkitScheduler();
        String main = null;
        try (InputStream yml = Bukkit.class.getResourceAsStream("/plugin.yml")) {
            for (String line : new String(yml.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("main:")) main = line.substring(5).trim();
                if (line.matches("  \\S+:")) commands.add(line.trim().replace(":", ""));
            }
        }
        plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    private static void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (commands.contains(words[0])) {
            plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command.");
        }
    }

    private static Player named(String name) {
        return players.values().stream().filter(online -> online.getName().equals(name)).findFirst().orElse(null);
    }

    public static void print(String text) {
        output.accept(text);
    }

    public static PluginManager getPluginManager() { return pluginManager; }
    public static BukkitScheduler getScheduler() { return scheduler; }
    public static Collection<Player> getOnlinePlayers() { return players.values(); }
    public static Player getPlayer(UUID id) { return players.get(id); }
}
