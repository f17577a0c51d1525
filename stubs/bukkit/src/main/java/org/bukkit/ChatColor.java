// Stand-in for Bukkit's ChatColor, not the real one: the colours that SpawnerEXP puts in its messages.
package org.bukkit;

public enum ChatColor {
	GREEN('a'), WHITE('f'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
