/*
 * A test mod whose main entrypoint only prints the line the tests look for.
 */
package hello;

import net.fabricmc.api.ModInitializer;

public class Hello implements ModInitializer {
    @Override
    public void onInitialize() {
        System.out.println("hello: main entrypoint ran");
    }
}
