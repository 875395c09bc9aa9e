/*
 * Mod Menu entrypoint whose factory builds a SettingsScreen over the screen it was opened from;
 * that screen keeps its parent and, on method_25419, hands it back to method_1507 on field_22787.
 */
package withsettings;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.minecraft.class_2561;
import net.minecraft.class_437;

/** Offers a settings screen through Mod Menu's API. */
public class WithSettings implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference fits ConfigScreenFactory.create, so each request builds a new
        // screen.
        return SettingsScreen::new;
    }

    public static class SettingsScreen extends class_437 {
        private final class_437 parent;

        public SettingsScreen(class_437 parent) {
            super(class_2561.method_43470("With Settings options"));
            this.parent = parent;
        }

        @Override
        public void method_25419() {
            field_22787.method_1507(parent);
        }
    }
}
