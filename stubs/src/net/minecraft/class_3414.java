/* Stand-in for Minecraft's class_3414 (a sound event) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_3414 {
    private final class_2960 id;

    class_3414(class_2960 id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + id + "]";
    }
}
