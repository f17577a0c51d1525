// Stand-in for the PermissionsEx plugin, not the real one: on enabling it reads plugins/PermissionsEx/permissions.yml.
package ru.tehkode.permissions.bukkit;

import java.io.File;
import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;

/**
 * The static manager is null before enabling and again after disabling.
 */
public class PermissionsEx extends JavaPlugin {
	private static PermissionManager permissionManager;

	public static PermissionManager getPermissionManager() {
		return permissionManager;
	}

	@Override
	public void onEnable() {
		try {
			permissionManager = new PermissionManager(new File(getDataFolder(), "permissions.yml"));
		} catch (IOException e) {
			throw new IllegalStateException("Could not read permissions.yml", e);
		}
	}

	@Override
	public void onDisable() {
		permissionManager = null;
	}
}
