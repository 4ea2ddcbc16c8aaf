// Stand-in for Minecraft's FriendlyByteBuf: a byte buffer that packets are really written into and read from.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream output = new DataOutputStream(bytes);
    private DataInputStream input;

    public FriendlyByteBuf() {
    }

    public FriendlyByteBuf(byte[] data) {
        this.input = new DataInputStream(new ByteArrayInputStream(data));
    }

    public byte[] array() {
        return bytes.toByteArray();
    }

    public void writeVarInt(int value) {
        try {
            // Writes four fixed bytes. The game's VarInt uses one to five bytes, seven bits in
            // each.
            output.writeInt(value);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public int readVarInt() {
        try {
            return input.readInt();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** writeNbt: a null tag is written as absent */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try {
            // A boolean marks presence here. The game's buffer marks a null tag with a single
            // end-tag byte instead.
            output.writeBoolean(tag != null);
            if (tag != null) {
                tag.write(output);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return this;
    }

    /** readNbt */
    public CompoundTag m_130260_() {
        try {
            return input.readBoolean() ? CompoundTag.read(input) : null;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
