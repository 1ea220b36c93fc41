// Stand-in for Bukkit's Block.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.util.VoxelShape;

public interface Block {
    Material getType();
    VoxelShape getCollisionShape();
}
