// Stand-in for Bukkit's JavaPlugin, not the real one: a plugin with its server, plugin.yml, data folder and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Holds a plugin's server, description, data folder and lazily loaded config; onEnable and
 * onDisable are abstract here, whereas Bukkit gives them empty bodies.
 */
public abstract class JavaPlugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private FileConfiguration config;
	private boolean enabled;

	public final void initialize(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
	}

	public abstract void onEnable();

	public abstract void onDisable();

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		if (enabled && !this.enabled) {
			this.enabled = true;
			onEnable();
		} else if (!enabled && this.enabled) {
			this.enabled = false;
			onDisable();
		}
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public FileConfiguration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	/**
	 * Unlike Bukkit, this sets no defaults from the jar's own config.yml.
	 */
	public void reloadConfig() {
		config = new FileConfiguration();
		File file = new File(dataFolder, "config.yml");
		try {
			if (file.exists()) config.load(file);
		} catch (Exception e) {
			Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
		}
	}

	public void saveConfig() {
		File file = new File(dataFolder, "config.yml");
		try {
			dataFolder.mkdirs();
			getConfig().save(file);
		} catch (Exception e) {
			Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not save config to " + file, e);
		}
	}
}
