/* Stand-in (stubs/): Simple Voice Chat's Bukkit service; standin.voicechat.VoicechatStandIn offers it. */
package de.maxhenkel.voicechat.api;

/**
 * Takes the voice chat plugins of other server plugins.
 */
public interface BukkitVoicechatService {

    /**
     * Initializes the plugin with the server API and lets it register its event handlers.
     */
    void registerPlugin(VoicechatPlugin plugin);
}
