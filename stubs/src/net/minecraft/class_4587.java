/*
 * Stand-in for Minecraft's class_4587 (the pose stack of a draw context) in the LanvoZo stand-in
 * host: a stack of 2D translations and scales, which the draw context applies to the positions it
 * records. Z is ignored.
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private static final class Pose {
        float tx, ty, sx = 1f, sy = 1f;

        Pose copy() {
            Pose p = new Pose();
            p.tx = tx;
            p.ty = ty;
            p.sx = sx;
            p.sy = sy;
            return p;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    class_4587() {
        stack.push(new Pose());
    }

    /** Push a copy of the current pose. */
    public void method_22903() {
        stack.push(stack.peek().copy());
    }

    /** Pop the current pose. */
    public void method_22909() {
        if (stack.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        stack.pop();
    }

    /** Translate. */
    public void method_46416(float x, float y, float z) {
        Pose p = stack.peek();
        p.tx += p.sx * x;
        p.ty += p.sy * y;
    }

    /** Scale. */
    public void method_22905(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x;
        p.sy *= y;
    }

    float x(float x) {
        return stack.peek().tx + stack.peek().sx * x;
    }

    float y(float y) {
        return stack.peek().ty + stack.peek().sy * y;
    }

    float scaleX() {
        return stack.peek().sx;
    }

    float scaleY() {
        return stack.peek().sy;
    }
}
