// Stand-in for Bukkit's Player: the members the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Extends none of Bukkit's parent types, so it is no Entity or CommandSender here.
 */
public interface Player {
    UUID getUniqueId();
    int getEntityId();
    String getName();
    boolean isOnline();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean isGliding();
    boolean isInsideVehicle();
    boolean isRiptiding();
    boolean getAllowFlight();
    boolean isSleeping();
    boolean isFlying();
    boolean isSprinting();
    AttributeInstance getAttribute(Attribute attribute);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPermission(String name);
    void sendMessage(String message);
}
