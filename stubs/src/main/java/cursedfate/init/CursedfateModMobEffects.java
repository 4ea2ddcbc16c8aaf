// Stand-in for the cursedfate mod's effect registry: the effects the mod checks or applies.
package cursedfate.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModMobEffects {
    public static final RegistryObject<MobEffect> ABILITY_DISABLE = new RegistryObject<>(new MobEffect("ability_disable"));
    public static final RegistryObject<MobEffect> DOMAIN_EXPANSION_OWN_DOMAIN = new RegistryObject<>(new MobEffect("domain_expansion_own_domain"));
    public static final RegistryObject<MobEffect> MOVEMENT_STUN = new RegistryObject<>(new MobEffect("movement_stun"));
    public static final RegistryObject<MobEffect> RIKA_COOLDOWN = new RegistryObject<>(new MobEffect("rika_cooldown"));
}
