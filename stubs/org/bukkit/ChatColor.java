// Bukkit API yerine gecen stand-in (stubs/): yalnizca eklentinin kullandigi uyeler.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {

    private ChatColor() {
    }

    /** Renk/bicim kodundan onceki alt karakteri (ornegin '&') Minecraft'in kod isaretine cevirir. */
    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(alt)) + "(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }
}
