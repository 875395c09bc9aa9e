/*
 * Stand-in for Minecraft's class_634 (the client's play network handler) in the LanvoZo stand-in
 * host. The client holds one only while it is in a world.
 */
package net.minecraft;

public class class_634 implements class_2547 {
}
