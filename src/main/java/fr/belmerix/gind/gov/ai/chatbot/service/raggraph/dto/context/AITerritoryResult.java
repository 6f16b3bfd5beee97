/*
 * Holds what the territory extraction agent returns: the territories plus Fixed_Onto links that
 * nest a smaller territory inside a larger one. Both lists start empty, so keys missing from the
 * reply leave empty lists.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra keys in the model's reply are dropped, so deserialization does not fail on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AITerritoryResult {
    /**
     * Private, yet bound as "territories" through the annotation and the get/set pair.
     */
    @JsonProperty("territories")
    @Description("the list of territories instances")
    private List<AITerritoryItem> territories = new ArrayList<>();

    /**
     * The smaller-inside-larger rule lives only in the hint; no code here compares perimeters.
     */
    @JsonProperty("fixedOntoRelationInstances")
    @Description("the list of 'Fixed_Onto' relation between instances (allows you to specify which territory is fixed on (or inside) which others (sourceInstance generally corresponds to a Site (id and name) which must have a smaller perimeter than the territory in targetInstance (id and name))")
    public List<AIRelationInstanceItem> fixedOntoRelationInstances = new ArrayList<>();

    public List<AITerritoryItem> getTerritories() {
        return territories;
    }

    public void setTerritories(List<AITerritoryItem> items) {
        this.territories = items;
    }

    public List<AIRelationInstanceItem> getFixedOntoRelationInstances() {
        return fixedOntoRelationInstances;
    }

    /**
     * Replaces the list as a whole; a null argument makes the getter return null.
     */
    public void setFixedOntoRelationInstances(List<AIRelationInstanceItem> items) {
        this.fixedOntoRelationInstances = items;
    }


}
