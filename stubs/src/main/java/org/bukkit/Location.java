// Stand-in for Paper's API.
package org.bukkit;

import org.bukkit.block.Block;

public record Location(World world, double x, double y, double z) {

    public Block getBlock() {
        return new Block(world, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
