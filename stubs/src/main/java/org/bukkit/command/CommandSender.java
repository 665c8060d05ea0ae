// Stand-in for Bukkit's command sender: a player or the console. An op player and the console
// hold every permission, any other player none.
package org.bukkit.command;

public class CommandSender {
	private final String name;
	private final boolean op;
	private final boolean player;

	public CommandSender(String name, boolean op, boolean player) {
		this.name = name;
		this.op = op;
		this.player = player;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(String permission) {
		return op;
	}

	public void sendMessage(String message) {
		System.out.println(player ? "[" + name + "] " + message : message);
	}
}
