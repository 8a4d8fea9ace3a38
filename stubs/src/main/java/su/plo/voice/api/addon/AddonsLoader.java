/* Stand-in (stubs/): loads Plasmo Voice addons. */
package su.plo.voice.api.addon;

/**
 * Takes an addon: fills its {@link InjectPlasmoVoice} fields and initializes it.
 */
public interface AddonsLoader {

    void load(Object addon);
}
