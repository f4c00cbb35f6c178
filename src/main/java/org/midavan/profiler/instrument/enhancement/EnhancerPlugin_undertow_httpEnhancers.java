/*
 * Supplies ASM routines that add profiler members to two Undertow classes and to the profiler's
 * own Undertow helper class, keyed by the JVM internal name of each target. The constructor pairs
 * each class name with a bridge that names one of the static methods e0, e1 or e2. Each of those
 * methods receives a ClassVisitor for the class being transformed and writes new fields or methods
 * into it. The servlet helpers send any Throwable to Profiler.pluginException. The queue-wait
 * method turns itself off after its first failed start-time read.
 */
package org.midavan.profiler.instrument.enhancement;

import static org.objectweb.asm.Opcodes.*;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class EnhancerPlugin_undertow_httpEnhancers extends HashMap<String, ClassEnhancer> {
    /**
     * Keys use slash-separated internal names, so a lookup with a dotted class name would not
     * match any entry.
     */
    public EnhancerPlugin_undertow_httpEnhancers() {
        // e0 targets Connectors, which also owns the flag that the method it emits reads and
        // writes.
        put("io/undertow/server/Connectors",
                new ReflectedEnhancerBridge(EnhancerPlugin_undertow_httpEnhancers.class, "e0"));

        put("io/undertow/servlet/handlers/FilterHandler$FilterChainImpl",
                new ReflectedEnhancerBridge(EnhancerPlugin_undertow_httpEnhancers.class, "e1"));

        // This target is the profiler's own class, not an Undertow one, and the static methods
        // added to it take a plain ServletRequest.
        put("org/midavan/profiler/instrument/enhancement/UndertowHTTPEnhancer",
                new ReflectedEnhancerBridge(EnhancerPlugin_undertow_httpEnhancers.class, "e2"));

    }

    // Adds skipRequestTime$profiler and dumpQueueWaitTime$profiler to io.undertow.server.Connectors
    public static void e0(ClassVisitor cv) {
        // Static volatile flag that defaults to false. Once the emitted method sets it after a
        // failed getRequestStartTime, every later call returns at once for all exchanges, and
        // volatile makes that write visible to other threads.
        FieldVisitor fv = cv.visitField(ACC_PRIVATE + ACC_STATIC + ACC_VOLATILE, "skipRequestTime$profiler", "Z", null, null);
        fv.visitEnd();

        // The emitted logic returns early on a null exchange or a set flag, then reads the cached
        // current millis and fetches the request start in nanos. It converts that start to
        // wall-clock millis by offsetting from the agent's startTimeNano/startTime pair. A
        // positive difference is added to the current call's queueWaitDuration.
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC + ACC_STATIC, "dumpQueueWaitTime$profiler", "(Lio/undertow/server/HttpServerExchange;)V", null, null);
        mv.visitCode();
        Label l0 = new Label();
        Label l1 = new Label();
        Label l2 = new Label();
        // The handler covers only the getRequestStartTime call (l0 to l1), so exceptions from
        // later steps such as Profiler.getState are not caught here.
        mv.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
        Label l3 = new Label();
        mv.visitLabel(l3);
        mv.visitLineNumber(10, l3);
        mv.visitVarInsn(ALOAD, 0);
        Label l4 = new Label();
        mv.visitJumpInsn(IFNULL, l4);
        mv.visitFieldInsn(GETSTATIC, "io/undertow/server/Connectors", "skipRequestTime$profiler", "Z");
        mv.visitJumpInsn(IFNE, l4);
        Label l5 = new Label();
        mv.visitLabel(l5);
        mv.visitLineNumber(12, l5);
        // The current time is read before the start time, from TimerCache.now into slot 1; as a
        // long it occupies slots 1–2.
        mv.visitFieldInsn(GETSTATIC, "org/midavan/profiler/agent/TimerCache", "now", "J");
        mv.visitVarInsn(LSTORE, 1);
        mv.visitLabel(l0);
        mv.visitLineNumber(16, l0);
        mv.visitVarInsn(ALOAD, 0);
        // The result is in nanoseconds on the same scale as TimerCache.startTimeNano, and it lands
        // in slots 3–4.
        mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestStartTime", "()J", false);
        mv.visitVarInsn(LSTORE, 3);
        mv.visitLabel(l1);
        mv.visitLineNumber(21, l1);
        Label l6 = new Label();
        mv.visitJumpInsn(GOTO, l6);
        mv.visitLabel(l2);
        mv.visitLineNumber(17, l2);
        // In the catch frame, the only locals are the exchange and msCurrentTime, because slot 3
        // is not yet assigned when the try body throws.
        mv.visitFrame(Opcodes.F_FULL, 2, new Object[]{"io/undertow/server/HttpServerExchange", Opcodes.LONG}, 1, new Object[]{"java/lang/Throwable"});
        mv.visitVarInsn(ASTORE, 5);
        Label l7 = new Label();
        mv.visitLabel(l7);
        mv.visitLineNumber(19, l7);
        // Setting the flag turns this method off for the life of the class, so one failing
        // exchange stops further getRequestStartTime attempts instead of throwing on each request.
        mv.visitInsn(ICONST_1);
        mv.visitFieldInsn(PUTSTATIC, "io/undertow/server/Connectors", "skipRequestTime$profiler", "Z");
        Label l8 = new Label();
        mv.visitLabel(l8);
        mv.visitLineNumber(20, l8);
        mv.visitInsn(RETURN);
        mv.visitLabel(l6);
        mv.visitLineNumber(24, l6);
        mv.visitFrame(Opcodes.F_FULL, 3, new Object[]{"io/undertow/server/HttpServerExchange", Opcodes.LONG, Opcodes.LONG}, 0, new Object[]{});
        mv.visitVarInsn(LLOAD, 3);
        mv.visitInsn(LCONST_0);
        mv.visitInsn(LCMP);
        // A start time of zero or -1 makes the method exit without touching callInfo.
        mv.visitJumpInsn(IFEQ, l4);
        mv.visitVarInsn(LLOAD, 3);
        mv.visitLdcInsn(-1L);
        mv.visitInsn(LCMP);
        mv.visitJumpInsn(IFEQ, l4);
        Label l9 = new Label();
        mv.visitLabel(l9);
        mv.visitLineNumber(27, l9);
        // Slot 5 is reused here for nsStartTime; the catch variable t held it only on the path
        // that has already returned.
        mv.visitFieldInsn(GETSTATIC, "org/midavan/profiler/agent/TimerCache", "startTimeNano", "J");
        mv.visitVarInsn(LSTORE, 5);
        Label l10 = new Label();
        mv.visitLabel(l10);
        mv.visitLineNumber(28, l10);
        mv.visitFieldInsn(GETSTATIC, "org/midavan/profiler/agent/TimerCache", "startTime", "J");
        mv.visitVarInsn(LSTORE, 7);
        Label l11 = new Label();
        mv.visitLabel(l11);
        mv.visitLineNumber(29, l11);
        mv.visitVarInsn(LLOAD, 3);
        mv.visitVarInsn(LLOAD, 5);
        mv.visitInsn(LSUB);
        mv.visitLdcInsn(1000000L);
        // Integer division truncates. For example, start nanos 5_250_400_000 minus base
        // 5_000_000_000 gives 250 ms. A request that started before the base, or less than 1 ms
        // after it, yields delta <= 0, and the next branch exits.
        mv.visitInsn(LDIV);
        mv.visitVarInsn(LSTORE, 9);
        Label l12 = new Label();
        mv.visitLabel(l12);
        mv.visitLineNumber(30, l12);
        mv.visitVarInsn(LLOAD, 9);
        mv.visitInsn(LCONST_0);
        mv.visitInsn(LCMP);
        mv.visitJumpInsn(IFLE, l4);
        Label l13 = new Label();
        mv.visitLabel(l13);
        mv.visitLineNumber(31, l13);
        mv.visitVarInsn(LLOAD, 7);
        mv.visitVarInsn(LLOAD, 9);
        mv.visitInsn(LADD);
        // Continuing the example: base millis 1000 plus 250 gives a request start of 1250, and
        // with now at 1300 the queue wait is 50 ms.
        mv.visitVarInsn(LSTORE, 11);
        Label l14 = new Label();
        mv.visitLabel(l14);
        mv.visitLineNumber(32, l14);
        mv.visitVarInsn(LLOAD, 1);
        mv.visitVarInsn(LLOAD, 11);
        mv.visitInsn(LSUB);
        mv.visitVarInsn(LSTORE, 13);
        Label l15 = new Label();
        mv.visitLabel(l15);
        mv.visitLineNumber(33, l15);
        mv.visitVarInsn(LLOAD, 13);
        mv.visitInsn(LCONST_0);
        mv.visitInsn(LCMP);
        // Non-positive waits are dropped, for example when the cached now lags behind the computed
        // start.
        mv.visitJumpInsn(IFLE, l4);
        Label l16 = new Label();
        mv.visitLabel(l16);
        mv.visitLineNumber(34, l16);
        // callInfo is read once and DUP'd, so the same CallInfo is both read and written. The sum
        // is computed as a long and narrowed with L2I, so totals above Integer.MAX_VALUE wrap. The
        // update is a plain read-modify-write, not an atomic one.
        mv.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "getState", "()Lorg/midavan/profiler/agent/LocalState;", false);
        mv.visitFieldInsn(GETFIELD, "org/midavan/profiler/agent/LocalState", "callInfo", "Lorg/midavan/profiler/agent/CallInfo;");
        mv.visitInsn(DUP);
        mv.visitFieldInsn(GETFIELD, "org/midavan/profiler/agent/CallInfo", "queueWaitDuration", "I");
        mv.visitInsn(I2L);
        mv.visitVarInsn(LLOAD, 13);
        mv.visitInsn(LADD);
        mv.visitInsn(L2I);
        mv.visitFieldInsn(PUTFIELD, "org/midavan/profiler/agent/CallInfo", "queueWaitDuration", "I");
        mv.visitLabel(l4);
        mv.visitLineNumber(39, l4);
        // This is the merge point for all early exits; only the exchange is declared live, which
        // holds on every branch that jumps here.
        mv.visitFrame(Opcodes.F_FULL, 1, new Object[]{"io/undertow/server/HttpServerExchange"}, 0, new Object[]{});
        mv.visitInsn(RETURN);
        Label l17 = new Label();
        mv.visitLabel(l17);
        // nsRequestStartTime has two entries because its range is split around the handler.
        mv.visitLocalVariable("nsRequestStartTime", "J", null, l1, l2, 3);
        mv.visitLocalVariable("t", "Ljava/lang/Throwable;", null, l7, l6, 5);
        mv.visitLocalVariable("msRequestStartTime", "J", null, l14, l4, 11);
        mv.visitLocalVariable("queueWaitTime", "J", null, l15, l4, 13);
        mv.visitLocalVariable("nsStartTime", "J", null, l10, l4, 5);
        mv.visitLocalVariable("msStartTime", "J", null, l11, l4, 7);
        mv.visitLocalVariable("delta", "J", null, l12, l4, 9);
        mv.visitLocalVariable("msCurrentTime", "J", null, l0, l4, 1);
        mv.visitLocalVariable("nsRequestStartTime", "J", null, l6, l4, 3);
        mv.visitLocalVariable("exchange", "Lio/undertow/server/HttpServerExchange;", null, l3, l17, 0);
        // Max stack 5 is reached at the addition: the CallInfo reference, the widened long (2
        // slots) and queueWaitTime (2 slots). Max locals is 15 because queueWaitTime occupies
        // slots 13–14.
        mv.visitMaxs(5, 15);
        mv.visitEnd();
    }

    // Adds fillNcUser$profiler to io.undertow.servlet.handlers.FilterHandler$FilterChainImpl
    public static void e1(ClassVisitor cv) {
        // Access flags 0 make this a package-private instance method, so slot 0 is this and slot 1
        // is the request, unlike the static helpers added by e2.
        MethodVisitor mv = cv.visitMethod(0, "fillNcUser$profiler", "(Ljavax/servlet/ServletRequest;)V", null, null);
        mv.visitCode();
        Label l0 = new Label();
        Label l1 = new Label();
        Label l2 = new Label();
        mv.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
        mv.visitLabel(l0);
        mv.visitLineNumber(13, l0);
        // The request is passed as an Object to the ServletRequestAdapter constructor, and the
        // adapter is then handed to HttpServletLogUtils.fillNcUser.
        mv.visitTypeInsn(NEW, "org/midavan/profiler/agent/http/ServletRequestAdapter");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESPECIAL, "org/midavan/profiler/agent/http/ServletRequestAdapter", "<init>", "(Ljava/lang/Object;)V", false);
        mv.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/http/HttpServletLogUtils", "fillNcUser", "(Lorg/midavan/profiler/agent/http/ServletRequestAdapter;)V", false);
        mv.visitLabel(l1);
        mv.visitLineNumber(16, l1);
        Label l3 = new Label();
        mv.visitJumpInsn(GOTO, l3);
        mv.visitLabel(l2);
        mv.visitLineNumber(14, l2);
        mv.visitFrame(Opcodes.F_FULL, 2, new Object[]{"io/undertow/servlet/handlers/FilterHandler$FilterChainImpl", "javax/servlet/ServletRequest"}, 1, new Object[]{"java/lang/Throwable"});
        mv.visitVarInsn(ASTORE, 2);
        Label l4 = new Label();
        mv.visitLabel(l4);
        mv.visitLineNumber(15, l4);
        mv.visitVarInsn(ALOAD, 2);
        // Any Throwable from building the adapter or from fillNcUser is passed to
        // Profiler.pluginException instead of being rethrown, and the method then returns
        // normally.
        mv.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "pluginException", "(Ljava/lang/Throwable;)V", false);
        mv.visitLabel(l3);
        mv.visitLineNumber(17, l3);
        mv.visitFrame(Opcodes.F_FULL, 2, new Object[]{"io/undertow/servlet/handlers/FilterHandler$FilterChainImpl", "javax/servlet/ServletRequest"}, 0, new Object[]{});
        mv.visitInsn(RETURN);
        Label l5 = new Label();
        mv.visitLabel(l5);
        mv.visitLocalVariable("e", "Ljava/lang/Throwable;", null, l4, l3, 2);
        mv.visitLocalVariable("this", "Lio/undertow/servlet/handlers/FilterHandler$FilterChainImpl;", null, l0, l5, 0);
        mv.visitLocalVariable("request", "Ljavax/servlet/ServletRequest;", null, l0, l5, 1);
        // Stack depth 3 covers the new adapter, its DUP and the request; the three locals are
        // this, the request and the caught exception.
        mv.visitMaxs(3, 3);
        mv.visitEnd();
    }

    // Adds dumpRequest$profiler and afterRequest$profiler to UndertowHTTPEnhancer
    public static void e2(ClassVisitor cv) {
        // Same shape as the e1 method but static, so the request is in slot 0 and the caught
        // exception is in slot 1.
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC + ACC_STATIC, "dumpRequest$profiler", "(Ljavax/servlet/ServletRequest;)V", null, null);
        mv.visitCode();
        Label l0 = new Label();
        Label l1 = new Label();
        Label l2 = new Label();
        mv.visitTryCatchBlock(l0, l1, l2, "java/lang/Throwable");
        mv.visitLabel(l0);
        mv.visitLineNumber(13, l0);
        mv.visitTypeInsn(NEW, "org/midavan/profiler/agent/http/ServletRequestAdapter");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "org/midavan/profiler/agent/http/ServletRequestAdapter", "<init>", "(Ljava/lang/Object;)V", false);
        mv.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/http/HttpServletLogUtils", "dumpRequest", "(Lorg/midavan/profiler/agent/http/ServletRequestAdapter;)V", false);
        mv.visitLabel(l1);
        mv.visitLineNumber(16, l1);
        Label l3 = new Label();
        mv.visitJumpInsn(GOTO, l3);
        mv.visitLabel(l2);
        mv.visitLineNumber(14, l2);
        mv.visitFrame(Opcodes.F_FULL, 1, new Object[]{"javax/servlet/ServletRequest"}, 1, new Object[]{"java/lang/Throwable"});
        mv.visitVarInsn(ASTORE, 1);
        Label l4 = new Label();
        mv.visitLabel(l4);
        mv.visitLineNumber(15, l4);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "pluginException", "(Ljava/lang/Throwable;)V", false);
        mv.visitLabel(l3);
        mv.visitLineNumber(17, l3);
        mv.visitFrame(Opcodes.F_FULL, 1, new Object[]{"javax/servlet/ServletRequest"}, 0, new Object[]{});
        mv.visitInsn(RETURN);
        Label l5 = new Label();
        mv.visitLabel(l5);
        mv.visitLocalVariable("e", "Ljava/lang/Throwable;", null, l4, l3, 1);
        mv.visitLocalVariable("request", "Ljavax/servlet/ServletRequest;", null, l0, l5, 0);
        mv.visitMaxs(3, 2);
        mv.visitEnd();
        // The MethodVisitor variable is reused for the second method after the first has received
        // visitEnd. New labels l6–l11 are used because an ASM label belongs to a single method.
        mv = cv.visitMethod(ACC_PUBLIC + ACC_STATIC, "afterRequest$profiler", "(Ljavax/servlet/ServletRequest;)V", null, null);
        mv.visitCode();
        Label l6 = new Label();
        Label l7 = new Label();
        Label l8 = new Label();
        mv.visitTryCatchBlock(l6, l7, l8, "java/lang/Throwable");
        mv.visitLabel(l6);
        mv.visitLineNumber(21, l6);
        mv.visitTypeInsn(NEW, "org/midavan/profiler/agent/http/ServletRequestAdapter");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "org/midavan/profiler/agent/http/ServletRequestAdapter", "<init>", "(Ljava/lang/Object;)V", false);
        // This method differs from dumpRequest$profiler only in calling
        // HttpServletLogUtils.afterRequest.
        mv.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/http/HttpServletLogUtils", "afterRequest", "(Lorg/midavan/profiler/agent/http/ServletRequestAdapter;)V", false);
        mv.visitLabel(l7);
        mv.visitLineNumber(24, l7);
        Label l9 = new Label();
        mv.visitJumpInsn(GOTO, l9);
        mv.visitLabel(l8);
        mv.visitLineNumber(22, l8);
        mv.visitFrame(Opcodes.F_FULL, 1, new Object[]{"javax/servlet/ServletRequest"}, 1, new Object[]{"java/lang/Throwable"});
        mv.visitVarInsn(ASTORE, 1);
        Label l10 = new Label();
        mv.visitLabel(l10);
        mv.visitLineNumber(23, l10);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "org/midavan/profiler/agent/Profiler", "pluginException", "(Ljava/lang/Throwable;)V", false);
        mv.visitLabel(l9);
        mv.visitLineNumber(25, l9);
        mv.visitFrame(Opcodes.F_FULL, 1, new Object[]{"javax/servlet/ServletRequest"}, 0, new Object[]{});
        mv.visitInsn(RETURN);
        Label l11 = new Label();
        mv.visitLabel(l11);
        mv.visitLocalVariable("e", "Ljava/lang/Throwable;", null, l10, l9, 1);
        mv.visitLocalVariable("request", "Ljavax/servlet/ServletRequest;", null, l6, l11, 0);
        // The values match dumpRequest$profiler: three stack entries for NEW, DUP and the request,
        // and two locals for the request and the exception.
        mv.visitMaxs(3, 2);
        mv.visitEnd();
    }

}
