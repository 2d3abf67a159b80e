/* Stand-in for Epic Fight's client event hooks: the patched renderer registration. */
package yesman.epicfight.api.client.event;

import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;
import yesman.epicfight.api.event.EpicFightEventHooks;

public final class EpicFightClientEventHooks {
    public static final class Registry {
        public static final EpicFightEventHooks.Hook<RegisterPatchedRenderersEvent.AddEntity> ADD_PATCHED_ENTITY = new EpicFightEventHooks.Hook<>();

        private Registry() {}
    }

    private EpicFightClientEventHooks() {}
}
