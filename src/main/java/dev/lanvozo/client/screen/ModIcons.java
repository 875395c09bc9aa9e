/*
 * Loads a mod's icon image, registers it as a texture and caches the result per mod id in a static
 * map that is never cleared. Loaded mods are read through their Fabric ModContainer, and other
 * mods straight from their jar file. Any failure along the way is logged at debug level and
 * becomes an empty Optional. That empty result is cached as well, so each mod's icon is attempted
 * at most once.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.mc.ClientApi;
import dev.lanvozo.core.graph.ModInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1011;

/**
 * Mod icons, loaded once and cached by mod id; a missing icon is cached too.
 */
@Environment(EnvType.CLIENT)
final class ModIcons {

    /** A registered icon texture and its actual pixel size. */
    @Environment(EnvType.CLIENT)
    record Icon(Object id, int width, int height) {}

    /** modId -> icon, empty when the mod has none or it could not be loaded. */
    private static final Map<String, Optional<Icon>> CACHE = new HashMap<>();

    private ModIcons() {}

    static Optional<Icon> get(ModInfo mod) {
        // computeIfAbsent stores load's result, which is never null, so an empty answer also stays
        // in the cache.
        return CACHE.computeIfAbsent(mod.id(), k -> load(mod));
    }

    private static Optional<Icon> load(ModInfo mod) {
        if (mod.iconPath() == null) {
            return Optional.empty();
        }
        // open may return null, which try-with-resources accepts; any stream it does return is
        // closed here on every path.
        try (InputStream in = open(mod)) {
            if (in == null) {
                return Optional.empty();
            }
            class_1011 image = class_1011.method_4309(in);
            int w = image.method_4307();
            int h = image.method_4323();
            // The texture path is the lowercased id with every character other than a-z, 0-9, '/',
            // '.', '_' and '-' replaced by '_': an id of "My Mod!" becomes icon/my_mod_.
            Object texture = ClientApi.registerTexture("lanvozo",
                    "icon/" + mod.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"), image,
                    () -> "LanvoZo icon " + mod.id());
            return Optional.of(new Icon(texture, w, h));
        } catch (Exception e) {
            LanvoZo.LOGGER.debug("No icon for {}", mod.id(), e);
            return Optional.empty();
        }
    }

    /** A stream over the icon: a loaded mod through its container, any other from its jar. */
    private static InputStream open(ModInfo mod) throws Exception {
        if (mod.loaded()) {
            Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(mod.id());
            if (container.isPresent()) {
                Optional<Path> path = container.get().findPath(mod.iconPath());
                if (path.isPresent()) {
                    return Files.newInputStream(path.get());
                }
            }
            // A loaded mod whose container or icon path cannot be found yields no stream; there is
            // no fallback to its jar.
            return null;
        }
        if (mod.jar() == null || !Files.exists(mod.jar())) {
            return null;
        }
        ZipFile zip = new ZipFile(mod.jar().toFile());
        ZipEntry entry = zip.getEntry(mod.iconPath());
        if (entry == null) {
            zip.close();
            return null;
        }
        // Detached bytes, not the zip stream: the returned stream outlives the zip.
        byte[] bytes;
        // Listing zip as a resource closes the ZipFile together with the entry stream once the
        // bytes have been read.
        try (zip; InputStream in = zip.getInputStream(entry)) {
            bytes = in.readAllBytes();
        }
        return new ByteArrayInputStream(bytes);
    }
}
