/*
 * Checks the plugin end to end with no permission nodes involved. Each test writes config.yml into
 * a temporary folder, boots a server over it with its output captured, loads the compiled plugin,
 * and drives it by console lines. Spawner breaks, cancelled breaks and egg clicks are judged by
 * the drop, orb, message and block lines the server prints.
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

// Starts release 003 in the stand-in server by its own classes and plugin.yml, and drives it by console lines.
public class SpawnerEXPTest {
	/**
	 * A fresh directory per test, so no config carries over.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	/**
	 * Each argument becomes one config line, written before the plugin loads so it is read on
	 * enable.
	 */
	void start(String... config) throws IOException {
		File data = new File(folder.getRoot(), "plugins/SpawnerEXP");
		data.mkdirs();
		FileWriter writer = new FileWriter(new File(data, "config.yml"));
		for (String line : config) writer.write(line + "\n");
		writer.close();
		server = new Server(folder.getRoot(), new PrintStream(out, true));
		server.getPluginManager().loadPlugin(new File("target/classes"));
	}

	String run(String... lines) {
		// Cleared first, so only these lines' output is returned.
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
		// An empty config is saved back with the defaults in this order.
		assertTrue(config().contains("showPlayerChangeMessage: false\ndisableInCreativeMode: false\nspawnerExpMin: 300\nspawnerExpMax: 600\n"));
		String recipes = run("recipes");
		assertTrue(recipes.contains("MOB_SPAWNER:0 x1 from [###, #c#, ###] {#=IRON_FENCE, c=REDSTONE}"));
		assertTrue(recipes.contains("MONSTER_EGG:50 x1 from [###, #c#, ###] {#=SULPHUR, c=MONSTER_EGG}"));
		// Splitting on " from " gives 17 pieces for 16 recipe lines.
		assertEquals(16, recipes.split(" from ").length - 1);
		out.reset();
		server.stop();
		assertTrue(out.toString().contains("[SpawnerEXP] v3.0"));
		assertTrue(out.toString().contains("now disabled."));
	}

	@Test
	public void breakingASpawnerDropsBarsFourQuartersOfTheExpAndAnEggButNotInCreativeWhenDisabled() throws IOException {
		start("spawnerExpMin: 400", "spawnerExpMax: 401", "disableInCreativeMode: true");
		// A player with no nodes still gets every drop, and the spawner is gone.
		String drops = run("setblock 1 64 1 MOB_SPAWNER", "break steve 1 64 1", "block 1 64 1");
		// The actual text serves as the failure message; bars come in 3 to 5, and the 400 to 401
		// range gives four orbs of 100.
		assertTrue(drops, drops.matches("drop IRON_FENCE:0 x[345] at 1 64 1\n(orb 100 xp\n){4}drop MONSTER_EGG:0 x1 at 1 64 1\nAIR\n"));
		// In creative with disableInCreativeMode true, the block is still removed but nothing
		// drops.
		assertEquals("AIR\n", run("setblock 1 64 1 MOB_SPAWNER", "gamemode steve creative", "break steve 1 64 1", "block 1 64 1"));
	}

	@Test
	public void aBreakThatAnotherPluginCancelledDropsNothing() throws IOException {
		start();
		// Registered under the only loaded plugin.
		server.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			public void cancel(BlockBreakEvent e) {
				e.setCancelled(true);
			}
		}, server.getPluginManager().getPlugins().get(0));
		// The cancelled break drops nothing, and the spawner stays PIG.
		assertEquals("BlockBreakEvent cancelled\nMOB_SPAWNER PIG\n", run("setblock 1 64 1 MOB_SPAWNER", "break steve 1 64 1", "block 1 64 1"));
	}

	@Test
	public void anEggChangesTheSpawnerAndGivesBackTheOldCreaturesEgg() throws IOException {
		start("showPlayerChangeMessage: true");
		// Changing a PIG spawner with MONSTER_EGG:54 drops MONSTER_EGG:90 first, prints "a(n)"
		// before zombie, and uses one of the two eggs.
		assertEquals("drop MONSTER_EGG:90 x1 at 1 64 1\nsteve reads: " + GREEN + "This is now a(n) " + WHITE + "zombie" + GREEN + " spawner.\nPlayerInteractEvent cancelled\nMOB_SPAWNER ZOMBIE\nMONSTER_EGG:54 x1\n",
				run("setblock 1 64 1 MOB_SPAWNER", "give steve MONSTER_EGG:54 2", "click steve 1 64 1", "block 1 64 1", "hand steve"));
		// MONSTER_EGG:0 on the ZOMBIE spawner is refused as already that type; the spawner stays
		// ZOMBIE and the egg is not used.
		assertEquals("steve reads: This is already that type of spawner.\nPlayerInteractEvent cancelled\nMOB_SPAWNER ZOMBIE\nMONSTER_EGG:0 x1\n",
				run("give steve MONSTER_EGG:0", "click steve 1 64 1", "block 1 64 1", "hand steve"));
	}
}
