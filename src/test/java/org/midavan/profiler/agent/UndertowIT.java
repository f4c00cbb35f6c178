/*
 * Integration tests for the two Undertow plugins, run once for the javax servlet API and once for
 * the jakarta one. Each test loads a class through an enhancing loader, looks up the added hook,
 * and feeds it proxy requests that answer from a map. It then checks the recorded events or the
 * thread's queue wait. Before each test the thread's events and call info are reset, because the
 * hooks read that shared thread state and replace it.
 */
package org.midavan.profiler.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class UndertowIT {
    /**
     * Makes a request proxy's class non-public, as a filter's anonymous request wrapper is.
     */
    interface NonPublicRequest {
    }

    /**
     * Each constant pairs a plugin with its servlet API package prefix and the class that holds
     * its request hooks.
     */
    enum Plugin {
        JAVAX("EnhancerPlugin_undertow_http", "javax", "UndertowHTTPEnhancer"),
        JAKARTA("EnhancerPlugin_undertow23_http", "jakarta", "Undertow23HTTPEnhancer");

        final String plugin;
        final String servletApi;
        final String enhancer;

        Plugin(String plugin, String servletApi, String enhancer) {
            this.plugin = plugin;
            this.servletApi = servletApi;
            this.enhancer = enhancer;
        }

        /**
         * The hook as the plugin adds it to the class, taking the plugin's ServletRequest.
         */
        Method servletHook(String className, String name) throws Exception {
            // Every call builds a fresh agent and loader, so the class and its hook are defined
            // anew for each lookup.
            Class<?> enhanced = TestAgents.enhancing(TestAgents.agent("", plugin)).loadClass(className);
            // The parameter type comes from the test's own class path, which matches how the
            // plugin's hook declares it.
            Method hook = enhanced.getDeclaredMethod(name, Class.forName(servletApi + ".servlet.ServletRequest"));
            hook.setAccessible(true);
            return hook;
        }

        Object request(Map<String, Object> answers) throws ClassNotFoundException {
            Class<?> type = Class.forName(servletApi + ".servlet.http.HttpServletRequest");
            // A method missing from the map answers null, and a RuntimeException placed in the map
            // is thrown, so a single proxy can stand for a bare request or for a failing one.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type, NonPublicRequest.class}, (proxy, method, args) -> {
                Object answer = answers.get(method.getName());
                if (answer instanceof RuntimeException) throw (RuntimeException) answer;
                return answer;
            });
        }
    }

    @BeforeEach
    void freshThreadState() {
        TestAgents.events().clear();
        // Tests set the queue wait and expect afterRequest to replace the object, so each test
        // starts from a fresh CallInfo.
        Profiler.getState().callInfo = new CallInfo();
    }

    @ParameterizedTest
    @EnumSource(Plugin.class)
    void connectorsAddsTheQueueWaitOfAnExchangeStartedSinceTheProfiler(Plugin plugin) throws Exception {
        Class<?> exchangeType = Class.forName("io.undertow.server.HttpServerExchange");
        Method dumpQueueWaitTime = TestAgents.enhancing(TestAgents.agent("", plugin.plugin)).loadClass("io.undertow.server.Connectors")
                .getMethod("dumpQueueWaitTime$profiler", exchangeType);
        Method setRequestStartTime = exchangeType.getDeclaredMethod("setRequestStartTime", long.class);
        setRequestStartTime.setAccessible(true);
        Object exchange = exchangeType.getConstructor(Class.forName("io.undertow.server.ServerConnection")).newInstance((Object) null);

        // the request arrives 200 ms ago, well after the profiler started
        Thread.sleep(Math.max(0, 500 - (System.nanoTime() - TimerCache.startTimeNano) / 1_000_000));
        setRequestStartTime.invoke(exchange, System.nanoTime() - 200_000_000L);
        dumpQueueWaitTime.invoke(null, exchange);
        int queueWait = Profiler.getState().callInfo.queueWaitDuration;
        // The window from 150 up to 300 ms allows for the timer's millisecond steps and for
        // scheduling delay around the expected 200.
        assertTrue(queueWait >= 150 && queueWait < 300, "queue wait " + queueWait);

        // A start time of zero, a negative one and one from before the profiler started are all
        // expected to be ignored, as is the null exchange below, so the first measurement must
        // stay unchanged.
        for (long unusable : new long[] {0, -1, TimerCache.startTimeNano - 1_000_000_000L}) {
            setRequestStartTime.invoke(exchange, unusable);
            dumpQueueWaitTime.invoke(null, exchange);
        }
        dumpQueueWaitTime.invoke(null, (Object) null);
        assertEquals(queueWait, Profiler.getState().callInfo.queueWaitDuration);
    }

    @ParameterizedTest
    @EnumSource(Plugin.class)
    void filterChainRecordsTheRemoteUserWhenThereIsOne(Plugin plugin) throws Exception {
        Method fillNcUser = plugin.servletHook("io.undertow.servlet.handlers.FilterHandler$FilterChainImpl", "fillNcUser$profiler");
        Constructor<?> constructor = fillNcUser.getDeclaringClass().getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        // The chain's constructor is not public; the chain's own fields play no part in the hook
        // under test.
        Object filterChain = constructor.newInstance(null, null, null, false);

        fillNcUser.invoke(filterChain, plugin.request(Map.of("getRemoteUser", "alice")));
        // With no remote user the proxy answers null, so only the first request adds an event.
        fillNcUser.invoke(filterChain, plugin.request(Map.of()));

        assertEquals(List.of(Map.entry("nc.user", "alice")), TestAgents.events());
    }

    @ParameterizedTest
    @EnumSource(Plugin.class)
    void requestHooksRecordTheRequestThenItsQueueWaitAndStartTheNextCallFromZero(Plugin plugin) throws Exception {
        String enhancer = "org.midavan.profiler.instrument.enhancement." + plugin.enhancer;
        Method dumpRequest = plugin.servletHook(enhancer, "dumpRequest$profiler");
        Method afterRequest = plugin.servletHook(enhancer, "afterRequest$profiler");
        // The URL is given as a StringBuffer, as the servlet getter returns it, and the query is
        // expected to be joined onto it with "?".
        Object request = plugin.request(Map.of("getMethod", "POST", "getRequestURL", new StringBuffer("http://localhost/orders"),
                "getQueryString", "id=7", "getRemoteAddr", "127.0.0.1"));
        // A nonzero wait, so afterRequest records it and then starts the next call with zero.
        Profiler.getState().callInfo.queueWaitDuration = 40;

        dumpRequest.invoke(null, request);
        afterRequest.invoke(null, request);

        assertEquals(List.of(Map.entry("web.method", "POST"), Map.entry("web.url", "http://localhost/orders?id=7"),
                Map.entry("web.remote.addr", "127.0.0.1"), Map.entry("queue.wait", 40)), TestAgents.events());
        assertEquals(0, Profiler.getState().callInfo.queueWaitDuration);
    }

    @ParameterizedTest
    @EnumSource(Plugin.class)
    void aFailingRequestGetterIsRecordedAsExceptionAndNotThrown(Plugin plugin) throws Exception {
        Method dumpRequest = plugin.servletHook("org.midavan.profiler.instrument.enhancement." + plugin.enhancer, "dumpRequest$profiler");

        // Because getMethod fails, the hook is expected to record one exception event and stop,
        // adding no URL or address events after it.
        dumpRequest.invoke(null, plugin.request(Map.of("getMethod", new IllegalStateException("no method"))));

        assertEquals(1, TestAgents.events().size());
        assertEquals("exception", TestAgents.events().get(0).getKey());
        assertTrue(TestAgents.events().get(0).getValue().toString().contains("IllegalStateException: no method"));
    }
}
