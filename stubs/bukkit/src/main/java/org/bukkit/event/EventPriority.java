// Stand-in for Bukkit's EventPriority, not the real one: handlers are called in this order.
package org.bukkit.event;

/**
 * Bukkit also has LOWEST, LOW, HIGH and MONITOR.
 */
public enum EventPriority {
	NORMAL, HIGHEST
}
