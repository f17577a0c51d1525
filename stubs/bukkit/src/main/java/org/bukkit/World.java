// Stand-in for Bukkit's World, not the real one: it keeps its blocks and prints what is dropped in it.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.inventory.ItemStack;

public class World {
	private final String name;
	private final Map<Location, Block> blocks = new HashMap<Location, Block>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Block getBlockAt(int x, int y, int z) {
		Location location = new Location(this, x, y, z);
		Block block = blocks.get(location);
		if (block == null) {
			block = new Block(location);
			blocks.put(location, block);
		}
		return block;
	}

	public Block getBlockAt(Location location) {
		return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
	}

	public void dropItem(Location location, ItemStack item) {
		Logger.getLogger("Minecraft").info("drop " + item + " at " + location);
	}

	public void dropItemNaturally(Location location, ItemStack item) {
		dropItem(location, item);
	}

	/**
	 * This always makes an ExperienceOrb and ignores the location, so any other class fails the
	 * cast, unlike Bukkit, which spawns the given class there.
	 */
	public <T> T spawn(Location location, Class<T> clazz) {
		return clazz.cast(new ExperienceOrb());
	}
}
