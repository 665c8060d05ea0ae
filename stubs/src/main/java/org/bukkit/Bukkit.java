// Stand-in for Bukkit's static entry point: it answers from the running server stand-in.
package org.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;

public final class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	public static Server getScheduler() {
		return server;
	}

	public static CommandSender[] getOnlinePlayers() {
		return server.players.values().toArray(new CommandSender[0]);
	}

	/** Sends the message to every online player and to the console. */
	public static void broadcastMessage(String message) {
		for (CommandSender player : server.players.values()) {
			player.sendMessage(message);
		}
		server.console.sendMessage(message);
	}

	public static void savePlayers() {
		System.out.println("Saved players " + server.players.keySet());
	}

	public static List<World> getWorlds() {
		return server.worlds;
	}
}
