/*
 * Chooses a description from the caster's AbilityToBind, falling back to default PlayerVariables
 * when the capability is absent. Ids 114 and 117 change their text with MaximumOutput or
 * MaximumOutputEnabled. Any other id gives a command line in combat mode, or an empty string
 * outside it.
 */
package icemage.procedures;

import cursedfate.network.CursedfateModVariables;

import net.minecraft.world.entity.Entity;

/** The tests' own add-on "Ice Mage": its technique name and move descriptions, as the host mod's add-ons write them. */
public final class IceMageAbilityDescriptionProcedure {
    public static final String TECHNIQUE_NAME = "Ice Mage";

    private IceMageAbilityDescriptionProcedure() {
    }

    public static String execute(Entity entity) {
        CursedfateModVariables.PlayerVariables vars = entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new CursedfateModVariables.PlayerVariables());
        if (vars.AbilityToBind == 113) {
            return "Frost Lance: throws a lance of ice";
        }
        if (vars.AbilityToBind == 114) {
            return vars.MaximumOutput ? "Glacier Crash: buries the target under a glacier" : "Glacier Crash: drops a block of ice";
        }
        if (vars.AbilityToBind == 116) {
            return "Technique Release: Winter's End: freezes the whole field";
        }
        if (vars.AbilityToBind == 117) {
            return vars.MaximumOutputEnabled ? "Shift: hold to charge" : "10 - 20 damage: to every target";
        }
        if (vars.AbilityToBind == 118) {
            return "ability.icemage.storm: unnamed";
        }
        // Id 115 appears only inside this command text and is never compared with AbilityToBind.
        return vars.CombatMode ? "/cursedfate setability3 @s 115 Hail Storm" : "";
    }
}
