// Minecraft sunucusu yerine gecen sade stand-in (stubs/), gercek bir sunucu degil: plugin.yml'deki
// eklentiyi yukler, gorevlerini calistirir, konsola yazilanlari oyuncu ve yonetici komutu olarak iletir.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
    /** Bitmemis gorev sayisi; "stop" bunun sifirlanmasini bekler. */
    private final AtomicInteger pending = new AtomicInteger();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    private Map<?, ?> commands;
    private JavaPlugin plugin;

    final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }
    };

    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in sunucu. Satirlar: join <ad> | <ad>: /<komut> | stop | konsol komutu");
        run(new InputStreamReader(System.in, StandardCharsets.UTF_8), new File("plugins"));
    }

    /** Eklentiyi yukler, satirlari calistirir; "stop" ya da girdinin sonunda gorevleri bekleyip biter. */
    public static void run(Reader input, File pluginsFolder) throws Exception {
        final Server server = new Server();
        Bukkit.server = server;
        Map<?, ?> description = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        server.commands = (Map<?, ?>) description.get("commands");
        String name = (String) description.get("name");
        server.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        server.plugin.init(name, new File(pluginsFolder, name));
        server.onMain(new Runnable() {
            public void run() {
                server.plugin.onEnable();
            }
        });
        BufferedReader reader = new BufferedReader(input);
        String line;
        while ((line = reader.readLine()) != null && !"stop".equals(line.trim())) {
            final String typed = line.trim();
            server.onMain(new Runnable() {
                public void run() {
                    server.handle(typed);
                }
            });
        }
        while (server.pending.get() > 0) {
            Thread.sleep(20);
        }
        server.main.shutdown();
        server.async.shutdown();
    }

    private void onMain(Runnable task) throws Exception {
        try {
            main.submit(task).get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace();
        }
    }

    private void handle(String line) {
        int colon = line.indexOf(": /");
        if (line.startsWith("join ")) {
            join(line.substring(5).trim());
        } else if (colon > 0) {
            Player player = players.get(line.substring(0, colon));
            if (player == null) {
                System.out.println("Oyuncu cevrimici degil: " + line.substring(0, colon));
            } else {
                dispatch(player, line.substring(colon + 3));
            }
        } else if (!line.isEmpty()) {
            dispatch(console, line);
        }
    }

    private void join(final String name) {
        final UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player() {
            public String getName() {
                return name;
            }

            public UUID getUniqueId() {
                return id;
            }

            public boolean isOnline() {
                return players.get(name) == this;
            }

            public void sendMessage(String message) {
                System.out.println("[" + name + "] " + message);
            }
        };
        players.put(name, player);
        System.out.println(name + " oyuna katildi.");
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        for (Listener listener : listeners) {
            // Only public methods are found here, while Bukkit also registers non-public
            // @EventHandler methods declared in the listener class, and here handlers run without
            // Bukkit's priority order.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /** plugin.yml'deki komutlar eklentiye gider; digerleri (odul komutlari gibi) yalnizca yazilir. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split("\\s+");
        String label = words[0].toLowerCase();
        if (commands != null && commands.containsKey(label)) {
            return plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
        }
        // Commands that plugin.yml does not list are only printed and reported as handled, whereas
        // a real server runs its own commands such as give, and dispatchCommand returns false for
        // unknown ones.
        System.out.println((sender == console ? "Konsol" : ((Player) sender).getName()) + " komut calistirdi: " + line);
        return true;
    }

    void broadcast(String message) {
        console.sendMessage(message);
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
    }

    public Server getPluginManager() {
        return this;
    }

    /**
     * The owner is ignored in this stub, unlike Bukkit, which refuses to register events for a
     * plugin that is not enabled.
     */
    public void registerEvents(Listener listener, JavaPlugin owner) {
        listeners.add(listener);
    }

    /**
     * The owner is ignored and nothing is returned, whereas Bukkit's scheduler returns a
     * BukkitTask and rejects a plugin that is not enabled.
     */
    public void runTask(JavaPlugin owner, Runnable task) {
        schedule(main, task, 0);
    }

    public void runTaskAsynchronously(JavaPlugin owner, Runnable task) {
        schedule(async, task, 0);
    }

    public void runTaskLaterAsynchronously(JavaPlugin owner, Runnable task, long ticks) {
        schedule(async, task, ticks * 50);
    }

    private void schedule(ScheduledExecutorService executor, final Runnable task, long delayMs) {
        pending.incrementAndGet();
        executor.schedule(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    pending.decrementAndGet();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
