/*
 * Holds what the person extraction agent returns: the persons, plus three kinds of links from
 * persons to roles, to the territory or good they act on, and to the city they are located in.
 * Every list starts empty, so keys missing from the reply give empty lists instead of nulls.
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
public class AIPersonResult {

    @JsonProperty("persons")
    @Description("the list of persons instances")
    private List<AIPersonItem> persons = new ArrayList<>();

    @JsonProperty("hasRoleRelationInstances")
    @Description("the list of 'Has' relation between instances (allows you to specify which persons (id and name) have which roles)")
    public List<AIRelationInstanceItem> hasRoleRelationInstances = new ArrayList<>();

    /**
     * The limit of one Acts_On per person exists only in the schema hint; nothing here enforces
     * it.
     */
    @JsonProperty("actOnRelationInstances")
    @Description("the list of 'Acts_On' relation between instances (allows you to specify which persons act on which territory (SITE, or CITY) or which good (Building for example) (id and name) (only one 'Acts_On' relation by person)")
    public List<AIRelationInstanceItem> actOnRelationInstances = new ArrayList<>();

    /**
     * This list has no getter or setter. It is read and written only through the public field,
     * which Jackson binds by its annotation.
     */
    @JsonProperty("localizedOnRelationInstances")
    @Description("the list of 'Localized_On' relation between instances (allows you to specify which persons localized in which territory (CITY) (id and name))")
    public List<AIRelationInstanceItem> localizedOnRelationInstances = new ArrayList<>();

    public List<AIPersonItem> getPersons() {
        return persons;
    }

    public void setPersons(List<AIPersonItem> items) {
        this.persons = items;
    }

    public List<AIRelationInstanceItem> getHasRoleRelationInstances() {
        return hasRoleRelationInstances;
    }

    /**
     * Swaps in the caller's list as is; passing null makes the getter return null.
     */
    public void setHasRoleRelationInstances(List<AIRelationInstanceItem> hasRoleRelationInstances) {
        this.hasRoleRelationInstances = hasRoleRelationInstances;
    }

    public List<AIRelationInstanceItem> getActOnRelationInstances() {
        return actOnRelationInstances;
    }

    public void setActOnRelationInstances(List<AIRelationInstanceItem> actOnRelationInstances) {
        this.actOnRelationInstances = actOnRelationInstances;
    }
}
