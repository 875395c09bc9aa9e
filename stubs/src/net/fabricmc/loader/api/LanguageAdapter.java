/* Stand-in for Fabric Loader's LanguageAdapter API in the LanvoZo stand-in host. */
package net.fabricmc.loader.api;

public interface LanguageAdapter {
    <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException;
}
