// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, named by their fields.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** AMETHYST_BLOCK_CHIME */
    public static final SoundEvent f_144243_ = new SoundEvent(new ResourceLocation("block.amethyst_block.chime"));
    /** the summon toggle sound */
    public static final SoundEvent f_215778_ = new SoundEvent(new ResourceLocation("f_215778_"));

    private SoundEvents() {
    }
}
