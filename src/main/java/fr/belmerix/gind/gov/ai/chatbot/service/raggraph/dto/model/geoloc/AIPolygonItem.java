/*
 * One polygon as an ordered point list; AIGeolocHelper, in the same package, reads this
 * package-private field and treats null as no points.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPointItem;

import java.util.List;

public class AIPolygonItem {

    @JsonProperty("points")
    @Description("the list of points (can be empty)")
    List<AIPointItem> points;

}
