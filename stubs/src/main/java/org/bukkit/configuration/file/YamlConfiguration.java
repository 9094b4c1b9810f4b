// Stand-in for the server API: a configuration read from and written to a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

	public void load(File file) throws IOException, InvalidConfigurationException {
		Object yaml;
		try {
			yaml = new Yaml().load(Files.readString(file.toPath()));
		} catch (YAMLException e) {
			throw new InvalidConfigurationException(e);
		}
		if (yaml != null && !(yaml instanceof Map)) {
			throw new InvalidConfigurationException(new IllegalArgumentException(file + " does not hold a map"));
		}
		map.clear();
		fill(this, yaml == null ? Map.of() : (Map<?, ?>) yaml);
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// Unlike Bukkit's save, this one does not create missing parent folders first.
		Files.writeString(file.toPath(), new Yaml(options).dump(toMap(this)));
	}

	private static void fill(ConfigurationSection section, Map<?, ?> yaml) {
		yaml.forEach((key, value) -> {
			if (value instanceof Map) {
				ConfigurationSection child = new ConfigurationSection();
				fill(child, (Map<?, ?>) value);
				section.set(key.toString(), child);
			} else {
				section.set(key.toString(), value);
			}
		});
	}

	private static Map<String, Object> toMap(ConfigurationSection section) {
		Map<String, Object> yaml = new LinkedHashMap<>();
		for (String key : section.getKeys(false)) {
			Object value = section.get(key);
			yaml.put(key, value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
		}
		return yaml;
	}
}
