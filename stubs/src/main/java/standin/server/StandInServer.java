/*
 * Stand-in (stubs/): a plain server that loads and runs plugins, in place of a Paper, Spigot or
 * Folia server, which cannot be had here. It is no game server: players are names with a position
 * that the console moves, and it ticks, schedules, dispatches commands and events, and prints what
 * players are sent. README.md lists its console words.
 */
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plasmovoice.PlasmoVoiceStandIn;
import standin.voicechat.VoicechatStandIn;

/**
 * The stand-in server: a main thread that ticks 20 times a second and runs the console's lines.
 */
public class StandInServer implements Server {

    private static final Pattern TAB = Pattern.compile("tab\\s+(\\S+)\\s+(\\S+)(?: (.*))?");

    private final File pluginsFolder;
    private final PrintStream out;
    private final boolean folia;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final StandInScheduler scheduler;
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final BlockingQueue<Line> lines = new LinkedBlockingQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private volatile boolean running = true;
    private long tick;
    private long resumeTick;

    private record Line(String text, CompletableFuture<Void> done) {}

    /**
     * A plugin jar's class loader: after its own jar, it finds the classes of the other plugin
     * jars, as a Bukkit server's plugin class loaders do.
     */
    private static final class PluginClassLoader extends URLClassLoader {

        static {
            registerAsParallelCapable();
        }

        private final List<PluginClassLoader> all;

        PluginClassLoader(URL jar, ClassLoader parent, List<PluginClassLoader> all) {
            super(new URL[] {jar}, parent);
            this.all = all;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            Class<?> own = findInJar(name);
            if (own != null) {
                return own;
            }
            for (PluginClassLoader other : all) {
                Class<?> found = other == this ? null : other.findInJar(name);
                if (found != null) {
                    return found;
                }
            }
            throw new ClassNotFoundException(name);
        }

        /**
         * The class from this jar alone, defined once, or null where the jar does not hold it.
         */
        private Class<?> findInJar(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                try {
                    return loaded != null ? loaded : super.findClass(name);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
    }

    private StandInServer(File folder, PrintStream out, boolean folia) {
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        this.folia = folia;
        this.scheduler = new StandInScheduler(folia);
    }

    /**
     * Starts the server from a shell: {@code [--folia] [--without voicechat|PlasmoVoice]...}, in the
     * current folder, with the console on standard input.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(new File("."), System.out, Arrays.asList(args), null);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.dispatch(line);
                }
            } catch (IOException e) {
                server.print("Console closed: " + e.getMessage());
            }
            server.dispatch("stop");
        }, "StandIn-Console");
        reader.setDaemon(true);
        reader.start();
        server.stopped.await();
        System.exit(0);
    }

    /**
     * Starts a server in the folder: loads the voice stand-ins that {@code --without} leaves in, the
     * jars in plugins/ and, when a class loader is given, the plugin whose plugin.yml it holds;
     * enables them, those named in depend or softdepend first; then starts ticking.
     */
    public static StandInServer start(File folder, PrintStream out, List<String> args, ClassLoader classPathPlugin)
            throws Exception {
        StandInServer server = new StandInServer(folder, out, args.contains("--folia"));
        Bukkit.setServer(server);
        server.optOutOfBStats();
        List<JavaPlugin> plugins = new ArrayList<>();
        if (!server.without(args, "voicechat")) {
            plugins.add(server.load(new VoicechatStandIn(), VoicechatStandIn.DESCRIPTION));
        }
        if (!server.without(args, "PlasmoVoice")) {
            plugins.add(server.load(new PlasmoVoiceStandIn(), PlasmoVoiceStandIn.DESCRIPTION));
        }
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        ClassLoader parent = server.pluginParentLoader();
        List<PluginClassLoader> loaders = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            loaders.add(new PluginClassLoader(jar.toURI().toURL(), parent, loaders));
        }
        for (PluginClassLoader loader : loaders) {
            plugins.add(server.load(loader, loader.findResource("plugin.yml")));
        }
        if (classPathPlugin != null) {
            plugins.add(server.load(classPathPlugin, classPathPlugin.getResource("plugin.yml")));
        }
        server.enableInOrder(plugins);
        server.print("Done: " + server.enabled.size() + " plugins enabled on the stand-in "
                + (server.folia ? "Folia" : "Paper") + " server");
        Thread main = new Thread(server::run, "StandIn-Main");
        main.start();
        return server;
    }

