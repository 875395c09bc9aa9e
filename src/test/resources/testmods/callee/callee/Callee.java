package callee;

import net.fabricmc.api.ModInitializer;

/** A test mod that other mods call into: it has an entrypoint of its own key besides main. */
public class Callee implements ModInitializer {
    @Override
    public void onInitialize() {
        System.out.println("callee: main entrypoint ran");
    }
}
