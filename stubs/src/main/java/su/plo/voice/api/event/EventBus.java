/* Stand-in (stubs/): Plasmo Voice's event bus; standin.plasmovoice.StandInEventBus implements it. */
package su.plo.voice.api.event;

import java.util.function.Consumer;

/**
 * Hands events to the handlers that addons register.
 */
public interface EventBus {

    /**
     * Registers one handler for one event type.
     */
    <E> void register(Object addon, Class<E> eventClass, EventPriority priority, Consumer<E> handler);

    /**
     * Registers each {@link EventSubscribe} method of the listener.
     */
    void register(Object addon, Object listener);

    /**
     * Removes every handler that the addon registered.
     */
    void unregister(Object addon);
}
