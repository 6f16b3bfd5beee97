/*
 * Holds an agent's verdict on a user-supplied model: a completeness status and remarks, read from
 * JSON with unknown keys skipped.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.management;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AIModelControllerResult {

    /**
     * Jackson maps these by constant name, so the JSON must say COMPLETE or INCOMPLETE exactly.
     */
    public enum ModelControllerResultType {
        COMPLETE,
        INCOMPLETE
    }

    @JsonProperty("status")
    @Description("precise if the input model provided by the user is complete or not")
    public ModelControllerResultType status = null;

    @JsonProperty("comments")
    @Description("the comments of the agent about the model provided by the user, especially if it is incomplete, to precise what is missing or what is wrong")
    public String comments = null;

}
