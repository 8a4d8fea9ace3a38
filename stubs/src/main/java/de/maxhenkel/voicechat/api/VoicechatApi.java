/* Stand-in (stubs/): Simple Voice Chat's API, as handed to a voice chat plugin. */
package de.maxhenkel.voicechat.api;

/**
 * The API that a voice chat plugin is initialized with.
 */
public interface VoicechatApi {
}
