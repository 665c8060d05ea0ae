// Stand-in for Bukkit's plug-in logger: it prints each message after the plug-in's name.
package org.bukkit.plugin;

public class PluginLogger {
	private final String name;

	public PluginLogger(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.out.println("[" + name + "] " + message);
	}
}
