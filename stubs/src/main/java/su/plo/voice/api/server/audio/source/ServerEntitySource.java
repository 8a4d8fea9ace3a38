/* Stand-in (stubs/): audio that Plasmo Voice plays as coming from an entity. */
package su.plo.voice.api.server.audio.source;

/**
 * Sends audio from an entity to the Plasmo Voice players in range.
 */
public interface ServerEntitySource {

    /**
     * Sends one encrypted frame to the players within the distance.
     */
    void sendAudioFrame(byte[] frame, long sequenceNumber, short distance);
}
