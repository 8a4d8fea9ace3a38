/* Stand-in (stubs/): whoever types a command, the console or a player. */
package org.bukkit.command;

/**
 * Types commands and reads messages.
 */
public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
