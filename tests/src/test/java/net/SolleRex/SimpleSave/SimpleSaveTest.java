package net.SolleRex.SimpleSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** Each plug-in, built into its target/classes, loaded and driven by the server stand-in. */
@RunWith(Parameterized.class)
public class SimpleSaveTest {
	/**
	 * ChatColor.BLUE prints as its colour code, so every prefixed message starts with that code
	 * and then "[SimpleSave] ".
	 */
	private static final String PREFIX = ChatColor.BLUE + "[SimpleSave] ";
	private static final String SAVED = "Saved players [Alex]\nSaved world world\n";

	@Parameters(name = "{0}")
	public static List<String> versions() {
		// Each value picks the folder ../<version>_SimpleSave/target/classes, so each plug-in must
		// be compiled before these tests run.
		return List.of("001", "002", "003");
	}

	@Parameter
	public String version;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Captured when the test object is built, so restoreOutput can put the real stream back after
	 * each test.
	 */
	private final PrintStream stdout = System.out;
	private Server server;

	/** Starts the plug-in, with this config.yml in its data folder unless it is null. */
	private void start(String config) throws Exception {
		// With null, no file is written beforehand, and the plug-in's own default config is used.
		if (config != null) {
			write(config);
		}
		// The redirect comes before the Server is built, so load-time output also lands in the
		// buffer; autoflush makes each println reach it at once.
		System.setOut(new PrintStream(printed, true));
		server = new Server(folder.getRoot());
		server.load(new File("../" + version + "_SimpleSave/target/classes"));
		printed();
	}

	private File config() {
		// The same path that JavaPlugin uses as its data file, plugins/<name>/config.yml, where
		// name comes from plugin.yml.
		return new File(folder.getRoot(), "plugins/SimpleSave/config.yml");
	}

	private void write(String config) throws IOException {
		// Files.writeString does not create missing folders, so they are made first.
		config().getParentFile().mkdirs();
		Files.writeString(config().toPath(), config);
	}

	private void reload(String config) throws IOException {
		write(config);
		server.command(server.console, "save reload");
		printed();
	}

	private String printed() {
		String text = printed.toString();
		printed.reset();
		return text;
	}

	/** A task of another plug-in, due at tick 1200 and then every 6000 ticks, that must keep running. */
	private void scheduleOtherTask() {
		// The plug-in is null, so cancelTasks with the SimpleSave instance never removes this
		// task. Scheduled at tick 0, it runs first at tick 1200.
		server.scheduleSyncRepeatingTask(null, () -> System.out.println("Other task"), 1200, 6000);
	}

	private String ticks(int count) {
		for (int i = 0; i < count; i++) {
			server.tick();
		}
		return printed();
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
	}

	@Test
	public void startWritesTheDefaultConfigAndStopEndsAutosave() throws Exception {
		start(null);
		assertTrue(Files.readString(config().toPath()).contains("\nDelay: 5\n"));
		server.join("Alex", false);
		server.stop();
		assertEquals("Alex joined the game\n[SimpleSave] SimpleSave successfully disabled.\n", printed());
		// Nothing is printed in 6000 ticks, so stopping cancelled the plug-in's repeating task.
		assertEquals("", ticks(6000));
	}

	@Test
	public void saveAndSTellThePlayersUnlessSilent() throws Exception {
		start(null);
		CommandSender alex = server.join("Alex", false);
		printed();
		// Each message appears twice: once to Alex, prefixed "[Alex] " by his sender, and once on
		// the console through broadcastMessage.
		String told = "[Alex] " + PREFIX + "Saving the world...\n" + PREFIX + "Saving the world...\n" + SAVED
				+ "[Alex] " + PREFIX + "World saved.\n" + PREFIX + "World saved.\n";
		server.command(alex, "save");
		assertEquals(told, printed());
		// Server.load stores aliases in lower case and lowercases the first word of the line, so
		// "S" finds the alias s.
		server.command(alex, "S");
		assertEquals(told, printed());
		reload("Silent: true");
		server.command(alex, "s");
		// With Silent, the messages go only to the plug-in logger, without the colour prefix and
		// not to Alex.
		assertEquals("[SimpleSave] Saving the world...\n" + SAVED + "[SimpleSave] World saved.\n", printed());
	}

