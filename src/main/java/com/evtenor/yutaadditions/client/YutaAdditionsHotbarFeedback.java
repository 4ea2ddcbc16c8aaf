/*
 * Draws client-side HUD feedback for the copy hotbar. onStateSynced records each synced active
 * flag and copy slot and, when they change, arms a short pulse that render draws as a fading
 * square outline over one of seven hotbar slots once the HUD has been drawn. On each pre-HUD
 * render, prepareCopiedIcons runs at HIGHEST priority so the icon atlas is updated before
 * renderCopiedDomainSelector (NORMAL) draws the copied domain selector. At the end of each client
 * tick the atlas is restored while f_91080_ is set. The pulse state is static and shared between
 * onStateSynced and render.
 */
package com.evtenor.yutaadditions.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "yuta_additions", value = Dist.CLIENT)
public final class YutaAdditionsHotbarFeedback {
   /**
    * Horizontal offsets from the screen centre for slots 1 to 7, 28 pixels apart; render indexes
    * this with pulseSlot - 1, so pulseSlot must stay in 1..7.
    */
   private static final int[] SLOT_X_OFFSETS = new int[]{-91, -63, -35, -7, 21, 49, 77};
   private static final ResourceLocation HOLDER = new ResourceLocation("cursedfate", "textures/screens/domainvarientholder.png");
   private static final ResourceLocation HOLDER_SELECTED = new ResourceLocation("cursedfate", "textures/screens/domainvarientholderselected.png");
   private static final ResourceLocation UV_02 = new ResourceLocation("cursedfate", "textures/screens/02uvdomainvarient.png");
   private static final ResourceLocation UV_NORMAL = new ResourceLocation("cursedfate", "textures/screens/normaluvdomainvarient.png");
   private static final ResourceLocation SHRINE_CLOSED = new ResourceLocation("cursedfate", "textures/screens/closedshrinevarient.png");
   private static final ResourceLocation SHRINE_OPEN = new ResourceLocation("cursedfate", "textures/screens/openshrinevarient.png");
   private static final ResourceLocation SHRINE_INCOMPLETE = new ResourceLocation("cursedfate", "textures/screens/incompleteshrinevarient.png");
   /**
    * Remaining render calls for the current pulse: set to 12 and lowered by one per render call,
    * so it counts frames, not game ticks.
    */
   private static int pulseTicks;
   private static int pulseSlot;
   /**
    * Values from the previous sync, compared against the next sync to detect a change.
    */
   private static boolean lastActive;
   private static int lastCopySlot;

   private YutaAdditionsHotbarFeedback() {
   }

   static void onStateSynced(boolean active, int copySlot, boolean playChime) {
      // A change is a flip of the active flag, or a new slot while active; a slot change while
      // inactive counts as no change.
      boolean changed = active != lastActive || active && copySlot != lastCopySlot;
      // Computed before lastCopySlot is overwritten so an out-of-range slot falls back to the one
      // last shown; e.g. active on slot 4, then inactive with slot 0, pulses slot 4.
      int feedbackSlot = copySlot >= 1 && copySlot <= 7 ? copySlot : lastCopySlot;
      lastActive = active;
      lastCopySlot = copySlot;
      // Nothing pulses when there is no change or when neither the new nor the previous slot is in
      // 1..7.
      if (!changed || feedbackSlot < 1 || feedbackSlot > 7) {
         return;
      }

      // Restarts the pulse at full length even while one is running, moving it to the new slot.
      pulseSlot = feedbackSlot;
      pulseTicks = 12;

   }

