/*
 * Groups an instance's optional geometry: a single point, a set of lines and a set of polygons.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc.AIMultiLines;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc.AIMultiPolygons;

public class AIGeolocationItem {

    @JsonProperty("point")
    @Description("the point (can be null)")
    AIPointItem point;

    @JsonProperty("lines")
    @Description("the lines (can be empty)")
    AIMultiLines lines;

    @JsonProperty("polygons")
    @Description("the polygons (can be empty)")
    AIMultiPolygons polygons;

}
