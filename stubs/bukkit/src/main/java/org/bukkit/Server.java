// Stand-in for a Bukkit server (CraftBukkit), not the real one: one world named "world", players made on first
// mention, and a console whose lines become the commands and player actions that a real server would deliver.
// Run: java -jar stubs/bukkit/target/bukkit.jar [PermissionsEx.jar] SpawnerEXP.jar, then type lines; see the README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final Logger log = Logger.getLogger("Minecraft");
	private final World world = new World("world");
	private final PluginManager pluginManager;
	private final List<ShapedRecipe> recipes = new ArrayList<ShapedRecipe>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, LivingEntity> creatures = new HashMap<String, LivingEntity>();
	private int spawned;
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			log.info(message);
		}
	};

	// Prints to out all that the server and its plugins log, one line each; plugins' data folders go under folder/plugins.
	public Server(File folder, final PrintStream out) {
		for (Handler handler : log.getHandlers()) log.removeHandler(handler);
		log.setUseParentHandlers(false);
		log.addHandler(new Handler() {
			public void publish(LogRecord record) {
				out.println((record.getLevel() == Level.INFO ? "" : record.getLevel() + " ") + record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown()));
			}

			public void flush() {
				out.flush();
			}

			public void close() {
				out.flush();
			}
		});
		pluginManager = new PluginManager(this, new File(folder, "plugins"));
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(new File("."), System.out);
		for (String plugin : args) server.getPluginManager().loadPlugin(new File(plugin));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) server.console(line);
		server.stop();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	/**
	 * This only keeps the recipe for the recipes console line, and nothing here crafts with it,
	 * unlike Bukkit, where addRecipe makes the recipe craftable.
	 */
	public void addRecipe(ShapedRecipe recipe) {
		recipes.add(recipe);
	}

	/**
	 * Any name not yet seen makes and keeps a new player, where Bukkit's getPlayer gives null for
	 * a player who is not online.
	 */
	public Player getPlayer(String name) {
		Player player = players.get(name);
		if (player == null) {
			player = new Player(name, world);
			players.put(name, player);
		}
		return player;
	}

	public void stop() {
		pluginManager.disablePlugins();
	}

	// Hands a command to the enabled plugin whose plugin.yml names it; false when none does.
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		// Only the first word is matched, and only against command names in plugin.yml, not
		// aliases; what onCommand returns is ignored, where Bukkit sends the command's usage from
		// plugin.yml when it returns false.
		String[] words = commandLine.trim().split("\\s+");
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			if (!plugin.isEnabled() || !plugin.getDescription().getCommands().containsKey(words[0])) continue;
			try {
				plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
			} catch (RuntimeException e) {
				log.log(Level.SEVERE, "Unhandled exception executing command '" + words[0] + "' in plugin " + plugin.getDescription().getFullName(), e);
			}
			return true;
		}
		return false;
	}

	// Runs one console line (the table in the README); a line it can't read gets a one-line answer.
	public void console(String line) {
		String[] a = line.trim().split("\\s+");
		try {
			switch (a[0]) {
			case "give":
				String[] item = a[2].split(":");
				Material type = item[0].matches("\\d+") ? Material.getMaterial(Integer.parseInt(item[0])) : Material.valueOf(item[0].toUpperCase());
				if (type == null) throw new IllegalArgumentException("no item of id " + item[0]);
				getPlayer(a[1]).getInventory().setItemInHand(new ItemStack(type, a.length > 3 ? Integer.parseInt(a[3]) : 1, item.length > 1 ? Short.parseShort(item[1]) : 0));
				break;
			case "gamemode":
				getPlayer(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase()));
				break;
			case "perm":
				getPlayer(a[1]).addPermission(a[2]);
				break;
			case "setblock":
				Block block = blockAt(a, 1);
				block.setType(Material.valueOf(a[4].toUpperCase()));
				if (a.length > 5) ((CreatureSpawner) block.getState()).setSpawnedType(EntityType.valueOf(a[5].toUpperCase()));
				break;
			case "place":
				place(getPlayer(a[1]), blockAt(a, 2));
				break;
			case "break":
				BlockBreakEvent breaking = new BlockBreakEvent(blockAt(a, 2), getPlayer(a[1]));
				pluginManager.callEvent(breaking);
				// A break that goes ahead only turns the block to air and drops nothing, unlike a
				// Bukkit server breaking a block in survival.
				if (!breaking.isCancelled()) breaking.getBlock().setType(Material.AIR);
				break;
			case "click":
				pluginManager.callEvent(new PlayerInteractEvent(getPlayer(a[1]), Action.RIGHT_CLICK_BLOCK, blockAt(a, 2)));
				break;
			case "spawn":
				LivingEntity creature = new LivingEntity(EntityType.valueOf(a[1].toUpperCase()), blockAt(a, 2).getLocation());
				CreatureSpawnEvent spawning = new CreatureSpawnEvent(creature, CreatureSpawnEvent.SpawnReason.SPAWNER);
				pluginManager.callEvent(spawning);
				if (spawning.isCancelled()) break;
				creatures.put(String.valueOf(++spawned), creature);
				log.info("spawned " + creature.getType() + " #" + spawned);
				break;
			case "kill":
				kill(a[1], getPlayer(a[2]));
				break;
			case "block":
				Block shown = blockAt(a, 1);
				log.info(shown.getType() + (shown.getType() == Material.MOB_SPAWNER ? " " + ((CreatureSpawner) shown.getState()).getSpawnedType() : ""));
				break;
			case "hand":
				log.info(getPlayer(a[1]).getItemInHand().toString());
				break;
			case "recipes":
				for (ShapedRecipe recipe : recipes) log.info(recipe.toString());
				break;
			default:
				if (!dispatchCommand(console, line)) log.info("Unknown command: " + line);
			}
		} catch (RuntimeException e) {
			log.info("Can't read \"" + line + "\": " + e);
		}
	}

	private Block blockAt(String[] a, int i) {
		return world.getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
	}

	// The block takes the type of the item in hand, which loses one in survival; a cancelled place is undone.
	private void place(Player player, Block block) {
		BlockState before = block.getState();
		block.setType(player.getItemInHand().getType());
		BlockPlaceEvent event = new BlockPlaceEvent(block, player);
		pluginManager.callEvent(event);
		if (event.isCancelled()) {
			before.update();
		} else if (player.getGameMode() == GameMode.SURVIVAL) {
			ItemStack hand = player.getItemInHand();
			hand.setAmount(hand.getAmount() - 1);
			player.getInventory().setItemInHand(hand);
		}
	}

	// Every creature dies with 5 xp and one bone; prints what the listeners left of them.
	private void kill(String number, Player killer) {
		LivingEntity creature = creatures.get(number);
		if (creature == null) throw new IllegalArgumentException("no creature #" + number);
		creature.setKiller(killer);
		List<ItemStack> drops = new ArrayList<ItemStack>();
		drops.add(new ItemStack(Material.BONE, 1));
		EntityDeathEvent event = new EntityDeathEvent(creature, drops, 5);
		pluginManager.callEvent(event);
		creatures.remove(number);
		log.info(creature.getType() + " #" + number + " died: " + event.getDroppedExp() + " xp, drops " + event.getDrops());
	}
}
