// Stand-in for Minecraft's ListTag: an ordered NBT list of compounds (the only element type the mod stores).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int index, Tag tag) {
        // Any tag is accepted. The game's ListTag throws when the tag's type differs from that of
        // its elements.
        elements.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return elements.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return elements.remove(index);
    }

    /** getCompound: the element, or an empty tag when it is missing or not a compound */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    int elementType() {
        return elements.isEmpty() ? 0 : elements.get(0).getId();
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        elements.forEach(element -> copy.elements.add(element.m_6426_()));
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(elementType());
        output.writeInt(elements.size());
        for (Tag element : elements) {
            element.write(output);
        }
    }

    static ListTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) {
            list.elements.add((Tag) CompoundTag.readValue(input, type));
        }
        return list;
    }
}
