package net.valvatia.uvc.api.provider;

import java.util.Set;
import java.util.UUID;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for voice chat providers (Plasmo Voice, Simple Voice Chat, etc.).
 */
public interface VoiceProvider {

    /**
     * Gets the internal provider identifier.
     */
    @NotNull
    String getId();

    /**
     * Gets the display name of the provider.
     */
    @NotNull
    String getDisplayName();

    /**
     * Gets the associated voice source.
     */
    @NotNull
    VoiceSource getVoiceSource();

    /**
     * Checks if the provider is currently active and handling voice packets.
     */
    boolean isAvailable();

    /**
     * Performs provider-specific initialization.
     */
    void initialize();

    /**
     * Performs provider-specific cleanup/shutdown.
     */
    void shutdown();

    /**
     * Transmits a packet to specified recipients using this provider.
     */
    void sendVoice(@NotNull UniversalVoicePacket packet, @NotNull Set<UUID> recipients);

    /**
     * Gets a set of connected player UUIDs (players physically running this voice provider's mod/plugin).
     */
    @NotNull
    Set<UUID> getConnectedPlayers();

    /**
     * Checks whether a given player is connected to this provider's voice server/channel.
     */
    boolean isPlayerConnected(@NotNull UUID playerUuid);
}
