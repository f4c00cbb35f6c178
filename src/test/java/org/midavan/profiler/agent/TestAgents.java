/*
 * Helpers shared by the integration tests. agent writes a throwaway configuration file and starts
 * an Agent from it, enhancing wraps that agent in a loader that defines classes from their
 * enhanced bytes, and events exposes the calling thread's recorded list. Each call to agent
 * re-reads a configuration, which also resets the global text-logging flag.
 */
package org.midavan.profiler.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;

/**
 * The agent as a configuration file starts it, and classes defined as the agent would have them.
 */
final class TestAgents {
    private TestAgents() {
    }

    /**
     * For example, agent("log-jms-text=\"true\"", "EnhancerPlugin_activemq") writes <profiler
     * log-jms-text="true"><plugin
     * class="org.midavan.profiler.instrument.enhancement.EnhancerPlugin_activemq"/></profiler>.
     */
    static Agent agent(String rootAttributes, String... plugins) throws Exception {
        StringBuilder xml = new StringBuilder("<profiler ").append(rootAttributes).append('>');
        for (String plugin : plugins) {
            xml.append("<plugin class=\"org.midavan.profiler.instrument.enhancement.").append(plugin).append("\"/>");
        }
        Path file = Files.createTempFile("profiler", ".xml");
        Files.writeString(file, xml.append("</profiler>"));
        return new Agent(new Configuration(file.toString()));
    }

    static byte[] bytes(String className) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(className + ".class")) {
            // Returns null when the class is not on the class path, and the caller then leaves
            // loading to the parent loader.
            return in == null ? null : in.readAllBytes();
        }
    }

    /**
     * A loader that defines itself each class the agent enhances, and each subclass of one, from
     * the bytes on the class path; every other class comes from the class path's own loader.
     */
    static ClassLoader enhancing(Agent agent) {
        return new ClassLoader(TestAgents.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    // Classes in java.* are never read, since a custom loader may not define
                    // classes in that package.
                    byte[] bytes = name.startsWith("java.") ? null : uncheckedBytes(name.replace('.', '/'));
                    if (bytes != null) {
                        byte[] enhanced = agent.transform(this, name.replace('.', '/'), null, null, bytes);
                        String superName = new ClassReader(bytes).getSuperName();
                        // The superclass is loaded through this same loader first. If that loader
                        // defined it, this class is defined here unchanged so that it extends the
                        // enhanced copy rather than the parent loader's copy; the test's
                        // UnreadableTextMessage is such a subclass.
                        if (enhanced == null && superName != null && loadClass(superName.replace('/', '.')).getClassLoader() == this) {
                            enhanced = bytes;
                        }
                        if (enhanced != null) return defineClass(name, enhanced, 0, enhanced.length);
                    }
                    // Classes that are neither enhanced nor subclasses of an enhanced class are
                    // delegated, so they stay shared with the test's own code.
                    return super.loadClass(name, resolve);
                }
            }
        };
    }

    private static byte[] uncheckedBytes(String className) {
        try {
            return bytes(className);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * These are the calling thread's events, the same list that the hooks append to.
     */
    static List<Map.Entry<String, Object>> events() {
        return Profiler.getState().events;
    }
}
