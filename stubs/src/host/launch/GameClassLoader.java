/* The game class loader of the LanvoZo stand-in host (the part Fabric Loader's Knot plays): one loader,
   child-first, for the Minecraft, Fabric API and Mod Menu stand-ins (read from the host jar) and every
   mod jar. Each class it defines gets the loader's access widener entries and then Mixin. The loader,
   Mixin, MixinExtras, ASM, Gson, SLF4J, LWJGL and the host's launcher come from the parent. */
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.lib.classtweaker.impl.ClassTweakerImpl;

public final class GameClassLoader extends SecureClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Always from the parent, even when a mod jar has such classes. */
    private static final List<String> PARENT_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "net.fabricmc.api.", "net.fabricmc.loader.", "org.spongepowered.", "com.llamalad7.", "org.objectweb.",
            "com.google.", "org.slf4j.", "org.lwjgl.", "host.launch.", "host.modrinth.");
    /** The stand-in packages this loader defines itself from the host jar. */
    private static final List<String> HOST_PACKAGES = List.of("net.minecraft.", "com.mojang.",
            "net.fabricmc.fabric.", "com.terraformersmc.", "host.game.");
    /** Where Mixin names the classes it generates. */
    private static final String SYNTHETIC_PACKAGE = "org.spongepowered.asm.synthetic.";

    private final Source host;
    private final List<Source> mods = new CopyOnWriteArrayList<>();
    private final Set<String> invalid = ConcurrentHashMap.newKeySet();
    private volatile IMixinTransformer mixin;

    public GameClassLoader(Path hostJar, ClassLoader parent) {
        super("game", parent);
        this.host = new Source(hostJar);
    }

    /** Adds a mod jar; its classes and resources can be loaded from now on. Adding a jar twice does nothing. */
    public void addJar(Path jar) {
        Path path = jar.toAbsolutePath().normalize();
        synchronized (mods) {
            for (Source s : mods) {
                if (s.path.equals(path)) {
                    return;
                }
            }
            mods.add(new Source(path));
        }
    }

    /** From now on every class this loader defines goes through Mixin. */
    void setMixinTransformer(IMixinTransformer transformer) {
        this.mixin = transformer;
    }

    /** Whether this loader has defined the class (dotted binary name). */
    public boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** Mixin marked the class as broken; loading it fails from now on. */
    void registerInvalidClass(String name) {
        invalid.add(name.replace('/', '.'));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (invalid.contains(name)) {
                    throw new ClassNotFoundException(name + " was marked invalid by Mixin");
                }
                if (name.startsWith(SYNTHETIC_PACKAGE)) {
                    c = defineGenerated(name);
                } else if (!startsWithAny(name, PARENT_PACKAGES)) {
                    c = defineOwn(name);
                }
                if (c == null) {
                    c = getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> defineOwn(String name) throws ClassNotFoundException {
        String file = name.replace('.', '/') + ".class";
        Source source = sourceOf(file);
        if (source == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = source.read(file);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transform(name, bytes);
        definePackageOf(name);
        return defineClass(name, bytes, 0, bytes.length, source.domain);
    }

    private Class<?> defineGenerated(String name) {
        IMixinTransformer t = mixin;
        if (t == null) {
            return null;
        }
        byte[] bytes = t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        if (bytes == null) {
            return null;
        }
        definePackageOf(name);
        return defineClass(name, bytes, 0, bytes.length, host.domain);
    }

    /** Access widener, then Mixin. */
    private byte[] transform(String name, byte[] bytes) {
        byte[] result = tweak(name, bytes);
        IMixinTransformer t = mixin;
        if (t != null) {
            result = t.transformClassBytes(name, name, result);
        }
        return result;
    }

    /** The bytes with the loader's access widener entries applied. */
    static byte[] tweak(String name, byte[] bytes) {
        ClassTweakerImpl tweaker = (ClassTweakerImpl) FabricLoaderImpl.INSTANCE.getClassTweaker();
        return tweaker.transform(name.replace('.', '/'), bytes);
    }

    /** The untransformed class file, from this loader's jars or else from the parent; null when none. */
    byte[] classFileBytes(String internalName) throws IOException {
        String file = internalName.replace('.', '/') + ".class";
        Source source = sourceOf(file);
        if (source != null) {
            return source.read(file);
        }
        try (InputStream in = getParent().getResourceAsStream(file)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private Source sourceOf(String file) {
        String dotted = file.replace('/', '.');
        if (startsWithAny(dotted, HOST_PACKAGES) && host.has(file)) {
            return host;
        }
        for (Source s : mods) {
            if (s.has(file)) {
                return s;
            }
        }
        return null;
    }

    private void definePackageOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return;
        }
        String pkg = name.substring(0, dot);
        if (getDefinedPackage(pkg) == null) {
            try {
                definePackage(pkg, null, null, null, null, null, null, null);
            } catch (IllegalArgumentException e) {
                // defined meanwhile by another thread
            }
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> all = new ArrayList<>(Collections.list(findResources(name)));
        all.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(all);
    }

    @Override
    protected URL findResource(String name) {
        for (Source s : mods) {
            if (s.has(name)) {
                return s.url(name);
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        List<URL> urls = new ArrayList<>();
        for (Source s : mods) {
            if (s.has(name)) {
                urls.add(s.url(name));
            }
        }
        return Collections.enumeration(urls);
    }

    private static boolean startsWithAny(String name, List<String> prefixes) {
        for (String p : prefixes) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** A jar (or a folder of classes) this loader reads from. */
    private final class Source {
        final Path path;
        final ZipFile zip;
        final URI uri;
        final ProtectionDomain domain;

        Source(Path path) {
            this.path = path;
            this.uri = path.toUri();
            try {
                this.zip = Files.isDirectory(path) ? null : new ZipFile(path.toFile());
                CodeSource cs = new CodeSource(uri.toURL(), (Certificate[]) null);
                this.domain = new ProtectionDomain(cs, null, GameClassLoader.this, null);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot open " + path, e);
            }
        }

        boolean has(String name) {
            if (name.isEmpty() || name.startsWith("/")) {
                return false;
            }
            if (zip == null) {
                return Files.isRegularFile(path.resolve(name));
            }
            ZipEntry e = zip.getEntry(name);
            return e != null && !e.isDirectory();
        }

        byte[] read(String name) throws IOException {
            if (zip == null) {
                return Files.readAllBytes(path.resolve(name));
            }
            try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
                return in.readAllBytes();
            }
        }

        @SuppressWarnings("deprecation")
        URL url(String name) {
            try {
                return zip == null ? path.resolve(name).toUri().toURL() : new URL("jar:" + uri + "!/" + name);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
