/*
 * Holds one Ollama server entry read from JSON: the model to run, whether it runs in an embedded
 * container, and the server URL. Entries are parsed from a JSON object or array. Each entry maps
 * its model name to a chatbot type for builder lookup and prints itself as indented JSON.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import dev.langchain4j.internal.Json;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There is no equals or hashCode override, so maps keyed by this class, like the container map in
 * OllamaManager, match entries by identity.
 */
public class OllamaContainerConfig {

    @JsonProperty("model")
    public String model;

    @JsonProperty("embedded")
    public Boolean embedded;

    /**
     * Read from JSON for remote servers. For embedded ones OllamaManager overwrites it once the
     * container has started.
     */
    @JsonProperty("url")
    public String url;

    @Override
    public String toString(){
        String res = null;
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            res = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Null when serialisation fails; the stack trace has been printed by then.
        return res;
    }

    /**
     * Matches the exact, case-sensitive model string; because each test is an exact equals,
     * checking mistral-small before mistral does not change the result. Any other name gives null.
     */
    public GJaxbAiChatBotType getOllamaChatBotType(){
        if (this.model.equals("llama3.2")){
            return GJaxbAiChatBotType.OLLAMA_LLAMA_3_2;
        }
        if (this.model.equals("deepseek-r1")){
            return GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1;
        }
        if (this.model.equals("mistral-small")){
            return GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL;
        }
        if (this.model.equals("mistral")){
            return GJaxbAiChatBotType.OLLAMA_MISTRAL;
        }
        return null;
    }

    public static OllamaContainerConfig parse(JSONObject jsonObject) {
        // Goes through a JSON string so the langchain4j Json helper can map it onto the annotated
        // fields.
        return Json.fromJson(jsonObject.toString(), OllamaContainerConfig.class);
    }

    public static List<OllamaContainerConfig> parse(JSONArray jsonArray){
        List<OllamaContainerConfig> containers = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Keeps array order; an element that is not a JSON object makes getJSONObject throw.
            containers.add(parse(jsonArray.getJSONObject(i)));
        }
        return containers;
    }
}
