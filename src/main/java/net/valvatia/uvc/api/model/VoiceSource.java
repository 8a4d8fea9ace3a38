package net.valvatia.uvc.api.model;

/**
 * Enumeration of voice system providers and sources.
 */
public enum VoiceSource {

    /**
     * Data from the Plasmo Voice plugin / server.
     */
    PLASMO_VOICE("Plasmo Voice"),

    /**
     * Data from the Simple Voice Chat plugin.
     */
    SIMPLE_VOICE_CHAT("Simple Voice Chat"),

    /**
     * Not defined or unknown.
     */
    UNKNOWN("Unknown");

    /**
     * The display name is used only for text output; code should compare the constants themselves.
     */
    private final String displayName;

    VoiceSource(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
