/*
 * A latitude/longitude pair held in boxed Double fields, so a coordinate missing from the JSON
 * stays null rather than becoming 0.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import java.io.Serializable;

public class AIPointItem implements Serializable {

    @JsonProperty("lat")
    @Description("the latitude")
    public Double lat;

    @JsonProperty("lng")
    @Description("the longitude")
    public Double lng;
}
