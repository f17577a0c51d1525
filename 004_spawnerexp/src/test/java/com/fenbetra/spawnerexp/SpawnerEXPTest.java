/*
 * Checks the plugin end to end against a server booted over a temporary folder, sometimes with
 * PermissionsEx loaded first. Tests drive the server with console commands and compare the
 * captured output, the saved config, and the rows of the SQLite file spawners.db. start writes
 * config.yml, plus permissions.yml when permissionsEx is set, then keeps the loaded plugin so
 * listeners can be registered under it. run captures one batch of output, rows reads the database
 * directly, and stop closes the server after each test. A restart inside a test reuses the folder,
 * so rows survive it.
 */
package com.fenbetra.spawnerexp;

import static org.bukkit.ChatColor.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.tehkode.permissions.bukkit.PermissionsEx;

// Starts release 004 in the stand-in server by its own classes and plugin.yml, and drives it by console lines.
public class SpawnerEXPTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	/**
	 * Set by start; the cancelling listener is registered under it.
	 */
	JavaPlugin plugin;
	/**
	 * Null unless a test sets it before start; it then holds the YAML for PermissionsEx.
	 */
	String permissionsEx;

	// With permissionsEx set, the PermissionsEx stand-in is started first, with that as its permissions.yml.
	void start(String... config) throws Exception {
		write("plugins/SpawnerEXP/config.yml", config);
		server = new Server(folder.getRoot(), new PrintStream(out, true));
		if (permissionsEx != null) {
			write("plugins/PermissionsEx/permissions.yml", permissionsEx);
			// Loads PermissionsEx from where its class was loaded, ahead of SpawnerEXP, so it is
			// present when SpawnerEXP enables.
			server.getPluginManager().loadPlugin(new File(PermissionsEx.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		plugin = server.getPluginManager().loadPlugin(new File("target/classes"));
	}

	/**
	 * Creates parent directories, then writes each line with a newline, replacing any earlier
	 * file.
	 */
	void write(String path, String... lines) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		for (String line : lines) writer.write(line + "\n");
		writer.close();
	}

	String run(String... lines) {
		// Cleared first, so enable messages and earlier batches stay out of the result.
		out.reset();
		for (String line : lines) server.console(line);
		return out.toString();
	}

	// The rows of spawners.db, each as "x y z world changed;".
	String rows() throws Exception {
		// Each call opens and closes its own connection to the plugin's file.
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(folder.getRoot(), "plugins/SpawnerEXP/spawners.db"));
		ResultSet res = conn.createStatement().executeQuery("SELECT * FROM spawners;");
		String rows = "";
		while (res.next()) rows += res.getInt("x") + " " + res.getInt("y") + " " + res.getInt("z") + " " + res.getString("world") + " " + res.getBoolean("changed") + ";";
		conn.close();
		return rows;
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	@Test
	public void enablingWritesTheDefaultsMakesTheTableAndAddsTheRecipes() throws Exception {
		start();
		String config = new String(Files.readAllBytes(new File(folder.getRoot(), "plugins/SpawnerEXP/config.yml").toPath()), "UTF-8");
		// An empty config is saved back with the defaults in this order.
		assertTrue(config.contains("disableInCreativeMode: false\ndisableSpawnerCrafting: false\ndropSpawnerOnBreak: false\nspawnerExpMin: 300\nspawnerExpMax: 600\ndropSpawnerTypeEgg: false\nusePermissions: true\n"));
		assertEquals("", rows());
		String recipes = run("recipes");
		assertTrue(recipes.contains("MOB_SPAWNER:0 x1 from [###, #c#, ###] {#=IRON_FENCE, c=REDSTONE}"));
		// "MONSTER_EGG:" appears only in recipe results, because the egg ingredient prints without
		// data, so this counts 17 egg recipes.
		assertEquals(17, recipes.split("MONSTER_EGG:").length - 1);
		assertTrue(recipes.contains("MONSTER_EGG:98 x1 from [###, #c#, ###] {#=RAW_FISH, c=MONSTER_EGG}"));
		// Not every egg recipe uses the plain ring: this one has WOOL:8 corners and BONE edges
		// around the egg.
		assertTrue(recipes.contains("MONSTER_EGG:95 x1 from [#B#, BcB, #B#] {#=WOOL:8, c=MONSTER_EGG, B=BONE}"));
		assertFalse(out.toString().contains("using PermissionsEx!"));
		out.reset();
		server.stop();
		assertTrue(out.toString().contains("[SpawnerEXP] v4.0"));
		assertTrue(out.toString().contains("now disabled."));
	}

	@Test
	public void startedBesidePermissionsExItSaysSoAndDisabledCraftingLeavesOutTheSpawnerRecipe() throws Exception {
		permissionsEx = "users: {}";
		// An empty user map is enough to get PermissionsEx loaded.
		start("disableSpawnerCrafting: true");
		assertTrue(out.toString().contains("[SpawnerEXP] using PermissionsEx!"));
		// No recipe line names MOB_SPAWNER, so the spawner recipe is left out.
		assertFalse(run("recipes").contains("MOB_SPAWNER"));
	}

	@Test
	public void aDatabaseThatWillNotOpenDisablesThePlugin() throws Exception {
		// A directory sitting where the database file goes makes opening it fail.
		new File(folder.getRoot(), "plugins/SpawnerEXP/spawners.db").mkdirs();
		start();
		assertTrue(out.toString().contains("[SpawnerEXP] error in the sql: "));
		// Placing and breaking after that failure, and the shutdown that follows, must log nothing
		// SEVERE.
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER", "place steve 1 64 1", "break steve 1 64 1");
		server.stop();
		assertFalse(out.toString().contains("SEVERE"));
	}

	@Test
	public void placingASpawnerNeedsTheNodeAndAddsARow() throws Exception {
		start();
		// Without spawnerexp.placespawner the place is cancelled and the block stays AIR.
		assertEquals("BlockPlaceEvent cancelled\nAIR\n", run("give alex MOB_SPAWNER", "place alex 1 64 1", "block 1 64 1"));
		run("perm steve spawnerexp.placespawner", "give steve MOB_SPAWNER", "place steve 1 64 1");
		// One row in world "world", with changed false.
		assertEquals("1 64 1 world false;", rows());
	}

	// What breaking a spawner the world made drops for a player, named after it, with only this node.
	String breakWith(String node) {
		// The node doubles as the player name, so each call uses a new player holding only that
		// node; setblock restores the spawner so calls can follow one another.
		return run("setblock 1 64 1 MOB_SPAWNER", "perm " + node + " " + node, "break " + node + " 1 64 1");
	}

	@Test
	public void breakingAWorldSpawnerDropsWhatTheNodesAndTheReloadedConfigAllow() throws Exception {
		// A range of 400 to 401 lets the orbs be matched exactly as four of 100.
		start("spawnerExpMin: 400", "spawnerExpMax: 401", "disableInCreativeMode: true");
		assertTrue(breakWith("spawnerexp.drop.ironbars").matches("drop IRON_FENCE:0 x[345] at 1 64 1\n"));
		assertEquals("orb 100 xp\norb 100 xp\norb 100 xp\norb 100 xp\n", breakWith("spawnerexp.drop.exp"));
		assertEquals("drop MONSTER_EGG:0 x1 at 1 64 1\n", breakWith("spawnerexp.drop.egg"));
		assertTrue(breakWith("spawnerexp.drop.*").matches("drop IRON_FENCE:0 x[345] at 1 64 1\n(orb 100 xp\n){4}drop MONSTER_EGG:0 x1 at 1 64 1\n"));
		// With disableInCreativeMode true, even every drop node gives nothing in creative.
		assertEquals("", run("gamemode spawnerexp.drop.* creative", "setblock 1 64 1 MOB_SPAWNER", "break spawnerexp.drop.* 1 64 1"));
		// The rewritten config leaves out the experience and creative keys and turns on the type
		// egg and spawner drops.
		write("plugins/SpawnerEXP/config.yml", "usePermissions: true", "dropSpawnerTypeEgg: true", "dropSpawnerOnBreak: true");
		// After reload, a ZOMBIE spawner broken by a player with only the egg and spawner drop
		// nodes drops MONSTER_EGG:54, then the spawner.
		assertEquals("[SpawnerEXP] Reloaded configuration.\ndrop MONSTER_EGG:54 x1 at 1 64 1\ndrop MOB_SPAWNER:0 x1 at 1 64 1\n",
				run("spawnerexp reload", "setblock 1 64 1 MOB_SPAWNER ZOMBIE", "perm steve spawnerexp.drop.egg", "perm steve spawnerexp.drop.spawner", "break steve 1 64 1"));
		// With the creative key gone after reload, a creative break drops the spawner but not the
		// type egg.
		assertEquals("drop MOB_SPAWNER:0 x1 at 1 64 1\n", run("gamemode steve creative", "setblock 1 64 1 MOB_SPAWNER ZOMBIE", "break steve 1 64 1"));
	}

	@Test
	public void breakingAPlayerPlacedSpawnerInCreativeGivesBackTheEggItWasChangedWith() throws Exception {
		start("dropSpawnerOnBreak: true");
		// Two spawners are placed and only the first is changed; the player then switches to
		// creative.
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER 2", "place steve 1 64 1", "place steve 2 64 2", "give steve MONSTER_EGG:54", "click steve 1 64 1", "gamemode steve creative");
		// In creative, the changed spawner still gives back its egg before itself, and the other
		// drops just itself.
		assertEquals("drop MONSTER_EGG:54 x1 at 1 64 1\ndrop MOB_SPAWNER:0 x1 at 1 64 1\ndrop MOB_SPAWNER:0 x1 at 2 64 2\n", run("break steve 1 64 1", "break steve 2 64 2"));
		// Breaking deletes both rows.
		assertEquals("", rows());
	}

	@Test
	public void aBreakThatAnotherPluginCancelledDropsNothingAndLeavesTheSpawner() throws Exception {
		start();
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER", "place steve 1 64 1", "setblock 2 64 2 MOB_SPAWNER ZOMBIE");
		server.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			public void cancel(BlockBreakEvent e) {
				e.setCancelled(true);
			}
		}, plugin);
		// Both breaks are cancelled with no drops, and the world spawner stays ZOMBIE.
		assertEquals("BlockBreakEvent cancelled\nBlockBreakEvent cancelled\nMOB_SPAWNER ZOMBIE\n", run("break steve 1 64 1", "break steve 2 64 2", "block 2 64 2"));
		// The placed spawner keeps its row.
		assertEquals("1 64 1 world false;", rows());
	}

	@Test
	public void anEggChangesASpawnerOnlyToACreatureThePlayerMayChangeTo() throws Exception {
		start();
		// The survival wildcard allows using eggs but grants no change node; the player gets two
		// MONSTER_EGG:57.
		run("perm steve spawnerexp.use.survival.*", "setblock 1 64 1 MOB_SPAWNER", "give steve MONSTER_EGG:57 2");
		// Without a change node for that creature, the click is refused in red, cancelled, and the
		// spawner stays PIG.
		assertEquals("steve reads: " + RED + "You may not change spawners to this creature type.\nPlayerInteractEvent cancelled\nMOB_SPAWNER PIG\n", run("click steve 1 64 1", "block 1 64 1"));
		// spawnerexp.change.pigzombie lets this egg through: the spawner becomes PIG_ZOMBIE, one
		// egg is used, and no egg drops.
		assertEquals("PlayerInteractEvent cancelled\nMOB_SPAWNER PIG_ZOMBIE\nMONSTER_EGG:57 x1\n", run("perm steve spawnerexp.change.pigzombie", "click steve 1 64 1", "block 1 64 1", "hand steve"));
		// Changing even a world spawner adds a row flagged changed.
		assertEquals("1 64 1 world true;", rows());
		// The change wildcard allows any creature; the next change drops MONSTER_EGG:57 and the
		// one after drops MONSTER_EGG:98, leaving a WOLF spawner.
		assertEquals("drop MONSTER_EGG:57 x1 at 1 64 1\nPlayerInteractEvent cancelled\ndrop MONSTER_EGG:98 x1 at 1 64 1\nPlayerInteractEvent cancelled\nMOB_SPAWNER WOLF\n",
				run("perm steve spawnerexp.change.*", "give steve MONSTER_EGG:98", "click steve 1 64 1", "give steve MONSTER_EGG:95", "click steve 1 64 1", "block 1 64 1"));
	}

	@Test
	public void anEggOnAnotherBlockIsAllowedByCreatureAndGameMode() throws Exception {
		start();
		// In survival without nodes, an egg click on a plain block is cancelled.
		assertEquals("PlayerInteractEvent cancelled\n", run("give bob 383:54", "click bob 4 64 4"));
		// A use node naming the creature is enough for that egg.
		assertEquals("", run("perm bob spawnerexp.use.survival.zombie", "click bob 4 64 4"));
		// The survival wildcard covers an egg of another creature too.
		assertEquals("", run("perm carl spawnerexp.use.survival.*", "give carl 383:95", "click carl 4 64 4"));
		// Survival nodes do not cover creative, so the same player is cancelled again there.
		assertEquals("PlayerInteractEvent cancelled\n", run("gamemode bob creative", "click bob 4 64 4"));
		// A creative use node for the creature allows it in creative.
		assertEquals("", run("perm bob spawnerexp.use.creative.zombie", "click bob 4 64 4"));
	}

	@Test
	public void aPlayerPlacedSpawnerSpawnsNoPigUntilChangedAndItsCreaturesDropOnlyWhatTheNodesAllow() throws Exception {
		start();
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER", "place steve 1 64 1");
		// A pig at the block above the unchanged placed spawner is cancelled.
		assertEquals("CreatureSpawnEvent cancelled\n", run("spawn PIG 1 65 1"));
		// Experience and item drops have separate nodes, given here one to each of two players.
		run("give steve MONSTER_EGG:54", "click steve 1 64 1", "perm bob spawnerexp.spawnerexp", "perm carl spawnerexp.spawnerdrops");
		// After the change, a killer with neither node gets 0 xp and no items, the xp node gives
		// only the 5 xp, and the drops node gives only the bone.
		assertEquals("spawned ZOMBIE #1\nZOMBIE #1 died: 0 xp, drops []\nspawned ZOMBIE #2\nZOMBIE #2 died: 5 xp, drops []\nspawned ZOMBIE #3\nZOMBIE #3 died: 0 xp, drops [BONE:0 x1]\n",
				run("spawn ZOMBIE 1 65 1", "kill 1 alex", "spawn ZOMBIE 1 65 1", "kill 2 bob", "spawn ZOMBIE 1 65 1", "kill 3 carl"));
	}

	@Test
	public void theConsoleDumpsAndPurgesTheSpawnersAndAPlayerCannot() throws Exception {
		start();
		// Two spawners are placed, and only the second is changed, with MONSTER_EGG:62.
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER 2", "place steve 1 64 1", "place steve 2 64 2", "give steve MONSTER_EGG:62", "click steve 2 64 2");
		out.reset();
		// Sent by a player instead of the console, dump and purge print nothing at all.
		server.dispatchCommand(server.getPlayer("steve"), "spawnerexp dump");
		server.dispatchCommand(server.getPlayer("steve"), "spawnerexp purge");
		assertEquals("", out.toString());
		// Dump lists each row with coordinates and type, and marks the unchanged Pig spawner as
		// disabled.
		assertEquals("There are 2 spawners in the database.\n(X: 1, Y: 64, Z: 1) of type Pig (disabled)\n(X: 2, Y: 64, Z: 2) of type LavaSlime\n", run("spawnerexp dump"));
		// Purge prints a notice and empties the table.
		assertEquals("[SpawnerEXP] Spawners purged!\nThere are 0 spawners in the database.\n", run("spawnerexp purge", "spawnerexp dump"));
	}

	@Test
	public void withoutUsePermissionsEveryNodeIsGrantedAndBesidePermissionsExOnlyItsNodesCount() throws Exception {
		// With usePermissions false, a player with no nodes places a spawner uncancelled.
		start("usePermissions: false");
		assertEquals("", run("give alex MOB_SPAWNER", "place alex 1 64 1"));
		server.stop();
		permissionsEx = "users: {steve: [spawnerexp.placespawner]}";
		// An empty config again, so usePermissions is back to its default of true.
		start();
		// A node granted only through the server no longer allows placing once PermissionsEx is
		// loaded.
		assertEquals("BlockPlaceEvent cancelled\n", run("perm alex spawnerexp.placespawner", "give alex MOB_SPAWNER", "place alex 2 64 2"));
		run("give steve MOB_SPAWNER", "place steve 3 64 3");
		// The row from the first start survives the restart, next to the new one.
		assertEquals("1 64 1 world false;3 64 3 world false;", rows());
	}
}
