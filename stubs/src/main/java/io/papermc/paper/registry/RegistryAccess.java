// Stand-in for Paper's API.
package io.papermc.paper.registry;

public final class RegistryAccess {

    private static final RegistryAccess INSTANCE = new RegistryAccess();

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    public <T> Iterable<T> getRegistry(RegistryKey<T> key) {
        return key.entries();
    }
}
