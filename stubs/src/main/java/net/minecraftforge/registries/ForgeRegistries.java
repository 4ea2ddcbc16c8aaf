// Stand-in for Forge's ForgeRegistries: the sound registry, holding the vanilla sounds this world knows.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class ForgeRegistries {
    private static final Map<ResourceLocation, SoundEvent> SOUNDS = new HashMap<>();

    static {
        // Holds only the sounds put here, where Forge's registry holds every registered sound.
        Stream.of("block.dripstone_block.break", "block.big_dripleaf.fall", "block.anvil.break")
                .map(ResourceLocation::new)
                .forEach(location -> SOUNDS.put(location, new SoundEvent(location)));
        SOUNDS.put(SoundEvents.f_144243_.m_11660_(), SoundEvents.f_144243_);
        SOUNDS.put(SoundEvents.f_215778_.m_11660_(), SoundEvents.f_215778_);
    }

    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = SOUNDS::get;

    private ForgeRegistries() {
    }
}
