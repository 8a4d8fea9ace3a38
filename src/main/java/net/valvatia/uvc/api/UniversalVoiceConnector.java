/*
 * Declares the coordinator contract: providers are registered and removed by string id, looked up
 * one at a time (null when absent) or as a collection, and a non-null router distributes packets
 * among them.
 */
package net.valvatia.uvc.api;

import java.util.Collection;

import net.valvatia.uvc.api.provider.VoiceProvider;
import net.valvatia.uvc.api.router.VoiceRouter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central coordinator managing providers, router, and platform compatibility.
 */
public interface UniversalVoiceConnector {

    @NotNull
    VoiceRouter getVoiceRouter();

    void registerProvider(@NotNull VoiceProvider provider);

    void unregisterProvider(@NotNull String providerId);

    @Nullable
    VoiceProvider getProvider(@NotNull String providerId);

    @NotNull
    Collection<VoiceProvider> getProviders();

}
