/* Stand-in for Fabric Loader's EntrypointException in the LanvoZo stand-in host: an entrypoint object
   could not be made; it names the key and the mod. */
package net.fabricmc.loader.impl.entrypoint;

public final class EntrypointException extends RuntimeException {
    public EntrypointException(String key, String modId, Throwable cause) {
        super("Exception while loading entries for entrypoint '" + key + "' provided by '" + modId + "'", cause);
    }
}
