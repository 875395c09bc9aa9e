package content;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2370;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_9248;

/** Adds one game object, so it can only be switched at a restart. */
public class Content implements ModInitializer {
    @Override
    public void onInitialize() {
        class_2960 id = class_2960.method_60655("content", "things");
        new class_2370<String>(id).method_10272(class_5321.of(id, class_2960.method_60655("content", "widget")),
                "widget", new class_9248());
    }
}
