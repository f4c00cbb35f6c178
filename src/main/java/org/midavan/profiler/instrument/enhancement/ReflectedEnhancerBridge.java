package org.midavan.profiler.instrument.enhancement;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassVisitor;

/**
 * An enhancer that is a public static method of an {@code *Enhancers} class taking the visitor.
 */
public class ReflectedEnhancerBridge implements ClassEnhancer {
    private final Method method;

    public ReflectedEnhancerBridge(Class<?> enhancers, String methodName) {
        try {
            method = enhancers.getMethod(methodName, ClassVisitor.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void enhance(ClassVisitor cv) {
        try {
            method.invoke(null, cv);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
