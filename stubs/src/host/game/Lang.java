/*
 * Part of the LanvoZo stand-in host (Minecraft side): the English translations. They come from
 * every loaded mod's assets/<namespace>/lang/en_us.json (namespaces found under the mod's assets/
 * folder, plus the mod id), on top of the few vanilla strings the stand-in screens use. Loaded on
 * first use and again on every resource reload (class_310.method_1521). A key without a
 * translation reads as the key itself.
 */
package host.game;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;

public final class Lang {
    private static final Map<String, String> VANILLA = Map.ofEntries(
            Map.entry("gui.done", "Done"),
            Map.entry("gui.cancel", "Cancel"),
            Map.entry("gui.back", "Back"),
            Map.entry("gui.ok", "OK"),
            Map.entry("narrator.screen.title", "Title Screen"),
            Map.entry("menu.singleplayer", "Singleplayer"),
            Map.entry("menu.multiplayer", "Multiplayer"),
            Map.entry("menu.quit", "Quit Game"),
            Map.entry("menu.game", "Game Menu"),
            Map.entry("menu.paused", "Game Paused"),
            Map.entry("menu.returnToGame", "Back to Game"),
            Map.entry("menu.disconnect", "Disconnect"));

    private static final Pattern SLOT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private static volatile Map<String, String> table;

    private Lang() {
    }

    /** The translation of key with its %s / %n$s slots filled, or the key itself when there is none. */
    public static String format(String key, Object[] args) {
        String pattern = table().get(key);
        if (pattern == null) {
            return key;
        }
        Matcher m = SLOT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int end = 0;
        while (m.find()) {
            out.append(pattern, end, m.start());
            end = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                // As the game does for a broken translation: show it as it is written.
                return pattern;
            }
            Object arg = args[index];
            out.append(arg instanceof class_2561 text ? text.getString() : String.valueOf(arg));
        }
        out.append(pattern, end, pattern.length());
        return out.toString();
    }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t == null) {
            reload();
            t = table;
        }
        return t;
    }

    /** Read the translations of every loaded mod again. */
    public static synchronized void reload() {
        Map<String, String> t = new HashMap<>(VANILLA);
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            Set<String> namespaces = new LinkedHashSet<>();
            try {
                mod.findPath("assets").ifPresent(assets -> {
                    try (Stream<Path> s = Files.list(assets)) {
                        s.filter(Files::isDirectory)
                                .forEach(dir -> namespaces.add(dir.getFileName().toString().replace("/", "")));
                    } catch (IOException | RuntimeException e) {
                        // Not listable: fall back to the mod id below.
                    }
                });
            } catch (RuntimeException e) {
                // No assets folder to look at.
            }
            namespaces.add(mod.getMetadata().getId());
            for (String namespace : namespaces) {
                mod.findPath("assets/" + namespace + "/lang/en_us.json").ifPresent(file -> read(mod, file, t));
            }
        }
        table = t;
    }

    private static void read(ModContainer mod, Path file, Map<String, String> into) {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                into.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[game] Could not read " + file + " of " + mod.getMetadata().getId() + ": " + e);
        }
    }
}
