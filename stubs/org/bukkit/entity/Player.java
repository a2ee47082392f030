// Bukkit API yerine gecen stand-in (stubs/): yalnizca eklentinin kullandigi uyeler.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
