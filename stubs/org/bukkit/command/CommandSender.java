// Stand-in for Bukkit's CommandSender (stubs/ only, never in the plug-in jar).
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

public interface CommandSender {
    void sendMessage(String message);

    /** Shows the message as plain text, each clickable part followed by the command it runs in <>. */
    default void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent part ? part.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        ClickEvent click = component.clickEvent();
        return click == null ? text.toString() : text + " <" + click.value() + ">";
    }
}
