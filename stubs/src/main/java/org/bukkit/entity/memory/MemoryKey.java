// Stand-in for Paper's API.
package org.bukkit.entity.memory;

import org.bukkit.Location;

public final class MemoryKey<T> {

    public static final MemoryKey<Location> HOME = new MemoryKey<>();
}
