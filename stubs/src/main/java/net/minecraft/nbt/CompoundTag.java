// Stand-in for Minecraft's CompoundTag: named NBT values with the game's typed getters (0, "" or empty on absence or type mismatch).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> m_128431_() {
        return values.keySet();
    }

    /** contains */
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** contains with a type id; 99 is any number */
    public boolean m_128425_(String key, int type) {
        Object value = values.get(key);
        if (value == null) {
            return false;
        }
        int id = idOf(value);
        return id == type || type == 99 && id >= 1 && id <= 6;
    }

    /** put */
    public Tag m_128365_(String key, Tag tag) {
        // Returns the tag just stored. The game's put returns the tag it replaced, or null.
        values.put(key, tag);
        return tag;
    }

    /** merge: copies of the other tag's values replace this tag's */
    public CompoundTag m_128391_(CompoundTag other) {
        // Nested compounds are replaced whole. The game's merge recurses into a compound found
        // under the same key in both, so keys that only this tag has are kept.
        values.putAll(other.m_6426_().values);
        return this;
    }

    /** putString */
    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    /** putBoolean, stored as a byte */
    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    /** remove */
    public void m_128473_(String key) {
        values.remove(key);
    }

    /** getString */
    public String m_128461_(String key) {
        return values.get(key) instanceof String text ? text : "";
    }

    /** getInt */
    public int m_128451_(String key) {
        return values.get(key) instanceof Number number ? number.intValue() : 0;
    }

    /** getLong */
    public long m_128454_(String key) {
        return values.get(key) instanceof Number number ? number.longValue() : 0L;
    }

    /** getDouble */
    public double m_128459_(String key) {
        return values.get(key) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return values.get(key) instanceof Number number && number.byteValue() != 0;
    }

    /** getCompound: the stored tag itself, or a new empty one */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** getList: the stored list when its elements are of the asked type (or it is empty) */
    public ListTag m_128437_(String key, int elementType) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof Tag tag ? tag.m_6426_() : value));
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            output.writeByte(idOf(entry.getValue()));
            output.writeUTF(entry.getKey());
            writeValue(output, entry.getValue());
        }
        output.writeByte(0);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte id = input.readByte(); id != 0; id = input.readByte()) {
            String key = input.readUTF();
            tag.values.put(key, readValue(input, id));
        }
        return tag;
    }

    static int idOf(Object value) {
        if (value instanceof Tag tag) {
            return tag.getId();
        }
        if (value instanceof Byte) {
            return 1;
        }
        if (value instanceof Integer) {
            return 3;
        }
        if (value instanceof Long) {
            return 4;
        }
        if (value instanceof Double) {
            return 6;
        }
        return 8;
    }

    static void writeValue(DataOutput output, Object value) throws IOException {
        if (value instanceof Tag tag) {
            tag.write(output);
        } else if (value instanceof Byte b) {
            output.writeByte(b);
        } else if (value instanceof Integer i) {
            output.writeInt(i);
        } else if (value instanceof Long l) {
            output.writeLong(l);
        } else if (value instanceof Double d) {
            output.writeDouble(d);
        } else {
            output.writeUTF((String) value);
        }
    }

    static Object readValue(DataInput input, int id) throws IOException {
        return switch (id) {
            case 1 -> input.readByte();
            case 3 -> input.readInt();
            case 4 -> input.readLong();
            case 6 -> input.readDouble();
            case 8 -> input.readUTF();
            case 9 -> ListTag.read(input);
            case 10 -> read(input);
            // Short, float and array tags are not handled here, unlike the game's reader.
            default -> throw new IOException("unknown tag type " + id);
        };
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        // Numbers print bare. The game's SNBT adds type suffixes such as b, L and d, so a stored
        // true shows as 1 here, not 1b.
        values.forEach((key, value) -> text.append(text.length() > 1 ? "," : "").append(key).append(':')
                .append(value instanceof String ? "\"" + value + "\"" : value));
        return text.append('}').toString();
    }
}
