// Stand-in for Paper's API.
package org.bukkit.event.entity;

import org.bukkit.entity.Villager;
import org.bukkit.event.Event;

/**
 * Holds no new profession, unlike Paper's event, which reports it.
 */
public class VillagerCareerChangeEvent extends Event {

    public enum ChangeReason { LOSING_JOB, EMPLOYED }

    private final Villager entity;
    private final ChangeReason reason;

    public VillagerCareerChangeEvent(Villager entity, ChangeReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public Villager getEntity() {
        return entity;
    }

    public ChangeReason getReason() {
        return reason;
    }
}
