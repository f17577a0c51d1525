// Stand-in for Bukkit's ShapedRecipe, not the real one: a result, its shape and what each letter of the shape stands for.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

public class ShapedRecipe {
	private final ItemStack result;
	private String[] shape;
	private final Map<Character, String> ingredients = new LinkedHashMap<Character, String>();

	public ShapedRecipe(ItemStack result) {
		this.result = result;
	}

	public void shape(String... shape) {
		this.shape = shape;
	}

	/**
	 * Takes a key absent from the shape; Bukkit throws.
	 */
	public void setIngredient(char key, Material ingredient) {
		ingredients.put(key, ingredient.toString());
	}

	public void setIngredient(char key, Material ingredient, int data) {
		ingredients.put(key, ingredient + ":" + data);
	}

	@Override
	public String toString() {
		return result + " from " + Arrays.toString(shape) + " " + ingredients;
	}
}
