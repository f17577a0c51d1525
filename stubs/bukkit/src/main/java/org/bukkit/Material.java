// Stand-in for Bukkit's Material, not the real one: the items and blocks that SpawnerEXP uses, with their ids.
package org.bukkit;

public enum Material {
	AIR(0), WOOL(35), MOB_SPAWNER(52), IRON_FENCE(101), STRING(287), SULPHUR(289), PORK(319), REDSTONE(331),
	SLIME_BALL(341), RAW_FISH(349), BONE(352), RAW_BEEF(363), RAW_CHICKEN(365), ROTTEN_FLESH(367), ENDER_PEARL(368),
	BLAZE_ROD(369), GHAST_TEAR(370), GOLD_NUGGET(371), SPIDER_EYE(375), MAGMA_CREAM(378), MONSTER_EGG(383);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public static Material getMaterial(int id) {
		for (Material material : values()) {
			if (material.id == id) return material;
		}
		return null;
	}
}
