/*
 * A VoiceProvider that records each sendVoice call in thread-safe collections, so tests on the
 * JUnit thread can read what was routed to it. Tests also set its availability and connected
 * players directly.
 */
package net.valvatia.uvc;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.valvatia.uvc.api.model.UniversalVoicePacket;
import net.valvatia.uvc.api.model.VoiceSource;
import net.valvatia.uvc.api.provider.VoiceProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Another plugin's voice provider, as the API lets one register: it records what it is sent.
 */
final class RecordingProvider implements VoiceProvider {

    /**
     * sendVoice appends to both lists, so the same index in each belongs to one call.
     */
    final List<UniversalVoicePacket> received = new CopyOnWriteArrayList<>();
    final List<Set<UUID>> recipients = new CopyOnWriteArrayList<>();
    final Set<UUID> connected = ConcurrentHashMap.newKeySet();
    /**
     * Written by tests and by shutdown, and read through isAvailable.
     */
    volatile boolean available = true;
    volatile boolean initialized;
    private final VoiceSource source;

    RecordingProvider(VoiceSource source, UUID... connected) {
        this.source = source;
        this.connected.addAll(List.of(connected));
    }

    @Override
    public @NotNull String getId() {
        // The id comes from the source, so UNKNOWN gives "recording_unknown".
        return "recording_" + source.name().toLowerCase();
    }

    @Override
    public @NotNull String getDisplayName() {
        return "Recording";
    }

    @Override
    public @NotNull VoiceSource getVoiceSource() {
        return source;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void initialize() {
        initialized = true;
    }

    @Override
    public void shutdown() {
        // Shutdown only marks the provider unavailable, which is what the disable test checks.
        available = false;
    }

    @Override
    public void sendVoice(@NotNull UniversalVoicePacket packet, @NotNull Set<UUID> recipients) {
        // Copied so the record keeps the set as it was at the call.
        this.recipients.add(Set.copyOf(recipients));
        received.add(packet);
    }

    @Override
    public @NotNull Set<UUID> getConnectedPlayers() {
        return connected;
    }

    @Override
    public boolean isPlayerConnected(@NotNull UUID playerUuid) {
        return connected.contains(playerUuid);
    }
}
