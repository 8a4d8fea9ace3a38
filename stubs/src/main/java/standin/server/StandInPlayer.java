/*
 * Stand-in (stubs/): a player of the stand-in server, moved by the console. Messages print as
 * "[to NAME] text"; the particles the player is shown print once per tick.
 */
package standin.server;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * A player with an offline-mode id, so the same name has the same id on every start.
 */
public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private volatile Location location;
    private volatile boolean online = true;
    private final List<double[]> particles = new ArrayList<>();
    private Particle particleType;

    StandInPlayer(StandInServer server, String name, Location location, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.op = op;
    }

    void teleport(Location location) {
        this.location = location;
    }

    void quit() {
        online = false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        Location at = location;
        return new Location(at.getWorld(), at.getX(), at.getY(), at.getZ());
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    /**
     * Follows the permission's default in plugin.yml; an undeclared permission is for ops only.
     */
    @Override
    public boolean hasPermission(String permission) {
        String declared = server.permissionDefault(permission);
        if (declared == null || declared.equals("op")) {
            return op;
        }
        return declared.equals("not op") ? !op : Boolean.parseBoolean(declared);
    }

    @Override
    public synchronized void spawnParticle(Particle particle, double x, double y, double z, int count,
                                           double offsetX, double offsetY, double offsetZ, double extra) {
        particleType = particle;
        for (int i = 0; i < count; i++) {
            particles.add(new double[] {x, z});
        }
    }

    /**
     * Prints how many particles this tick showed the player, of which type, and how far from the
     * player they lie on the ground plane.
     */
    synchronized void printParticles(PrintStream out) {
        if (particles.isEmpty()) {
            return;
        }
        double min = Double.MAX_VALUE;
        double max = 0;
        for (double[] at : particles) {
            double distance = Math.hypot(at[0] - location.getX(), at[1] - location.getZ());
            min = Math.min(min, distance);
            max = Math.max(max, distance);
        }
        String range = String.format("%.1f", min).equals(String.format("%.1f", max))
                ? String.format("%.1f", max) : String.format("%.1f to %.1f", min, max);
        out.println("[particles to " + name + "] " + particles.size() + " " + particleType + " " + range + " blocks away");
        particles.clear();
    }
}
