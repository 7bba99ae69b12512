/*
 * Samples the area around the player into one mutable snapshot per extract call. extract fills the
 * dimension, the biome id, path and tag flags, and a block clue from a small scan around the
 * player. It also records height, light, counts of living mobs by kind in a box around the player,
 * time of day, weather, openness, health fraction, and water and indoor flags. MoodDecider reads
 * these public fields directly. toVector packs fifteen of them into a float array in a fixed
 * order, and describe formats the raw values as text.
 */
package yun.shan.musicplayer.ambient;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * 环境特征 —— 采样玩家周围环境：
 *   - {@link #toVector()} 给定固定顺序的 float[]
 *   - {@link #describe()} 给人看的原始值
 *
 * 基调标签由 MoodDecider.decide() 根据这些特征决定。
 */
public final class EnvFeatures {
    /** toVector() 的维度。 */
    public static final int VECTOR_LEN = 24;

    // 原始采样（describe 展示 + toVector 归一化的来源）
    public int dimension;       // 0主世界 1下界 2末地
    /**
     * Stays 0 when the biome lookup throws.
     */
    public int biomeId;         // 群系在注册表里的整数 id
    public int blockClue;       // 方块线索：0无 1深暗(幽匿) 2海底(海晶) 3要塞(石砖) 4堡垒(黑石) 5村庄(工作站)
    public double y;
    /**
     * Raw brightness in the range 0..15; toVector divides by 15.
     */
    public int lightLevel;
    public int enemyCount;      // 16 格内敌人数
    public int neutralCount;    // 16 格内中立生物（动物）数量
    public int villagerCount;   // 16 格内村民数量
    public long timeOfDay;
    public boolean raining;
    public boolean thundering;
    /**
     * Fraction of non-solid cells above the player, from 0 to 1.
     */
    public float openness;
    /**
     * Current health divided by maximum health, or 1 when the maximum is zero or less.
     */
    public float healthPct;
    public boolean inWater;     // 在水中或水下
    public boolean inBuilding;  // 室内（头顶封闭 + 横向多个方向有墙）

    // 群系语义标记（用于分派基调）
    public boolean biomeForest;
    public boolean biomePlains;
    public boolean biomeOcean;
    public boolean biomeRiver;
    public boolean biomeMountain;
    public boolean biomeDesert;
    public boolean biomeJungle;
    public boolean biomeBeach;
    /**
     * Stays "unknown" when the biome has no key or the lookup fails; the plains and desert flags
     * are tested against this path.
     */
    public String biomeKeyPath = "unknown"; // 群系的路径名（plains/forest/...）

    /**
     * Instances come only from extract.
     */
    private EnvFeatures() {}

    /** 深暗线索：sculk 系。 */
    private static final Set<Block> DEEP_DARK = Set.of(
            Blocks.SCULK, Blocks.SCULK_CATALYST, Blocks.SCULK_SENSOR, Blocks.SCULK_SHRIEKER, Blocks.SCULK_VEIN,
            Blocks.REINFORCED_DEEPSLATE);
    /**
     * Each set is matched by exact block identity in sniffBlockClue; a block that is in none of
     * the sets gives no clue.
     */
    private static final Set<Block> MONUMENT = Set.of(
            Blocks.PRISMARINE, Blocks.PRISMARINE_BRICKS, Blocks.DARK_PRISMARINE, Blocks.SEA_LANTERN);
    private static final Set<Block> STRONGHOLD = Set.of(
            Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS,
            Blocks.CHISELED_STONE_BRICKS, Blocks.INFESTED_STONE_BRICKS);
    private static final Set<Block> BASTION = Set.of(
            Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE, Blocks.POLISHED_BLACKSTONE_BRICKS,
            Blocks.GILDED_BLACKSTONE, Blocks.CHISELED_POLISHED_BLACKSTONE, Blocks.BASALT, Blocks.POLISHED_BASALT);
    private static final Set<Block> VILLAGE = Set.of(
            Blocks.CRAFTING_TABLE, Blocks.CARTOGRAPHY_TABLE, Blocks.SMOKER, Blocks.FLETCHING_TABLE,
            Blocks.LOOM, Blocks.BLAST_FURNACE, Blocks.GRINDSTONE, Blocks.STONECUTTER,
            Blocks.SMITHING_TABLE, Blocks.BELL, Blocks.COMPOSTER, Blocks.BARREL);

    public static EnvFeatures extract(LocalPlayer player, ClientLevel world) {
        EnvFeatures f = new EnvFeatures();
        // A null argument yields all-default fields, including openness and healthPct of 0.
        if (player == null || world == null) return f;

        BlockPos pos = player.blockPosition();

        ResourceKey<Level> dimKey = world.dimension();
        // Every dimension other than the nether and the end, including any custom dimension, maps
        // to 0.
        f.dimension = dimKey.equals(Level.NETHER) ? 1 : dimKey.equals(Level.END) ? 2 : 0;

        // 群系：用 key.location().getPath() 取短名（不带命名空间）
        try {
            Holder<Biome> biome = world.getBiome(pos);
            f.biomeId = world.registryAccess().registryOrThrow(Registries.BIOME).getId(biome.value());
            biome.unwrapKey().ifPresent(k -> f.biomeKeyPath = k.location().getPath());
            // 语义标记走 BiomeTags
            f.biomeForest = biome.is(BiomeTags.IS_FOREST);
            f.biomeOcean = biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN);
            f.biomeRiver = biome.is(BiomeTags.IS_RIVER);
            f.biomeMountain = biome.is(BiomeTags.IS_MOUNTAIN) || biome.is(BiomeTags.IS_HILL);
            f.biomeJungle = biome.is(BiomeTags.IS_JUNGLE);
            f.biomeBeach = biome.is(BiomeTags.IS_BEACH);
            // 平原/草甸/沙漠 按 path 关键词判
            f.biomePlains = f.biomeKeyPath.contains("plains") || f.biomeKeyPath.contains("meadow");
            f.biomeDesert = f.biomeKeyPath.contains("desert");
        } catch (Throwable ignored) { /* 拿不到群系就让群系字段保持默认值 */ }

        // 方块线索：脚下/头顶 3×4×3 内嗅方块
        f.blockClue = sniffBlockClue(world, pos);

        f.y = player.getY();
        f.lightLevel = world.getMaxLocalRawBrightness(pos);

        // 周围 16 格方框内按类别计数：敌人 / 中立 / 村民
        AABB box = new AABB(pos).inflate(16);
        // Only living Mob instances are checked, and Monster is tested first. A mob that is not a
        // monster, villager or animal is not counted anywhere.
        for (Mob e : world.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive)) {
            if (e instanceof Monster) f.enemyCount++;
            else if (e instanceof AbstractVillager) f.villagerCount++;
            else if (e instanceof Animal) f.neutralCount++;
        }

        // The remainder gives the position within the current day, for example 30000 becomes 6000.
        f.timeOfDay = world.getDayTime() % 24000L;
        f.raining = world.isRaining();
        f.thundering = world.isThundering();
        f.openness = computeOpenness(world, pos);
        float maxH = player.getMaxHealth();
        f.healthPct = maxH > 0 ? player.getHealth() / maxH : 1.0f;
        f.inWater = player.isInWater() || player.isUnderWater();
        f.inBuilding = computeInBuilding(world, pos);
        return f;
    }

    /** 脚下/头顶 3×4×3 窗口内嗅方块，命中即返回对应线索码（顺序：深暗>海底>要塞>堡垒>村庄）。 */
    private static int sniffBlockClue(ClientLevel world, BlockPos center) {
        // The layers are the block below the feet, feet level, and the two layers above the head;
        // head height (dy 1) is skipped, for 36 cells in total. The first cell in scan order that
        // matches any set decides the result, and the order of the set checks only ranks clues
        // within a single block.
        for (int dy : new int[]{-1, 0, 2, 3}) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block b = world.getBlockState(center.offset(dx, dy, dz)).getBlock();
                    if (DEEP_DARK.contains(b)) return 1;
                    if (MONUMENT.contains(b)) return 2;
                    if (STRONGHOLD.contains(b)) return 3;
                    if (BASTION.contains(b)) return 4;
                    if (VILLAGE.contains(b)) return 5;
                }
            }
        }
        return 0;
    }

    /** 周围一圈 x/z -1..1 × y 2..6 的非实心方块占比。越高越开阔。 */
    private static float computeOpenness(ClientLevel world, BlockPos center) {
        // The scan covers 3×3×5 = 45 cells from 2 to 6 above the feet. For example, 9 solid cells
        // give 36/45 = 0.8.
        int total = 0, open = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 2; dy <= 6; dy++) {
                    BlockPos p = center.offset(dx, dy, dz);
                    BlockState st = world.getBlockState(p);
                    total++;
                    // Any block that does not render as solid counts as open, not only air.
                    if (st.isAir() || !st.isSolidRender(world, p)) open++;
                }
        return total == 0 ? 1f : (float) open / total;
    }

    /** 室内检测：头顶 6 格内有方块封顶 + 四向中至少 3 个方向 5 格内有墙，才判室内。 */
    private static boolean computeInBuilding(ClientLevel world, BlockPos center) {
        // head is one block above the feet, so the ceiling probe covers feet+2 through feet+7 and
        // the wall probes run at head height.
        BlockPos head = center.above();
        if (!blockedWithin(world, head, 0, 1, 0, 6)) return false;   // 头顶 6 格内没封顶 → 露天
        int walls = 0;
        if (blockedWithin(world, head, 1, 0, 0, 5)) walls++;   // +x
        if (blockedWithin(world, head, -1, 0, 0, 5)) walls++;  // -x
        if (blockedWithin(world, head, 0, 0, 1, 5)) walls++;   // +z
        if (blockedWithin(world, head, 0, 0, -1, 5)) walls++;  // -z
        // A corridor with walls on ±x and a ceiling scores 2 and is not indoor, while a room open
        // on one side still scores 3 and is.
        return walls >= 3;
    }

    /** 从 origin 沿 (dx,dy,dz) 步进最多 maxSteps 格，遇实心返回 true。 */
    private static boolean blockedWithin(ClientLevel world, BlockPos origin, int dx, int dy, int dz, int maxSteps) {
        // The loop starts at i=1, so the origin itself is never tested.
        for (int i = 1; i <= maxSteps; i++) {
            BlockPos p = origin.offset(dx * i, dy * i, dz * i);
            if (world.getBlockState(p).isSolidRender(world, p)) return true;
        }
        return false;
    }

    /** 特征向量，长度 {@link #VECTOR_LEN}，只填前 15 位，顺序固定。 */
    public float[] toVector() {
        // Slots 15 through 23 stay 0.
        float[] v = new float[VECTOR_LEN];
        int i = 0;
        v[i++] = dimension;                         // 0
        v[i++] = biomeId;                           // 1 群系整数 id
        v[i++] = blockClue;                         // 2 方块线索 0~5
        // y of -64 maps to 0 and y of 320 maps to 1; heights outside that range fall outside 0..1.
        v[i++] = (float) ((y + 64) / 384);          // 3 归一到大致 -64..320
        v[i++] = lightLevel / 15f;                  // 4
        // The counts saturate at 10: 3 enemies give 0.3 and 12 give 1.
        v[i++] = Math.min(1f, enemyCount / 10f);    // 5
        v[i++] = Math.min(1f, neutralCount / 10f);  // 6
        v[i++] = Math.min(1f, villagerCount / 10f); // 7
        v[i++] = timeOfDay / 24000f;                // 8
        v[i++] = raining ? 1f : 0f;                 // 9
        v[i++] = thundering ? 1f : 0f;              // 10
        v[i++] = openness;                          // 11
        v[i++] = healthPct;                         // 12
        v[i++] = inWater ? 1f : 0f;                 // 13
        v[i++] = inBuilding ? 1f : 0f;              // 14
        return v;
    }

    /** 给人看的原始值。 */
    public String describe() {
        // Math.min clamps only the upper end of each index, and a time below 12000 is shown as
        // day.
        String[] dims = {"主世界", "下界", "末地"};
        String[] clues = {"无", "深暗(幽匿)", "海底(海晶)", "要塞(石砖)", "堡垒(黑石)", "村庄(工作站)"};
        return String.format(
                "维度=%s 群系=%s(id%d) 方块线索=%s%nY=%.0f 光照=%d 开阔度=%.2f 血量=%.0f%%%n敌人=%d 中立=%d 村民=%d%n时间=%d(%s) 雨=%b 雷=%b 水中=%b 室内=%b",
                dims[Math.min(dimension, 2)], biomeKeyPath, biomeId, clues[Math.min(blockClue, 5)],
                y, lightLevel, openness, healthPct * 100,
                enemyCount, neutralCount, villagerCount,
                timeOfDay, timeOfDay < 12000 ? "昼" : "夜",
                raining, thundering, inWater, inBuilding);
    }
}
