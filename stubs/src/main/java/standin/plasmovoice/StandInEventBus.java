/* Stand-in (stubs/): the event bus of the Plasmo Voice stand-in. */
package standin.plasmovoice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.event.EventPriority;
import su.plo.voice.api.event.EventSubscribe;

/**
 * Calls the handlers of an event in priority order; handlers of one priority in the order they
 * were registered.
 */
public class StandInEventBus implements EventBus {

    private record Handler(Object addon, Class<?> eventClass, EventPriority priority, Consumer<Object> handler) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public <E> void register(Object addon, Class<E> eventClass, EventPriority priority, Consumer<E> handler) {
        handlers.add(new Handler(addon, eventClass, priority, event -> handler.accept(eventClass.cast(event))));
    }

    @Override
    public void register(Object addon, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventSubscribe.class) && method.getParameterCount() == 1) {
                // Every annotated public method is registered at NORMAL priority here, whatever
                // priority its EventSubscribe names; Plasmo Voice orders such handlers by that
                // priority.
                handlers.add(new Handler(addon, method.getParameterTypes()[0], EventPriority.NORMAL, event -> {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }));
            }
        }
    }

    @Override
    public void unregister(Object addon) {
        handlers.removeIf(handler -> handler.addon() == addon);
    }

    void fire(Object event) {
        handlers.stream()
                .filter(handler -> handler.eventClass().isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .forEach(handler -> handler.handler().accept(event));
    }
}
