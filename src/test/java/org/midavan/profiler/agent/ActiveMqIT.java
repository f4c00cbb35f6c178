/*
 * Integration tests for the ActiveMQ plugin's hooks. Each test loads an Artemis or ActiveMQ class
 * through a loader that applies the plugin's enhancer, builds an instance, calls the added hook by
 * reflection and compares the calling thread's recorded events with the expected tag and value
 * list. A single event list per thread is shared by every test, so it is cleared before each one.
 * Because every configuration that is built rewrites the static text-logging flag, the order in
 * which configurations are built and hooks are called decides whether texts get recorded.
 */
package org.midavan.profiler.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.resource.spi.endpoint.MessageEndpointFactory;

import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.core.client.impl.ClientMessageImpl;
import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.apache.activemq.artemis.jms.client.ActiveMQTextMessage;
import org.apache.activemq.artemis.ra.inflow.ActiveMQActivationSpec;
import org.apache.activemq.wireformat.WireFormat;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActiveMqIT {
    private static final String TEXT_MESSAGE = "org.apache.activemq.artemis.jms.client.ActiveMQTextMessage";

    /**
     * Makes an endpoint factory proxy's class non-public, as a server's own factory may be.
     */
    interface NonPublicFactory {
    }

    /**
     * A listener whose class name the wrapper's hook is expected to record; it ignores every
     * message.
     */
    static class OrderListener implements MessageListener {
        @Override
        public void onMessage(Message message) {
        }
    }

    /**
     * A text message whose text cannot be read, used to show that a failing getter inside a hook
     * ends up as an exception event.
     */
    public static class UnreadableTextMessage extends ActiveMQTextMessage {
        public UnreadableTextMessage() {
            // Built the same way as a client message in message(), so it can be created with no
            // arguments by the enhancing loader.
            super(new ClientMessageImpl(ActiveMQTextMessage.TYPE, true, 0, 0, (byte) 4, 1024), null);
        }

        @Override
        public String getText() {
            throw new IllegalStateException("unreadable");
        }
    }

    /**
     * Each call writes a new configuration and loader, so repeated calls define the class again,
     * and the call also resets the global text-logging flag to match rootAttributes.
     */
    private static Class<?> enhanced(String rootAttributes, String className) throws Exception {
        return TestAgents.enhancing(TestAgents.agent(rootAttributes, "EnhancerPlugin_activemq")).loadClass(className);
    }

    /**
     * A message as a client builds one to send.
     */
    private static Message message(Class<?> type) throws Exception {
        // The constructor is looked up on the enhanced type, so the message carries the hooks; a
        // null session is enough for setting fields and reading them back.
        Message message = (Message) type.getConstructor(ClientMessage.class, ClientSession.class)
                .newInstance(new ClientMessageImpl(ActiveMQTextMessage.TYPE, true, 0, 0, (byte) 4, 1024), null);
        // Clearing the body and properties leaves both writable in JMS terms, so the setters that
        // follow do not fail as they would on a read-only message.
        message.clearBody();
        message.clearProperties();
        return message;
    }

    private static void dump(Object enhanced, String hook) throws Exception {
        // The hook must be a public no-argument method; an exception thrown out of it would
        // surface here as an InvocationTargetException and fail the test.
        enhanced.getClass().getMethod(hook).invoke(enhanced);
    }

    @BeforeEach
    void clearEvents() {
        // The list belongs to the calling thread and outlives a single test, so without this each
        // test would also see events recorded by earlier ones.
        TestAgents.events().clear();
    }

    @Test
    void messageHandlerRecordsTheEndpointClassOfItsActivation() throws Exception {
        Class<?> handlerType = enhanced("", "org.apache.activemq.artemis.ra.inflow.ActiveMQMessageHandler");
        // Any call other than getEndpointClass answers false. The second interface makes the proxy
        // class non-public, which the hook still has to read.
        Object endpointFactory = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessageEndpointFactory.class, NonPublicFactory.class},
                (proxy, method, args) -> method.getName().equals("getEndpointClass") ? ArrayList.class : false);
        ActiveMQActivationSpec spec = new ActiveMQActivationSpec();
        spec.setDestination("orders");
        spec.setDestinationType("javax.jms.Queue");
        Object activation = Class.forName("org.apache.activemq.artemis.ra.inflow.ActiveMQActivation").getConstructors()[0]
                .newInstance(null, endpointFactory, spec);
        Constructor<?> handler = handlerType.getConstructors()[0];

        // A handler with an activation records the endpoint class's name after its last dot; the
        // second handler has no activation and is expected to record nothing.
        dump(handler.newInstance(null, activation, null, null, null, 0), "dumpConsumer$profiler");
        dump(handler.newInstance(null, null, null, null, null, 0), "dumpConsumer$profiler");

        assertEquals(List.of(Map.entry("jms.consumer", "ArrayList")), TestAgents.events());
    }

    @Test
    void textMessageRecordsItsTextOnlyWithLogJmsTextAndALongOneAlsoAsFragment() throws Exception {
        // 1500 characters is long enough to exercise the split: the expected fragment holds 997
        // characters plus "...", 1000 characters in all, while the whole text goes under jms.text.
        String longText = "x".repeat(1500);
        for (String text : new String[] {"short", longText}) {
            TextMessage message = (TextMessage) message(enhanced("log-jms-text=\"true\"", TEXT_MESSAGE));
            message.setText(text);
            dump(message, "dumpTextMessage$profiler");
        }
        // This configuration turns the flag off before the hook runs, so the short text here adds
        // no event; the two texts recorded in the loop come before it.
        TextMessage unlogged = (TextMessage) message(enhanced("log-jms-text=\"false\"", TEXT_MESSAGE));
        unlogged.setText("short");
        dump(unlogged, "dumpTextMessage$profiler");

        assertEquals(List.of(Map.entry("jms.text.fragment", "short"), Map.entry("jms.text", longText),
                Map.entry("jms.text.fragment", "x".repeat(997) + "...")), TestAgents.events());
    }

    @Test
    void anUnreadableTextIsRecordedAsException() throws Exception {
        // The test class itself is not mapped, but because its superclass is enhanced, the
        // enhancing loader also defines it, so the subclass inherits the hook.
        dump(enhanced("log-jms-text=\"true\"", UnreadableTextMessage.class.getName()).getConstructor().newInstance(), "dumpTextMessage$profiler");

        // Exactly one event: the getter's failure is recorded and does not propagate out of the
        // hook.
        assertEquals(1, TestAgents.events().size());
        assertEquals("exception", TestAgents.events().get(0).getKey());
        assertTrue(TestAgents.events().get(0).getValue().toString().contains("IllegalStateException: unreadable"));
    }

    @Test
    void messageRecordsItsHeadersLeavingOutEmptyAndUnsetOnes() throws Exception {
        Class<?> type = enhanced("", "org.apache.activemq.artemis.jms.client.ActiveMQMessage");
        Destination orders = ActiveMQDestination.createQueue("orders");
        Destination replies = ActiveMQDestination.createQueue("replies");
        Message message = message(type);
        message.setJMSMessageID("ID:42");
        message.setJMSCorrelationID("order-7");
        message.setJMSTimestamp(1700000000000L);
        message.setStringProperty("JMSXGroupID", "customer-3");
        message.setJMSDestination(orders);
        message.setJMSReplyTo(replies);
        Message bare = message(type);
        // An empty correlation ID, with every other header left unset, is expected to produce no
        // events at all for this message.
        bare.setJMSCorrelationID("");

        dump(message, "dumpMessage$profiler");
        dump(bare, "dumpMessage$profiler");

        // The headers come out in a fixed order. The timestamp is kept as a Long, while the
        // destinations are recorded as their toString form.
        assertEquals(List.of(Map.entry("jms.messageid", "ID:42"), Map.entry("jms.correlationid", "order-7"),
                Map.entry("jms.timestamp", 1700000000000L), Map.entry("jms.unitoforder", "customer-3"),
                Map.entry("jms.destination", orders.toString()), Map.entry("jms.replyto", replies.toString())), TestAgents.events());
    }

    @Test
    void listenerWrapperRecordsTheListenerClass() throws Exception {
        // The wrapper's constructor is not public, so it is taken from the declared ones and
        // opened; only the listener argument matters here.
        Constructor<?> wrapper = enhanced("", "org.apache.activemq.artemis.jms.client.JMSMessageListenerWrapper").getDeclaredConstructors()[0];
        wrapper.setAccessible(true);

        dump(wrapper.newInstance(null, null, null, null, new OrderListener(), 0), "dumpConsumer$profiler");

        // The recorded name keeps the nested class's $ part, since only the package is dropped.
        assertEquals(List.of(Map.entry("jms.consumer", "ActiveMqIT$OrderListener")), TestAgents.events());
    }

    @Test
    void tcpTransportMarksOnlyInterruptedReadsAsIdle() throws Exception {
        Class<?> type = enhanced("", "org.apache.activemq.transport.tcp.TcpTransport");
        // Neither a wire format nor a socket is needed just to construct the transport and call
        // the hook.
        Object transport = type.getConstructor(WireFormat.class, Socket.class).newInstance(null, null);
        // The hook is declared on the enhanced class, not inherited from it, and may be
        // non-public, so it is looked up as declared and opened.
        Method hook = type.getDeclaredMethod("readCommandHandleException$profiler", LocalState.class, Throwable.class);
        hook.setAccessible(true);

        hook.invoke(transport, Profiler.getState(), new InterruptedIOException());
        hook.invoke(transport, Profiler.getState(), new IOException());

        // Only the interrupted read marks the call idle, and it does so with the string "1"; the
        // plain IOException leaves no event.
        assertEquals(List.of(Map.entry("call.idle", "1")), TestAgents.events());
    }
}
