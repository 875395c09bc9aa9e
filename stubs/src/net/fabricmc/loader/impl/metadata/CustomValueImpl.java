/* Stand-in for Fabric Loader's CustomValue tree in the LanvoZo stand-in host, built from Gson JSON. */
package net.fabricmc.loader.impl.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import net.fabricmc.loader.api.metadata.CustomValue;

public abstract class CustomValueImpl implements CustomValue {
    public static CustomValue of(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return new Plain(CvType.NULL, null);
        }
        if (json.isJsonObject()) {
            Map<String, CustomValue> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), of(e.getValue())));
            return new ObjectImpl(Collections.unmodifiableMap(map));
        }
        if (json.isJsonArray()) {
            List<CustomValue> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(of(e)));
            return new ArrayImpl(Collections.unmodifiableList(list));
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return new Plain(CvType.BOOLEAN, p.getAsBoolean());
        }
        if (p.isNumber()) {
            return new Plain(CvType.NUMBER, p.getAsNumber());
        }
        return new Plain(CvType.STRING, p.getAsString());
    }

    @Override
    public CvObject getAsObject() {
        throw new ClassCastException("can't convert " + getType() + " to OBJECT");
    }

    @Override
    public CvArray getAsArray() {
        throw new ClassCastException("can't convert " + getType() + " to ARRAY");
    }

    @Override
    public String getAsString() {
        throw new ClassCastException("can't convert " + getType() + " to STRING");
    }

    private static final class Plain extends CustomValueImpl {
        private final CvType type;
        private final Object value;

        Plain(CvType type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public CvType getType() {
            return type;
        }

        @Override
        public String getAsString() {
            return type == CvType.STRING ? (String) value : super.getAsString();
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private static final class ObjectImpl extends CustomValueImpl implements CvObject {
        private final Map<String, CustomValue> entries;

        ObjectImpl(Map<String, CustomValue> entries) {
            this.entries = entries;
        }

        @Override
        public CvType getType() {
            return CvType.OBJECT;
        }

        @Override
        public CvObject getAsObject() {
            return this;
        }

        @Override
        public boolean containsKey(String key) {
            return entries.containsKey(key);
        }

        @Override
        public CustomValue get(String key) {
            return entries.get(key);
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }

    private static final class ArrayImpl extends CustomValueImpl implements CvArray {
        private final List<CustomValue> values;

        ArrayImpl(List<CustomValue> values) {
            this.values = values;
        }

        @Override
        public CvType getType() {
            return CvType.ARRAY;
        }

        @Override
        public CvArray getAsArray() {
            return this;
        }

        @Override
        public Iterator<CustomValue> iterator() {
            return values.iterator();
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
