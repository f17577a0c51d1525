// Stand-in for Bukkit's EntityType, not the real one: each creature with the game's own name and its spawn egg's number.
package org.bukkit.entity;

public enum EntityType {
	BLAZE("Blaze", 61), CAVE_SPIDER("CaveSpider", 59), CHICKEN("Chicken", 93), COW("Cow", 92), CREEPER("Creeper", 50),
	ENDERMAN("Enderman", 58), GHAST("Ghast", 56), MAGMA_CUBE("LavaSlime", 62), MUSHROOM_COW("MushroomCow", 96),
	OCELOT("Ozelot", 98), PIG("Pig", 90), PIG_ZOMBIE("PigZombie", 57), SHEEP("Sheep", 91), SKELETON("Skeleton", 51),
	SLIME("Slime", 55), SPIDER("Spider", 52), VILLAGER("Villager", 120), WOLF("Wolf", 95), ZOMBIE("Zombie", 54);

	private final String name;
	private final short typeId;

	EntityType(String name, int typeId) {
		this.name = name;
		this.typeId = (short) typeId;
	}

	public String getName() {
		return name;
	}

	public short getTypeId() {
		return typeId;
	}
}
