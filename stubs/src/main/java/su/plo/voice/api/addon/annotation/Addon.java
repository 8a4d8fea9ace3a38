/* Stand-in (stubs/): describes a Plasmo Voice addon. */
package su.plo.voice.api.addon.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import su.plo.voice.api.addon.AddonLoaderScope;

/**
 * An addon's id, name, version, scope and authors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Addon {

    String id();

    String name();

    String version();

    AddonLoaderScope scope();

    String[] authors();
}
