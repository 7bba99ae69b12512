// Stand-in for Minecraft's Animal: a passive animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Animal extends Mob {
    public Animal(String type, Level level) {
        super(type, level);
    }
}
