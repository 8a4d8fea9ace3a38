/* Stand-in (stubs/): runs a command. */
package org.bukkit.command;

/**
 * Runs a command typed by a sender.
 */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
