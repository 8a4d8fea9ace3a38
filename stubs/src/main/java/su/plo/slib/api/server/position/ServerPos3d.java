/* Stand-in (stubs/): a position on the game server. */
package su.plo.slib.api.server.position;

/**
 * A position.
 */
public class ServerPos3d {

    private final double x;
    private final double y;
    private final double z;

    public ServerPos3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
