// Stand-in for Bukkit's PlayerInventory, not the real one: the item in the player's hand; a stack of none leaves it empty.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
	private ItemStack hand = new ItemStack(Material.AIR, 0);

	public ItemStack getItemInHand() {
		return hand;
	}

	public void setItemInHand(ItemStack item) {
		hand = item.getAmount() > 0 ? item : new ItemStack(Material.AIR, 0);
	}
}
