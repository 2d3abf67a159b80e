/* Stand-in for Minecraft's ModelManager: the baked models of a resource reload. */
package net.minecraft.client.resources.model;

public class ModelManager {
}
