// Stand-in for Minecraft's TamableAnimal: an entity that a player can own.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TamableAnimal extends LivingEntity {
    private UUID ownerUUID;

    public TamableAnimal(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** tame */
    public void m_21828_(Player player) {
        ownerUUID = player.m_20148_();
    }

    /** getOwner: the owner while it is in this level */
    public LivingEntity m_269323_() {
        if (ownerUUID == null) {
            return null;
        }
        return m_9236_().entities().stream()
                .filter(entity -> entity instanceof LivingEntity && entity.m_20148_().equals(ownerUUID) && entity.m_6084_())
                .map(LivingEntity.class::cast)
                .findFirst().orElse(null);
    }

    @Override
    public String describe() {
        return super.describe() + (ownerUUID == null ? "" : " tamed by " + ownerUUID);
    }
}
