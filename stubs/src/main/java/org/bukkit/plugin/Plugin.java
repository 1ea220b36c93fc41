// Stand-in for Bukkit's Plugin: the type that the scheduler and ProtocolLib's PacketAdapter take.
package org.bukkit.plugin;

public interface Plugin {
}
