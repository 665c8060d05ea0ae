// Stand-in for Bukkit's plug-in config: the values of config.yml in the data folder, each key falling
// back to the plug-in jar's own config.yml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Keys are looked up only at the top level of the YAML map, unlike Bukkit, where a dotted key such
 * as a.b reaches a nested section.
 */
public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;

	public FileConfiguration(File file, URL defaults) {
		try {
			this.values = file.exists() ? load(file.toURI().toURL()) : Map.of();
			this.defaults = load(defaults);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Map<String, Object> load(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			Map<String, Object> yml = new Yaml().load(in);
			return yml == null ? Map.of() : yml;
		}
	}

	private Object get(String key) {
		return values.containsKey(key) ? values.get(key) : defaults.get(key);
	}

	public int getInt(String key) {
		return get(key) instanceof Number number ? number.intValue() : 0;
	}

	public boolean getBoolean(String key) {
		return Boolean.TRUE.equals(get(key));
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}
