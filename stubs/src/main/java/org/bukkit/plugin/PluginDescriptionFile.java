// Stand-in for Bukkit's plug-in description: what the plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.util.Map;

/**
 * A missing name or main gives null here, whereas Bukkit rejects such a plugin.yml.
 */
public class PluginDescriptionFile {
	private final Map<String, Object> yml;

	public PluginDescriptionFile(Map<String, Object> yml) {
		this.yml = yml;
	}

	public String getName() {
		return (String) yml.get("name");
	}

	public String getMain() {
		return (String) yml.get("main");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
	}
}
