// Stand-in for Bukkit's Location, not the real one: a place in a world, equal to another in the same block.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
	private final World world;
	private final double x, y, z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	public double distanceSquared(Location o) {
		return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
	}

	public Vector toVector() {
		return new Vector(x, y, z);
	}

	/**
	 * Equal to any location in the same World instance and block, where Bukkit's Location compares
	 * the exact coordinates, yaw and pitch.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Location)) return false;
		Location l = (Location) o;
		return world == l.world && getBlockX() == l.getBlockX() && getBlockY() == l.getBlockY() && getBlockZ() == l.getBlockZ();
	}

	@Override
	public int hashCode() {
		return (getBlockX() * 31 + getBlockY()) * 31 + getBlockZ();
	}

	@Override
	public String toString() {
		return getBlockX() + " " + getBlockY() + " " + getBlockZ();
	}
}
