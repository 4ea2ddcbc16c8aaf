// Stand-in for Minecraft's RegistryAccess: the registries of a world.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<T>> key) {
        // An unknown key gets a new empty registry. The game's registryOrThrow throws instead.
        return (Registry<T>) registries.computeIfAbsent(key, ignored -> new Registry<T>());
    }
}
