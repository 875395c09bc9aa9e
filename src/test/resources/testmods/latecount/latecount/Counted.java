package latecount;

/** Added to the game client by CountMixin. */
public interface Counted {
    int latecount$frames();
}
