/*
 * Stand-in for the platform's web-service host primitives: the platform publishes what a plug-in
 * registers. Here each registered implementation is published as a SOAP endpoint at
 * http://localhost:<GOVCHATBOT_PORT, default 8080>/<name> through the JAX-WS runtime.
 */
package fr.belmerix.gind.commons.utils.ws;

import jakarta.xml.ws.Endpoint;

import java.util.ArrayList;
import java.util.List;

public class SPIWebServicePrimitives {

    private final List<Endpoint> endpoints = new ArrayList<>();

    public SPIWebServicePrimitives() throws Exception {
    }

    public void registerWSImplementation(String name, Object implementation) {
        String port = System.getenv().getOrDefault("GOVCHATBOT_PORT", "8080");
        endpoints.add(Endpoint.publish("http://localhost:" + port + "/" + name, implementation));
    }

    public void stop() throws Exception {
        for (Endpoint endpoint : endpoints) {
            endpoint.stop();
        }
        endpoints.clear();
    }
}
