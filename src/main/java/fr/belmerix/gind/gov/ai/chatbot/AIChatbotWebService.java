/*
 * Exposes a chatbot as a web service: onInit builds the chatbot implementation from the supplied
 * context map and registers it under the name GovChatbot, and stop shuts the embedded Ollama
 * containers down before the parent service stops.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaManager;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AIChatbotWebService extends SPIWebServicePrimitives {
    private static final Logger LOG = LoggerFactory.getLogger(AIChatbotWebService.class.getName());

    private AiChatbot chatbot = null;

    public AIChatbotWebService() throws Exception {
        super();
    }

    public void onInit(Map<String, Object> context) {
        try {
            chatbot = new AIChatbotImpl(context);
            registerWSImplementation("GovChatbot", chatbot);
        } catch (Exception e) {
            e.printStackTrace();
            // onInit declares no checked exception, so any failure in building or registering is
            // wrapped in UncheckedException after its stack trace is printed.
            throw new UncheckedException(e);
        }
    }

    @Override
    public void stop() throws Exception {
        // Only configs marked embedded own containers, so Ollama servers reached by a configured
        // URL are left running.
        OllamaManager.getInstance().stopEmbeddedContainer();
        super.stop();
    }

}
