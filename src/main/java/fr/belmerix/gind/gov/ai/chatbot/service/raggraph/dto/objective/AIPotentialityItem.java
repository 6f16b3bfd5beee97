/*
 * Describes a risk or an opportunity: its kind, probability, priority, description, the assets it
 * impacts and the objectives tied to it. Id and name are served through overridden AIPojo
 * accessors, and two static image paths, one per kind, sit alongside.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.objective;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;

import java.util.List;

/**
 * Represents a potentiality item containing details about risks or opportunities.
 */
public class AIPotentialityItem extends AIPojo {

    /**
     * Each constant's text equals its name, so Jackson's default name-based mapping and toString
     * give the same string, RISK or OPPORTUNITY.
     */
    public enum PotentialityType {

        RISK("RISK"),
        OPPORTUNITY("OPPORTUNITY");

        private final String text;

        PotentialityType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @JsonProperty("name")
    @Description("the name of the potentiality")
    public String name;

    @JsonProperty("id")
    @Description("the identifier (uuid v4) of the potentiality")
    public String id;

    @JsonProperty("potentialityType")
    @Description("the type of the potentiality")
    public PotentialityType potentialityType;

    /**
     * Primitive double and float fields here default to 0 when absent; the 0 to 1 bounds in the
     * descriptions are not enforced.
     */
    @JsonProperty("probability")
    @Description("the probability that this potentiality (risk or opportunity) occurs (value between 0 and 1)")
    public double probability;

    @JsonProperty("potentialityDescription")
    @Description("the description of the potentiality")
    public String potentialityDescription;

    @JsonProperty("priorityLevel")
    @Description("the priority level of this potentiality (risk or opportunity) (value between 0 and 1)")
    public float priorityLevel;

    @JsonProperty("impactedAssets")
    @Description("the list of impacted assets by this potentiality")
    public List<AIItem> impactedAssets;

    /**
     * No initializer, so this is null when the JSON omits objectives, as its description allows.
     */
    @JsonProperty("objectives")
    @Description("the list of objectives to achieve (can be null)")
    public List<AIObjectiveItem> objectives;

    public AIPotentialityItem() {}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Static fields, so Jackson leaves them out of the JSON; both keep the ##application_name##
     * token exactly as written.
     */
    public static String potRiskUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/potentiality_risk.png";
    public static String potOpportunityUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/potentiality_opportunity.png";

}
