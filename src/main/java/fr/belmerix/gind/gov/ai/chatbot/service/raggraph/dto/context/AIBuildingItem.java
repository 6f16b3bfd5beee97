/*
 * Holds one building as the model returns it in AIBuildingResult. The JSON keys match the field
 * names, and the Description texts become the schema hints for the model. The id format and the
 * optional fields are only asked for in those hints; no code here checks them.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc.AIMultiPolygons;

public class AIBuildingItem extends AIPojo {

    @JsonProperty("id")
    @Description("the identifier of the building (format: node-building-${UUID_V4_Random})")
    public String id;

    @JsonProperty("name")
    @Description("the name of the building")
    public String name;

    @JsonProperty("address")
    @Description("the postal address of the building (can be null)")
    public String address;

    /**
     * Null whenever the model leaves the key out, because no default is assigned.
     */
    @JsonProperty("googlePlaceId")
    @Description("the Google Maps place identifier of the building (can be null)")
    public String googlePlaceId;

    /**
     * Filled from the nested GeoJSON-style structure, and null when the reply has no such key.
     */
    @JsonProperty("multiPolygons")
    @Description("the multi-polygons that describe the perimeter from a GeoJSON (can be null) (only can set if territoryType is a SITE)")
    public AIMultiPolygons multiPolygons;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
