// Bukkit API yerine gecen stand-in (stubs/): calisan stand-in sunucuya (Server) yonlendirir.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    /** Zamanlayici da sunucunun kendisidir. */
    public static Server getScheduler() {
        return server;
    }

    /**
     * Bukkit returns the recipient count; this returns nothing.
     */
    public static void broadcastMessage(String message) {
        server.broadcast(message);
    }

    public static boolean dispatchCommand(CommandSender sender, String line) {
        return server.dispatch(sender, line);
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }
}
