/*
 * Describes a problem to solve, typed by one of four kinds. It holds probability, priority,
 * description, impacted assets and objectives, plus lists of risks and opportunities built from
 * AIPotentialityItem and a list of image ids. Id and name come through overridden AIPojo
 * accessors.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.objective;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;

import java.util.List;

/**
 * Represents a problem item containing details about risks, opportunities, and objectives.
 */
public class AIProblemItem extends AIPojo {

    /**
     * Constant texts equal their names, so toString and Jackson's default enum mapping agree.
     */
    public enum ProblemType {

        TREAT_A_DAMAGE_ACTUALITY("TREAT_A_DAMAGE_ACTUALITY"),
        TREAT_A_BENEFIT_ACTUALITY("TREAT_A_BENEFIT_ACTUALITY"),
        PREVENT_A_RISK("PREVENT_A_RISK"),
        OFFER_AN_OPPORTUNITY("OFFER_AN_OPPORTUNITY");

        private final String text;

        ProblemType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @JsonProperty("id")
    @Description("the identifier (uuid v4) of the problem")
    public String id;

    @JsonProperty("name")
    @Description("the name of the problem")
    public String name;

    @JsonProperty("problemType")
    @Description("the type of the problem")
    public ProblemType problemType;

    /**
     * Its description limits it to PREVENT_A_RISK and OFFER_AN_OPPORTUNITY, yet being primitive it
     * reads 0 rather than null for the other types or when absent.
     */
    @JsonProperty("probability")
    @Description("the probability that this problem occurs (only if problemType='PREVENT_A_RISK' or problemType='OFFER_AN_OPPORTUNITY') occurs (value between 0 and 1)")
    public double probability;

    @JsonProperty("description")
    @Description("the description of the problem")
    public String description;

    /**
     * A primitive float defaulting to 0; the stated 0 to 1 range is not checked.
     */
    @JsonProperty("priorityLevel")
    @Description("the priority level of this problem (value between 0 and 1)")
    public float priorityLevel;

    @JsonProperty("impactedAssets")
    @Description("the list of impacted assets by this problem")
    public List<AIItem> impactedAssets;

    @JsonProperty("objectives")
    @Description("the list of objectives to achieve (can be null)")
    public List<AIObjectiveItem> objectives;

    public List<AIPotentialityItem> risks;

    @JsonProperty("opportunities")
    @Description("the list of opportunities (can be null)")
    public List<AIPotentialityItem> opportunities;

    /**
     * Like risks, unannotated and mapped under its field name imagesId.
     */
    public List<String> imagesId;

    public AIProblemItem() {}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
