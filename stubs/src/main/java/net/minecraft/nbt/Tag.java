// Stand-in for Minecraft's Tag: an NBT value that can be copied and written to bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    /** copy */
    Tag m_6426_();

    void write(DataOutput output) throws IOException;
}
