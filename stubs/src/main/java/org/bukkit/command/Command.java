/* Stand-in (stubs/): a command, known by its name. */
package org.bukkit.command;

/**
 * A command that senders can type.
 */
public class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
