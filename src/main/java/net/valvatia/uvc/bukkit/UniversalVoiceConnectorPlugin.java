/*
 * Starts and stops the connector inside a Bukkit server and acts as the coordinator for the two
 * voice providers. onEnable reads the configuration and builds the spatial cache, dual-client
 * manager, distance manager, storage, worker pool and router. Only then does it set up Simple
 * Voice Chat and Plasmo Voice, because registering a provider passes it to the router. A repeating
 * task copies each online player's location and per-provider connection state into the cache and
 * dual-client manager, and the quit handler clears them. The router receives the configuration
 * through a supplier, so reloads made by loadConfiguration take effect without rebuilding it.
 * onDisable shuts the components down and saves per-player distances.
 */
package net.valvatia.uvc.bukkit;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.valvatia.uvc.api.UniversalVoiceConnector;
import net.valvatia.uvc.api.provider.VoiceProvider;
import net.valvatia.uvc.api.router.VoiceRouter;
import net.valvatia.uvc.bukkit.command.UvcCommand;
import net.valvatia.uvc.bukkit.storage.UserDataStorage;
import net.valvatia.uvc.bukkit.util.PlatformScheduler;
import net.valvatia.uvc.core.cache.PlayerSpatialCache;
import net.valvatia.uvc.core.config.UvcConfiguration;
import net.valvatia.uvc.core.conflict.DualClientManager;
import net.valvatia.uvc.core.conflict.DualClientMode;
import net.valvatia.uvc.core.distance.PlayerDistanceManager;
import net.valvatia.uvc.core.queue.VoicePacketWorkerPool;
import net.valvatia.uvc.core.router.DefaultVoiceRouter;
import net.valvatia.uvc.provider.pv.PlasmoVoiceAddon;
import net.valvatia.uvc.provider.pv.PlasmoVoiceProvider;
import net.valvatia.uvc.provider.svc.SimpleVoiceChatPlugin;
import net.valvatia.uvc.provider.svc.SimpleVoiceChatProvider;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import su.plo.voice.api.server.PlasmoVoiceServer;

/**
 * Main plugin class for Universal Voice Connector.
 * Primary compatibility and linking interface bridging Plasmo Voice (PV) and Simple Voice Chat (SVC).
 */
public class UniversalVoiceConnectorPlugin extends JavaPlugin implements UniversalVoiceConnector, Listener {

    // Cross-platform schedulers (Folia regionized + Bukkit async backend)
    private PlatformScheduler scheduler;

    // Core components
    private PlayerSpatialCache spatialCache;
    /**
     * Receives per-player SVC and PV connection flags from this class; its mode comes from the
     * config and is updated in place on reload.
     */
    private DualClientManager dualClientManager;
    private VoicePacketWorkerPool workerPool;
    private DefaultVoiceRouter voiceRouter;
    /**
     * Replaced by a new object on every loadConfiguration call; the router supplier and the bStats
     * chart read this field each time rather than holding an old instance.
     */
    private UvcConfiguration uvcConfig;

    // Distance & Storage Managers
    private PlayerDistanceManager distanceManager;
    private UserDataStorage userDataStorage;

    // Protocol Adaptations
    private SimpleVoiceChatProvider svcProvider;
    /**
     * Kept in a field because the retry timer registers this same instance once the SVC service
     * appears.
     */
    private SimpleVoiceChatPlugin svcPlugin;
    private PlasmoVoiceProvider pvProvider;
    /**
     * Needed again in onDisable, where onAddonShutdown is called on it separately from the
     * provider shutdowns.
     */
    private PlasmoVoiceAddon pvAddon;

    // Active Registered Providers
    private final Map<String, VoiceProvider> registeredProviders = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Save default configuration if it does not exist
        saveDefaultConfig();

        // Load and setup the configuration model
        loadConfiguration();

        // Initialize cross-platform schedulers
        this.scheduler = new PlatformScheduler(this);

        // Initialize Core Modules
        spatialCache = new PlayerSpatialCache();
        // uvcConfig is already set here because loadConfiguration ran above. The null checks
        // inside it skipped these components, which did not exist yet.
        dualClientManager = new DualClientManager(uvcConfig.getDualClientMode());
        distanceManager = new PlayerDistanceManager();

        // Initialize user data storage
        userDataStorage = new UserDataStorage(this);
        userDataStorage.init();
        // Stored distances are read once at startup and handed to the manager; in this class they
        // are written back in onDisable.
        distanceManager.loadDistances(userDataStorage.loadAllDistances());

