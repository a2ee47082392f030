// Bukkit API yerine gecen stand-in (stubs/): yalnizca eklentinin kullandigi uyeler.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
