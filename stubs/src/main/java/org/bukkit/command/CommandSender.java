// Stand-in for Paper's API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/**
 * Has no permission methods, unlike Bukkit's CommandSender, which extends Permissible.
 */
public interface CommandSender extends Audience {

    @Override
    void sendMessage(Component message);
}
