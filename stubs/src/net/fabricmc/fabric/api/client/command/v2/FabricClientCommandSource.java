/* Stand-in for Fabric API's FabricClientCommandSource in the LanvoZo stand-in host. */
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/** Where a client command was typed: its messages go to the chat. */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);
}
