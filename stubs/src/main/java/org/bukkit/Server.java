// Stand-in for a Bukkit server, which no registry here serves: it loads plug-in jars, keeps the players
// online, runs the scheduler at 20 ticks a second and takes console lines from standard input.
// The server is its own scheduler and plug-in manager.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public final File folder;
	public final CommandSender console = new CommandSender("CONSOLE", true, false);
	/** The description of the plug-in that is being constructed. */
	public PluginDescriptionFile loading;
	final Map<String, CommandSender> players = new LinkedHashMap<>();
	final List<World> worlds = List.of(new World("world"));
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, Command> commands = new HashMap<>();
	/** As in Bukkit, a listener registered twice handles each event twice. */
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<Integer, Task> tasks = new LinkedHashMap<>();
	private long tick;
	private int lastTask;

	private static class Task {
		final JavaPlugin plugin;
		final Runnable run;
		final long period;
		long next;

		Task(JavaPlugin plugin, Runnable run, long next, long period) {
			this.plugin = plugin;
			this.run = run;
			this.next = next;
			this.period = period;
		}
	}

	public Server(File folder) {
		this.folder = folder;
		Bukkit.server = this;
	}

	/** Loads a plug-in from its jar or classes folder in a class loader of its own, and enables it. */
	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
		try (InputStream yml = loader.findResource("plugin.yml").openStream()) {
			loading = new PluginDescriptionFile(new Yaml().load(yml));
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(loading.getMain()).getConstructor().newInstance();
		loading.getCommands().forEach((name, properties) -> {
			Command command = new Command(name, plugin);
			commands.put(name.toLowerCase(), command);
			for (Object alias : (List<?>) properties.getOrDefault("aliases", List.of())) {
				commands.put(alias.toString().toLowerCase(), command);
			}
		});
		plugins.add(plugin);
		plugin.onEnable();
	}

	public CommandSender join(String name, boolean op) {
		CommandSender player = new CommandSender(name, op, true);
		players.put(name, player);
		System.out.println(name + " joined the game");
		return player;
	}

	/** The quit handlers run while the player still counts as online. */
	public void quit(String name) throws Exception {
		if (!players.containsKey(name)) {
			return;
		}
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == PlayerQuitEvent.class) {
					method.invoke(listener, new PlayerQuitEvent());
				}
			}
		}
		players.remove(name);
		System.out.println(name + " left the game");
	}

	/** The first word of the line names the command or one of its aliases. */
	public void command(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command: " + words[0]);
		} else {
			command.plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	/** Runs every task that is due, at most once a tick. */
	public void tick() {
		tick++;
		for (Task task : new ArrayList<>(tasks.values())) {
			if (task.next <= tick) {
				task.next = tick + task.period;
				task.run.run();
			}
		}
	}

	public void stop() {
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}

	public Server getPluginManager() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	public void unregisterAll(Listener listener) {
		listeners.removeIf(registered -> registered == listener);
	}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
		tasks.put(++lastTask, new Task(plugin, run, tick + delay, Math.max(period, 1)));
		return lastTask;
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	public void cancelTasks(JavaPlugin plugin) {
		tasks.values().removeIf(task -> task.plugin == plugin);
	}

	/** Runs one console line; false when the server is to stop. */
	public boolean console(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 3);
		switch (words[0]) {
			case "stop" -> { return false; }
			case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
			case "quit" -> quit(words[1]);
			case "as" -> command(players.get(words[1]), words[2]);
			default -> command(console, line);
		}
		return true;
	}

	/** java -jar server.jar PLUGIN.jar...: ticks on the main thread and runs console lines between ticks. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		for (String jar : args) {
			server.load(new File(jar));
		}
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				lines.add(in.nextLine());
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		for (long next = System.currentTimeMillis();;) {
			String line = lines.poll(next - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			try {
				if (line == null) {
					server.tick();
					next += 50;
				} else if (!server.console(line)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}
}
