// Stand-in for Bukkit's PotionEffect.
package org.bukkit.potion;

public class PotionEffect {
    private final int amplifier;

    /**
     * Drops type and duration, which Bukkit's PotionEffect keeps.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.amplifier = amplifier;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
