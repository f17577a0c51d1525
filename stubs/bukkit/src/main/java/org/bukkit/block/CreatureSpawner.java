// Stand-in for Bukkit's CreatureSpawner, not the real one: as on the servers of that time, a setter changes the block itself.
package org.bukkit.block;

import org.bukkit.entity.CreatureType;
import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
	CreatureSpawner(Block block) {
		super(block);
	}

	public EntityType getSpawnedType() {
		return spawned;
	}

	public void setSpawnedType(EntityType type) {
		spawned = type;
		block.spawned = type;
	}

	public CreatureType getCreatureType() {
		return CreatureType.valueOf(spawned.name());
	}

	public void setCreatureType(CreatureType type) {
		setSpawnedType(EntityType.valueOf(type.name()));
	}
}
