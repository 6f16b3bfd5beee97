/*
 * Describes one graph instance: it inherits its base fields from AIItem and adds its own property
 * list and an optional geolocation.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;

import java.util.ArrayList;
import java.util.List;

public class AIInstanceItem extends AIItem {

    /**
     * Starts empty, so JSON without this key still yields a usable list.
     */
    @JsonProperty("properties")
    @Description("the list of specific properties (can be empty)")
    public List<AIPropertyItem> properties = new ArrayList<AIPropertyItem>();

    @JsonProperty("geolocation")
    @Description("the geolocation of the instance (cen be null)")
    public AIGeolocationItem geolocation = null;
}
