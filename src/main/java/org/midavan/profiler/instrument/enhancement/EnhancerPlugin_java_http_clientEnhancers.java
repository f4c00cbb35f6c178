/*
 * Registers one enhancer for HttpClient, built from this class and the method name e0. e0 uses ASM
 * to add a public no-argument method that passes this.url and "request" to Profiler.event. It
 * follows the MethodVisitor order: code, then labels and instructions, then local variables, then
 * max sizes, then end.
 */
package org.midavan.profiler.instrument.enhancement;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class EnhancerPlugin_java_http_clientEnhancers extends HashMap<String, ClassEnhancer> {
    public EnhancerPlugin_java_http_clientEnhancers() {
        // The key is the slash-separated internal JVM name, not the dotted Java name.
        put("sun/net/www/http/HttpClient", new ReflectedEnhancerBridge(EnhancerPlugin_java_http_clientEnhancers.class, "e0"));
    }

    // Adds dumpHttpRequest$profiler() to HttpClient, reporting its url as a "request" event
    public static void e0(ClassVisitor cw) {
        MethodVisitor mw = cw.visitMethod(Opcodes.ACC_PUBLIC, "dumpHttpRequest$profiler", "()V", null, null);
        mw.visitCode();
        Label l0 = new Label();
        mw.visitLabel(l0);
        mw.visitLineNumber(11, l0);
        mw.visitVarInsn(Opcodes.ALOAD, 0);
        // The target class must declare a URL field named url, or the added code fails at
        // verification or linking.
        mw.visitFieldInsn(Opcodes.GETFIELD, "sun/net/www/http/HttpClient", "url", "Ljava/net/URL;");
        mw.visitLdcInsn("request");
        // The stack holds url and then "request", which matches the argument order of
        // event(Object, String).
        mw.visitMethodInsn(Opcodes.INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "event", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
        Label l1 = new Label();
        mw.visitLabel(l1);
        mw.visitLineNumber(12, l1);
        mw.visitInsn(Opcodes.RETURN);
        Label l2 = new Label();
        mw.visitLabel(l2);
        // Slot 0 holds this, from l0 to l2, so it covers the whole body.
        mw.visitLocalVariable("this", "Lsun/net/www/http/HttpClient;", null, l0, l2, 0);
        // Max stack is 2 for the two pushed arguments; max locals is 1, for this alone.
        mw.visitMaxs(2, 1);
        mw.visitEnd();
    }
}
