/*
 * Stand-in (stubs/): Simple Voice Chat as a plugin of the stand-in server, in place of the real
 * voice server, which cannot be had here. Audio is text: a frame's bytes are the typed text's.
 * Console: svc connect|disconnect NAME, svc talk|whisper NAME TEXT.
 */
package standin.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The voice server: it keeps each connected player's connection, fires the events that voice chat
 * plugins handle, and prints who hears whom.
 */
public class VoicechatStandIn extends JavaPlugin
        implements BukkitVoicechatService, VoicechatServerApi, EventRegistration, CommandExecutor, Listener {

    public static final String DESCRIPTION = "name: voicechat\nversion: stand-in\n"
            + "main: standin.voicechat.VoicechatStandIn\ncommands:\n  svc: {}\n";

    private final Map<UUID, VoicechatConnection> connections = new ConcurrentHashMap<>();
    private final List<Map.Entry<Class<?>, Consumer<Object>>> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(BukkitVoicechatService.class, this, this);
        getCommand("svc").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(this);
        getLogger().info("Registered voice chat plugin " + plugin.getPluginId());
    }

    @Override
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> handler) {
        handlers.add(Map.entry(eventClass, event -> handler.accept(eventClass.cast(event))));
    }

    private void fire(Object event) {
        for (Map.Entry<Class<?>, Consumer<Object>> handler : handlers) {
            if (handler.getKey().isInstance(event)) {
                handler.getValue().accept(event);
            }
        }
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        return connections.get(playerUuid);
    }

    @Override
    public void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet) {
        // Unlike Simple Voice Chat, which sends the packet to that connection's client, this stub
        // only logs it, reading the frame's bytes back as UTF-8 text.
        getLogger().info(name(connection.getPlayer().getUuid()) + " hears " + name(packet.getEntityUuid()) + ": "
                + new String(packet.getOpusEncodedData(), StandardCharsets.UTF_8)
                + " (distance " + packet.getDistance() + ", whisper " + packet.isWhispering() + ")");
    }

    private String name(UUID uuid) {
        Player player = getServer().getPlayer(uuid);
        return player != null ? player.getName() : uuid.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = args.length > 1 ? getServer().getPlayer(args[1]) : null;
        if (player == null) {
            sender.sendMessage("Usage: svc connect|disconnect NAME, svc talk|whisper NAME TEXT (NAME online)");
            return true;
        }
        UUID uuid = player.getUniqueId();
        switch (args[0]) {
            case "connect" -> {
                ServerPlayer voicePlayer = () -> uuid;
                VoicechatConnection connection = () -> voicePlayer;
                connections.put(uuid, connection);
                getLogger().info(player.getName() + " connected");
                fire(new PlayerConnectedEvent(connection));
            }
            case "disconnect" -> {
                if (connections.remove(uuid) != null) {
                    getLogger().info(player.getName() + " disconnected");
                    fire(new PlayerDisconnectedEvent(uuid));
                }
            }
            case "talk", "whisper" -> {
                VoicechatConnection connection = connections.get(uuid);
                if (connection == null) {
                    sender.sendMessage(player.getName() + " is not connected to Simple Voice Chat");
                    return true;
                }
                byte[] audio = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).getBytes(StandardCharsets.UTF_8);
                MicrophonePacketEvent event = new MicrophonePacketEvent(connection, new MicrophonePacket(audio, args[0].equals("whisper")));
                fire(event);
                // Unlike Simple Voice Chat, which itself sends an uncancelled microphone packet on
                // to the listeners in range, this stub only logs whether a handler cancelled it,
                // and nothing reaches other players.
                getLogger().info(player.getName() + (event.isCancelled()
                        ? "'s microphone packet was cancelled" : "'s audio was forwarded natively"));
            }
            default -> sender.sendMessage("Usage: svc connect|disconnect NAME, svc talk|whisper NAME TEXT");
        }
        return true;
    }

    /**
     * A player's voice connection ends when the player leaves.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        connections.remove(event.getPlayer().getUniqueId());
    }
}
