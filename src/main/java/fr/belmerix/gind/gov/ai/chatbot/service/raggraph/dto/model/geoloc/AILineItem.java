/*
 * One line as an ordered list of points; the field has no initializer, so it stays null when the
 * JSON omits it.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPointItem;

import java.util.List;

public class AILineItem {

    @JsonProperty("points")
    @Description("the list of points (can be empty)")
    public List<AIPointItem> points;

}
