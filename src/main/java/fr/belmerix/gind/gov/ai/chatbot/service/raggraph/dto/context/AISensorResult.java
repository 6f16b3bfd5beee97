/*
 * Holds what the sensor extraction agent returns: the sensors plus two link lists, one for what
 * each sensor is fixed onto and one for which sensor pilots which camera. All three lists start
 * empty, so missing keys give empty lists rather than nulls.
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
public class AISensorResult {

    /**
     * Private, yet bound under "sensors" through the annotation and the matching get/set pair.
     */
    @JsonProperty("sensors")
    @Description("the list of sensors instances")
    private List<AISensorItem> sensors = new ArrayList<>();

    /**
     * By the hint, the target may be a CITY or SITE territory or a good such as a building.
     * Nothing here checks the kind of target.
     */
    @JsonProperty("fixedOntoRelationInstances")
    @Description("the list of 'Fixed_Onto' relation between instances (allows you to specify which sensor is fixed on which territory (CITY or SITE) or good (for example a Building) (id and name)")
    public List<AIRelationInstanceItem> fixedOntoRelationInstances = new ArrayList<>();

    /**
     * Getter and setter names differ from the JSON key, but the annotation still fixes the key as
     * "pilotedCamerasRelationInstances".
     */
    @JsonProperty("pilotedCamerasRelationInstances")
    @Description("The list of 'Pilot' relation that describes which sensor pilots which camera (id and name)")
    public List<AIRelationInstanceItem> pilotedCamerasRelationInstances = new ArrayList<>();

    public List<AISensorItem> getSensors() {
        return sensors;
    }

    public void setSensors(List<AISensorItem> items) {
        this.sensors = items;
    }

    public List<AIRelationInstanceItem> getFixedOntoRelationInstances() {
        return fixedOntoRelationInstances;
    }

    public void setFixedOntoRelationInstances(List<AIRelationInstanceItem> fixedOntoRelationInstances) {
        this.fixedOntoRelationInstances = fixedOntoRelationInstances;
    }

    public List<AIRelationInstanceItem> getPilotedCamerasRelationInstances() {
        return pilotedCamerasRelationInstances;
    }

    /**
     * Replaces the list reference as is; passing null makes later reads return null.
     */
    public void setPilotedCamerasRelationInstances(List<AIRelationInstanceItem> pilotedCamerasRelationInstances) {
        this.pilotedCamerasRelationInstances = pilotedCamerasRelationInstances;
    }
}
