/*
 * Checks the plugin end to end. Each test writes a config.yml into a temporary plugin folder and
 * boots a server over that folder, capturing all of its output in one buffer. It then loads the
 * compiled plugin, issues console commands, and compares the captured text or the config file the
 * plugin saved. The start, run and config helpers share the folder and buffer, so start must come
 * first, and stop closes the server after every test.
 */
package com.fenbetra.spawnerexp;

import static org.bukkit.ChatColor.GREEN;
import static org.bukkit.ChatColor.WHITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts release 001 in the stand-in server by its own classes and plugin.yml, and drives it by console lines.
public class SpawnerEXPTest {
	/**
	 * A fresh directory for each test, so config and saved state never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Collects everything the server prints; run and the shutdown checks both read it.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	/**
	 * Each argument becomes one line of config.yml, written before the server exists so the plugin
	 * reads it on enable; with no arguments the file is empty and the plugin fills in its
	 * defaults.
	 */
	void start(String... config) throws IOException {
		File data = new File(folder.getRoot(), "plugins/SpawnerEXP");
		data.mkdirs();
		FileWriter writer = new FileWriter(new File(data, "config.yml"));
		for (String line : config) writer.write(line + "\n");
		writer.close();
		server = new Server(folder.getRoot(), new PrintStream(out, true));
		// Loads the plugin from the build output directory, so the tests exercise the last compile
		// of the main code.
		server.getPluginManager().loadPlugin(new File("target/classes"));
	}

	/**
	 * The buffer is cleared first, so the result holds only what these console lines printed, in
	 * order.
	 */
	String run(String... lines) {
		out.reset();
		for (String line : lines) server.console(line);
		return out.toString();
	}

