/* Stand-in for Fabric API's ClientCommandInternals in the LanvoZo stand-in host. */
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs the client commands typed in the chat (the console calls {@link #executeCommand}). */
public final class ClientCommandInternals {
    private static final Logger LOGGER = LoggerFactory.getLogger("fabric-command-api");
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandInternals() {
    }

    /** Built on first use: the registration callback is fired once to fill it. */
    private static synchronized CommandDispatcher<FabricClientCommandSource> dispatcher() {
        if (dispatcher == null) {
            var built = new CommandDispatcher<FabricClientCommandSource>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(built, null);
            dispatcher = built;
        }
        return dispatcher;
    }

    /**
     * Runs {@code command} (the chat line without its slash) as a client command. Returns false
     * when its first word is no client command, so the caller reports an unknown command; a
     * command that fails to parse or throws is reported in the chat and counts as handled.
     */
    public static boolean executeCommand(String command) {
        var d = dispatcher();
        int space = command.indexOf(' ');
        String first = space < 0 ? command : command.substring(0, space);
        if (d.getRoot().getChild(first) == null) {
            return false;
        }
        var source = new Source(class_310.method_1551());
        try {
            d.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Client command /{} failed", command, e);
            source.sendError(class_2561.method_43470("Command failed: " + e));
        }
        return true;
    }

    /** Completions for a partly typed command (without its slash), filtered by what was typed. */
    public static List<String> suggest(String command) {
        var source = new Source(class_310.method_1551());
        List<String> texts = new ArrayList<>();
        for (Suggestion s : dispatcher().getCompletionSuggestions(command, source).join().getList()) {
            texts.add(s.getText());
        }
        return texts;
    }

    /** The chat of the running client. */
    private record Source(class_310 client) implements FabricClientCommandSource {
        @Override
        public void sendFeedback(class_2561 message) {
            client.method_44714().method_44736(message, false);
        }

        @Override
        public void sendError(class_2561 message) {
            client.method_44714().method_44736(
                    class_2561.method_43470("").method_10852(message).method_54663(0xFFFF5555), false);
        }
    }
}