   /**
    * Plays the sound at the coordinates read from f_91074_, passing 0.28 and then 1.35 when active
    * or 1.05 otherwise; returns silently if f_91074_ or f_91073_ is null.
    */
   public static void playLocalCopyHotbarSound(boolean active) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
         return;
      }
      minecraft.f_91073_.m_7785_(
         minecraft.f_91074_.m_20185_(),
         minecraft.f_91074_.m_20186_(),
         minecraft.f_91074_.m_20189_(),
         SoundEvents.f_144243_,
         SoundSource.PLAYERS,
         0.28F,
         active ? 1.35F : 1.05F,
         false
      );
   }

   /**
    * HIGHEST priority makes the atlas update run before renderCopiedDomainSelector, which listens
    * to the same pre-HUD event at NORMAL priority.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void prepareCopiedIcons(RenderGuiEvent.Pre event) {
      YutaAdditionsCopiedIconAtlas.update();
   }

   @SubscribeEvent
   public static void restoreCopiedIconsForScreens(TickEvent.ClientTickEvent event) {
      // Client ticks fire at both START and END; acting only at END restores the atlas once per
      // tick.
      if (event.phase != TickEvent.Phase.END) {
         return;
      }
      Minecraft minecraft = Minecraft.m_91087_();
      // Restores only while f_91080_ is non-null; both render handlers skip drawing under that
      // same condition.
      if (minecraft.f_91080_ != null) {
         YutaAdditionsCopiedIconAtlas.restore();
      }
   }

   @SubscribeEvent(priority = EventPriority.NORMAL)
   public static void renderCopiedDomainSelector(RenderGuiEvent.Pre event) {
      if (!ClientCopyState.copiedDomainSelector()) {
         return;
      }

      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
         return;
      }

      // Depth testing and depth writes are turned off and alpha blending on, so the selector draws
      // over the rest of the HUD with transparency; shader color is reset to opaque white.
      RenderSystem.disableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.enableBlend();
      RenderSystem.setShader(GameRenderer::m_172817_);
      RenderSystem.blendFuncSeparate(
         GlStateManager.SourceFactor.SRC_ALPHA,
         GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
         GlStateManager.SourceFactor.ONE,
         GlStateManager.DestFactor.ZERO
      );
      RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

      drawCopiedDomainSelector(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_());

      // Returns depth, blend function, blending and shader color to defaults so later HUD drawing
      // is unaffected by the state set above.
      RenderSystem.depthMask(true);
      RenderSystem.defaultBlendFunc();
      RenderSystem.enableDepthTest();
      RenderSystem.disableBlend();
      RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Picks the icon set by selector kind and highlights the holder whose index equals variant; an
    * unknown or null kind draws nothing, and a variant outside the set leaves every holder
    * unselected. Icons use 36 for their sizes and holders 40, each holder 2 pixels up and left of
    * its icon, so it frames it; e.g. for shrine in a 400x300 window the first icon is at (155,
    * 163) and its holder at (153, 161).
    */
   private static void drawCopiedDomainSelector(GuiGraphics graphics, int width, int height) {
      String kind = ClientCopyState.copiedDomainSelectorKind();
      int variant = ClientCopyState.copiedDomainVariant();
      if ("calamitous".equals(kind)) {
         drawIcon(graphics, SHRINE_CLOSED, width / 2 - 81, height / 2 + 14);
         drawIcon(graphics, SHRINE_OPEN, width / 2 - 18, height / 2 + 14);
         drawIcon(graphics, SHRINE_INCOMPLETE, width / 2 + 45, height / 2 + 14);
         drawHolder(graphics, width / 2 - 83, height / 2 + 12, variant == 0);
         drawHolder(graphics, width / 2 - 20, height / 2 + 12, variant == 1);
         drawHolder(graphics, width / 2 + 43, height / 2 + 12, variant == 2);
      } else if ("shrine".equals(kind)) {
         drawIcon(graphics, SHRINE_CLOSED, width / 2 - 45, height / 2 + 13);
         drawIcon(graphics, SHRINE_OPEN, width / 2 + 10, height / 2 + 13);
         drawHolder(graphics, width / 2 - 47, height / 2 + 11, variant == 0);
         drawHolder(graphics, width / 2 + 8, height / 2 + 11, variant == 1);
      } else if ("limitless".equals(kind)) {
         drawIcon(graphics, UV_02, width / 2 - 45, height / 2 + 13);
         drawIcon(graphics, UV_NORMAL, width / 2 + 10, height / 2 + 13);
         drawHolder(graphics, width / 2 - 47, height / 2 + 11, variant == 0);
         drawHolder(graphics, width / 2 + 8, height / 2 + 11, variant == 1);
      }
   }

   private static void drawIcon(GuiGraphics graphics, ResourceLocation texture, int x, int y) {
      graphics.m_280163_(texture, x, y, 0.0F, 0.0F, 36, 36, 36, 36);
   }

   private static void drawHolder(GuiGraphics graphics, int x, int y, boolean selected) {
      graphics.m_280163_(selected ? HOLDER_SELECTED : HOLDER, x, y, 0.0F, 0.0F, 40, 40, 40, 40);
   }

   @SubscribeEvent
   public static void render(RenderGuiEvent.Post event) {
      // Skips drawing once the pulse has run out or the slot is outside 1..7, which also guards
      // the array index below.
      if (pulseTicks <= 0 || pulseSlot < 1 || pulseSlot > 7) {
         return;
      }

      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
         return;
      }

      // Alpha fades linearly with the count: 12 gives 144, 6 gives 72, 1 gives 12.
      int alpha = Math.max(0, Math.min(150, pulseTicks * 12));
      // Alpha goes in the top byte of the ARGB color, above a fixed RGB value.
      int color = alpha << 24 | 0x58D4E5;
      // Example for slot 1 in a 400-pixel-wide window: 200 - 91 - 3 = 106; the outline is 20
      // pixels square and starts 22 pixels above the bottom edge.
      int x = event.getWindow().m_85445_() / 2 + SLOT_X_OFFSETS[pulseSlot - 1] - 3;
      int y = event.getWindow().m_85446_() - 22;
      GuiGraphics graphics = event.getGuiGraphics();
      // Four 1-pixel strips, top, bottom, left and right, make a hollow 20x20 square.
      graphics.m_280509_(x, y, x + 20, y + 1, color);
      graphics.m_280509_(x, y + 19, x + 20, y + 20, color);
      graphics.m_280509_(x, y, x + 1, y + 20, color);
      graphics.m_280509_(x + 19, y, x + 20, y + 20, color);
      // One step per render call, so a pulse lasts 12 frames.
      pulseTicks--;
   }
}
