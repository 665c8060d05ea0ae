// Stand-in for Bukkit's event of a player leaving.
package org.bukkit.event.player;

public class PlayerQuitEvent {
}
