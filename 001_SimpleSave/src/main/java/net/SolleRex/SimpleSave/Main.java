/*
 * Bukkit plugin that writes player data and every loaded world to disk on a /save or /s command,
 * when the last player quits, and on a repeating timer. onEnable reads Delay from the config, and
 * a nonzero value sets the autosave flag and schedules a sync repeating task. That task's id is
 * kept so toggleauto can cancel it. Save reads Silent to decide whether its messages go to chat or
 * only to the server log.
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
	 * Scheduler id of the current autosave task; toggleauto passes it to cancelTask, so it must be
	 * overwritten each time Autosave reschedules.
	 */
	public static int AutoSave = 0;
	String prefix = ChatColor.BLUE + "[SimpleSave] ";
	PluginDescriptionFile pdfFile = this.getDescription();
	int delay;
	boolean autosave;
	int taskID;

	public void onDisable() {
		Bukkit.getScheduler().cancelTasks(this);
		HandlerList.unregisterAll((Listener) this);
		this.getLogger().info(pdfFile.getName() + " successfully disabled.");
	}

	public void onEnable() {
		this.getLogger().info(pdfFile.getName() + " successfully enabled.");
		this.getServer().getPluginManager().registerEvents(this, this);
		this.saveDefaultConfig();
		try {
		    Metrics metrics = new Metrics(this);
		    metrics.start();
		    this.getLogger().info("Stats submitted");
		} catch (IOException e) {
		}
		
		// getInt yields 0 when the key is absent, so a missing Delay leaves autosave off.
		delay = this.getConfig().getInt("Delay");
		if (delay != 0) {
			autosave = true;
			Autosave();
		} else {
			autosave = false;
		}
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerLeave(PlayerQuitEvent event) {
		// The quitting player is still counted during PlayerQuitEvent, so a count of one means the
		// server is about to be empty.
		if ((Bukkit.getOnlinePlayers().length == 1)
		    && (this.getConfig().getBoolean("SaveOnNoPlayers"))){
			Save();
		}
	}

	private void Save() {
		if (!this.getConfig().getBoolean("Silent")) {
			Bukkit.broadcastMessage(prefix
			    + this.getConfig().getString("SaveMessageBefore"));
		} else if (this.getConfig().getBoolean("Silent")){
			this.getLogger().info(
			    this.getConfig().getString("SaveMessageBefore"));
		}
		// Players are saved first, then each world in turn, with the before and after messages
		// around the whole pass.
		Bukkit.savePlayers();
		for (World world : Bukkit.getWorlds()) {
			world.save();
		}
		if (!this.getConfig().getBoolean("Silent")) {
			Bukkit.broadcastMessage(prefix
			    + this.getConfig().getString("SaveMessageAfter"));
		} else if (this.getConfig().getBoolean("Silent")){
			this.getLogger().info(this.getConfig().getString("SaveMessageAfter"));
		}
	}

	// Delay is in minutes; the scheduler counts in ticks (20 per second).
	private void Autosave() {
		// Delay is used for both the first run and the period, e.g. Delay 5 gives 5*60*20 = 6000
		// ticks, a save every five minutes.
		AutoSave = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {
				// With nobody online the timed save is skipped unless AutoSaveOnNoPlayers is true;
				// the task itself keeps running.
				if ((getConfig().getBoolean("AutoSaveOnNoPlayers")) || (Bukkit.getOnlinePlayers().length > 0)) {
					Save();
				}
			}
		}, (delay * 60 * 20), (delay * 60 * 20));
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label,
	    String[] args) {
		if (cmd.getName().equalsIgnoreCase("save")
		    || cmd.getName().equalsIgnoreCase("s")) {
			if (args.length == 0) {
				Save();
				return true;
			}

			else if (args.length == 1) {
				if (args[0].equalsIgnoreCase("help")) {
					sender.sendMessage(prefix
					    + "Help:\n"
					    + "    /save: Saves the server data to the disk\n"
					    + "    /s: Saves the server data to the disk\n" 
					    + "    /save reload: Reloads the plugin's config file.\n"
					    + "    /save toggleauto: Toggles the autosave for the current session. Will reset to config's "
					    + "setting on plugin reload or restart.");
					return true;
				} else if (args[0].equalsIgnoreCase("reload")) {
					if ((sender.hasPermission("SimpleSave.Admin")) || (sender.hasPermission("SimpleSave.*"))) {
						sender.sendMessage(prefix + "Reloading plugin.");
						this.getLogger().info(
						    sender.getName()
						    + " has initiated a plugin reload!");
						// onDisable cancels all tasks and unregisters the listener first, so the
						// onEnable that follows does not leave a second autosave task or a
						// duplicate quit handler.
						this.onDisable();
						this.reloadConfig();
						this.onEnable();
						sender.sendMessage(prefix + "Reload complete.");
						return true;
					} else {
						sender.sendMessage("You do not have permission to do that! (SimpleSave.Admin)");
						return true;
					}
				} else if (args[0].equalsIgnoreCase("toggleauto")) {
					if ((sender.hasPermission("simplesave.admin")) || (sender.hasPermission("simplesave.*"))) {
						// Turning autosave on needs a positive Delay; with Delay 0 the flag stays
						// false and only a config change plus reload can enable it.
						if (autosave) {
							autosave = false;
							Bukkit.getScheduler().cancelTask(AutoSave);
							sender.sendMessage(prefix + "Autosave toggled off for current session.");
						} else if (delay > 0) {
							autosave = true;
							sender.sendMessage(prefix + "Autosave toggled on for current session.");
							Autosave();
						} else {
							sender.sendMessage(prefix + "Delay is set to 0. You cannot have the autosave"
									+ " running with 0 minute delay so it has been disabled. Change it in the config and use '/save reload' to enable. ");
						}
						return true;
					} else {
						sender.sendMessage(prefix + "You don't have permission to do that! (Simplesave.admin)");
						return true;
					}
				} else {
					sender.sendMessage(prefix + "That command does not exist!");
					return true;
				}
			}

			else {
				sender.sendMessage(prefix + "Too many arguments!");
				return true;
			}
		}
		// Returning false for any other command name lets Bukkit show that command's usage text.
		return false;
	}
}
