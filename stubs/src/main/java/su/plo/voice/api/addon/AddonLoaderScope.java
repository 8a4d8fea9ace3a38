/* Stand-in (stubs/): where an addon runs. */
package su.plo.voice.api.addon;

/**
 * The side an addon runs on.
 */
public enum AddonLoaderScope {
    SERVER
}
