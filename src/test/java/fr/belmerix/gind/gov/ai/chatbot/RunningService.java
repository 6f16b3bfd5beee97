/*
 * client() builds everything lazily under a class lock, in a fixed order. It starts
 * OutsideServers, runs onInit so the service publishes its WSDL, then fetches that WSDL to build
 * the JAX-WS port. Each later call returns the same port. STANDIN_PORT and GOVCHATBOT_PORT must be
 * set in the environment. Without them STANDIN and WSDL contain "null", and Integer.parseInt
 * throws a NumberFormatException. context() returns a fresh default context on each call.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import fr.belmerix.gind.gov.ai.chatbot.standin.OutsideServers;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;

import jakarta.xml.ws.Service;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The service as the host runs it, once per test JVM: the outside-server stand-ins on STANDIN_PORT,
 * AIChatbotWebService initialised with an Ollama container pointing at them, and a SOAP client of
 * the WSDL it publishes on GOVCHATBOT_PORT.
 */
public final class RunningService {

    public static final String NAMESPACE = "http://www.gind.belmerix.fr/gov/ai_chatbot/";
    public static final String GOVERNANCE = "http://localhost/gov";
    public static final String RIOPIOT = "http://localhost/riopiot";
    /**
     * Read once when the class is loaded; every STANDIN URL in the tests derives from it.
     */
    public static final String STANDIN = "http://127.0.0.1:" + System.getenv("STANDIN_PORT");
    public static final String WSDL = "http://localhost:" + System.getenv("GOVCHATBOT_PORT") + "/GovChatbot?wsdl";

    private static AiChatbot client;

    private RunningService() {
    }

    /**
     * synchronized plus the null check set the client up only once, even when tests run in
     * parallel; if any step throws, client stays null and the next call repeats the whole
     * sequence.
     */
    public static synchronized AiChatbot client() throws Exception {
        if (client == null) {
            OutsideServers.start(Integer.parseInt(System.getenv("STANDIN_PORT")));
            Map<String, Object> context = new HashMap<>();
            context.put("governance", GOVERNANCE);
            context.put("tools_r-iopiot", RIOPIOT);
            // A JSON array with one non-embedded llama3.2 entry whose url is the STANDIN server.
            context.put("ollama", "[{\"model\": \"llama3.2\", \"embedded\": false, \"url\": \"" + STANDIN + "\"}]");
            new AIChatbotWebService().onInit(context);
            // Service.create fetches the WSDL from its URL, so onInit must already have published
            // it.
            Service service = Service.create(new URL(WSDL), new QName(NAMESPACE, "AIChatbotImplService"));
            client = service.getPort(new QName(NAMESPACE, "ai_chatbotPort"), AiChatbot.class);
        }
        return client;
    }

    public static GJaxbContext context(GJaxbAiChatBotType chatBot) {
        // A new object on each call, so tests can change the collaboration, knowledge-space and
        // ChatGPT settings without affecting each other.
        GJaxbContext context = new GJaxbContext();
        context.setSelectedAiChatBot(chatBot);
        context.setOllamaContext(new GJaxbContext.OllamaContext());
        context.setCurrentCollaborationName("collaboration");
        context.setCurrentKnowledgeSpaceName("knowledge");
        return context;
    }
}