        // Init Worker thread pool (defaulting to available processors / 2, minimum 2)
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        // For example, 8 processors give 4 threads, while 2 or 3 processors give 1, which is
        // raised to the minimum of 2.
        workerPool = new VoicePacketWorkerPool(threads);

        // Create Voice Router
        voiceRouter = new DefaultVoiceRouter(
                () -> uvcConfig,
                spatialCache,
                dualClientManager,
                workerPool,
                distanceManager
        );

        // Set up debug logger callback for routing
        DefaultVoiceRouter.setDebugLogger(msg -> getLogger().info(msg));

        // Initialize Protocol Integrations
        setupSimpleVoiceChat();
        // Both setups call registerProvider, which forwards to voiceRouter, so they must stay
        // after the router is built. Each setup returns early when its plugin is not installed.
        setupPlasmoVoice();

        // Refresh the spatial cache periodically
        scheduler.runGlobalTimer(this::updateSpatialCache, 1L, 2L);

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register commands
        UvcCommand handler = new UvcCommand(this);
        // One handler serves all three names. A name not declared for this plugin makes getCommand
        // return null and is skipped.
        registerCommandSafely("uvc", handler);
        registerCommandSafely("vdist", handler);
        registerCommandSafely("voicedistance", handler);

        // Initialize bStats Metrics
        if (getConfig().getBoolean("metrics.bstats", true)) {
            // Any Throwable is caught, including errors from missing bStats classes, and logged at
            // fine level so startup continues.
            try {
                int pluginId = 0; // bStats plugin id
                Metrics metrics = new Metrics(this, pluginId);
                // The chart lambda reads uvcConfig each time it is called and reports the mode
                // name in lower case, or pv if the field is null.
                metrics.addCustomChart(new SimplePie("dual_client_mode", () -> 
                    uvcConfig != null ? uvcConfig.getDualClientMode().name().toLowerCase() : "pv"));
                metrics.addCustomChart(new SimplePie("folia_server", () ->
                    PlatformScheduler.isFolia() ? "Yes" : "No"));
            } catch (Throwable t) {
                getLogger().fine("Could not initialize bStats metrics: " + t.getMessage());
            }
        }

