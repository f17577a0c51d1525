/*
 * Adds a crafting recipe for spawner blocks and fifteen spawn-egg recipes. It rewards players who
 * break spawners that no player placed with experience orbs, iron bars and an egg, each behind its
 * own permission. Player-placed spawners are tracked in two parallel config lists: playerSpawners
 * holds block coordinates, and playerSpawnersChanged holds, at the same index, whether an egg has
 * since changed that spawner's type. Placing a spawner appends to both lists, and right-clicking
 * it with an egg swaps its creature type and sets the flag. Breaking a tracked spawner returns an
 * egg when the flag is set and removes both entries, and each list change is saved and reloaded at
 * once.
 */
package com.fenbetra.spawnerexp;

import java.util.ArrayList;
import java.util.List;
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
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public class SpawnerEXP extends JavaPlugin{
	/**
	 * Assigned only in onEnable, so onDisable relies on onEnable having run first.
	 */
	Logger log;
	Listener listener;
	
	@Override
	public void onDisable() {
		log.info("[SpawnerEXP] v"+this.getDescription().getVersion()+" is now disabled.");
	}
	@Override
	public void onEnable() {
	    log = Logger.getLogger("Minecraft");
	    getConfig().set("Version", this.getDescription().getVersion());
	    // Writing each key back with its own current value adds any missing key to the file; a
	    // missing boolean reads as false.
	    getConfig().set("showPlayerChangeMessage", getConfig().getBoolean("showPlayerChangeMessage"));
	    getConfig().set("disableInCreativeMode", getConfig().getBoolean("disableInCreativeMode"));
	    // getInt gives 0 both for a missing key and for an explicit 0, so either becomes 300 here
	    // (600 for the max), while any other stored value is written back unchanged.
	    getConfig().set("spawnerExpMin", getConfig().getInt("spawnerExpMin")==0?300:getConfig().getInt("spawnerExpMin"));
	    getConfig().set("spawnerExpMax", getConfig().getInt("spawnerExpMax")==0?600:getConfig().getInt("spawnerExpMax"));
	    // Missing lists become empty lists, so the listener can call add, contains and indexOf on
	    // them without a null check.
	    getConfig().set("playerSpawners", getConfig().getList("playerSpawners")==null?new ArrayList<Object>():getConfig().getList("playerSpawners"));
	    getConfig().set("playerSpawnersChanged", getConfig().getList("playerSpawnersChanged")==null?new ArrayList<Object>():getConfig().getList("playerSpawnersChanged"));
	    this.saveConfig();
	    
	    // Every recipe below uses the same ring of eight ingredients around one centre item; here
	    // eight iron bars around redstone make one spawner.
	    ShapedRecipe spawner = new ShapedRecipe(new ItemStack(Material.MOB_SPAWNER, 1));
	    spawner.shape(new String[] { "###", "#c#", "###" });
	    spawner.setIngredient('#', Material.IRON_FENCE);
	    spawner.setIngredient('c', Material.REDSTONE);
	    
	    // Each egg recipe puts eight of a mob drop around a spawn egg and outputs an egg whose
	    // data value creatureTypeFromEgg maps to that mob, e.g. gunpowder (SULPHUR) gives 0x32,
	    // which maps to CREEPER.
	    ShapedRecipe creeper = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x32));
	    creeper.shape(new String[] { "###", "#c#", "###" });
	    creeper.setIngredient('#', Material.SULPHUR);
	    creeper.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe skelet = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x33));
	    skelet.shape(new String[] { "###", "#c#", "###" });
	    skelet.setIngredient('#', Material.BONE);
	    skelet.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe spider = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x34));
	    spider.shape(new String[] { "###", "#c#", "###" });
	    spider.setIngredient('#', Material.STRING);
	    spider.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe zombie = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x36));
	    zombie.shape(new String[] { "###", "#c#", "###" });
	    zombie.setIngredient('#', Material.ROTTEN_FLESH);
	    zombie.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe slime = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x37));
	    slime.shape(new String[] { "###", "#c#", "###" });
	    slime.setIngredient('#', Material.SLIME_BALL);
	    slime.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe ghast = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x38));
	    ghast.shape(new String[] { "###", "#c#", "###" });
	    ghast.setIngredient('#', Material.GHAST_TEAR);
	    ghast.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe zombiepig = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x39));
	    zombiepig.shape(new String[] { "###", "#c#", "###" });
	    zombiepig.setIngredient('#', Material.GOLD_NUGGET);
	    zombiepig.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe enderman = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x3A));
	    enderman.shape(new String[] { "###", "#c#", "###" });
	    enderman.setIngredient('#', Material.ENDER_PEARL);
	    enderman.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe cavespider = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x3B));
	    cavespider.shape(new String[] { "###", "#c#", "###" });
	    cavespider.setIngredient('#', Material.SPIDER_EYE);
	    cavespider.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe blaze = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x3D));
	    blaze.shape(new String[] { "###", "#c#", "###" });
	    blaze.setIngredient('#', Material.BLAZE_ROD);
	    blaze.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe mcube = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x3E));
	    mcube.shape(new String[] { "###", "#c#", "###" });
	    mcube.setIngredient('#', Material.MAGMA_CREAM);
	    mcube.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe pig = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x5A));
	    pig.shape(new String[] { "###", "#c#", "###" });
	    pig.setIngredient('#', Material.PORK);
	    pig.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe sheep = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x5B));
	    sheep.shape(new String[] { "###", "#c#", "###" });
	    sheep.setIngredient('#', Material.WOOL);
	    sheep.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe cow = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x5C));
	    cow.shape(new String[] { "###", "#c#", "###" });
	    cow.setIngredient('#', Material.RAW_BEEF);
	    cow.setIngredient('c', Material.MONSTER_EGG);
	    
	    ShapedRecipe chicken = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short)0x5D));
	    chicken.shape(new String[] { "###", "#c#", "###" });
	    chicken.setIngredient('#', Material.RAW_CHICKEN);
	    chicken.setIngredient('c', Material.MONSTER_EGG);
	    
	    getServer().addRecipe(spawner);
	    getServer().addRecipe(skelet);
	    getServer().addRecipe(creeper);
	    getServer().addRecipe(spider);
	    getServer().addRecipe(zombie);
	    getServer().addRecipe(slime);
	    getServer().addRecipe(ghast);
	    getServer().addRecipe(zombiepig);
	    getServer().addRecipe(enderman);
	    getServer().addRecipe(cavespider);
	    getServer().addRecipe(blaze);
	    getServer().addRecipe(mcube);
	    getServer().addRecipe(pig);
	    getServer().addRecipe(sheep);
	    getServer().addRecipe(cow);
	    getServer().addRecipe(chicken);
	    // Constructing the listener registers it, so building a second one would register its
	    // handlers twice.
	    listener = new BreakListener(this);
		log.info("[SpawnerEXP] v"+this.getDescription().getVersion()+" is now enabled.");
	}
	/**
	 * Shares the plugin's config with the two mapping methods; every handler reads the lists fresh
	 * from getConfig rather than caching them.
	 */
	class BreakListener implements Listener {
		SpawnerEXP plugin;
		
		public BreakListener(SpawnerEXP plugin) {
			this.plugin = plugin;
			plugin.getServer().getPluginManager().registerEvents(this, plugin);
		}
		/**
		 * HIGHEST runs after lower priorities, so the isCancelled check sees cancellations made by
		 * other plugins' handlers.
		 */
		@EventHandler(priority = EventPriority.HIGHEST)
		public void onBlockPlace(BlockPlaceEvent e) {
			if(!e.isCancelled()&&e.getBlock().getType().equals(Material.MOB_SPAWNER)) {
				// Without either permission the placement itself is cancelled, not just the
				// tracking.
				if(e.getPlayer().hasPermission("spawnerexp.placespawner")||e.getPlayer().hasPermission("spawnerexp.*")) {
					List<Object> spawners = plugin.getConfig().getList("playerSpawners");
					List<Object> booleans = plugin.getConfig().getList("playerSpawnersChanged");
					// The flag and the vector are appended together so that index i in both lists
					// describes the same spawner.
					booleans.add(false);
					// The vector holds only x, y and z, not the world, so equal coordinates in
					// different worlds match the same entry.
					spawners.add(e.getBlock().getLocation().toVector());
					plugin.getConfig().set("playerSpawners", spawners);
					plugin.getConfig().set("playerSpawnersChanged", booleans);
					plugin.saveConfig();
					// Reloading replaces the in-memory config with what was just saved, so later
					// lookups read the stored lists.
					plugin.reloadConfig();
				} else {
					e.setCancelled(true);
				}
			}
		}
		@EventHandler(priority = EventPriority.HIGHEST)
		public void onBlockBreak(BlockBreakEvent e) {
			if(e.isCancelled()) {
				return;
			}
			if(e.getBlock().getType().equals(Material.MOB_SPAWNER)) {
				// Only spawners absent from the player list pay rewards, so placing and breaking a
				// crafted spawner yields nothing.
				if(!plugin.getConfig().getList("playerSpawners").contains(e.getBlock().getLocation().toVector())) {
					// Creative players get no drops only when disableInCreativeMode is true; the
					// tracking code below still runs for them.
					if(plugin.getConfig().getBoolean("disableInCreativeMode")&&e.getPlayer().getGameMode().equals(GameMode.CREATIVE)) {
						return;
					}
					World w = e.getPlayer().getWorld();
					// Gives min plus a random fraction of (max minus min), truncated; with 300 and
					// 600 and a random value of 0.5 this is 450, and max itself is never reached.
					int xpToAdd = (int)(Math.random()*(plugin.getConfig().getInt("spawnerExpMax")-plugin.getConfig().getInt("spawnerExpMin"))+plugin.getConfig().getInt("spawnerExpMin"));
					// (int)(random*3) is 0, 1 or 2, so 3 to 5 iron bars drop.
					if(e.getPlayer().hasPermission("spawnerexp.drop.ironbars")||e.getPlayer().hasPermission("spawnerexp.drop.*")||e.getPlayer().hasPermission("spawnerexp.*"))
						w.dropItem(e.getBlock().getLocation(), new ItemStack(Material.IRON_FENCE,(int)(Math.random()*3)+3));
					if(e.getPlayer().hasPermission("spawnerexp.drop.exp")||e.getPlayer().hasPermission("spawnerexp.drop.*")||e.getPlayer().hasPermission("spawnerexp.*")) {
						// Four orbs each get a quarter, and integer division drops the remainder,
						// e.g. 450 gives four orbs of 112, or 448 in total.
						w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd/4);
						w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd/4);
						w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd/4);
						w.spawn(e.getBlock().getLocation(), ExperienceOrb.class).setExperience(xpToAdd/4);
					}
					// The egg is built with no data value, unlike the typed eggs dropped
					// elsewhere.
					if(e.getPlayer().hasPermission("spawnerexp.drop.egg")||e.getPlayer().hasPermission("spawnerexp.drop.*")||e.getPlayer().hasPermission("spawnerexp.*"))
						w.dropItem(e.getBlock().getLocation(), new ItemStack(Material.MONSTER_EGG,1));
				}
			}
			// This runs for any block at a tracked coordinate, so the entry is cleared even if
			// that position no longer holds a spawner.
			if(plugin.getConfig().getList("playerSpawners").contains(e.getBlock().getLocation().toVector())) {
				// The flag is read at the index of the coordinate in playerSpawners, relying on
				// both lists staying aligned.
				if(plugin.getConfig().getList("playerSpawnersChanged").get(plugin.getConfig().getList("playerSpawners").indexOf(e.getBlock().getLocation().toVector())).equals(true)&&e.getBlock().getType().equals(Material.MOB_SPAWNER)) {
					// The cast holds because the block type was checked just before; the egg
					// matches the spawner's current creature type.
					e.getBlock().getWorld().dropItem(e.getBlock().getLocation(), new ItemStack(Material.MONSTER_EGG,1,damageOfCreatureType(((CreatureSpawner)e.getBlock().getState()).getCreatureType())));
				}
				List<Object> spawners = plugin.getConfig().getList("playerSpawners");
				List<Object> booleans = plugin.getConfig().getList("playerSpawnersChanged");
				// The flag is removed first, while indexOf can still find the vector; removing the
				// vector first would make this lookup return -1 and remove(-1) would throw.
				// indexOf returns an int, so remove works by position here.
				booleans.remove(spawners.indexOf(e.getBlock().getLocation().toVector()));
				spawners.remove(spawners.indexOf(e.getBlock().getLocation().toVector()));
				plugin.getConfig().set("playerSpawners", spawners);
				plugin.getConfig().set("playerSpawnersChanged", booleans);
				plugin.saveConfig();
				plugin.reloadConfig();
			}
		}
		@EventHandler
		public void onPlayerInteract(PlayerInteractEvent e) {
			if(e.getAction()==Action.RIGHT_CLICK_BLOCK) {
				// Only right-clicks with a spawn egg in hand matter; all other interactions pass
				// through untouched.
				if(e.getPlayer().getItemInHand().getType().equals(Material.MONSTER_EGG)) {
					if(e.getClickedBlock().getType().equals(Material.MOB_SPAWNER)&&(e.getPlayer().hasPermission("spawnerexp.changespawnertype")||e.getPlayer().hasPermission("spawnerexp.*"))) {
								CreatureSpawner c = (CreatureSpawner)e.getClickedBlock().getState();
								// A data value with no mapping gives null, and the spawner then
								// keeps its type.
								CreatureType ct = creatureTypeFromEgg(e.getPlayer().getItemInHand().getDurability());
								if(ct!=null) {
									if(ct!=c.getCreatureType()) {
										// The old type's egg is returned before the swap, so
										// changing a type costs the new egg but refunds the old
										// one.
										e.getClickedBlock().getWorld().dropItem(e.getClickedBlock().getLocation(), new ItemStack(Material.MONSTER_EGG,1,damageOfCreatureType(c.getCreatureType())));
									}
								}
								// Computed before setCreatureType, because afterwards the two
								// types would always be equal; a null ct also makes this true.
								boolean changed = ct!=c.getCreatureType();
								c.setCreatureType(ct!=null?ct:c.getCreatureType());
								if(plugin.getConfig().getBoolean("showPlayerChangeMessage")) {
									if(ct!=null&&changed) {
										String article = "a";
										// ENDERMAN is the only type that gets "an".
										if(ct.equals(CreatureType.ENDERMAN)) {
											article="an";
										}
										e.getPlayer().sendMessage(ChatColor.GREEN+"This is now "+article+" "+ChatColor.WHITE+c.getCreatureType().toString().toLowerCase()+ChatColor.GREEN+" spawner.");
									} else {
										// Shown both for an egg of the spawner's current type and
										// for an egg whose data value has no mapping.
										e.getPlayer().sendMessage("This is already that type of spawner.");
									}
								}
								if(ct!=null&&changed) {
									ItemStack item = e.getPlayer().getItemInHand();
									// One egg is consumed only when the type really changed, e.g.
									// a stack of 3 becomes 2.
									item.setAmount(item.getAmount()-1);
									e.getPlayer().getInventory().setItemInHand(item);
									// Only player-placed spawners get their flag set, so a natural
									// spawner never returns a typed egg from the break handler.
									if(plugin.getConfig().getList("playerSpawners").contains(e.getClickedBlock().getLocation().toVector())) {
										List<Object> spawnerschanged = plugin.getConfig().getList("playerSpawnersChanged");
										spawnerschanged.set(plugin.getConfig().getList("playerSpawners").indexOf(e.getClickedBlock().getLocation().toVector()), true);
										plugin.getConfig().set("playerSpawnersChanged", spawnerschanged);
										plugin.saveConfig();
										plugin.reloadConfig();
									}
								}
								// Cancelled for every spawner click by a permitted player, so the
								// egg's own right-click use does not also run.
								e.setCancelled(true);
					} else {
						// Eggs used on other blocks, or by players lacking changespawnertype, are
						// blocked only in survival and only without use.survival or the wildcard.
						if(e.getPlayer().getGameMode().equals(GameMode.SURVIVAL)&&!(e.getPlayer().hasPermission("spawnerexp.use.survival")||e.getPlayer().hasPermission("spawnerexp.*"))) {
							e.setCancelled(true);
						}
					}
				}
			}
		}
	}
	// Maps a spawn egg's data value to the creature it spawns.
	public CreatureType creatureTypeFromEgg(short damage) {
		// Covers sixteen data values, the same ones damageOfCreatureType returns, so the two
		// methods invert each other for those types; any other value gives null.
		switch(damage) {
		case 0x32 :
			return CreatureType.CREEPER;
		case 0x33 :
			return CreatureType.SKELETON;
		case 0x34 :
			return CreatureType.SPIDER;
		case 0x36 :
			return CreatureType.ZOMBIE;
		case 0x37 :
			return CreatureType.SLIME;
		case 0x38 :
			return CreatureType.GHAST;
		case 0x39 :
			return CreatureType.PIG_ZOMBIE;
		case 0x3A :
			return CreatureType.ENDERMAN;
		case 0x3B :
			return CreatureType.CAVE_SPIDER;
		case 0x3D :
			return CreatureType.BLAZE;
		case 0x3E :
			return CreatureType.MAGMA_CUBE;
		case 0x5A :
			return CreatureType.PIG;
		case 0x5B :
			return CreatureType.SHEEP;
		case 0x5C :
			return CreatureType.COW;
		case 0x5D :
			return CreatureType.CHICKEN;
		case 0x60 :
			return CreatureType.MUSHROOM_COW;
		default :
			return null;
		}
	}
	/**
	 * Returns 0 for null or any type not listed, and callers pass the result straight in as egg
	 * data; e.g. SPIDER gives 0x34, and creatureTypeFromEgg(0x34) gives SPIDER again.
	 */
	public short damageOfCreatureType(CreatureType c) {
		if(c==CreatureType.CREEPER) {
			return 0x32;
		}
		if(c==CreatureType.SKELETON) {
			return 0x33;
		}
		if(c==CreatureType.SPIDER) {
			return 0x34;
		}
		if(c==CreatureType.ZOMBIE) {
			return 0x36;
		}
		if(c==CreatureType.SLIME) {
			return 0x37;
		}
		if(c==CreatureType.GHAST) {
			return 0x38;
		}
		if(c==CreatureType.PIG_ZOMBIE) {
			return 0x39;
		}
		if(c==CreatureType.ENDERMAN) {
			return 0x3A;
		}
		if(c==CreatureType.CAVE_SPIDER) {
			return 0x3B;
		}
		if(c==CreatureType.BLAZE) {
			return 0x3D;
		}
		if(c==CreatureType.MAGMA_CUBE) {
			return 0x3E;
		}
		if(c==CreatureType.PIG) {
			return 0x5A;
		}
		if(c==CreatureType.SHEEP) {
			return 0x5B;
		}
		if(c==CreatureType.COW) {
			return 0x5C;
		}
		if(c==CreatureType.CHICKEN) {
			return 0x5D;
		}
		if(c==CreatureType.MUSHROOM_COW) {
			return 0x60;
		}
		return 0;
	}
}
