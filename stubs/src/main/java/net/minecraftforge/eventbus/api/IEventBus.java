// Stand-in for Forge's IEventBus: registers listeners and posts events to them.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** An object registers its instance listeners; a Class registers its static ones. */
    void register(Object target);

    boolean post(Event event);
}
