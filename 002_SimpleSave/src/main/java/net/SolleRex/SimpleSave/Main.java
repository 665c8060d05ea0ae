/*
 * A Bukkit plugin that saves player data and every loaded world on demand, on a repeating timer,
 * and when the last player leaves. onEnable reads Delay and, if it is nonzero, calls Autosave,
 * which schedules a repeating synchronous task and stores its ID in AutoSave. Save is the one
 * routine shared by the timer, the quit listener and the /save command. The autosave flag records
 * whether that task should be running in the current session.
 */
package net.SolleRex.SimpleSave;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	/**
	 * Holds the scheduler task ID from the most recent Autosave call, so toggleauto can cancel
	 * exactly that task. It stays 0 until a task has been scheduled.
	 */
	public static int AutoSave = 0;
	String prefix = ChatColor.BLUE + "[SimpleSave] ";

	PluginDescriptionFile pdfFile = this.getDescription();
	/**
	 * Read when the plugin is constructed and again by onEnable, so a reload applies a changed Delay.
	 */
	int delay = this.getConfig().getInt("Delay");
	boolean autosave;
	int taskID;

	public void onDisable() {
		// This cancels every task this plugin scheduled, including the autosave, and unregisters the
		// listener, so the onEnable call during a reload does not leave a second save running.
		Bukkit.getScheduler().cancelTasks(this);
		HandlerList.unregisterAll((Listener) this);
		getLogger().info(pdfFile.getName() + " successfully disabled.");
	}

	public void onEnable() {
		getLogger().info(pdfFile.getName() + " successfully enabled.");
		getServer().getPluginManager().registerEvents(this, this);
		saveDefaultConfig();
		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
			getLogger().info("Stats submitted");
		} catch (IOException e) {}
		this.delay = getConfig().getInt("Delay");
		if (this.delay != 0) {
			this.autosave = true;
			Autosave();
		} else {
			this.autosave = false;
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerLeave(PlayerQuitEvent event) {
		// The leaving player still counts as online during the quit event, so a count of 1 means
		// nobody will remain once they leave.
		if ((Bukkit.getOnlinePlayers().length == 1) && (getConfig().getBoolean("SaveOnNoPlayers"))) {
			Save();
		}
	}

	private void Save() {
		// Silent picks between broadcasting to everyone with the prefix and logging to the console
		// only, so exactly one of the two branches runs.
		if (!getConfig().getBoolean("Silent")) {
			Bukkit.broadcastMessage(prefix + getConfig().getString("SaveMessageBefore"));
		} else if (getConfig().getBoolean("Silent")) {
			getLogger().info(getConfig().getString("SaveMessageBefore"));
		}
		Bukkit.savePlayers();
		for (World world : Bukkit.getWorlds()) {
			world.save();
		}
		if (!getConfig().getBoolean("Silent")) {
			Bukkit.broadcastMessage(prefix + getConfig().getString("SaveMessageAfter"));
		} else if (getConfig().getBoolean("Silent")) {
			getLogger().info(getConfig().getString("SaveMessageAfter"));
		}
	}

	// Delay is configured in minutes; the scheduler counts in ticks (20 per second).
	private void Autosave() {
		// Example: with Delay 5, the period is 5 * 60 * 20 = 6000 ticks, so the first save runs
		// after about five minutes and then every five minutes.
		AutoSave = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {
				// Saves on each tick of the timer while at least one player is online, or on every
				// tick if AutoSaveOnNoPlayers is set.
				if ((getConfig().getBoolean("AutoSaveOnNoPlayers")) || (Bukkit.getOnlinePlayers().length > 0)) {
					Save();
				}
			}
		}, getConfig().getInt("Delay") * 60 * 20, getConfig().getInt("Delay") * 60 * 20);
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Returns false only for commands other than save and s, which lets Bukkit show that
		// command's usage.
		if ((cmd.getName().equalsIgnoreCase("save")) || (cmd.getName().equalsIgnoreCase("s"))) {
			if (args.length == 0) {
				Save();
				return true;
			}
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("help")) {
					sender.sendMessage(prefix + "Help:\n    /save: Saves the server data to the disk\n    /s: Saves the server data to the disk\n    /save reload: Reloads the plugin's config file.\n    /save toggleauto: Toggles the autosave for the current session. Will reset to config's setting on plugin reload or restart.");
					return true;
				}
				if (args[0].equalsIgnoreCase("reload")) {
					if ((sender.hasPermission("SimpleSave.Admin")) || (sender.hasPermission("SimpleSave.*"))) {
						sender.sendMessage(prefix + "Reloading plugin.");
						getLogger().info(sender.getName() + " has initiated a plugin reload!");
						// The order matters. onDisable cancels the running autosave before
						// onEnable schedules a new one, and reloadConfig runs before onEnable so
						// that the new Delay is the one read.
						onDisable();
						reloadConfig();
						onEnable();
						sender.sendMessage(prefix + "Reload complete.");
					} else {
						sender.sendMessage("You do not have permission to do that! (SimpleSave.Admin)");
					}
					return true;
				}
				if (args[0].equalsIgnoreCase("toggleauto")) {
					if ((sender.hasPermission("simplesave.admin")) || (sender.hasPermission("simplesave.*"))) {
						if (this.autosave) {
							this.autosave = false;
							Bukkit.getScheduler().cancelTask(AutoSave);
							sender.sendMessage(prefix + "Autosave toggled off for current session.");
						} else if (this.delay > 0) {
							this.autosave = true;
							sender.sendMessage(prefix + "Autosave toggled on for current session.");
							Autosave();
						} else {
							sender.sendMessage(prefix + "Delay is set to 0. You cannot have the autosave"
									+ " running with 0 minute delay so it has been disabled. Change it in the config and use '/save reload' to enable. ");
						}
					} else {
						sender.sendMessage(prefix + "You don't have permission to do that! (Simplesave.admin)");
					}
					return true;
				}
				sender.sendMessage(prefix + "That command does not exist!");
				return true;
			}
			// Reached with two or more arguments.
			sender.sendMessage(prefix + "Too many arguments!");
			return true;
		}
		return false;
	}
}
