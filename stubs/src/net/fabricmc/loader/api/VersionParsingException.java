/* Stand-in for Fabric Loader's VersionParsingException in the LanvoZo stand-in host. */
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
