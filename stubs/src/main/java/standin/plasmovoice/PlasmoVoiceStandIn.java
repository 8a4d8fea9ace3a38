/*
 * Stand-in (stubs/): Plasmo Voice as a plugin of the stand-in server, in place of the real voice
 * server, which cannot be had here. Audio is text, AES-encrypted between client and server as
 * Plasmo Voice's is. Console: pv connect|disconnect NAME, pv talk NAME DISTANCE TEXT.
 */
package standin.plasmovoice;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import su.plo.slib.api.server.McServerLib;
import su.plo.slib.api.server.entity.player.McServerPlayer;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.event.audio.source.PlayerSpeakEvent;
import su.plo.voice.api.server.event.connection.UdpClientConnectedEvent;
import su.plo.voice.api.server.event.connection.UdpClientDisconnectedEvent;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.api.server.player.VoiceServerPlayerManager;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/**
 * The voice server: it loads addons, keeps who is connected, fires the events that addons handle,
 * and prints what entity sources send.
 */
public class PlasmoVoiceStandIn extends JavaPlugin implements PlasmoVoiceServer, AddonsLoader, CommandExecutor, Listener {

    public static final String DESCRIPTION = "name: PlasmoVoice\nversion: stand-in\n"
            + "main: standin.plasmovoice.PlasmoVoiceStandIn\ncommands:\n  pv: {}\n";

    private static volatile PlasmoVoiceStandIn running;

    private final StandInEventBus eventBus = new StandInEventBus();
    private final ProximityLine proximity = new ProximityLine();
    private final Set<UUID> connected = ConcurrentHashMap.newKeySet();
    private final Map<UUID, AtomicLong> sequences = new ConcurrentHashMap<>();
    private AesEncryption encryption;

    /**
     * The running Plasmo Voice, or null.
     */
    public static PlasmoVoiceStandIn getRunning() {
        return running;
    }

    @Override
    public void onEnable() {
        encryption = new AesEncryption();
        getServer().getServicesManager().register(PlasmoVoiceServer.class, this, this);
        getCommand("pv").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
        running = this;
    }

    @Override
    public void onDisable() {
        running = null;
    }

