/*
 * Base class for model-output objects whose toString renders the runtime object as indented JSON
 * through Jackson.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class AIPojo {

    @Override
    public String toString() {
        String res = null;
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            // Serializes the subclass's fields, such as AIAsset's public ones; on a
            // JsonProcessingException the trace is printed and null is returned.
            res = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return res;
    }
}
