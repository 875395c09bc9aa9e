/*
 * On initialization, builds a new class_2370 from the "minecraft"/"item" value and calls its
 * method_10272 with a key for "registrar"/"gem", a new Object and a new class_9248, then prints a
 * confirmation.
 */
package registrar;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2370;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_9248;

/** A test mod that adds game content: one entry in a registry. */
public class Registrar implements ModInitializer {
    @Override
    public void onInitialize() {
        class_2960 items = class_2960.method_60655("minecraft", "item");
        new class_2370<Object>(items).method_10272(
                class_5321.of(items, class_2960.method_60655("registrar", "gem")), new Object(), new class_9248());
        System.out.println("registrar: registered registrar:gem");
    }
}
