/* Stand-in (stubs/): a position that a locational sound comes from. */
package de.maxhenkel.voicechat.api;

/**
 * A position in a world.
 */
public interface Position {
}
