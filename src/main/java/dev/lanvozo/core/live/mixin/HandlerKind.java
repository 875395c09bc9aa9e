/*
 * Maps an injector annotation's descriptor, in the form "Lpkg/Name;", to the shape its handler
 * method must have, through a fixed table that is matched by exact string. isInjector instead
 * tests by prefix, so it also accepts MixinExtras injectors that have no entry in the table.
 */
package dev.lanvozo.core.live.mixin;

import java.util.Map;

/**
 * Classifies Mixin and MixinExtras injector annotations by their descriptor.
 */
public enum HandlerKind {

    /** Handlers that return nothing. */
    RETURN_VOID,

    /** Handlers that return a value of the type of their first parameter. */
    RETURN_FIRST,

    /** {@code @ModifyArg} handlers. */
    MODIFY_ARG,

    /** Handlers that return a boolean deciding whether the wrapped call runs. */
    RETURN_TRUE,

    /** {@code @Redirect} handlers, which replace the call they target. */
    REDIRECT,

    /** Handlers that are handed the original operation to call. */
    CALL_ORIGINAL,

    ORIGINAL_BODY
    ;

    private static final String SPONGE = "Lorg/spongepowered/asm/mixin/injection/";
    private static final String EXTRAS = "Lcom/llamalad7/mixinextras/injector/";

    /**
     * Both the old and the v2 WrapWithCondition map to RETURN_TRUE, and ModifyArgs shares
     * RETURN_VOID with Inject; Map.ofEntries throws at class initialisation if a key is repeated.
     */
    private static final Map<String, HandlerKind> BY_DESC = Map.ofEntries(
            Map.entry(SPONGE + "Inject;", RETURN_VOID),
            Map.entry(SPONGE + "ModifyArgs;", RETURN_VOID),
            Map.entry(SPONGE + "Redirect;", REDIRECT),
            Map.entry(SPONGE + "ModifyArg;", MODIFY_ARG),
            Map.entry(SPONGE + "ModifyVariable;", RETURN_FIRST),
            Map.entry(SPONGE + "ModifyConstant;", RETURN_FIRST),
            Map.entry(EXTRAS + "ModifyExpressionValue;", RETURN_FIRST),
            Map.entry(EXTRAS + "ModifyReturnValue;", RETURN_FIRST),
            Map.entry(EXTRAS + "ModifyReceiver;", RETURN_FIRST),
            Map.entry(EXTRAS + "v2/WrapWithCondition;", RETURN_TRUE),
            Map.entry(EXTRAS + "WrapWithCondition;", RETURN_TRUE),
            Map.entry(EXTRAS + "wrapoperation/WrapOperation;", CALL_ORIGINAL),
            Map.entry(EXTRAS + "wrapmethod/WrapMethod;", CALL_ORIGINAL)
    );

    /** The kind a descriptor names, or {@code null} for an unknown descriptor. */
    public static HandlerKind of(String annotationDesc) {
        return BY_DESC.get(annotationDesc);
    }

    /** Whether a descriptor is a MixinExtras injector annotation other than a sugar one. */
    public static boolean isInjector(String annotationDesc) {
        // Example: EXTRAS plus "sugar/Local;" gives false, while EXTRAS plus
        // "wrapoperation/WrapOperation;" gives true.
        return annotationDesc.startsWith(EXTRAS) && !annotationDesc.contains("/sugar/");
    }
}
