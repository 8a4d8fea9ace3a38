/* Stand-in (stubs/): when a handler is called, against the others for the same event. */
package su.plo.voice.api.event;

/**
 * Handlers are called in this order; Plasmo Voice acts on an event after all of them.
 */
public enum EventPriority {
    NORMAL,
    HIGHEST
}
