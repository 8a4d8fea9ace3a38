/*
 * Draws a flat ring of particles at a given radius around a player; player.spawnParticle sends
 * them to that player alone. showPulsingRing draws the ring at once and schedules two repeats
 * through the PlatformScheduler. Each repeat calls showDistanceRing again, so the ring centres on
 * wherever the player is at that moment. The particle type is looked up by name on every draw.
 */
package net.valvatia.uvc.bukkit.util;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for rendering particle rings at different voice distances.
 * Spawns note particles around the player at the requested speaking range.
 */
public final class ParticleVisualizer {

    private ParticleVisualizer() {}

    /**
     * Display a ring of note particles at the specified radius around the player.
     *
     * @param player the player whose speaking range we are visualizing
     * @param radius the radius in blocks
     */
    public static void showDistanceRing(@NotNull Player player, float radius) {
        Location center = player.getLocation().add(0, 0.6, 0); // Elevate slightly so particles show above ground

        // The point count grows with radius but never drops below 36. Radius 8 gives 24, which is
        // raised to 36 points 10° apart. Radius 48 gives 144 points 2.5° apart. From radius 12 up,
        // the gap between points stays about 2.1 blocks (2π/3).
        int points = Math.max(36, (int) (radius * 3)); // Number of points on the circle (min 36)
        double angleStep = (2 * Math.PI) / points;

        // Retrieve note particle
        Particle particleType = getSafeParticle();

        for (int i = 0; i < points; i++) {
            double angle = i * angleStep;
            // Cosine on x and sine on z lay the circle in the horizontal plane; y is fixed, so the
            // ring stays flat at the raised height even on slopes.
            double x = center.getX() + (radius * Math.cos(angle));
            double z = center.getZ() + (radius * Math.sin(angle));
            double y = center.getY();

            // A count of 1 with zero offset and zero speed places each particle exactly on its
            // point.
            player.spawnParticle(
                    particleType,
                    x,
                    y,
                    z,
                    1, // count
                    0.0, 0.0, 0.0, // offset
                    0.0 // speed
            );
        }
    }

    /**
     * Displays a ring of particles around the player, repeated twice shortly afterwards.
     *
     * @param plugin   the plugin instance
     * @param scheduler the platform scheduler
     * @param player   the reference player
     * @param radius   the radius in blocks
     */
    public static void showPulsingRing(@NotNull Plugin plugin, @NotNull PlatformScheduler scheduler, @NotNull Player player, float radius) {
        showDistanceRing(player, radius);

        // Pulse animation: show rings again at 0.25s and 0.5s
        scheduler.runRegionTaskLater(player.getLocation(), () -> {
            // The task holds the Player reference, so this skips players who logged out during the
            // delay.
            if (player.isOnline()) {
                showDistanceRing(player, radius);
            }
        }, 5L); // 5 ticks = 0.25 sec

        scheduler.runRegionTaskLater(player.getLocation(), () -> {
            if (player.isOnline()) {
                showDistanceRing(player, radius);
            }
        }, 10L); // 10 ticks = 0.5 sec
    }

    /**
     * Safely retrieves the NOTE particle type, falling back to HAPPY_VILLAGER or CRIT if needed.
     */
    private static Particle getSafeParticle() {
        // Looking particles up by name means a constant missing from the Particle enum is caught
        // here, where valueOf throws, and the next candidate is tried. CRIT is referenced directly
        // as the last resort.
        try {
            return Particle.valueOf("NOTE");
        } catch (Throwable ignored) {
            try {
                return Particle.valueOf("HAPPY_VILLAGER");
            } catch (Throwable ex) {
                return Particle.CRIT;
            }
        }
    }
}
