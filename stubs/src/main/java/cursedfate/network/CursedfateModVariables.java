// Stand-in for the cursedfate mod's CursedfateModVariables: the player variables (by the names the mod reads) and map variables.
package cursedfate.network;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;

public class CursedfateModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>("cursedfate:player_variables");

    public static class PlayerVariables {
        public double AbilityNum1;
        public double AbilityNum2;
        public double AbilityNum3;
        public double AbilityNum4;
        public double AbilityNum5;
        public double AbilityNum6;
        public double AbilityNum7;
        public double AbilityNum8;
        public double AbilityNum9;
        public double AbilityNum10;
        public double AbilityNum11;
        public double AbilityNum12;
        public double AbilityNum13;
        public double AbilityNum14;
        public double AbilityNum15;
        public double AbilityNum16;
        public double AbilityNum17;
        public double AbilityNum18;
        public double AbilityNum19;
        public double AbilityNum20;
        public double AbilityNum21;
        public double AbilityNum22;
        public double AbilityChantFlow1;
        public double AbilityChantFlow2;
        public double AbilityChantFlow3;
        public double AbilityChantFlow4;
        public double AbilityChantFlow5;
        public double AbilityChantFlow6;
        public double AbilityChantFlow7;
        public double AbilityChantFlow8;
        public double AbilityChantFlow9;
        public double AbilityChantFlow10;
        public double AbilityChantFlow11;
        public double AbilityChantFlow12;
        public double AbilityChantFlow13;
        public double AbilityChantFlow14;
        public double AbilityChantFlow15;
        public double AbilityChantFlow16;
        public double AbilityChantFlow17;
        public double AbilityChantFlow18;
        public double AbilityChantFlow19;
        public double AbilityChantFlow20;
        public double AbilityChantFlow21;
        public double AbilityChantFlow22;
        public double abilitycooldown1;
        public double abilitycooldown2;
        public double abilitycooldown3;
        public double abilitycooldown4;
        public double abilitycooldown5;
        public double abilitycooldown6;
        public double abilitycooldown7;
        public double abilitycooldown8;
        public double abilitycooldown9;
        public double abilitycooldown10;
        public double abilitycooldown11;
        public double abilitycooldown12;
        public double abilitycooldown13;
        public double abilitycooldown14;
        public double abilitycooldown15;
        public double abilitycooldown16;
        public double abilitycooldown17;
        public double abilitycooldown18;
        public double abilitycooldown19;
        public double abilitycooldown20;
        public double abilitycooldown21;
        public double abilitycooldown22;
        public boolean toggledability1;
        public boolean toggledability2;
        public boolean toggledability3;
        public boolean toggledability4;
        public boolean toggledability5;
        public boolean toggledability6;
        public boolean toggledability7;
        public boolean toggledability8;
        public boolean toggledability9;
        public boolean toggledability10;
        public boolean toggledability11;
        public boolean toggledability12;
        public boolean toggledability13;
        public boolean toggledability14;
        public boolean toggledability15;
        public boolean toggledability16;
        public boolean toggledability17;
        public boolean toggledability18;
        public boolean toggledability19;
        public boolean toggledability20;
        public boolean toggledability21;
        public boolean toggledability22;
        public boolean holdability1;
        public boolean holdability2;
        public boolean holdability3;
        public boolean holdability4;
        public boolean holdability5;
        public boolean holdability6;
        public boolean holdability7;
        public boolean holdability8;
        public boolean holdability9;
        public boolean holdability10;
        public boolean holdability11;
        public double MenuAbilitySlotId1;
        public double MenuAbilitySlotId2;
        public double MenuAbilitySlotId3;
        public double MenuAbilitySlotId4;
        public double MenuAbilitySlotId5;
        public double MenuAbilitySlotId6;
        public String AbilityMenuDescribsion1 = "";
        public String AbilityMenuDescribsion2 = "";
        public String AbilityMenuDescribsion3 = "";
        public String AbilityMenuDescribsion4 = "";
        public String AbilityMenuDescribsion5 = "";
        public String AbilityMenuDescribsion6 = "";
        public double GuiAbilityFlowChant1;
        public double GuiAbilityFlowChant2;
        public double GuiAbilityFlowChant3;
        public double GuiAbilityFlowChant4;
        public double GuiAbilityFlowChant5;
        public double GuiAbilityFlowChant6;
        public double AbilityNumHeld;
        public double AbilityToBind;
        public double AbilityToCast;
        public double CombatModeType;
        public double CopyId;
        public double CopyNumHeld;
        public double CursedEnegry;
        public double CursedEnegryMax;
        public double DamageValue;
        public double DomainVarientNumber;
        public double InnateDamageBoost;
        public double MeleeDamageBoost;
        public double WeaponDamageBoost;
        public String BoggieWoggieUUID = "";
        public String DomainEntityUUID = "";
        public String DomainExpansion = "";
        public String GaurdaUUID = "";
        public String Menu = "";
        public String RikaTargetUUID = "";
        public String RikaUUID = "";
        public String Technique = "";
        public boolean Chant;
        public boolean CombatMode;
        public boolean DomainExpansionActive;
        public boolean DomainExpansionBool;
        public boolean DomainOpened;
        public boolean Flow;
        public boolean MaximumOutput;
        public boolean MaximumOutputEnabled;
        public boolean PresetSwich;
        public boolean RikaAttack;
        public boolean SelectDomainVarient;
        public boolean holdability;
        public ItemStack CursedAccessories = ItemStack.f_41583_;

        /** The client's player shares these very variables, so there is nothing to send. */
        public void syncPlayerVariables(Entity entity) {
        }

        /** Copies every variable over, as the host mod does on respawn. */
        public void copyFrom(PlayerVariables other) {
            for (Field field : PlayerVariables.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.set(this, field.get(other));
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    public static class MapVariables {
        private static final MapVariables INSTANCE = new MapVariables();

        public boolean NoCooldown;

        /** One world, so one set of map variables (the client's copy is the same object). */
        public static MapVariables get(LevelAccessor world) {
            return INSTANCE;
        }
    }
}
