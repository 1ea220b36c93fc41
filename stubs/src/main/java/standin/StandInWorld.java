// Stand-in for a Minecraft server's one world: blocks as they were set, AIR where none was.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class StandInWorld implements World {
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        // Type is captured now, so later setType changes go unseen, unlike Bukkit's live blocks.
        Material type = blocks.getOrDefault(List.of(x, y, z), Material.AIR);
        return new Block() {
            @Override
            public Material getType() {
                return type;
            }

            @Override
            public VoxelShape getCollisionShape() {
                return () -> collisionBoxes(type);
            }
        };
    }

    /** New boxes at each call, relative to the block's corner. */
    private static List<BoundingBox> collisionBoxes(Material type) {
        return switch (type) {
            case STONE, ICE, PACKED_ICE, BLUE_ICE, SLIME_BLOCK -> List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
            case SOUL_SAND -> List.of(new BoundingBox(0, 0, 0, 1, 14 / 16.0, 1));
            case HONEY_BLOCK -> List.of(new BoundingBox(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0));
            // Other materials, dirt included, get no boxes, unlike Bukkit.
            default -> List.of();
        };
    }
}
