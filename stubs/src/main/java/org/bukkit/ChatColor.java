/* Stand-in (stubs/): the chat colours the plugin uses, as section-sign codes. */
package org.bukkit;

/**
 * A chat colour; its string form is the colour code that starts coloured text.
 */
public enum ChatColor {
    AQUA('b'),
    DARK_GRAY('8'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    WHITE('f'),
    YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * Removes every colour code from the text.
     */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
