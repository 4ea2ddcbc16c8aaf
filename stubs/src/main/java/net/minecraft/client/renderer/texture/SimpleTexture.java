// Stand-in for Minecraft's SimpleTexture: a texture read from its resource location.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public class SimpleTexture extends AbstractTexture {
    private final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public NativeImage pixels() {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (resource.isEmpty()) {
            // A missing or unreadable resource gives null here. The game's texture manager falls
            // back to its missing-texture placeholder.
            return null;
        }
        try (InputStream stream = resource.get().m_215507_()) {
            return NativeImage.m_85058_(stream);
        } catch (IOException exception) {
            return null;
        }
    }
}
