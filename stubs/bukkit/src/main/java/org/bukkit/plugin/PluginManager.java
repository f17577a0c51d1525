// Stand-in for Bukkit's PluginManager, not the real one: loads a plugin from a jar or a folder of classes by its
// plugin.yml, enables it, and hands events to the @EventHandler methods of its listeners by priority.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final Logger log = Logger.getLogger("Minecraft");
	private final Server server;
	private final File folder;
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final List<Handler> handlers = new ArrayList<Handler>();
	private ClassLoader loader = PluginManager.class.getClassLoader();

	public PluginManager(Server server, File folder) {
		this.server = server;
		this.folder = folder;
	}

	// Each plugin's classes see those of the plugins loaded before it, as a plugin sees PermissionsEx on a real server.
	public JavaPlugin loadPlugin(File file) {
		// The plugin is enabled as soon as it loads, unlike Bukkit, whose loadPlugin leaves that
		// to enablePlugin; any failure is logged and gives null instead of throwing.
		try {
			URLClassLoader classLoader = new URLClassLoader(new URL[] { file.toURI().toURL() }, loader);
			InputStream in = classLoader.findResource("plugin.yml").openStream();
			PluginDescriptionFile description = new PluginDescriptionFile(in);
			in.close();
			JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, classLoader).newInstance();
			plugin.initialize(server, description, new File(folder, description.getName()));
			plugins.add(plugin);
			loader = classLoader;
			log.info("Enabling " + description.getFullName());
			plugin.setEnabled(true);
			return plugin;
		} catch (Throwable e) {
			log.log(Level.SEVERE, "Could not load or enable " + file, e);
			return null;
		}
	}

	public List<JavaPlugin> getPlugins() {
		return plugins;
	}

	public boolean isPluginEnabled(String name) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name) && plugin.isEnabled()) return true;
		}
		return false;
	}

	// Last loaded, first disabled: a plugin goes before those whose classes it sees.
	public void disablePlugins() {
		for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
	}

	public void disablePlugin(JavaPlugin plugin) {
		if (!plugin.isEnabled()) return;
		log.info("Disabling " + plugin.getDescription().getFullName());
		try {
			plugin.setEnabled(false);
		} catch (RuntimeException e) {
			log.log(Level.SEVERE, "Error while disabling " + plugin.getDescription().getFullName(), e);
		}
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getDeclaredMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterTypes().length == 1) {
				method.setAccessible(true);
				handlers.add(new Handler(annotation.priority(), method, listener, plugin));
			}
		}
	}

	public void callEvent(Event event) {
		for (EventPriority priority : EventPriority.values()) {
			for (Handler handler : handlers) {
				if (handler.priority != priority || !handler.plugin.isEnabled() || !handler.method.getParameterTypes()[0].isInstance(event)) continue;
				try {
					handler.method.invoke(handler.listener, event);
				} catch (InvocationTargetException e) {
					log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getDescription().getFullName(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// Each cancelled event is logged, which Bukkit's callEvent does not do.
		if (event.isCancelled()) log.info(event.getClass().getSimpleName() + " cancelled");
	}

	private static class Handler {
		final EventPriority priority;
		final Method method;
		final Listener listener;
		final JavaPlugin plugin;

		Handler(EventPriority priority, Method method, Listener listener, JavaPlugin plugin) {
			this.priority = priority;
			this.method = method;
			this.listener = listener;
			this.plugin = plugin;
		}
	}
}
