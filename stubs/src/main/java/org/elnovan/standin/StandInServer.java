// The stand-in server (design.md): flat worlds, players, a 20-tick server thread, the plugin loader and the console verbs.
package org.elnovan.standin;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final long TICK_NANOS = 50_000_000L;
    private static final Set<String> VERBS = Set.of("join", "quit", "op", "perm", "move", "damage", "hunger", "die",
            "block", "sign", "click", "break", "place", "give", "status", "tab", "papi", "vault", "wait", "stop");

    private final Path workDir;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final GlobalRegionScheduler scheduler = new GlobalRegionScheduler();
    private final CommandHost commands = new CommandHost();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    /** Everyone who has joined before (uuid to name), kept in world/playerdata. */
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Map<String, List<String>> sent = new HashMap<>();
    private final Map<String, Set<Integer>> awaited = new HashMap<>();
    private final List<String> logLines = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        // Grants every node, even one whose plugin.yml default is false or not-op, which Bukkit's
        // console, being an operator, would be refused.
        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Component message) { output("CONSOLE", message); }
    };
    private volatile boolean running = true;
    private JavaPlugin plugin;
    private URLClassLoader loader;

    private record Offline(UUID uuid, String name, boolean played) implements OfflinePlayer {
        public UUID getUniqueId() { return uuid; }

        public String getName() { return name; }

        public boolean hasPlayedBefore() { return played; }

        public boolean isOnline() { return false; }
    }

    private StandInServer(Path workDir) throws IOException {
        this.workDir = workDir;
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
        if (Files.isDirectory(playerData())) {
            try (Stream<Path> files = Files.list(playerData())) {
                for (Path file : files.toList()) known.put(UUID.fromString(file.getFileName().toString()), Files.readString(file).trim());
            }
        }
        thread.setDaemon(true);
    }

    // --- Test API ---

    /** Boots the worlds, loads and enables the plugin and registers its commands; sets Bukkit's server. */
    public static StandInServer start(Path workDir, Path pluginJarOrClassesDir) {
        try {
            StandInServer server = new StandInServer(workDir.toAbsolutePath());
            Bukkit.setServer(server);
            server.thread.start();
            server.call(() -> server.load(pluginJarOrClassesDir.toAbsolutePath()));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One console line, as typed; returns once it was carried out (not what it started in the background). */
    public void run(String consoleLine) {
        String line = consoleLine.stripLeading();
        String[] a = line.strip().split("\\s+");
        try {
            if (line.isBlank()) return;
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 ? a[2] : "en_US", a.length > 3 ? a[3] : "127.0.0.1");
                case "wait" -> Thread.sleep(Math.round(Double.parseDouble(a[1]) * 1000));
                case "stop" -> stop();
                default -> {
                    if (!VERBS.contains(a[0]) && !line.startsWith("/") && !rest(line, 1).startsWith("/")) {
                        chat(online(a[0]), rest(line, 1).strip());
                    } else {
                        call(() -> verb(a, line));
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            note("Could not do '" + line.strip() + "': " + e);
        }
    }

    /** The plain texts sent so far to that player, or to "CONSOLE". */
    public synchronized List<String> sent(String name) {
        return List.copyOf(sent.getOrDefault(name, List.of()));
    }

    /** Waits up to 5 s for a line sent to name that contains fragment; each line is returned by one await only. */
    public synchronized String await(String name, String fragment) {
        long deadline = System.currentTimeMillis() + 5000;
        Set<Integer> taken = awaited.computeIfAbsent(name, k -> new HashSet<>());
        while (true) {
            List<String> lines = sent.getOrDefault(name, List.of());
            for (int i = 0; i < lines.size(); i++) {
                if (!taken.contains(i) && lines.get(i).contains(fragment)) {
                    taken.add(i);
                    return lines.get(i);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("Nothing containing \"" + fragment + "\" was sent to " + name + "; sent: " + lines);
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting for " + name);
            }
        }
    }

    public synchronized void clear() {
        sent.clear();
        awaited.clear();
    }

    /** The plugin's logger lines (messages, with the exception appended when one was logged). */
    public List<String> log() {
        return List.copyOf(logLines);
    }

    /** Kicks everyone, disables the plugin and ends the server thread. */
    public void stop() {
        if (!running) return;
        call(() -> {
            for (Player player : players) kickNow(player, Component.text("Server closed"));
            if (plugin != null) {
                plugin.getLogger().info("Disabling " + plugin.getName());
                try {
                    plugin.onDisable();
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
                }
            }
            running = false;
            return null;
        });
        try {
            thread.join();
            loader.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException ignored) {
            // Nothing left to release.
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar standin-server.jar <plugin jar or classes folder>");
            System.exit(2);
        }
        StandInServer server = start(Path.of("").toAbsolutePath(), Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    // --- Loading and the server thread ---

    private Void load(Path path) throws Exception {
        loader = new URLClassLoader(new URL[]{path.toUri().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + path);
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, spec) -> {
                if (spec instanceof Map<?, ?> m && m.get("default") != null) {
                    permissionDefaults.put(node.toString().toLowerCase(), m.get("default").toString().toLowerCase().replaceAll("[^a-z!]", ""));
                }
            });
        }
        pluginManager.addPlugin(() -> "Vault");
        pluginManager.addPlugin(() -> "PlaceholderAPI");
        Logger logger = pluginLogger(name);
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginMeta(name, String.valueOf(description.get("version"))),
                workDir.resolve("plugins").resolve(name).toFile(), logger, commands.lifecycleManager(), loader);
        pluginManager.addPlugin(plugin);
        logger.info("Enabling " + name + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + name, t);
        }
        commands.registerCommands();
        return null;
    }

    /** Prints "[Name] message" and keeps the line for log(). */
    private Logger pluginLogger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                if (!isLoggable(record.getLevel())) return;
                String text = new SimpleFormatter().formatMessage(record);
                Throwable thrown = record.getThrown();
                logLines.add(thrown == null ? text : text + " (" + thrown + ")");
                synchronized (System.out) {
                    System.out.println("[" + name + "] " + text);
                    if (thrown != null) thrown.printStackTrace(System.out);
                }
            }
        };
    }

    /** Ticks 20 times a second and, between ticks, runs the work handed to the server thread. */
    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now - next >= 0) {
                scheduler.tick();
                next = now - next > 20 * TICK_NANOS ? now + TICK_NANOS : next + TICK_NANOS;
                continue;
            }
            try {
                Runnable task = work.poll(next - now, TimeUnit.NANOSECONDS);
                if (task != null) task.run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** Runs on the server thread and waits for the result. */
    private <T> T call(Callable<T> task) {
        try {
            if (Thread.currentThread() == thread) return task.call();
            FutureTask<T> future = new FutureTask<>(task);
            work.add(future);
            return future.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (TimeoutException e) {
            throw new IllegalStateException("The server thread did not answer within 60 s", e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs on the server thread: now when already there, else soon. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else work.add(task);
    }

    // --- What players and the console are sent ---

    /** Prints "[name] plain text" and keeps the text. */
    public void output(String name, Component message) {
        String text = PLAIN.serialize(message);
        synchronized (this) {
            System.out.println("[" + name + "] " + text);
            sent.computeIfAbsent(name, k -> new ArrayList<>()).add(text);
            notifyAll();
        }
    }

    /** A host remark: printed, not kept. */
    private static void note(String text) {
        System.out.println("* " + text);
    }

    /** Prints the screen to the player, then they quit. */
    public void kick(Player player, Component screen) {
        execute(() -> kickNow(player, screen));
    }

    /**
     * No PlayerKickEvent is fired, so handlers cannot cancel or reword a kick as they can on
     * Paper; only the quit event runs.
     */
    private void kickNow(Player player, Component screen) {
        if (!player.isOnline()) return;
        output(player.getName(), Component.text("Kicked: ").append(screen));
        quit(player);
    }

    /** A command line without '/'; an unknown or forbidden root gets the unknown-command message. */
    public void dispatch(CommandSender sender, String line) {
        if (!commands.execute(sender, line)) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
        }
    }

    // --- Permissions ---

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    /** An explicit grant or denial, else the plugin.yml default, else op status. */
    public boolean hasPermission(Player player, String node) {
        String key = node.toLowerCase();
        Boolean explicit = grants.getOrDefault(player.getName().toLowerCase(), Map.of()).get(key);
        if (explicit != null) return explicit;
        boolean op = player.isOp();
        String def = permissionDefaults.get(key);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also reads "!admin" and "notadmin" as not-op, but here they fall to the
            // default branch and mean op, as does any unknown value, which Bukkit rejects when
            // loading plugin.yml.
            case "notop", "!op", "notoperator", "!operator" -> !op;
            default -> op;
        };
    }

    // --- Server ---

    @Override
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        return online != null ? online : new Offline(uuid, known.get(uuid), known.containsKey(uuid));
    }

    /**
     * Never looks a name up remotely: an unknown name gets the offline-mode UUID and
     * hasPlayedBefore false, where Bukkit in online mode may block on a profile lookup.
     */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        return known.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name))
                .map(e -> (OfflinePlayer) new Offline(e.getKey(), e.getValue(), true)).findFirst()
                .orElseGet(() -> new Offline(offlineUuid(name), name, false));
    }

    @Override
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    /**
     * Exact-case lookup, unlike Paper, which lowercases the name, so "World" gives null here.
     */
    @Override
    public World getWorld(String name) { return worlds.get(name); }

    /**
     * Fixed at 20, where Bukkit returns the configured max-players.
     */
    @Override
    public int getMaxPlayers() { return 20; }

    /**
     * Sends to every online player and the console with no check of the bukkit.broadcast.user
     * permission that Paper filters on, and returns no count.
     */
    @Override
    public void broadcast(Component message) {
        players.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
    }

    @Override
    public CommandSender getConsoleSender() { return console; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public ServicesManager getServicesManager() { return servicesManager; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    // --- Console verbs ---

    /**
     * Pre-login on this (non-server) thread, then the join on the server thread. As on a server, a
     * login of a name already online ends the older session after the new pre-login.
     */
    private void join(String name, String locale, String address) throws IOException {
        Player older = getPlayerExact(name);
        UUID uuid = offlineUuid(name);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(address), uuid);
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            output(name, Component.text("Login refused: ").append(login.kickMessage()));
            return;
        }
        call(() -> {
            if (older != null) quit(older);
            Player player = new Player(this, name, uuid, Locale.forLanguageTag(locale.replace('_', '-')),
                    known.containsKey(uuid), getWorld("world").getSpawnLocation());
            players.add(player);
            PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            known.put(uuid, name);
            Files.createDirectories(playerData());
            Files.writeString(playerData().resolve(uuid.toString()), name);
            if (event.joinMessage() != null) broadcast(event.joinMessage());
            return null;
        });
    }

    private void quit(Player player) {
        if (!player.isOnline()) return;
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        players.remove(player);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /** The async chat event on this (non-server) thread, then the message rendered for each viewer. */
    private void chat(Player player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(players);
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, ChatRenderer.defaultRenderer(), Component.text(text));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
        }
    }

    /** Every other verb, on the server thread. */
    private Void verb(String[] a, String line) {
        switch (a[0]) {
            case "quit" -> quit(online(a[1]));
            case "op" -> ops.add(a[1].toLowerCase());
            case "perm" -> grants.computeIfAbsent(a[1].toLowerCase(), k -> new ConcurrentHashMap<>())
                    .put(a[2].toLowerCase(), a.length < 4 || Boolean.parseBoolean(a[3]));
            case "move" -> {
                Player player = online(a[1]);
                Location from = player.getLocation();
                World world = a.length > 5 ? world(a[5]) : from.getWorld();
                PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(world, Double.parseDouble(a[2]),
                        Double.parseDouble(a[3]), Double.parseDouble(a[4]), from.getYaw(), from.getPitch()));
                pluginManager.callEvent(event);
                if (event.isCancelled()) note("move cancelled");
                else player.teleport(event.getTo());
            }
            case "damage" -> {
                Player player = online(a[1]);
                EntityDamageEvent event = new EntityDamageEvent(player, Double.parseDouble(a[2]));
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    note("damage cancelled");
                } else {
                    player.setHealth(Math.max(0, player.getHealth() - event.getDamage()));
                    if (player.getHealth() <= 0) die(player);
                }
            }
            case "hunger" -> {
                Player player = online(a[1]);
                FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, Integer.parseInt(a[2]));
                pluginManager.callEvent(event);
                if (event.isCancelled()) note("food level change cancelled");
                else player.setFoodLevel(event.getFoodLevel());
            }
            case "die" -> die(online(a[1]));
            case "block" -> world(a[1]).getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])).setType(material(a[5]));
            case "sign" -> sign(online(a[1]), blockAt(online(a[1]), a), rest(line, 5));
            case "click" -> pluginManager.callEvent(new PlayerInteractEvent(online(a[1]), Action.RIGHT_CLICK_BLOCK, blockAt(online(a[1]), a)));
            case "break" -> {
                Block block = blockAt(online(a[1]), a);
                BlockBreakEvent event = new BlockBreakEvent(block, online(a[1]));
                pluginManager.callEvent(event);
                if (event.isCancelled()) note("break cancelled");
                else block.setType(Material.AIR);
            }
            case "place" -> {
                Block block = blockAt(online(a[1]), a);
                Material before = block.getType();
                block.setType(material(a[5]));
                BlockPlaceEvent event = new BlockPlaceEvent(block, online(a[1]));
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    block.setType(before);
                    note("place cancelled");
                }
            }
            case "give" -> give(online(a[1]), a);
            case "status" -> status(online(a[1]));
            case "tab" -> {
                Player player = online(a[1]);
                String partial = rest(line, 2);
                List<String> suggestions = commands.complete(player, partial.startsWith("/") ? partial.substring(1) : partial);
                console.sendMessage(Component.text("tab " + player.getName() + ": " + String.join(", ", suggestions)));
            }
            case "papi" -> {
                Player player = online(a[1]);
                console.sendMessage(Component.text("papi " + player.getName() + ": " + PlaceholderAPI.setPlaceholders(player, rest(line, 2))));
            }
            case "vault" -> vault(a);
            default -> {
                if (line.startsWith("/")) dispatch(console, line.substring(1).strip());
                else command(online(a[0]), rest(line, 1).strip());
            }
        }
        return null;
    }

    /** The preprocess event first (cancel honoured, message may change), then the dispatcher. */
    private void command(Player player, String typed) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, typed);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        String message = event.getMessage();
        dispatch(player, message.startsWith("/") ? message.substring(1) : message);
    }

    /** Death, then respawn at the world spawn (or where a respawn handler put it). */
    private void die(Player player) {
        player.setHealth(0);
        pluginManager.callEvent(new PlayerDeathEvent(player));
        // The text is fixed and always broadcast, even when a handler changed or cleared the
        // event's death message, which Paper would broadcast instead.
        broadcast(Component.text(player.getName() + " died"));
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, getWorld("world").getSpawnLocation(), false, false);
        pluginManager.callEvent(respawn);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(5);
        player.setFireTicks(0);
        player.teleport(respawn.getRespawnLocation());
    }

    /** Places an oak sign unless there is a sign; the event's lines are written when it is not cancelled. */
    private void sign(Player player, Block block, String text) {
        if (!(block.getState(false) instanceof Sign)) block.setType(Material.OAK_SIGN);
        String[] texts = text.split("\\|", -1);
        Component[] lines = IntStream.range(0, 4)
                .mapToObj(i -> Component.text(i < texts.length ? texts[i].strip() : "")).toArray(Component[]::new);
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            note("sign change cancelled");
            return;
        }
        SignSide front = ((Sign) block.getState(false)).getSide(Side.FRONT);
        for (int i = 0; i < 4; i++) front.line(i, event.line(i));
    }

    /** Into the first free storage slot (slot 0 is the hand). */
    private void give(Player player, String[] a) {
        ItemStack item = new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1);
        if (a.length > 4) {
            if (!(item.getItemMeta() instanceof Damageable meta)) throw new IllegalArgumentException(a[2] + " takes no damage");
            meta.setDamage(Integer.parseInt(a[4]));
            item.setItemMeta(meta);
        }
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < 36; slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, item);
                return;
            }
        }
        note(player.getName() + " has no free slot");
    }

    private void status(Player p) {
        PlayerInventory inv = p.getInventory();
        String items = IntStream.range(0, inv.getSize()).filter(i -> inv.getItem(i) != null)
                .mapToObj(i -> i + ": " + inv.getItem(i)).collect(Collectors.joining(", "));
        String sees = players.stream().filter(o -> o != p && p.canSee(o)).map(Player::getName).collect(Collectors.joining(", "));
        ItemStack hand = inv.getItemInMainHand();
        List<String> lines = List.of(
                p.getName() + " in " + p.getLocation(),
                "health " + p.getHealth() + "/" + p.getMaxHealth() + ", food " + p.getFoodLevel() + ", saturation "
                        + p.getSaturation() + ", game mode " + p.getGameMode() + ", op " + p.isOp()
                        + ", invulnerable " + p.isInvulnerable() + ", locale " + p.locale(),
                "allow flight " + p.getAllowFlight() + ", flying " + p.isFlying() + ", walk speed " + p.getWalkSpeed()
                        + ", fly speed " + p.getFlySpeed(),
                "display name " + PLAIN.serialize(p.displayName()) + ", list name " + PLAIN.serialize(p.playerListName()),
                "hand " + (hand.getType().isAir() ? "empty" : hand),
                "helmet " + (inv.getHelmet() == null ? "none" : inv.getHelmet()),
                "inventory " + (items.isEmpty() ? "empty" : items),
                "open " + (p.getOpenInventory() == null ? "nothing" : p.getOpenInventory()),
                "sees " + (sees.isEmpty() ? "nobody" : sees));
        lines.forEach(line -> console.sendMessage(Component.text(line)));
    }

    /** The registered Vault economy, called as another plugin would. */
    private void vault(String[] a) {
        Economy economy = servicesManager.load(Economy.class);
        if (economy == null) {
            note("No Vault economy is registered");
            return;
        }
        OfflinePlayer who = getOfflinePlayer(a[2]);
        String result = switch (a[1]) {
            case "balance" -> String.valueOf(economy.getBalance(who));
            case "has" -> a[3] + " " + economy.has(who, Double.parseDouble(a[3]));
            case "deposit" -> response(economy.depositPlayer(who, Double.parseDouble(a[3])));
            case "withdraw" -> response(economy.withdrawPlayer(who, Double.parseDouble(a[3])));
            default -> throw new IllegalArgumentException("vault <balance|has|deposit|withdraw> <name> [amount]");
        };
        console.sendMessage(Component.text("vault " + a[1] + " " + who.getName() + ": " + result));
    }

    private static String response(EconomyResponse r) {
        return (r.transactionSuccess() ? "success" : "failure") + ", amount " + r.amount + ", balance " + r.balance
                + ", type " + r.type + (r.errorMessage == null || r.errorMessage.isEmpty() ? "" : ", error " + r.errorMessage);
    }

    // --- Helpers ---

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) throw new IllegalArgumentException("No world " + name);
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    /** The block at a[2..4] in the player's world. */
    private static Block blockAt(Player player, String[] a) {
        return player.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
    }

    /** The text after the first n words, trailing spaces kept (they matter for completion). */
    private static String rest(String line, int n) {
        String[] parts = line.stripLeading().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Path playerData() {
        return workDir.resolve("world").resolve("playerdata");
    }
}
