// Stand-in for Paper's API.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    /**
     * Only LONG, with no primitive type or conversion.
     */
    PersistentDataType<Long, Long> LONG = () -> Long.class;

    Class<C> getComplexType();
}
