/*
 * Maps internal class names to enhancers, each a ReflectedEnhancerBridge given this class and the
 * name of one static method that writes extra members into a ClassVisitor with ASM. e0 gives
 * Connectors the skip flag and the queue-wait method whose Java form is shown there. e1 gives
 * FilterChainImpl an instance method, and e2 gives Undertow23HTTPEnhancer two static methods. Each
 * of these request hooks wraps its ServletRequest in a ServletRequestAdapter and passes it to a
 * HttpServletLogUtils method. Any Throwable goes to Profiler.pluginException instead of
 * propagating.
 */
package org.midavan.profiler.instrument.enhancement;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

import static org.objectweb.asm.Opcodes.*;

/**
 * Filled once in the constructor; keys use JVM internal names, slash-separated with $ before a
 * nested class name, so lookups must use that same form.
 */
public class EnhancerPlugin_undertow23_httpEnhancers extends HashMap<String, ClassEnhancer> {
    public EnhancerPlugin_undertow23_httpEnhancers() {
        // The string names one of the static methods below, each taking the ClassVisitor of the
        // keyed class.
        put("io/undertow/server/Connectors", new ReflectedEnhancerBridge(EnhancerPlugin_undertow23_httpEnhancers.class, "e0"));
        put("io/undertow/servlet/handlers/FilterHandler$FilterChainImpl", new ReflectedEnhancerBridge(EnhancerPlugin_undertow23_httpEnhancers.class, "e1"));
        put("org/midavan/profiler/instrument/enhancement/Undertow23HTTPEnhancer", new ReflectedEnhancerBridge(EnhancerPlugin_undertow23_httpEnhancers.class, "e2"));
    }

