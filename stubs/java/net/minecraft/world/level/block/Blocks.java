// Stand-in for Minecraft's Blocks: the blocks the mod names plus a few common ones, looked up by name.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

public final class Blocks {
    private Blocks() {}

    private static final Map<String, Block> BY_NAME = new HashMap<>();

    public static final Block AIR = reg("air", false), STONE = reg("stone", true), DIRT = reg("dirt", true),
            GRASS_BLOCK = reg("grass_block", true), WATER = reg("water", false), GLASS = reg("glass", false),
            OAK_PLANKS = reg("oak_planks", true);
    public static final Block SCULK = reg("sculk", true), SCULK_CATALYST = reg("sculk_catalyst", true),
            SCULK_SENSOR = reg("sculk_sensor", false), SCULK_SHRIEKER = reg("sculk_shrieker", false),
            SCULK_VEIN = reg("sculk_vein", false), REINFORCED_DEEPSLATE = reg("reinforced_deepslate", true);
    public static final Block PRISMARINE = reg("prismarine", true), PRISMARINE_BRICKS = reg("prismarine_bricks", true),
            DARK_PRISMARINE = reg("dark_prismarine", true), SEA_LANTERN = reg("sea_lantern", true);
    public static final Block STONE_BRICKS = reg("stone_bricks", true),
            MOSSY_STONE_BRICKS = reg("mossy_stone_bricks", true),
            CRACKED_STONE_BRICKS = reg("cracked_stone_bricks", true),
            CHISELED_STONE_BRICKS = reg("chiseled_stone_bricks", true),
            INFESTED_STONE_BRICKS = reg("infested_stone_bricks", true);
    public static final Block BLACKSTONE = reg("blackstone", true), POLISHED_BLACKSTONE = reg("polished_blackstone", true),
            POLISHED_BLACKSTONE_BRICKS = reg("polished_blackstone_bricks", true),
            GILDED_BLACKSTONE = reg("gilded_blackstone", true),
            CHISELED_POLISHED_BLACKSTONE = reg("chiseled_polished_blackstone", true),
            BASALT = reg("basalt", true), POLISHED_BASALT = reg("polished_basalt", true);
    public static final Block CRAFTING_TABLE = reg("crafting_table", true),
            CARTOGRAPHY_TABLE = reg("cartography_table", true), SMOKER = reg("smoker", true),
            FLETCHING_TABLE = reg("fletching_table", true), LOOM = reg("loom", true),
            BLAST_FURNACE = reg("blast_furnace", true), GRINDSTONE = reg("grindstone", false),
            STONECUTTER = reg("stonecutter", false), SMITHING_TABLE = reg("smithing_table", true),
            BELL = reg("bell", false), COMPOSTER = reg("composter", false), BARREL = reg("barrel", true);

    /**
     * Kept in a plain map, not Minecraft's block registry, so these blocks have no registry ids.
     */
    private static Block reg(String name, boolean solid) {
        Block b = new Block(name, solid);
        BY_NAME.put(name, b);
        return b;
    }

    /** Null for an unknown name. */
    public static Block byName(String name) {
        return BY_NAME.get(name);
    }
}
