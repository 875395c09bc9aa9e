/*
 * Holds the mod's settings as public fields that Gson turns into pretty-printed UTF-8 JSON and
 * back. The field initializers are the defaults. load parses the file and falls back to a fresh
 * default object when the file is missing, unreadable, unparsable, or parses to null (for example,
 * when it is empty). It then tries to write those defaults out.
 */
package dev.lanvozo.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small JSON config file. Everything comes back to the default if the file goes missing or can
 * not be read.
 */
public final class LanvoZoConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Mod ids that are always protected; allProtected merges them with the user's list.
     */
    public static final Set<String> ALWAYS_PROTECTED = Set.of(
            "lanvozo", "fabricloader", "minecraft", "java", "fabric-api");

    public boolean autoAttach = true;
    public boolean menuButton = true;
    public boolean autoLoadNewMods = true;
    public boolean standbyDisabledMods = true;
    public boolean lateMixinsIntoLoadedClasses = true;
    public boolean lateMixinsNewFieldsAndInterfaces = true;
    public boolean serverWarning = true;
    public boolean confirmInstall = true;
    /**
     * An empty immutable default; a list read from JSON replaces it.
     */
    public List<String> protectedMods = List.of();

    public Set<String> allProtected() {
        // Keeps the built-in ids first, then the configured ones, with duplicates dropped.
        Set<String> all = new LinkedHashSet<>(ALWAYS_PROTECTED);
        // protectedMods is null when the JSON explicitly sets it to null.
        if (protectedMods != null) all.addAll(protectedMods);
        return all;
    }

    public boolean save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            // A write failure is logged and reported as false instead of thrown.
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOGGER.warn("Could not write config {}", file, e);
            return false;
        }
    }

    public static LanvoZoConfig load(Path file) {
        LanvoZoConfig config = null;
        if (Files.exists(file)) {
            try {
                config = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        LanvoZoConfig.class);
            } catch (IOException | JsonParseException e) {
                LOGGER.error("Could not read {}, using defaults", file, e);
            }
        }
        // Also reached when the file exists but parsing failed or returned null.
        if (config == null) {
            config = new LanvoZoConfig();
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(config), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // The defaults are returned even when they could not be written to disk.
                LOGGER.warn("Could not write default config {}", file, e);
            }
        }
        return config;
    }
}
