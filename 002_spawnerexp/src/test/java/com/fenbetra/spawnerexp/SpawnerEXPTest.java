/*
 * Checks the plugin end to end against a server booted over a temporary folder, optionally with
 * PermissionsEx loaded first. Tests issue console commands and compare the captured output, the
 * saved config, and the rows of the SQLite file spawners.db that the plugin keeps. start writes
 * config.yml, plus permissions.yml when permissionsEx is set, before loading. run captures the
 * output of one batch, rows reads the database directly over JDBC, and stop closes the server
 * after each test. A test that restarts the server reuses the same folder, so the database carries
 * over to the second start.
 */
package com.fenbetra.spawnerexp;

import static org.bukkit.ChatColor.GREEN;
import static org.bukkit.ChatColor.WHITE;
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
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.tehkode.permissions.bukkit.PermissionsEx;

// Starts release 002 in the stand-in server by its own classes and plugin.yml, and drives it by console lines.
public class SpawnerEXPTest {
	/**
	 * One directory per test; a restart inside a test keeps it and the files in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	/**
	 * Null unless a test sets it before start; it then holds the YAML for PermissionsEx.
	 */
	String permissionsEx;

	// With permissionsEx set, the PermissionsEx stand-in is started first, with that as its permissions.yml.
	void start(String... config) throws Exception {
		// The config has to exist before the plugin loads, because it is read on enable.
		write("plugins/SpawnerEXP/config.yml", config);
		server = new Server(folder.getRoot(), new PrintStream(out, true));
		if (permissionsEx != null) {
			write("plugins/PermissionsEx/permissions.yml", permissionsEx);
			// Loads PermissionsEx from the jar or directory its class came from, ahead of
			// SpawnerEXP, so it is already present when SpawnerEXP enables.
			server.getPluginManager().loadPlugin(new File(PermissionsEx.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		server.getPluginManager().loadPlugin(new File("target/classes"));
	}

	/**
	 * Creates the parent directories, then writes each line followed by a newline, replacing any
	 * earlier file.
	 */
	void write(String path, String... lines) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		for (String line : lines) writer.write(line + "\n");
		writer.close();
	}

	String run(String... lines) {
		// Clearing first keeps earlier output, including enable messages, out of the result.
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
		// An empty config is saved back with every default in this order.
		assertTrue(config.contains("showPlayerChangeMessage: false\ndisableInCreativeMode: false\ndisableSpawnerCrafting: false\ndropSpawnerOnBreak: false\nspawnerExpMin: 300\nspawnerExpMax: 600\ndropSpawnerTypeEgg: false\nusePermissions: true\n"));
		// The table exists on enable, even with no rows in it.
		assertEquals("", rows());
		String recipes = run("recipes");
		assertTrue(recipes.contains("MOB_SPAWNER:0 x1 from [###, #c#, ###] {#=IRON_FENCE, c=REDSTONE}"));
		// "MONSTER_EGG:" appears only in a recipe result, because the egg ingredient prints
		// without data, so this counts 15 egg recipes.
		assertEquals(15, recipes.split("MONSTER_EGG:").length - 1);
		// Without PermissionsEx loaded, the notice is absent.
		assertFalse(out.toString().contains("using PermissionsEx!"));
		out.reset();
		server.stop();
		assertTrue(out.toString().contains("[SpawnerEXP] v2.0"));
		assertTrue(out.toString().contains("now disabled."));
	}

	@Test
	public void startedBesidePermissionsExItSaysSoAndDisabledCraftingLeavesOutTheSpawnerRecipe() throws Exception {
		// An empty user map is enough to get PermissionsEx loaded.
		permissionsEx = "users: {}";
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
		// The placed spawner gets one row in world "world", with changed false.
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
		// After reload, a ZOMBIE spawner broken by a player holding only the egg and spawner drop
		// nodes drops MONSTER_EGG:54 and then the spawner, with no bars or experience.
		assertEquals("[SpawnerEXP] Reloaded configuration.\ndrop MONSTER_EGG:54 x1 at 1 64 1\ndrop MOB_SPAWNER:0 x1 at 1 64 1\n",
				run("spawnerexp reload", "setblock 1 64 1 MOB_SPAWNER ZOMBIE", "perm steve spawnerexp.drop.egg", "perm steve spawnerexp.drop.spawner", "break steve 1 64 1"));
	}

	@Test
	public void breakingAPlayerPlacedSpawnerGivesBackTheSpawnerAndTheEggItWasChangedWith() throws Exception {
		start();
		// Two spawners are placed, and only the first is changed, with MONSTER_EGG:54.
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER 2", "place steve 1 64 1", "place steve 2 64 2", "give steve MONSTER_EGG:54", "click steve 1 64 1");
		// Each player placed spawner drops itself; the changed one drops its egg first.
		assertEquals("drop MONSTER_EGG:54 x1 at 1 64 1\ndrop MOB_SPAWNER:0 x1 at 1 64 1\ndrop MOB_SPAWNER:0 x1 at 2 64 2\n", run("break steve 1 64 1", "break steve 2 64 2"));
		// Breaking deletes both rows.
		assertEquals("", rows());
	}

	@Test
	public void aBreakThatAnotherPluginCancelledDropsNothingAndKeepsTheRow() throws Exception {
		start();
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER", "place steve 1 64 1", "setblock 2 64 2 MOB_SPAWNER");
		// The first plugin in the list is SpawnerEXP, the only one loaded in this test.
		server.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			public void cancel(BlockBreakEvent e) {
				e.setCancelled(true);
			}
		}, server.getPluginManager().getPlugins().get(0));
		assertEquals("BlockBreakEvent cancelled\nBlockBreakEvent cancelled\n", run("break steve 1 64 1", "break steve 2 64 2"));
		// The placed spawner's row stays because its break never went through.
		assertEquals("1 64 1 world false;", rows());
	}

