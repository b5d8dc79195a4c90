// Stand-in for Paper's API: a villager, with its memories and the head shakes it has made.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.memory.MemoryKey;

public class Villager extends AbstractVillager {

    private final Map<MemoryKey<?>, Object> memories = new HashMap<>();
    private int headShakes;

    public Villager(Location location) {
        super(location);
    }

    @SuppressWarnings("unchecked")
    public <T> T getMemory(MemoryKey<T> key) {
        return (T) memories.get(key);
    }

    public <T> void setMemory(MemoryKey<T> key, T value) {
        memories.put(key, value);
    }

    /**
     * Only counts calls, while a real villager plays the head-shake animation.
     */
    public void shakeHead() {
        headShakes++;
    }

    public int getHeadShakes() {
        return headShakes;
    }
}
