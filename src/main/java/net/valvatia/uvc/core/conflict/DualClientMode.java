/*
 * Names the dual-client resolution choices; parsing ignores case and turns null or unknown names
 * into PV.
 */
package net.valvatia.uvc.core.conflict;

public enum DualClientMode {
    PV,
    SVC,
    REJECT;

    public static DualClientMode fromString(String name) {
        if (name == null) {
            return PV;
        }
        try {
            return DualClientMode.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return PV;
        }
    }
}
