/* Stand-in for FML's client setup event (mod bus, physical client only). */
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
