/* Stand-in (stubs/): offers completions for a partly typed command. */
package org.bukkit.command;

import java.util.List;

/**
 * Offers completions for the last, partly typed argument.
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
