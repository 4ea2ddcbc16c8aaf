// Stand-in for Minecraft's MobEffectInstance: an effect with duration and amplifier, timed by game time.
package net.minecraft.world.effect;

/**
 * Ambient and visible flags are dropped, and expiry is an end tick set by start instead of a
 * countdown.
 */
public class MobEffectInstance {
    private final MobEffect effect;
    private final int duration;
    private final int amplifier;
    private long endTick;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    /** getEffect */
    public MobEffect m_19544_() {
        return effect;
    }

    public void start(long gameTime) {
        endTick = gameTime + duration;
    }

    public long endTick() {
        return endTick;
    }

    @Override
    public String toString() {
        return effect + " " + duration + " ticks, amplifier " + amplifier;
    }
}
