/* Stand-in (stubs/): a plugin of Simple Voice Chat. */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/**
 * Another plugin's hook into Simple Voice Chat.
 */
public interface VoicechatPlugin {

    String getPluginId();

    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}
