// Stand-in for Bukkit's PotionEffectType.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType() {};
}
