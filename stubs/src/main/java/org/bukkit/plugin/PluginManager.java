// Stand-in for Paper's API: registers listeners and hands each event to their handlers, by priority.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Sees only public methods; Paper also registers non-public handlers.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(Map.entry(listener, m));
        }
        handlers.sort(Comparator.comparing(h -> h.getValue().getAnnotation(EventHandler.class).priority()));
    }

    // A cancelled event skips the handlers that ignore cancelled events.
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> h : handlers) {
            Method m = h.getValue();
            if (!m.getParameterTypes()[0].isInstance(event)
                    || event.isCancelled() && m.getAnnotation(EventHandler.class).ignoreCancelled()) continue;
            try {
                m.invoke(h.getKey(), event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception ends the loop here, while Paper logs it and goes on to
                // later handlers.
                throw new IllegalStateException("Could not pass the event to " + m, e);
            }
        }
    }
}
