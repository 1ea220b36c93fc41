// Stand-in for ProtocolLib's PacketListener.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.List;

public interface PacketListener {
    void onPacketSending(PacketEvent event);
    void onPacketReceiving(PacketEvent event);
    /** The packet types it is called for (the stand-in's form of ProtocolLib's whitelists). */
    List<PacketType> getTypes();
}
