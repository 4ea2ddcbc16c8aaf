// Stand-in for Minecraft's Entity: identity, position, level, persistent data and capabilities.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import standin.Printed;

/**
 * An entity without ticking or physics; its removal, damage and output are simplified.
 */
public class Entity {
    /** Entity ids come from a fixed seed, so a console run can be repeated with the same UUIDs. */
    private static final java.util.Random UUIDS = new java.util.Random(1L);
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = new UUID(UUIDS.nextLong(), UUIDS.nextLong());
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    private RandomSource random;
    /** tickCount */
    public int f_19797_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** getRandom: seeded from the UUID, so a run can be repeated */
    public RandomSource m_217043_() {
        if (random == null) {
            random = new RandomSource(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits());
        }
        return random;
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** getRotationVector */
    public Vec2 m_20155_() {
        return new Vec2(xRot, yRot);
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** moveTo */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** getBoundingBox: 0.6 wide and 1.8 high, standing on the position */
    public AABB m_20191_() {
        // The same box serves every entity, whereas Minecraft sizes it from the entity type's
        // dimensions.
        return new AABB(x - 0.3D, y, z - 0.3D, x + 0.3D, y + 1.8D, z + 0.3D);
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) {
        return m_20182_().m_82557_(other.m_20182_());
    }

    /** distanceToSqr */
    public double m_20238_(Vec3 position) {
        return m_20182_().m_82557_(position);
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** discard */
    public void m_146870_() {
        // Only flags and prints; Minecraft's discard goes through remove with the discarded
        // reason.
        if (!removed) {
            removed = true;
            Printed.line("[world] " + describe() + " discarded");
        }
    }

    protected void markRemoved() {
        removed = true;
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** hurt: a plain entity only reports the hit */
    public boolean m_6469_(DamageSource source, float amount) {
        // Prints the hit without changing any state.
        Printed.line(String.format("[world] %s hurt %.1f by %s", describe(), amount, source));
        return false;
    }

    /** getScoreboardName */
    public String m_6302_() {
        return m_20149_();
    }

    /** getDisplayName */
    public Component m_5446_() {
        return Component.m_237113_(m_6302_());
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return false;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public <T> void attachCapability(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        Object value = capabilities.get(capability);
        return value == null ? LazyOptional.empty() : LazyOptional.of((T) value);
    }

    public String describe() {
        return (type == null ? getClass().getSimpleName() : type.name()) + " " + m_20149_();
    }
}
