/*
 * Stand-in for Epic Fight's AnimationManager: named animation accessors created through builders;
 * the registry event hands each mod a builder for its namespace.
 */
package yesman.epicfight.api.animation;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

public final class AnimationManager {
    /** An animation's name and the animation, created and loaded on first use. */
    public static final class AnimationAccessor<A extends StaticAnimation> implements AssetAccessor<A> {
        private final ResourceLocation id;
        private final Function<AnimationAccessor<A>, A> factory;
        private A animation;

        private AnimationAccessor(ResourceLocation id, Function<AnimationAccessor<A>, A> factory) {
            this.id = id;
            this.factory = factory;
        }

        @Override
        public synchronized A get() {
            if (animation == null) {
                animation = factory.apply(this);
                animation.loadAnimation();
            }
            return animation;
        }

        @Override public ResourceLocation registryName() { return id; }
        @Override public String toString() { return id.toString(); }
    }

    public static final class AnimationBuilder {
        private final String namespace;

        public AnimationBuilder(String namespace) {
            this.namespace = namespace;
        }

        public <A extends StaticAnimation> AnimationAccessor<A> nextAccessor(String path, Function<AnimationAccessor<A>, A> factory) {
            AnimationAccessor<A> accessor = new AnimationAccessor<>(ResourceLocation.fromNamespaceAndPath(namespace, path), factory);
            return accessor;
        }
    }

    /** Posted on each mod's bus while Epic Fight registers animations. */
    public static class AnimationRegistryEvent extends Event {
        public void newBuilder(String namespace, Consumer<AnimationBuilder> task) {
            task.accept(new AnimationBuilder(namespace));
        }
    }

    private AnimationManager() {}
}
