// Stand-in for Bukkit's Action, not the real one.
package org.bukkit.event.block;

public enum Action {
	RIGHT_CLICK_BLOCK
}
