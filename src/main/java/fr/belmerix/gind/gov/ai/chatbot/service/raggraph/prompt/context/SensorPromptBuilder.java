package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AISensorItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AISensorResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPropertyItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceLinkItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureQuantitativeType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;

/**
 * Builder responsible for generating prompts used to extract sensor instances
 * from RAG documents.
 * <p>
 * This builder:
 * <ul>
 *   <li>constructs structured prompts for LLM sensor extraction</li>
 *   <li>includes detailed extraction constraints</li>
 *   <li>provides a concrete JSON example of the expected output</li>
 *   <li>ensures strict RAG compliance</li>
 * </ul>
 * </p>
 * <p>
 * The extracted sensors are linked through relations such as:
 * <ul>
 *   <li>Fixed_Onto</li>
 * </ul>
 * </p>
 */
public final class SensorPromptBuilder { // NOSONAR

    /**
     * private constructor
     */
    private SensorPromptBuilder() {
    }

    /**
     * Builds the system prompt used to guide the LLM in sensor extraction.
     * <p>
     * The prompt includes:
     * <ul>
     *   <li>RAG-only constraints</li>
     *   <li>relation consistency rules</li>
     *   <li>a concrete JSON example</li>
     *   <li>instructions to avoid hallucinations</li>
     * </ul>
     * </p>
     *
     * @return the system prompt string
     * @throws JsonProcessingException if the JSON example cannot be generated
     */
    public static String buildSystemPrompt() throws JsonProcessingException { // NOSONAR
        // The example JSON is inserted at the single %s through formatted. A literal percent sign
        // added to this template must be written as %%; the JSON itself is passed as an argument
        // and needs no escaping.
        String sys = """
                You are a helpful assistant for extracting sensor information from RAG documents.
                Your task is to identify and extract the sensors that are studied in the RAG documents.
                If you find sensors, there's a good chance that they fixed onto one of detected sites of the detected cities.
                When you create a "RelationInstance", the sourceInstance and targetInstance attributes (especially the id and name) must correspond to an instance that you have just found or taken from the "Previous context" of the user prompt.
                You should return the extracted information in a structured JSON format, strictly based on the RAG content without any hallucinations.
                                
                Here, an example of a valid json output:
                %s
                                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(createExample());
        // The strict RAG block is appended after formatting, so it is never scanned for format
        // specifiers. It is word for word the block the other builders append, including the exact
        // NOT_FOUND_IN_RAG fallback reply.
        return sys + """
                

                ---
                RAG ONLY MODE (STRICT)
                
                Rules:
                - You MUST answer using ONLY the retrieved context (RAG documents).
                - You MUST NOT use general knowledge or assumptions.
                - If the answer is not explicitly present in the retrieved context, reply exactly this empty json: '{ "response": "NOT_FOUND_IN_RAG" }'
                - Do NOT infer or invent missing information.
                - Respect the output json schema (don't add specific attributes)
                ---
                """;
    }

    /**
     * Builds the user prompt for sensor extraction.
     * <p>
     * The prompt includes:
     * <ul>
     *   <li>the agent description</li>
     *   <li>extraction instructions</li>
     *   <li>fixedOnto detection instructions</li>
     *   <li>previous enriched context</li>
     * </ul>
     * </p>
     *
     * @param agentDescription description of the agent
     * @param parameters       RAG processing parameters
     * @param previous         previously extracted instances
     * @return the user prompt string
     */
    public static String buildUserPrompt(String agentDescription,
                                         GJaxbFindContextAndPartnersInRAG parameters,
                                         List<?> previous) {

        // Both values go through %s. A null description or list prints as "null", and the list
        // appears through its own toString, its elements in brackets.
        return """
                Extract sensor instances from the RAG.
                %s
                For each identified sensor, try to detect in RAG which territory or building (in previous context) it is most precisely fixed onto (fixedOnto parameter).
                

                Previous context:
                %s
                
                Constraints:
                - strict RAG (no hallucinations)
                - return structured JSON
                """.formatted(agentDescription, previous);
    }

    /**
     * Generates a concrete JSON example for sensor extraction.
     * <p>
     * The example includes:
     * <ul>
     *   <li>a sensor instance</li>
     *   <li>a fixedOnto relation linking the sensor to a site</li>
     * </ul>
     * </p>
     *
     * @return JSON string representing the expected output structure
     * @throws JsonProcessingException if serialization fails
     */
    private static String createExample() throws JsonProcessingException { // NOSONAR
        // Only the sensor is added to the result. The site exists only as the relation target,
        // standing for an instance taken from the previous context, as the system prompt allows.
        AISensorResult example = new AISensorResult();

        // Site
        AIInstanceItem site = new AIInstanceItem();
        // This id and name are the same as the SITE in the territory example, so the two examples
        // read as one chain: territories first, then sensors fixed onto them.
        site.id = "node-87654321-e89b-12d3-a456-426614174001";
        site.name = "École de Mines d'Albi";
        site.type = GenericModelHelper.collab("Territory").toString();
        // The site is marked SITE through a type property, in line with the CITY / SITE split of
        // territories.
        site.properties.add(new AIPropertyItem("type", "SITE"));

        // explosive gaz sensor
        AISensorItem explosiveGazSensor = new AISensorItem();
        explosiveGazSensor.id = "node-123e4567-e89b-12d3-a456-426614174003";
        explosiveGazSensor.name = "GAZ_1";
        explosiveGazSensor.type = GJaxbSensorType.QUANTITATIVE;
        explosiveGazSensor.nature = new AISensorItem.AINatureItem();
        explosiveGazSensor.nature.quantitativeNature = GJaxbSensorNatureQuantitativeType.EXPLOSIVE_GAS;
        example.getSensors().add(explosiveGazSensor);

        // Relation: Fixed_Onto
        AIRelationInstanceItem fixedOntoRelation = new AIRelationInstanceItem();
        fixedOntoRelation.id = "edge-123e4567-e89b-12d3-a456-426614174004";
        fixedOntoRelation.name = "Fixed_Onto";
        fixedOntoRelation.type = GenericModelHelper.collab("Fixed_Onto").toString();

        // Source and target ids and names are copied from the example instances rather than typed
        // again, so the relation always points at them. This is the consistency rule the prompt
        // asks the model to follow. The direction runs from sensor to site.
        fixedOntoRelation.sourceInstance = new AIRelationInstanceLinkItem();
        fixedOntoRelation.sourceInstance.id = explosiveGazSensor.id;
        fixedOntoRelation.sourceInstance.name = explosiveGazSensor.name;

        fixedOntoRelation.targetInstance = new AIRelationInstanceLinkItem();
        fixedOntoRelation.targetInstance.id = site.id;
        fixedOntoRelation.targetInstance.name = site.name;
        example.fixedOntoRelationInstances.add(fixedOntoRelation);

        // Serialization
        ObjectMapper objectMapper = new ObjectMapper();
        // Indented output spreads the example over several lines inside the prompt. A new mapper
        // is built on each call.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return objectMapper.writeValueAsString(example);
    }
}
