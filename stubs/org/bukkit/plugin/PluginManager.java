// Stand-in for Bukkit's PluginManager (stubs/ only, never in the plug-in jar): hands each event to
// the @EventHandler methods of the registered listeners that take it.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<Listener> listeners = new ArrayList<>();
    private final boolean luckPerms;

    public PluginManager(boolean luckPerms) {
        this.luckPerms = luckPerms;
    }

    /** Besides this plug-in, only LuckPerms can run on the stand-in server. */
    public boolean isPluginEnabled(String name) {
        return luckPerms && name.equals("LuckPerms");
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
