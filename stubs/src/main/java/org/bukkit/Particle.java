/* Stand-in (stubs/): the particle types the plugin asks for. */
package org.bukkit;

/**
 * A particle type.
 */
public enum Particle {
    NOTE,
    HAPPY_VILLAGER,
    CRIT
}
