/* Part of the LanvoZo stand-in host (Minecraft side): one text drawn in a frame, at its on-screen box in scaled GUI pixels. */
package host.game;

public record DrawnText(int x, int y, int width, int height, String text) {
    public int centerX() {
        return x + width / 2;
    }

    public int centerY() {
        return y + height / 2;
    }

    /** Distance from a point to this text's box, 0 inside it. */
    public double distance(int px, int py) {
        double dx = Math.max(Math.max(x - px, px - (x + width)), 0);
        double dy = Math.max(Math.max(y - py, py - (y + height)), 0);
        return Math.hypot(dx, dy);
    }
}
