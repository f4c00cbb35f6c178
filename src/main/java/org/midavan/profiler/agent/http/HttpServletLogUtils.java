package org.midavan.profiler.agent.http;

import org.midavan.profiler.agent.CallInfo;
import org.midavan.profiler.agent.LocalState;
import org.midavan.profiler.agent.Profiler;

/**
 * What the servlet hooks record of a request.
 */
public class HttpServletLogUtils {
    public static void dumpRequest(ServletRequestAdapter request) throws ReflectiveOperationException {
        Profiler.event(request.getMethod(), "web.method");
        String query = request.getQueryString();
        Profiler.event(query == null ? request.getRequestURL() : request.getRequestURL() + "?" + query, "web.url");
        Profiler.event(request.getRemoteAddr(), "web.remote.addr");
    }

    public static void fillNcUser(ServletRequestAdapter request) throws ReflectiveOperationException {
        String user = request.getRemoteUser();
        if (user != null) {
            Profiler.event(user, "nc.user");
        }
    }

    /**
     * Records the queue wait of the request just served and starts the thread's next call afresh.
     */
    public static void afterRequest(ServletRequestAdapter request) {
        LocalState state = Profiler.getState();
        if (state.callInfo.queueWaitDuration > 0) {
            Profiler.event(state.callInfo.queueWaitDuration, "queue.wait");
        }
        state.callInfo = new CallInfo();
    }
}
