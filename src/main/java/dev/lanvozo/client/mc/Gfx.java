/*
 * Wraps one class_332 graphics object behind named drawing calls for panels: fills, gradients,
 * text, pose push and pop, transforms, clipping, layering, tooltips, textured images and widgets.
 * of stores the graphics object in a single static instance and returns it, so every caller shares
 * the same Gfx, and a binding lasts only until the next of call. Keeping a Gfx past its frame
 * therefore draws onto whatever was bound last. Every method calls straight through to g, so
 * calling any of them before the first of throws a NullPointerException.
 */
package dev.lanvozo.client.mc;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4068;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

/**
 * Thin drawing API over {@link class_332}.
 *
 * <p>Panels take the instance from {@link #of} (it carries the live {@link class_332}), then call
 * straight off it — {@code g.fill(...)}, {@code g.text(...)}, {@code g.image(...)}.
 */
@Environment(EnvType.CLIENT)
public final class Gfx {

  // One shared instance, re-bound on every of() call, so nothing is allocated per frame.
  private static final Gfx SHARED = new Gfx();

  /**
   * Null until the first of call; replaced, never cleared, on each later one.
   */
  private class_332 g;

  private Gfx() {}

  /** Bind the live {@link class_332} for this frame. */
  public static Gfx of(class_332 graphics) {
    SHARED.g = graphics;
    return SHARED;
  }

  public void fill(int x1, int y1, int x2, int y2, int color) {
    g.method_25294(x1, y1, x2, y2, color);
  }

  public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
    g.method_25296(x1, y1, x2, y2, top, bottom);
  }

  // ---- text ----
  public void text(class_327 font, String text, int x, int y, int color, boolean shadow) {
    g.method_51433(font, text, x, y, color, shadow);
  }

  public void text(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
    g.method_51439(font, text, x, y, color, shadow);
  }

  public void text(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
    g.method_51430(font, text, x, y, color, shadow);
  }

  public void centeredText(class_327 font, String text, int x, int y, int color) {
    g.method_25300(font, text, x, y, color);
  }

  public void centeredText(class_327 font, class_2561 text, int x, int y, int color) {
    g.method_27534(font, text, x, y, color);
  }

  public void textWithWordWrap(class_327 f, class_5348 s, int x, int y, int limit, int color) {
    // Always passes false as the final argument; callers cannot change it here.
    g.method_51440(f, s, x, y, limit, color, false);
  }

  // ---- pose (graphics matrix) ----
  public void push() {
    // Each push needs a matching pop, or later drawing keeps this pose level's transforms.
    g.method_51448().method_22903();
  }

  public void pop() {
    g.method_51448().method_22909();
  }

  public void translate(float x, float y) {
    // Z is passed as 0, so only the x and y position moves.
    g.method_51448().method_46416(x, y, 0f);
  }

  public void scale(float x, float y) {
    // Z scale is 1, so depth is left unchanged.
    g.method_51448().method_22905(x, y, 1f);
  }

  /** Push a pose before a screen's draw and pop it after. */
  void beginFrame() {
    // Package-private; McScreen wraps each draw call in this pair inside try/finally, so the pose
    // level is popped even if draw throws.
    g.method_51448().method_22903();
  }

  void endFrame() {
    g.method_51448().method_22909();
  }

  // ---- scissor (clip) ----
  public void scissor(int x1, int y1, int x2, int y2) {
    // Each scissor call must be matched by endScissor, or later drawing stays clipped.
    g.method_44379(x1, y1, x2, y2);
  }

  public void endScissor() {
    g.method_44380();
  }

  // ---- layering ----
  // Start a new draw layer and raise z so what follows renders above what came before.
  public void nextLayer() {
    g.method_51452();
    // Each call lifts z by 100, so two calls put later drawing 200 above earlier drawing; the
    // translate lasts until the enclosing pose is popped.
    g.method_51448().method_46416(0f, 0f, 100f);
  }

  // ---- tooltips ----
  public void tooltip(class_327 font, List<class_5481> lines, int mouseX, int mouseY) {
    g.method_51447(font, lines, mouseX, mouseY);
  }

  // ---- textures & composed widgets ----
  /** Draw a {@code size}x{@code size} region of a {@code texW}x{@code texH} texture. */
  public void image(Object texture, int x, int y, int size, int texW, int texH) {
    // texture must be a class_2960, such as the id ClientApi.registerTexture returns. Sampling
    // starts at u = v = 0, the top-left corner of the texture.
    g.method_25302(class_1921::method_62277, (class_2960) texture, x, y, 0f, 0f, size, size, texW, texH, texW, texH);
  }

  /** Render a vanilla {@link class_4068} widget. */
  public void widget(class_4068 w, int mouseX, int mouseY, float partialTick) {
    // Hands the currently bound graphics object to the widget's own render method.
    w.method_25394(g, mouseX, mouseY, partialTick);
  }
}
