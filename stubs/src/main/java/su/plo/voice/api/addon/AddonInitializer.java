/* Stand-in (stubs/): an addon that Plasmo Voice starts and stops. */
package su.plo.voice.api.addon;

/**
 * Called when the addon is loaded and when it is shut down.
 */
public interface AddonInitializer {

    void onAddonInitialize();

    void onAddonShutdown();
}
