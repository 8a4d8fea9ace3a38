/* Stand-in (stubs/): a player's Plasmo Voice client connects. */
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.connection.UdpServerConnection;

/**
 * Fired when a voice client connects.
 */
public class UdpClientConnectedEvent {

    private final UdpServerConnection connection;

    public UdpClientConnectedEvent(UdpServerConnection connection) {
        this.connection = connection;
    }

    public UdpServerConnection getConnection() {
        return connection;
    }
}
