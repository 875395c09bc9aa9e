package dev.lanvozo.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/// Whether one field of a detail view has a real value.
@Environment(EnvType.CLIENT)
record FilledField(String name, boolean filled) {}
