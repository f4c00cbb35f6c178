package org.midavan.profiler.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.midavan.profiler.instrument.enhancement.EnhancerPlugin;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration read from the agent's argument: each {@code <plugin class="..."/>} under the
 * root element is created and handed its element; the root attribute {@code log-jms-text="true"}
 * turns on the recording of JMS message texts.
 */
public class Configuration {
    private final List<EnhancerPlugin> plugins = new ArrayList<>();

    public Configuration(String fileName) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
        ProfilerData.LOG_JMS_TEXT = Boolean.parseBoolean(root.getAttribute("log-jms-text"));
        NodeList elements = root.getElementsByTagName("plugin");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            EnhancerPlugin plugin = (EnhancerPlugin) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
            plugin.init(element, this);
            plugins.add(plugin);
        }
    }

    public List<EnhancerPlugin> getPlugins() {
        return plugins;
    }
}
