/*
 * Describes one objective with id, name, priority and description, and exposes id and name through
 * the AIPojo accessors it overrides.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.objective;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;

/**
 * Represents an objective item containing details about an objective.
 */
public class AIObjectiveItem extends AIPojo {

    @JsonProperty("id")
    @Description("the identifier (uuid v4) of the objective")
    public String id;

    @JsonProperty("name")
    @Description("the name of the objective")
    public String name;

    /**
     * A primitive float, so it reads 0 when the JSON omits it; the 0 to 1 range is stated only in
     * the description and not checked here.
     */
    @JsonProperty("priorityLevel")
    @Description("the priority level of this potentiality (risk or opportunity) (value between 0 and 1)")
    public float priorityLevel;

    @JsonProperty("description")
    @Description("the description of the objective")
    public String description;

    public AIObjectiveItem() {}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