	@Test
	public void anEggChangesASpawnerWithTheNodeAndAPigEggTurnsOnAPlayerPlacedOne() throws Exception {
		start("showPlayerChangeMessage: true");
		// Without the change node, a click on a world spawner leaves it PIG and is not reported as
		// cancelled.
		assertEquals("MOB_SPAWNER PIG\n", run("setblock 5 64 5 MOB_SPAWNER", "give alex MONSTER_EGG:54", "click alex 5 64 5", "block 5 64 5"));
		run("perm steve spawnerexp.placespawner", "perm steve spawnerexp.changespawnertype", "give steve MOB_SPAWNER", "place steve 1 64 1");
		// Of three eggs, the first click turns the placed spawner into a pig spawner, and the
		// second is refused as already that type; only one egg is used, leaving two.
		assertEquals("steve reads: " + GREEN + "This is now a " + WHITE + "pig" + GREEN + " spawner.\nPlayerInteractEvent cancelled\nsteve reads: This is already that type of spawner.\nPlayerInteractEvent cancelled\nMONSTER_EGG:90 x2\n",
				run("give steve MONSTER_EGG:90 3", "click steve 1 64 1", "click steve 1 64 1", "hand steve"));
		// Even a change to pig sets the changed flag.
		assertEquals("1 64 1 world true;", rows());
		// Changing the spawner away from pig drops MONSTER_EGG:90 before the message.
		assertEquals("drop MONSTER_EGG:90 x1 at 1 64 1\nsteve reads: " + GREEN + "This is now an " + WHITE + "enderman" + GREEN + " spawner.\nPlayerInteractEvent cancelled\nMOB_SPAWNER ENDERMAN\n",
				run("give steve MONSTER_EGG:58", "click steve 1 64 1", "block 1 64 1"));
		// Changing the world spawner gives no egg back.
		assertEquals("steve reads: " + GREEN + "This is now a " + WHITE + "zombie" + GREEN + " spawner.\nPlayerInteractEvent cancelled\n", run("give steve MONSTER_EGG:54", "click steve 5 64 5"));
	}

