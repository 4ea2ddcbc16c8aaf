// Stand-in for the cursedfate mod's entity registry: the entity types the mod and the console create.
package cursedfate.init;

import cursedfate.entity.DomainExpansionEntityEntity;
import cursedfate.entity.GarudaSEntity;
import cursedfate.entity.RikaEntity;
import cursedfate.entity.ShinjukuShowdownGojoaEntity;
import cursedfate.entity.ShinjukuShowdownSukunaaEntity;
import cursedfate.entity.ShrineSpiritEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModEntities {
    /**
     * Each entity type here is built when the class loads and held directly, unlike Forge, where a
     * RegistryObject holds its value only after registration.
     */
    public static final RegistryObject<EntityType<RikaEntity>> RIKA = new RegistryObject<>(new EntityType<>("Rika", RikaEntity::new));
    public static final RegistryObject<EntityType<GarudaSEntity>> GARUDA_S = new RegistryObject<>(new EntityType<>("Garuda", GarudaSEntity::new));
    public static final RegistryObject<EntityType<DomainExpansionEntityEntity>> DOMAIN_EXPANSION_ENTITY = new RegistryObject<>(new EntityType<>("DomainExpansionEntity", DomainExpansionEntityEntity::new));
    public static final RegistryObject<EntityType<ShinjukuShowdownGojoaEntity>> SHINJUKU_SHOWDOWN_GOJOA = new RegistryObject<>(new EntityType<>("ShinjukuShowdownGojo", ShinjukuShowdownGojoaEntity::new));
    public static final RegistryObject<EntityType<ShinjukuShowdownSukunaaEntity>> SHINJUKU_SHOWDOWN_SUKUNAA = new RegistryObject<>(new EntityType<>("ShinjukuShowdownSukuna", ShinjukuShowdownSukunaaEntity::new));
    public static final RegistryObject<EntityType<ShrineSpiritEntity>> SHRINE_SPIRIT = new RegistryObject<>(new EntityType<>("ShrineSpirit", ShrineSpiritEntity::new));
}
