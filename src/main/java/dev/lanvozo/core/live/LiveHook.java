package dev.lanvozo.core.live;

/**
 * Something that can switch off part of a mod while the game runs, and
 * undo it.
 */
public interface LiveHook {
    /** Short name of this hook. */
    String name();

    /** How many handlers of {@code modId} this hook covers. */
    int count(String modId);

    /** Switch off what {@code modId} added, and return the means to undo it. */
    Runnable disable(String modId);

    /** Called after {@code modId} was turned on. */
    default void onAdded(String modId) {}
}
