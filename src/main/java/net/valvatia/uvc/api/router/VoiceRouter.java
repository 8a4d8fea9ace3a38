package net.valvatia.uvc.api.router;

import java.util.Set;
import java.util.UUID;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.provider.VoiceProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Interface responsible for distributing voice packets to target recipients.
 */
public interface VoiceRouter {

    /**
     * Routes a packet, utilizing spatial calculation if applicable.
     */
    void route(@NotNull UniversalVoicePacket packet);

    /**
     * Calculates a set of target recipients for the specified packet.
     */
    @NotNull
    Set<UUID> calculateRecipients(@NotNull UniversalVoicePacket packet, @NotNull VoiceProvider targetProvider);
}
