/*
 * Builds a fresh ClientLevel and LocalPlayer for each case and applies ":world" lines to them
 * through WorldCommands. It then samples EnvFeatures from the result and checks the label
 * MoodDecider.decide gives. The tests cover mood priorities, enclosed spaces and the raw sampled
 * counts.
 */
package yun.shan.musicplayer.ambient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

import standin.world.WorldCommands;

/** Environment sampling and the mood rules on stand-in worlds set up with `:world` lines. */
class MoodDeciderTest {

    /**
     * Every call starts from a new level, so no block, mob or weather setting carries over between
     * cases.
     */
    private static EnvFeatures world(String... lines) {
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level);
        for (String l : lines) WorldCommands.run(level, player, ":world " + l);
        return EnvFeatures.extract(player, level);
    }

    private static String mood(String... lines) {
        return MoodDecider.decide(world(lines));
    }

    @Test
    void worldsGiveTheirMoods() {
        // With no lines, the default world yields the calm label.
        assertEquals("宁静", mood());                                         // open plains at noon
        assertEquals("探索", mood("biome forest"));                            // open forest
        assertEquals("宁静", mood("biome forest", "block -1 2 -1 1 3 1 oak_planks")); // dense forest
        // Three zombies in the nether give the combat label rather than the nether one.
        assertEquals("战斗", mood("mob zombie 3", "dim nether"));               // monsters outrank everything
        assertEquals("下界", mood("dim nether"));
        assertEquals("下界/战斗", mood("dim nether", "block 0 -1 0 blackstone"));
        assertEquals("末地/史诗", mood("dim end"));
        assertEquals("诡异", mood("block 0 2 0 sculk"));
        assertEquals("水底/紧张", mood("block 1 0 1 prismarine"));
        assertEquals("紧张/探索", mood("pos 0 10 0", "block 0 -1 0 stone_bricks"));
        assertEquals("田园", mood("block 1 0 0 crafting_table", "mob villager 2"));
        assertEquals("水底", mood("water on"));
        assertEquals("紧张/诡异", mood("thunder on"));
        assertEquals("宁静", mood("rain on"));
        assertEquals("夜晚", mood("time 18000"));
        assertEquals("探索/史诗", mood("biome stony_peaks", "pos 0 120 0"));
        assertEquals("水底/宁静", mood("biome beach"));
        assertEquals("休憩", mood("biome the_end"));
    }

    @Test
    void enclosedSpacesAreUndergroundOrIndoors() {
        // Solid ceiling layer right above the head: openness 0 → underground / deep underground.
        assertEquals("地下", mood("block -1 2 -1 1 6 1 stone"));
        // The same ceiling at y -20 adds the tense part to the underground label.
        assertEquals("地下/紧张", mood("pos 0 -20 0", "block -1 2 -1 1 6 1 stone"));
        // A roof and three walls, sky elsewhere: indoors.
        EnvFeatures room = world("block 0 5 0 oak_planks", "block 3 1 0 oak_planks", "block -3 1 0 oak_planks",
                "block 0 1 3 oak_planks");
        assertTrue(room.inBuilding);
        assertEquals("建造/休憩", MoodDecider.decide(room));
        // Without the fourth wall, the same roof does not count as a building.
        assertFalse(world("block 0 5 0 oak_planks", "block 3 1 0 oak_planks", "block -3 1 0 oak_planks").inBuilding);
    }

    @Test
    void samplingCountsMobsByKindAndTakesTheFirstBlockClue() {
        // time 30000 is sampled as 6000, which is 30000 wrapped by a 24000-tick day.
        EnvFeatures f = world("mob cow 4", "mob villager 2", "mob skeleton 1", "time 30000",
                "block 0 -1 0 crafting_table", "block 0 3 0 sculk");
        assertEquals(4, f.neutralCount);
        assertEquals(2, f.villagerCount);
        assertEquals(1, f.enemyCount);
        assertEquals(6000, f.timeOfDay);
        // The scan meets the village block below the feet before the sculk above the head.
        assertEquals(5, f.blockClue);
        // The default biome is plains, and the plains flag is set for it.
        assertEquals("plains", f.biomeKeyPath);
        assertTrue(f.biomePlains);
        // assertEquals on floats is exact, so openness must come out as exactly 44f / 45.
        assertEquals(44f / 45, f.openness);
    }
}
