// Stand-in for ProtocolLib's PacketAdapter.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.List;
import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    private final List<PacketType> types;

    /**
     * Ignores plugin; ProtocolLib's PacketAdapter keeps it for getPlugin.
     */
    public PacketAdapter(Plugin plugin, PacketType... types) {
        this.types = List.of(types);
    }

    @Override
    public void onPacketSending(PacketEvent event) {}

    @Override
    public void onPacketReceiving(PacketEvent event) {}

    @Override
    public List<PacketType> getTypes() {
        return types;
    }
}
