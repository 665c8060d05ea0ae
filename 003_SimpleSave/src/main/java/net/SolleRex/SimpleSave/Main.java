/*
 * Saves player data and every loaded world to disk on command, on a repeating timer, and when the
 * last player quits, with all behaviour read from the plugin config. onEnable registers the quit
 * listener, writes the default config and starts the timer only when Delay is nonzero. onDisable
 * cancels that timer and unregisters the listener. Every save path goes through Save, which
 * rereads Silent and the message strings on each call.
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
     * Holds the task id returned by scheduleSyncRepeatingTask; being static, one value is shared
     * by all instances.
     */
    public static int AutoSave = 0;
    String prefix = (ChatColor.BLUE + "[SimpleSave] ");
    PluginDescriptionFile pdfFile = this.getDescription();
    /**
     * Read when the plugin object is built and again by onEnable, so a reload applies a changed
     * Delay; it decides whether the repeating save starts.
     */
    int delay = getConfig().getInt("Delay");
    
    @Override
    public void onDisable() {
        // Cancelling and unregistering here keep a command reload from leaving a second save running.
        Bukkit.getScheduler().cancelTasks(this);
        HandlerList.unregisterAll((Listener) this);
        this.getLogger().info(pdfFile.getName() + " successfully disabled.");
        
    }
    
    @Override
    public void onEnable() {
        this.getLogger().info(pdfFile.getName() + " successfully enabled.");
        this.getServer().getPluginManager().registerEvents(this, this);
        saveDefaultConfig();
        try {
            Metrics metrics = new Metrics(this);
            metrics.start();
            this.getLogger().info("Stats submitted");
        } catch (IOException e) {
        }
        delay = getConfig().getInt("Delay");
        if (delay != 0) {
            Autosave();
        }
        
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerLeave(PlayerQuitEvent event) {
        // A count of one is taken to mean the quitting player is the last one online.
        if (Bukkit.getOnlinePlayers().length == 1 && getConfig().getBoolean("SaveOnNoPlayers") == true) Save();
        //This is run when the last player leaves.
    }
    
    //Save code.
    private void Save() {
        // Silent picks the channel: false broadcasts the prefixed message to all players, true
        // writes it only to the server log.
        if (!getConfig().getBoolean("Silent")) {
            Bukkit.broadcastMessage(prefix + getConfig().getString("SaveMessageBefore"));
        } else if (getConfig().getBoolean("Silent")) {
            this.getLogger().info(getConfig().getString("SaveMessageBefore"));
        }
        // Player data is saved before the worlds, which are saved one by one in the order
        // getWorlds returns.
        Bukkit.savePlayers();
        for (World world : Bukkit.getWorlds()) {
            world.save();
        }
        if (!getConfig().getBoolean("Silent")) {
            Bukkit.broadcastMessage(prefix + getConfig().getString("SaveMessageAfter"));
        } else if (getConfig().getBoolean("Silent")) {
            this.getLogger().info(getConfig().getString("SaveMessageAfter"));
        }
    }
    
    //Autosave code, using a repeating scheduler
    private void Autosave() {
        // Delay is in minutes and the scheduler counts ticks at 20 per second. For example, Delay
        // 5 gives 5 * 60 * 20 = 6000 ticks, used for both the first run and the period.
        AutoSave = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                // With nobody online, a save happens only if AutoSaveOnNoPlayers is true;
                // otherwise a skip notice is logged unless Silent is set.
                if (Bukkit.getOnlinePlayers().length == 0) {
                    if (!getConfig().getBoolean("AutoSaveOnNoPlayers")) {
                        if (!getConfig().getBoolean("Silent")) {
                            getLogger().info("Nobody online. Save not performed.");
                        }
                    } else Save();
                } else Save();
            }
        }, getConfig().getInt("Delay") * 60 * 20, getConfig().getInt("Delay") * 60 * 20);
    }
    
    //Main command code start
    @Override
    public boolean onCommand(final CommandSender sender, Command cmd, String label, final String[] args) {
        // Both /save and /s are handled here; any other command name returns false.
        if (!cmd.getName().equalsIgnoreCase("save") && !cmd.getName().equalsIgnoreCase("s")) {
            return false;
        }
        // A bare command saves at once; only the reload subcommand below checks a permission.
        if (args.length == 0) {
            Save();
            return true;
        } else if (args.length == 1) {
            //Help command
            if (args[0].equalsIgnoreCase("help")) {
                sender.sendMessage(prefix + "Help:\n"
                        + "    /save: Saves the server data to the disk\n"
                        + "    /s: Saves the server data to the disk\n"
                        + "    /save reload: Reloads the plugin's config file.");
                return true;
            } else if (args[0].equalsIgnoreCase("reload")) {
                // Either SimpleSave.Admin or SimpleSave.* allows a reload. A denial still returns
                // true, so Bukkit adds no usage text.
                if (!sender.hasPermission("SimpleSave.Admin") && !sender.hasPermission("SimpleSave.*")) {
                    sender.sendMessage("You do not have permission to do that! (SimpleSave.Admin)");
                    return true;
                }
                
                sender.sendMessage(prefix + "Reloading plugin.");
                this.getLogger().info(sender.getName() + " has initiated a plugin reload!");
                // The old task is cancelled before reloadConfig and onEnable schedule a new one
                // with the fresh Delay.
                onDisable();
                reloadConfig();
                onEnable();
                sender.sendMessage(prefix + "Reload complete.");
                return true;
            }
            sender.sendMessage(prefix + "That command does not exist!");
            return true;
        }
        // Reached with two or more arguments.
        sender.sendMessage(prefix + "Too many arguments!");
        return true;
    }
}
