/*
 * Wraps polygons under the key polygons; AIGeolocHelper converts it to nested GJaxbPointType
 * lists, reading null as empty.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import java.util.List;

public class AIMultiPolygons {

    @JsonProperty("polygons")
    @Description("the list of polygons (can be empty)")
    public List<AIPolygonItem> polygons;
}
