package org.midavan.profiler.agent.http;

import java.lang.reflect.Method;

/**
 * A javax or jakarta ServletRequest read by reflection: the agent sits on the boot class path,
 * where neither servlet API is seen.
 */
public class ServletRequestAdapter {
    private final Object request;

    public ServletRequestAdapter(Object request) {
        this.request = request;
    }

    private Object call(String getter) throws ReflectiveOperationException {
        Method method = request.getClass().getMethod(getter);
        // the getter is public, but the request's class may not be (a filter's anonymous wrapper)
        method.setAccessible(true);
        return method.invoke(request);
    }

    public String getMethod() throws ReflectiveOperationException {
        return (String) call("getMethod");
    }

    public String getRequestURL() throws ReflectiveOperationException {
        return String.valueOf(call("getRequestURL"));
    }

    public String getQueryString() throws ReflectiveOperationException {
        return (String) call("getQueryString");
    }

    public String getRemoteAddr() throws ReflectiveOperationException {
        return (String) call("getRemoteAddr");
    }

    public String getRemoteUser() throws ReflectiveOperationException {
        return (String) call("getRemoteUser");
    }
}
