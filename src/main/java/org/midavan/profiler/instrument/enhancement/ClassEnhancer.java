package org.midavan.profiler.instrument.enhancement;

import org.objectweb.asm.ClassVisitor;

/**
 * Adds members to a class as it is written.
 */
public interface ClassEnhancer {
    void enhance(ClassVisitor cv);
}
