/* Stand-in (stubs/): holds event handler methods. */
package org.bukkit.event;

/**
 * An object whose {@link EventHandler} methods receive events.
 */
public interface Listener {
}
