package org.apache.activemq.artemis.ra.inflow;

import javax.resource.spi.endpoint.MessageEndpointFactory;

public class ActiveMQActivation {
   /**
    * Get the message endpoint factory
    *
    * @return The factory
    */
   public MessageEndpointFactory getMessageEndpointFactory() {
      return null;
   }
}
