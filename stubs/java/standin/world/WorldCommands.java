// Stand-in helper: the host-only `:world ...` lines that change the stand-in world the way playing would.
package standin.world;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class WorldCommands {
    private WorldCommands() {}

    private static final String USAGE = "usage: :world biome <name> | dim overworld|nether|end | pos <x> <y> <z>"
            + " | block <dx> <dy> <dz> [<dx2> <dy2> <dz2>] <block> | mob <type> <count> | time <ticks>"
            + " | rain|thunder|water on|off | health <hp>";
    /**
     * Monster, Animal and AbstractVillager are abstract in Minecraft and built from an EntityType
     * and a Level, but these stubs build them from a type name, so each listed mob is one of three
     * generic classes tagged by that name.
     */
    private static final Map<String, BiFunction<String, Level, Mob>> MOBS = Map.of(
            "zombie", Monster::new, "skeleton", Monster::new, "creeper", Monster::new, "spider", Monster::new,
            "cow", Animal::new, "pig", Animal::new, "sheep", Animal::new, "chicken", Animal::new,
            "villager", AbstractVillager::new);

    /** Runs one `:world ...` line and returns what to print: what changed, or a usage/error line. */
    public static String run(ClientLevel level, LocalPlayer player, String line) {
        String[] a = line.trim().split("\\s+");
        if (a.length < 3 || !a[0].equals(":world")) return USAGE;
        String v = a[a.length - 1];
        try {
            switch (a[1] + "/" + a.length) {
                case "biome/3": {
                    Holder<Biome> b = Biomes.byName(v);
                    if (b == null) return "unknown biome: " + v;
                    level.biome = b;
                    return "biome = " + v;
                }
                case "dim/3": {
                    ResourceKey<Level> d = v.equals("overworld") ? Level.OVERWORLD
                            : v.equals("nether") ? Level.NETHER : v.equals("end") ? Level.END : null;
                    if (d == null) break;
                    level.dimension = d;
                    return "dimension = " + v;
                }
                case "pos/5":
                    player.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                    return "player at " + a[2] + " " + a[3] + " " + a[4];
                case "block/6":
                case "block/9":
                    return setBlocks(level, player.blockPosition(), a, v);
                case "mob/4": {
                    BiFunction<String, Level, Mob> make = MOBS.get(a[2]);
                    if (make == null) return "unknown mob: " + a[2] + " (known: " + String.join(" ", MOBS.keySet()) + ")";
                    int n = Integer.parseInt(v);
                    level.entities.removeIf(e -> e.type.equals(a[2]));
                    for (int i = 0; i < n; i++) {
                        Mob m = make.apply(a[2], level);
                        m.setPos(player.position().x + 2, player.getY(), player.position().z);
                        level.entities.add(m);
                    }
                    return n + " " + a[2] + " near the player";
                }
                case "time/3":
                    level.dayTime = Long.parseLong(v);
                    return "day time = " + v;
                case "health/3":
                    player.setHealth(Float.parseFloat(v));
                    return "health = " + player.getHealth();
                case "rain/3":
                case "thunder/3":
                case "water/3": {
                    if (!v.equals("on") && !v.equals("off")) break;
                    boolean on = v.equals("on");
                    if (a[1].equals("rain")) level.raining = on;
                    else if (a[1].equals("thunder")) level.thundering = on;
                    else player.inWater = on;
                    return a[1] + " " + v;
                }
            }
        } catch (NumberFormatException ignored) {
            // falls through to the usage line
        }
        return USAGE;
    }

    /** Fills the box between two offsets from the player's block (one offset: a single block); air clears. */
    private static String setBlocks(ClientLevel level, BlockPos at, String[] a, String name) {
        Block b = Blocks.byName(name);
        if (b == null) return "unknown block: " + name;
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(a[2 + (a.length == 9 ? i : i % 3)]);
        int n = 0;
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++, n++) {
                    if (b == Blocks.AIR) level.blocks.remove(at.offset(x, y, z));
                    else level.blocks.put(at.offset(x, y, z), b);
                }
        return n + " block(s) set to " + name;
    }
}
