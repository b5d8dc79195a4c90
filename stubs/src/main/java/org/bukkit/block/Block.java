// Stand-in for Paper's API: one block of a world, equal when world and coordinates are equal.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public record Block(World world, int x, int y, int z) {

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return new Block(world, x + face.modX * distance, y + face.modY * distance, z + face.modZ * distance);
    }

    public VoxelShape getCollisionShape() {
        // Heights are fixed per material: a door counts as a full block here, while in the game
        // its shape is a thin panel.
        double height = switch (getType()) {
            case AIR, WATER -> 0;
            case WHITE_CARPET -> 1 / 16.0;
            case STONE_SLAB -> 0.5;
            case OAK_FENCE -> 1.5;
            default -> 1;
        };
        return new VoxelShape(height == 0 ? List.of() : List.of(new BoundingBox(height)));
    }
}
