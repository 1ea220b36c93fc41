// Stand-in for Bukkit's Material: the blocks the plug-in names, and STONE.
package org.bukkit;

public enum Material {
    AIR, STONE, WATER, LAVA, COBWEB, HONEY_BLOCK, SOUL_SAND, SWEET_BERRY_BUSH, LADDER, VINE, TWISTING_VINES,
    WEEPING_VINES, SCAFFOLDING, ICE, PACKED_ICE, BLUE_ICE, SLIME_BLOCK
}
