// Stand-in for Bukkit's BoundingBox.
package org.bukkit.util;

public class BoundingBox {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Keeps the corners as given; Bukkit's constructor sorts each axis so that min ≤ max.
     */
    public BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** A box around center: x, y and z are half its size along each axis. */
    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public BoundingBox expand(double negativeX, double negativeY, double negativeZ, double positiveX,
            double positiveY, double positiveZ) {
        minX -= negativeX;
        minY -= negativeY;
        minZ -= negativeZ;
        maxX += positiveX;
        maxY += positiveY;
        maxZ += positiveZ;
        return this;
    }

    public BoundingBox shift(double x, double y, double z) {
        return expand(-x, -y, -z, x, y, z);
    }

    /** True only where the two share volume: boxes that only touch do not overlap. */
    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
}
