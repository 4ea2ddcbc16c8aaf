// Stand-in for the cursedfate mod's entity registry: the entity types the mod and the console create.
package cursedfate.init;

import cursedfate.entity.GarudaSEntity;
import cursedfate.entity.RikaEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModEntities {
    public static final RegistryObject<EntityType<RikaEntity>> RIKA = new RegistryObject<>(new EntityType<>("Rika", RikaEntity::new));
    public static final RegistryObject<EntityType<GarudaSEntity>> GARUDA_S = new RegistryObject<>(new EntityType<>("Garuda", GarudaSEntity::new));
}
