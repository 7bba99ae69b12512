// Stand-in for Minecraft's LivingEntity: an entity with health (max 20).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20;

    public LivingEntity(String type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    /**
     * Fixed at 20, where Minecraft reads the max health attribute.
     */
    public float getMaxHealth() {
        return 20;
    }

    public void setHealth(float hp) {
        health = Math.max(0, Math.min(hp, getMaxHealth()));
    }

    @Override
    public boolean isAlive() {
        return health > 0;
    }
}
