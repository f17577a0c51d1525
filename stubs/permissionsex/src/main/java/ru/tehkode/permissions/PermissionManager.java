// Stand-in for PermissionsEx's PermissionManager, not the real one: a player has the nodes listed under its name
// in permissions.yml (users: {name: [node, ...]}), exactly as written.
package ru.tehkode.permissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

public class PermissionManager {
	private final Map<String, List<String>> users;

	public PermissionManager(File file) throws IOException {
		Map<String, Map<String, List<String>>> yml = null;
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				yml = new Yaml().load(in);
			} finally {
				in.close();
			}
		}
		users = yml == null || yml.get("users") == null ? Collections.<String, List<String>>emptyMap() : yml.get("users");
	}

	public boolean has(Player player, String permission) {
		List<String> nodes = users.get(player.getName());
		// No groups or wildcards, unlike PermissionsEx, which resolves both.
		return nodes != null && nodes.contains(permission);
	}
}
