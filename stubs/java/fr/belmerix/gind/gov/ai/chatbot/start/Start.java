/*
 * The start: does the host platform's part and no more. It builds the init context from the
 * environment (GOVERNANCE_ADDRESS -> "governance", RIOPIOT_ADDRESS -> "tools_r-iopiot",
 * OLLAMA_CONTAINERS -> "ollama", a JSON array of Ollama container entries), creates the service,
 * initialises it and serves until the process is stopped.
 */
package fr.belmerix.gind.gov.ai.chatbot.start;

import fr.belmerix.gind.gov.ai.chatbot.AIChatbotWebService;

import java.util.HashMap;
import java.util.Map;

public class Start {

    public static Map<String, Object> contextFromEnvironment() {
        Map<String, Object> context = new HashMap<>();
        putSetting(context, "governance", "GOVERNANCE_ADDRESS");
        putSetting(context, "tools_r-iopiot", "RIOPIOT_ADDRESS");
        putSetting(context, "ollama", "OLLAMA_CONTAINERS");
        return context;
    }

    private static void putSetting(Map<String, Object> context, String key, String variable) {
        if (System.getenv(variable) != null) {
            context.put(key, System.getenv(variable));
        }
    }

    public static void main(String[] args) throws Exception {
        AIChatbotWebService service = new AIChatbotWebService();
        service.onInit(contextFromEnvironment());
        System.out.println("GovChatbot served at http://localhost:" + System.getenv().getOrDefault("GOVCHATBOT_PORT", "8080") + "/GovChatbot?wsdl");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
