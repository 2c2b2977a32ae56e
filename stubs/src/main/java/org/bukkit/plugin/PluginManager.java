// Stand-in for the Bukkit API, not the real server: finds @EventHandler methods and calls them
// in EventPriority order, skipping cancelled events for handlers that ignore them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(Listener listener, Method method, EventHandler handler) {}

    private final List<Registration> registrations = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(listener, method, handler));
            }
        }
        registrations.sort(Comparator.comparing(r -> r.handler().priority()));
    }

    public void callEvent(Event event) {
        for (Registration r : registrations) {
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A handler's exception is rethrown here and stops the remaining handlers, whereas
                // Bukkit logs the failure and goes on to the next handler.
                throw new IllegalStateException("Event handler failed: " + r.method(), e);
            }
        }
    }
}
