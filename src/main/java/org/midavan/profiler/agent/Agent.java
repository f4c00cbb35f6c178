package org.midavan.profiler.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.midavan.profiler.instrument.enhancement.ClassEnhancer;
import org.midavan.profiler.instrument.enhancement.EnhancerPlugin;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The agent's start and its transformer: a class that an enabled plugin maps gets that plugin's
 * enhancer applied before its end; every other class passes untouched.
 */
public class Agent implements ClassFileTransformer {
    private final Configuration configuration;

    public Agent(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param configFile the agent's argument: the path of the configuration file
     */
    public static void premain(String configFile, Instrumentation instrumentation) throws Exception {
        // Starts the clock that the hooks measure against before any application class loads.
        Class.forName(TimerCache.class.getName());
        instrumentation.addTransformer(new Agent(new Configuration(configFile)));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        for (EnhancerPlugin plugin : configuration.getPlugins()) {
            final ClassEnhancer enhancer = plugin.getEnhancer(className);
            if (enhancer == null) continue;
            ClassReader reader = new ClassReader(classfileBuffer);
            // The enhancers give their own frames and maxima, so nothing is computed.
            ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public void visitEnd() {
                    enhancer.enhance(cv);
                    super.visitEnd();
                }
            }, 0);
            return writer.toByteArray();
        }
        return null;
    }
}
