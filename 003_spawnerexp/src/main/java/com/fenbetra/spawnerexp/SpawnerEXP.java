/*
 * Adds crafting recipes for a mob spawner and for spawn eggs, and changes what happens around
 * spawner blocks. When a spawner is broken it drops experience orbs, iron fences and an egg.
 * Right-clicking a spawner with an egg changes the spawner's creature. onEnable fills in config
 * defaults, registers the recipes and creates the inner listener, which registers itself. The
 * listener reads the config through the plugin on every event and converts between egg data values
 * and creature types with the two lookup methods at the end.
 */
package com.fenbetra.spawnerexp;

import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.CreatureType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public class SpawnerEXP extends JavaPlugin {
	/**
	 * Assigned only in onEnable, so onDisable relies on onEnable having run first.
	 */
	Logger log;
	/**
	 * Kept only as a reference; the listener is registered by its own constructor.
	 */
	Listener listener;
	
	@Override
	public void onDisable() {
		log.info("[SpawnerEXP] v" + getDescription().getVersion() + "is now disabled.");
	}
	
	@Override
	public void onEnable() {
		// Must come first, because both this method and onDisable log through this field.
		log = Logger.getLogger("Minecraft");
		
		// Rewritten on every enable, so the saved file always carries the running version.
		getConfig().set("Version", getDescription().getVersion());
		// Writing each value back puts every key into the saved file; a missing boolean reads as
		// false and is stored as false.
		getConfig().set("showPlayerChangeMessage", getConfig().getBoolean("showPlayerChangeMessage"));
		getConfig().set("disableInCreativeMode", getConfig().getBoolean("disableInCreativeMode"));
		// A missing int reads as 0, so 0 means unset and becomes 300. An explicit 0 in the file is
		// replaced the same way.
		getConfig().set("spawnerExpMin", getConfig().getInt("spawnerExpMin") == 0 ? 300 : getConfig().getInt("spawnerExpMin"));
		getConfig().set("spawnerExpMax", getConfig().getInt("spawnerExpMax") == 0 ? 600 : getConfig().getInt("spawnerExpMax"));
		
		saveConfig();
		
		// Each recipe has the same shape: eight '#' items around one centre 'c' item.
		ShapedRecipe spawner = new ShapedRecipe(new ItemStack(Material.MOB_SPAWNER, 1));
		spawner.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		spawner.setIngredient('#', Material.IRON_FENCE);
		spawner.setIngredient('c', Material.REDSTONE);
		
		// The short argument is the egg's data value, which creatureTypeFromEgg maps back to a
		// creature; 50 maps to CREEPER there.
		ShapedRecipe creeper = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 50));
		creeper.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		creeper.setIngredient('#', Material.SULPHUR);
		// The centre egg is given only as a material, with no data value.
		creeper.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe skelet = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 51));
		skelet.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		skelet.setIngredient('#', Material.BONE);
		skelet.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe spider = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 52));
		spider.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		spider.setIngredient('#', Material.STRING);
		spider.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe zombie = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 54));
		zombie.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		zombie.setIngredient('#', Material.ROTTEN_FLESH);
		zombie.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe slime = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 55));
		slime.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		slime.setIngredient('#', Material.SLIME_BALL);
		slime.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe ghast = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 56));
		ghast.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		ghast.setIngredient('#', Material.GHAST_TEAR);
		ghast.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe zombiepig = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 57));
		zombiepig.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		zombiepig.setIngredient('#', Material.GOLD_NUGGET);
		zombiepig.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe enderman = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 58));
		enderman.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		enderman.setIngredient('#', Material.ENDER_PEARL);
		enderman.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe cavespider = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 59));
		cavespider.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		cavespider.setIngredient('#', Material.SPIDER_EYE);
		cavespider.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe blaze = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 61));
		blaze.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		blaze.setIngredient('#', Material.BLAZE_ROD);
		blaze.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe mcube = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 62));
		mcube.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		mcube.setIngredient('#', Material.MAGMA_CREAM);
		mcube.setIngredient('c', Material.MONSTER_EGG);
	
		ShapedRecipe pig = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 90));
		pig.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		pig.setIngredient('#', Material.PORK);
		pig.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe sheep = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 91));
		sheep.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		sheep.setIngredient('#', Material.WOOL);
		sheep.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe cow = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 92));
		cow.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		cow.setIngredient('#', Material.RAW_BEEF);
		cow.setIngredient('c', Material.MONSTER_EGG);
		
		ShapedRecipe chicken = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 93));
		chicken.shape(new String[] {
			"###", 
			"#c#", 
			"###"
		});
		chicken.setIngredient('#', Material.RAW_CHICKEN);
		chicken.setIngredient('c', Material.MONSTER_EGG);

		
		// Registering is separate from building, and only the recipes passed here become
		// craftable.
		this.getServer().addRecipe(spawner);
		this.getServer().addRecipe(skelet);
		this.getServer().addRecipe(creeper);
		this.getServer().addRecipe(spider);
		this.getServer().addRecipe(zombie);
		this.getServer().addRecipe(slime);
		this.getServer().addRecipe(ghast);
		this.getServer().addRecipe(zombiepig);
		this.getServer().addRecipe(enderman);
		this.getServer().addRecipe(cavespider);
		this.getServer().addRecipe(blaze);
		this.getServer().addRecipe(mcube);
		this.getServer().addRecipe(pig);
		this.getServer().addRecipe(sheep);
		this.getServer().addRecipe(cow);
		this.getServer().addRecipe(chicken);
			
		// The constructor registers the listener's handlers with the plugin manager, so nothing
		// else is needed.
		listener = new BreakListener(this);
		
		log.info("[SpawnerEXP] v" + getDescription().getVersion() + "is now enabled.");
	}
	
	/**
	 * Handles spawner breaking and spawner retyping, and reads config keys through the plugin on
	 * each event.
	 */
	class BreakListener implements Listener {
    	SpawnerEXP p;
    	
    	public BreakListener(SpawnerEXP plugin) {
    		p = plugin;
    		p.getServer().getPluginManager().registerEvents(this, plugin);
    	}

	    /**
	     * HIGHEST priority runs after most other handlers, so a cancellation they make is seen by
	     * the isCancelled check.
	     */
	    @EventHandler(priority = EventPriority.HIGHEST)
	    public void onBlockBreak( BlockBreakEvent e ) {
	    	if (!e.isCancelled() && e.getBlock().getType().equals(Material.MOB_SPAWNER)) {
	    		// Creative players get no drops only when the option is on; otherwise they are
	    		// handled like anyone else.
	    		if (p.getConfig().getBoolean("disableInCreativeMode") && e.getPlayer().getGameMode().equals(GameMode.CREATIVE)) {
	    			return;
	    		} 
	    		
	    		World w = e.getPlayer().getWorld();
	    		
	    		// Draws a value from min up to but not including max. With min 300, max 600 and a
	    		// random 0.5 it gives 300*0.5+300 = 450. If max is below min, the range runs from
	    		// min down toward max.
	    		int xpToAdd = (int) (Math.random() * (p.getConfig().getInt("spawnerExpMax") - p.getConfig().getInt("spawnerExpMin")) + p.getConfig().getInt("spawnerExpMin"));
	    		
	    		// Math.random()*3 lies in [0,3), so the cast gives 0, 1 or 2, and the drop is 3 to
	    		// 5 iron fences.
	    		w.dropItem(e.getBlock().getLocation(), new ItemStack(Material.IRON_FENCE, (int) (Math.random() * 3) + 3));
	    		// Four orbs each hold xpToAdd/4, rounded down by integer division. For 450 that is
	    		// 112 per orb, 448 in total, so up to 3 points are lost.
	    		w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd / 4);
	    		w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd / 4);
	    		w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd / 4);
	    		w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd / 4);
	    		
	    		//spawn spawnEgg
	    		w.dropItem(e.getBlock().getLocation(), new ItemStack(Material.MONSTER_EGG, 1));
	    	}
	    }
	    
	    @EventHandler
	    public void onPlayerInteract(PlayerInteractEvent e) {
	    	// getClickedBlock is non-null for RIGHT_CLICK_BLOCK, which is checked first, so the
	    	// chained calls after it can run.
	    	if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock().getType().equals(Material.MOB_SPAWNER) && e.getPlayer().getItemInHand().getType().equals(Material.MONSTER_EGG)) {
	    		CreatureSpawner c = (CreatureSpawner) e.getClickedBlock().getState();
	    		// ct is null for any egg data value not listed in creatureTypeFromEgg.
	    		CreatureType ct = creatureTypeFromEgg(e.getPlayer().getItemInHand().getDurability());
	    		
	    		// Compared before the spawner is changed, so this holds the old-versus-new result
	    		// for the later checks.
	    		boolean changed = ct != c.getCreatureType();
	    		if (ct != null && changed) {
	    			// Returns an egg for the spawner's old type. If that type has no entry,
	    			// damageOfCreatureType gives 0 and the egg has data 0.
	    			e.getClickedBlock().getWorld().dropItem(e.getClickedBlock().getLocation(), new ItemStack(Material.MONSTER_EGG, 1, damageOfCreatureType(c.getCreatureType())));
	    		}
	    		
	    		// An unknown egg leaves the spawner's type as it was.
	    		c.setCreatureType(ct == null ? c.getCreatureType() : ct);
	    		
	    		if (p.getConfig().getBoolean("showPlayerChangeMessage")) {
	    			// An unknown egg and an egg matching the current type both fall to the
	    			// "already" message.
	    			if (ct != null && changed)
	    				e.getPlayer().sendMessage(ChatColor.GREEN + "This is now a(n) " + ChatColor.WHITE + c.getCreatureType().toString().toLowerCase() + ChatColor.GREEN + " spawner.");
	    			else
	    				e.getPlayer().sendMessage("This is already that type of spawner.");
	    		}
	    		// One egg is taken from the held stack only when the type actually changed.
	    		if (ct != null && changed) {
	    			ItemStack item = e.getPlayer().getItemInHand();
	    			item.setAmount(item.getAmount() - 1);
	    			e.getPlayer().getInventory().setItemInHand(item);
	    		}
	    		// Cancelled in every case where a spawner was clicked with an egg, so the egg's
	    		// own right-click use never runs there.
	    		e.setCancelled(true);
	    	}
	    }
	}
	
	/**
	 * Maps an egg's data value to a creature type, for example 61 to BLAZE. Values not listed,
	 * such as 53 or 60, return null.
	 */
	public CreatureType creatureTypeFromEgg( short damage ) {
		switch (damage) {
			case 50:
				return CreatureType.CREEPER;
			case 51:
				return CreatureType.SKELETON;
			case 52:
				return CreatureType.SPIDER;
			case 54:
				return CreatureType.ZOMBIE;
			case 55:
				return CreatureType.SLIME;
			case 56:
				return CreatureType.GHAST;
			case 57:
				return CreatureType.PIG_ZOMBIE;
			case 58:
				return CreatureType.ENDERMAN;
			case 59:
				return CreatureType.CAVE_SPIDER;
			case 61: 
				return CreatureType.BLAZE;
			case 62:
				return CreatureType.MAGMA_CUBE;
			case 90:
				return CreatureType.PIG;
			case 91:
				return CreatureType.SHEEP;
			case 92:
				return CreatureType.COW;
			case 93:
				return CreatureType.CHICKEN;
			case 96:
				return CreatureType.MUSHROOM_COW;
		}		
		
		return null;		
	}
	
	/**
	 * Inverse of creatureTypeFromEgg for the same sixteen types. Any other type, or null, returns
	 * 0.
	 */
	public short damageOfCreatureType(CreatureType c) {
		if (c == CreatureType.CREEPER )       return 50;
		if (c == CreatureType.SKELETON )      return 51;
		if (c == CreatureType.SPIDER )        return 52;
		if (c == CreatureType.ZOMBIE )        return 54;
		if (c == CreatureType.SLIME )         return 55;
		if (c == CreatureType.GHAST )         return 56;
		if (c == CreatureType.PIG_ZOMBIE )    return 57;
		if (c == CreatureType.ENDERMAN )      return 58;
		if (c == CreatureType.CAVE_SPIDER )   return 59;
		if (c == CreatureType.BLAZE )         return 61;
		if (c == CreatureType.MAGMA_CUBE )    return 62;
		if (c == CreatureType.PIG )           return 90;
		if (c == CreatureType.SHEEP )         return 91;
		if (c == CreatureType.COW )           return 92;
		if (c == CreatureType.CHICKEN )       return 93;
		if (c == CreatureType.MUSHROOM_COW )  return 96;	
		
		return 0;
	}
}
