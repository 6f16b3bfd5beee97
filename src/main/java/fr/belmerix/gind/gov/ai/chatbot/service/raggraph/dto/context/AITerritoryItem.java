/*
 * Holds one territory as the model returns it, with a SITE or CITY kind and an optional perimeter.
 * The JSON keys follow the field names, and the Description texts form the schema hints. The rule
 * that address and multiPolygons belong only to a SITE is stated in those hints and is not
 * enforced.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.geoloc.AIMultiPolygons;

public class AITerritoryItem extends AIPojo {

    @JsonProperty("id")
    @Description("the identifier of the territory (format: node-territory-${UUID_V4_Random})")
    public String id;

    @JsonProperty("name")
    @Description("the name of the territory")
    public String name;

    @JsonProperty("address")
    @Description("the postal address of the site (can be null) (only can set if territoryType is a SITE)")
    public String address;

    @JsonProperty("googlePlaceId")
    @Description("the Google Maps place identifier of the territory (can be null)")
    public String googlePlaceId;

    /**
     * Null if the key is absent. A value other than SITE or CITY fails to bind.
     */
    @JsonProperty("territoryType")
    @Description("the type of the territory (SITE or CITY)")
    public TerritoryType territoryType;

    /**
     * Jackson reads and writes the constants by name, so only the exact uppercase "SITE" and
     * "CITY" are accepted.
     */
    public enum TerritoryType {
        SITE,
        CITY;

        /**
         * Returns the constant's name, such as "SITE" for SITE.
         */
        public String value() {
            return name();
        }

        /**
         * Delegates to Enum.valueOf, which is case-sensitive: "CITY" maps to CITY, "city" throws
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static TerritoryType fromValue(String v) {
            return valueOf(v);
        }

    }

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
