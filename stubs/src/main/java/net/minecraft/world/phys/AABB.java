// Stand-in for Minecraft's AABB: an axis-aligned box.
package net.minecraft.world.phys;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(Vec3 start, Vec3 end) {
        this(start.f_82479_, start.f_82480_, start.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_);
    }

    /** inflate */
    public AABB m_82400_(double value) {
        return new AABB(f_82288_ - value, f_82289_ - value, f_82290_ - value, f_82291_ + value, f_82292_ + value, f_82293_ + value);
    }

    /** intersects (touching edges count) */
    public boolean m_82381_(AABB other) {
        // Boxes that only touch count as intersecting in this stub, unlike Minecraft's AABB, whose
        // check uses strict < and >.
        return f_82288_ <= other.f_82291_ && f_82291_ >= other.f_82288_
                && f_82289_ <= other.f_82292_ && f_82292_ >= other.f_82289_
                && f_82290_ <= other.f_82293_ && f_82293_ >= other.f_82290_;
    }
}
