// Stand-in for Bukkit's plug-in base class. The server stand-in constructs the plug-in, which gets its
// description, its data folder plugins/<name>/ and its jar's config.yml as defaults.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * Gives each plug-in the description the server is loading, a lazily read config and a logger.
 */
public abstract class JavaPlugin {
	private final PluginDescriptionFile description = Bukkit.getServer().loading;
	private final File configFile = new File(Bukkit.getServer().folder, "plugins/" + description.getName() + "/config.yml");
	private final URL defaults = ((URLClassLoader) getClass().getClassLoader()).findResource("config.yml");
	private final PluginLogger logger = new PluginLogger(description.getName());
	private FileConfiguration config;

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public PluginLogger getLogger() {
		return logger;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		config = new FileConfiguration(configFile, defaults);
	}

	public void saveDefaultConfig() {
		if (configFile.exists()) {
			return;
		}
		configFile.getParentFile().mkdirs();
		// With no config.yml in the jar this throws NullPointerException, where Bukkit throws
		// IllegalArgumentException.
		try (InputStream in = defaults.openStream()) {
			Files.copy(in, configFile.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