    /**
     * Fills the addon's {@link InjectPlasmoVoice} fields with this server, then initializes it.
     */
    @Override
    public void load(Object addon) {
        for (Class<?> type = addon.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(InjectPlasmoVoice.class) && field.getType().isInstance(this)) {
                    try {
                        field.setAccessible(true);
                        field.set(addon, this);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        getLogger().info("Loading addon " + addon.getClass().getSimpleName());
        if (addon instanceof AddonInitializer initializer) {
            initializer.onAddonInitialize();
        }
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public ServerSourceLineManager getSourceLineManager() {
        return proximity;
    }

    @Override
    public Encryption getDefaultEncryption() {
        return encryption;
    }

    @Override
    public McServerLib getMinecraftServer() {
        return this::player;
    }

    @Override
    public VoiceServerPlayerManager getPlayerManager() {
        return uuid -> Optional.ofNullable(player(uuid));
    }

    private OnlineVoicePlayer player(UUID uuid) {
        Player player = getServer().getPlayer(uuid);
        return player != null ? new OnlineVoicePlayer(player) : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = args.length > 1 ? getServer().getPlayer(args[1]) : null;
        if (player == null) {
            sender.sendMessage("Usage: pv connect|disconnect NAME, pv talk NAME DISTANCE TEXT (NAME online)");
            return true;
        }
        OnlineVoicePlayer voicePlayer = new OnlineVoicePlayer(player);
        switch (args[0]) {
            case "connect" -> {
                connected.add(player.getUniqueId());
                getLogger().info(player.getName() + " connected");
                eventBus.fire(new UdpClientConnectedEvent(() -> voicePlayer));
            }
            case "disconnect" -> {
                if (connected.remove(player.getUniqueId())) {
                    getLogger().info(player.getName() + " disconnected");
                    eventBus.fire(new UdpClientDisconnectedEvent(() -> voicePlayer));
                }
            }
            case "talk" -> {
                if (!connected.contains(player.getUniqueId()) || args.length < 3) {
                    sender.sendMessage(player.getName() + " is not connected to Plasmo Voice, or no DISTANCE was given");
                    return true;
                }
                short distance = Short.parseShort(args[2]);
                byte[] audio = String.join(" ", Arrays.copyOfRange(args, 3, args.length)).getBytes(StandardCharsets.UTF_8);
                long sequence = sequences.computeIfAbsent(player.getUniqueId(), uuid -> new AtomicLong()).incrementAndGet();
                PlayerSpeakEvent event = new PlayerSpeakEvent(voicePlayer,
                        new PlayerAudioPacket(sequence, encryption.encrypt(audio), distance));
                eventBus.fire(event);
                // Nothing reaches other players: an event left uncancelled is only logged as sent,
                // where Plasmo Voice would pass the audio on to the listeners in range.
                getLogger().info(player.getName() + (event.isCancelled()
                        ? "'s audio was cancelled" : "'s audio was sent natively within " + distance + " blocks"));
            }
            default -> sender.sendMessage("Usage: pv connect|disconnect NAME, pv talk NAME DISTANCE TEXT");
        }
        return true;
    }

    /**
     * A player's voice connection ends when the player leaves.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Unlike pv disconnect, leaving fires no UdpClientDisconnectedEvent, so addons are not
        // told; Plasmo Voice closes the player's voice connection and fires that event when the
        // player quits.
        connected.remove(event.getPlayer().getUniqueId());
    }

    /**
     * An online player, as both the voice player and the game player behind it.
     */
    private final class OnlineVoicePlayer implements VoiceServerPlayer, McServerPlayer {

        private final Player player;

        private OnlineVoicePlayer(Player player) {
            this.player = player;
        }

        @Override
        public McServerPlayer getInstance() {
            return this;
        }

        @Override
        public boolean hasVoiceChat() {
            return connected.contains(player.getUniqueId());
        }

        @Override
        public UUID getUuid() {
            return player.getUniqueId();
        }

        @Override
        public ServerPos3d getServerPosition() {
            Location location = player.getLocation();
            return new ServerPos3d(location.getX(), location.getY(), location.getZ());
        }
    }

    /**
     * The one source line, proximity; its entity sources print what they send, decrypted.
     */
    private final class ProximityLine implements ServerSourceLineManager, ServerSourceLine {

        @Override
        public Optional<ServerSourceLine> getLineByName(String name) {
            // Proximity is the only line, so a lookup by any other name is empty here, whereas
            // Plasmo Voice lets addons register source lines of their own.
            return getName().equals(name) ? Optional.of(this) : Optional.empty();
        }

        @Override
        public Collection<ServerSourceLine> getLines() {
            return List.of(this);
        }

        @Override
        public String getName() {
            return "proximity";
        }

        @Override
        public ServerEntitySource createEntitySource(McServerPlayer player, boolean stereo) {
            // Plasmo Voice's entity source delivers each frame to the players within the given
            // distance of the entity; this one delivers it to nobody and only logs it.
            return (frame, sequenceNumber, distance) -> {
                Player speaker = getServer().getPlayer(player.getUuid());
                getLogger().info((speaker != null ? speaker.getName() : player.getUuid()) + "'s entity source sends #"
                        + sequenceNumber + ": " + new String(encryption.decrypt(frame), StandardCharsets.UTF_8)
                        + " within " + distance + " blocks");
            };
        }
    }

    /**
     * AES-GCM with a key made at start; each frame carries its own random nonce before the text.
     */
    private static final class AesEncryption implements Encryption {

        private static final int NONCE_BYTES = 12;
        private final SecretKey key;
        private final SecureRandom random = new SecureRandom();

        private AesEncryption() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                key = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public byte[] encrypt(byte[] data) {
            byte[] nonce = new byte[NONCE_BYTES];
            random.nextBytes(nonce);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, data, 0);
            return ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array();
        }

        @Override
        public byte[] decrypt(byte[] data) {
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, NONCE_BYTES), data, NONCE_BYTES);
        }

        private byte[] cipher(int mode, byte[] nonce, byte[] data, int offset) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(mode, key, new GCMParameterSpec(128, nonce));
                return cipher.doFinal(data, offset, data.length - offset);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Audio frame could not be " + (mode == Cipher.ENCRYPT_MODE ? "encrypted" : "decrypted"), e);
            }
        }
    }
}
