/*
 * Tracks which players are connected through each of the two voice clients and, for players
 * connected through both at once, decides whose packets count. The connect setters maintain two
 * independent concurrent sets, and a player is dual only while present in both. The mode sits in a
 * volatile field, so a change made at runtime is seen by routing threads on the next packet.
 */
package net.valvatia.uvc.core.conflict;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.valvatia.uvc.api.model.VoiceSource;

import org.jetbrains.annotations.NotNull;

public class DualClientManager {

    private final Set<UUID> pvConnected = ConcurrentHashMap.newKeySet();
    private final Set<UUID> svcConnected = ConcurrentHashMap.newKeySet();
    private volatile DualClientMode mode;

    public DualClientManager(@NotNull DualClientMode mode) {
        this.mode = mode;
    }

    public void setMode(@NotNull DualClientMode mode) {
        this.mode = mode;
    }

    @NotNull
    public DualClientMode getMode() {
        return mode;
    }

    /**
     * Adding a player who is already present, or removing one who is absent, leaves the set
     * unchanged.
     */
    public void setPlayerConnectedPv(@NotNull UUID playerUuid, boolean connected) {
        if (connected) {
            pvConnected.add(playerUuid);
        } else {
            pvConnected.remove(playerUuid);
        }
    }

    public void setPlayerConnectedSvc(@NotNull UUID playerUuid, boolean connected) {
        if (connected) {
            svcConnected.add(playerUuid);
        } else {
            svcConnected.remove(playerUuid);
        }
    }

    public boolean isDualClient(@NotNull UUID playerUuid) {
        return pvConnected.contains(playerUuid) && svcConnected.contains(playerUuid);
    }

    /**
     * For players connected through both clients, only packets from the source
     * selected by the current mode are processed; REJECT drops them all.
     */
    public boolean shouldProcessPacket(@NotNull UUID sender, @NotNull VoiceSource source) {
        // Senders found in neither set, or in only one, are never filtered here.
        if (!isDualClient(sender)) {
            return true;
        }
        switch (mode) {
            case PV:
                return source == VoiceSource.PLASMO_VOICE;
            case SVC:
                return source == VoiceSource.SIMPLE_VOICE_CHAT;
            default:
                return false;
        }
    }

    @NotNull
    public Set<UUID> getPvConnected() {
        // Read-only view over the live set, so later connects and disconnects show through to the
        // caller.
        return Collections.unmodifiableSet(pvConnected);
    }

    @NotNull
    public Set<UUID> getSvcConnected() {
        return Collections.unmodifiableSet(svcConnected);
    }
}
