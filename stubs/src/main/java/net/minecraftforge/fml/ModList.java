// Stand-in for Forge's ModList: the mod files the loader found, with their mod ids.
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;

public class ModList {
    private static ModList instance = new ModList(List.of());

    private final List<IModFileInfo> modFiles;

    private ModList(List<IModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    /** Set by the loader once it has read every mod file. */
    public static void set(List<IModFileInfo> modFiles) {
        instance = new ModList(modFiles);
    }

    public static ModList get() {
        return instance;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }
}
