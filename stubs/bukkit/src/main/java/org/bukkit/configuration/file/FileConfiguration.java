// Stand-in for Bukkit's FileConfiguration (a YamlConfiguration), not the real one: values under plain keys,
// read from and written to a YAML file through snakeyaml; a Vector is written as !vector {x, y, z}.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.util.Vector;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

public class FileConfiguration {
	private static final Tag VECTOR = new Tag("!vector");
	private Map<Object, Object> values = new LinkedHashMap<Object, Object>();

	/**
	 * The path is kept as one key, where Bukkit splits it at dots into nested sections.
	 */
	public void set(String path, Object value) {
		values.put(path, value);
	}

	public Object get(String path) {
		return values.get(path);
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@SuppressWarnings("unchecked")
	public List<Object> getList(String path) {
		Object value = get(path);
		return value instanceof List ? (List<Object>) value : null;
	}

	@SuppressWarnings("unchecked")
	public void load(File file) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			Object loaded = yaml().load(reader);
			// Loading replaces every value with the file's top-level map, and nested maps stay
			// plain maps rather than becoming sections as in Bukkit.
			values = loaded == null ? new LinkedHashMap<Object, Object>() : (Map<Object, Object>) loaded;
		} finally {
			reader.close();
		}
	}

	public void save(File file) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			yaml().dump(values, writer);
		} finally {
			writer.close();
		}
	}

	private static Yaml yaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Representer representer = new Representer(options) {
			{
				representers.put(Vector.class, new Represent() {
					public Node representData(Object data) {
						Vector vector = (Vector) data;
						Map<String, Double> map = new LinkedHashMap<String, Double>();
						map.put("x", vector.getX());
						map.put("y", vector.getY());
						map.put("z", vector.getZ());
						return representMapping(VECTOR, map, DumperOptions.FlowStyle.FLOW);
					}
				});
			}
		};
		SafeConstructor constructor = new SafeConstructor(new LoaderOptions()) {
			{
				yamlConstructors.put(VECTOR, new AbstractConstruct() {
					public Object construct(Node node) {
						Map<Object, Object> map = constructMapping((MappingNode) node);
						return new Vector(((Number) map.get("x")).doubleValue(), ((Number) map.get("y")).doubleValue(), ((Number) map.get("z")).doubleValue());
					}
				});
			}
		};
		return new Yaml(constructor, representer, options);
	}
}
