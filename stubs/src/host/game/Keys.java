/* Part of the LanvoZo stand-in host (Minecraft side): GLFW key names and codes, for the console and for key names shown in the game. */
package host.game;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Keys {
    private static final Map<String, Integer> CODES = new LinkedHashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) {
            CODES.put(String.valueOf(c), (int) c);
        }
        for (char c = '0'; c <= '9'; c++) {
            CODES.put(String.valueOf(c), (int) c);
        }
        String[] names = {"SPACE", "APOSTROPHE", "COMMA", "MINUS", "PERIOD", "SLASH", "SEMICOLON", "EQUAL",
            "LEFT_BRACKET", "BACKSLASH", "RIGHT_BRACKET", "GRAVE_ACCENT"};
        int[] codes = {32, 39, 44, 45, 46, 47, 59, 61, 91, 92, 93, 96};
        for (int i = 0; i < names.length; i++) {
            CODES.put(names[i], codes[i]);
        }
        String[] special = {"ESCAPE", "ENTER", "TAB", "BACKSPACE", "INSERT", "DELETE", "RIGHT", "LEFT", "DOWN", "UP",
            "PAGE_UP", "PAGE_DOWN", "HOME", "END"};
        for (int i = 0; i < special.length; i++) {
            CODES.put(special[i], 256 + i);
        }
        for (int i = 1; i <= 12; i++) {
            CODES.put("F" + i, 289 + i);
        }
        CODES.put("KP_ENTER", 335);
        CODES.put("LEFT_SHIFT", 340);
        CODES.put("LEFT_CONTROL", 341);
        CODES.put("LEFT_ALT", 342);
    }

    private Keys() {
    }

    /** The code of a GLFW key name (case does not matter); throws for an unknown name. */
    public static int code(String name) {
        Integer code = CODES.get(name.toUpperCase(Locale.ROOT));
        if (code == null) {
            throw new IllegalArgumentException("unknown key " + name + "; known: " + CODES.keySet());
        }
        return code;
    }

    /** A key's name for display: "H", "Escape", "F3". */
    public static String displayName(int code) {
        for (Map.Entry<String, Integer> e : CODES.entrySet()) {
            if (e.getValue() == code) {
                String name = e.getKey();
                if (name.length() <= 3) {
                    return name;
                }
                String spaced = name.replace('_', ' ').toLowerCase(Locale.ROOT);
                return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
            }
        }
        return "Key " + code;
    }
}
