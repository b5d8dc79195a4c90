// Stand-in for Paper's API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean insideVehicle;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    /**
     * Bukkit's Entity has no such setter; there, riding a vehicle decides the value.
     */
    public void setInsideVehicle(boolean insideVehicle) {
        this.insideVehicle = insideVehicle;
    }
}
