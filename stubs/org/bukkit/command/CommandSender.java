// Bukkit API yerine gecen stand-in (stubs/): yalnizca eklentinin kullandigi uyeler.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