        getLogger().info("Universal Voice Connector v" + getDescription().getVersion()
                + " initialized successfully on " + (PlatformScheduler.isFolia() ? "Folia (Regionized)" : "Paper / Spigot"));
        logStatusSummary();
    }

    /**
     * Catches Throwable so that one command that cannot be wired does not abort onEnable. The
     * handler becomes both executor and tab completer.
     */
    private void registerCommandSafely(String name, UvcCommand handler) {
        try {
            PluginCommand cmd = getCommand(name);
            if (cmd != null) {
                cmd.setExecutor(handler);
                cmd.setTabCompleter(handler);
            }
        } catch (Throwable t) {
            getLogger().warning("Could not register /" + name + " command: " + t.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Shutdown thread pool
        if (workerPool != null) {
            // Each step checks for null because onEnable may have stopped before creating the
            // component.
            workerPool.shutdown();
        }

        // Shut down providers
        for (VoiceProvider provider : registeredProviders.values()) {
            // Failures are swallowed so that one provider throwing does not stop the others or the
            // final save below.
            try {
                provider.shutdown();
            } catch (Exception ignored) {}
        }

        // Shutdown PV addon
        if (pvAddon != null) {
            try {
                pvAddon.onAddonShutdown();
            } catch (Exception ignored) {}
        }

        // The map is cleared only after the loop, so every provider in it is shut down first.
        registeredProviders.clear();

        if (spatialCache != null) {
            spatialCache.clear();
        }

        // Final save of user distance settings
        if (userDataStorage != null && distanceManager != null) {
            // Writes every player's distance setting from the manager back through the storage.
            userDataStorage.saveAllDistances(distanceManager.getAllDistances());
        }

        getLogger().info("Universal Voice Connector disabled.");
    }

    /**
     * Loads configuration and applies it to already initialized components.
     */
    private void loadConfiguration() {
        // Rereads the file from disk first so that edits made since startup are seen. The second
        // argument of each getter is the default used when a key is missing.
        reloadConfig();
        boolean enabled = getConfig().getBoolean("enabled", true);
        double defaultDistance = getConfig().getDouble("distance.default", 32.0);
        double whisperDistance = getConfig().getDouble("distance.whisper", 8.0);
        // The text is turned into a mode by DualClientMode.fromString, with pv as the default
        // text.
        DualClientMode dualClientMode = DualClientMode.fromString(
                getConfig().getString("compatibility.dual-client-mode", "pv"));
        boolean debugLogging = getConfig().getBoolean("debug.logging", false);
        long maxPacketAge = getConfig().getLong("audio.max-packet-age-ms", 100);

        uvcConfig = new UvcConfiguration(
                enabled,
                defaultDistance,
                whisperDistance,
                dualClientMode,
                debugLogging,
                maxPacketAge
        );

        // Update components that are already initialized
        if (dualClientManager != null) {
            // On the first call from onEnable these three fields are still null, so only a later
            // reload reaches these updates.
            dualClientManager.setMode(dualClientMode);
        }
        if (svcProvider != null) {
            svcProvider.setDistances((float) defaultDistance, (float) whisperDistance);
        }
        if (pvProvider != null) {
            // Plasmo Voice takes short distances, so the values are truncated: a configured 32.9
            // becomes 32.
            pvProvider.setDistances((short) defaultDistance, (short) whisperDistance);
        }
    }

    /**
     * Reloads configuration from disk.
     */
    public void reloadUvcConfig() {
        // Rebuilds uvcConfig and pushes the mode and distances into live components. The worker
        // pool size and the set of providers are not changed.
        loadConfiguration();
    }

    /**
     * Sets debug logging mode and saves it to disk.
     */
    public void setDebugLogging(boolean debug) {
        getConfig().set("debug.logging", debug);
        // Saving must come before loadConfiguration, which calls reloadConfig and reads the file,
        // so an unsaved value would be lost.
        saveConfig();
        loadConfiguration();
    }

    /**
     * Register Simple Voice Chat integration plugin.
     */
    private void setupSimpleVoiceChat() {
        // The plugin is looked up by the name voicechat. Without it no SVC provider is created and
        // svcProvider stays null, which the rest of the class checks for.
        if (getServer().getPluginManager().getPlugin("voicechat") == null) {
            getLogger().info("Simple Voice Chat plugin not detected (idle mode).");
            return;
        }

        svcProvider = new SimpleVoiceChatProvider();
        svcProvider.setDistances((float) uvcConfig.getDefaultDistance(), (float) uvcConfig.getWhisperDistance());
        registerProvider(svcProvider);

        // The packet filter defers to the dual-client manager. The distance lookup returns a
        // player's custom distance, or null when none is set or the manager is missing.
        svcPlugin = new SimpleVoiceChatPlugin(
                svcProvider,
                this::getVoiceRouter,
                (uuid, source) -> dualClientManager.shouldProcessPacket(uuid, source),
                uuid -> distanceManager != null ? distanceManager.getCustomDistance(uuid).orElse(null) : null
        );

        try {
            BukkitVoicechatService service = getServer().getServicesManager().load(BukkitVoicechatService.class);
            if (service != null) {
                service.registerPlugin(svcPlugin);
                getLogger().info("Registered Simple Voice Chat integration plugin.");
            } else {
                // The plugin is built and registered anyway, so its provider stays listed even if
                // the service never shows up; it is looked for once a second, up to 15 times.
                getLogger().warning("BukkitVoicechatService not available yet. Simple Voice Chat will link dynamically upon startup.");
                AtomicInteger attempts = new AtomicInteger(0);
                scheduler.runGlobalTimer(() -> {
                    // attempts is set to -1 after a successful registration, so later ticks return
                    // at once. Otherwise the counter rises on each tick, and ticks past the 15th
                    // do nothing.
                    if (attempts.get() < 0 || attempts.incrementAndGet() > 15) return;
                    BukkitVoicechatService later = getServer().getServicesManager().load(BukkitVoicechatService.class);
                    if (later != null) {
                        attempts.set(-1);
                        later.registerPlugin(svcPlugin);
                        getLogger().info("Registered Simple Voice Chat integration plugin.");
                    }
                }, 20L, 20L);
            }
        } catch (Throwable t) {
            // Covers failures from the services lookup or from registerPlugin, including errors
            // thrown when SVC API classes are absent.
            getLogger().warning("Failed to register with Simple Voice Chat: " + t.getMessage());
        }
    }

    /**
     * Register Plasmo Voice plugin addon.
     */
    private void setupPlasmoVoice() {
        // Plasmo Voice is found by the plugin name PlasmoVoice; when it is absent, pvProvider and
        // pvAddon stay null.
        Plugin pvPlugin = getServer().getPluginManager().getPlugin("PlasmoVoice");
        if (pvPlugin == null) {
            getLogger().info("Plasmo Voice plugin not detected (idle mode).");
            return;
        }

        pvProvider = new PlasmoVoiceProvider();
        pvProvider.setDistances((short) uvcConfig.getDefaultDistance(), (short) uvcConfig.getWhisperDistance());
        registerProvider(pvProvider);

        pvAddon = new PlasmoVoiceAddon(
                pvProvider,
                this::getVoiceRouter,
                (uuid, source) -> dualClientManager.shouldProcessPacket(uuid, source)
        );

        // Try loading via reflection
        try {
            // Calls a static getAddonsLoader on PlasmoVoiceServer and passes the addon to the
            // loader's load(Object). A missing class or method, or a non-static method, ends in
            // the catch below.
            Class<?> serverClass = Class.forName("su.plo.voice.api.server.PlasmoVoiceServer");
            Method getLoaderMethod = serverClass.getMethod("getAddonsLoader");
            Object loader = getLoaderMethod.invoke(null);
            if (loader != null) {
                Method loadMethod = loader.getClass().getMethod("load", Object.class);
                loadMethod.invoke(loader, pvAddon);
                getLogger().info("Registered Plasmo Voice addon integration.");
            }
        } catch (Throwable t) {
            getLogger().info("Plasmo Voice detected; awaiting dynamic hook: " + t.getMessage());
        }

        // Tried once right away whatever the reflection result. If this hook does not make the
        // provider available, a repeating task tries again.
        attemptHookPlasmoVoiceServer(pvPlugin);

        if (!pvProvider.isAvailable()) {
            AtomicInteger attempts = new AtomicInteger(0);
            scheduler.runAsyncTimer(() -> {
                // The availability check comes first, so once the provider is hooked the counter
                // no longer advances. After 15 ticks the task does nothing.
                if (pvProvider.isAvailable() || attempts.incrementAndGet() > 15) return;
                attemptHookPlasmoVoiceServer(pvPlugin);
            }, 1000L, 1000L); // Retry the hook up to 15 times
        }
    }

    /**
     * Does nothing when the provider is already available; on success the same server instance
     * goes to both the provider and the addon.
     */
    private void attemptHookPlasmoVoiceServer(Plugin pvPlugin) {
        if (pvProvider.isAvailable()) return;

        PlasmoVoiceServer found = findPlasmoVoiceServer(pvPlugin);
        if (found != null) {
            pvProvider.setVoiceServer(found);
            pvAddon.init(found);
            getLogger().info("Successfully hooked PlasmoVoiceServer instance (status: AVAILABLE).");
        }
    }

    /**
     * Tries four sources in order and returns the first PlasmoVoiceServer found: the Bukkit
     * services manager, public no-argument methods, fields declared anywhere up the class chain,
     * and static fields of the plugin class itself. Each failure is ignored and the search moves
     * on; null means nothing matched.
     */
    @Nullable
    private PlasmoVoiceServer findPlasmoVoiceServer(Plugin pvPlugin) {
        if (pvPlugin == null) return null;

        // 1. Try services manager
        try {
            PlasmoVoiceServer fromService = getServer().getServicesManager().load(PlasmoVoiceServer.class);
            if (fromService != null) return fromService;
        } catch (Throwable ignored) {}

        // 2. Try public methods returning PlasmoVoiceServer
        for (Method m : pvPlugin.getClass().getMethods()) {
            // getMethods lists public methods, inherited ones included. Only those with no
            // parameters whose return type is PlasmoVoiceServer or a subtype are called.
            if (m.getParameterCount() == 0 && PlasmoVoiceServer.class.isAssignableFrom(m.getReturnType())) {
                try {
                    m.setAccessible(true);
                    Object res = m.invoke(pvPlugin);
                    if (res instanceof PlasmoVoiceServer) return (PlasmoVoiceServer) res;
                } catch (Throwable ignored) {}
            }
        }

        // 3. Try fields in plugin classes recursively
        Class<?> clazz = pvPlugin.getClass();
        // Walks from the plugin class up to, but not including, Object, reading each class's
        // declared fields, private ones included after setAccessible.
        while (clazz != null && clazz != Object.class) {
            for (Field f : clazz.getDeclaredFields()) {
                if (PlasmoVoiceServer.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        Object res = f.get(pvPlugin);
                        if (res instanceof PlasmoVoiceServer) return (PlasmoVoiceServer) res;
                    } catch (Throwable ignored) {}
                }
            }
            clazz = clazz.getSuperclass();
        }

        // 4. Try static fields on pvPlugin class
        try {
            Class<?> pluginClass = pvPlugin.getClass();
            for (Field f : pluginClass.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && PlasmoVoiceServer.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    // f.get(null) reads a static field without an instance.
                    Object res = f.get(null);
                    if (res instanceof PlasmoVoiceServer) return (PlasmoVoiceServer) res;
                }
            }
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Updates the cached player locations.
     */
    private void updateSpatialCache() {
        // Runs on the global timer. A location whose world is null is cached with a null world id.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location loc = player.getLocation();
            UUID worldUid = loc.getWorld() != null ? loc.getWorld().getUID() : null;
            spatialCache.updateLocation(player.getUniqueId(), worldUid, loc.getX(), loc.getY(), loc.getZ());
            // The dual-client manager follows what the two providers report for each player.
            UUID uuid = player.getUniqueId();
            // Flags are rewritten on every pass, so a player who drops off one provider is marked
            // disconnected at the next run. A provider that was never set up yields false.
            dualClientManager.setPlayerConnectedSvc(uuid, svcProvider != null && svcProvider.isPlayerConnected(uuid));
            dualClientManager.setPlayerConnectedPv(uuid, pvProvider != null && pvProvider.isPlayerConnected(uuid));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removes the player from the cache, clears both connection flags, and tells each provider
        // that exists to stop tracking the player.
        UUID uuid = event.getPlayer().getUniqueId();
        spatialCache.removePlayer(uuid);
        dualClientManager.setPlayerConnectedSvc(uuid, false);
        dualClientManager.setPlayerConnectedPv(uuid, false);
        if (svcProvider != null) {
            svcProvider.trackPlayerDisconnected(uuid);
        }
        if (pvProvider != null) {
            pvProvider.trackPlayerDisconnected(uuid);
        }
    }

    /**
     * Logs a summary of registered providers and active settings.
     */
    private void logStatusSummary() {
        // Provider ids are joined with commas in the map's iteration order, which for
        // ConcurrentHashMap does not follow registration order.
        getLogger().info("Registered providers: " + registeredProviders.size() + " (" +
                String.join(", ", registeredProviders.keySet()) + ")");
        getLogger().info("Cross-provider proximity voice radius: " + uvcConfig.getDefaultDistance() +
                " blocks (whisper: " + uvcConfig.getWhisperDistance() + " blocks)");
        getLogger().info("Dual-client conflict mode: " + uvcConfig.getDualClientMode());
    }

    @Override
    @NotNull
    public VoiceRouter getVoiceRouter() {
        return voiceRouter;
    }

    @Override
    public void registerProvider(@NotNull VoiceProvider provider) {
        // initialize() runs before the provider is stored. An id already present is replaced in
        // the local map.
        provider.initialize();
        registeredProviders.put(provider.getId(), provider);
        voiceRouter.registerProvider(provider);
    }

    @Override
    public void unregisterProvider(@NotNull String providerId) {
        // Removes the provider from both the local map and the router; nothing here calls shutdown
        // on it.
        registeredProviders.remove(providerId);
        voiceRouter.unregisterProvider(providerId);
    }

    @Override
    @Nullable
    public VoiceProvider getProvider(@NotNull String providerId) {
        // Returns null for an id that was never registered or has been removed.
        return registeredProviders.get(providerId);
    }

    @Override
    @NotNull
    public Collection<VoiceProvider> getProviders() {
        // Answers from the router's own list rather than from registeredProviders.
        return voiceRouter.getProviders();
    }

    @NotNull
    public UvcConfiguration getUvcConfig() {
        return uvcConfig;
    }

    public PlayerDistanceManager getDistanceManager() {
        return distanceManager;
    }

    public UserDataStorage getUserDataStorage() {
        return userDataStorage;
    }

    public PlatformScheduler getPlatformScheduler() {
        return scheduler;
    }

    /**
     * Determines whether a player is currently active on any integrated voice framework.
     */
    public boolean isPlayerConnectedToVoice(@NotNull UUID playerUuid) {
        // SVC is asked first and short-circuits the check. With neither provider set up, the
        // result is false.
        if (svcProvider != null && svcProvider.isPlayerConnected(playerUuid)) return true;
        return pvProvider != null && pvProvider.isPlayerConnected(playerUuid);
    }
}
