package hookuser;

import hooklib.HookLib;

import net.fabricmc.api.ClientModInitializer;

/** Registers a hook whose override sits in a subclass; only the superclass names the interface. */
public class HookUser implements ClientModInitializer {
    static class Base implements HookLib.Hook {
        @Override
        public void onTick() {}
    }

    static class Sub extends Base {
        private int ticks;

        @Override
        public void onTick() {
            if (++ticks % 10 == 0) System.out.println("hookuser: tick " + ticks);
        }
    }

    @Override
    public void onInitializeClient() {
        HookLib.register(new Sub());
    }
}
