// Stand-in for the cursedfate mod's item registry: the Ring of Promises.
package cursedfate.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModItems {
    public static final RegistryObject<Item> RING_OF_PROMISES = new RegistryObject<>(new Item("ring_of_promises"));
}
