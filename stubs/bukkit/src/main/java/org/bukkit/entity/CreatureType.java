// Stand-in for Bukkit's CreatureType, not the real one: the creatures of a spawner, by the names of EntityType.
package org.bukkit.entity;

public enum CreatureType {
	BLAZE, CAVE_SPIDER, CHICKEN, COW, CREEPER, ENDERMAN, GHAST, MAGMA_CUBE, MUSHROOM_COW, PIG, PIG_ZOMBIE, SHEEP,
	SKELETON, SLIME, SPIDER, ZOMBIE
}
