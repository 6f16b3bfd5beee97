/*
 * Holds one sensor as the model returns it: its type, a nature holder and three optional input
 * blocks, each shaped as a nested static class. Only the top-level fields and the nature fields
 * carry Description hints for the model. The input classes use their public field names as JSON
 * keys, so the model sees no description for them. Per the hints, the model is meant to fill only
 * the nature field and input block that match the sensor type, but nothing here checks this.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbKnowledgeEventType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureDedicatedType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureMediaType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureOthersType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureQuantitativeType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureSocialType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AISensorItem extends AIPojo {

    @JsonProperty("id")
    @Description("the identifier of the sensor (format: node-sensor-${UUID_V4_Random})")
    public String id;

    @JsonProperty("name")
    @Description("the name of the sensor")
    public String name;

    @JsonProperty("type")
    @Description("the type of the sensor")
    public GJaxbSensorType type;

    /**
     * Null when the reply has no "nature" key.
     */
    @JsonProperty("nature")
    @Description("the nature of the sensor")
    public AINatureItem nature;

    /**
     * Has one slot per sensor kind. By the hints, only the slot that matches type is filled and
     * the others stay null.
     */
    public static class AINatureItem implements Serializable {
        @JsonProperty("quantitativeNature")
        @Description("complete if the type of sensor is quantitative")
        public GJaxbSensorNatureQuantitativeType quantitativeNature;

        @JsonProperty("socialNature")
        @Description("complete if the type of sensor is social")
        public GJaxbSensorNatureSocialType socialNature;

        @JsonProperty("dedicatedNature")
        @Description("complete if the type of sensor is dedicated")
        public GJaxbSensorNatureDedicatedType dedicatedNature;

        @JsonProperty("mediaNature")
        @Description("complete if the type of sensor is media")
        public GJaxbSensorNatureMediaType mediaNature;

        @JsonProperty("othersNature")
        @Description("complete if the type of sensor is others")
        public GJaxbSensorNatureOthersType othersNature;
    }

    @JsonProperty("othersInput")
    @Description("the othersInput of the sensor (can be null)")
    public AIOthersInputItem othersInput;

    /**
     * Wraps a single knowledge input, which stays null unless the reply includes it.
     */
    public static class AIOthersInputItem implements Serializable {
        public AIKnowledgeInput knowledgeInput;
    }


    /**
     * Unlike the dedicated input, referencedActualities has no default here, so it is null rather
     * than empty when the key is missing.
     */
    public static class AIKnowledgeInput implements Serializable {
        public List<AIItem> referencedActualities;
        public GJaxbKnowledgeEventType eventType;
        public AIThresholdCondition thresholdCondition;
    }

    /**
     * The condition is kept as raw text, and nothing here parses or validates it.
     */
    public static class AIThresholdCondition {
        public String cypherCondition;
    }

    @JsonProperty("dedicatedInput")
    @Description("the dedicatedInput of the sensor (can be null)")
    public AIDedicatedInputItem dedicatedInput;

    /**
     * A missing threshold key leaves the threshold list null, while referencedActualities defaults
     * to an empty list.
     */
    public static class AIDedicatedInputItem implements Serializable {
        public List<AIThresholdItem> threshold;
        public List<AIItem> referencedActualities = new ArrayList<>();
    }

    @JsonProperty("quantitativeInput")
    @Description("the quantitativeInput of the sensor (can be null)")
    public AIQuantitativeInputItem quantitativeInput;

    /**
     * Without a default, the threshold list is null when absent.
     */
    public static class AIQuantitativeInputItem implements Serializable {
        public String unit;
        public String nameForOther;
        public List<AIThresholdItem> threshold;
    }

    /**
     * rule is kept as free text. Both lists default to empty, while type and value are null when
     * absent.
     */
    public static class AIThresholdItem implements Serializable {
        public String rule;
        public GJaxbThresholdType type;
        /**
         * Boxed Float, so an absent value stays null instead of 0. Unboxing it without a check
         * would throw.
         */
        public Float value;
        public List<AIItem> referencedProblems = new ArrayList<>();
        public List<AIPotentialityProbabilityItem> potentialityProbabilities = new ArrayList<>();
    }

    /**
     * Links a potentiality id to a Float probability. Both are nullable, and no range is checked.
     */
    public static class AIPotentialityProbabilityItem implements Serializable {
        public String potentialityId;
        public Float probability;
    }

    @JsonProperty("address")
    @Description("The postal address of sensor (can be null)")
    public String address;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
