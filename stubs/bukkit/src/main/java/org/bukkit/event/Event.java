// Stand-in for Bukkit's Event, not the real one: something that happened, which a listener may cancel.
package org.bukkit.event;

/**
 * Every event here is cancellable; in Bukkit only those implementing Cancellable.
 */
public abstract class Event {
	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
