/*
 * Tracks which mod registered each key mapping so a mod's mappings can be pulled out and put back
 * at runtime. onRegister fills the shared owners map as mappings are registered, and count,
 * onAdded and disable all read it through of. disable edits three shared structures together: the
 * options mapping array, the modded list from the registry accessor and the name-keyed map. It
 * returns a Runnable that restores them from the snapshots it took. Restore writes back the whole
 * earlier array, so any changes made to the options array between disable and restore are
 * replaced.
 */
package dev.lanvozo.client.live;

import dev.lanvozo.client.mc.mixin.KeyMappingRegistryImplAccessor;
import dev.lanvozo.client.mixin.KeyMappingAccessor;
import dev.lanvozo.client.mixin.OptionsAccessor;
import dev.lanvozo.core.live.LiveHook;
import dev.lanvozo.core.live.ModAttribution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Live toggle for a mod's key mappings. The mod behind each mapping is recorded when it is
 * registered; disabling takes the mod's mappings out of the options array, the Fabric modded list
 * and the key map, and the returned restore puts the snapshots back.
 */
@Environment(EnvType.CLIENT)
public final class KeyMappingHook implements LiveHook {

  public static final KeyMappingHook INSTANCE = new KeyMappingHook();

  // Mapping -> id of the mod that registered it.
  private final Map<class_304, String> owners = new ConcurrentHashMap<>();

  private KeyMappingHook() {}

  /** Record the mod behind a newly registered mapping, if one can be found. */
  public static void onRegister(class_304 mapping) {
    String mod = ModAttribution.callerMod();
    // A mapping whose caller mod comes back null gets no owner, so no later count, onAdded or
    // disable will ever see it.
    if (mod != null) INSTANCE.owners.put(mapping, mod);
  }

  /**
   * Scans every entry and keeps the mappings whose recorded owner equals modId; the order follows
   * ConcurrentHashMap iteration and is not fixed. An unknown or null modId gives an empty list.
   */
  private List<class_304> of(String modId) {
    List<class_304> result = new ArrayList<>();
    owners.forEach((k, v) -> {
      if (v.equals(modId)) result.add(k);
    });
    return result;
  }

  @Override
  public String name() {
    return "key mappings";
  }

  @Override
  public int count(String modId) {
    return of(modId).size();
  }

  @Override
  public void onAdded(String modId) {
    // Put the mod's mappings back into the options array if they are missing.
    List<class_304> mappings = of(modId);
    if (mappings.isEmpty()) return;
    class_310 client = class_310.method_1551();
    // Missing mappings are appended at the end, and ones already present are skipped, so running
    // this twice adds nothing twice.
    List<class_304> current = new ArrayList<>(Arrays.asList(client.field_1690.field_1839));
    for (class_304 mapping : mappings) {
      if (!current.contains(mapping)) current.add(mapping);
    }
    ((OptionsAccessor) client.field_1690).lanvozo$setKeyMappings(current.toArray(new class_304[0]));
    class_304.method_1426();
  }

  @Override
  public Runnable disable(String modId) {
    List<class_304> mappings = of(modId);
    if (mappings.isEmpty()) return () -> {};
    class_310 client = class_310.method_1551();
    OptionsAccessor options = (OptionsAccessor) client.field_1690;
    // The clone keeps the pre-disable array intact while a new array is set below, so restore can
    // set this one back as it was.
    class_304[] before = client.field_1690.field_1839.clone();
    // Snapshot the Fabric helper's list of modded mappings so restore can hand it back unchanged.
    List<class_304> modded = KeyMappingRegistryImplAccessor.lanvozo$getModdedKeyMappings();
    List<class_304> moddedBefore = new ArrayList<>(modded);
    // The key map is keyed by the mapping's name.
    Map<String, class_304> all = KeyMappingAccessor.lanvozo$getAll();
    List<class_304> kept = new ArrayList<>(Arrays.asList(before));
    // removeAll drops every element equal to one of the mod's mappings and leaves the rest in
    // their original order.
    kept.removeAll(mappings);
    options.lanvozo$setKeyMappings(kept.toArray(new class_304[0]));
    modded.removeAll(mappings);
    for (class_304 mapping : mappings) {
      mapping.method_23481(false);
      // The two-argument remove deletes the entry only if the name still maps to this same
      // mapping, so a different mapping under that name is left alone.
      all.remove(mapping.method_1431(), mapping);
    }
    class_304.method_1426();
    // The restore holds the shared list and map themselves, not copies. The modded list is
    // replaced wholesale with its old contents, while the key map only gets the mod's entries put
    // back, overwriting any mapping that took the same name in the meantime.
    return () -> {
      // Hand back the snapshots taken above.
      options.lanvozo$setKeyMappings(before);
      modded.clear();
      modded.addAll(moddedBefore);
      for (class_304 mapping : mappings) {
        all.put(mapping.method_1431(), mapping);
      }
      class_304.method_1426();
    };
  }
}
