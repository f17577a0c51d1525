// Stand-in for Bukkit's BlockState, not the real one: what a block was when the state was taken; update() puts it back.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public class BlockState {
	final Block block;
	private final Material type;
	EntityType spawned;

	BlockState(Block block) {
		this.block = block;
		type = block.type;
		spawned = block.spawned;
	}

	/**
	 * Restores even a changed type; Bukkit's update() then fails.
	 */
	public void update() {
		block.type = type;
		block.spawned = spawned;
	}
}
