// Stand-in for Minecraft's Entity: a typed thing at a position in a level, written from what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    /** Type name, e.g. "zombie". */
    public final String type;
    private final Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    /** Set by the stand-in world (`:world water on`). */
    public boolean inWater;

    public Entity(String type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public boolean isAlive() {
        return true;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public double getY() {
        return position.y;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public boolean isInWater() {
        return inWater;
    }

    /**
     * Same flag as isInWater; Minecraft tests the eyes.
     */
    public boolean isUnderWater() {
        return inWater;
    }
}
