// Stand-in for Bukkit's Vector, not the real one: three coordinates, equal when all three are.
package org.bukkit.util;

public class Vector {
	private final double x, y, z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector)) return false;
		Vector v = (Vector) o;
		// Exact match, unlike Bukkit's, which allows a tiny epsilon.
		return x == v.x && y == v.y && z == v.z;
	}

	@Override
	public int hashCode() {
		return (Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode()) * 31 + Double.valueOf(z).hashCode();
	}
}
