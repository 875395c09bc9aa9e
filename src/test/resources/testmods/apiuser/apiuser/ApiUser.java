/*
 * Registers a BEFORE_SWITCH listener that returns the current veto text, an AFTER_SWITCH listener
 * that prints each result, and the client command /api. The command hands its whole argument to
 * run, which splits off the first word as the operation, calls the matching LanvoZoApi method and
 * returns the result. That result, or the exception thrown, goes back as one chat feedback line.
 * The veto field is shared between the command and the listener, which is why it is volatile.
 */
package apiuser;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.lanvozo.api.LanvoZoApi;
import dev.lanvozo.api.LanvoZoEvents;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * A mod that uses LanvoZo's API from its client command `/api OP [ARG]` and prints the results
 * in the chat; `/api veto REASON` makes its BEFORE_SWITCH listener veto, `/api veto` stops that.
 */
public class ApiUser implements ClientModInitializer {
    /**
     * Set by "/api veto"; after "/api veto" with no reason it holds null.
     */
    static volatile String veto;

    @Override
    public void onInitializeClient() {
        // The listener returns the veto text unchanged, so its answer changes as soon as the
        // command sets the field.
        LanvoZoEvents.BEFORE_SWITCH.register(request -> veto);
        LanvoZoEvents.AFTER_SWITCH.register(result -> System.out.println("api after: " + result));
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                LiteralArgumentBuilder.<FabricClientCommandSource>literal("api")
                        .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument(
                                "line", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String line = StringArgumentType.getString(ctx, "line");
                                    Object out;
                                    try {
                                        out = run(line);
                                    } catch (Exception e) {
                                        out = e;
                                    }
                                    ctx.getSource().sendFeedback(class_2561.method_43470("api " + line + ": " + out));
                                    return 1;
                                }))));
    }

    private static Object run(String line) throws Exception {
        // The limit of 2 keeps spaces in the argument: "save My Set" gives op "save" and arg "My
        // Set", while "mods" alone leaves arg null.
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : null;
        LanvoZoApi api = LanvoZoApi.get();
        return switch (w[0]) {
            case "mods" -> api.mods().stream().map(m -> m.id() + "=" + m.state())
                    .collect(Collectors.joining(" "));
            case "status" -> api.status(arg);
            case "preview" -> api.previewTurnOff(List.of(arg));
            case "off" -> api.turnOff(List.of(arg));
            case "on" -> api.turnOn(List.of(arg));
            case "save" -> api.saveProfile(arg) + " " + api.profiles();
            case "apply" -> api.applyProfile(arg);
            case "add" -> api.addJars(List.of(Path.of(arg)));
            // The assignment yields the new value, so the feedback shows the reason set, or null.
            case "veto" -> veto = arg;
            // Calls turnOff from a new thread named apiuser-other and joins it, so the result or
            // RuntimeException comes from a call made off the command's thread; the one-element
            // array carries it out of the lambda.
            case "thread" -> {
                Object[] out = new Object[1];
                Thread t = new Thread(() -> {
                    try {
                        out[0] = api.turnOff(List.of(arg));
                    } catch (RuntimeException e) {
                        out[0] = e;
                    }
                }, "apiuser-other");
                t.start();
                t.join();
                yield out[0];
            }
            default -> "unknown";
        };
    }
}
