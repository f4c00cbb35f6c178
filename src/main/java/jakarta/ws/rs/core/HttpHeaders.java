/*
 * Looks up a request header's value by name, returned as one string.
 */
package jakarta.ws.rs.core;

public interface HttpHeaders {

    String getHeaderString(String name);
}
