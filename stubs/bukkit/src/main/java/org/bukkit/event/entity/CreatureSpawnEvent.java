// Stand-in for Bukkit's CreatureSpawnEvent, not the real one: a creature is about to appear, unless the event is cancelled.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
	public enum SpawnReason {
		SPAWNER
	}

	private final LivingEntity entity;
	private final SpawnReason spawnReason;

	public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
		this.entity = entity;
		this.spawnReason = spawnReason;
	}

	public LivingEntity getEntity() {
		return entity;
	}

	public EntityType getEntityType() {
		return entity.getType();
	}

	public Location getLocation() {
		return entity.getLocation();
	}

	public SpawnReason getSpawnReason() {
		return spawnReason;
	}
}
