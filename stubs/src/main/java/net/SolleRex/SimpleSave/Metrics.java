// Stand-in for the statistics client (Metrics) that the plug-ins start: its public service for server
// plug-ins can't be reached here, so it sends nothing anywhere.
package net.SolleRex.SimpleSave;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
	public Metrics(JavaPlugin plugin) throws IOException {
	}

	public void start() {
	}
}
