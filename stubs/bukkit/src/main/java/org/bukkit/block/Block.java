// Stand-in for Bukkit's Block, not the real one: a block of the world, with its type and, for a spawner, its creature.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

public class Block {
	private final Location location;
	Material type = Material.AIR;
	EntityType spawned;

	public Block(Location location) {
		this.location = location;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		if (type == Material.MOB_SPAWNER && this.type != type) spawned = EntityType.PIG;
		this.type = type;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public BlockState getState() {
		return type == Material.MOB_SPAWNER ? new CreatureSpawner(this) : new BlockState(this);
	}
}
