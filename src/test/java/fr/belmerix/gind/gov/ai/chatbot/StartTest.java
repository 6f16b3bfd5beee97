/*
 * Checks that the service's WSDL can be read from RunningService.WSDL and declares the
 * inventSensors and restoreRAGFromDirectory operations.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void onInitPublishesTheServiceWithItsWsdl() throws Exception {
        // The returned client is unused; the call just comes before the WSDL is read.
        RunningService.client();
        try (InputStream in = new URL(RunningService.WSDL).openStream()) {
            String wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(wsdl.contains("name=\"inventSensors\""));
            assertTrue(wsdl.contains("name=\"restoreRAGFromDirectory\""));
        }
    }
}
