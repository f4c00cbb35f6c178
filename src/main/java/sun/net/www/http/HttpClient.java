/*
 * Declares HttpClient with a url field and a method that reports url to Profiler.event as
 * "request".
 */
package sun.net.www.http;

import java.net.URL;

import org.midavan.profiler.agent.Profiler;

public class HttpClient {
    protected URL url;

    public void dumpHttpRequest$profiler() {
        Profiler.event(url, "request");
    }
}
