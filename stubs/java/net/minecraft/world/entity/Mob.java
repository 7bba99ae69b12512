// Stand-in for Minecraft's Mob: a mob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(String type, Level level) {
        super(type, level);
    }
}
