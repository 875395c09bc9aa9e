/* Stand-in for Fabric Loader's ModResolutionException in the LanvoZo stand-in host: the mods cannot be
   loaded together, and the game does not start. */
package net.fabricmc.loader.impl.discovery;

public final class ModResolutionException extends Exception {
    public ModResolutionException(String message) {
        super(message);
    }
}
