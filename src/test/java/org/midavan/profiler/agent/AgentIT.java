/*
 * Tests the agent as a whole. One test runs the example HTTP call while the agent is loaded and
 * expects a single request event carrying the URL it used. The others read the sample profiler.xml
 * from the working directory, or build a configuration of their own, and call transform directly
 * on class path bytes, where a non-null result means the class was enhanced.
 */
package org.midavan.profiler.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.midavan.profiler.example.HttpExample;

class AgentIT {
    private static final String HTTP_CLIENT = "sun/net/www/http/HttpClient";

    @BeforeEach
    void clearEvents() {
        TestAgents.events().clear();
    }

    @Test
    void httpClientRecordsItsUrlAsRequestUnderTheAgent() throws Exception {
        URL url = HttpExample.request();

        // Expects only the event recorded by the enhanced client, keyed "request", with the URL
        // object the example itself returned.
        assertEquals(List.of(Map.entry("request", url)), TestAgents.events());
    }

    @Test
    void sampleConfigurationStartsItsPluginsAndEnhancesOnlyMappedClasses() throws Exception {
        Configuration configuration = new Configuration("profiler.xml");
        Agent agent = new Agent(configuration);

        // Plugins are listed in the same order as their elements appear in the file.
        assertEquals(List.of("EnhancerPlugin_java_http_client", "EnhancerPlugin_apache_felix", "EnhancerPlugin_equinox", "EnhancerPlugin_liferay"),
                configuration.getPlugins().stream().map(plugin -> plugin.getClass().getSimpleName()).toList());
        // The HTTP client is mapped by a plugin in the file, while String is not mapped by any of
        // them and therefore gets null.
        assertNotNull(agent.transform(null, HTTP_CLIENT, null, null, TestAgents.bytes(HTTP_CLIENT)));
        assertNull(agent.transform(null, "java/lang/String", null, null, TestAgents.bytes("java/lang/String")));
    }

    @Test
    void pluginsWithoutEnhancersLeaveClassesUntouched() throws Exception {
        // None of these plugins has a matching Enhancers class, so each one keeps an empty map and
        // transform returns null.
        Agent agent = TestAgents.agent("", "EnhancerPlugin_apache_felix", "EnhancerPlugin_equinox", "EnhancerPlugin_liferay");

        assertNull(agent.transform(null, HTTP_CLIENT, null, null, TestAgents.bytes(HTTP_CLIENT)));
    }
}
