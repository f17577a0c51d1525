// Stand-in for Bukkit's LivingEntity, not the real one: a creature, with the player who killed it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity {
	private final UUID uniqueId = UUID.randomUUID();
	private final EntityType type;
	private final Location location;
	private Player killer;

	public LivingEntity(EntityType type, Location location) {
		this.type = type;
		this.location = location;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public EntityType getType() {
		return type;
	}

	public Location getLocation() {
		return location;
	}

	public Player getKiller() {
		return killer;
	}

	public void setKiller(Player killer) {
		this.killer = killer;
	}
}