	@Test
	public void helpListsTheCommands() throws Exception {
		start(null);
		server.command(server.console, "save help");
		String help = printed();
		assertTrue(help.startsWith(PREFIX + "Help:\n    /save: Saves the server data to the disk\n"
				+ "    /s: Saves the server data to the disk\n    /save reload: Reloads the plugin's config file."));
		assertEquals(!version.equals("003"), help.contains("/save toggleauto"));
	}

	@Test
	public void reloadNeedsThePermissionAndAppliesDelay() throws Exception {
		start("Delay: 1");
		server.command(server.join("Alex", false), "save reload");
		assertEquals("Alex joined the game\n[Alex] You do not have permission to do that! (SimpleSave.Admin)\n", printed());
		write("Delay: 0");
		scheduleOtherTask();
		server.command(server.join("Bob", true), "save reload");
		assertTrue(printed().endsWith("[Bob] " + PREFIX + "Reload complete.\n"));
		// After the reload with Delay: 0, the only output in ticks 1 to 1200 is the other task, so
		// no autosave runs.
		assertEquals("Other task\n", ticks(1200));
		reload("Delay: 1");
		assertTrue(ticks(1200).contains("Saved world world\n"));
	}

	@Test
	public void toggleautoTurnsAutosaveOffAndOn() throws Exception {
		start("Delay: 1");
		server.command(server.join("Alex", false), "save toggleauto");
		if (version.equals("003")) {
			assertEquals("Alex joined the game\n[Alex] " + PREFIX + "That command does not exist!\n", printed());
			return;
		}
		assertEquals("Alex joined the game\n[Alex] " + PREFIX + "You don't have permission to do that! (Simplesave.admin)\n",
				printed());
		scheduleOtherTask();
		server.command(server.console, "save toggleauto");
		// The toggle reply is already in the buffer before the ticks run. Alex is online, yet no
		// save is printed by tick 1200.
		assertEquals(PREFIX + "Autosave toggled off for current session.\nOther task\n", ticks(1200));
		server.command(server.console, "save toggleauto");
		// Between ticks 1201 and 2400 the autosave runs again and tells Alex first.
		assertTrue(ticks(1200).startsWith(PREFIX + "Autosave toggled on for current session.\n[Alex] "));
		reload("Delay: 0");
		server.command(server.console, "save toggleauto");
		assertTrue(printed().startsWith(PREFIX + "Delay is set to 0."));
	}

	@Test
	public void unknownSubcommandAndTooManyArguments() throws Exception {
		start(null);
		server.command(server.console, "save nothing");
		server.command(server.console, "s help me");
		assertEquals(PREFIX + "That command does not exist!\n" + PREFIX + "Too many arguments!\n", printed());
	}

	@Test
	public void autosaveWaitsForDelayAndForPlayers() throws Exception {
		start("Delay: 1");
		// The first autosave comes at tick 1200 with nobody online. Only build 003 logs a note
		// about it.
		assertEquals(version.equals("003") ? "[SimpleSave] Nobody online. Save not performed.\n" : "", ticks(1200));
		server.join("Alex", false);
		printed();
		// The next autosave is due at tick 2400, so 1199 more ticks print nothing and the tick
		// after that saves.
		assertEquals("", ticks(1199));
		assertTrue(ticks(1).contains(SAVED));
		server.quit("Alex");
		reload("Delay: 1\nSilent: true");
		// With Silent and nobody online, nothing is printed, not even build 003's note.
		assertEquals("", ticks(1200));
		reload("Delay: 1\nSilent: true\nAutoSaveOnNoPlayers: true");
		assertEquals("[SimpleSave] Saving the world...\nSaved players []\nSaved world world\n[SimpleSave] World saved.\n",
				ticks(1200));
	}

	@Test
	public void theLastPlayerLeavingSaves() throws Exception {
		start(null);
		server.join("Alex", false);
		server.join("Bob", false);
		server.quit("Bob");
		assertEquals("Alex joined the game\nBob joined the game\nBob left the game\n", printed());
		// Quit handlers run while Alex still counts as online, so the save still lists him, as
		// SAVED expects.
		server.quit("Alex");
		assertTrue(printed().contains(SAVED));
	}
}
