// Stand-in for Paper's API.
package org.bukkit.util;

import java.util.Collection;

/**
 * A record here; Paper's VoxelShape is an interface.
 */
public record VoxelShape(Collection<BoundingBox> boxes) {

    public Collection<BoundingBox> getBoundingBoxes() {
        return boxes;
    }
}
