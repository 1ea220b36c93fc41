// Stand-in for Bukkit's static server entry point, served by the stand-in server (package standin).
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

public final class Bukkit {
    public static BukkitScheduler getScheduler() {
        return StandInServer.SCHEDULER;
    }

    public static int broadcast(String message, String permission) {
        int count = 0;
        for (Player player : StandInServer.PLAYERS.values()) {
            if (player.hasPermission(permission)) {
                player.sendMessage(message);
                count++;
            }
        }
        return count;
    }
}
