/* Stand-in (stubs/): a command that senders can type. */
package org.bukkit.command;

/**
 * A command that senders can type.
 */
public class Command {
}
