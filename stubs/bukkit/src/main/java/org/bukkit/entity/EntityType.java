// Stand-in for Bukkit's EntityType, not the real one: each creature with the game's own name.
package org.bukkit.entity;

public enum EntityType {
	BLAZE("Blaze"), CAVE_SPIDER("CaveSpider"), CHICKEN("Chicken"), COW("Cow"), CREEPER("Creeper"),
	ENDERMAN("Enderman"), GHAST("Ghast"), MAGMA_CUBE("LavaSlime"), MUSHROOM_COW("MushroomCow"),
	OCELOT("Ozelot"), PIG("Pig"), PIG_ZOMBIE("PigZombie"), SHEEP("Sheep"), SKELETON("Skeleton"),
	SLIME("Slime"), SPIDER("Spider"), VILLAGER("Villager"), WOLF("Wolf"), ZOMBIE("Zombie");

	private final String name;

	EntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
