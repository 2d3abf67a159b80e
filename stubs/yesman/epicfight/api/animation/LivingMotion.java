/* Stand-in for Epic Fight's LivingMotion. */
package yesman.epicfight.api.animation;

public interface LivingMotion {
}
