package latelambda;

/** Added to every screen by ScreenMixin. */
public interface Marked {
    int latelambda$mark();
}
