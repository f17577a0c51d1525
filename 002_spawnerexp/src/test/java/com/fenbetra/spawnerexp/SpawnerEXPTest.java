package com.fenbetra.spawnerexp;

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
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.tehkode.permissions.bukkit.PermissionsEx;

// Starts release 002 in the stand-in server by its own classes and plugin.yml, and drives it by console lines.
public class SpawnerEXPTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	String permissionsEx;

	// With permissionsEx set, the PermissionsEx stand-in is started first, with that as its permissions.yml.
	void start(String... config) throws Exception {
		write("plugins/SpawnerEXP/config.yml", config);
		server = new Server(folder.getRoot(), new PrintStream(out, true));
		if (permissionsEx != null) {
			write("plugins/PermissionsEx/permissions.yml", permissionsEx);
			server.getPluginManager().loadPlugin(new File(PermissionsEx.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		server.getPluginManager().loadPlugin(new File("target/classes"));
	}

	void write(String path, String... lines) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		for (String line : lines) writer.write(line + "\n");
		writer.close();
	}

	String run(String... lines) {
		out.reset();
		for (String line : lines) server.console(line);
		return out.toString();
	}

	// The rows of spawners.db, each as "x y z world changed;".
	String rows() throws Exception {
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
		assertTrue(config.contains("showPlayerChangeMessage: false\ndisableInCreativeMode: false\ndisableSpawnerCrafting: false\ndropSpawnerOnBreak: false\nspawnerExpMin: 300\nspawnerExpMax: 600\ndropSpawnerTypeEgg: false\nusePermissions: true\n"));
		assertEquals("", rows());
		String recipes = run("recipes");
		assertTrue(recipes.contains("MOB_SPAWNER:0 x1 from [###, #c#, ###] {#=IRON_FENCE, c=REDSTONE}"));
		assertEquals(15, recipes.split("MONSTER_EGG:").length - 1);
		assertFalse(out.toString().contains("using PermissionsEx!"));
		out.reset();
		server.stop();
		assertTrue(out.toString().contains("[SpawnerEXP] v2.0"));
		assertTrue(out.toString().contains("now disabled."));
	}

	@Test
	public void startedBesidePermissionsExItSaysSoAndDisabledCraftingLeavesOutTheSpawnerRecipe() throws Exception {
		permissionsEx = "users: {}";
		start("disableSpawnerCrafting: true");
		assertTrue(out.toString().contains("[SpawnerEXP] using PermissionsEx!"));
		assertFalse(run("recipes").contains("MOB_SPAWNER"));
	}
}
