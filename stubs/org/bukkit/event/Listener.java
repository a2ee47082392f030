// Bukkit API yerine gecen stand-in (stubs/): olay dinleyicisi isareti.
package org.bukkit.event;

public interface Listener {
}
