/* Stand-in (stubs/): where a voice chat plugin registers its event handlers. */
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/**
 * Takes event handlers.
 */
public interface EventRegistration {

    <T> void registerEvent(Class<T> eventClass, Consumer<T> handler);
}
