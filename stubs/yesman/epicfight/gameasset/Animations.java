/* Stand-in for Epic Fight's animation assets: the built-in animations the mod and the stand-in patches use. */
package yesman.epicfight.gameasset;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationManager.AnimationAccessor;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class Animations {
    private static final AnimationManager.AnimationBuilder BUILDER = new AnimationManager.AnimationBuilder("epicfight");
    public static final AnimationAccessor<StaticAnimation> BIPED_IDLE = biped("biped/living/idle", 2.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_DEATH = biped("biped/living/death", 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_HIT_SHORT = biped("biped/combat/hit_short", 0.5F);
    public static final AnimationAccessor<StaticAnimation> BIPED_HIT_LONG = biped("biped/combat/hit_long", 1.0F);
    public static final AnimationAccessor<StaticAnimation> BIPED_COMMON_NEUTRALIZED = biped("biped/skill/common_neutralized", 2.5F);
    public static final AnimationAccessor<StaticAnimation> SPIDER_IDLE = spider("spider/idle", 2.0F);
    public static final AnimationAccessor<StaticAnimation> SPIDER_DEATH = spider("spider/death", 1.0F);
    public static final AnimationAccessor<StaticAnimation> SPIDER_HIT = spider("spider/hit", 0.5F);
    public static final AnimationAccessor<StaticAnimation> SPIDER_NEUTRALIZED = spider("spider/neutralized", 2.5F);

    private static AnimationAccessor<StaticAnimation> biped(String path, float seconds) {
        return BUILDER.nextAccessor(path, accessor -> new StaticAnimation(0.1F, seconds, accessor, Armatures.BIPED));
    }

    private static AnimationAccessor<StaticAnimation> spider(String path, float seconds) {
        return BUILDER.nextAccessor(path, accessor -> new StaticAnimation(0.1F, seconds, accessor, Armatures.SPIDER));
    }

    private Animations() {}
}
