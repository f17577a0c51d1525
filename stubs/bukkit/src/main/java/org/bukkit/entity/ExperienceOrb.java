// Stand-in for Bukkit's ExperienceOrb, not the real one: an orb spawned in a world, printed with the experience it holds.
package org.bukkit.entity;

import java.util.logging.Logger;

public class ExperienceOrb {
	public void setExperience(int value) {
		Logger.getLogger("Minecraft").info("orb " + value + " xp");
	}
}
