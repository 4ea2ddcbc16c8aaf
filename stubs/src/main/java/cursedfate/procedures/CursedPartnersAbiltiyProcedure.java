// Stand-in for the cursedfate mod's CursedPartnersAbiltiyProcedure: Cursed Partners casts (51 summons Rika; 52 is the base downslam).
package cursedfate.procedures;

import cursedfate.entity.RikaEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import standin.CursedfateHost;
import standin.Mixins;

public class CursedPartnersAbiltiyProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (Mixins.head(CursedPartnersAbiltiyProcedure.class, "execute", world, x, y, z, entity)) {
            return;
        }
        PlayerVariables vars = CursedfateHost.vars(entity);
        if (world.m_5776_() || vars == null) {
            return;
        }
        int id = (int) Math.rint(vars.AbilityToCast);
        if (id == 51 && entity instanceof Player player) {
            RikaEntity rika = CursedfateModEntities.RIKA.get().m_20615_((Level) world);
            rika.m_7678_(x + 2.0D, y, z, 0.0F, 0.0F);
            rika.m_21828_(player);
            ((Level) world).m_7967_(rika);
            vars.RikaUUID = rika.m_20149_();
            CursedfateHost.cast(world, entity, vars, id, ", Rika summoned " + rika.m_20149_());
        } else if (id == 52) {
            CursedfateHost.cast(world, entity, vars, id, ", base Rika downslam");
        } else if (id > 0) {
            CursedfateHost.cast(world, entity, vars, id, "");
        }
        Mixins.tail(CursedPartnersAbiltiyProcedure.class, "execute", world, x, y, z, entity);
    }
}
