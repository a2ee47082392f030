// Bukkit API yerine gecen stand-in (stubs/): eklentinin kullandigi uyeler ve sunucunun onu kurmasi.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private File dataFolder;
    private Logger logger;

    /** Sunucu, eklentiyi olusturunca adini ve veri klasorunu verir. */
    public final void init(String name, File dataFolder) {
        this.dataFolder = dataFolder;
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) { // konsola, eklenti adiyla
                System.out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
            }
        };
    }

    public Server getServer() {
        return Bukkit.getScheduler();
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Jar'daki config.yml'yi, veri klasorunde yoksa oraya kopyalar. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public abstract void onEnable();

    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    /**
     * This is abstract in the stub, so the plugin must supply it, whereas Bukkit's JavaPlugin
     * implements reloadConfig and getConfig itself, loading config.yml over the jar's defaults.
     */
    public abstract void reloadConfig();

    public abstract FileConfiguration getConfig();
}
