// Stand-in for Minecraft's GameRenderer: only the shader getter the mod names (no shaders exist here).
package net.minecraft.client.renderer;

public class GameRenderer {
    /** getPositionColorShader */
    public static Object m_172817_() {
        return null;
    }
}
