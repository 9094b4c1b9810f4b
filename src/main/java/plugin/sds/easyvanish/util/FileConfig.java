/*
 * Keeps one YAML configuration in memory, tied to a file under the plug-in's data folder. The
 * constructor makes sure the file exists and then loads it. Reads are served from the in-memory
 * copy, while each put also rewrites the whole file.
 */
package plugin.sds.easyvanish.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A YAML file in the plug-in's data folder. A missing file is created, from the jar's template
 * when asked for, and every put is saved at once.
 */
public class FileConfig {
	
	private final File file;
	private final YamlConfiguration config = new YamlConfiguration();
	
	public FileConfig(JavaPlugin plugin, String folder, String fileName, boolean fromTemplate, String templateName) {
		this.file = new File(new File(plugin.getDataFolder(), folder), fileName);
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				if (fromTemplate) {
					try (InputStream template = plugin.getResource(templateName)) {
						Files.copy(template, file.toPath());
					}
				} else {
					file.createNewFile();
				}
			}
			// Runs for an existing file and a new one alike. If any step above throws, the error
			// is only printed and the configuration stays empty.
			reload();
		} catch (IOException | InvalidConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	public YamlConfiguration getConfig() {
		return config;
	}
	
	public void reload() throws IOException, InvalidConfigurationException {
		config.load(file);
	}
	
	public void put(String path, Object value) {
		config.set(path, value);
		try {
			// Writes the whole configuration, not just this path, so changes made through
			// getConfig() are saved too. A failed save leaves the value set in memory only.
			config.save(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Object get(String path) {
		return config.get(path);
	}
}
