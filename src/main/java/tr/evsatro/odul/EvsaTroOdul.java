/*
 * Lets players claim vote rewards through the HTTP API wrapped by ClaimClient. /vote runs a claim
 * on an async task and then returns to the main thread to run the reward console commands and send
 * messages. /evsatro test runs a check that never claims, and /evsatro reload rebuilds the config
 * and the client. A join listener reminds players who have an unclaimed reward. The config and the
 * client are each replaced whole on reload, while the busy set and the lastUse map guard each
 * player's requests across threads.
 */
package tr.evsatro.odul;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class EvsaTroOdul extends JavaPlugin implements Listener {

    /** Oyuncu komutu icin spam koruma penceresi (ms). */
    private static final long COMMAND_COOLDOWN_MS = 4000L;

    /**
     * Replaced whole by loadClient; every task copies it into a local first, so one request keeps
     * using the same client even if a reload swaps this field mid-flight.
     */
    private volatile ClaimClient client;

    /** Ayni oyuncunun ortusen taleplerini engellemek icin: o anda kontrol edilenler. */
    private final Set<UUID> busy = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    /** Oyuncu basina son komut zamani (bekleme suresi icin). */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<UUID, Long>();

    /** config.yml'den UTF-8 olarak okunan yapilandirma. */
    private volatile FileConfiguration cfg;

    @Override
    public void onEnable() {
        // The client must exist before the isConfigured check below, so loadClient has to run
        // before it; it reads the config loaded through getConfig.
        saveDefaultConfig();
        loadClient();
        getServer().getPluginManager().registerEvents(this, this);

        if (!client.isConfigured()) {
            getLogger().warning("api-key ayarlanmamis! EvsaTro > Sunucu Duzenle > "
                    + "\"Port'suz Oy Odulu\" kutusundaki anahtari config.yml'ye yapistirin, "
                    + "sonra /evsatro reload.");
        } else {
            getLogger().info("EvsaTro Odul hazir. Baglantiyi test etmek icin: evsatro test <oyuncu>");
        }
    }

    /** config.yml'yi UTF-8 olarak okur; varsayilanlar jar icindeki config.yml'den gelir. */
    @Override
    public void reloadConfig() {
        // A fresh object is filled and only then published, so code reading cfg sees either the
        // old config or the complete new one, never a half-loaded one. If the file is missing or
        // fails to parse, loaded stays empty and only the attached defaults remain.
        YamlConfiguration loaded = new YamlConfiguration();
        File file = new File(getDataFolder(), "config.yml");
        if (file.isFile()) {
            Reader reader = null;
            try {
                reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                loaded.load(reader);
            } catch (Exception e) {
                getLogger().warning("config.yml okunamadi (YAML hatasi olabilir): " + e.getMessage());
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (Exception ignored) {}
                }
            }
        }
        // Defaults come from the config.yml bundled in the jar; when it is absent, no defaults are
        // attached.
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        // Tek atamada yayinla.
        cfg = loaded;
    }

    @Override
    public FileConfiguration getConfig() {
        // The first call loads lazily, so getConfig never returns null.
        if (cfg == null) {
            reloadConfig();
        }
        return cfg;
    }

    private void loadClient() {
        client = new ClaimClient(
                getConfig().getString("api-url", "https://evsatro.com.tr/api/"),
                getConfig().getString("api-key", ""));
    }

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }

    /** on ek + bir mesaj, renkli. */
    private String msg(String key) {
        // A missing key yields an empty string, so an unset message prints only the prefix.
        return color(getConfig().getString("messages.prefix", "")
                + getConfig().getString("messages." + key, ""));
    }

    private void sendVoteLink(CommandSender to) {
        String url = getConfig().getString("vote-url", "");
        // With no vote-url configured, the link message is skipped entirely.
        if (url != null && !url.isEmpty()) {
            to.sendMessage(msg("vote-link").replace("{url}", url));
        }
    }

    /** Gorevi ana iplikte calistirir. */
    private void sync(Runnable r) {
        // Schedules the task on the main server thread, where Bukkit and player calls are allowed.
        Bukkit.getScheduler().runTask(this, r);
    }

    // ---------------------------------------------------------------- komutlar

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Routing uses the registered command name rather than the typed label, so aliases reach
        // the same handler.
        String name = command.getName().toLowerCase();
        if ("vote".equals(name)) return onVote(sender);
        if ("evsatro".equals(name)) return onAdmin(sender, args);
        return false;
    }

    private boolean onVote(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Bu komut oyun icinden kullanilir. Konsoldan test: evsatro test <oyuncu>");
            return true;
        }
        final Player player = (Player) sender;
        final ClaimClient claimClient = client;
        // An unconfigured client is rejected before the cooldown is touched, so no timestamp is
        // stored for that attempt.
        if (!claimClient.isConfigured()) {
            player.sendMessage(msg("not-configured"));
            return true;
        }

        final UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = lastUse.get(id);
        // Example: with a last use at 10000 ms, a try at 13000 gives 3000 < 4000 and is refused,
        // while a try at 14000 passes.
        if (last != null && now - last < COMMAND_COOLDOWN_MS) {
            player.sendMessage(msg("cooldown"));
            return true;
        }
        // add returns false when the id is already present, which blocks a second claim while one
        // is in flight; the id is removed in the finally on the main thread once handling ends.
        if (!busy.add(id)) { // zaten bir kontrol suruyor
            player.sendMessage(msg("busy"));
            return true;
        }
        // The timestamp is recorded only after the busy check passes, and it stays even if the
        // request later fails.
        lastUse.put(id, now);

        // Adi ana iplikte al, asenkron gorevde kullanmak icin.
        final String playerName = player.getName();

        // Only the HTTP call and the lastError read happen off the main thread; the player name
        // was captured beforehand on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            public void run() { // burada Bukkit API'si yok - yalnizca HTTP
                final ClaimClient.Result result = claimClient.claim(playerName);
                final String error = claimClient.getLastError();
                sync(new Runnable() {
                    public void run() { // oyuncu + Bukkit cagrilari icin ana iplige don
                        try {
                            handleClaim(player, playerName, result, error);
                        } finally {
                            busy.remove(id);
                        }
                    }
                });
            }
        });
        return true;
    }

    /** Ana iplikte calisir. */
    private void handleClaim(Player player, String playerName, ClaimClient.Result result, String error) {
        // CLAIMED_NOW gives rewards by name through console commands even if the player has gone
        // offline; only the chat message needs the player online. AVAILABLE is not returned by
        // claim, but it is handled like NOT_VOTED.
        switch (result) {
            case CLAIMED_NOW:
                giveRewards(playerName);
                if (player.isOnline()) player.sendMessage(msg("success"));
                String broadcast = getConfig().getString("broadcast", "");
                if (broadcast != null && !broadcast.trim().isEmpty()) {
                    Bukkit.broadcastMessage(color(broadcast.replace("{player}", playerName)));
                }
                getLogger().info(playerName + " EvsaTro oy odulunu aldi.");
                break;

            case ALREADY_CLAIMED:
                player.sendMessage(msg("already-claimed"));
                sendVoteLink(player);
                break;

            case NOT_VOTED:
            case AVAILABLE:
                player.sendMessage(msg("not-voted"));
                sendVoteLink(player);
                break;

            case INVALID_KEY:
                player.sendMessage(msg("error"));
                getLogger().warning("EvsaTro api-key GECERSIZ. Sunucu Duzenle sayfasindaki "
                        + "anahtari kontrol edin. " + error);
                break;

            // Reached for ERROR; the saved error text goes to the log, not to the player.
            default: // ERROR
                player.sendMessage(msg("error"));
                getLogger().warning("EvsaTro'a ulasilamadi: " + error);
                break;
        }
    }

    /** Her odul komutunu {player} yerine oyuncu adiyla konsoldan calistirir. Ana iplikte. */
    private void giveRewards(String playerName) {
        // Blank entries are skipped, a leading slash is stripped and {player} is substituted, so
        // "/give {player} diamond 1" becomes "give Steve diamond 1". A failing command is logged
        // and the loop moves on, so the remaining rewards still run.
        for (String raw : getConfig().getStringList("rewards")) {
            if (raw == null || raw.trim().isEmpty()) continue;
            String cmd = raw.trim();
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            cmd = cmd.replace("{player}", playerName);
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            } catch (Throwable t) {
                getLogger().warning("Odul komutu calismadi: " + cmd + " (" + t.getMessage() + ")");
            }
        }
    }

    private boolean onAdmin(CommandSender sender, String[] args) {
        // The config is reloaded before the client is rebuilt, because loadClient reads the
        // api-url and api-key from the freshly loaded config.
        if (args.length >= 1 && "reload".equalsIgnoreCase(args[0])) {
            reloadConfig();
            loadClient();
            sender.sendMessage(color("&aEvsaTro Odul yeniden yuklendi. Anahtar: "
                    + (client.isConfigured() ? "&ftanimli" : "&cBOS veya hatali")));
            return true;
        }

        // Needs both the subcommand and a player name; anything else falls through to the usage
        // line. The name is sent as typed, without checking that such a player exists.
        if (args.length >= 2 && "test".equalsIgnoreCase(args[0])) {
            final String target = args[1];
            final ClaimClient claimClient = client;
            if (!claimClient.isConfigured()) {
                sender.sendMessage(color("&capi-key bos veya hatali (32 karakter olmali). config.yml'yi kontrol edin."));
                return true;
            }
            sender.sendMessage(color("&7EvsaTro'a soruluyor (odul VERILMEZ, sadece kontrol)..."));
            Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
                public void run() {
                    final ClaimClient.Result result = claimClient.check(target);
                    final String error = claimClient.getLastError();
                    sync(new Runnable() {
                        public void run() {
                            // The async result is delivered back on the main thread before the
                            // sender is messaged.
                            sender.sendMessage(color(describe(target, result, error)));
                        }
                    });
                }
            });
            return true;
        }

        sender.sendMessage(color("&eKullanim: &f/evsatro test <oyuncu> &7| &f/evsatro reload"));
        return true;
    }

    /**
     * Builds colour-coded text using & codes; CLAIMED_NOW and ERROR both fall to the default
     * branch, though check never yields CLAIMED_NOW.
     */
    private String describe(String target, ClaimClient.Result result, String error) {
        switch (result) {
            case ALREADY_CLAIMED:
                return "&aBaglanti TAMAM. &f" + target + "&7: oyu var, odulu zaten ALINMIS.";
            case NOT_VOTED:
                return "&aBaglanti TAMAM, anahtar gecerli. &f" + target + "&7: bekleme suresi icinde oyu yok.";
            case AVAILABLE:
                return "&aBaglanti TAMAM. &f" + target + "&7: oyu var, odulu ALINMAMIS (/vote ile alabilir).";
            case INVALID_KEY:
                return "&cAnahtar GECERSIZ. EvsaTro > Sunucu Duzenle sayfasindaki anahtari kopyalayin. &7" + error;
            default:
                return "&cEvsaTro'a ulasilamadi: &7" + error;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The reminder is on unless join-reminder is explicitly set to false.
        if (!getConfig().getBoolean("join-reminder", true)) return;
        final ClaimClient claimClient = client;
        if (!claimClient.isConfigured()) return;

        final Player player = event.getPlayer();
        final String playerName = player.getName();
        // Giristen kisa sure sonra kontrol et; mesajdan once oyuncunun hala cevrimici oldugunu dogrula.
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, new Runnable() {
            public void run() { // yalnizca HTTP
                // Only AVAILABLE triggers the reminder; errors, NOT_VOTED and ALREADY_CLAIMED stay
                // silent. The 60-tick delay is about 3 seconds at 20 ticks per second.
                if (claimClient.check(playerName) != ClaimClient.Result.AVAILABLE) return;
                sync(new Runnable() {
                    public void run() {
                        // The player may have left during the delay or the HTTP call, so online
                        // status is checked again before messaging.
                        if (player.isOnline()) {
                            player.sendMessage(msg("join-reminder"));
                        }
                    }
                });
            }
        }, 60L); // ~3 saniye
    }
}
