/* Stand-in for Minecraft's class_425 (the loading overlay shown while the game starts) in the LanvoZo stand-in host: it stays for a few ticks. */
package net.minecraft;

public class class_425 extends class_4071 {
    private int ticksLeft;

    public class_425(int ticks) {
        this.ticksLeft = ticks;
    }

    @Override
    public boolean tick() {
        return --ticksLeft <= 0;
    }
}
