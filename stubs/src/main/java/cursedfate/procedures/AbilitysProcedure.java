// Stand-in for the cursedfate mod's AbilitysProcedure: casts AbilityToCast (domain selector, Boogie Woogie swap, Cursed Partners, or a plain cast).
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables.PlayerVariables;

import java.util.Comparator;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;
import standin.Printed;

public class AbilitysProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(AbilitysProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        PlayerVariables vars = CursedfateHost.vars(entity);
        if (world.m_5776_() || vars == null) {
            return;
        }
        int id = (int) Math.rint(vars.AbilityToCast);
        if (id == 6 || id == 31 || id == 100) {
            if (!vars.SelectDomainVarient) {
                vars.SelectDomainVarient = true;
                vars.DomainVarientNumber = 0;
                Printed.line("[cursedfate] " + entity.m_6302_() + " opens the domain variant selector of ability " + id + " (" + vars.Technique + ")");
            } else {
                vars.DomainVarientNumber = (vars.DomainVarientNumber + 1) % (id == 100 ? 3 : 2);
                Printed.line("[cursedfate] " + entity.m_6302_() + " domain variant " + (int) vars.DomainVarientNumber);
            }
        } else if (id == 34) {
            swap(world, entity, vars);
        } else if (vars.Technique.equalsIgnoreCase("Cursed Partners")) {
            CursedPartnersAbiltiyProcedure.execute(world, x, y, z, entity);
        } else if (id > 0) {
            CursedfateHost.cast(world, entity, vars, id, id == 70 ? ", Garuda orbits " + vars.GaurdaUUID : "");
        }
        Mixins.tail(AbilitysProcedure.class, "execute", world, x, y, z, entity);
    }

    /** Boogie Woogie: the first cast marks the nearest entity, the next swaps places with it. */
    private static void swap(LevelAccessor world, Entity entity, PlayerVariables vars) {
        Level level = (Level) world;
        Entity marked = level.entities().stream().filter(other -> other.m_20149_().equals(vars.BoggieWoggieUUID)).findFirst().orElse(null);
        if (marked == null) {
            level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(16.0D), other -> other != entity).stream()
                    .min(Comparator.comparingDouble(other -> other.m_20280_(entity)))
                    .ifPresent(nearest -> {
                        vars.BoggieWoggieUUID = nearest.m_20149_();
                        Printed.line("[cursedfate] " + entity.m_6302_() + " marks " + nearest.describe() + " for Boogie Woogie");
                    });
            return;
        }
        double mx = marked.m_20185_();
        double my = marked.m_20186_();
        double mz = marked.m_20189_();
        marked.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 0.0F, 0.0F);
        entity.m_7678_(mx, my, mz, 0.0F, 0.0F);
        vars.BoggieWoggieUUID = "";
        CursedfateHost.cast(world, entity, vars, 34, ", swapped with " + marked.describe());
    }
}
