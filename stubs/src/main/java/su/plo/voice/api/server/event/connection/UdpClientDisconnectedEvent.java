/* Stand-in (stubs/): a player's Plasmo Voice client disconnects. */
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.connection.UdpServerConnection;

/**
 * Fired when a voice client disconnects.
 */
public class UdpClientDisconnectedEvent {

    private final UdpServerConnection connection;

    public UdpClientDisconnectedEvent(UdpServerConnection connection) {
        this.connection = connection;
    }

    public UdpServerConnection getConnection() {
        return connection;
    }
}
