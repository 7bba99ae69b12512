// Stand-in for Minecraft's AbstractVillager: a villager (concrete here).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AbstractVillager extends Mob {
    public AbstractVillager(String type, Level level) {
        super(type, level);
    }
}
