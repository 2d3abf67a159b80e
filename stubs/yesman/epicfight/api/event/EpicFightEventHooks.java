/* Stand-in for Epic Fight's own event hooks: named listeners run in order of priority, highest first. */
package yesman.epicfight.api.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import yesman.epicfight.api.event.types.registry.EntityPatchRegistryEvent;

public final class EpicFightEventHooks {
    public static final class Hook<E> {
        private record Listener<E>(Consumer<E> consumer, String name, int priority) {
        }

        private final List<Listener<E>> listeners = new ArrayList<>();

        public synchronized void registerEvent(Consumer<E> listener, String name, int priority) {
            listeners.add(new Listener<>(listener, name, priority));
            listeners.sort(Comparator.comparingInt((Listener<E> entry) -> entry.priority()).reversed());
        }

        public void post(E event) {
            List<Listener<E>> snapshot;
            synchronized (this) {
                snapshot = List.copyOf(listeners);
            }
            snapshot.forEach(listener -> listener.consumer().accept(event));
        }
    }

    public static final class Registry {
        public static final Hook<EntityPatchRegistryEvent> ENTITY_PATCH = new Hook<>();

        private Registry() {}
    }

    private EpicFightEventHooks() {}
}
