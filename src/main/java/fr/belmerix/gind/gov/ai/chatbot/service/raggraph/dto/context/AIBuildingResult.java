/*
 * Holds what the building extraction agent returns: the buildings it found plus Fixed_Onto links
 * between instances. Both lists start out empty, so a reply that leaves out a key still gives an
 * empty list and not null.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra keys in the model's reply are skipped, so deserialization does not fail on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIBuildingResult {

    /**
     * Private, but Jackson still binds it through the annotation and through the get/set pair,
     * which maps to the same "buildings" property.
     */
    @JsonProperty("buildings")
    @Description("the list of buildings instances")
    private List<AIBuildingItem> buildings = new ArrayList<>();

    @JsonProperty("fixedOntoRelationInstances")
    @Description("the list of 'Fixed_Onto' relation between instances (allows you to specify which building is fixed on (or inside) which others (sourceInstance generally corresponds to a Site (id and name) which must have a smaller perimeter than the territory in targetInstance (id and name))")
    public List<AIRelationInstanceItem> fixedOntoRelationInstances = new ArrayList<>();

    public List<AIBuildingItem> getBuildings() {
        return buildings;
    }

    public void setBuildings(List<AIBuildingItem> items) {
        this.buildings = items;
    }

    public List<AIRelationInstanceItem> getFixedOntoRelationInstances() {
        return fixedOntoRelationInstances;
    }

    /**
     * Replaces the list as a whole; a null argument leaves the getter returning null.
     */
    public void setFixedOntoRelationInstances(List<AIRelationInstanceItem> items) {
        this.fixedOntoRelationInstances = items;
    }
}
