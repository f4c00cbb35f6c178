package org.midavan.profiler.agent.http;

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
        return request.getClass().getMethod(getter).invoke(request);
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
