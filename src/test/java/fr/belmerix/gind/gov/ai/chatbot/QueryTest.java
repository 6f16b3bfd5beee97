/*
 * Every test goes through the shared client from RunningService. query is checked on
 * OLLAMA_LLAMA_3_2 with a system message and two user messages. On CHAT_GPT it is checked with
 * explicit settings that are changed between two calls. queryOnPictures must hand back the id of
 * each picture, whether given by URL or by base64 data. Picture operations on OLLAMA_LLAMA_3_2
 * must fault. inventCodeExplanation returns text for real code and null for blank or null code.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventCodeExplanation;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPictureInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPictures;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The operations that put a question to the language model and return its text, or read it.
 */
class QueryTest {

    /**
     * Base64 text sent unchanged as the data of the second picture input.
     */
    private static final String ONE_PIXEL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    @Test
    void queryReturnsTheModelAnswerToTheSystemAndUserMessages() throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        query.setSystemMessage("The output must be a json object like that: { cityId: ... (string), population: ... (integer) }");
        // through the Ollama container of the init context; several user messages, which the
        // Ollama client takes as one text
        query.getUserMessage().add("The city (cityId) you describe: city_lyon");
        query.getUserMessage().add("How many people live there ?");

        JSONObject answer = new JSONObject(RunningService.client().query(query).getResponse());

        // The answer must parse as a JSON object whose cityId echoes the id given in the first
        // user message.
        assertEquals("city_lyon", answer.getString("cityId"));
        // Only the key's presence is checked; the population value is not.
        assertTrue(answer.has("population"));
    }

    @Test
    void queryTakesTheMaxTokensOfEachRequest() throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setContext(RunningService.context(GJaxbAiChatBotType.CHAT_GPT));
        // The settings object stays shared with the query, so changing it below changes what the
        // second call sends.
        GJaxbContext.ChatGPTContext settings = new GJaxbContext.ChatGPTContext();
        settings.setModelName("gpt-4o");
        settings.setResponseFormat("json_object");
        settings.setTemperature(0.3);
        settings.setMaxTokens(1000);
        query.getContext().setChatGPTContext(settings);
        query.setSystemMessage("The output must be a json object like that: { cityId: ... (string) }");
        query.getUserMessage().add("The city (cityId) you describe: city_lyon");
        // With 1000 tokens the whole object comes back and parses.
        assertEquals("city_lyon", new JSONObject(RunningService.client().query(query).getResponse()).getString("cityId"));

        // the same settings but for max tokens: the answer is cut at two tokens
        settings.setMaxTokens(2);
        // The same query object is sent again, so this shows max tokens is read on each request
        // rather than kept from the first one. The cut text is not valid JSON, so it is compared
        // as a raw string.
        assertEquals("{\"cityId", RunningService.client().query(query).getResponse());
    }

    @Test
    void queryOnPicturesTellsTheModelTheIdOfEachPictureGivenByUrlOrByData() throws Exception {
        GJaxbPictureInput byUrl = new GJaxbPictureInput();
        byUrl.setPictureId("picture_bridge");
        // This picture is fetched by URL from the STANDIN server.
        byUrl.setPictureUrl(RunningService.STANDIN + "/files/blank.png?w=16&h=16");
        GJaxbPictureInput byData = new GJaxbPictureInput();
        byData.setPictureId("picture_dam");
        byData.setPictureDataEncodedBase64(ONE_PIXEL_PNG);
        GJaxbQueryOnPictures query = new GJaxbQueryOnPictures();
        query.setContext(RunningService.context(GJaxbAiChatBotType.CHAT_GPT));
        query.setSystemMessage("The output must be a json object like that: { imagesId: [ ... ], description: ... (string) }");
        query.getUserMessage().add("Which of these images show damage ?");
        query.getPictureInput().add(byUrl);
        query.getPictureInput().add(byData);

        JSONObject answer = new JSONObject(RunningService.client().queryOnPictures(query).getResponse());

        // The ids are gathered into a set, so their order and any repeats are ignored, but both
        // ids must be present and no others.
        Set<Object> ids = answer.getJSONArray("imagesId").toList().stream().collect(Collectors.toSet());
        assertEquals(Set.of("picture_bridge", "picture_dam"), ids);
    }

    @Test
    void picturesOnAnOllamaChatbotAreAFault() throws Exception {
        GJaxbQueryOnPictures query = new GJaxbQueryOnPictures();
        // This request carries no picture input, yet it still faults, and the message names the
        // chatbot type.
        query.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        query.getUserMessage().add("What is in this image ?");
        FaultMessage fault = assertThrows(FaultMessage.class, () -> RunningService.client().queryOnPictures(query));
        assertEquals("Image analysis chat model not supported on OLLAMA_LLAMA_3_2", fault.getMessage());

        GJaxbInventPictures pictures = new GJaxbInventPictures();
        pictures.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        // A picture input with only a description is enough to reach the fault.
        pictures.getPictureInput().add(new GJaxbInventPictures.PictureInput());
        pictures.getPictureInput().get(0).setDescription("A flooded street");
        fault = assertThrows(FaultMessage.class, () -> RunningService.client().inventPictures(pictures));
        assertEquals("Image creation model not supported on OLLAMA_LLAMA_3_2", fault.getMessage());
    }

    @Test
    void inventCodeExplanationExplainsTheCode() throws Exception {
        GJaxbInventCodeExplanation request = codeExplanation("int total = price * quantity;");

        String explanation = RunningService.client().inventCodeExplanation(request).getExplanation();

        // Only non-blank text is required, since the wording depends on the model.
        assertFalse(explanation.isBlank());
    }

    @Test
    void inventCodeExplanationOfABlankCodeAnswersNothing() throws Exception {
        // Whitespace-only code and null code both give a null explanation, not an empty string.
        assertNull(RunningService.client().inventCodeExplanation(codeExplanation("  \n ")).getExplanation());
        assertNull(RunningService.client().inventCodeExplanation(codeExplanation(null)).getExplanation());
    }

    private static GJaxbInventCodeExplanation codeExplanation(String code) {
        GJaxbInventCodeExplanation request = new GJaxbInventCodeExplanation();
        // Every code-explanation request uses OLLAMA_LLAMA_3_2 and the language Java; only the
        // code changes.
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.setLanguage("Java");
        request.setCode(code);
        return request;
    }
}
