// Stand-in for Bukkit's Command, not the real one: a command named in a plugin's plugin.yml.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
