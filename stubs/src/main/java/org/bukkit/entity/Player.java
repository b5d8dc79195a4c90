// Stand-in for Paper's API: a player, who keeps the messages and action bars sent to it.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {

    private final Locale locale;
    private final Set<String> permissions;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();

    public Player(Locale locale, String... permissions) {
        super(null);
        this.locale = locale;
        this.permissions = Set.of(permissions);
    }

    public Locale locale() {
        return locale;
    }

    /**
     * Only listed names count; Bukkit also grants permissions by their defaults and by operator
     * status.
     */
    public boolean hasPermission(String name) {
        return permissions.contains(name);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(message);
    }

    public List<Component> getMessages() {
        return messages;
    }

    public List<Component> getActionBars() {
        return actionBars;
    }
}
