/* Stand-in for Minecraft's class_6880 (a registry entry holder) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_6880<T> {

    /** Stand-in for class_6880.class_6883 (a registered entry: key and value). */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public class_5321<T> key() {
            return key;
        }

        public T value() {
            return value;
        }
    }
}
