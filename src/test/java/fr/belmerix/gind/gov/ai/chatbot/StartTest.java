package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void onInitPublishesTheServiceWithItsWsdl() throws Exception {
        RunningService.client();
        try (InputStream in = new URL(RunningService.WSDL).openStream()) {
            String wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(wsdl.contains("name=\"inventSensors\""));
            assertTrue(wsdl.contains("name=\"restoreRAGFromDirectory\""));
        }
    }

    @Test
    void queryAnswersThroughTheOllamaContainerOfTheInitContext() throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        query.setSystemMessage("The output must be a json object like that: { city: ... (string) }");
        query.getUserMessage().add("Which city is the capital of France ?");
        String response = RunningService.client().query(query).getResponse();
        assertTrue(response.contains("city"), response);
    }
}
