// Stand-in for ProtocolLib's PacketContainer: a packet's fields, each 0 or false until written.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import java.lang.reflect.Array;

public class PacketContainer {
    private final PacketType type;
    private final Object[] fields; // the int, short, boolean and double fields, as arrays

    public PacketContainer(PacketType type) {
        this.type = type;
        // Fields live in four zeroed arrays sized by the type's counts, unlike ProtocolLib, which
        // reads and writes a real game packet's fields.
        this.fields = new Object[] {new int[type.ints], new short[type.shorts], new boolean[type.booleans], new double[type.doubles]};
    }

    public PacketType getType() { return type; }
    public StructureModifier<Integer> getIntegers() { return new StructureModifier<>(fields[0]); }
    public StructureModifier<Short> getShorts() { return new StructureModifier<>(fields[1]); }
    public StructureModifier<Boolean> getBooleans() { return new StructureModifier<>(fields[2]); }
    public StructureModifier<Double> getDoubles() { return new StructureModifier<>(fields[3]); }

    public PacketContainer deepClone() {
        PacketContainer copy = new PacketContainer(type);
        for (int i = 0; i < fields.length; i++) System.arraycopy(fields[i], 0, copy.fields[i], 0, Array.getLength(fields[i]));
        return copy;
    }
}
