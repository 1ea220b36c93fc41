// Stand-in for ProtocolLib's ProtocolManager; StandInServer.Protocol runs it.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import org.bukkit.entity.Player;

/**
 * Holds only three of ProtocolLib's many manager methods.
 */
public interface ProtocolManager {
    void addPacketListener(PacketListener listener);
    void sendServerPacket(Player receiver, PacketContainer packet);
    void receiveClientPacket(Player sender, PacketContainer packet);
}
