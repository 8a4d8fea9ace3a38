/* Stand-in (stubs/): Plasmo Voice's server API; standin.plasmovoice.PlasmoVoiceStandIn implements it. */
package su.plo.voice.api.server;

import su.plo.slib.api.server.McServerLib;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.player.VoiceServerPlayerManager;

import standin.plasmovoice.PlasmoVoiceStandIn;

/**
 * The running Plasmo Voice server.
 */
public interface PlasmoVoiceServer {

    /**
     * The loader that takes addons, or null while Plasmo Voice is not running.
     */
    static AddonsLoader getAddonsLoader() {
        return PlasmoVoiceStandIn.getRunning();
    }

    EventBus getEventBus();

    ServerSourceLineManager getSourceLineManager();

    /**
     * The encryption of the audio that clients send and receive.
     */
    Encryption getDefaultEncryption();

    McServerLib getMinecraftServer();

    VoiceServerPlayerManager getPlayerManager();
}
