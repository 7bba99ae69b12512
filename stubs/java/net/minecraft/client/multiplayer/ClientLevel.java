// Stand-in for Minecraft's ClientLevel: a small mutable world (changed by standin.world.WorldCommands),
// starting as overworld plains at noon, clear weather, no blocks (all air) and no entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import standin.world.Biomes;

public class ClientLevel extends Level {
    private static final RegistryAccess REGISTRIES = new RegistryAccess(Map.of(Registries.BIOME, Biomes.REGISTRY));

    public ResourceKey<Level> dimension = Level.OVERWORLD;
    /** One biome everywhere. */
    public Holder<Biome> biome = Biomes.byName("plains");
    /** Absent positions are air. */
    public final Map<BlockPos, Block> blocks = new HashMap<>();
    public final List<Entity> entities = new ArrayList<>();
    public long dayTime = 6000;
    public boolean raining, thundering;

    public ClientLevel() {
        super(true);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public RegistryAccess registryAccess() {
        return REGISTRIES;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR).defaultBlockState();
    }

    /** Sky light only: 15 by day, 4 at night. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        long t = dayTime % 24000L;
        return t < 13000 || t > 23000 ? 15 : 4;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            // An entity matches when its position lies in the box; the real level tests whether
            // its bounding box intersects the box, so edge cases differ.
            if (type.isInstance(e) && box.contains(e.position()) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public long getDayTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }
}
