/*
 * Stand-in for Minecraft's class_442 (the title screen) in the LanvoZo stand-in host: the game's
 * name, and Singleplayer (joins a local world), Multiplayer (joins a server) and Quit Game buttons.
 * Escape does not close it.
 */
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_37063(new class_4185(x, y, 200, 20, class_2561.method_43471("menu.singleplayer"),
                b -> field_22787.joinWorld(true), class_4185.field_40754));
        method_37063(new class_4185(x, y + 24, 200, 20, class_2561.method_43471("menu.multiplayer"),
                b -> field_22787.joinWorld(false), class_4185.field_40754));
        method_37063(new class_4185(x, y + 72, 200, 20, class_2561.method_43471("menu.quit"),
                b -> field_22787.method_1592(), class_4185.field_40754));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25300(field_22793, "MINECRAFT", field_22789 / 2, 30, 0xFFFFFFFF);
        context.method_51433(field_22793, "Minecraft 1.21 (stand-in)", 2, field_22790 - 10, 0xFFFFFFFF, true);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
