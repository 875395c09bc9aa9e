/* Stand-in for Fabric Loader's CustomValue API (the "custom" tree of fabric.mod.json) in the LanvoZo
   stand-in host. */
package net.fabricmc.loader.api.metadata;

public interface CustomValue {
    CvType getType();

    CvObject getAsObject();

    CvArray getAsArray();

    String getAsString();

    interface CvObject extends CustomValue {
        boolean containsKey(String key);

        CustomValue get(String key);
    }

    interface CvArray extends CustomValue, Iterable<CustomValue> {
    }

    enum CvType {
        OBJECT,
        ARRAY,
        STRING,
        NUMBER,
        BOOLEAN,
        NULL
    }
}
