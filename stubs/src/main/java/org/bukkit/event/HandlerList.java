// Stand-in for Bukkit's handler lists: the server stand-in keeps the registered listeners.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
	public static void unregisterAll(Listener listener) {
		Bukkit.getServer().unregisterAll(listener);
	}
}
