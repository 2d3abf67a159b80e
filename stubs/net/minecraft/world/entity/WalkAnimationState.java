/* Stand-in for Minecraft's WalkAnimationState: how far and how fast a living entity's limbs swing. */
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float position;
    private float speed;

    public float position() { return position; }
    public float speed() { return speed; }
    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }
    public float speed(float partialTick) { return speed; }
}
