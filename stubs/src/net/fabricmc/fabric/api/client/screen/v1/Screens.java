/* Stand-in for Fabric API's Screens in the LanvoZo stand-in host. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /**
     * The screen's widgets as a list; adding one adds it to the screen the way the screen's own
     * method_37063 (add a drawable child) does, so it is drawn and receives input.
     */
    public static List<class_339> getButtons(class_437 screen) {
        return new ButtonList(screen);
    }

    private static final class ButtonList extends AbstractList<class_339> {
        private final class_437 screen;

        ButtonList(class_437 screen) {
            this.screen = screen;
        }

        private List<class_339> current() {
            List<class_339> buttons = new ArrayList<>();
            for (class_364 child : screen.method_25396()) {
                if (child instanceof class_339 widget) buttons.add(widget);
            }
            return buttons;
        }

        @Override
        public class_339 get(int index) {
            return current().get(index);
        }

        @Override
        public int size() {
            return current().size();
        }

        @Override
        public void add(int index, class_339 widget) {
            // method_37063 is the screen's own (protected) way to add a child; call it by name.
            try {
                addChild().invoke(screen, widget);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Method addChild() throws NoSuchMethodException {
            for (Class<?> c = class_437.class; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals("method_37063") && m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        return m;
                    }
                }
            }
            throw new NoSuchMethodException("class_437.method_37063");
        }
    }
}