    public static void e0(ClassVisitor classWriter) {
        FieldVisitor fieldVisitor;

        {
            // Adds the private static volatile boolean flag; its name and descriptor Z must match
            // the GETSTATIC and PUTSTATIC below, which look it up on Connectors.
            fieldVisitor = classWriter.visitField(ACC_PRIVATE + ACC_STATIC + ACC_VOLATILE, "skipRequestTime$profiler", "Z", null, null);
            fieldVisitor.visitEnd();
        }
        // Static, so slot 0 holds the exchange; later locals start at slot 1 and each long
        // occupies two slots, which is why the slots run 1, 3, 5 up to 13.
        MethodVisitor methodVisitor = classWriter.visitMethod(ACC_PUBLIC + ACC_STATIC, "dumpQueueWaitTime$profiler", "(Lio/undertow/server/HttpServerExchange;)V", null, null);
        Label lError;
        Label lHandler;
        Label lSkipTry;
        Label lMethodEnd;
        methodVisitor.visitCode();
        Label l0 = new Label();
        Label l1 = new Label();
        Label l2 = new Label();
        // The try range runs from l0 to l1, so it guards only the getRequestStartTime call and its
        // store; it is visited before those labels, as ASM requires.
        methodVisitor.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
        Label l3 = new Label();
        methodVisitor.visitLabel(l3);
        methodVisitor.visitLineNumber(10, l3);
        methodVisitor.visitVarInsn(ALOAD, 0);
        lMethodEnd = new Label();
        // A null exchange jumps straight to the final return.
        methodVisitor.visitJumpInsn(IFNULL, lMethodEnd);
        methodVisitor.visitFieldInsn(GETSTATIC, "io/undertow/server/Connectors", "skipRequestTime$profiler", "Z");
        // IFNE branches when the flag is true, that is once an earlier call has seen the getter
        // throw.
        methodVisitor.visitJumpInsn(IFNE, lMethodEnd);
        Label l4 = new Label();
        methodVisitor.visitLabel(l4);
        methodVisitor.visitLineNumber(12, l4);
        methodVisitor.visitFieldInsn(GETSTATIC, "org/midavan/profiler/agent/TimerCache", "now", "J");
        // The cached current time is read into slots 1-2 before the getter runs, keeping the
        // source order.
        methodVisitor.visitVarInsn(LSTORE, 1);
        methodVisitor.visitLabel(l0);
        methodVisitor.visitLineNumber(16, l0);
        methodVisitor.visitVarInsn(ALOAD, 0);
        methodVisitor.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestStartTime", "()J", false);
        methodVisitor.visitVarInsn(LSTORE, 3);
        methodVisitor.visitLabel(l1);
        methodVisitor.visitLineNumber(21, l1);
        lSkipTry = new Label();
        // On normal completion this jumps over the handler to the zero and -1 checks.
        methodVisitor.visitJumpInsn(GOTO, lSkipTry);
        methodVisitor.visitLabel(l2);
        methodVisitor.visitLineNumber(17, l2);
        // Handler frame: the locals are the exchange and msCurrentTime only, since slot 3 may be
        // unassigned when the getter throws; the stack holds the caught Throwable.
        methodVisitor.visitFrame(F_FULL, 2, new Object[] {"io/undertow/server/HttpServerExchange", LONG}, 1, new Object[] {"java/lang/Throwable"});
        methodVisitor.visitVarInsn(ASTORE, 5);
        lHandler = new Label();
        methodVisitor.visitLabel(lHandler);
        methodVisitor.visitLineNumber(19, lHandler);
        methodVisitor.visitInsn(ICONST_1);
        // Sets the shared flag, so later calls with a non-null exchange return at the IFNE above
        // without calling the getter again.
        methodVisitor.visitFieldInsn(PUTSTATIC, "io/undertow/server/Connectors", "skipRequestTime$profiler", "Z");
        lError = new Label();
        methodVisitor.visitLabel(lError);
        methodVisitor.visitLineNumber(20, lError);
        methodVisitor.visitInsn(RETURN);
        methodVisitor.visitLabel(lSkipTry);
        methodVisitor.visitLineNumber(24, lSkipTry);
        // Frame after the try: the long in slots 3-4 is now assigned, so three entries are listed,
        // since a LONG entry covers both of its slots.
        methodVisitor.visitFrame(F_FULL, 3, new Object[] {"io/undertow/server/HttpServerExchange", LONG, LONG}, 0, new Object[] {});
        methodVisitor.visitVarInsn(LLOAD, 3);
        methodVisitor.visitInsn(LCONST_0);
        methodVisitor.visitInsn(LCMP);
        // LCMP pushes 0 when the values are equal, so IFEQ leaves when the start time is 0; the
        // next pair of checks does the same for -1.
        methodVisitor.visitJumpInsn(IFEQ, lMethodEnd);
        methodVisitor.visitVarInsn(LLOAD, 3);
        methodVisitor.visitLdcInsn(-1L);
        methodVisitor.visitInsn(LCMP);
        methodVisitor.visitJumpInsn(IFEQ, lMethodEnd);
        Label l5 = new Label();
        methodVisitor.visitLabel(l5);
        methodVisitor.visitLineNumber(27, l5);
        methodVisitor.visitFieldInsn(GETSTATIC, "org/midavan/profiler/agent/TimerCache", "startTimeNano", "J");
        // Slot 5 is reused for nsStartTime; the handler that stored the Throwable there returns
        // before reaching this point, so the two uses never overlap.
        methodVisitor.visitVarInsn(LSTORE, 5);
        Label l6 = new Label();
        methodVisitor.visitLabel(l6);
        methodVisitor.visitLineNumber(28, l6);
        methodVisitor.visitFieldInsn(GETSTATIC, "org/midavan/profiler/agent/TimerCache", "startTime", "J");
        methodVisitor.visitVarInsn(LSTORE, 7);
        Label l7 = new Label();
        methodVisitor.visitLabel(l7);
        methodVisitor.visitLineNumber(29, l7);
        methodVisitor.visitVarInsn(LLOAD, 3);
        methodVisitor.visitVarInsn(LLOAD, 5);
        methodVisitor.visitInsn(LSUB);
        methodVisitor.visitLdcInsn(1000000L);
        // LDIV truncates toward zero, so a difference below 1,000,000 ns yields 0 and is dropped
        // by the IFLE that follows; e.g. 999,999 ns gives 0 ms.
        methodVisitor.visitInsn(LDIV);
        methodVisitor.visitVarInsn(LSTORE, 9);
        Label l8 = new Label();
        methodVisitor.visitLabel(l8);
        methodVisitor.visitLineNumber(30, l8);
        methodVisitor.visitVarInsn(LLOAD, 9);
        methodVisitor.visitInsn(LCONST_0);
        methodVisitor.visitInsn(LCMP);
        // IFLE exits when delta is 0 or negative, that is when the request started before
        // startTimeNano or less than one millisecond after it.
        methodVisitor.visitJumpInsn(IFLE, lMethodEnd);
        Label l9 = new Label();
        methodVisitor.visitLabel(l9);
        methodVisitor.visitLineNumber(31, l9);
        methodVisitor.visitVarInsn(LLOAD, 7);
        methodVisitor.visitVarInsn(LLOAD, 9);
        methodVisitor.visitInsn(LADD);
        // msRequestStartTime = startTime + delta; with startTime 1,000 and delta 250 it is 1,250.
        methodVisitor.visitVarInsn(LSTORE, 11);
        Label l10 = new Label();
        methodVisitor.visitLabel(l10);
        methodVisitor.visitLineNumber(32, l10);
        methodVisitor.visitVarInsn(LLOAD, 1);
        methodVisitor.visitVarInsn(LLOAD, 11);
        methodVisitor.visitInsn(LSUB);
        // queueWaitTime = now - msRequestStartTime; with now 1,400 that gives 150, while a start
        // later than the cached now gives a negative value that is skipped below.
        methodVisitor.visitVarInsn(LSTORE, 13);
        Label l11 = new Label();
        methodVisitor.visitLabel(l11);
        methodVisitor.visitLineNumber(33, l11);
        methodVisitor.visitVarInsn(LLOAD, 13);
        methodVisitor.visitInsn(LCONST_0);
        methodVisitor.visitInsn(LCMP);
        methodVisitor.visitJumpInsn(IFLE, lMethodEnd);
        Label l12 = new Label();
        methodVisitor.visitLabel(l12);
        methodVisitor.visitLineNumber(34, l12);
        methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "getState", "()Lorg/midavan/profiler/agent/LocalState;", false);
        methodVisitor.visitFieldInsn(GETFIELD, "org/midavan/profiler/agent/LocalState", "callInfo", "Lorg/midavan/profiler/agent/CallInfo;");
        // DUP keeps one CallInfo reference for the GETFIELD and one for the PUTFIELD. With the int
        // widened to long and the long wait loaded, the stack peaks at five slots, the figure
        // passed to visitMaxs.
        methodVisitor.visitInsn(DUP);
        methodVisitor.visitFieldInsn(GETFIELD, "org/midavan/profiler/agent/CallInfo", "queueWaitDuration", "I");
        methodVisitor.visitInsn(I2L);
        methodVisitor.visitVarInsn(LLOAD, 13);
        methodVisitor.visitInsn(LADD);
        // The field is an int, so L2I narrows the long sum to its low 32 bits, just as Java's
        // compound += does.
        methodVisitor.visitInsn(L2I);
        methodVisitor.visitFieldInsn(PUTFIELD, "org/midavan/profiler/agent/CallInfo", "queueWaitDuration", "I");
        methodVisitor.visitLabel(lMethodEnd);
        methodVisitor.visitLineNumber(39, lMethodEnd);
        // At this join only slot 0 is common to every incoming jump, from the null check onward,
        // so the frame lists just the exchange.
        methodVisitor.visitFrame(F_FULL, 1, new Object[] {"io/undertow/server/HttpServerExchange"}, 0, new Object[] {});
        methodVisitor.visitInsn(RETURN);
        Label lLast = new Label();
        methodVisitor.visitLabel(lLast);
        // nsRequestStartTime is described over two ranges that skip the handler, where slot 3 may
        // be unset.
        methodVisitor.visitLocalVariable("nsRequestStartTime", "J", null, l1, l2, 3);
        methodVisitor.visitLocalVariable("t", "Ljava/lang/Throwable;", null, lHandler, lSkipTry, 5);
        methodVisitor.visitLocalVariable("msRequestStartTime", "J", null, l10, lMethodEnd, 11);
        methodVisitor.visitLocalVariable("queueWaitTime", "J", null, l11, lMethodEnd, 13);
        methodVisitor.visitLocalVariable("nsStartTime", "J", null, l6, lMethodEnd, 5);
        methodVisitor.visitLocalVariable("msStartTime", "J", null, l7, lMethodEnd, 7);
        methodVisitor.visitLocalVariable("delta", "J", null, l8, lMethodEnd, 9);
        methodVisitor.visitLocalVariable("msCurrentTime", "J", null, l0, lMethodEnd, 1);
        methodVisitor.visitLocalVariable("nsRequestStartTime", "J", null, lSkipTry, lMethodEnd, 3);
        methodVisitor.visitLocalVariable("exchange", "Lio/undertow/server/HttpServerExchange;", null, l3, lLast, 0);
        // Fifteen locals cover slots 0 through 14, the last long using 13 and 14.
        methodVisitor.visitMaxs(5, 15);
        methodVisitor.visitEnd();
    }

    public static void e1(ClassVisitor classWriter) {
        MethodVisitor methodVisitor;

        {

            // Access 0 makes this a package-private instance method, so slot 0 is this and the
            // request is slot 1; both frames below list the FilterChainImpl type first.
            methodVisitor = classWriter.visitMethod(0, "fillNcUser$profiler", "(Ljakarta/servlet/ServletRequest;)V", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            Label l1 = new Label();
            Label l2 = new Label();
            methodVisitor.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(13, l0);
            // NEW and DUP leave two references. The constructor consumes one plus the request,
            // passed as Object, leaving the adapter as the static call's argument. The peak of
            // three stack entries is the visitMaxs stack size.
            methodVisitor.visitTypeInsn(NEW, "org/midavan/profiler/agent/http/ServletRequestAdapter");
            methodVisitor.visitInsn(DUP);
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitMethodInsn(INVOKESPECIAL, "org/midavan/profiler/agent/http/ServletRequestAdapter", "<init>", "(Ljava/lang/Object;)V", false);
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/http/HttpServletLogUtils", "fillNcUser", "(Lorg/midavan/profiler/agent/http/ServletRequestAdapter;)V", false);
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLineNumber(16, l1);
            Label l3 = new Label();
            methodVisitor.visitJumpInsn(GOTO, l3);
            methodVisitor.visitLabel(l2);
            methodVisitor.visitLineNumber(14, l2);
            // The handler frame keeps this and the request as locals with the Throwable on the
            // stack; the caught value is then stored in slot 2.
            methodVisitor.visitFrame(F_FULL, 2, new Object[] {"io/undertow/servlet/handlers/FilterHandler$FilterChainImpl", "jakarta/servlet/ServletRequest"}, 1, new Object[] {"java/lang/Throwable"});
            methodVisitor.visitVarInsn(ASTORE, 2);
            Label l4 = new Label();
            methodVisitor.visitLabel(l4);
            methodVisitor.visitLineNumber(15, l4);
            methodVisitor.visitVarInsn(ALOAD, 2);
            // The Throwable goes to pluginException and control falls through to the return
            // instead of rethrowing it to the filter chain's caller.
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "pluginException", "(Ljava/lang/Throwable;)V", false);
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLineNumber(17, l3);
            methodVisitor.visitFrame(F_FULL, 2, new Object[] {"io/undertow/servlet/handlers/FilterHandler$FilterChainImpl", "jakarta/servlet/ServletRequest"}, 0, new Object[] {});
            methodVisitor.visitInsn(RETURN);
            Label l5 = new Label();
            methodVisitor.visitLabel(l5);
            methodVisitor.visitLocalVariable("e", "Ljava/lang/Throwable;", null, l4, l3, 2);
            methodVisitor.visitLocalVariable("this", "Lio/undertow/servlet/handlers/FilterHandler$FilterChainImpl;", null, l0, l5, 0);
            methodVisitor.visitLocalVariable("request", "Ljakarta/servlet/ServletRequest;", null, l0, l5, 1);
            // Three locals: this, the request and the caught Throwable.
            methodVisitor.visitMaxs(3, 3);
            methodVisitor.visitEnd();
        }
    }

    public static void e2(ClassVisitor classWriter) {
        MethodVisitor methodVisitor;

        {
            // This one is static, so the request is in slot 0 and the caught Throwable in slot 1,
            // giving visitMaxs(3, 2).
            methodVisitor = classWriter.visitMethod(ACC_PUBLIC + ACC_STATIC, "dumpRequest$profiler", "(Ljakarta/servlet/ServletRequest;)V", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            Label l1 = new Label();
            Label l2 = new Label();
            methodVisitor.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(13, l0);
            methodVisitor.visitTypeInsn(NEW, "org/midavan/profiler/agent/http/ServletRequestAdapter");
            methodVisitor.visitInsn(DUP);
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitMethodInsn(INVOKESPECIAL, "org/midavan/profiler/agent/http/ServletRequestAdapter", "<init>", "(Ljava/lang/Object;)V", false);
            // Same guarded shape as e1's hook, with dumpRequest as the target.
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/http/HttpServletLogUtils", "dumpRequest", "(Lorg/midavan/profiler/agent/http/ServletRequestAdapter;)V", false);
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLineNumber(16, l1);
            Label l3 = new Label();
            methodVisitor.visitJumpInsn(GOTO, l3);
            methodVisitor.visitLabel(l2);
            methodVisitor.visitLineNumber(14, l2);
            methodVisitor.visitFrame(F_FULL, 1, new Object[] {"jakarta/servlet/ServletRequest"}, 1, new Object[] {"java/lang/Throwable"});
            methodVisitor.visitVarInsn(ASTORE, 1);
            Label l4 = new Label();
            methodVisitor.visitLabel(l4);
            methodVisitor.visitLineNumber(15, l4);
            methodVisitor.visitVarInsn(ALOAD, 1);
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "pluginException", "(Ljava/lang/Throwable;)V", false);
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLineNumber(17, l3);
            // Join frame for both paths: only the request is live, with an empty stack.
            methodVisitor.visitFrame(F_FULL, 1, new Object[] {"jakarta/servlet/ServletRequest"}, 0, new Object[] {});
            methodVisitor.visitInsn(RETURN);
            Label l5 = new Label();
            methodVisitor.visitLabel(l5);
            methodVisitor.visitLocalVariable("e", "Ljava/lang/Throwable;", null, l4, l3, 1);
            methodVisitor.visitLocalVariable("request", "Ljakarta/servlet/ServletRequest;", null, l0, l5, 0);
            methodVisitor.visitMaxs(3, 2);
            methodVisitor.visitEnd();
        }
        {
            // Same layout as dumpRequest$profiler; only the HttpServletLogUtils target,
            // afterRequest, and the debug line numbers differ.
            methodVisitor = classWriter.visitMethod(ACC_PUBLIC + ACC_STATIC, "afterRequest$profiler", "(Ljakarta/servlet/ServletRequest;)V", null, null);
            methodVisitor.visitCode();
            Label l0 = new Label();
            Label l1 = new Label();
            Label l2 = new Label();
            methodVisitor.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
            methodVisitor.visitLabel(l0);
            methodVisitor.visitLineNumber(21, l0);
            methodVisitor.visitTypeInsn(NEW, "org/midavan/profiler/agent/http/ServletRequestAdapter");
            methodVisitor.visitInsn(DUP);
            methodVisitor.visitVarInsn(ALOAD, 0);
            methodVisitor.visitMethodInsn(INVOKESPECIAL, "org/midavan/profiler/agent/http/ServletRequestAdapter", "<init>", "(Ljava/lang/Object;)V", false);
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/http/HttpServletLogUtils", "afterRequest", "(Lorg/midavan/profiler/agent/http/ServletRequestAdapter;)V", false);
            methodVisitor.visitLabel(l1);
            methodVisitor.visitLineNumber(24, l1);
            Label l3 = new Label();
            methodVisitor.visitJumpInsn(GOTO, l3);
            methodVisitor.visitLabel(l2);
            methodVisitor.visitLineNumber(22, l2);
            methodVisitor.visitFrame(F_FULL, 1, new Object[] {"jakarta/servlet/ServletRequest"}, 1, new Object[] {"java/lang/Throwable"});
            methodVisitor.visitVarInsn(ASTORE, 1);
            Label l4 = new Label();
            methodVisitor.visitLabel(l4);
            methodVisitor.visitLineNumber(23, l4);
            methodVisitor.visitVarInsn(ALOAD, 1);
            // Failures in afterRequest are reported here, then execution falls through to the
            // return at l3.
            methodVisitor.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "pluginException", "(Ljava/lang/Throwable;)V", false);
            methodVisitor.visitLabel(l3);
            methodVisitor.visitLineNumber(25, l3);
            methodVisitor.visitFrame(F_FULL, 1, new Object[] {"jakarta/servlet/ServletRequest"}, 0, new Object[] {});
            methodVisitor.visitInsn(RETURN);
            Label l5 = new Label();
            methodVisitor.visitLabel(l5);
            methodVisitor.visitLocalVariable("e", "Ljava/lang/Throwable;", null, l4, l3, 1);
            methodVisitor.visitLocalVariable("request", "Ljakarta/servlet/ServletRequest;", null, l0, l5, 0);
            methodVisitor.visitMaxs(3, 2);
            methodVisitor.visitEnd();
        }
    }
}
