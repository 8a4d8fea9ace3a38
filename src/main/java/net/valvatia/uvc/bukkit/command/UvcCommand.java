/*
 * Handles the /uvc admin command, the /vdist and /voicedistance aliases, and tab completion for
 * all of them. onCommand routes first by the label the player typed and then by the first
 * argument. Distance requests go to handleDistanceCommand, which parses the input through the
 * plugin's PlayerDistanceManager, stores the returned distance, saves it through UserDataStorage
 * and shows a particle ring. Every other path needs uvc.admin. All shared state lives in the
 * plugin; this class holds only the plugin reference and a fixed preset list.
 */
package net.valvatia.uvc.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.valvatia.uvc.api.provider.VoiceProvider;
import net.valvatia.uvc.bukkit.UniversalVoiceConnectorPlugin;
import net.valvatia.uvc.bukkit.util.ParticleVisualizer;
import net.valvatia.uvc.core.config.UvcConfiguration;
import net.valvatia.uvc.core.distance.PlayerDistanceManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UvcCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab suggestions; onCommand never reads this list, and parsing is left to
     * parseDistance. The prefix filter runs on these strings, so typing "4" suggests only "48".
     */
    private static final List<String> DISTANCE_PRESETS = Arrays.asList(
            "whisper", "normal", "loud", "8", "16", "24", "32", "48"
    );

    private final UniversalVoiceConnectorPlugin plugin;

    public UvcCommand(@NotNull UniversalVoiceConnectorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The label is the alias actually typed, so lowercasing with Locale.ROOT makes /VDIST
        // match no matter what the server's default locale is.
        String lowerLabel = label.toLowerCase(Locale.ROOT);

        // 1. Check aliases: /vdist / /voicedistance
        if (lowerLabel.equals("vdist") || lowerLabel.equals("voicedistance")) {
            handleDistanceCommand(sender, args);
            // Every path returns true, so Bukkit never prints the plugin.yml usage text; usage
            // messages are sent by hand instead.
            return true;
        }

        // 2. Check subcommands of /uvc (e.g. /uvc distance)
        if (args.length > 0 && args[0].equalsIgnoreCase("distance")) {
            // Drops the "distance" token so the handler sees the same argument layout as /vdist.
            // "/uvc distance loud" becomes ["loud"], and a bare "/uvc distance" becomes an empty
            // array, which shows the current distance.
            String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
            handleDistanceCommand(sender, subArgs);
            return true;
        }

        // 3. Admin commands require uvc.admin
        if (!sender.hasPermission("uvc.admin")) {
            // Distance routing happens above this check, so players without uvc.admin can still
            // reach the distance handler, which applies its own uvc.distance check.
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        // Handle standard admin subcommands
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            handleStatus(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> handleReload(sender);
            case "debug" -> handleDebug(sender);
            case "providers" -> handleProviders(sender);
            // Unknown subcommands end up here; the label is echoed so the usage line names
            // whichever alias was typed.
            default -> sender.sendMessage(ChatColor.GOLD + "[UVC] " + ChatColor.YELLOW + "Usage: /" + label + " <status|reload|debug|providers|distance>");
        }

        return true;
    }

    /**
     * Guard order matters. Console senders are rejected before any UUID is used, then permission
     * is checked, then the voice connection, so a distance is only read or changed for a connected
     * player. With no arguments it only reports; otherwise it parses, sets, saves and visualises,
     * in that order.
     */
    private void handleDistanceCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be executed by in-game players.");
            return;
        }

        if (!player.hasPermission("uvc.distance")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to change speaking distance.");
            return;
        }

        if (!plugin.isPlayerConnectedToVoice(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You must be connected to voice chat (Simple Voice Chat or Plasmo Voice) to use this command.");
            return;
        }

        PlayerDistanceManager distanceManager = plugin.getDistanceManager();
        // Falls back to the configured default when the player has no custom value; the default is
        // cast to float to match the stored type.
        float currentDist = distanceManager.getCustomDistance(player.getUniqueId())
                .orElse((float) plugin.getUvcConfig().getDefaultDistance());

        // If no parameters were provided, display the current status
        if (args.length == 0) {
            // The 4.0-48.0 range here is fixed wording only; the actual limits come from
            // parseDistance and setDistance.
            player.sendMessage(ChatColor.GOLD + "[Voice Distance] " + ChatColor.GREEN + "Current speaking distance: " + ChatColor.YELLOW + currentDist + "m " + ChatColor.DARK_GRAY + "(Range: 4.0m - 48.0m)");
            player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.YELLOW + "/vdist <number|whisper|normal|loud>" + ChatColor.GRAY + " to adjust.");

            // Show the particle ring around the player for their current distance
            ParticleVisualizer.showPulsingRing(plugin, plugin.getPlatformScheduler(), player, currentDist);
            return;
        }

        String input = args[0];
        // An empty Optional means parseDistance rejected the input, and nothing is changed or
        // saved.
        Optional<Float> parsed = distanceManager.parseDistance(input);

        if (parsed.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Invalid distance format. Use a number between 4.0 - 48.0 or presets: whisper, normal, loud.");
            return;
        }

        float rawDistance = parsed.get();
        // The value setDistance returns, not rawDistance, is what gets saved, drawn and reported,
        // so any change setDistance makes to the value reaches storage and the player.
        float finalDistance = distanceManager.setDistance(player.getUniqueId(), rawDistance);

        // Save speaker's speaking distance to YAML storage
        plugin.getUserDataStorage().saveDistance(player.getUniqueId(), finalDistance);

        // Show visual confirmation ring for the updated speaking range
        ParticleVisualizer.showPulsingRing(plugin, plugin.getPlatformScheduler(), player, finalDistance);

        player.sendMessage(ChatColor.GOLD + "[Voice Distance] " + ChatColor.GREEN + "Speaking distance set to " + ChatColor.YELLOW + finalDistance + "m" + ChatColor.GREEN + ".");
    }

    private void handleStatus(CommandSender sender) {
        UvcConfiguration config = plugin.getUvcConfig();
        sender.sendMessage(ChatColor.GOLD + "=== [ Universal Voice Connector ] ===");
        sender.sendMessage(ChatColor.GRAY + "Status: " + (config.isEnabled() ? ChatColor.GREEN + "RUNNING" : ChatColor.RED + "DISABLED"));
        sender.sendMessage(ChatColor.GRAY + "Dual-Client Mode: " + ChatColor.AQUA + config.getDualClientMode());
        sender.sendMessage(ChatColor.GRAY + "Distance: " + ChatColor.WHITE + config.getDefaultDistance() + "m " + ChatColor.DARK_GRAY + "(Whisper: " + config.getWhisperDistance() + "m)");
        sender.sendMessage(ChatColor.GRAY + "Debug Logging: " + (config.isDebugLogging() ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));

        sender.sendMessage(ChatColor.GRAY + "Providers:");
        // Unavailable providers are listed too; the connected count is the size of each provider's
        // current player collection.
        for (VoiceProvider provider : plugin.getProviders()) {
            String stateColor = provider.isAvailable() ? ChatColor.GREEN + "✓ " : ChatColor.RED + "✗ ";
            sender.sendMessage("  " + stateColor + ChatColor.WHITE + provider.getDisplayName() +
                    ChatColor.DARK_GRAY + " (" + provider.getId() + ")" +
                    ChatColor.YELLOW + " — Connected: " + provider.getConnectedPlayers().size());
        }
        sender.sendMessage(ChatColor.GOLD + "=====================================");
    }

    private void handleReload(CommandSender sender) {
        plugin.reloadUvcConfig();
        sender.sendMessage(ChatColor.GOLD + "[UVC] " + ChatColor.GREEN + "Configuration reloaded successfully.");
    }

    private void handleDebug(CommandSender sender) {
        // The new state is the inverse of the flag in the current config; setDebugLogging then
        // applies it.
        boolean newState = !plugin.getUvcConfig().isDebugLogging();
        plugin.setDebugLogging(newState);
        sender.sendMessage(ChatColor.GOLD + "[UVC] " + ChatColor.YELLOW + "Debug packet logging is now: " + (newState ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
    }

    private void handleProviders(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "[UVC] " + ChatColor.YELLOW + "Registered Voice Providers:");
        for (VoiceProvider provider : plugin.getProviders()) {
            String status = provider.isAvailable() ? ChatColor.GREEN + "AVAILABLE" : ChatColor.RED + "UNAVAILABLE";
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + provider.getDisplayName() +
                    ChatColor.DARK_GRAY + " [" + provider.getId() + "]: " + status);
        }
    }

    /**
     * Uses the same routing as onCommand: the alias decides first, then the argument position.
     * Returning an empty list instead of null stops Bukkit from falling back to player-name
     * suggestions.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        String lowerAlias = alias.toLowerCase(Locale.ROOT);

        // If /vdist or /voicedistance, return the distance presets filtered by the current input
        if (lowerAlias.equals("vdist") || lowerAlias.equals("voicedistance")) {
            if (args.length == 1) {
                // Matching uses startsWith, so an empty current argument yields every preset and
                // "w" yields only "whisper".
                String prefix = args[0].toLowerCase(Locale.ROOT);
                return DISTANCE_PRESETS.stream()
                        .filter(s -> s.startsWith(prefix))
                        .collect(Collectors.toList());
            }
            return Collections.emptyList();
        }

        // Otherwise, return the subcommands
        if (args.length == 1) {
            // These are offered to every sender, including those without uvc.admin, who are
            // refused when the command runs.
            List<String> subcommands = Arrays.asList("status", "reload", "debug", "providers", "distance");
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return subcommands.stream()
                    .filter(s -> s.startsWith(prefix))
                    .collect(Collectors.toList());
        }

        // If /uvc distance <TAB>, return the distance presets filtered by the current input
        if (args.length == 2 && args[0].equalsIgnoreCase("distance")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return DISTANCE_PRESETS.stream()
                    .filter(s -> s.startsWith(prefix))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
