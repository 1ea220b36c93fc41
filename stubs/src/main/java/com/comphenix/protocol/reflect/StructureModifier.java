// Stand-in for ProtocolLib's StructureModifier: reads and writes one kind of a packet's fields.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Array;

public class StructureModifier<T> {
    private final Object values;

    public StructureModifier(Object values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public T read(int index) {
        return (T) Array.get(values, index);
    }

    public StructureModifier<T> write(int index, T value) {
        Array.set(values, index, value);
        return this;
    }

    public int size() {
        return Array.getLength(values);
    }
}
