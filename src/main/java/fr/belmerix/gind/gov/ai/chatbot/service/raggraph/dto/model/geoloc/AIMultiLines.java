/*
 * Wraps the lines of a geometry under the key lines; the package-private field stays null when
 * absent.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import java.util.List;

public class AIMultiLines {

    @JsonProperty("lines")
    @Description("the list of lines (can be empty)")
    List<AILineItem> lines;
}
