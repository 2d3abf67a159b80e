/* Stand-in for Epic Fight's Mesh: a drawable mesh and its parts' render properties. */
package yesman.epicfight.api.client.model;

public interface Mesh {
    /** How a mesh part is drawn; the stand-in's parts need none. */
    class RenderProperties {
    }
}