	@Test
	public void anEggOnAnotherBlockIsAllowedByCreatureAndGameModeAndOtherItemsAreLeftAlone() throws Exception {
		start();
		// In survival without nodes, an egg click on a plain block is cancelled.
		assertEquals("PlayerInteractEvent cancelled\n", run("give bob 383:54", "click bob 4 64 4"));
		// A node naming the creature is enough for that egg.
		assertEquals("", run("perm bob spawnerexp.use.survival.zombie", "click bob 4 64 4"));
		// The survival wildcard covers an egg of another creature too.
		assertEquals("", run("perm carl spawnerexp.use.survival.*", "give carl 383:91", "click carl 4 64 4"));
		// Survival nodes do not cover creative, so the same player is cancelled again there.
		assertEquals("PlayerInteractEvent cancelled\n", run("gamemode bob creative", "click bob 4 64 4"));
		assertEquals("", run("perm bob spawnerexp.use.creative.*", "click bob 4 64 4"));
		// A non-egg item on a plain block passes with no nodes.
		assertEquals("", run("give alex IRON_FENCE", "click alex 4 64 4"));
	}

	@Test
	public void aPlayerPlacedSpawnerSpawnsNoPigUntilChangedAndItsCreaturesGiveNoXpWithoutTheNode() throws Exception {
		start();
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER", "place steve 1 64 1", "setblock 20 64 20 MOB_SPAWNER");
		// A pig at the block above the unchanged placed spawner is cancelled, while one above the
		// world spawner spawns and gives its 5 xp to a player with no nodes.
		assertEquals("CreatureSpawnEvent cancelled\nspawned PIG #1\nPIG #1 died: 5 xp, drops [BONE:0 x1]\n", run("spawn PIG 1 65 1", "spawn PIG 20 65 20", "kill 1 alex"));
		run("give steve MONSTER_EGG:54", "click steve 1 64 1");
		// After the change, zombies there give 0 xp to a killer without nodes and 5 xp to one with
		// spawnerexp.*; the bone drops either way.
		assertEquals("spawned ZOMBIE #2\nZOMBIE #2 died: 0 xp, drops [BONE:0 x1]\nspawned ZOMBIE #3\nZOMBIE #3 died: 5 xp, drops [BONE:0 x1]\n",
				run("spawn ZOMBIE 1 65 1", "kill 2 alex", "spawn ZOMBIE 1 65 1", "kill 3 steve"));
	}

	@Test
	public void theConsoleDumpsAndPurgesTheSpawnersAndAPlayerCannot() throws Exception {
		start();
		// Two spawners are placed, and only the second is changed, with MONSTER_EGG:57.
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER 2", "place steve 1 64 1", "place steve 2 64 2", "give steve MONSTER_EGG:57", "click steve 2 64 2");
		out.reset();
		// Sent by a player instead of the console, dump and purge print nothing at all.
		server.dispatchCommand(server.getPlayer("steve"), "spawnerexp dump");
		server.dispatchCommand(server.getPlayer("steve"), "spawnerexp purge");
		assertEquals("", out.toString());
		// Dump lists each row with its coordinates and type, and marks the unchanged Pig spawner
		// as disabled.
		assertEquals("There are 2 spawners in the database.\n(X: 1, Y: 64, Z: 1) of type Pig (disabled)\n(X: 2, Y: 64, Z: 2) of type PigZombie\n", run("spawnerexp dump"));
		// Purge prints a notice and empties the table.
		assertEquals("[SpawnerEXP] Spawners purged!\nThere are 0 spawners in the database.\n", run("spawnerexp purge", "spawnerexp dump"));
	}

	@Test
	public void withoutUsePermissionsEveryNodeIsGrantedAndBesidePermissionsExOnlyItsNodesCount() throws Exception {
		// With usePermissions false, a player with no nodes places a spawner without being
		// cancelled.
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
