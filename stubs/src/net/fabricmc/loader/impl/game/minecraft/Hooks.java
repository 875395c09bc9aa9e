/* Stand-in for Fabric Loader's Minecraft hooks in the LanvoZo stand-in host. The client's constructor
   (net.minecraft.class_310) calls startClient, which runs the "main" then the "client" entrypoints;
   a failing entrypoint fails the start. */
package net.fabricmc.loader.impl.game.minecraft;

import java.io.File;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Hooks {
    private Hooks() {
    }

    public static void startClient(File runDir, Object gameInstance) {
        if (gameInstance == null) {
            throw new IllegalArgumentException("no game instance");
        }
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
    }
}