    /**
     * Queues a console line; the future completes once the main thread has run it.
     */
    public CompletableFuture<Void> dispatch(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        lines.add(new Line(line, done));
        return done;
    }

    public boolean awaitStop(long timeout, TimeUnit unit) throws InterruptedException {
        return stopped.await(timeout, unit);
    }

    void print(String text) {
        out.println(text);
    }

    /**
     * The default that the plugins' plugin.yml give a permission, or null where none declares it.
     */
    String permissionDefault(String permission) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            String declared = plugin.getDescription().getPermissionDefault(permission);
            if (declared != null) {
                return declared;
            }
        }
        return null;
    }

    private boolean without(List<String> args, String plugin) {
        for (int i = 0; i + 1 < args.size(); i++) {
            if (args.get(i).equals("--without") && args.get(i + 1).equals(plugin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * bStats' server-wide opt-out, so that no run reaches its service.
     */
    private void optOutOfBStats() throws IOException {
        File config = new File(pluginsFolder, "bStats/config.yml");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), "enabled: false\n");
        }
    }

    /**
     * The parent of the jars' class loaders; on Folia it also finds Folia's regionized server
     * class, from the stubs' "folia" jar beside the stand-in's own.
     */
    private ClassLoader pluginParentLoader() throws Exception {
        ClassLoader parent = getClass().getClassLoader();
        if (!folia) {
            return parent;
        }
        File own = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        File foliaJar = new File(own.getParentFile(), own.getName().replace(".jar", "-folia.jar"));
        return new URLClassLoader(new URL[] {foliaJar.toURI().toURL()}, parent);
    }

    private JavaPlugin load(ClassLoader loader, URL pluginYml) throws Exception {
        if (pluginYml == null) {
            throw new IllegalArgumentException("No plugin.yml found");
        }
        try (Reader reader = new InputStreamReader(pluginYml.openStream(), StandardCharsets.UTF_8)) {
            PluginDescriptionFile description = new PluginDescriptionFile(reader);
            Class<?> main = Class.forName(description.getMain(), true, loader);
            return load((JavaPlugin) main.getDeclaredConstructor().newInstance(), description);
        }
    }

    private JavaPlugin load(JavaPlugin plugin, String descriptionYaml) {
        return load(plugin, new PluginDescriptionFile(new StringReader(descriptionYaml)));
    }

    private JavaPlugin load(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(pluginsFolder, description.getName()), logger(description.getName()));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /**
     * Prints each record as "[name] message", with its level unless it is INFO.
     */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[" + name + "] " + level + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    private void enableInOrder(List<JavaPlugin> plugins) {
        List<JavaPlugin> waiting = new ArrayList<>(plugins);
        while (!waiting.isEmpty()) {
            // A depend that names a plugin that was never loaded is ignored here, and the plugin
            // is enabled anyway, whereas Bukkit refuses to load a plugin whose hard dependency is
            // missing. When every waiting plugin still waits on another, as in a cycle, the first
            // one left is enabled regardless.
            JavaPlugin next = waiting.stream()
                    .filter(p -> Stream.concat(p.getDescription().getDepend().stream(),
                                    p.getDescription().getSoftDepend().stream())
                            .noneMatch(name -> waiting.stream().anyMatch(w -> w.getName().equals(name))))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            try {
                next.setEnabled(true);
                enabled.add(next);
            } catch (Throwable t) {
                next.getLogger().severe("Error occurred while enabling " + next.getName() + ": " + t);
                next.setEnabled(false);
            }
        }
    }

    private void run() {
        long nextTickAt = System.nanoTime();
        while (running) {
            tick++;
            scheduler.tick(tick);
            for (Line line; running && tick >= resumeTick && (line = lines.poll()) != null; ) {
                try {
                    handle(line.text());
                } catch (RuntimeException e) {
                    print("Error: " + e);
                }
                line.done().complete(null);
            }
            for (StandInPlayer player : players.values()) {
                player.printParticles(out);
            }
            nextTickAt += 50_000_000L;
            long sleep = nextTickAt - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words);
            case "tp" -> player(words[1]).teleport(location(words));
            case "quit" -> quit(player(words[1]));
            case "as" -> command(player(words[1]), line.trim().split("\\s+", 3)[2]);
            case "tab" -> tab(line);
            case "wait" -> resumeTick = tick + Long.parseLong(words[1]);
            case "stop" -> stop();
            default -> command(console, line.trim());
        }
    }

    private void join(String[] words) {
        if (players.containsKey(words[1].toLowerCase())) {
            print(words[1] + " is online already");
            return;
        }
        boolean op = words.length > 6 && words[6].equals("op");
        StandInPlayer player = new StandInPlayer(this, words[1], location(words), op);
        players.put(words[1].toLowerCase(), player);
        print(words[1] + " joined " + words[2] + " at " + words[3] + " " + words[4] + " " + words[5] + (op ? " as op" : ""));
    }

    /**
     * The location that words 2 to 5 give: a world, made on first use, and x, y, z.
     */
    private Location location(String[] words) {
        World world = worlds.computeIfAbsent(words[2], World::new);
        return new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
        player.quit();
        print(player.getName() + " left the game");
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            // Only the command names that plugin.yml declares are looked up, and the first enabled
            // plugin in load order that declares the name wins; aliases and the plugin:command
            // form, which Bukkit's command map resolves, end in Unknown command here.
            PluginCommand command = ((JavaPlugin) plugin).getCommand(label.toLowerCase());
            if (command != null && plugin.isEnabled()) {
                return command;
            }
        }
        throw new IllegalArgumentException("Unknown command: " + label);
    }

    private void command(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").trim().split("\\s+");
        PluginCommand command = findCommand(words[0]);
        if (command.getExecutor() == null) {
            throw new IllegalStateException("/" + words[0] + " has no executor");
        }
        // The executor is called directly. The command's permission from plugin.yml is not tested,
        // and a false result prints no usage message; Bukkit's PluginCommand tests the permission
        // first and sends the usage when the executor returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * {@code tab NAME|console LINE}: a trailing space in LINE starts an empty new argument.
     */
    private void tab(String line) {
        Matcher matcher = TAB.matcher(line.stripLeading());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Usage: tab NAME|console LINE");
        }
        CommandSender sender = matcher.group(1).equalsIgnoreCase("console") ? console : player(matcher.group(1));
        String label = matcher.group(2).replaceFirst("^/", "");
        String[] args = matcher.group(3) == null ? new String[0] : matcher.group(3).split(" ", -1);
        PluginCommand command = findCommand(label);
        // With no tab completer, or one that returns null, this prints (none); Bukkit's
        // PluginCommand instead falls back to the names of online players that match the last
        // argument.
        List<String> completions = command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(sender, command, label, args);
        print("Tab completions: " + (completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    /**
     * Disables the plugins, the last enabled first, and ends the main thread.
     */
    private void stop() {
        for (int i = enabled.size() - 1; i >= 0; i--) {
            enabled.get(i).setEnabled(false);
        }
        running = false;
        scheduler.shutdown();
        print("Stand-in server stopped");
        stopped.countDown();
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return folia ? "Folia stand-in" : "Paper stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed at offline mode, to match the name-based ids StandInPlayer gives every player; a
        // real server reports the mode it is configured with.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot taken at the call, so players who join or quit later are not in it, whereas
        // Bukkit returns a live unmodifiable view of the online players.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(String name) {
        // Only a whole name matches, in any letter case; Bukkit's getPlayer(String) falls back to
        // the online player whose name starts with the given text.
        return players.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }
}
