/* Stand-in for Fabric Loader's internal ParseMetadataException in the LanvoZo stand-in host. */
package net.fabricmc.loader.impl.metadata;

public class ParseMetadataException extends Exception {
    public ParseMetadataException(String message) {
        super(message);
    }

    public ParseMetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
