package org.midavan.profiler.example;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.midavan.profiler.agent.Profiler;

/**
 * Run under the agent: an HTTP request, then the thread's recorded events printed.
 */
public class HttpExample {
    public static void main(String[] args) throws Exception {
        request();
        for (Map.Entry<String, Object> event : Profiler.getState().events) {
            System.out.println(event.getKey() + ": " + event.getValue());
        }
    }

    /**
     * Asks a JDK HttpServer on 127.0.0.1 through HttpURLConnection, then calls the hook that the
     * agent added to the connection's HttpClient, as instrumented code would.
     *
     * @return the URL asked for
     */
    public static URL request() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/hello");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            Field http = connection.getClass().getDeclaredField("http");
            http.setAccessible(true);
            Object client = http.get(connection);
            System.out.println("HTTP " + connection.getResponseCode());
            client.getClass().getMethod("dumpHttpRequest$profiler").invoke(client);
            return url;
        } finally {
            server.stop(0);
        }
    }
}
