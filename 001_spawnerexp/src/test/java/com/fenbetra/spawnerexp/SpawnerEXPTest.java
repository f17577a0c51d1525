package com.fenbetra.spawnerexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts release 001 in the stand-in server by its own classes and plugin.yml, and drives it by console lines.
public class SpawnerEXPTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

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
		assertTrue(config().contains("showPlayerChangeMessage: false\ndisableInCreativeMode: false\nspawnerExpMin: 300\nspawnerExpMax: 600\nplayerSpawners: []\nplayerSpawnersChanged: []\n"));
		String recipes = run("recipes");
		assertTrue(recipes.contains("MOB_SPAWNER:0 x1 from [###, #c#, ###] {#=IRON_FENCE, c=REDSTONE}"));
		assertTrue(recipes.contains("MONSTER_EGG:50 x1 from [###, #c#, ###] {#=SULPHUR, c=MONSTER_EGG}"));
		assertEquals(16, recipes.split(" from ").length - 1);
		out.reset();
		server.stop();
		assertTrue(out.toString().contains("[SpawnerEXP] v1.0"));
		assertTrue(out.toString().contains("now disabled."));
	}
}
