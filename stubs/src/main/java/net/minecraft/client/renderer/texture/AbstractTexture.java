// Stand-in for Minecraft's AbstractTexture: a texture that can be registered.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public abstract class AbstractTexture {
    /** the pixels this texture shows, or null when it has none */
    public abstract NativeImage pixels();
}
