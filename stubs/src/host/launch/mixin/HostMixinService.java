/* The Mixin service of the LanvoZo stand-in host, for the served Mixin library: classes and class bytes
   come from the game class loader, the side is the client, and the phase consumer Mixin wires in is
   kept so the host can move to the DEFAULT phase once every mod's configs are added. */
package host.launch.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    public static final String NAME = "LanvoZo host";

    /** The game side of the host: where classes and class bytes come from. */
    public interface Game {
        ClassLoader classLoader();

        /** The untransformed class file with the access widener applied, or null. */
        byte[] classBytes(String internalName) throws IOException;

        boolean isClassLoaded(String name);

        void registerInvalidClass(String name);
    }

    private static volatile Game game;

    private IConsumer<Phase> phaseConsumer;
    private IMixinTransformer transformer;

    /** Called by the launcher before Mixin starts. */
    public static void setGame(Game g) {
        game = g;
    }

    private static Game game() {
        Game g = game;
        if (g == null) {
            throw new IllegalStateException("the host's game class loader is not set");
        }
        return g;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isValid() {
        return game != null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(HostSideAgent.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(NAME);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return game().classLoader().getResourceAsStream(name);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Slf4jMixinLogger(name);
    }

    @Override
    @SuppressWarnings("deprecation")
    public synchronized void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    /** Moves Mixin from its start phase to DEFAULT, where configs are selected and applied. */
    public synchronized void startDefaultPhase() {
        if (phaseConsumer == null) {
            throw new IllegalStateException("Mixin did not wire its phases to the service");
        }
        phaseConsumer.accept(Phase.DEFAULT);
    }

    /** The one Mixin transformer, made from the factory Mixin offered at its bootstrap. */
    public synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            IMixinTransformerFactory factory = getInternal(IMixinTransformerFactory.class);
            if (factory == null) {
                throw new IllegalStateException("Mixin offered no transformer factory");
            }
            transformer = factory.createTransformer();
        }
        return transformer;
    }

    // IClassProvider

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, false, game().classLoader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, game().classLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, HostMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * The runTransformers flag is ignored, and the bytes always come from Game.classBytes (in
     * Main, the class file passed through GameClassLoader.tweak), whereas Fabric's Knot service
     * passes the flag on to choose raw or transformed bytes. Only readerFlags changes how the node
     * is read.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        byte[] bytes = game().classBytes(name.replace('.', '/'));
        if (bytes == null) {
            throw new ClassNotFoundException(name.replace('/', '.'));
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // IClassTracker

    @Override
    public void registerInvalidClass(String className) {
        game().registerInvalidClass(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
        return game().isClassLoaded(className.replace('/', '.'));
    }

    @Override
    public String getClassRestrictions(String className) {
        return "";
    }
}
