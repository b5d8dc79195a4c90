// Stand-in for Paper's API.
package org.bukkit.util;

/**
 * Holds only maxY; Paper's box keeps all six bounds.
 */
public record BoundingBox(double maxY) {

    public double getMaxY() {
        return maxY;
    }
}
