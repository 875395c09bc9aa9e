/*
 * Stand-in for Minecraft's class_433 (the game menu opened by Escape in a world) in the LanvoZo
 * stand-in host. With the menu shown it has Back to Game and Disconnect (leaves the world) buttons.
 */
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.showMenu = showMenu;
    }

    /** Whether the full menu is shown. */
    public boolean method_53558() {
        return showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) {
            return;
        }
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 8;
        method_37063(new class_4185(x, y + 16, 204, 20, class_2561.method_43471("menu.returnToGame"),
                b -> field_22787.method_1507(null), class_4185.field_40754));
        method_37063(new class_4185(x, y + 112, 204, 20, class_2561.method_43471("menu.disconnect"),
                b -> field_22787.leaveWorld(), class_4185.field_40754));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (showMenu) {
            context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