	String config() throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), "plugins/SpawnerEXP/config.yml").toPath()), "UTF-8");
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	@Test
	public void enablingWritesTheDefaultsAndAddsTheRecipes() throws IOException {
		start();
		// An empty config is saved back with every default in this order, and both spawner lists
		// empty.
		assertTrue(config().contains("showPlayerChangeMessage: false\ndisableInCreativeMode: false\nspawnerExpMin: 300\nspawnerExpMax: 600\nplayerSpawners: []\nplayerSpawnersChanged: []\n"));
		String recipes = run("recipes");
		assertTrue(recipes.contains("MOB_SPAWNER:0 x1 from [###, #c#, ###] {#=IRON_FENCE, c=REDSTONE}"));
		assertTrue(recipes.contains("MONSTER_EGG:50 x1 from [###, #c#, ###] {#=SULPHUR, c=MONSTER_EGG}"));
		// Splitting on " from " gives one more piece than there are recipe lines, so 17 pieces
		// means 16 recipes.
		assertEquals(16, recipes.split(" from ").length - 1);
		// Cleared so the checks below see only what shutdown prints.
		out.reset();
		server.stop();
		assertTrue(out.toString().contains("[SpawnerEXP] v1.0"));
		assertTrue(out.toString().contains("now disabled."));
	}

	@Test
	public void placingASpawnerNeedsTheNodeAndIsRecordedInConfig() throws IOException {
		start();
		// Without spawnerexp.placespawner the place is cancelled and the block stays AIR.
		assertEquals("BlockPlaceEvent cancelled\nAIR\n", run("give alex MOB_SPAWNER", "place alex 1 64 1", "block 1 64 1"));
		run("perm steve spawnerexp.placespawner", "give steve MOB_SPAWNER", "place steve 1 64 1", "perm bob spawnerexp.*", "give bob MOB_SPAWNER", "place bob -2 70 3");
		// The two lists stay aligned index by index: two placed spawners give two vectors and two
		// false flags in placing order, and the wildcard node counts as the place node.
		assertTrue(config().contains("playerSpawners:\n- !vector {x: 1.0, y: 64.0, z: 1.0}\n- !vector {x: -2.0, y: 70.0, z: 3.0}\nplayerSpawnersChanged:\n- false\n- false\n"));
	}

	// What breaking a spawner the world made drops for a player, named after it, with only this node.
	String breakWith(String node) {
		// The node doubles as the player name, so each call uses a new player holding only that
		// node; setblock puts a spawner back at the same spot so calls can follow one another.
		return run("setblock 1 64 1 MOB_SPAWNER", "perm " + node + " " + node, "break " + node + " 1 64 1");
	}

	@Test
	public void breakingAWorldSpawnerDropsWhatTheNodesAllowButNotInCreativeWhenDisabled() throws IOException {
		// A range of 400 to 401 keeps the experience near fixed, so the orbs can be matched
		// exactly as four orbs of 100.
		start("spawnerExpMin: 400", "spawnerExpMax: 401", "disableInCreativeMode: true");
		// Bars come in a random amount of 3 to 5, hence the character class.
		String all = "drop IRON_FENCE:0 x[345] at 1 64 1\n(orb 100 xp\n){4}drop MONSTER_EGG:0 x1 at 1 64 1\n";
		assertTrue(breakWith("spawnerexp.drop.ironbars").matches("drop IRON_FENCE:0 x[345] at 1 64 1\n"));
		assertEquals("orb 100 xp\norb 100 xp\norb 100 xp\norb 100 xp\n", breakWith("spawnerexp.drop.exp"));
		assertEquals("drop MONSTER_EGG:0 x1 at 1 64 1\n", breakWith("spawnerexp.drop.egg"));
		assertTrue(breakWith("spawnerexp.drop.*").matches(all));
		assertTrue(breakWith("spawnerexp.*").matches(all));
		// The place node alone grants no drop at all.
		assertEquals("", breakWith("spawnerexp.placespawner"));
		// With disableInCreativeMode true, even the wildcard node drops nothing in creative.
		assertEquals("", run("gamemode spawnerexp.* creative", "setblock 1 64 1 MOB_SPAWNER", "break spawnerexp.* 1 64 1"));
	}

	@Test
	public void breakingAPlayerPlacedSpawnerGivesBackOnlyTheEggItWasChangedWith() throws IOException {
		start();
		// Two spawners are placed, and only the first is changed, with MONSTER_EGG:54.
		run("perm steve spawnerexp.*", "give steve MOB_SPAWNER 2", "place steve 1 64 1", "place steve 2 64 2", "give steve MONSTER_EGG:54", "click steve 1 64 1");
		// The changed spawner gives back that egg; the unchanged one drops nothing, though the
		// player holds every node.
		assertEquals("drop MONSTER_EGG:54 x1 at 1 64 1\n", run("break steve 1 64 1", "break steve 2 64 2"));
		// Breaking removes each spawner's entry from both lists.
		assertTrue(config().contains("playerSpawners: []\nplayerSpawnersChanged: []\n"));
	}

	@Test
	public void aBreakThatAnotherPluginCancelledDropsNothingAndKeepsTheRecord() throws IOException {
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
		// The placed spawner stays recorded because its break never went through.
		assertTrue(config().contains("playerSpawners:\n- !vector {x: 1.0, y: 64.0, z: 1.0}\n"));
	}

	@Test
	public void anEggChangesASpawnerWithTheNodeAndMarksAPlayerPlacedOneChanged() throws IOException {
		start("showPlayerChangeMessage: true");
		// Without the change node the click is cancelled and the spawner stays PIG.
		assertEquals("PlayerInteractEvent cancelled\nMOB_SPAWNER PIG\n", run("setblock 1 64 1 MOB_SPAWNER", "give alex MONSTER_EGG:58", "click alex 1 64 1", "block 1 64 1"));
		run("perm steve spawnerexp.placespawner", "perm steve spawnerexp.changespawnertype", "give steve MOB_SPAWNER", "place steve 1 64 1");
		// On the player placed spawner, MONSTER_EGG:90 drops before the message, the spawner
		// becomes ENDERMAN, and one of the two eggs is used; the message uses "an" before
		// enderman.
		assertEquals("drop MONSTER_EGG:90 x1 at 1 64 1\nsteve reads: " + GREEN + "This is now an " + WHITE + "enderman" + GREEN + " spawner.\nPlayerInteractEvent cancelled\nMOB_SPAWNER ENDERMAN\nMONSTER_EGG:58 x1\n",
				run("give steve MONSTER_EGG:58 2", "click steve 1 64 1", "block 1 64 1", "hand steve"));
		assertTrue(config().contains("playerSpawnersChanged:\n- true\n"));
		// The article follows the creature name: "a" before zombie.
		assertTrue(run("give steve MONSTER_EGG:54", "click steve 1 64 1").contains("This is now a " + WHITE + "zombie"));
	}

	@Test
	public void anEggOnAnotherBlockInSurvivalNeedsTheNode() throws IOException {
		start();
		// The egg is given by numeric id; in survival without spawnerexp.use.survival, clicking a
		// plain block with it is cancelled.
		assertEquals("PlayerInteractEvent cancelled\n", run("give bob 383:54", "click bob 4 64 4"));
		// An empty result means the click went through uncancelled.
		assertEquals("", run("perm bob spawnerexp.use.survival", "click bob 4 64 4"));
		// In creative the same click needs no node.
		assertEquals("", run("give alex 383:54", "gamemode alex creative", "click alex 4 64 4"));
	}
}
