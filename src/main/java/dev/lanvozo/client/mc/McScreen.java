/*
 * Base for client screens that turns the vanilla render and input overrides into typed hooks.
 * Rendering is final: it binds the shared Gfx to the incoming graphics object, runs drawBackground
 * after the default background, and runs draw inside a pushed pose. Clicks, drags and key presses
 * are wrapped into Click and Key objects and passed to onClick, onDrag and onKey. Subclasses
 * override those hooks and call the super* methods to get the default class_437 handling. Double
 * clicks are detected from the time and position of the previous click, which each screen keeps.
 */
package dev.lanvozo.client.mc;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Base screen: drawing goes through {@link Gfx} ({@link #drawBackground} after the default
 * background, {@link #draw} per frame) and input through the typed {@link Click}/{@link Key} hooks.
 */
@Environment(EnvType.CLIENT)
public abstract class McScreen extends class_437 {

  /**
   * Time of the previous click in milliseconds; it is set on every click, whatever the button.
   */
  private long lastClickTime;

  /** A click/drag event handed to the typed input hooks. */
  @Environment(EnvType.CLIENT)
  public static final class Click {
    final double x, y;
    final int button;
    final boolean doubleClick;
    Click(double x, double y, int button, boolean doubleClick) {
      this.x = x; this.y = y; this.button = button; this.doubleClick = doubleClick;
    }
    public double x() { return x; }
    public double y() { return y; }
    public int button() { return button; }
    public boolean doubleClick() { return doubleClick; }
  }

  /** A key event handed to the typed input hooks. */
  @Environment(EnvType.CLIENT)
  public static final class Key {
    /**
     * scancode and modifiers have no getters, so outside this package they reach anything only
     * through superKey.
     */
    final int key, scancode, modifiers;
    Key(int key, int scancode, int modifiers) { this.key = key; this.scancode = scancode; this.modifiers = modifiers; }
    public int key() { return key; }
    /**
     * Ignores the stored modifiers and returns class_437.method_25441() as it stands when called.
     */
    public boolean control() { return class_437.method_25441(); }
  }

  protected McScreen(class_2561 title) {
    super(title);
  }

  /**
   * NaN makes the distance test fail, so the first click on a screen never counts as a double
   * click.
   */
  private double lastClickX = Double.NaN;
  private double lastClickY = Double.NaN;

  // ---- lifecycle ----

  /** Lay the screen out for a (w,h) surface. */
  public final void layoutFor(int w, int h) {
    // Reuses the screen's current field_22787 value and only changes the size.
    method_25423(field_22787, w, h);
  }

  // ---- subclass draw hooks ----

  /** Draw the screen. Runs per-frame with the live {@link class_332}. */
  protected abstract void draw(Gfx g, int mouseX, int mouseY, float partialTick);

  /** Draw on top of the default background. */
  protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {}

  /**
   * Typed click/drag/key input. Return {@code true} to consume; the defaults fall back to
   * {@link class_437}'s handling.
   */
  protected boolean onClick(Click click) { return superClick(click); }
  protected boolean onDrag(Click click, double dx, double dy) { return superDrag(click, dx, dy); }
  protected boolean onKey(Key key) { return superKey(key); }

  // Super hooks: the default class_437 input handling.
  protected final boolean superClick(Click c) { return super.method_25402(c.x, c.y, c.button); }
  protected final boolean superDrag(Click c, double dx, double dy) { return super.method_25403(c.x, c.y, c.button, dx, dy); }
  protected final boolean superKey(Key k) { return super.method_25404(k.key, k.scancode, k.modifiers); }

  /**
   * Pass a click on to a widget.
   */
  protected static boolean clickWidget(class_364 widget, Click click) {
    // The click's doubleClick flag is not passed on; the widget gets only position and button.
    return widget.method_25402(click.x, click.y, click.button);
  }

  // ---- final draw dispatch ----

  @Override
  public final void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    // The default background is drawn first so that drawBackground paints over it.
    super.method_25420(graphics, mouseX, mouseY, partialTick);
    drawBackground(Gfx.of(graphics), mouseX, mouseY, partialTick);
  }

  public final void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    Gfx gfx = Gfx.of(graphics);
    // The try/finally keeps push and pop balanced even when draw throws.
    gfx.beginFrame();
    try {
      this.draw(gfx, mouseX, mouseY, partialTick);
    } finally {
      gfx.endFrame();
    }
  }

  // ---- input ----

  @Override
  public final boolean method_25402(double x, double y, int button) {
    long now = System.currentTimeMillis();
    // A click within 250 ms and 2 px of the previous one counts as a double click.
    boolean doubleClick = now - lastClickTime < 250L && Math.abs(x - lastClickX) < 2.0
        && Math.abs(y - lastClickY) < 2.0;
    // The state is updated even after a double click, so a third quick click in the same spot
    // counts as double too.
    lastClickTime = now;
    lastClickX = x;
    lastClickY = y;
    return onClick(new Click(x, y, button, doubleClick));
  }

  @Override
  public final boolean method_25403(double x, double y, int button, double dx, double dy) {
    // Drags always have doubleClick false and leave the click-tracking state untouched.
    return onDrag(new Click(x, y, button, false), dx, dy);
  }

  @Override
  public final boolean method_25404(int key, int scancode, int modifiers) {
    return onKey(new Key(key, scancode, modifiers));
  }
}
