/*
 * Tracks mob spawner blocks in a SQLite table and changes what placing, breaking and
 * right-clicking spawners with spawn eggs does. onEnable fills in the config, opens the database,
 * registers crafting recipes and creates the BreakListener, which handles block, interact, spawn
 * and death events. Each tracked spawner is a row of block coordinates, world name and a changed
 * flag. The listener reads getSpawners and isChanged to decide drops, whether pig spawns are
 * cancelled, and whether mobs from tracked spawners keep their experience and items. Permission
 * checks go through hasPermission, which the usePermissions setting can turn off.
 */
package com.fenbetra.spawnerexp;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class SpawnerEXP extends JavaPlugin {
	/**
	 * Created on first use by log(), so logging works even before onEnable runs.
	 */
	Logger log;
	Listener listener;

	/**
	 * Opened in onEnable and shared by every database method; stat is also used by getSpawners and
	 * createTables, and both are closed in onDisable.
	 */
	Connection conn;
	Statement stat;

	FileConfiguration config;

	/**
	 * UUID strings of mobs that spawned near a tracked spawner; added in onCreatureSpawn and
	 * removed only in onEntityDeath.
	 */
	List<String> pSpawnerEntities;

	public void onDisable() {
		try {
			// The statement is closed before the connection it came from; an SQLException is
			// swallowed so the disable message is still logged.
			if (stat != null) stat.close();
			if (conn != null) conn.close();
		} catch (SQLException e) {
		}
		log("v" + this.getDescription().getVersion() + "is now disabled.");
	}

	public void onEnable() {
		this.pSpawnerEntities = new ArrayList<String>();
		if (getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
			log("using PermissionsEx!");
		}
		// Loads the file first so the lines below can read any values already saved there.
		this.relConfig();

		// Each key is written back with its current value so missing keys land in the saved file;
		// getBoolean yields false for a missing key, so those flags default to false.
		config.set("Version", this.getDescription().getVersion());
		config.set("disableInCreativeMode",
				config.getBoolean("disableInCreativeMode"));
		config.set("disableSpawnerCrafting",
				config.getBoolean("disableSpawnerCrafting"));
		config.set("dropSpawnerOnBreak",
				config.getBoolean("dropSpawnerOnBreak"));
		// A missing or zero value reads as 0 and is replaced, e.g. no spawnerExpMin gives 300 and
		// no spawnerExpMax gives 600.
		config.set("spawnerExpMin", (config.getInt("spawnerExpMin") == 0 ? 300
				: config.getInt("spawnerExpMin")));
		config.set("spawnerExpMax", (config.getInt("spawnerExpMax") == 0 ? 600
				: config.getInt("spawnerExpMax")));
		
		config.set("dropSpawnerTypeEgg", config.getBoolean("dropSpawnerTypeEgg"));
		// get() is checked for null here because this flag must default to true, which getBoolean
		// alone cannot tell apart from a saved false.
		if (config.get("usePermissions") == null) config.set("usePermissions", true);
		else config.set("usePermissions", config.getBoolean("usePermissions"));

		saveConfig();

		// Reloads after saving so the config field reflects the file just written.
		this.relConfig();

		try {
			// Loads the SQLite JDBC driver; any failure in this block disables the plugin and
			// returns early, so no recipes or listener are registered.
			Class.forName("org.sqlite.JDBC");
			File d = new File(getDataFolder().getCanonicalPath()
					+ "/spawners.db");
			// Creates an empty database file only if none exists; an existing file is left as it
			// is.
			d.createNewFile();
			conn = DriverManager.getConnection("jdbc:sqlite:"
					+ getDataFolder().getCanonicalPath() + "/spawners.db");
			// Auto-commit makes each insert, update and delete persist as soon as it runs.
			conn.setAutoCommit(true);
			stat = conn.createStatement();
			this.createTables();
		} catch (SQLException e) {
			log("error in the sql: " + e.getMessage());
			getServer().getPluginManager().disablePlugin(this);
			return;
		} catch (IOException e) {
			log("error in the creation of the database! " + e.getMessage());
			getServer().getPluginManager().disablePlugin(this);
			return;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// Spawner recipe: eight iron bars around one redstone.
		ShapedRecipe spawner = new ShapedRecipe(new ItemStack(
				Material.MOB_SPAWNER, 1));
		spawner.shape(new String[] { "###", "#c#", "###" });
		spawner.setIngredient('#', Material.IRON_FENCE);
		spawner.setIngredient('c', Material.REDSTONE);

		// Each egg recipe puts eight of one ingredient around a spawn egg; the output damage
		// values are the ones EntityTypeFromEgg maps, e.g. 50 to CREEPER with sulphur.
		ShapedRecipe creeper = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 50));
		creeper.shape(new String[] { "###", "#c#", "###" });
		creeper.setIngredient('#', Material.SULPHUR);
		creeper.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe skelet = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 51));
		skelet.shape(new String[] { "###", "#c#", "###" });
		skelet.setIngredient('#', Material.BONE);
		skelet.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe spider = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1,
				(short) 52));
		spider.shape(new String[] { "###", "#c#", "###" });
		spider.setIngredient('#', Material.STRING);
		spider.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe zombie = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1,
				(short) 54));
		zombie.shape(new String[] { "###", "#c#", "###" });
		zombie.setIngredient('#', Material.ROTTEN_FLESH);
		zombie.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe slime = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 55));
		slime.shape(new String[] { "###", "#c#", "###" });
		slime.setIngredient('#', Material.SLIME_BALL);
		slime.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe ghast = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 56));
		ghast.shape(new String[] { "###", "#c#", "###" });
		ghast.setIngredient('#', Material.GHAST_TEAR);
		ghast.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe zombiepig = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 57));
		zombiepig.shape(new String[] { "###", "#c#", "###" });
		zombiepig.setIngredient('#', Material.GOLD_NUGGET);
		zombiepig.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe enderman = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 58));
		enderman.shape(new String[] { "###", "#c#", "###" });
		enderman.setIngredient('#', Material.ENDER_PEARL);
		enderman.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe cavespider = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 59));
		cavespider.shape(new String[] { "###", "#c#", "###" });
		cavespider.setIngredient('#', Material.SPIDER_EYE);
		cavespider.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe blaze = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 61));
		blaze.shape(new String[] { "###", "#c#", "###" });
		blaze.setIngredient('#', Material.BLAZE_ROD);
		blaze.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe mcube = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 62));
		mcube.shape(new String[] { "###", "#c#", "###" });
		mcube.setIngredient('#', Material.MAGMA_CREAM);
		mcube.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe pig = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 90));
		pig.shape(new String[] { "###", "#c#", "###" });
		pig.setIngredient('#', Material.PORK);
		pig.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe sheep = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 91));
		sheep.shape(new String[] { "###", "#c#", "###" });
		sheep.setIngredient('#', Material.WOOL);
		sheep.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe cow = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 92));
		cow.shape(new String[] { "###", "#c#", "###" });
		cow.setIngredient('#', Material.RAW_BEEF);
		cow.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe chicken = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1,
				(short) 93));
		chicken.shape(new String[] { "###", "#c#", "###" });
		chicken.setIngredient('#', Material.RAW_CHICKEN);
		chicken.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe ocelot = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 98));
		ocelot.shape(new String[] { "###", "#c#", "###" });
		ocelot.setIngredient('#', Material.RAW_FISH);
		ocelot.setIngredient('c', Material.MONSTER_EGG);

		ShapedRecipe wolf = new ShapedRecipe(new ItemStack(Material.MONSTER_EGG, 1, (short) 95));
		// Wool with data value 8 in the corners and bones on the edges around an egg.
		wolf.shape(new String[] { "#B#", "BcB", "#B#" });
		wolf.setIngredient('#', Material.WOOL, 8);
		wolf.setIngredient('c', Material.MONSTER_EGG);
		wolf.setIngredient('B', Material.BONE);

		Server s = this.getServer();
		// The spawner recipe is added only while crafting is not disabled in the config.
		if (!config.getBoolean("disableSpawnerCrafting")) {
			getServer().addRecipe(spawner);
		}
		s.addRecipe(skelet);
		s.addRecipe(creeper);
		s.addRecipe(spider);
		s.addRecipe(zombie);
		s.addRecipe(slime);
		s.addRecipe(ghast);
		s.addRecipe(zombiepig);
		s.addRecipe(enderman);
		s.addRecipe(cavespider);
		s.addRecipe(blaze);
		s.addRecipe(mcube);
		s.addRecipe(pig);
		s.addRecipe(sheep);
		s.addRecipe(cow);
		s.addRecipe(chicken);
		s.addRecipe(ocelot);
		s.addRecipe(wolf);

		// The BreakListener constructor registers itself with the plugin manager, so creating it
		// is enough to start receiving events.
		this.listener = new BreakListener(this);
		
		log("v"+this.getDescription().getVersion()+" is now enabled.");
	}

	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("spawnerexp")) {
			// Only a non-player sender with exactly one argument triggers an action; other calls
			// still return true, so no usage message is shown.
			if (args.length == 1 && !(sender instanceof Player)) {
				if (args[0].equalsIgnoreCase("purge")) {
					try {
						// Dropping the table and recreating it empty clears every tracked spawner.
						this.purgeSpawners();
						this.createTables();
						this.log("Spawners purged!");
					} catch (SQLException e) {
						sender.sendMessage("Error during purge: "
								+ e.getMessage());
					}
				} else if (args[0].equalsIgnoreCase("dump")) {
					try {
						// Chooses singular wording when exactly one row is stored, e.g. "There is
						// 1 spawner".
						String v = "are", n = "spawners";
						if (this.getSpawners().size() == 1) {
							v = "is";
							n = "spawner";
						}
						String app = "";
						sender.sendMessage("There " + v + " "
								+ this.getSpawners().size() + " " + n
								+ " in the database.");
						for (Location l : this.getSpawners()) {
							// A spawner whose changed flag is false is listed as disabled.
							if (this.isChanged(l))
								app = "";
							else
								app = " (disabled)";
							// Prints the spawner's creature type when the block is still a
							// spawner, otherwise the block's current material.
							sender.sendMessage("(X: "
									+ l.getBlockX()
									+ ", Y: "
									+ l.getBlockY()
									+ ", Z: "
									+ l.getBlockZ()
									+ ") of type "
									+ (l.getWorld().getBlockAt(l).getState() instanceof CreatureSpawner ? ((CreatureSpawner) l.getWorld()
											.getBlockAt(l).getState())
											.getSpawnedType().getName() : l.getWorld().getBlockAt(l).getType()) + app);
						}
						return true;
					} catch (SQLException e) {
						log("error in dump: " + e.getMessage());
					}
				} else if (args[0].equalsIgnoreCase("reload")) {
					this.relConfig();
					this.log("Reloaded configuration.");
				}
			}

			return true;
		}
		// False is returned only for commands other than spawnerexp.
		return false;
	}

	/**
	 * Inner class, so p and SpawnerEXP.this refer to the same plugin instance.
	 */
	class BreakListener implements Listener {
		SpawnerEXP p;

		public BreakListener(SpawnerEXP plugin) {
			this.p = plugin;
			this.p.getServer().getPluginManager().registerEvents(this, plugin);
		}

		/**
		 * HIGHEST priority runs after lower-priority handlers, so their cancellations are seen
		 * here. A permitted placement stores a row with changed set to false.
		 */
		@EventHandler(priority = EventPriority.HIGHEST)
		public void onBlockPlace(BlockPlaceEvent e) throws SQLException {
			if (!e.isCancelled() && e.getBlock().getType().equals(Material.MOB_SPAWNER)) {
				if (!SpawnerEXP.this.hasPermission(e.getPlayer(),
						"spawnerexp.placespawner")) {
					e.setCancelled(true);
				} else
					this.p.addSpawner(e.getBlock().getLocation());
			}
		}

		@EventHandler(priority = EventPriority.HIGHEST)
		public void onBlockBreak(BlockBreakEvent e) throws SQLException {
			Block b = e.getBlock();
			// A cancelled break writes the block's current state back to the world and skips all
			// drops.
			if (e.isCancelled()) {
				b.getState().update();
				return;
			}

			// Spawners with no row in the table are handled here; contains works because both
			// sides are block locations with whole-number coordinates.
			if (b.getType().equals(Material.MOB_SPAWNER)
					&& !this.p.getSpawners()
							.contains(e.getBlock().getLocation())) {
				// Returning here also skips the spawner item drop at the end of the method.
				if (this.p.config.getBoolean("disableInCreativeMode") && e.getPlayer().getGameMode()
						.equals(GameMode.CREATIVE)) return;

				Player pl = e.getPlayer();
				World w = pl.getWorld();
				Location l = e.getBlock().getLocation();
				// Random experience in [min, max), truncated; e.g. min 300, max 600 and a random
				// of 0.5 give 450.
				int xpToAdd = (int) (Math.random()
						* (this.p.config.getInt("spawnerExpMax") - this.p.config
								.getInt("spawnerExpMin")) + this.p.config
						.getInt("spawnerExpMin"));
				// (int)(random * 3) is 0, 1 or 2, so 3 to 5 iron bars drop.
				if (SpawnerEXP.this
						.hasPermission(pl, "spawnerexp.drop.ironbars")
						|| SpawnerEXP.this.hasPermission(pl,
								"spawnerexp.drop.*"))
					w.dropItem(
							l,
							new ItemStack(Material.IRON_FENCE, (int) (Math
									.random() * 3) + 3));
				if (SpawnerEXP.this.hasPermission(pl, "spawnerexp.drop.exp")
						|| SpawnerEXP.this.hasPermission(pl,
								"spawnerexp.drop.*")) {
					// Four orbs of xpToAdd / 4 each; integer division loses the remainder, e.g.
					// 450 gives four orbs of 112, 448 in total.
					w.spawn(l, ExperienceOrb.class)
							.setExperience(xpToAdd / 4);
					w.spawn(l, ExperienceOrb.class)
							.setExperience(xpToAdd / 4);
					w.spawn(l, ExperienceOrb.class)
							.setExperience(xpToAdd / 4);
					w.spawn(l, ExperienceOrb.class)
							.setExperience(xpToAdd / 4);
				}
				// With dropSpawnerTypeEgg off, a permitted player gets a plain egg with no damage
				// value.
				if ((SpawnerEXP.this.hasPermission(pl, "spawnerexp.drop.egg")
						|| SpawnerEXP.this.hasPermission(pl, "spawnerexp.drop.*")) && !this.p.config.getBoolean("dropSpawnerTypeEgg")) {
						b.getLocation()
						.getWorld()
						.dropItemNaturally(
								b.getLocation(),
								new ItemStack(
										Material.MONSTER_EGG,
										1));
				} else if (!pl.getGameMode().equals(GameMode.CREATIVE)) {
					// With dropSpawnerTypeEgg on, a non-creative player with permission gets an
					// egg of the spawner's creature; damageOfEntityType returns 0 for types it
					// does not list.
					if (this.p.config.getBoolean("dropSpawnerTypeEgg") && (SpawnerEXP.this.hasPermission(pl, "spawnerexp.drop.egg")
							|| SpawnerEXP.this.hasPermission(pl, "spawnerexp.drop.*"))) {
					b.getLocation()
							.getWorld()
							.dropItemNaturally(
									b.getLocation(),
									new ItemStack(
											Material.MONSTER_EGG,
											1,
											damageOfEntityType(((CreatureSpawner) b
													.getState())
													.getSpawnedType())));
					}
				}
			}
			
			// Tracked spawners return an egg of their current type only if the changed flag is
			// set; the row is deleted either way.
			if (b.getType().equals(Material.MOB_SPAWNER)
					&& this.p.getSpawners().contains(
							e.getBlock().getLocation())) {
				if (this.p.isChanged(e.getBlock().getLocation()))
					b.getLocation()
							.getWorld()
							.dropItemNaturally(
									b.getLocation(),
									new ItemStack(
											Material.MONSTER_EGG,
											1,
											damageOfEntityType(((CreatureSpawner) b
													.getState())
													.getSpawnedType())));
				this.p.removeSpawner(e.getBlock().getLocation());
			}
			
			// Applies to tracked and untracked spawners alike, after the branches above.
			if (b.getType().equals(Material.MOB_SPAWNER)
					&& this.p.config
							.getBoolean("dropSpawnerOnBreak")
					&& (SpawnerEXP.this.hasPermission(e.getPlayer(),
							"spawnerexp.drop.spawner") || SpawnerEXP.this
							.hasPermission(e.getPlayer(), "spawnerexp.drop.*")))
				b.getLocation().getWorld()
						.dropItemNaturally(b.getLocation(), new ItemStack(Material.MOB_SPAWNER, 1));
		}

		@EventHandler
		public void onPlayerInteract(PlayerInteractEvent e) throws SQLException {
			if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
				if (e.getPlayer().getItemInHand().getType()
						.equals(Material.MONSTER_EGG)) {
					if (e.getClickedBlock().getType()
							.equals(Material.MOB_SPAWNER)) {
						CreatureSpawner c = (CreatureSpawner) e
								.getClickedBlock().getState();
						// EntityTypeFromEgg returns null for damage values it does not map; a null
						// type differs from any spawner type, so changed is then true.
						EntityType ct = EntityTypeFromEgg(e.getPlayer()
								.getItemInHand().getDurability());
						boolean changed = ct != c.getSpawnedType();
						// A real type change, or a pig egg on a pig spawner not yet flagged
						// changed, needs the matching change permission; canChange returns false
						// for null unless spawnerexp.change.* is held.
						if ((changed || (ct != null
								&& ct == EntityType.PIG && !this.p
								.isChanged(e.getClickedBlock().getLocation())))
								&& !(canChange(
										e.getPlayer(),
										EntityTypeFromEgg(e.getPlayer()
												.getItemInHand()
												.getDurability())))) {
							e.getPlayer().sendMessage(
									ChatColor.RED
											+ "You may not change spawners to this creature type.");
							e.setCancelled(true);
							return;
						}
						// When an already changed spawner is switched to another type, the egg of
						// its previous type is dropped back.
						if (ct != null && ct != c.getSpawnedType()
								&& this.p.isChanged(e.getClickedBlock()
										.getLocation()))
							e.getClickedBlock()
									.getWorld()
									.dropItemNaturally(
											e.getClickedBlock().getLocation(),
											new ItemStack(
													Material.MONSTER_EGG,
													1,
													damageOfEntityType(c
															.getSpawnedType())));
						// A null type keeps the spawner's current creature.
						c.setSpawnedType(ct != null ? ct : c.getSpawnedType());
						// The egg is consumed only for a real change or for a pig egg that
						// activates an unchanged spawner; amount 1 becomes 0.
						if ((ct != null && changed)
								|| (ct != null && ct == EntityType.PIG && !this.p
										.isChanged(e.getClickedBlock()
												.getLocation()))) {
							ItemStack item = e.getPlayer().getItemInHand();
							item.setAmount(e.getPlayer().getItemInHand()
									.getAmount() - 1);
							e.getPlayer().getInventory()
									.setItemInHand(item);
							// Untracked spawners get a row first, because setChanged only updates
							// existing rows.
							if (!SpawnerEXP.this.getSpawners().contains(
									e.getClickedBlock().getLocation()))
								SpawnerEXP.this.addSpawner(e.getClickedBlock()
										.getLocation());
							try {
								this.p.setChanged(e.getClickedBlock()
										.getLocation());
							} catch (SQLException e1) {
							}
							e.getClickedBlock().getState().update();
						}
						// Cancelling stops the egg's normal use on the spawner block.
						e.setCancelled(true);
					}
					// Runs for an egg used on any clicked block, not just spawners, and cancels
					// when the player's game mode lacks the permission for that egg.
					if (!isCreatureTypeAllowed(e.getPlayer(), e.getPlayer()
							.getItemInHand().getDurability(), e.getPlayer()
							.getGameMode()))
						e.setCancelled(true);
				}
			}
		}

		@EventHandler
		public void onCreatureSpawn(CreatureSpawnEvent e) {
			// A pig from a spawner is cancelled when the nearest pig spawner is tracked but not
			// yet changed; a null nearest spawner is never contained in the list.
			if (e.getEntityType().equals(EntityType.PIG)
					&& e.getSpawnReason().equals(CreatureSpawnEvent.SpawnReason.SPAWNER)) {
				try {
					if (this.p
							.getSpawners()
							.contains(
									this.p.getNearestSpawner(e.getLocation(), e
											.getLocation().getWorld(), true))) {
						if (!this.p.isChanged(this.p.getNearestSpawner(
								e.getLocation(), e.getLocation().getWorld(),
								true)))
							e.setCancelled(true);
					}
				} catch (SQLException e1) {
				}
			}
			// Any spawner-made mob whose nearest spawner of any type is tracked is recorded for
			// onEntityDeath; this block runs whether or not the event was cancelled above.
			if (e.getSpawnReason().equals(CreatureSpawnEvent.SpawnReason.SPAWNER)) {
				try {
					if (this.p.getSpawners().contains(
							getNearestSpawner(e.getLocation(), e.getLocation()
									.getWorld(), false)))
						pSpawnerEntities.add(e.getEntity().getUniqueId()
								.toString());
				} catch (SQLException e1) {
				}
			}
		}

		@EventHandler
		public void onEntityDeath(EntityDeathEvent e) {
			if (pSpawnerEntities.contains(e.getEntity().getUniqueId()
					.toString())) {
				// Only kills by a player are filtered; the UUID is removed whether or not there
				// was a killer.
				if (e.getEntity().getKiller() != null) {
					if (!hasPermission(e.getEntity().getKiller(),
							"spawnerexp.spawnerexp"))
						e.setDroppedExp(0);
					if (!hasPermission(e.getEntity().getKiller(),
							"spawnerexp.spawnerdrops"))
						e.getDrops().clear();
				}
				pSpawnerEntities.remove(e.getEntity().getUniqueId().toString());
			}
		}
	}

	/**
	 * Scans x and y from -8 to +7 and z from -4 to +3 around the block position, 2048 blocks, and
	 * keeps the spawner with the smallest squared distance; a tie keeps the one found first. With
	 * pig set, only pig spawners count; null means none found.
	 */
	public Location getNearestSpawner(Location loca, World w, boolean pig) {
		Location c = null;
		for (int x = loca.getBlockX() - 8; x < loca.getBlockX() + 8; x++) {
			for (int y = loca.getBlockY() - 8; y < loca.getBlockY() + 8; y++) {
				for (int z = loca.getBlockZ() - 4; z < loca.getBlockZ() + 4; z++) {
					if (w.getBlockAt(x, y, z).getType()
							.equals(Material.MOB_SPAWNER)
							&& (!pig || ((CreatureSpawner) w.getBlockAt(x, y, z).getState())
									.getSpawnedType().equals(EntityType.PIG))) {
						if (c == null || loca.distanceSquared(new Location(w, x, y, z)) < loca.distanceSquared(c))
							c = new Location(w, x, y, z);
					}
				}
			}
		}
		return c;
	}

	/**
	 * Maps the egg damage values used by the recipes to creature types; any other value returns
	 * null. For each listed value it is the inverse of damageOfEntityType.
	 */
	public EntityType EntityTypeFromEgg(short damage) {
		switch (damage) {
		case 50:
			return EntityType.CREEPER;
		case 51:
			return EntityType.SKELETON;
		case 52:
			return EntityType.SPIDER;
		case 54:
			return EntityType.ZOMBIE;
		case 55:
			return EntityType.SLIME;
		case 56:
			return EntityType.GHAST;
		case 57:
			return EntityType.PIG_ZOMBIE;
		case 120:
			return EntityType.VILLAGER;
		case 58:
			return EntityType.ENDERMAN;
		case 59:
			return EntityType.CAVE_SPIDER;
		case 95:
			return EntityType.WOLF;
		case 61:
			return EntityType.BLAZE;
		case 62:
			return EntityType.MAGMA_CUBE;
		case 90:
			return EntityType.PIG;
		case 91:
			return EntityType.SHEEP;
		case 92:
			return EntityType.COW;
		case 93:
			return EntityType.CHICKEN;
		case 96:
			return EntityType.MUSHROOM_COW;
		case 98:
			return EntityType.OCELOT;

		default:
			return null;
		}
	}

	/**
	 * Returns the egg damage value for a type, e.g. SKELETON gives 51; types not listed, and null,
	 * give 0.
	 */
	public short damageOfEntityType(EntityType c) {
		if (c == EntityType.CREEPER)
			return 50;

		if (c == EntityType.SKELETON)
			return 51;

		if (c == EntityType.SPIDER)
			return 52;

		if (c == EntityType.ZOMBIE)
			return 54;

		if (c == EntityType.SLIME)
			return 55;

		if (c == EntityType.GHAST)
			return 56;

		if (c == EntityType.PIG_ZOMBIE)
			return 57;

		if (c == EntityType.ENDERMAN)
			return 58;

		if (c == EntityType.CAVE_SPIDER)
			return 59;

		if (c == EntityType.BLAZE)
			return 61;

		if (c == EntityType.MAGMA_CUBE)
			return 62;

		if (c == EntityType.PIG)
			return 90;

		if (c == EntityType.SHEEP)
			return 91;

		if (c == EntityType.COW)
			return 92;

		if (c == EntityType.CHICKEN)
			return 93;

		if (c == EntityType.WOLF)
			return 95;

		if (c == EntityType.MUSHROOM_COW)
			return 96;

		if (c == EntityType.OCELOT)
			return 98;

		if (c == EntityType.VILLAGER)
			return 120;

		return 0;
	}

	/**
	 * SURVIVAL uses the survival nodes, and every other game mode uses the creative ones. A
	 * wildcard node allows all; damage values not listed here, such as 96, fall through to false.
	 */
	public boolean isCreatureTypeAllowed(Player p, short damage, GameMode g) {
		if (!this.config.getBoolean("usePermissions"))
			return true;
		if (g.equals(GameMode.SURVIVAL)) {
			if (hasPermission(p, "spawnerexp.use.survival.*"))
				return true;
			switch (damage) {
			case 50:
				return hasPermission(p, "spawnerexp.use.survival.creeper");
			case 51:
				return hasPermission(p, "spawnerexp.use.survival.skeleton");
			case 52:
				return hasPermission(p, "spawnerexp.use.survival.spider");
			case 54:
				return hasPermission(p, "spawnerexp.use.survival.zombie");
			case 55:
				return hasPermission(p, "spawnerexp.use.survival.slime");
			case 56:
				return hasPermission(p, "spawnerexp.use.survival.ghast");
			case 57:
				return hasPermission(p, "spawnerexp.use.survival.zombiepig");
			case 58:
				return hasPermission(p, "spawnerexp.use.survival.enderman");
			case 59:
				return hasPermission(p, "spawnerexp.use.survival.cavespider");
			case 61:
				return hasPermission(p, "spawnerexp.use.survival.blaze");
			case 62:
				return hasPermission(p, "spawnerexp.use.survival.magmacube");
			case 90:
				return hasPermission(p, "spawnerexp.use.survival.pig");
			case 91:
				return hasPermission(p, "spawnerexp.use.survival.sheep");
			case 92:
				return hasPermission(p, "spawnerexp.use.survival.cow");
			case 93:
				return hasPermission(p, "spawnerexp.use.survival.chicken");
			case 95:
				return hasPermission(p, "spawnerexp.use.survival.wolf");
			case 98:
				return hasPermission(p, "spawnerexp.use.survival.ocelot");
			case 120:
				return hasPermission(p, "spawnerexp.use.survival.villager");
			}
		} else {
			if (hasPermission(p, "spawnerexp.use.creative.*"))
				return true;
			switch (damage) {
			case 50:
				return hasPermission(p, "spawnerexp.use.creative.creeper");
			case 51:
				return hasPermission(p, "spawnerexp.use.creative.skeleton");
			case 52:
				return hasPermission(p, "spawnerexp.use.creative.spider");
			case 54:
				return hasPermission(p, "spawnerexp.use.creative.zombie");
			case 55:
				return hasPermission(p, "spawnerexp.use.creative.slime");
			case 56:
				return hasPermission(p, "spawnerexp.use.creative.ghast");
			case 57:
				return hasPermission(p, "spawnerexp.use.creative.zombiepig");
			case 58:
				return hasPermission(p, "spawnerexp.use.creative.enderman");
			case 59:
				return hasPermission(p, "spawnerexp.use.creative.cavespider");
			case 61:
				return hasPermission(p, "spawnerexp.use.creative.blaze");
			case 62:
				return hasPermission(p, "spawnerexp.use.creative.magmacube");
			case 90:
				return hasPermission(p, "spawnerexp.use.creative.pig");
			case 91:
				return hasPermission(p, "spawnerexp.use.creative.sheep");
			case 92:
				return hasPermission(p, "spawnerexp.use.creative.cow");
			case 93:
				return hasPermission(p, "spawnerexp.use.creative.chicken");
			case 95:
				return hasPermission(p, "spawnerexp.use.creative.wolf");
			case 98:
				return hasPermission(p, "spawnerexp.use.creative.ocelot");
			case 120:
				return hasPermission(p, "spawnerexp.use.creative.villager");
			}
		}
		return false;
	}

	/**
	 * The table has no uniqueness constraint, so a second call for the same block adds a second
	 * row.
	 */
	public void addSpawner(Location l) throws SQLException {
		PreparedStatement sql = conn.prepareStatement("INSERT INTO spawners (x, y, z, world, changed) VALUES (?,?,?,?,?);");
		sql.setInt(1, l.getBlockX());
		sql.setInt(2, l.getBlockY());
		sql.setInt(3, l.getBlockZ());
		sql.setString(4, l.getWorld().getName());
		sql.setBoolean(5, false);
		sql.execute();
		sql.close();
	}

	/**
	 * Reads every row through the shared statement; a world name no loaded world matches gives a
	 * Location with a null world from getServer().getWorld.
	 */
	public List<Location> getSpawners() throws SQLException {
		List<Location> l = new ArrayList<Location>();
		String select = "SELECT * FROM spawners;";
		ResultSet res = stat.executeQuery(select);
		while (res.next()) {
			l.add(new Location(this.getServer()
					.getWorld(res.getString("world")), res.getInt("x"), res
					.getInt("y"), res.getInt("z")));
		}
		res.close();
		return l;
	}

	/**
	 * True if any row for the block has the flag set; a block with no row gives false.
	 */
	public boolean isChanged(Location l) throws SQLException {
		String select = "SELECT * FROM spawners WHERE x=? AND y=? AND z=? AND world=?;";
		PreparedStatement sql = conn.prepareStatement(select);
		sql.setInt(1, l.getBlockX());
		sql.setInt(2, l.getBlockY());
		sql.setInt(3, l.getBlockZ());
		sql.setString(4, l.getWorld().getName());
		ResultSet res = sql.executeQuery();
		boolean ret = false;
		while (res.next()) {
			if (res.getBoolean("changed"))
				ret = true;
		}
		res.close();
		sql.close();
		return ret;
	}

	/**
	 * Updates every row for the block; with no row, nothing changes.
	 */
	public void setChanged(Location l) throws SQLException {
		PreparedStatement sql = conn.prepareStatement("UPDATE spawners SET changed=? WHERE x=? AND y=? AND z=? AND world=?;");
		sql.setBoolean(1, true);
		sql.setInt(2, l.getBlockX());
		sql.setInt(3, l.getBlockY());
		sql.setInt(4, l.getBlockZ());
		sql.setString(5, l.getWorld().getName());
		sql.executeUpdate();
		sql.close();
	}

	/**
	 * Deletes every row for the block, duplicates included.
	 */
	public void removeSpawner(Location l) throws SQLException {
		String delete = "DELETE FROM spawners WHERE x=? AND y=? AND z=? AND world=?;";
		PreparedStatement sql = conn.prepareStatement(delete);
		sql.setInt(1, l.getBlockX());
		sql.setInt(2, l.getBlockY());
		sql.setInt(3, l.getBlockZ());
		sql.setString(4, l.getWorld().getName());
		sql.executeUpdate();
		sql.close();
	}

	/**
	 * Drops the whole table; createTables must run before any other database method is used again.
	 */
	public void purgeSpawners() throws SQLException {
		String delete = "DROP TABLE spawners;";
		PreparedStatement sql = conn.prepareStatement(delete);
		sql.executeUpdate();
		sql.close();
	}

	public void createTables() throws SQLException {
		// IF NOT EXISTS lets this run at each enable and after a purge without an error when the
		// table already exists.
		stat.executeUpdate("CREATE TABLE IF NOT EXISTS spawners (x integer, y integer, z integer, world TEXT, changed boolean);");
	}

	public void log(String s) {
		if (this.log == null) {
			this.log = Logger.getLogger("Minecraft");
		}
		this.log.info("[SpawnerEXP] " + s);
	}

	/**
	 * With usePermissions off, every node is granted to every player.
	 */
	public boolean hasPermission(Player p, String permission) {
		if (this.config.getBoolean("usePermissions"))
			return this.hPerm(p, permission);
		else
			return true;
	}

	/**
	 * Uses PermissionsEx when that plugin is enabled, otherwise Bukkit's own permission check;
	 * spawnerexp.* grants any node in both cases.
	 */
	public boolean hPerm(Player p, String perm) {
		if (getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
			PermissionManager permissions = PermissionsEx.getPermissionManager();
			if (permissions.has(p, perm) || permissions.has(p, "spawnerexp.*")) {
				return true;
			}
		} else if (p.hasPermission(perm) || p.hasPermission("spawnerexp.*")) {
			return true;
		}
		return false;
	}

	/**
	 * The wildcard is checked first; null and types without a node here, such as MUSHROOM_COW,
	 * return false.
	 */
	public boolean canChange(Player p, EntityType c) {
		if (hasPermission(p, "spawnerexp.change.*"))
			return true;
		if (c == EntityType.CREEPER)
			return hasPermission(p, "spawnerexp.change.creeper");
		if (c == EntityType.SKELETON)
			return hasPermission(p, "spawnerexp.change.skeleton");
		if (c == EntityType.SPIDER)
			return hasPermission(p, "spawnerexp.change.spider");
		if (c == EntityType.ZOMBIE)
			return hasPermission(p, "spawnerexp.change.zombie");
		if (c == EntityType.SLIME)
			return hasPermission(p, "spawnerexp.change.slime");
		if (c == EntityType.GHAST)
			return hasPermission(p, "spawnerexp.change.ghast");
		if (c == EntityType.PIG_ZOMBIE)
			return hasPermission(p, "spawnerexp.change.pigzombie");
		if (c == EntityType.ENDERMAN)
			return hasPermission(p, "spawnerexp.change.enderman");
		if (c == EntityType.CAVE_SPIDER)
			return hasPermission(p, "spawnerexp.change.cavespider");
		if (c == EntityType.BLAZE)
			return hasPermission(p, "spawnerexp.change.blaze");
		if (c == EntityType.MAGMA_CUBE)
			return hasPermission(p, "spawnerexp.change.magmacube");
		if (c == EntityType.PIG)
			return hasPermission(p, "spawnerexp.change.pig");
		if (c == EntityType.SHEEP)
			return hasPermission(p, "spawnerexp.change.sheep");
		if (c == EntityType.COW)
			return hasPermission(p, "spawnerexp.change.cow");
		if (c == EntityType.CHICKEN)
			return hasPermission(p, "spawnerexp.change.chicken");
		if (c == EntityType.VILLAGER)
			return hasPermission(p, "spawnerexp.change.villager");
		if (c == EntityType.OCELOT)
			return hasPermission(p, "spawnerexp.change.ocelot");
		if (c == EntityType.WOLF)
			return hasPermission(p, "spawnerexp.change.wolf");
		return false;
	}

	/**
	 * Replaces the config field with the freshly reloaded file, and adds the spawner recipe again
	 * on each call while crafting is enabled.
	 */
	public void relConfig() {
		this.reloadConfig();
		this.config = this.getConfig();
		if (!config.getBoolean("disableSpawnerCrafting")) {
			ShapedRecipe spawner = new ShapedRecipe(new ItemStack(
					Material.MOB_SPAWNER, 1));
			spawner.shape(new String[] { "###", "#c#", "###" });
			spawner.setIngredient('#', Material.IRON_FENCE);
			spawner.setIngredient('c', Material.REDSTONE);
			getServer().addRecipe(spawner);
		}
	}

	/**
	 * Returns false for every player and block.
	 */
	public boolean checkProtection(Player p, Block b) {
		return false;
	}

}
